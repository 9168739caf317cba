/*
 * Holds one piece definition as JavaFX properties, so UI controls can bind to its id, size,
 * quantity, rotation flag, rotation angle range and color. Each value has a property accessor plus
 * a getter and a setter, except the two angles, which have only a getter and their property.
 */
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.paint.Color;

public class PiezaDef {
    private final StringProperty id = new SimpleStringProperty();
    private final DoubleProperty ancho = new SimpleDoubleProperty();
    private final DoubleProperty alto = new SimpleDoubleProperty();
    private final IntegerProperty cantidad = new SimpleIntegerProperty();
    private final BooleanProperty rotar = new SimpleBooleanProperty();
    /** Ángulos de inicio y fin del rango de rotación. */
    private final DoubleProperty anguloInicio = new SimpleDoubleProperty(0.0);
    private final DoubleProperty anguloFin = new SimpleDoubleProperty(0.0);
    private final ObjectProperty<Color> color = new SimpleObjectProperty<>();
    /**
     * The angle range is not set here and stays at 0.0 to 0.0. It can only be changed through
     * anguloInicioProperty and anguloFinProperty.
     */
    public PiezaDef(String id, double ancho, double alto, int cantidad, boolean rotar, Color color) {
        setId(id); setAncho(ancho); setAlto(alto); setCantidad(cantidad); setRotar(rotar); setColor(color);
    }
    /** Color HSB de una lista fija de tonos, elegido por índice. */
    public static Color palette(int index) {
        double[] hues = {200, 135, 35, 275, 0, 175, 55, 325, 95, 245, 20, 155};
        // The index wraps over the twelve hues with floorMod, so 13 gives hue 135 and -1 gives hue
        // 155. Saturation and brightness stay fixed at 0.46 and 0.92.
        return Color.hsb(hues[Math.floorMod(index, hues.length)], 0.46, 0.92);
    }
    public StringProperty idProperty() { return id; } public String getId() { return id.get(); } public void setId(String v) { id.set(v); }
    public DoubleProperty anchoProperty() { return ancho; } public double getAncho() { return ancho.get(); } public void setAncho(double v) { ancho.set(v); }
    public DoubleProperty altoProperty() { return alto; } public double getAlto() { return alto.get(); } public void setAlto(double v) { alto.set(v); }
    public IntegerProperty cantidadProperty() { return cantidad; } public int getCantidad() { return cantidad.get(); } public void setCantidad(int v) { cantidad.set(v); }
    public BooleanProperty rotarProperty() { return rotar; } public boolean isRotar() { return rotar.get(); } public void setRotar(boolean v) { rotar.set(v); }
    /**
     * With no setter, callers change the angles by writing to the returned property.
     */
    public DoubleProperty anguloInicioProperty() { return anguloInicio; } public double getAnguloInicio() { return anguloInicio.get(); }
    public DoubleProperty anguloFinProperty() { return anguloFin; } public double getAnguloFin() { return anguloFin.get(); }
    public ObjectProperty<Color> colorProperty() { return color; } public Color getColor() { return color.get(); } public void setColor(Color c) { color.set(c); }
}
