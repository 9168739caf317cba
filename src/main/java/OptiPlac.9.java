import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.prefs.Preferences;
import javafx.application.Application;
import javafx.application.Platform;
import javafx.beans.Observable;
import javafx.beans.binding.Bindings;
import javafx.beans.property.DoubleProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.WorkerStateEvent;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TablePosition;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.FlowPane;
import javafx.scene.paint.Color;
import javafx.stage.Stage;

public class OptiPlac extends Application {

    private final Preferences preferencias;
    private final Set<PiezaDef> coloresManuales = java.util.Collections.newSetFromMap(new java.util.WeakHashMap<>());
    private javafx.scene.control.TabPane pestañasResultados;
    private final TextField exe = new TextField("");
    private final ComboBox<String> engine = new ComboBox<>();
    private final ComboBox<Material> materialSelector = new ComboBox<>();
    private final Label descripcionMaterial = new Label("Seleccione un material");
    private final javafx.scene.control.TableView<FormatoElegido> tablaFormatos = new javafx.scene.control.TableView<>();
    private boolean cambiandoDireccion = false;

    public static class FormatoElegido {
        public final Formato formato;
        public final javafx.beans.property.BooleanProperty marcado = new javafx.beans.property.SimpleBooleanProperty(false);
        public final javafx.beans.property.BooleanProperty sinLimite = new javafx.beans.property.SimpleBooleanProperty(true);
        public final javafx.beans.property.IntegerProperty cantidad = new javafx.beans.property.SimpleIntegerProperty(1);
        public FormatoElegido(Formato f) { this.formato = f; }
    }
    private final TableView<PiezaDef> piezasTable  = new TableView<>();
    private final ObservableList<PiezaDef> rows = FXCollections.observableArrayList();
    private boolean cargandoProyecto = false;
    private final TextArea log = new TextArea();
    private final FlowPane pictures = new FlowPane(10, 10);
    private final Button run = new Button("Optimizar");
    private final LayoutEditor editor;
    private TableColumn<PiezaDef, Boolean> rotationColumn;
    private Runnable finalizarIngresoPendiente;
    private EventHandler<MouseEvent> filtroIngreso;

    private void onRecargarMateriales(javafx.event.ActionEvent e) { recargarMateriales(null); }
    private void onAbrirMateriales(javafx.event.ActionEvent e) { abrirMateriales(); }
    private void onEjecutar(javafx.event.ActionEvent e) { execute(); }
    private void onLimpiarPiezas(javafx.event.ActionEvent e) { limpiarPiezasConConfirmacion(); }

    private void onEliminarPieza(javafx.event.ActionEvent e) {
        var seleccion = piezasTable.getSelectionModel().getSelectedItem();
        if (seleccion != null) {
            rows.remove(seleccion);
            updateEditorColors();
        }
    }

    private void onAgregarPieza(javafx.event.ActionEvent e) { addRow("", "", "1"); }

    private void onDireccionCambiada(javafx.beans.value.ObservableValue<? extends String> obs, String antes, String ahora) {
        if (!cambiandoDireccion && !cargandoProyecto && ahora != null && espacio2D()) {
            preferencias.put(claveDireccion(engine.getValue()), ahora);
        }
    }

    private void onMotorCambiado(javafx.beans.value.ObservableValue<? extends String> obs, String antes, String ahora) {
        exe.setText(esOptron(ahora) ? "" : "Motor Old".equals(ahora) ? "bridge\\v3\\OPTron.exe" : "bridge\\v5\\OPTron.exe");
        engine.setTooltip(new javafx.scene.control.Tooltip(descripcionMotor()));
        actualizarDirecciones(antes, ahora);
    }

    private void onMaterialCambiado(javafx.beans.value.ObservableValue<? extends Material> obs, Material antes, Material ahora) {
        cambiarMaterial(antes, ahora);
        descripcionMaterial.setText(ahora == null ? "Seleccione un material"
                : ahora.codigo + " · " + nombreMaterial(ahora) + " · " + ahora.espesorMm + " mm");
        materialSelector.setTooltip(ahora == null ? null
                : new javafx.scene.control.Tooltip(ahora.codigo + " - " + nombreMaterial(ahora)));
    }

    private void onEjecucionFallida(javafx.animation.Timeline tick, Stage ventana, AtomicBoolean cancelado,
                                    javafx.concurrent.Task<List<String>> tarea, WorkerStateEvent ev) {
        tick.stop();
        ventana.close();
        run.setDisable(false);
        if (cancelado.get()) log.appendText("Optimización cancelada.\n");
        else alert("Error al ejecutar: " + tarea.getException());
    }

