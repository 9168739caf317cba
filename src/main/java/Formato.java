/**
 * Formato predefinido de material. No incluye cantidades.
 */
public class Formato {
    public String codigo = "";
    public String codigoMaterial = "";
    public String descripcion = "";
    public String tipo = "PLANCHA";
    public double anchoMm = 0;
    public double largoMm = 0;
    public boolean activo = true;

    /**
     * Checks the fields in a fixed order and throws IllegalArgumentException with the first rule
     * that fails.
     */
    public void validar() {
        if (codigo == null || !codigo.matches("F[0-9]{5}")) {
            throw new IllegalArgumentException("Codigo de formato invalido (F00001 a F99999).");
        }
        // One letter or digit, then up to 39 letters, digits, underscores or hyphens, so 1 to 40
        // characters in all.
        if (codigoMaterial == null || !codigoMaterial.matches("[A-Za-z0-9][A-Za-z0-9_-]{0,39}")) {
            throw new IllegalArgumentException("Codigo de material invalido.");
        }
        if (descripcion == null || descripcion.trim().isEmpty()) {
            throw new IllegalArgumentException("Ingrese la descripcion del formato.");
        }
        if (!"BARRA".equals(tipo) && !"PLANCHA".equals(tipo) && !"TABLERO".equals(tipo) && !"ROLLO".equals(tipo)) {
            throw new IllegalArgumentException("Tipo de formato no reconocido.");
        }
        // For BARRA, anchoMm is the length and largoMm must be exactly 0. Other types need a
        // positive finite largo, so PLANCHA with largoMm 0 fails while BARRA with 6000 and 0
        // passes.
        if (!Double.isFinite(anchoMm) || anchoMm <= 0 || !Double.isFinite(largoMm)
            || ("BARRA".equals(tipo) ? largoMm != 0 : largoMm <= 0)) {
            throw new IllegalArgumentException("Dimensiones invalidas para el formato " + codigo);
        }
    }

    @Override
    public String toString() {
        return codigo + " - " + descripcion;
    }
}
