import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Predicate;
import javafx.application.Application;
import javafx.application.Platform;
import javafx.beans.property.DoubleProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.Slider;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TablePosition;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.TilePane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;

public class OptiPlac extends Application {
    private final PaletaColores paleta;
    private final Set<PiezaDef> coloresManuales = Collections.newSetFromMap(new WeakHashMap<>());
    private Label etiquetaPaleta;
    private interface DoubleProp { DoubleProperty get(PiezaDef d); }

    private final ComboBox<Material> materialSelector = new ComboBox<>();
    private final TableView<PiezaDef> piezasTable = new TableView<>();
    private final ObservableList<PiezaDef> rows = FXCollections.observableArrayList();
    private ProyectoEntrada proyectoCargado;
    private final Map<String, List<PiezaDef>> piezasPorMaterial = new LinkedHashMap<>();
    private final LayoutEditor editor;
    private TableColumn<PiezaDef, Double> widthColumn;
    private TableColumn<PiezaDef, Double> heightColumn;
    private TableColumn<PiezaDef, Double> angleStartColumn;
    private TableColumn<PiezaDef, Double> angleEndColumn;
    private TableColumn<PiezaDef, Boolean> rotationColumn;
    private TableColumn<PiezaDef, Color> colorColumn;
    private TableColumn<PiezaDef, String> codigoColumn;
    private Runnable finalizarIngresoPendiente;
    private EventHandler<MouseEvent> filtroIngreso;

    private void enfocarIngreso(int row, TableColumn<PiezaDef, ?> column) {
        if (row < 0 || row >= rows.size() || column == null)
            return;
        Platform.runLater(() -> {
            if (row >= rows.size() || !column.isVisible())
                return;
            if (!filaIngresoVisible(row))
                piezasTable.scrollTo(row);
            if (!columnaIngresoVisible(row, column))
                piezasTable.scrollToColumn(column);
            piezasTable.getSelectionModel().clearAndSelect(row, column);
            piezasTable.getFocusModel().focus(row, column);
            piezasTable.requestFocus();
            if (column == rotationColumn) {
                piezasTable.edit(-1, null);
                Platform.runLater(() -> {
                    piezasTable.getSelectionModel().clearAndSelect(row, column);
                    piezasTable.getFocusModel().focus(row, column);
                    piezasTable.requestFocus();
                });
            } else {
                piezasTable.edit(row, column);
                Platform.runLater(() -> {
                    TablePosition fuente = piezasTable.getEditingCell();
                    if (fuente == null || fuente.getRow() != row || fuente.getTableColumn() != column) {
                        piezasTable.edit(row, column);
                    }
                    activarTextoIngreso(row, column);
                    Platform.runLater(() -> activarTextoIngreso(row, column));
                });
            }
        });
    }

    private void alternarGiro(int row) {
        if (!espacio2D() || row < 0 || row >= rows.size())
            return;
        PiezaDef pieza = rows.get(row);
        Material sel = materialSelector.getValue();
        if (sel != null && (!sel.permiteRotacion || sel.tieneVeta))
            return;
        pieza.setRotar(!pieza.isRotar());
    }

    private void avanzarIngreso(int row, TableColumn<PiezaDef, ?> column, boolean atras) {
        List<TableColumn<PiezaDef, ?>> campos = columnasIngreso();
        int columna = campos.indexOf(column);
        if (columna < 0 || row < 0 || row >= rows.size())
            return;
        int destinoColumna = columna + (atras ? -1 : 1);
        int destinoFila = row;
        if (destinoColumna >= campos.size()) {
            destinoColumna = 0;
            destinoFila++;
            if (destinoFila >= rows.size()) {
                PiezaDef nueva = duplicarParaIngreso(rows.get(row));
                rows.add(nueva);
                Material sel = materialSelector.getValue();
                if (proyectoCargado != null && sel != null && piezasPorMaterial.containsKey(sel.codigo)) {
                    piezasPorMaterial.put(sel.codigo, new ArrayList<>(rows));
                }
                updateEditorColors();
            }
        } else if (destinoColumna < 0) {
            destinoColumna = campos.size() - 1;
            destinoFila--;
            if (destinoFila < 0)
                return;
        }
        enfocarIngreso(destinoFila, campos.get(destinoColumna));
    }