    private void onEjecucionTerminada(javafx.animation.Timeline tick, Stage ventana,
                                      javafx.concurrent.Task<List<String>> tarea, AtomicBoolean cancelado,
                                      List<String> piezasEjecucion, String motorEjecucion,
                                      String rutaEjecucion, Material materialEjecucion,
                                      long inicio, WorkerStateEvent ev) {
        tick.stop();
        ventana.close();
        run.setDisable(false);
        List<String> res = tarea.getValue();
        if (cancelado.get() || (!res.isEmpty() && "STATUS|CANCELLED".equals(res.get(0)))) {
            log.appendText("Optimización cancelada.\n");
            return;
        }
        res = registrarBenchmark(piezasEjecucion, res, motorEjecucion, rutaEjecucion,
                materialEjecucion, -1, -1, (System.nanoTime() - inicio) / 1_000_000_000.0);
        showResult(res);
        registrarMaterialResultado(materialEjecucion);
        if (pestañasResultados != null) pestañasResultados.getSelectionModel().select(0);
        editor.mostrarInforme();
    }

    // Once cancellation has been pending for more than 5 s, the engine process is killed.
    private static void onTickEjecucion(long inicio, Label tiempo, AtomicBoolean cancelado,
                                        AtomicLong inicioCancelacion, AtomicReference<Process> proceso,
                                        javafx.event.ActionEvent ev) {
        var s = (System.nanoTime() - inicio) / 1_000_000_000L;
        tiempo.setText("Tiempo transcurrido: " + s + " s");
        if (cancelado.get() && inicioCancelacion.get() > 0
                && System.nanoTime() - inicioCancelacion.get() > 5_000_000_000L) {
            var p = proceso.get();
            if (p != null && p.isAlive()) p.destroyForcibly();
        }
    }

    private static void onCerrarVentana(Button aceptar, javafx.stage.WindowEvent ev) {
        ev.consume();
        aceptar.fire();
    }

    // Asks the engine to stop by writing "1" to its cancel file; otherwise the process is terminated.
    private static void onCancelarEjecucion(AtomicBoolean cancelado, AtomicLong inicioCancelacion,
                                            Button aceptar, Label estado, AtomicReference<Path> cancelFile,
                                            boolean motorV8, AtomicReference<Process> proceso,
                                            javafx.event.ActionEvent ev) {
        if (!cancelado.compareAndSet(false, true)) return;
        inicioCancelacion.set(System.nanoTime());
        aceptar.setDisable(true);
        estado.setText("Solicitando cancelación al motor...");
        Path cf = cancelFile.get();
        if (motorV8 && cf != null) {
            try { Files.write(cf, new byte[]{'1'}); }
            catch (IOException ignored) {
                Process p = proceso.get();
                if (p != null) p.destroy();
            }
        } else {
            Process p = proceso.get();
            if (p != null) p.destroy();
        }
    }

    private static void onTareaOptronTerminada(Runnable detenerProgreso, WorkerStateEvent ev) {
        detenerProgreso.run();
    }

    private void onOptronFallida(Runnable detenerProgreso, AtomicBoolean cancelado,
                                 javafx.concurrent.Task<List<String>> tarea, WorkerStateEvent ev) {
        detenerProgreso.run();
        if (cancelado.get()) log.appendText("\nOptimización Optron cancelada.\n");
        else alert("Error Optron: " + tarea.getException().getMessage());
    }

    private void onOptronTerminada(Runnable detenerProgreso, AtomicBoolean cancelado,
                                   List<String> piezasEjecucion, javafx.concurrent.Task<List<String>> tarea,
                                   String motorEjecucion, String rutaEjecucion,
                                   Material materialEjecucion, boolean numeroTrabajadoresAutomatico,
                                   int numeroTrabajadores, int tiempoSolicitado, long inicio,
                                   WorkerStateEvent ev) {
        detenerProgreso.run();
        if (cancelado.get()) {
            log.appendText("\nOptimización Optron cancelada.\n");
            return;
        }
        pictures.getChildren().clear();
        var resultadoOptron = registrarBenchmark(piezasEjecucion, tarea.getValue(), motorEjecucion,
                rutaEjecucion, materialEjecucion,
                numeroTrabajadoresAutomatico ? numeroTrabajadores : Math.max(6, numeroTrabajadores),
                tiempoSolicitado, (System.nanoTime() - inicio) / 1_000_000_000.0);
        showResult(resultadoOptron);
        registrarMaterialResultado(materialEjecucion);
        if (pestañasResultados != null) pestañasResultados.getSelectionModel().select(0);
        editor.mostrarInforme();
    }

