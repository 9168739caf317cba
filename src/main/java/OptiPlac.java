import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.prefs.Preferences;
import javafx.application.Application;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

/**
 * Aplicación JavaFX para cargar proyectos, optimizar planchas y visualizar layouts.
 */
public class OptiPlac extends Application {

    private final String espacioTrabajo;
    private final Preferences preferencias;
    private final PaletaColores paleta;
    private final Set<PiezaDef> coloresManuales = Collections.newSetFromMap(new WeakHashMap<PiezaDef, Boolean>());
    private Label etiquetaPaleta;
    private OptiPlac trabajoLineal, raizProyecto;
    private boolean interfazListaParaGuardar = false;
    private SplitPane splitPrincipal;
    private TabPane pestañasResultados;
    private static final String MOTOR_OPTRON = "Optron";
    private static final String MOTOR_INTERCAMBIO = "Optron - Intercambio";
    private static final String MOTOR_ARBOLES = "Optron - Árboles";
    private static final String MOTOR_PATTERN = "Optron - Pattern";
    private static final String MOTOR_NEXUS = "Optron - Nexus";
    private static final String MOTOR_HYBRID = "Optron - Híbrido";
    private static final String MOTOR_CG = "Optron - Column Generation";
    private static final String MOTOR_BB = "Optron - Branch and Bound";
    private static final String MOTOR_BEAM = "Optron - Beam Search";
    private static final String LNS_PREFIX = "Optron - LNS ";

    private static boolean esOptron(String motor) {
        return MOTOR_OPTRON.equals(motor) || MOTOR_INTERCAMBIO.equals(motor) || MOTOR_ARBOLES.equals(motor)
                || MOTOR_PATTERN.equals(motor) || MOTOR_NEXUS.equals(motor) || MOTOR_HYBRID.equals(motor)
                || MOTOR_CG.equals(motor) || MOTOR_BB.equals(motor) || MOTOR_BEAM.equals(motor)
                || varianteLNS(motor) != null;
    }

    private static String varianteLNS(String motor) {
        if (motor == null || !motor.startsWith(LNS_PREFIX))
            return null;
        String v = motor.length() == LNS_PREFIX.length() + 1
                && "ABCD".contains(motor.substring(LNS_PREFIX.length())) ? motor.substring(LNS_PREFIX.length()) : null;
        return v;
    }

