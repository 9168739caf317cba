/*
 * Turns a parsed JSON project document into a ProyectoEntrada, and rejects any structural or value
 * error with an IllegalArgumentException. leer caps the file at 8 MB, decodes it as UTF-8 and
 * hands the parsed tree to convertir. convertir reads the header, then orders, then materials,
 * then pieces. Small typed accessors pull each field from a map node, use a default when the key
 * is absent and fail when the value has the wrong type. Order and material codes are gathered into
 * sets before the pieces are read, so each piece can be checked against them; the sections must be
 * processed in that order.
 */
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class ImportadorProyectoJSON {
    private ImportadorProyectoJSON() {
    }

    /**
     * Fails with the given name when the node is not a JSON object; the cast is unchecked, so keys
     * are only assumed to be strings.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> requireMap(Object valor, String nombre) {
        if (!(valor instanceof Map)) throw new IllegalArgumentException(nombre + " debe ser objeto");
        return (Map<String, Object>) valor;
    }

    @SuppressWarnings("unchecked")
    private static List<Object> requireList(Object valor, String nombre) {
        if (!(valor instanceof List)) throw new IllegalArgumentException(nombre + " debe ser arreglo");
        return (List<Object>) valor;
    }

    /**
     * A missing key or a null value returns the default untouched, while a present string is
     * trimmed, so a value of only spaces becomes empty.
     */
    private static String text(Map<String, Object> node, String key, String defecto) {
        Object v = node.get(key);
        if (v == null) return defecto;
        if (!(v instanceof String)) throw new IllegalArgumentException(key + " debe ser texto");
        return ((String) v).trim();
    }

    /**
     * Whitespace-only and missing values both fail here, because text trims before the emptiness
     * check.
     */
    private static String required(Map<String, Object> node, String key) {
        String v = text(node, key, "");
        if (v.isEmpty()) throw new IllegalArgumentException("Falta " + key);
        return v;
    }

    /**
     * Accepts any Number subtype as a double and rejects negative, NaN and infinite values; zero
     * passes, so callers that need a strictly positive value must check it themselves.
     */
    private static double number(Map<String, Object> node, String key, double defecto) {
        Object v = node.get(key);
        if (v == null) return defecto;
        if (!(v instanceof Number)) throw new IllegalArgumentException(key + " debe ser numero");
        double n = ((Number) v).doubleValue();
        if (!Double.isFinite(n) || n < 0)
            throw new IllegalArgumentException(key + " no valido");
        return n;
    }

    /**
     * A missing key defaults to 0 and fails just like an explicit zero; 3 or 3.0 give 3, 2.5 fails
     * the floor test and 0.4 fails the lower bound.
     */
    private static int positiveInt(Map<String, Object> node, String key) {
        double n = number(node, key, 0);
        if (n < 1 || n > Integer.MAX_VALUE || n != Math.floor(n))
            throw new IllegalArgumentException(key + " debe ser entero positivo");
        return (int) n;
    }

    private static boolean bool(Map<String, Object> node, String key, boolean defecto) {
        Object v = node.get(key);
        if (v == null) return defecto;
        if (!(v instanceof Boolean)) throw new IllegalArgumentException(key + " debe ser booleano");
        return (Boolean) v;
    }

    /**
     * String.matches must match the whole text, so '12345' and '1234567' both fail.
     */
    private static void sixDigits(String codigo, String campo) {
        if (!codigo.matches("[0-9]{6}"))
            throw new IllegalArgumentException(campo + " debe contener 6 digitos: " + codigo);
    }

    /**
     * The size is checked before reading, so an oversized file is refused without being loaded
     * into memory.
     */
    public static ProyectoEntrada leer(Path json) throws IOException {
        if (Files.size(json) > 8L * 1024 * 1024) throw new IOException("JSON supera el limite de 8 MB");
        Object raiz = JsonSimple.parse(new String(Files.readAllBytes(json), StandardCharsets.UTF_8));
        return convertir(raiz);
    }

    public static ProyectoEntrada convertir(Object raiz) {
        Map<String, Object> nodo = requireMap(raiz, "raiz");
        // A missing version defaults to 0 and is rejected; only the numeric value 1 passes, so 1.0
        // is accepted too.
        if (number(nodo, "version", 0) != 1)
            throw new IllegalArgumentException("Version del contrato no soportada");
        ProyectoEntrada es = new ProyectoEntrada();
        es.origen = text(nodo, "origen", "EXTERNO");
        Map<String, Object> cab = requireMap(nodo.get("cabecera"), "cabecera");
        es.codigo = required(cab, "codigoProyecto");
        es.descripcion = text(cab, "descripcion", "");
        // Holds every order code seen so far, so that a repeated code fails and pieces can later
        // be matched to an existing order.
        Set<String> pedidos = new HashSet<>();
        for (Object o : requireList(nodo.get("pedidos"), "pedidos")) {
            Map<String, Object> p = requireMap(o, "pedido");
            ProyectoEntrada.Pedido pedido = new ProyectoEntrada.Pedido();
            pedido.codigo = required(p, "codigo");
            pedido.cliente = text(p, "cliente", "");
            pedido.referencia = text(p, "referencia", "");
            if (!pedidos.add(pedido.codigo)) throw new IllegalArgumentException("Pedido repetido: " + pedido.codigo);
            es.pedidos.add(pedido);
        }
        if (es.pedidos.isEmpty()) throw new IllegalArgumentException("Se requiere al menos un pedido");
        Set<String> materiales = new HashSet<>();
        for (Object o : requireList(nodo.get("materiales"), "materiales")) {
            Map<String, Object> m = requireMap(o, "material");
            Material material = new Material();
            material.codigo = required(m, "codigo");
            // The code format is checked before any other field is read, so a malformed code is
            // reported ahead of missing descriptions.
            sixDigits(material.codigo, "Material");
            material.descripcion = required(m, "descripcion");
            material.familia = required(m, "familia");
            material.subtipo = text(m, "subtipo", "");
            // Every material takes the document-level origin and does not read one of its own.
            material.origen = es.origen;
            material.activo = bool(m, "activo", true);
            material.espesorMm = number(m, "espesorMm", 0);
            material.pesoKgM2 = number(m, "pesoKgM2", 0);
            material.tieneVeta = bool(m, "tieneVeta", false);
            // The default depends on tieneVeta, so that flag must be read first; any supplied
            // value is upper-cased, so 'horizontal' becomes 'HORIZONTAL'.
            material.direccionVeta = text(m, "direccionVeta", material.tieneVeta ? "HORIZONTAL" : "NINGUNA")
                    .toUpperCase(Locale.ROOT);
            material.tieneBeta = bool(m, "tieneBeta", false);
            material.permiteRotacion = bool(m, "permiteRotacion", true);
            material.kerfMm = number(m, "kerfMm", 0);
            material.desperdicioMinimoMm = number(m, "desperdicioMinimoMm", 0);
            material.margenIzquierdoMm = number(m, "margenIzquierdoMm", 0);
            material.margenDerechoMm = number(m, "margenDerechoMm", 0);
            material.margenSuperiorMm = number(m, "margenSuperiorMm", 0);
            material.margenInferiorMm = number(m, "margenInferiorMm", 0);
            material.generarRetazos = bool(m, "generarRetazos", true);
            material.retazoAnchoMinimoMm = number(m, "retazoAnchoMinimoMm", 0);
            material.retazoLargoMinimoMm = number(m, "retazoLargoMinimoMm", 0);
            material.retazoAreaMinimaM2 = number(m, "retazoAreaMinimaM2", 0);
            material.observaciones = text(m, "observaciones", "");
            // Validation runs before the duplicate check, so a repeated code that is also invalid
            // reports the validar error first.
            material.validar();
            if (!materiales.add(material.codigo)) throw new IllegalArgumentException("Material duplicado: " + material.codigo);
            es.materiales.add(material);
        }
        if (es.materiales.isEmpty()) throw new IllegalArgumentException("Se requiere al menos un material");
        Set<String> piezas = new HashSet<>();
        long total = 0;
        for (Object o : requireList(nodo.get("piezas"), "piezas")) {
            Map<String, Object> p = requireMap(o, "pieza");
            ProyectoEntrada.Pieza pieza = new ProyectoEntrada.Pieza();
            pieza.codigo = required(p, "codigo");
            pieza.codigoPedido = required(p, "codigoPedido");
            pieza.codigoMaterial = required(p, "codigoMaterial");
            // Both references must name entries declared in the sections above; a single unknown
            // code aborts the whole import.
            if (!pedidos.contains(pieza.codigoPedido))
                throw new IllegalArgumentException("Pedido inexistente: " + pieza.codigoPedido);
            if (!materiales.contains(pieza.codigoMaterial))
                throw new IllegalArgumentException("Material inexistente: " + pieza.codigoMaterial);
            pieza.descripcion = text(p, "descripcion", "");
            pieza.anchoMm = number(p, "anchoMm", 0);
            pieza.altoMm = number(p, "altoMm", 0);
            pieza.cantidad = positiveInt(p, "cantidad");
            pieza.permiteRotacion = bool(p, "permiteRotacion", true);
            if (pieza.anchoMm <= 0 || pieza.altoMm <= 0)
                throw new IllegalArgumentException("Medida invalida: " + pieza.idInterno());
            // A piece may rotate only when both it and its material allow it; the scan always
            // finds the material, because its code already passed the set check.
            for (Material m : es.materiales) {
                if (m.codigo.equals(pieza.codigoMaterial)) {
                    pieza.permiteRotacion = pieza.permiteRotacion && m.permiteRotacion;
                    break;
                }
            }
            // Uniqueness is judged by idInterno, not by the raw piece code alone.
            if (!piezas.add(pieza.idInterno()))
                throw new IllegalArgumentException("Pieza repetida en pedido: " + pieza.idInterno());
            es.piezas.add(pieza);
            // The limit counts units, not entries: two pieces with cantidad 300000 pass the first
            // add and fail on the second, at a total of 600000.
            total += pieza.cantidad;
            if (total > 500000) throw new IllegalArgumentException("Exceso de piezas (max 500000)");
        }
        if (es.piezas.isEmpty()) throw new IllegalArgumentException("No hay piezas");
        return es;
    }
}