    private static void onProgresoOptron(AtomicReference<Runnable> primerProgreso, boolean arrancarSiNecesario,
                                         AtomicReference<String> motorRuta, Label motor,
                                         Label progreso, AtomicReference<String> estadoPaquete,
                                         Label trabajadores, AtomicInteger trabajadoresActivos,
                                         int numeroTrabajadores, Label heap, Label cpuLabel,
                                         long inicio, Label tiempo, ProgressBar iteraciones, Label restante,
                                         AtomicBoolean cancelado, AtomicBoolean fuerzaFinalizar,
                                         Button finalizar, AtomicBoolean optRunning,
                                         javafx.event.ActionEvent ev) {
        Runnable primero = primerProgreso.getAndSet(null);
        if (primero != null) primero.run();
        if (arrancarSiNecesario && !motorRuta.get().isEmpty()) motor.setText(motorRuta.get());
        progreso.setText(estadoPaquete.get());
        trabajadores.setText("Trabajadores activos: " + trabajadoresActivos.get()
                + " / " + numeroTrabajadores);
        var rt = Runtime.getRuntime();
        heap.setText("Heap Java: "
                + (rt.totalMemory() - rt.freeMemory()) / (1024 * 1024) + " / "
                + rt.maxMemory() / (1024 * 1024) + " MB");
        try {
            var os = java.lang.management.ManagementFactory.getOperatingSystemMXBean();
            if (os instanceof com.sun.management.OperatingSystemMXBean sunOs) {
                double cpu = sunOs.getProcessCpuLoad();
                if (cpu >= 0) cpuLabel.setText(String.format(java.util.Locale.US, "CPU proceso: %.1f%%", cpu * 100.0));
            }
        } catch (RuntimeException ignored) {}
        var s = (System.nanoTime() - inicio) / 1_000_000_000L;
        tiempo.setText("Tiempo transcurrido: " + s + " s");
        double prog = iteraciones.getProgress();
        restante.setText("Tiempo restante estimado: "
                + (prog >= 0.10 && prog < 1.0 && s >= 3 && !cancelado.get() && !fuerzaFinalizar.get()
                    ? Math.round(s * (1.0 - prog) / prog) + " s" : "—"));
        finalizar.setDisable(!optRunning.get() || cancelado.get() || fuerzaFinalizar.get());
    }

    private static void onCerrarVentanaOptron(Button cancelar, javafx.stage.WindowEvent ev) {
        ev.consume();
        cancelar.fire();
    }

    private static void onFinalizarIntento(AtomicBoolean fuerzaFinalizar, Button finalizar,
                                           Label estado, javafx.event.ActionEvent ev) {
        fuerzaFinalizar.set(true);
        finalizar.setDisable(true);
        estado.setText("Finalizando el intento actual...");
    }

    private static void onCancelarOptron(AtomicBoolean cancelado, Button finalizar, Button cancelar,
                                         Label estado, javafx.event.ActionEvent ev) {
        cancelado.set(true);
        finalizar.setDisable(true);
        cancelar.setDisable(true);
        estado.setText("Cancelando...");
    }

    private static void onPaletaNumero(Runnable procesarCambio,
                                       javafx.beans.value.ObservableValue<? extends Number> obs,
                                       Number antes, Number ahora) {
        procesarCambio.run();
    }

    private static void onPaletaColor(Runnable procesarCambio,
                                      javafx.beans.value.ObservableValue<? extends Color> obs,
                                      Color antes, Color ahora) {
        procesarCambio.run();
    }

    private static void onPaletaTexto(Runnable procesarCambio,
                                      javafx.beans.value.ObservableValue<? extends String> obs,
                                      String antes, String ahora) {
        procesarCambio.run();
    }

    private void onConfigurarPaleta(javafx.event.ActionEvent evento) {
        configurarPaleta();
    }

    private static void onNumeroEditado(TableColumn.CellEditEvent<PiezaDef, Double> ev) {}

    // Angle columns also accept zero and negative values.
    private TableCell<PiezaDef, Double> createNumberCell(String text, DoubleProp getter,
                                                         TableColumn<PiezaDef, Double> col) {
        return celdaIngreso(txt -> Double.parseDouble(txt.replace(',', '.')),
                value -> value != null && Double.isFinite(value)
                        && (text.startsWith("Áng.") || value > 0),
                (piece, value) -> getter.get(piece).set(value));
    }

