/*
 * Reads a fixed-column text transfer file in windows-1252 into a Resultado, then maps that result
 * onto a ProyectoEntrada using a material catalog. leer walks the lines as a small state machine.
 * An ORD line sets the batch and the current material code, and POS opens a piece. GL1 and SHP add
 * to the open piece, and TXT closes it and records the piece, its order and its material. A piece
 * still open when another ORD or POS arrives, or at end of file, is an error. convertir requires
 * every material code to exist in the catalog already.
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** Importador Lisec TRF a un proyecto normalizado. El archivo se lee en windows-1252. */
public final class ImportadorTRF {
    private ImportadorTRF() {
    }

    /**
     * One piece position; linea keeps the POS line number for later error messages, and the
     * dimensions are in millimetres after the file's tenths are divided by ten.
     */
    public static final class Registro {
        public String pedido;
        public String codigo;
        public String material;
        public String descripcion;
        public String codItem;
        public int cantidad;
        public int linea;
        public boolean formaEspecial;
        public double anchoMm;
        public double altoMm;
    }

    /**
     * materiales maps each material code to the first description stored for it, and pedidos keeps
     * order codes in first-seen order, which convertir follows.
     */
    public static final class Resultado {
        public String batch = "";
        public final List<Registro> piezas = new ArrayList<>();
        public final LinkedHashMap<String, String> materiales = new LinkedHashMap<>();
        public final LinkedHashSet<String> pedidos = new LinkedHashSet<>();

        /**
         * Counts the positions flagged by an SHP line, while cantidadSHP sums their units; for two
         * flagged pieces with cantidades 2 and 5 these give 2 and 7.
         */
        public int posicionesSHP() {
            int n = 0;
            for (Registro r : piezas)
                if (r.formaEspecial) n++;
            return n;
        }

        public int cantidadSHP() {
            int n = 0;
            for (Registro r : piezas)
                if (r.formaEspecial) n += r.cantidad;
            return n;
        }

        public int cantidadTotal() {
            int n = 0;
            for (Registro r : piezas) n += r.cantidad;
            return n;
        }
    }

    /**
     * inicio is zero-based and fin is exclusive, as in substring; a line shorter than fin fails
     * even when the missing tail would only have been blanks.
     */
    private static String columna(String linea, int inicio, int fin, int numeroLinea) throws IOException {
        if (linea.length() < fin)
            throw new IOException("Linea " + numeroLinea + " incompleta. Se esperaba columna " + fin);
        return linea.substring(inicio, fin).trim();
    }

    /**
     * Adds the line number to the parse failure; a blank column trims to an empty string and fails
     * here.
     */
    private static int numero(String texto, int numeroLinea) throws IOException {
        try {
            return Integer.parseInt(texto);
        } catch (NumberFormatException ex) {
            throw new IOException("Numero invalido en linea " + numeroLinea + ": " + texto, ex);
        }
    }