    private void desplazarIngreso(int row, TableColumn<PiezaDef, ?> column, KeyCode code) {
        List<TableColumn<PiezaDef, ?>> campos = columnasIngreso();
        int columna = campos.indexOf(column);
        if (columna < 0 || row < 0 || row >= rows.size())
            return;
        int destinoFila = row;
        int destinoColumna = columna;
        switch (code) {
            case LEFT -> destinoColumna--;
            case RIGHT -> destinoColumna++;
            case UP -> destinoFila--;
            case DOWN -> destinoFila++;
            default -> {
                return;
            }
        }
        if (destinoFila < 0 || destinoFila >= rows.size() || destinoColumna < 0 || destinoColumna >= campos.size())
            return;
        enfocarIngreso(destinoFila, campos.get(destinoColumna));
    }

    private void finalizarIngreso() {
        Runnable pendiente = finalizarIngresoPendiente;
        if (pendiente != null)
            pendiente.run();
    }

    private <T> TableCell<PiezaDef, T> celdaIngreso(Function<String, T> interpretar, Predicate<T> valido,
                                                    BiConsumer<PiezaDef, T> guardar) {
        return new TableCell<>() {
            private TextField campo;
            private boolean terminando;
            private PiezaDef filaEditada;
            private final EventHandler<MouseEvent> accionFila = evento -> {
                if (evento.getButton() != MouseButton.PRIMARY || evento.getClickCount() != 1
                        || isEmpty() || isEditing())
                    return;
                int fila = getIndex();
                TableColumn<PiezaDef, ?> columna = getTableColumn();
                if (fila >= 0 && columna != null) {
                    evento.consume();
                    enfocarIngreso(fila, columna);
                }
            };
            private final Runnable cierrePendiente = () -> {
                if (!confirmar())
                    descartar();
            };

            {
                // La fila debe admitir el primer clic sin exigir selección previa.
                setOnMouseClicked(accionFila);
            }

            @Override
            public void startEdit() {
                if (isEmpty())
                    return;
                super.startEdit();
                if (!isEditing())
                    return;
                terminando = false;
                filaEditada = getTableRow() == null ? null : getTableRow().getItem();
                finalizarIngresoPendiente = cierrePendiente;
                if (campo == null) {
                    campo = new TextField();
                    campo.setStyle("-fx-padding: 2 3 2 3;");
                    campo.addEventFilter(KeyEvent.KEY_PRESSED, evento -> {
                        if (evento.getCode() == KeyCode.ENTER || evento.getCode() == KeyCode.TAB) {
                            evento.consume();
                            int fila = getIndex();
                            TableColumn<PiezaDef, ?> columna = getTableColumn();
                            List<TableColumn<PiezaDef, ?>> campos = columnasIngreso();
                            if (evento.isShiftDown() && fila == 0 && !campos.isEmpty()
                                    && columna == campos.get(0)) {
                                campo.requestFocus();
                                campo.selectAll();
                                return;
                            }
                            if (confirmar())
                                avanzarIngreso(fila, columna, evento.isShiftDown());
                        } else if (evento.getCode() == KeyCode.LEFT || evento.getCode() == KeyCode.RIGHT
                                || evento.getCode() == KeyCode.UP || evento.getCode() == KeyCode.DOWN) {
                            evento.consume();
                            int fila = getIndex();
                            TableColumn<PiezaDef, ?> columna = getTableColumn();
                            List<TableColumn<PiezaDef, ?>> campos = columnasIngreso();
                            int columnaIndice = campos.indexOf(columna);
                            boolean salida = evento.getCode() == KeyCode.LEFT && columnaIndice == 0
                                    || evento.getCode() == KeyCode.RIGHT
                                    && columnaIndice == campos.size() - 1
                                    || evento.getCode() == KeyCode.UP && fila == 0
                                    || evento.getCode() == KeyCode.DOWN && fila == rows.size() - 1;
                            if (salida) {
                                campo.requestFocus();
                                campo.selectAll();
                                return;
                            }
                            if (confirmar())
                                desplazarIngreso(fila, columna, evento.getCode());
                        } else if (evento.getCode() == KeyCode.ESCAPE) {
                            evento.consume();
                            descartar();
                        }
                    });
                    campo.focusedProperty().addListener((observable, anterior, enfocado) -> {
                        if (!enfocado && isEditing() && !terminando)
                            if (!confirmar()) descartar();
                    });
                }
                campo.setStyle("-fx-padding: 2 3 2 3;");
                campo.setText(getItem() == null ? "" : getItem().toString());
                setText(null);
                setGraphic(campo);
                Platform.runLater(() -> {
                    if (isEditing()) {
                        campo.requestFocus();
                        campo.selectAll();
                    }
                });
            }

            private T valorValidado() {
                if (campo == null || filaEditada == null || !rows.contains(filaEditada))
                    return null;
                try {
                    T valor = interpretar.apply(campo.getText().trim());
                    if (valor == null || !valido.test(valor))
                        return null;
                    if (getTableColumn() == codigoColumn) {
                        String codigo = sustituirCodigo(filaEditada.getId(), String.valueOf(valor));
                        if (codigo.contains("|") ||
                                (!codigo.equals(filaEditada.getId()) && existePieza(codigo)))
                            return null;
                    }
                    return valor;
                } catch (RuntimeException invalido) {
                    return null;
                }
            }

            private void liberarIngreso() {
                if (finalizarIngresoPendiente == cierrePendiente) {
                    finalizarIngresoPendiente = null;
                }
            }

            private boolean confirmar() {
                if (terminando || filaEditada == null)
                    return false;
                T valor = valorValidado();
                if (valor == null) {
                    campo.setStyle("-fx-padding: 2 3 2 3; -fx-border-color: #DC2626;");
                    campo.selectAll();
                    return false;
                }
                terminando = true;
                liberarIngreso();
                PiezaDef fila = filaEditada;
                filaEditada = null;
                guardar.accept(fila, valor);
                if (isEditing())
                    super.commitEdit(valor);
                setText(getItem() == null ? null : getItem().toString());
                setGraphic(null);
                return true;
            }

            private void descartar() {
                terminando = true;
                liberarIngreso();
                filaEditada = null;
                super.cancelEdit();
                setText(getItem() == null ? null : getItem().toString());
                setGraphic(null);
            }

            @Override
            public void cancelEdit() {
                if (!terminando && filaEditada != null) {
                    T valor = valorValidado();
                    PiezaDef fila = filaEditada;
                    terminando = true;
                    liberarIngreso();
                    filaEditada = null;
                    super.cancelEdit();
                    if (valor != null) guardar.accept(fila, valor);
                }
                descartar();
            }

            @Override
            protected void updateItem(T item, boolean empty) {
                super.updateItem(item, empty);
                if (empty) {
                    setText(null);
                    setGraphic(null);
                } else if (isEditing() && campo != null) {
                    setText(null);
                    setGraphic(campo);
                } else {
                    setText(item == null ? null : item.toString());
                    setGraphic(null);
                }
            }
        };
    }

