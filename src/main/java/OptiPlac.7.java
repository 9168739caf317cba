import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Properties;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.prefs.Preferences;
import javafx.application.Application;
import javafx.beans.binding.Bindings;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SplitPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

public class OptiPlac extends Application {
    private static final String ESPACIO_2D = "2D - Planchas";
    private static final String ESPACIO_1D = "1D - Barras";
    private static final String PRIMER_CORTE_AUTOMATICO = "Autom\u00e1tico";
    private static final String PRIMER_CORTE_LADO_CORTO = "Lado corto";
    private static final String PRIMER_CORTE_LADO_LARGO = "Lado largo";
    private static final String PRIMER_CORTE_FLEXIBLE = "Lado corto flexible";
    private final Preferences preferencias;
    private final Set<PiezaDef> coloresManuales = Collections.newSetFromMap(new WeakHashMap<>());
    private SplitPane splitPrincipal;
    private TabPane pestañasResultados;
    private final TextField exe = new TextField("");
    private final ComboBox<String> engine = new ComboBox<>();
    private final ComboBox<Material> materialSelector = new ComboBox<>();
    private final Label descripcionMaterial = new Label("Seleccione un material");
    private final TableView<FormatoElegido> tablaFormatos = new TableView<>();
    private final TextField h = new TextField("2140");
    private final TextField saw = new TextField("3");
    private final TextField maxLevel = new TextField("");
    private final CheckBox layoutMin = new CheckBox("UseLayoutMinimization");
    private final CheckBox rotationMin = new CheckBox("MinimizeSheetRotation");
    private boolean cambiandoDireccion = false;
    private final ComboBox<String> firstCutDirection = new ComboBox<>();
    private final ComboBox<String> mode = new ComboBox<>();
    private final TableView<PiezaDef> piezasTable = new TableView<>();
    private final ObservableList<PiezaDef> rows = FXCollections.observableArrayList();
    private int serial = 1;
    private final Label resumenProyecto = new Label("Trabajo manual \u2014 sin proyecto importado");
    private boolean cargandoProyecto = false;
    private final TextArea log = new TextArea();
    private final FlowPane pictures = new FlowPane(10.0, 10.0);
    private final Button run = new Button("Optimizar");
    private final LayoutEditor editor;
    private final MetricasOptimizacion metricas = new MetricasOptimizacion();