    private final TextField exe = new TextField("");
    private final ComboBox<String> engine = new ComboBox<>();
    private final ComboBox<Material> materialSelector = new ComboBox<>();
    private final Label descripcionMaterial = new Label("Seleccione un material");
    private MaterialManager materialManager;
    private FormatoManager formatoManager;
    public static class FormatoElegido {
        public final Formato formato;
        public final BooleanProperty marcado = new SimpleBooleanProperty(false);
        public final BooleanProperty sinLimite = new SimpleBooleanProperty(true);
        public final IntegerProperty cantidad = new SimpleIntegerProperty(1);
        public FormatoElegido(Formato f) { this.formato = f; }
    }
    private final TableView<FormatoElegido> tablaFormatos = new TableView<>();
    private final ObservableList<FormatoElegido> formatosElegidos = FXCollections.observableArrayList();
    private final Map<String, FormatoElegido> configuracionFormatos = new HashMap<>();
    private boolean cambiandoMaterial = false;
    private final TextField w = new TextField("3300");
    private final TextField h = new TextField("2140");
    private final TextField stock = new TextField("14");
    private final TextField saw = new TextField("3");
    private final TextField maxLevel = new TextField("");
    private final CheckBox layoutMin = new CheckBox("UseLayoutMinimization");
    private final CheckBox rotationMin = new CheckBox("MinimizeSheetRotation");
    private boolean cambiandoDireccion = false;
    private static final String DIR_CORTO = "Lado corto", DIR_LARGO = "Lado largo",
            DIR_FLEX = "Lado corto flexible";
    private final ComboBox<String> firstCutDirection = new ComboBox<>();
    private final ComboBox<String> mode = new ComboBox<>();
    private final TableView<PiezaDef> piezasTable = new TableView<>();
    private final ObservableList<PiezaDef> rows = FXCollections.observableArrayList();
    private int serial = 1; // contador para IDs autogenerados ITEM-1, ITEM-2, ...
    private ProyectoEntrada proyectoCargado;
    /** Piezas acumuladas por codigo de material. */
    private final Map<String, List<PiezaDef>> piezasPorMaterial = new LinkedHashMap<>();
    private final Label resumenProyecto = new Label("Trabajo manual — sin proyecto importado");
    private boolean cargandoProyecto = false;
    private boolean proyectoLocalCargado = false;
    private Path ultimoArchivoProyecto;
    private String idProyecto = "", nombreProyecto = "", descripcionProyecto = "", creadoProyecto = "";
    private ProyectoManager gestorProyecto;
    private final TextArea log = new TextArea();
    private final FlowPane pictures = new FlowPane(10, 10);
    private final Button run = new Button("Optimizar");
    private final LayoutEditor editor;
    private final MetricasOptimizacion metricas = new MetricasOptimizacion();
    private final Label hLabel = new Label("Alto (mm)");
    private TableColumn<PiezaDef, Double> widthColumn, heightColumn, angleStartColumn, angleEndColumn;
    private TableColumn<PiezaDef, Boolean> rotationColumn;
    private TableColumn<PiezaDef, Color> colorColumn;
    private TableColumn<PiezaDef, String> codigoColumn;
    private Runnable finalizarIngresoPendiente;
    private EventHandler<MouseEvent> filtroIngreso;
    private static final String ESTILO_CABECERA_OPTIPLAC =
            "-fx-background-color: #194C7E; -fx-text-fill: #FFFFFF; -fx-font-family: 'Segoe UI', Arial, sans-serif; "
            + "-fx-font-size: 12px; -fx-font-weight: bold; -fx-padding: 9 12 9 12; "
            + "-fx-background-radius: 5 5 0 0; -fx-alignment: CENTER_LEFT;";

    public OptiPlac() {
        this("2d");
    }

    /** Crea la instancia para el espacio de trabajo "1d" o "2d". */
    private OptiPlac(String espacio) {
        this.espacioTrabajo = "1d".equalsIgnoreCase(espacio) ? "1d" : "2d";
        Preferences raiz = Preferences.userNodeForPackage(OptiPlac.class);
        this.preferencias = "1d".equals(espacioTrabajo) ? raiz.node("lineales") : raiz;
        this.paleta = new PaletaColores(preferencias);
        this.editor = new LayoutEditor(espacioTrabajo);
        editor.setOnNexusChanged(this::actualizarResumenResultado);
    }

    private boolean espacio2D() { return "2d".equals(espacioTrabajo); }

    private Path carpetaTrabajo() {
        return Paths.get(System.getProperty("user.home"), ".optiplac", espacioTrabajo);
    }

    /** Copia la sesión guardada en la raíz a la carpeta del espacio que le corresponde, si aún no existe allí. */
    private void migrarSesionAnterior() {
        if (!espacio2D()) return;
        Path raiz = Paths.get(System.getProperty("user.home"), ".optiplac");
        Path ultimo = raiz.resolve("ultimo-layout.properties");
        String modo = "2d";
        if (Files.isRegularFile(ultimo)) {
            try {
                Properties p = new Properties();
                try (InputStream in = Files.newInputStream(ultimo)) { p.load(in); }
                int n = Math.min(100000, Integer.parseInt(p.getProperty("resultados", "0")));
                for (int i = 0; i < n; i++) {
                    String fila = p.getProperty("resultado." + i, "");
                    if ("MODE|1D".equals(fila)) { modo = "1d"; break; }
                    if ("MODE|2D".equals(fila)) break;
                }
            } catch (Exception e) { System.err.println("No se pudo determinar tipo de sesion antigua: " + e.getMessage()); }
        } else if ("1D - Barras".equals(preferencias.get("main.modo", ""))) {
            modo = "1d";
        }
        Path destino = raiz.resolve(modo);
        for (String archivo : new String[]{"ultimo-trabajo.properties", "ultimo-layout.properties"}) {
            Path origen = raiz.resolve(archivo), dest = destino.resolve(archivo);
            try { if (Files.isRegularFile(origen) && !Files.exists(dest)) { Files.createDirectories(destino); Files.copy(origen, dest); } }
            catch (IOException e) { System.err.println("Migracion de " + archivo + ": " + e.getMessage()); }
        }
    }