    private void setupTable() {
        piezasTable.setEditable(true);
        piezasTable.setItems(rows);
        filtroIngreso = evento -> filtrarPulsacionIngreso(evento);
        piezasTable.sceneProperty()
                .addListener((observable, anterior, escena) -> cambiarEscenaTabla(observable, anterior, escena));
        piezasTable.getSelectionModel().setCellSelectionEnabled(true);
        piezasTable.setColumnResizePolicy(TableView.UNCONSTRAINED_RESIZE_POLICY);
        piezasTable.addEventFilter(KeyEvent.KEY_PRESSED, evento -> teclaTabla(evento));

        // ── Columna 1: color ──────────────────────────────────────────────
        TableColumn<PiezaDef, Color> colorCol = new TableColumn<>("Color");
        colorColumn = colorCol;
        colorCol.setPrefWidth(49);
        colorCol.setMinWidth(47);
        colorCol.setCellValueFactory(c -> valorColor(c));
        colorCol.setCellFactory(c -> celdaColor(c));

        // ── Columna 2: código de pieza ────────────────────────────────────
        TableColumn<PiezaDef, String> codigoCol = new TableColumn<>("Código de pieza");
        codigoColumn = codigoCol;
        codigoCol.setPrefWidth(142);
        codigoCol.setMinWidth(120);
        codigoCol.setCellValueFactory(c -> valorCodigo(c));
        codigoCol.setCellFactory(c -> celdaCodigo(c));
        codigoCol.setOnEditCommit(evento -> guardarCodigo(evento));

        // ── Columnas 3–4: dimensiones ───────────────────────────────────
        widthColumn = numberColumn("Ancho", PiezaDef::anchoProperty);
        heightColumn = numberColumn("Alto", PiezaDef::altoProperty);
        widthColumn.setPrefWidth(68);
        widthColumn.setMinWidth(59);
        heightColumn.setPrefWidth(59);
        heightColumn.setMinWidth(53);

        // ── Columna 5: cantidad ───────────────────────────────────────────
        TableColumn<PiezaDef, Integer> qtyCol = new TableColumn<>("Cant.");
        qtyCol.setPrefWidth(51);
        qtyCol.setMinWidth(48);
        qtyCol.setCellValueFactory(c -> valorCantidad(c));
        qtyCol.setCellFactory(c -> celdaCantidad(c));
        qtyCol.setOnEditCommit(c -> guardarCantidad(c));

        // Giro y ángulos.
        rotationColumn = new TableColumn<>("Girar");
        rotationColumn.setPrefWidth(50);
        rotationColumn.setMinWidth(46);
        rotationColumn.setCellValueFactory(c -> valorGiro(c));
        rotationColumn.setCellFactory(c -> celdaGiro(c));
        angleStartColumn = numberColumn("Áng. inicial", PiezaDef::anguloInicioProperty);
        angleEndColumn = numberColumn("Áng. final", PiezaDef::anguloFinProperty);
        angleStartColumn.setPrefWidth(82);
        angleEndColumn.setPrefWidth(82);

        piezasTable.getColumns().addAll(colorCol, codigoCol, widthColumn, heightColumn, qtyCol, rotationColumn,
                angleStartColumn, angleEndColumn);
        piezasTable.getSelectionModel().selectedItemProperty()
                .addListener((obs, old, nuevo) -> alSeleccionarFila(obs, old, nuevo));

        // Cada vez que se selecciona una pieza en el editor,
        // seleccionarla también en la tabla.
        editor.setOnPieceSelected(id -> {
            for (PiezaDef p : rows) {
                if (p.getId().equals(id)) {
                    piezasTable.getSelectionModel().select(p);
                    piezasTable.scrollTo(p);
                    break;
                }
            }
        });
    }