    public Parent createView() {
        mode.getItems().addAll(ESPACIO_2D, ESPACIO_1D);
        mode.setValue(espacio2D() ? ESPACIO_2D : ESPACIO_1D);
        mode.setDisable(true);
        setupTable();
        // === Sección MATERIAL ===
        materialSelector.setPrefWidth(210);
        materialSelector.setPromptText("Seleccione material (.mat)");
        materialSelector.valueProperty().addListener((obs, anterior, seleccionado) ->
                alCambiarMaterial(obs, anterior, seleccionado));
        iniciarMateriales();

        // === Sección FORMATOS DE CORTE ===
        configurarTablaFormatos();
        iniciarFormatos();

        // === Sección PLANCHA (motor) ===
        engine.getItems().setAll(motoresDisponibles());
        engine.setValue(motorBase());
        engine.setPrefWidth(175);
        engine.valueProperty().addListener((obs, anterior, seleccionado) ->
                alCambiarMotor(obs, anterior, seleccionado));
        engine.setTooltip(new Tooltip(descripcionMotor()));
        FlowPane corteRow = new FlowPane(10, 9);
        saw.setEditable(false);
        saw.setTooltip(new Tooltip("Kerf vigente del catalogo de materiales (.mat)"));
        corteRow.getChildren().addAll(field("Corte (mm)", saw));
        h.setPrefWidth(115);
        actualizarDirecciones(null, engine.getValue());
        firstCutDirection.setPrefWidth(180);
        firstCutDirection.valueProperty().addListener((obs, anterior, seleccionado) ->
                alCambiarDireccion(obs, anterior, seleccionado));
        // === Parámetros avanzados (plegables para ganar espacio de trabajo) ===
        layoutMin.setText("UseLayoutMinimization (minimizar distribución)");
        rotationMin.setText("MinimizeSheetRotation (minimizar giro de planchas)");
        layoutMin.setWrapText(true);
        rotationMin.setWrapText(true);
        layoutMin.setMaxWidth(Double.MAX_VALUE);
        rotationMin.setMaxWidth(Double.MAX_VALUE);
        layoutMin.setStyle("-fx-text-fill: #25364a; -fx-font-size: 13px;");
        rotationMin.setStyle("-fx-text-fill: #25364a; -fx-font-size: 13px;");
        layoutMin.setTooltip(new Tooltip("Solicita al motor de optimización que minimice la distribución del material."));
        rotationMin.setTooltip(new Tooltip("Solicita al motor de optimización que reduzca los giros de las planchas."));

        Label primerCorteLabel = new Label("Primer corte:");
        primerCorteLabel.setStyle("-fx-text-fill: #25364a; -fx-font-size: 13px;");
        Label maxLevelLabel = new Label("MaxCutLevel (vacío = inicial):");
        maxLevelLabel.setStyle("-fx-text-fill: #25364a; -fx-font-size: 13px;");
        maxLevel.setPrefWidth(112);
        HBox primerCorteRow = new HBox(10, primerCorteLabel, firstCutDirection);
        primerCorteRow.setAlignment(Pos.CENTER_LEFT);
        HBox maxLevelRow = new HBox(10, maxLevelLabel, maxLevel);
        maxLevelRow.setAlignment(Pos.CENTER_LEFT);
        VBox avanzadosContenido = new VBox(10, layoutMin, rotationMin, primerCorteRow, maxLevelRow);
        avanzadosContenido.setPadding(new Insets(10, 12, 12, 12));
        avanzadosContenido.setStyle("-fx-background-color: #EAF4FF; -fx-background-radius: 0 0 5 5;");
        avanzadosContenido.setFillWidth(true);

        // === Sección PIEZAS Y CANTIDADES ===
        Button agregar = new Button("Agregar pieza");
        decorar(agregar, "plus", "");
        agregar.setOnAction(e -> alAgregarPieza(e));
        Button eliminarPieza = new Button("Eliminar seleccionada");
        decorar(eliminarPieza, "delete", "opt-danger");
        eliminarPieza.setOnAction(e -> alEliminarPieza(e));
        Button limpiarPiezas = new Button("Limpiar todo");
        decorar(limpiarPiezas, "clear", "opt-danger");
        limpiarPiezas.setOnAction(e -> alLimpiarPiezas(e));
        HBox piezasBotones = new HBox(8, agregar, eliminarPieza, limpiarPiezas);
        Label totalPiezas = new Label();
        totalPiezas.setStyle("-fx-text-fill: #194C7E; -fx-font-size: 11px; -fx-font-weight: bold;");
        totalPiezas.textProperty().bind(Bindings.createStringBinding(() -> {
            int total = rows.size();
            int foco = piezasTable.getFocusModel().getFocusedIndex();
            if (foco < 0 || foco >= total) {
                foco = piezasTable.getSelectionModel().getSelectedIndex();
            }
            int consecutivo = foco >= 0 && foco < total ? foco + 1 : 0;
            return "Total reg.: " + total + "       Reg. actual: " + consecutivo;
        }, rows, piezasTable.getFocusModel().focusedIndexProperty(),
                piezasTable.getSelectionModel().selectedIndexProperty()));
        piezasTable.setPrefHeight(335);
        piezasTable.setMinHeight(220);

        decorar(run, "play", "opt-primary");
        run.setMinWidth(154);
        run.setMinHeight(37);
        run.setOnAction(e -> alOptimizar(e));

        // Filas iniciales de ejemplo.
        addRow("1000", "1500", "8");
        addRow("800", "1200", "6");
        addRow("600", "900", "10");
        updateMode();

        // === Botones de materiales ===
        Button materiales = new Button("Materiales...");
        decorar(materiales, "materials", "");
        materiales.setOnAction(e -> alGestionarMateriales(e));
        Button actualizarMateriales = new Button("Actualizar");
        decorar(actualizarMateriales, "refresh", "opt-subtle");
        actualizarMateriales.setOnAction(e -> alActualizarMateriales(e));
        Button buscarMaterial = new Button("Buscar...");
        decorar(buscarMaterial, "materials", "");
        buscarMaterial.setOnAction(e -> alBuscarMaterial(e));
        HBox materialSelectorRow = new HBox(6, materialSelector, buscarMaterial, materiales, actualizarMateriales);
        descripcionMaterial.setWrapText(true);
        descripcionMaterial.setStyle("-fx-font-size: 12px; -fx-text-fill: #264564;");

        HBox.setHgrow(materialSelector, Priority.ALWAYS);
        materialSelector.setMaxWidth(Double.MAX_VALUE);

        resumenProyecto.setWrapText(true);

        Button formatos = new Button("Formatos...");
        decorar(formatos, "formats", "");
        formatos.setOnAction(e -> alGestionarFormatos(e));
        Button actualizarFormatos = new Button("Actualizar");
        decorar(actualizarFormatos, "refresh", "opt-subtle");
        actualizarFormatos.setOnAction(e -> alActualizarFormatos(e));
        HBox formatoRow = new HBox(8, formatos, actualizarFormatos);
        Label nota = new Label("Marcar los formatos a utilizar. Sin limite = planchas segun necesidad, no inventario.");
        nota.setWrapText(true);

        // Aviso del proyecto activo como cinta fija sobre el área de trabajo.
        Label etiquetaProyecto = new Label("PROYECTO ACTIVO");
        etiquetaProyecto.getStyleClass().add("opt-project-label");
        resumenProyecto.getStyleClass().add("opt-project-summary");
        resumenProyecto.setWrapText(false);
        resumenProyecto.setMaxWidth(Double.MAX_VALUE);
        HBox.setHgrow(resumenProyecto, Priority.ALWAYS);
        HBox barraProyecto = new HBox(13, etiquetaProyecto, resumenProyecto);
        barraProyecto.setAlignment(Pos.CENTER_LEFT);
        barraProyecto.getStyleClass().add("opt-project-strip");
        nota.setText("Seleccione los formatos disponibles para el corte.");

        // Parámetros técnicos avanzados dentro de una sección plegable.
        TitledPane avanzados = new TitledPane("Parámetros avanzados", avanzadosContenido);
        avanzados.getStyleClass().add("opt-advanced");
        avanzados.setStyle("-fx-background-color: #EAF4FF; -fx-border-color: #B9D4EC; -fx-border-radius: 5;");
        avanzados.sceneProperty().addListener((obs, anterior, escena) ->
                alCambiarEscenaAvanzados(avanzados, obs, anterior, escena));
        avanzados.skinProperty().addListener((obs, anterior, piel) ->
                alCambiarPielAvanzados(avanzados, obs, anterior, piel));
        avanzados.setAnimated(false);
        avanzados.setExpanded(preferencias.getBoolean("main.advancedExpanded", false));
        avanzados.expandedProperty().addListener((obs, anterior, abierto) ->
                alPlegarAvanzados(obs, anterior, abierto));

        VBox left = new VBox(8,
                seccion(tituloSeccion("MATERIAL"), materialSelectorRow, descripcionMaterial),
                seccion(tituloSeccion("FORMATOS DE CORTE"), formatoRow, tablaFormatos, corteRow),
                seccion(tituloSeccion("PIEZAS Y CANTIDADES"),
                        piezasBotones, piezasTable, totalPiezas,
                        crearSelectorPaleta()),
                avanzados);
        left.setPadding(new Insets(8));
        left.getStyleClass().add("opt-sidebar");
        ScrollPane leftScroll = new ScrollPane(left);
        leftScroll.setFitToWidth(true);
        leftScroll.setMinWidth(460);
        leftScroll.setMaxWidth(740);
        left.setMaxWidth(740);

        // === Panel derecho: pestañas Resultados / Imágenes ===
        TabPane tabs = new TabPane();
        log.setEditable(false);
        log.setWrapText(false);
        Tab tabConsola = new Tab("Resultados", log);
        Tab tabImagenes = new Tab("Imágenes Layouts", new ScrollPane(pictures));
        Tab tabEditor = new Tab("Editor gráfico", editor);
        tabConsola.setClosable(false);
        tabImagenes.setClosable(false);
        tabEditor.setClosable(false);

        Button evaluar = new Button("Evaluar distribución editada (sin reoptimizar)");
        decorar(evaluar, "settings", "");
        evaluar.setOnAction(e -> alEvaluarDistribucion(e));
        VBox panelIndicadores = new VBox(8, evaluar, metricas);
        panelIndicadores.setPadding(new Insets(8));
        Tab tabIndicadores = new Tab("Indicadores y comparación", new ScrollPane(panelIndicadores));
        tabIndicadores.setClosable(false);

        LaboratorioPruebas laboratorio = new LaboratorioPruebas(
                () -> construirSolicitud(), () -> exe.getText().trim(), lista -> {
                    showResult(lista);
                    tabs.getSelectionModel().select(tabEditor);
                });
        Tab tabLaboratorio = new Tab("Laboratorio de pruebas", laboratorio);
        tabLaboratorio.setClosable(false);
        tabLaboratorio.disableProperty().bind(Bindings.createBooleanBinding(
                () -> esOptron(engine.getValue()), engine.valueProperty()));
        engine.valueProperty().addListener((obs, anterior, seleccionado) ->
                alCambiarMotorPestañas(tabs, tabLaboratorio, tabEditor, obs, anterior, seleccionado));

        tabs.getTabs().addAll(tabEditor, tabIndicadores, tabLaboratorio, tabConsola, tabImagenes);
        updateEditorColors();

        SplitPane split = new SplitPane(leftScroll, tabs);
        splitPrincipal = split;
        pestañasResultados = tabs;
        split.setDividerPositions(0.36);
        SplitPane.setResizableWithParent(leftScroll, Boolean.FALSE);
        BorderPane root = new BorderPane(split);
        root.setTop(barraProyecto);
        restaurarOpciones();

        layoutMin.selectedProperty().addListener((obs, anterior, seleccionado) ->
                alCambiarLayoutMin(obs, anterior, seleccionado));
        rotationMin.selectedProperty().addListener((obs, anterior, seleccionado) ->
                alCambiarRotationMin(obs, anterior, seleccionado));
        split.getDividers().get(0).positionProperty().addListener((obs, anterior, posicion) ->
                alMoverDivisor(obs, anterior, posicion));

        tabs.getSelectionModel().selectedIndexProperty()
                .addListener((obs, anterior, seleccionado) ->
                        alCambiarPestaña(obs, anterior, seleccionado));
        return root;
    }

