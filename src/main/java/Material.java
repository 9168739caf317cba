/**
 * Mutable record of a cutting material's settings, held in public fields with defaults and checked
 * by validar. The code rule depends on tipoOptimizacion: "1D" (any case) needs 1–40 letters,
 * digits, '_' or '-', starting with a letter or digit; any other type needs exactly six digits,
 * e.g. "004512". descripcion and familia must not be blank. Grain direction must be NINGUNA,
 * HORIZONTAL or VERTICAL, must be set when tieneVeta is true and is reset to NINGUNA otherwise, so
 * validar can change the object. Every numeric magnitude must be finite and at least 0; the first
 * failure throws IllegalArgumentException.
 */
public class Material {
  public String codigo = "";
  public String tipoOptimizacion = "2D";
  public String descripcion = "";
  public String familia = "";
  public String subtipo = "";
  public String origen = "OPTIPLAC";
  public boolean activo = true;
  public double espesorMm = 0.0, pesoKgM2 = 0.0;
  public double seccionAnchoMm = 0.0, seccionAltoMm = 0.0, espesorParedMm = 0.0;
  public double pesoKgMetro = 0.0, retazoMinimo1DMm = 0.0;
  public boolean tieneVeta = false;
  public String direccionVeta = "NINGUNA";
  public boolean permiteRotacion = true, tieneBeta = false;
  public double kerfMm = 0.0;
  public double margenIzquierdoMm = 0.0, margenDerechoMm = 0.0;
  public double margenSuperiorMm = 0.0, margenInferiorMm = 0.0;
  public double desperdicioMinimoMm = 0.0;
  public boolean generarRetazos = true;
  public double retazoAnchoMinimoMm = 0.0, retazoLargoMinimoMm = 0.0, retazoAreaMinimaM2 = 0.0;
  public String observaciones = "";

  public void validar() {
    boolean lineal = "1D".equalsIgnoreCase(tipoOptimizacion);
    if(codigo==null||(lineal?!codigo.matches("[A-Za-z0-9][A-Za-z0-9_-]{0,39}"):!codigo.matches("[0-9]{6}"))) throw new IllegalArgumentException("1D: codigo alfanumerico (1-40 caracteres); 2D: exactamente 6 digitos.");
    if(descripcion==null||descripcion.trim().isEmpty()) throw new IllegalArgumentException("Ingrese descripcion.");
    if(familia==null||familia.trim().isEmpty()) throw new IllegalArgumentException("Ingrese familia.");
    if(!"NINGUNA".equals(direccionVeta)&&!"HORIZONTAL".equals(direccionVeta)&&!"VERTICAL".equals(direccionVeta)) throw new IllegalArgumentException("Direccion de veta invalida.");
    if(tieneVeta&&"NINGUNA".equals(direccionVeta)) throw new IllegalArgumentException("Seleccione direccion de veta.");
    if(!tieneVeta) direccionVeta="NINGUNA";
    for(double value:new double[]{espesorMm,pesoKgM2,kerfMm,margenIzquierdoMm,margenDerechoMm,margenSuperiorMm,margenInferiorMm,desperdicioMinimoMm,retazoAnchoMinimoMm,retazoLargoMinimoMm,retazoAreaMinimaM2,seccionAnchoMm,seccionAltoMm,espesorParedMm,pesoKgMetro,retazoMinimo1DMm}) if(Double.isNaN(value)||Double.isInfinite(value)||value<0.0) throw new IllegalArgumentException("Las magnitudes deben ser numeros finitos >= 0.");
  }

  @Override
  public String toString() { return codigo + " - " + descripcion; }
}