    private TableColumn<PiezaDef, Double> numberColumn(String name, DoubleProp prop) {
        TableColumn<PiezaDef, Double> col = new TableColumn<>(name);
        col.setPrefWidth(70);
        col.setCellValueFactory(c -> valorNumero(prop, c));
        col.setCellFactory(c -> celdaNumero(name, prop, c));
        col.setOnEditCommit(c -> guardarNumero(c));
        return col;
    }

    private HBox crearSelectorPaleta() {
        etiquetaPaleta = new Label(paleta.tipo());
        etiquetaPaleta.setStyle("-fx-text-fill: #194C7E; -fx-font-weight: bold;");
        Button boton = new Button("Paleta de colores...");
        decorar(boton, "settings", "");
        boton.setOnAction(evento -> abrirPaleta(evento));
        HBox caja = new HBox(8, boton, etiquetaPaleta);
        caja.setAlignment(Pos.CENTER_LEFT);
        return caja;
    }

    private void configurarPaleta() {
        finalizarIngreso();
        Dialog<ButtonType> dialogo = new Dialog<>();
        dialogo.setTitle("OptiPlac NT - Paleta de colores");
        if (piezasTable.getScene() != null) dialogo.initOwner(piezasTable.getScene().getWindow());
        dialogo.setHeaderText("Colores de piezas - " + (espacio2D() ? "2D" : "1D"));
        dialogo.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        ComboBox<String> tipo = new ComboBox<>();
        tipo.getItems().addAll(PaletaColores.TIPOS);
        tipo.setValue(paleta.tipo());
        ColorPicker base = new ColorPicker(paleta.base());
        Slider intensidad = new Slider(20, 80, paleta.intensidad());
        intensidad.setShowTickLabels(true);
        intensidad.setMajorTickUnit(20);
        Label porcentaje = new Label();
        porcentaje.textProperty().bind(intensidad.valueProperty().asString("%.0f %%"));
        HBox monocromatica = new HBox(8, new Label("Color base:"), base, new Label("Intensidad:"), intensidad, porcentaje);
        monocromatica.setAlignment(Pos.CENTER_LEFT);
        TilePane vista = new TilePane(4, 4);
        vista.setPrefColumns(8);
        ComboBox<String> alcance = new ComboBox<>();
        alcance.getItems().addAll("Solo piezas nuevas", "Piezas actuales, conservar colores manuales",
                "Todas las piezas actuales (incluye colores manuales)");
        alcance.setValue("Piezas actuales, conservar colores manuales");
        Runnable actualizar = () -> {
            boolean mono = "Monocromática".equals(tipo.getValue());
            monocromatica.setVisible(mono);
            monocromatica.setManaged(mono);
            vista.getChildren().clear();
            for (int i = 0; i < (mono ? 8 : 48); i++) {
                Rectangle m = new Rectangle(43, 25, PaletaColores.color(tipo.getValue(), base.getValue(), intensidad.getValue(), i));
                m.setStroke(Color.web("#8092A3"));
                vista.getChildren().add(m);
            }
        };
        tipo.valueProperty().addListener((o, a, n) -> refrescarPorTipo(actualizar, o, a, n));
        base.valueProperty().addListener((o, a, n) -> refrescarPorBase(actualizar, o, a, n));
        intensidad.valueProperty().addListener((o, a, n) -> refrescarPorIntensidad(actualizar, o, a, n));
        actualizar.run();
        Label advertencia = new Label("Los colores de proyectos antiguos se protegen como manuales. "
                + "Para recolorearlos, selecciona Todas las piezas actuales.");
        advertencia.setWrapText(true);
        VBox contenido = new VBox(10, new Label("Tipo de paleta:"), tipo, monocromatica, vista, new Label("Aplicar a:"), alcance, advertencia);
        contenido.setPadding(new Insets(10));
        contenido.setPrefWidth(510);
        dialogo.getDialogPane().setContent(contenido);
        dialogo.setResizable(true);
        dialogo.getDialogPane().setPrefSize(570, 460);
        dialogo.getDialogPane().setMinHeight(460);
        if (dialogo.showAndWait().filter(ButtonType.OK::equals).isEmpty()) return;
        int modo = alcance.getSelectionModel().getSelectedIndex();
        if (modo == 2 && !rows.isEmpty() && !confirmar("Cambiar todos los colores",
                "Se reemplazarán también los colores manuales de las piezas visibles. ¿Continuar?")) return;
        paleta.configurar(tipo.getValue(), base.getValue(), intensidad.getValue());
        etiquetaPaleta.setText(paleta.tipo());
        if (modo > 0) {
            for (int i = 0; i < rows.size(); i++) {
                PiezaDef pieza = rows.get(i);
                if (modo == 1 && coloresManuales.contains(pieza)) continue;
                pieza.setColor(paleta.color(i));
                coloresManuales.remove(pieza);
            }
            updateEditorColors();
        }
    }

    private void updateEditorColors() {
        Map<String, Color> colores = new HashMap<>();
        for (PiezaDef p : rows) colores.put(p.getId(), p.getColor());
        editor.setColors(colores);
    }

    // ── Utilidades ───────────────────────────────────────────────────────────

    private static HBox field(String label, TextField field) {
        HBox h = new HBox(6, new Label(label), field);
        h.setSpacing(8);
        field.setPrefWidth(115);
        return h;
    }

    private static double readDouble(TextField f) {
        return Double.parseDouble(f.getText().trim().replace(',', '.'));
    }

}