    private static ObservableValue<Double> valorNumero(DoubleProp getter,
                                                       TableColumn.CellDataFeatures<PiezaDef, Double> f) {
        return getter.get(f.getValue()).asObject();
    }

    private interface DoubleProp {
        DoubleProperty get(PiezaDef piece);
    }

    private void onSeleccionPieza(javafx.beans.value.ObservableValue<? extends PiezaDef> obs,
                                  PiezaDef antes, PiezaDef ahora) {
        if (ahora != null) editor.resaltarId(ahora.getId());
    }

    private TableCell<PiezaDef, Boolean> createRotationCell(TableColumn<PiezaDef, Boolean> ignored) {
        return new TableCell<>() {
            private final CheckBox check = new CheckBox();

            {
                check.setFocusTraversable(false);
                check.setOnAction(e -> {
                    var pieza = getTableRow() == null ? null : getTableRow().getItem();
                    if (pieza == null) return;
                    var material = materialSelector.getValue();
                    boolean rotacionDisponible = material == null
                            || (material.permiteRotacion && !material.tieneVeta);
                    pieza.setRotar(rotacionDisponible && check.isSelected());
                });
                setOnMouseClicked(e -> {
                    if (e.getButton() != MouseButton.PRIMARY || isEmpty()) return;
                    int fila = getIndex();
                    Platform.runLater(() -> enfocarIngreso(fila, rotationColumn));
                });
            }

            @Override
            protected void updateItem(Boolean item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setGraphic(null);
                    return;
                }
                Material material = materialSelector.getValue();
                boolean disponible = material == null
                        || (material.permiteRotacion && !material.tieneVeta);
                check.setDisable(!disponible);
                check.setSelected(disponible && item);
                setGraphic(check);
            }
        };
    }

    private static ObservableValue<Boolean> valorRotar(TableColumn.CellDataFeatures<PiezaDef, Boolean> f) {
        return f.getValue().rotarProperty();
    }

    private static void onQuantityEdit(TableColumn.CellEditEvent<PiezaDef, Integer> ev) {}

    private TableCell<PiezaDef, Integer> createQuantityCell(TableColumn<PiezaDef, Integer> col) {
        return celdaIngreso(Integer::parseInt, value -> value > 0, PiezaDef::setCantidad);
    }

    private static ObservableValue<Integer> valorCantidad(TableColumn.CellDataFeatures<PiezaDef, Integer> f) {
        return f.getValue().cantidadProperty().asObject();
    }

    private static void onIdEdit(TableColumn.CellEditEvent<PiezaDef, String> ev) {}

    private TableCell<PiezaDef, String> createIdCell(TableColumn<PiezaDef, String> col) {
        return celdaIngreso(value -> value, value -> value != null && !value.isEmpty(),
                (piece, value) -> {
                    String id = sustituirCodigo(piece.getId(), value);
                    if (!id.equals(piece.getId())) {
                        piece.setId(id);
                        updateEditorColors();
                    }
                });
    }

    private static ObservableValue<String> valorCodigo(TableColumn.CellDataFeatures<PiezaDef, String> f) {
        return Bindings.createStringBinding(() -> codigoVisible(f.getValue().getId()),
                new Observable[]{f.getValue().idProperty()});
    }

    private TableCell<PiezaDef, Color> createColorCell(TableColumn<PiezaDef, Color> ignored) {
        return new TableCell<>() {
            private final ColorPicker picker = new ColorPicker();

            {
                picker.setPrefWidth(43.0);
                picker.setMaxWidth(43.0);
                picker.setOnAction(e -> {
                    var pieza = getTableRow() == null ? null : getTableRow().getItem();
                    if (pieza == null) return;
                    pieza.setColor(picker.getValue());
                    coloresManuales.add(pieza);
                    updateEditorColors();
                });
            }

            @Override
            protected void updateItem(Color color, boolean empty) {
                super.updateItem(color, empty);
                if (empty || color == null) {
                    setGraphic(null);
                } else {
                    picker.setValue(color);
                    setGraphic(picker);
                }
            }
        };
    }

    private static ObservableValue<Color> valorColor(TableColumn.CellDataFeatures<PiezaDef, Color> f) {
        return f.getValue().colorProperty();
    }

    private void onTeclaPiezas(KeyEvent ev) {
        if (piezasTable.getEditingCell() != null || rows.isEmpty()) return;
        KeyCode code = ev.getCode();
        if (code != KeyCode.ENTER && code != KeyCode.TAB && code != KeyCode.LEFT
                && code != KeyCode.RIGHT && code != KeyCode.UP && code != KeyCode.DOWN
                && code != KeyCode.SPACE) return;
        var columnas = columnasIngreso();
        if (columnas.isEmpty()) return;

        TablePosition<PiezaDef, ?> pos = piezasTable.getFocusModel().getFocusedCell();
        int fila = pos == null ? 0 : Math.max(0, Math.min(rows.size() - 1, pos.getRow()));
        TableColumn<PiezaDef, ?> columna = pos == null ? null : pos.getTableColumn();
        if (columna == null || !columnas.contains(columna)) {
            enfocarIngreso(fila, columnas.get(0));
        } else if (code == KeyCode.SPACE) {
            if (columna == rotationColumn) alternarGiro(fila);
            else return;
        } else if (code == KeyCode.ENTER || code == KeyCode.TAB) {
            avanzarIngreso(fila, columna, ev.isShiftDown());
        } else {
            desplazarIngreso(fila, columna, code);
        }
        ev.consume();
    }

    private void onEscenaCambiada(javafx.beans.value.ObservableValue<? extends Scene> obs, Scene antes, Scene ahora) {
        if (antes != null) antes.removeEventFilter(MouseEvent.MOUSE_PRESSED, filtroIngreso);
        if (ahora != null) ahora.addEventFilter(MouseEvent.MOUSE_PRESSED, filtroIngreso);
    }

    // Ends pending entry unless the click lands inside the text field of a cell being edited in the pieces table.
    private void onPresionRaton(MouseEvent ev) {
        if (finalizarIngresoPendiente == null) return;
        Object target = ev.getTarget();
        Node nodo = target instanceof Node n ? n : null;
        while (nodo != null) {
            if (nodo instanceof TextField && nodo.getParent() != null) {
                Node padre = nodo.getParent();
                while (padre != null && !(padre instanceof TableCell<?, ?>)) padre = padre.getParent();
                if (padre instanceof TableCell<?, ?> cell && cell.getTableView() == piezasTable
                        && cell.isEditing()) return;
            }
            nodo = nodo.getParent();
        }
        finalizarIngreso();
    }

    private TableCell<FormatoElegido, Number> createQuantityEditorCell(TableColumn<FormatoElegido, Number> col) {
        return new TableCell<>() {
            private final TextField editorCantidad = new TextField();
            {
                editorCantidad.setPrefWidth(65.0);
                editorCantidad.setOnAction(e -> guardarCantidad());
                editorCantidad.focusedProperty().addListener((obs, antes, activo) -> {
                    if (!activo) guardarCantidad();
                });
            }
            private void guardarCantidad() {
                FormatoElegido fila = getTableRow() == null ? null : getTableRow().getItem();
                if (fila == null || fila.sinLimite.get()) return;
                try {
                    int valor = Integer.parseInt(editorCantidad.getText().trim());
                    if (valor > 0) fila.cantidad.set(valor);
                } catch (NumberFormatException ex) {}
                editorCantidad.setText(Integer.toString(fila.cantidad.get()));
            }
            @Override protected void updateItem(Number item, boolean empty) {
                super.updateItem(item, empty);
                FormatoElegido fila = getTableRow() == null ? null : getTableRow().getItem();
                if (empty || fila == null) { setGraphic(null); return; }
                editorCantidad.setDisable(fila.sinLimite.get());
                editorCantidad.setText(fila.sinLimite.get() ? "Auto" : Integer.toString(fila.cantidad.get()));
                setGraphic(editorCantidad);
            }
        };
    }

    private static ObservableValue<Number> valorCantidadFormato(TableColumn.CellDataFeatures<FormatoElegido, Number> f) {
        return f.getValue().cantidad;
    }

    private TableCell<FormatoElegido, Boolean> createSinLimiteCell(TableColumn<FormatoElegido, Boolean> col) {
        return new TableCell<>() {
            private final CheckBox check = new CheckBox();
            {
                check.setOnAction(e -> {
                    FormatoElegido fila = getTableRow() == null ? null : getTableRow().getItem();
                    if (fila != null) fila.sinLimite.set(check.isSelected());
                    tablaFormatos.refresh();
                });
            }
            @Override protected void updateItem(Boolean item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) { setGraphic(null); return; }
                check.setSelected(item);
                setGraphic(check);
            }
        };
    }

    private static ObservableValue<Boolean> valorSinLimite(TableColumn.CellDataFeatures<FormatoElegido, Boolean> f) {
        return f.getValue().sinLimite;
    }

}