    private Path archivoTrabajo() {
        return carpetaTrabajo().resolve("ultimo-trabajo.properties");
    }

    private void guardarTrabajoVisible() {
        finalizarIngreso();
        Properties datos = new Properties();
        datos.setProperty("version", "1");
        datos.setProperty("filas", Integer.toString(rows.size()));
        datos.setProperty("material", materialSelector.getValue() == null ? "" : materialSelector.getValue().codigo);
        for (int i = 0; i < rows.size(); i++) {
            PiezaDef pieza = rows.get(i);
            String prefijo = "pieza." + i;
            datos.setProperty(prefijo + ".id", pieza.getId());
            datos.setProperty(prefijo + ".ancho", Double.toString(pieza.getAncho()));
            datos.setProperty(prefijo + ".alto", Double.toString(pieza.getAlto()));
            datos.setProperty(prefijo + ".cantidad", Integer.toString(pieza.getCantidad()));
            datos.setProperty(prefijo + ".rotacion", Boolean.toString(pieza.isRotar()));
            datos.setProperty(prefijo + ".color", pieza.getColor().toString());
            datos.setProperty(prefijo + ".colorManual", Boolean.toString(coloresManuales.contains(pieza)));
            datos.setProperty(prefijo + ".anguloInicial", Double.toString(pieza.anguloInicioProperty().get()));
            datos.setProperty(prefijo + ".anguloFinal", Double.toString(pieza.anguloFinProperty().get()));
        }
        try {
            Path archivo = archivoTrabajo();
            Files.createDirectories(archivo.getParent());
            Path temporal = archivo.resolveSibling("ultimo-trabajo.tmp");
            try (var salida = Files.newOutputStream(temporal)) {
                datos.store(salida, "OptiPlac - ultimo listado visible");
            }
            try {
                Files.move(temporal, archivo, StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException ex) {
                Files.move(temporal, archivo, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (Exception ex) {
            System.err.println("No se pudo guardar el listado: " + ex.getMessage());
        }
    }

    private void restaurarTrabajoVisible() {
        Path archivo = archivoTrabajo();
        if (!Files.isRegularFile(archivo)) return;
        try {
            Properties datos = new Properties();
            try (var entrada = Files.newInputStream(archivo)) {
                datos.load(entrada);
            }
            if (!"1".equals(datos.getProperty("version"))) return;
            String codigoMaterial = datos.getProperty("material", "");
            for (Material material : materialSelector.getItems()) {
                if (codigoMaterial.equals(material.codigo)) {
                    materialSelector.setValue(material);
                    break;
                }
            }
            int filas = Integer.parseInt(datos.getProperty("filas", "0"));
            if (filas < 0 || filas > 100_000) return;
            ArrayList<PiezaDef> restauradas = new ArrayList<>();
            for (int i = 0; i < filas; i++) {
                String prefijo = "pieza." + i;
                PiezaDef pieza = new PiezaDef(
                        datos.getProperty(prefijo + ".id", ""),
                        Double.parseDouble(datos.getProperty(prefijo + ".ancho", "1")),
                        Double.parseDouble(datos.getProperty(prefijo + ".alto", "1")),
                        Integer.parseInt(datos.getProperty(prefijo + ".cantidad", "1")),
                        Boolean.parseBoolean(datos.getProperty(prefijo + ".rotacion", "true")),
                        Color.web(datos.getProperty(prefijo + ".color", "#7FC7E4")));
                pieza.anguloInicioProperty().set(
                        Double.parseDouble(datos.getProperty(prefijo + ".anguloInicial", "0")));
                pieza.anguloFinProperty().set(
                        Double.parseDouble(datos.getProperty(prefijo + ".anguloFinal", "0")));
                restauradas.add(pieza);
                if (Boolean.parseBoolean(datos.getProperty(prefijo + ".colorManual", "true"))) {
                    coloresManuales.add(pieza);
                }
            }
            rows.setAll(restauradas);
            serial = Math.max(serial, rows.size() + 1);
            piezasTable.refresh();
            updateEditorColors();
        } catch (Exception ex) {
            System.err.println("No se pudo recuperar listado: " + ex.getMessage());
        }
    }

    private String claveDireccion(String programa) {
        String sufijo = "Optron - Pattern".equals(programa) ? "optron.pattern"
                : "Optron - Nexus".equals(programa) ? "optron.nexus"
                : "Optron - Híbrido".equals(programa) ? "optron.hybrid"
                : "Optron - Column Generation".equals(programa) ? "optron.cg"
                : "Optron - Branch and Bound".equals(programa) ? "optron.bb"
                : "Optron - Beam Search".equals(programa) ? "optron.beam"
                : varianteLNS(programa) != null ? "optron.lns." + varianteLNS(programa)
                : "Optron - Árboles".equals(programa) ? "optron.arboles"
                : esOptron(programa) ? "optron" : "Motor Old".equals(programa) ? "old" : "actual";
        return "main.direccion." + sufijo;
    }

    private void seleccionarDireccionGuardada(String valor, boolean optron) {
        if ("Lado corto primero".equals(valor)) {
            valor = esOptron(engine.getValue()) && optron ? PRIMER_CORTE_FLEXIBLE : PRIMER_CORTE_LADO_CORTO;
        }
        if ("Lado largo primero".equals(valor)) valor = "Lado largo";
        if (PRIMER_CORTE_FLEXIBLE.equals(valor) && !firstCutDirection.getItems().contains(PRIMER_CORTE_FLEXIBLE)) {
            valor = PRIMER_CORTE_LADO_CORTO;
        }
        firstCutDirection.setValue(firstCutDirection.getItems().contains(valor) ? valor : PRIMER_CORTE_AUTOMATICO);
    }

    private void actualizarDirecciones(String programaAnterior, String programa) {
        if (!espacio2D()) {
            if (firstCutDirection.getItems().isEmpty()) {
                firstCutDirection.getItems().addAll(PRIMER_CORTE_AUTOMATICO,
                        PRIMER_CORTE_LADO_CORTO, PRIMER_CORTE_LADO_LARGO);
                firstCutDirection.setValue(PRIMER_CORTE_AUTOMATICO);
            }
            return;
        }
        String actual = firstCutDirection.getValue();
        cambiandoDireccion = true;
        try {
            if (programaAnterior != null && actual != null && !cargandoProyecto) {
                preferencias.put(claveDireccion(programaAnterior), actual);
            }
            firstCutDirection.getItems().setAll(PRIMER_CORTE_AUTOMATICO,
                    PRIMER_CORTE_LADO_CORTO, PRIMER_CORTE_LADO_LARGO);
            if (esOptron(programa)) firstCutDirection.getItems().add(PRIMER_CORTE_FLEXIBLE);
            String guardada = preferencias.get(claveDireccion(programa),
                    actual == null ? PRIMER_CORTE_AUTOMATICO
                            : PRIMER_CORTE_FLEXIBLE.equals(actual) ? PRIMER_CORTE_LADO_CORTO : actual);
            seleccionarDireccionGuardada(guardada, true);
        } finally {
            cambiandoDireccion = false;
        }
    }

}
