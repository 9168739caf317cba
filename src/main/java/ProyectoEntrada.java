/*
 * A plain mutable container for a project's input, whose public fields callers fill directly.
 * codigosMaterial collects each piece's material code into an insertion-ordered set, so each code
 * appears once in first-seen order, and an empty piece list gives an empty set.
 */
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** Datos de entrada de un proyecto: pedidos, materiales y piezas. */
public final class ProyectoEntrada {
    public String codigo = "", descripcion = "", origen = "EXTERNO";
    public final List<Pedido> pedidos = new ArrayList<>();
    public final List<Material> materiales = new ArrayList<>();
    public final List<Pieza> piezas = new ArrayList<>();

    public Set<String> codigosMaterial() {
        Set<String> codigos = new LinkedHashSet<>();
        for (Pieza pieza : piezas) codigos.add(pieza.codigoMaterial);
        return codigos;
    }

    public static final class Pedido {
        public String codigo = "", cliente = "", referencia = "";
    }

    public static final class Pieza {
        public String codigo = "", codigoPedido = "", codigoMaterial = "", descripcion = "";
        public double anchoMm, altoMm;
        public int cantidad;
        public boolean permiteRotacion;
        /**
         * Joins the order code and the piece code with "/", so order "P1" and piece "A3" give
         * "P1/A3".
         */
        public String idInterno() { return codigoPedido + "/" + codigo; }
    }
}