    public static Resultado leer(Path trf) throws IOException {
        if (Files.size(trf) > 32L * 1024 * 1024)
            throw new IOException("TRF supera 32 MB");
        Resultado res = new Resultado();
        String batch = "";
        String materialActual = "";
        // Holds the piece opened by POS and not yet closed by TXT; null means no piece is open.
        Registro actual = null;
        int numeroLinea = 0;
        try (BufferedReader r = Files.newBufferedReader(trf, Charset.forName("windows-1252"))) {
            for (String linea; (linea = r.readLine()) != null; ) {
                numeroLinea++;
                // Lines with any tag not handled below, or with no tag, fall through every branch
                // and are skipped as well.
                if (linea.startsWith("<REL>")) {
                    // Se ignora.
                } else if (linea.startsWith("<ORD>")) {
                    if (actual != null)
                        throw new IOException("Falta TXT para la pieza de linea " + actual.linea);
                    // Each ORD overwrites batch, so the result carries the batch of the last ORD
                    // in the file.
                    batch = columna(linea, 7, 16, numeroLinea);
                    // Codigo de material en ORD: columna 71, ancho 40, 6 digitos.
                    materialActual = columna(linea, 70, 110, numeroLinea);
                    // An empty code is allowed here; it is rejected only when a piece under this
                    // ORD reaches its TXT line.
                    if (!materialActual.isEmpty() && !materialActual.matches("[0-9]{6}"))
                        throw new IOException("Codigo material incorrecto en ORD linea " + numeroLinea
                                + ": " + materialActual);
                } else if (linea.startsWith("<POS>")) {
                    if (actual != null)
                        throw new IOException("Falta TXT para la pieza de linea " + actual.linea);
                    actual = new Registro();
                    actual.linea = numeroLinea;
                    actual.codigo = columna(linea, 6, 11, numeroLinea);
                    actual.cantidad = numero(columna(linea, 26, 31, numeroLinea), numeroLinea);
                    // Sizes are read in tenths of a millimetre: a column reading 12345 becomes
                    // 1234.5 mm.
                    actual.anchoMm = numero(columna(linea, 32, 37, numeroLinea), numeroLinea) / 10.0;
                    actual.altoMm = numero(columna(linea, 38, 43, numeroLinea), numeroLinea) / 10.0;
                    // The material is captured from the most recent ORD at the moment the piece is
                    // opened.
                    actual.material = materialActual;
                    if (actual.cantidad <= 0 || actual.anchoMm <= 0 || actual.altoMm <= 0)
                        throw new IOException("Dimensiones o cantidad invalidas en linea " + numeroLinea);
                } else if (linea.startsWith("<GL1>")) {
                    if (actual == null)
                        throw new IOException("GL1 sin POS en linea " + numeroLinea);
                    // GL1 is optional; without it descripcion stays null until TXT decides the
                    // material label.
                    actual.descripcion = columna(linea, 7, 47, numeroLinea);
                } else if (linea.startsWith("<SHP>")) {
                    if (actual == null)
                        throw new IOException("SHP sin POS en linea " + numeroLinea);
                    // Una silueta irregular conserva su rectangulo exterior y se procesa como rectangulo.
                    if (actual.anchoMm <= 0 || actual.altoMm <= 0)
                        throw new IOException("Rectangulo exterior invalido en linea " + actual.linea);
                    // The flag only feeds the SHP totals in Resultado; the piece dimensions are
                    // left as read from POS.
                    actual.formaEspecial = true;
                } else if (linea.startsWith("<TXT>")) {
                    if (actual == null)
                        throw new IOException("TXT sin POS en linea " + numeroLinea);
                    actual.codItem = columna(linea, 6, 46, numeroLinea);
                    actual.pedido = columna(linea, 47, 87, numeroLinea);
                    // Strips leading zeros from all-digit order codes but keeps at least one
                    // digit: '000123' becomes '123' and '0000' becomes '0'. Codes with letters are
                    // kept as read.
                    if (actual.pedido.matches("0+[0-9]+"))
                        actual.pedido = actual.pedido.replaceFirst("^0+(?!$)", "");
                    if (actual.pedido.isEmpty())
                        throw new IOException("OP vacia en linea " + numeroLinea);
                    // Without an item code the piece falls back to the POS code.
                    if (actual.codItem.isEmpty()) actual.codItem = actual.codigo;
                    if (actual.material.isEmpty())
                        throw new IOException("Falta codigo de material en ORD de pieza " + actual.codItem
                                + ". Solo importar despues de asociar un material en el origen.");
                    res.pedidos.add(actual.pedido);
                    // putIfAbsent keeps the first entry for a code, using a generic label when
                    // there was no GL1; a later piece whose GL1 text differs from the stored one
                    // fails.
                    String previo = res.materiales.putIfAbsent(actual.material,
                            actual.descripcion == null ? "Material " + actual.material : actual.descripcion);
                    if (previo != null && actual.descripcion != null && !previo.equals(actual.descripcion))
                        throw new IOException("El mismo codigo material tiene descripciones distintas: "
                                + actual.material);
                    res.piezas.add(actual);
                    // Resetting to null marks the piece as closed, so the next POS or ORD is
                    // accepted.
                    actual = null;
                }
            }
        }
        // End of file with a piece still open is treated like a missing TXT.
        if (actual != null) throw new IOException("Ultima pieza incompleta (falta TXT)");
        if (res.piezas.isEmpty()) throw new IOException("No se encontraron posiciones POS/TXT");
        res.batch = batch;
        return res;
    }

    /**
     * codigoProyecto is used as given, and res is expected to come from leer.
     */
    public static ProyectoEntrada convertir(Resultado res, MaterialManager materiales, String codigoProyecto)
            throws IOException {
        ProyectoEntrada es = new ProyectoEntrada();
        es.codigo = codigoProyecto;
        es.origen = "LISEC-TRF";
        es.descripcion = "Importacion Lisec batch " + res.batch;
        // Each order code becomes an order whose reference is the code with the 'OP ' prefix.
        for (String op : res.pedidos) {
            ProyectoEntrada.Pedido p = new ProyectoEntrada.Pedido();
            p.codigo = op;
            p.referencia = "OP " + op;
            es.pedidos.add(p);
        }
        // The catalog entry, not the file text, becomes the project material; the file description
        // appears only in the error message.
        for (String cod : res.materiales.keySet()) {
            if (!materiales.existe(cod))
                throw new IOException("Material " + cod + " (" + res.materiales.get(cod)
                        + ") no existe en catalogo .mat. Registrelo desde Materiales... antes de importar.");
            es.materiales.add(materiales.leer(cod));
        }
        Set<String> ids = new HashSet<>();
        for (Registro r : res.piezas) {
            ProyectoEntrada.Pieza p = new ProyectoEntrada.Pieza();
            p.codigo = r.codItem;
            p.codigoPedido = r.pedido;
            p.codigoMaterial = r.material;
            p.descripcion = r.descripcion;
            p.anchoMm = r.anchoMm;
            p.altoMm = r.altoMm;
            p.cantidad = r.cantidad;
            // Registro has no rotation field, so each piece takes the rotation permission of its
            // catalog material.
            for (Material m : es.materiales)
                if (m.codigo.equals(p.codigoMaterial)) p.permiteRotacion = m.permiteRotacion;
            // The first repeated idInterno aborts the whole conversion.
            if (!ids.add(p.idInterno()))
                throw new IOException("Codigo de pieza duplicado: " + p.idInterno());
            es.piezas.add(p);
        }
        return es;
    }
}