    private boolean soloNexus() { return espacio2D() && OptronConfigDialog.soloNexus(preferencias); }

    private String motorBase() {
        if (!espacio2D()) return MOTOR_OPTRON;
        return soloNexus() ? MOTOR_NEXUS : MOTOR_INTERCAMBIO;
    }

    private void actualizarMotoresDisponibles() {
        List<String> motores = motoresDisponibles();
        String seleccionado = engine.getValue();
        if (!motores.contains(seleccionado)) seleccionado = motorBase();
        if (!Objects.equals(engine.getValue(), seleccionado)) engine.setValue(seleccionado);
        if (!engine.getItems().equals(motores)) engine.getItems().setAll(motores);
        if (!Objects.equals(engine.getValue(), seleccionado)) engine.setValue(seleccionado);
    }

    private String normalizarMotor(String motor) { return espacio2D() && MOTOR_OPTRON.equals(motor) ? MOTOR_INTERCAMBIO : motor; }

    private List<String> motoresDisponibles() {
        if (soloNexus()) return Collections.singletonList(MOTOR_NEXUS);
        return espacio2D()
                ? Arrays.asList(MOTOR_INTERCAMBIO, MOTOR_ARBOLES, LNS_PREFIX + "A", LNS_PREFIX + "B", LNS_PREFIX + "C", LNS_PREFIX + "D",
                        MOTOR_BEAM, MOTOR_BB, MOTOR_CG, MOTOR_HYBRID, MOTOR_PATTERN, MOTOR_NEXUS,
                        "Motor Old", "Motor Actual")
                : Arrays.asList(MOTOR_OPTRON, "Motor Old", "Motor Actual");
    }

    private static String nombreMaterial(Material m) {
        if (m == null)
            return "";
        String s = String.valueOf(m).trim();
        String c = m.codigo == null ? "" : m.codigo.trim();
        if (!c.isEmpty() && s.startsWith(c))
            s = s.substring(c.length()).replaceFirst("^[\\s\\-:]+", "").trim();
        return s.isEmpty() ? c : s;
    }

