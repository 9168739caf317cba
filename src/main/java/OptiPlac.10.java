import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.prefs.Preferences;
import javafx.application.Application;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.input.MouseEvent;
import javafx.stage.WindowEvent;

public class OptiPlac extends Application {

    private final Preferences preferencias;
    private OptiPlac trabajoLineal;
    private OptiPlac raizProyecto;

    /** Formato de placa elegido: si se usa, si no tiene límite de cantidad y cuántas placas. */
    public static class FormatoElegido {
        public final Formato formato;
        public final BooleanProperty marcado = new SimpleBooleanProperty(false);
        public final BooleanProperty sinLimite = new SimpleBooleanProperty(true);
        public final IntegerProperty cantidad = new SimpleIntegerProperty(1);

        public FormatoElegido(Formato f) { this.formato = f; }
    }

    private static ObservableValue<String> valorFormato(
            TableColumn.CellDataFeatures<FormatoElegido, String> fila) {
        return new SimpleStringProperty(fila.getValue().formato.toString());
    }

    /** Celda con casilla que escribe su estado en el formato de la fila. */
    private TableCell<FormatoElegido, Boolean> celdaMarcado(TableColumn<FormatoElegido, Boolean> columna) {
        return new TableCell<FormatoElegido, Boolean>() {
            private final CheckBox check = new CheckBox();

            {
                check.setOnAction((ActionEvent evento) -> {
                    FormatoElegido elegido = getTableRow() == null ? null
                            : (FormatoElegido) getTableRow().getItem();
                    if (elegido != null) elegido.marcado.set(check.isSelected());
                });
            }

            @Override
            protected void updateItem(Boolean valor, boolean vacia) {
                super.updateItem(valor, vacia);
                if (!vacia && valor != null) {
                    check.setSelected(valor);
                    setGraphic(check);
                } else {
                    setGraphic(null);
                }
            }
        };
    }

    private static ObservableValue<Boolean> valorMarcado(
            TableColumn.CellDataFeatures<FormatoElegido, Boolean> fila) {
        return fila.getValue().marcado;
    }

    private void alCerrarFormatos(WindowEvent evento) { recargarFormatos(null); }

    private void guardarCantidad(String nombre, ObservableValue<? extends Number> v,
                                 Number antes, Number despues) {
        preferencias.putInt(nombre + ".cant", Math.max(1, despues.intValue()));
    }

    private void guardarLibre(String nombre, ObservableValue<? extends Boolean> v,
                              Boolean antes, Boolean despues) {
        preferencias.putBoolean(nombre + ".libre", despues);
    }

    private void guardarUsar(String nombre, ObservableValue<? extends Boolean> v,
                             Boolean antes, Boolean despues) {
        preferencias.putBoolean(nombre + ".usar", despues);
    }

    private void alCerrarMateriales(WindowEvent evento) {
        OptiPlac origen = (raizProyecto != null) ? raizProyecto : this;
        origen.recargarMateriales(null);
        if (origen.trabajoLineal != null) origen.trabajoLineal.recargarMateriales(null);
    }

    private static void dobleClickDialogo(Dialog<?> dialogo, ButtonType resultado, ListView<?> lista,
                                          MouseEvent evento) {
        if (evento.getClickCount() != 2) return;
        Button aceptar = (Button) dialogo.getDialogPane().lookupButton(resultado);
        if (lista.getSelectionModel().getSelectedItem() != null) aceptar.fire();
    }

    private static Material materialSeleccionado(ButtonType resultado, ListView<Material> lista,
                                                 ButtonType pulsado) {
        return pulsado == resultado ? lista.getSelectionModel().getSelectedItem() : null;
    }

    private static void ejecutarAlCambiar(Runnable accion,
                                          ObservableValue<? extends String> v, String antes, String despues) {
        accion.run();
    }

    private ListCell<Material> celdaMaterial(ListView<Material> lista) {
        return new ListCell<Material>() {
            @Override
            protected void updateItem(Material m, boolean vacia) {
                super.updateItem(m, vacia);
                setText(vacia || m == null ? null
                        : m.codigo + "  —  " + nombreMaterial(m));
            }
        };
    }

    private interface DoubleProp { DoubleProperty get(PiezaDef p); }

    private static final class DatosEspacio {
        String material, motor, saw, maxLevel, direccion, resumen, log;
        boolean layoutMin, rotationMin;
        Map<String, List<PiezaDef>> grupos = new LinkedHashMap<>();
        Set<PiezaDef> manuales = Collections.newSetFromMap(new IdentityHashMap<>());
        Map<String, String[]> formatos = new LinkedHashMap<>();
    }
}