    private void buscarMaterial() {
        if (materialManager == null) return;
        List<Material> materiales = new ArrayList<>(materialSelector.getItems());
        Dialog<Material> dialogo = new Dialog<>();
        dialogo.setTitle("OptiPlac NT - Buscar material");
        dialogo.setHeaderText("Buscar por código o descripción");
        if (materialSelector.getScene() != null) dialogo.initOwner(materialSelector.getScene().getWindow());
        ButtonType aceptar = new ButtonType("Seleccionar", ButtonBar.ButtonData.OK_DONE);
        dialogo.getDialogPane().getButtonTypes().addAll(aceptar, ButtonType.CANCEL);
        TextField buscar = new TextField(); buscar.setPromptText("Ej.: 000019, INCOLORO, ESPEJO...");
        ListView<Material> resultados = new ListView<>(); resultados.setPrefSize(540, 400);
        resultados.setCellFactory(list -> new ListCell<Material>() {
            @Override protected void updateItem(Material item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) { setText(""); setGraphic(null); }
                else {
                    String desc = nombreMaterial(item);
                    setText(item.codigo + (desc.isEmpty() || desc.equals(item.codigo) ? "" : " — " + desc));
                }
            }
        });
        Runnable filtrar = () -> {
            String q = buscar.getText().toLowerCase(Locale.ROOT).trim();
            ObservableList<Material> visibles = FXCollections.observableArrayList();
            for (Material m : materiales) {
                if (q.isEmpty() || (m.codigo + " " + nombreMaterial(m)).toLowerCase(Locale.ROOT).contains(q))
                    visibles.add(m);
            }
            resultados.setItems(visibles);
            if (!visibles.isEmpty()) resultados.getSelectionModel().selectFirst();
        };
        buscar.textProperty().addListener((o, v, q) -> filtrar.run()); filtrar.run();
        dialogo.getDialogPane().setContent(new VBox(10, buscar, resultados));
        dialogo.getDialogPane().setPrefWidth(590);
        dialogo.setResultConverter(btn -> btn == aceptar ? resultados.getSelectionModel().getSelectedItem() : null);
        resultados.setOnMouseClicked(e -> { if (e.getClickCount() == 2 && resultados.getSelectionModel().getSelectedItem() != null) {
            dialogo.setResult(resultados.getSelectionModel().getSelectedItem()); dialogo.close(); }});
        dialogo.showAndWait().ifPresent(m -> materialSelector.setValue(m));
    }

    private ProyectoManager gestor() throws IOException {
        if (raizProyecto != null) return raizProyecto.gestor();
        if (gestorProyecto == null) gestorProyecto = new ProyectoManager(Paths.get("proyectos"));
        return gestorProyecto;
    }

    private void mostrarNombreProyecto() {
        String nombre = nombreProyecto.trim().isEmpty() ? "Sin nombre" : nombreProyecto;
        String texto = "Proyecto: " + nombre;
        resumenProyecto.setText(texto);
        if (trabajoLineal != null) trabajoLineal.resumenProyecto.setText(texto);
    }

    private boolean is2d() { return "2D - Planchas".equals(mode.getValue()); }

    private void addRow(String w, String h, String qty) {
        PiezaDef row = new PiezaDef("ITEM-" + (serial++), Double.parseDouble(w.isEmpty() ? "1000" : w),
                Double.parseDouble(h.isEmpty() ? "1000" : h), Integer.parseInt(qty),
                materialSelector.getValue() == null || materialSelector.getValue().permiteRotacion, paleta.color(rows.size()));
        rows.add(row);
        piezasTable.getSelectionModel().select(row);
    }

    private static boolean confirmar(String encabezado, String mensaje) {
        Alert alerta = new Alert(Alert.AlertType.CONFIRMATION, mensaje, ButtonType.YES, ButtonType.NO);
        alerta.setTitle("OptiPlac NT");
        alerta.setHeaderText(encabezado);
        return alerta.showAndWait().orElse(ButtonType.NO) == ButtonType.YES;
    }

    /** Vacía, tras confirmación, las piezas cargadas del espacio actual. */
    private void limpiarPiezasConConfirmacion() {
        if (rows.isEmpty()) return;
        String unidad = espacio2D() ? "2D" : "1D";
        if (!confirmar("Limpiar todas las piezas",
                "Se eliminarán las " + rows.size() + " filas de " + unidad + ". ¿Continuar?")) return;
        rows.clear();
        piezasTable.getSelectionModel().clearSelection();
        if (proyectoCargado != null || proyectoLocalCargado) {
            Material m = materialSelector.getValue();
            if (m != null) piezasPorMaterial.put(m.codigo, new ArrayList<>());
        }
        updateEditorColors();
    }

    private void reiniciarEspacio() {
        cargandoProyecto = true;
        try {
            proyectoCargado = null; proyectoLocalCargado = false; piezasPorMaterial.clear();
            configuracionFormatos.clear(); rows.clear(); serial = 1; piezasTable.getSelectionModel().clearSelection();
            editor.limpiarResultado(); pictures.getChildren().clear(); log.clear();
            metricas.cargar(Collections.emptyList()); recargarFormatos(null); updateEditorColors();
            resumenProyecto.setText("Nuevo proyecto — sin optimizar");
        } finally { cargandoProyecto = false; }
    }

    private void nuevoProyectoCompleto() {
        if (raizProyecto != null) { raizProyecto.nuevoProyectoCompleto(); return; }
        if (!confirmar("Nuevo proyecto",
                "Se limpiarán las piezas, configuraciones del trabajo y layouts de 1D y 2D. ¿Crear uno nuevo?")) return;
        Optional<String[]> datos = ProyectoForm.editarDatos(materialSelector.getScene().getWindow(), "", "");
        if (!datos.isPresent()) return;
        reiniciarEspacio(); if (trabajoLineal != null) trabajoLineal.reiniciarEspacio();
        ultimoArchivoProyecto = null; if (trabajoLineal != null) trabajoLineal.ultimoArchivoProyecto = null;
        idProyecto = UUID.randomUUID().toString(); nombreProyecto = datos.get()[0]; descripcionProyecto = datos.get()[1];
        creadoProyecto = LocalDateTime.now().toString(); mostrarNombreProyecto();
    }


    private static String prop(Properties p, String k, String e) { return p.getProperty(k, e); }
    private static int numSeguro(String v, int max) throws IOException {
        try { int n = Integer.parseInt(v); if (n < 0 || n > max) throw new IOException("Conteo inválido: " + v); return n; }
        catch (NumberFormatException e) { throw new IOException("Conteo inválido: " + v, e); }
    }
    private void escribirDatosProyecto(Properties p, String k) {
        finalizarIngreso(); Material m = materialSelector.getValue();
        p.setProperty(k + "material", m == null ? "" : m.codigo); p.setProperty(k + "motor", String.valueOf(engine.getValue()));
        p.setProperty(k + "saw", saw.getText()); p.setProperty(k + "maxLevel", maxLevel.getText());
        p.setProperty(k + "direccion", String.valueOf(firstCutDirection.getValue())); p.setProperty(k + "layoutMin", Boolean.toString(layoutMin.isSelected()));
        p.setProperty(k + "rotationMin", Boolean.toString(rotationMin.isSelected())); p.setProperty(k + "resumen", resumenProyecto.getText());
        p.setProperty(k + "log", log.getText());
        Map<String, List<PiezaDef>> data = new LinkedHashMap<>(piezasPorMaterial);
        if (m != null) data.put(m.codigo, new ArrayList<>(rows));
        if (data.isEmpty()) data.put("", new ArrayList<>(rows));
        p.setProperty(k + "grupos", Integer.toString(data.size())); int g = 0;
        for (Map.Entry<String, List<PiezaDef>> e : data.entrySet()) {
            String pg = k + "grupo." + g++ + "."; p.setProperty(pg + "material", e.getKey()); p.setProperty(pg + "filas",
                    Integer.toString(e.getValue().size())); int i = 0;
            for (PiezaDef r : e.getValue()) { String pr = pg + "pieza." + i++ + ".";
                p.setProperty(pr + "id", r.getId()); p.setProperty(pr + "ancho", Double.toString(r.getAncho()));
                p.setProperty(pr + "alto", Double.toString(r.getAlto())); p.setProperty(pr + "cantidad", Integer.toString(r.getCantidad()));
                p.setProperty(pr + "rotacion", Boolean.toString(r.isRotar())); p.setProperty(pr + "color", r.getColor().toString());
                p.setProperty(pr + "colorManual", Boolean.toString(coloresManuales.contains(r)));
                p.setProperty(pr + "anguloInicial", Double.toString(r.anguloInicioProperty().get()));
                p.setProperty(pr + "anguloFinal", Double.toString(r.anguloFinProperty().get())); }
        }
        p.setProperty(k + "formatos", Integer.toString(configuracionFormatos.size())); int f = 0;
        for (FormatoElegido e : configuracionFormatos.values()) { String pf = k + "formato." + f++ + ".";
            p.setProperty(pf + "codigo", e.formato.codigo); p.setProperty(pf + "material", e.formato.codigoMaterial);
            p.setProperty(pf + "usar", Boolean.toString(e.marcado.get())); p.setProperty(pf + "sinLimite", Boolean.toString(e.sinLimite.get()));
            p.setProperty(pf + "cantidad", Integer.toString(e.cantidad.get())); }
    }

}
