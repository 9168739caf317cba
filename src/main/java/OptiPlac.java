import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.prefs.Preferences;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;
import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Application;
import javafx.application.Platform;
import javafx.beans.Observable;
import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.concurrent.WorkerStateEvent;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.control.Skin;
import javafx.scene.control.Slider;
import javafx.scene.control.Spinner;
import javafx.scene.control.SplitPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TablePosition;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.control.Tooltip;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.TilePane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.scene.shape.SVGPath;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.stage.WindowEvent;
import javafx.util.Duration;

import app.lineal.OptronSolver1D;
import app.search.CuttingPlanner;
import app.search.NexusSolver;
import optron.OptronProgressListener;

/**
 * Aplicación JavaFX para cargar proyectos, optimizar planchas y visualizar layouts.
 */
public class OptiPlac extends Application {

    /**
     * Either "1d" or "2d", fixed at construction. It picks the Preferences node, the ~/.optiplac
     * subfolder, the material and format folders, the engine list, and which columns and request
     * fields apply.
     */
    private final String espacioTrabajo;
    /**
     * The package node for the 2D space and its child node "lineales" for 1D. Every stored key
     * (directions, palette, format choices, window layout) is therefore kept apart per space.
     */
    private final Preferences preferencias;
    /**
     * Hands out piece colors by index. addRow, duplicarParaIngreso and palette recoloring all pass
     * a row position, so a piece's default color depends on where it sits in the list.
     */
    private final PaletaColores paleta;
    // Piezas cuyo color fue asignado manualmente.
    private final Set<PiezaDef> coloresManuales = Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * Shows the active palette type next to the palette button and is refreshed after the palette
     * dialog is accepted with OK.
     */
    private Label etiquetaPaleta;
    /**
     * Set only on the 2D root in start, so it stays null inside the 1D instance. Every use is
     * null-checked because the same methods run in both spaces.
     */
    private OptiPlac trabajoLineal; // espacio paralelo 1D.
    /**
     * Set only on the 1D instance. When present, project new, save and load and the project
     * manager are forwarded to the root, so one project file and one ProyectoManager serve both
     * spaces.
     */
    private OptiPlac raizProyecto;  // ventana raíz desde la que se guarda/carga el trabajo completo.
    /**
     * Becomes true only after start has shown the stage. stop checks it so that an exit during the
     * license check does not write the untouched default options over the stored ones.
     */
    private boolean interfazListaParaGuardar = false;
    /**
     * Kept so the divider position can be stored on close and set again after the first layout
     * pass.
     */
    private SplitPane splitPrincipal;
    /**
     * Kept so the selected results tab can be saved and restored, and so finished runs can switch
     * to its first tab, the graphic editor.
     */
    private TabPane pestañasResultados;
    /**
     * Engine display names. Each is at once a combo value, the key matched by esOptron,
     * claveDireccion and construirSolicitud, and the text stored in preferences and project files,
     * so renaming one stops older saved values from matching.
     */
    private static final String MOTOR_OPTRON = "Optron";
    private static final String MOTOR_INTERCAMBIO = "Optron - Intercambio";
    private static final String MOTOR_ARBOLES = "Optron - Árboles";
    private static final String MOTOR_PATTERN = "Optron - Pattern";
    private static final String MOTOR_NEXUS = "Optron - Nexus";
    private static final String MOTOR_HYBRID = "Optron - Híbrido";
    private static final String MOTOR_CG = "Optron - Column Generation";
    private static final String MOTOR_BB = "Optron - Branch and Bound";
    private static final String MOTOR_BEAM = "Optron - Beam Search";
    /**
     * Prefix of the LNS engines. The full name is this prefix plus one letter from A to D, which
     * varianteLNS extracts.
     */
    private static final String LNS_PREFIX = "Optron - LNS ";

    /**
     * True for every in-process engine name, including the four LNS names. Any other name, such as
     * "Motor Old" or "Motor Actual", is sent by execute to the external executable instead of
     * ejecutarOptron.
     */
    private static boolean esOptron(String motor) {
        return MOTOR_OPTRON.equals(motor) || MOTOR_INTERCAMBIO.equals(motor) || MOTOR_ARBOLES.equals(motor)
                || MOTOR_PATTERN.equals(motor) || MOTOR_NEXUS.equals(motor) || MOTOR_HYBRID.equals(motor)
                || MOTOR_CG.equals(motor) || MOTOR_BB.equals(motor) || MOTOR_BEAM.equals(motor)
                || varianteLNS(motor) != null;
    }

    /**
     * Returns the LNS letter or null. The length check requires exactly one character after the
     * prefix, because "ABCD".contains would also accept an empty tail or "AB". "Optron - LNS C"
     * gives "C", while "Optron - LNS " and "Optron - LNS AB" give null.
     */
    private static String varianteLNS(String motor) {
        if (motor == null || !motor.startsWith(LNS_PREFIX))
            return null;
        return motor.length() == LNS_PREFIX.length() + 1
                && "ABCD".contains(motor.substring(LNS_PREFIX.length())) ? motor.substring(LNS_PREFIX.length()) : null;
    }

    /**
     * Path of the external engine. onMotorCambiado rewrites it on every engine change and leaves
     * it empty for Optron engines, which run inside this process.
     */
    private final TextField exe = new TextField("");
    /**
     * Engine choice. Its listener updates the exe path, the tooltip and the first-cut directions,
     * and the shared toolbar mirrors its value.
     */
    private final ComboBox<String> engine = new ComboBox<>();
    // Maestro de materiales
    private final ComboBox<Material> materialSelector = new ComboBox<>();
    private final Label descripcionMaterial = new Label("Seleccione un material");
    /**
     * Replaced by a freshly read manager in recargarMateriales and construirSolicitud, so catalog
     * edits made in other windows reach this space.
     */
    private MaterialManager materialManager;
    /**
     * Opened once per view. recargarFormatos asks it for the full list on every reload and filters
     * that list by material and space.
     */
    private FormatoManager formatoManager;              // formatos disponibles
    /** Formato de placa elegido: si se usa, si no tiene límite de cantidad y cuántas placas. */
    public static class FormatoElegido {
        /**
         * The catalog format this choice refers to. recargarFormatos swaps in a new FormatoElegido
         * when the catalog record changes size or material.
         */
        public final Formato formato;
        /**
         * Whether this format is offered as stock. construirSolicitud sends a STOCK line only for
         * marked formats and refuses to run when none is marked.
         */
        public final BooleanProperty marcado = new SimpleBooleanProperty(false);
        /**
         * When true, the stock quantity sent is the total piece count (at least 1) instead of
         * cantidad, so supply never limits the plan.
         */
        public final BooleanProperty sinLimite = new SimpleBooleanProperty(true);
        /**
         * Sheets or bars available when sinLimite is off. The spinner, restaurarFormatoElegido and
         * project loading keep it at 1 or more.
         */
        public final IntegerProperty cantidad = new SimpleIntegerProperty(1);

        public FormatoElegido(Formato f) { this.formato = f; }
    }
    /**
     * Shows formatosElegidos with check boxes and a quantity spinner bound straight to each
     * entry's properties, so edits need no commit step.
     */
    private final TableView<FormatoElegido> tablaFormatos = new TableView<>();
    /**
     * Holds only the rows visible for the selected material and the current space; each
     * recargarFormatos call rebuilds it from scratch.
     */
    private final ObservableList<FormatoElegido> formatosElegidos = FXCollections.observableArrayList();
    // Configuración elegida para cada formato, por código.
    private final Map<String, FormatoElegido> configuracionFormatos = new HashMap<>();
    private boolean cambiandoMaterial = false;
    private final TextField w = new TextField("3300");
    /**
     * Height entry. updateMode disables it outside 2D, where pieces only have a length.
     */
    private final TextField h = new TextField("2140");
    private final TextField stock = new TextField("14");
    // ── Opciones comunes ──
    private final TextField saw = new TextField("3");
    /**
     * Parsed only when not blank and only in 2D, where it becomes MAX_CUT_LEVEL. A non-integer
     * aborts the request with a message.
     */
    private final TextField maxLevel = new TextField(""); // vacío = sin límite
    /**
     * Sent as LAYOUT_MIN. Once createView has restored it, its preference is written and flushed
     * on every toggle.
     */
    private final CheckBox layoutMin = new CheckBox("UseLayoutMinimization");
    private final CheckBox rotationMin = new CheckBox("MinimizeSheetRotation");
    /**
     * Raised while actualizarDirecciones rebuilds the direction list, so onDireccionCambiada does
     * not store the intermediate values under the new engine's key.
     */
    private boolean cambiandoDireccion = false;
    private static final String DIR_CORTO = "Lado corto", DIR_LARGO = "Lado largo",
            DIR_FLEX = "Lado corto flexible";
    /**
     * First-cut direction. The items offered depend on the engine, and the choice is stored per
     * engine under claveDireccion.
     */
    private final ComboBox<String> firstCutDirection = new ComboBox<>();
    /**
     * Holds ESPACIO_2D or ESPACIO_1D, fixed to this instance's space and disabled. is2d reads it
     * to decide which formats and fields apply.
     */
    private final ComboBox<String> mode = new ComboBox<>();
    // ── Tabla de piezas ──
    private final TableView<PiezaDef> piezasTable = new TableView<>();
    /**
     * The pieces currently shown. While a project is active, piezasPorMaterial holds the lists of
     * the other materials and cambiarMaterial swaps them in and out.
     */
    private final ObservableList<PiezaDef> rows = FXCollections.observableArrayList();
    private int serial = 1; // contador para IDs autogenerados ITEM-1, ITEM-2, ...
    /**
     * The project read by the JSON importer. While it is set, showResult looks up piece labels
     * from it and per-material swapping is on.
     */
    private ProyectoEntrada proyectoCargado;
    /** Piezas acumuladas por codigo de material. */
    private final Map<String, List<PiezaDef>> piezasPorMaterial = new LinkedHashMap<>();
    /**
     * Shown in the top strip. Its text is also stored in projects and passed as the project name
     * to benchmark records.
     */
    private final Label resumenProyecto = new Label("Trabajo manual — sin proyecto importado");
    /**
     * Raised around programmatic changes (project loads, reloads, resets). cambiarMaterial and the
     * direction handlers return early while it is set, so set it in try and clear it in finally.
     */
    private boolean cargandoProyecto = false;
    /**
     * True after an .opl load. Like proyectoCargado, it turns on per-material swapping in
     * cambiarMaterial and limpiarPiezasConConfirmacion.
     */
    private boolean proyectoLocalCargado = false; // proyecto .opl cargado.
    private Path ultimoArchivoProyecto; // último .opl del espacio; permite guardar sin diálogo.
    private String idProyecto = "";           // persiste al guardar el mismo proyecto.
    private String nombreProyecto = "";       // nombre elegido al guardar.
    private String descripcionProyecto = "";  // descripción breve editable.
    private String creadoProyecto = "";       // fecha/hora de la primera creación.
    /**
     * Created lazily by gestor on the root only; the 1D instance always goes through its root.
     */
    private ProyectoManager gestorProyecto;
    /**
     * Read-only result panel; its text is also written into project files and restored from them.
     */
    private final TextArea log = new TextArea();
    /**
     * Receives one card per IMAGE line of a result. It is cleared before runs and on project
     * changes.
     */
    private final FlowPane pictures = new FlowPane(10, 10);
    /**
     * Starts optimization for this space. It is disabled while a run is in progress, and the
     * shared toolbar binds its own buttons to that state.
     */
    private final Button run = new Button("Optimizar");
    private final LayoutEditor editor;
    /**
     * Metrics panel, fed with the result lines, or with the edited layout when the evaluate button
     * is pressed.
     */
    private final MetricasOptimizacion metricas = new MetricasOptimizacion();
    private final Label hLabel = new Label("Alto (mm)");
    /**
     * Kept to switch visibility between 2D and 1D and to recognise specific columns during
     * keyboard entry.
     */
    private TableColumn<PiezaDef, Double> widthColumn, heightColumn, angleStartColumn, angleEndColumn;
    private TableColumn<PiezaDef, Boolean> rotationColumn;
    private TableColumn<PiezaDef, Color> colorColumn;
    private TableColumn<PiezaDef, String> codigoColumn;
    /**
     * Callback that commits or discards the text cell currently being edited. finalizarIngreso
     * runs it before anything reads rows, so a value still being typed is not lost.
     */
    private Runnable finalizarIngresoPendiente;
    /**
     * Scene-wide mouse-press filter. onEscenaCambiada moves it to whichever scene holds the table.
     */
    private EventHandler<MouseEvent> filtroIngreso;
    private static final String ESTILO_CABECERA_OPTIPLAC =
            "-fx-background-color: #194C7E; -fx-text-fill: #FFFFFF; -fx-font-family: 'Segoe UI', Arial, sans-serif; "
            + "-fx-font-size: 12px; -fx-font-weight: bold; -fx-padding: 9 12 9 12; "
            + "-fx-background-radius: 5 5 0 0; -fx-alignment: CENTER_LEFT;";

    // Copia del estado de un espacio para volcarlo de/hacia el proyecto .opl.
    private static final class DatosEspacio {
        /**
         * Field values exactly as stored in the file; aplicarDatosProyecto maps and applies them.
         */
        String material, motor, saw, maxLevel, direccion, resumen, log;
        boolean layoutMin, rotationMin;
        /**
         * Pieces by material code, in file order. The empty code holds rows that were saved with
         * no material selected.
         */
        Map<String, List<PiezaDef>> grupos = new LinkedHashMap<>();
        /**
         * Identity-based, so two pieces that compare equal are still flagged separately.
         */
        Set<PiezaDef> manuales = Collections.newSetFromMap(new IdentityHashMap<>());
        Map<String, String[]> formatos = new LinkedHashMap<>(); // "material/codigo" -> {usar,sinLimite,cantidad}
    }
    /**
     * Picks which double property of a piece a numeric column reads and writes.
     */
    private interface DoubleProp { DoubleProperty get(PiezaDef d); }
    /**
     * Also the values of the mode combo and of the stored main.modo preference that
     * migrarSesionAnterior compares against.
     */
    private static final String ESPACIO_2D = "2D - Planchas";
    private static final String ESPACIO_1D = "1D - Barras";
    /**
     * Direction labels as shown and stored. construirSolicitud maps them to engine keywords.
     */
    private static final String PRIMER_CORTE_AUTOMATICO = "Autom\u00e1tico";
    private static final String PRIMER_CORTE_LADO_CORTO = "Lado corto";
    private static final String PRIMER_CORTE_LADO_LARGO = "Lado largo";
    private static final String PRIMER_CORTE_FLEXIBLE = "Lado corto flexible";

    /**
     * JavaFX launch needs a public no-argument constructor; this one builds the 2D root.
     */
    public OptiPlac() {
        this("2d");
    }

    /** Crea la instancia para el espacio de trabajo "1d" o "2d". */
    private OptiPlac(String espacio) {
        // Any text other than "1d", ignoring case, gives a 2D instance.
        this.espacioTrabajo = "1d".equalsIgnoreCase(espacio) ? "1d" : "2d";
        Preferences raiz = Preferences.userNodeForPackage(OptiPlac.class);
        this.preferencias = "1d".equals(espacioTrabajo) ? raiz.node("lineales") : raiz;
        // Built after the node is chosen, so each space keeps its own palette settings.
        this.paleta = new PaletaColores(preferencias);
        this.editor = new LayoutEditor(espacioTrabajo);
        // When the editor switches between Nexus results, the log and metrics are rebuilt from the
        // lines it passes back.
        editor.setOnNexusChanged(this::actualizarResumenResultado);
    }

    private boolean espacio2D() { return "2d".equals(espacioTrabajo); }

    /**
     * Per-space folder under the user's home, for example ~/.optiplac/1d for bars.
     */
    private Path carpetaTrabajo() {
        return Paths.get(System.getProperty("user.home"), ".optiplac", espacioTrabajo);
    }

    /** Copia la sesión guardada en la raíz a la carpeta del espacio que le corresponde, si aún no existe allí. */
    private void migrarSesionAnterior() {
        // Only the 2D root runs this. Files in the shared ~/.optiplac folder are copied into
        // exactly one space folder.
        if (!espacio2D()) return;
        Path raiz = Paths.get(System.getProperty("user.home"), ".optiplac");
        Path ultimo = raiz.resolve("ultimo-layout.properties");
        String modo = "2d";
        // The mode comes from the old layout file: the first MODE marker among at most 100000
        // resultado.N entries decides. With no marker, or on any read or parse failure, the mode
        // stays 2d.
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
        } else if (ESPACIO_1D.equals(preferencias.get("main.modo", ""))) {
            modo = "1d";
        }
        Path destino = raiz.resolve(modo);
        for (String archivo : new String[]{"ultimo-trabajo.properties", "ultimo-layout.properties"}) {
            Path origen = raiz.resolve(archivo), dest = destino.resolve(archivo);
            // Copies only when the target file does not exist yet, so later starts never overwrite
            // per-space files with the shared ones.
            try { if (Files.isRegularFile(origen) && !Files.exists(dest)) { Files.createDirectories(destino); Files.copy(origen, dest); } }
            catch (IOException e) { System.err.println("Migracion de " + archivo + ": " + e.getMessage()); }
        }
    }

    /**
     * Nexus-only mode is a 2D setting that OptronConfigDialog keeps in this space's preferences.
     */
    private boolean soloNexus() { return espacio2D() && OptronConfigDialog.soloNexus(preferencias); }

    /**
     * Default engine: plain Optron in 1D. In 2D it is Nexus when Nexus-only mode is on and
     * Intercambio when it is off.
     */
    private String motorBase() {
        if (!espacio2D()) return MOTOR_OPTRON;
        return soloNexus() ? MOTOR_NEXUS : MOTOR_INTERCAMBIO;
    }

    /**
     * Aligns the combo with motoresDisponibles, falling back to motorBase when the current choice
     * is no longer offered. The value is set before and again after the items are replaced. Each
     * change is skipped when the value is already equal, so listeners that store directions fire
     * only for real changes.
     */
    private void actualizarMotoresDisponibles() {
        List<String> motores = motoresDisponibles();
        String seleccionado = engine.getValue();
        if (!motores.contains(seleccionado)) seleccionado = motorBase();
        if (!Objects.equals(engine.getValue(), seleccionado)) engine.setValue(seleccionado);
        if (!engine.getItems().equals(motores)) engine.getItems().setAll(motores);
        if (!Objects.equals(engine.getValue(), seleccionado)) engine.setValue(seleccionado);
    }

    /**
     * Plain Optron is not in the 2D list, so a value stored under that name is read as
     * Intercambio.
     */
    private String normalizarMotor(String motor) { return espacio2D() && MOTOR_OPTRON.equals(motor) ? MOTOR_INTERCAMBIO : motor; }

    /**
     * Nexus-only mode offers a single engine. Otherwise the order here is the order shown in both
     * the space combo and the shared toolbar.
     */
    private List<String> motoresDisponibles() {
        if (soloNexus()) return Collections.singletonList(MOTOR_NEXUS);
        return espacio2D()
                ? Arrays.asList(MOTOR_INTERCAMBIO, MOTOR_ARBOLES, LNS_PREFIX + "A", LNS_PREFIX + "B", LNS_PREFIX + "C", LNS_PREFIX + "D",
                        MOTOR_BEAM, MOTOR_BB, MOTOR_CG, MOTOR_HYBRID, MOTOR_PATTERN, MOTOR_NEXUS,
                        "Motor Old", "Motor Actual")
                : Arrays.asList(MOTOR_OPTRON, "Motor Old", "Motor Actual");
    }

    /**
     * Removes a leading material code, and any spaces, hyphens or colons after it, from toString.
     * Example: code "M1" with text "M1 - Espejo" gives "Espejo". When nothing is left, the code
     * itself is returned.
     */
    private static String nombreMaterial(Material m) {
        if (m == null)
            return "";
        String s = String.valueOf(m).trim();
        String c = m.codigo == null ? "" : m.codigo.trim();
        if (!c.isEmpty() && s.startsWith(c))
            s = s.substring(c.length()).replaceFirst("^[\\s\\-:]+", "").trim();
        return s.isEmpty() ? c : s;
    }

    /**
     * Searches a snapshot of the selector's items, so the list does not change while the dialog is
     * open. The chosen material is set on the selector, which runs the normal material-change
     * path.
     */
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
        // Case-insensitive substring match on code plus name. It reruns on every keystroke and
        // once at start, and selects the first match so Seleccionar works without a click.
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
        // Cancel or closing gives null, which ifPresent below ignores.
        dialogo.setResultConverter(btn -> btn == aceptar ? resultados.getSelectionModel().getSelectedItem() : null);
        // A double-click on an item accepts it at once by setting the result and closing.
        resultados.setOnMouseClicked(e -> { if (e.getClickCount() == 2 && resultados.getSelectionModel().getSelectedItem() != null) {
            dialogo.setResult(resultados.getSelectionModel().getSelectedItem()); dialogo.close(); }});
        dialogo.showAndWait().ifPresent(m -> materialSelector.setValue(m));
    }

    /**
     * The 1D instance always uses the root's manager, so both spaces save to and list from the
     * same "proyectos" folder, relative to the working directory.
     */
    private ProyectoManager gestor() throws IOException {
        if (raizProyecto != null) return raizProyecto.gestor();
        if (gestorProyecto == null) gestorProyecto = new ProyectoManager(Paths.get("proyectos"));
        return gestorProyecto;
    }

    /**
     * Shows the project name in both spaces; an empty name is shown as "Sin nombre".
     */
    private void mostrarNombreProyecto() {
        String nombre = nombreProyecto.trim().isEmpty() ? "Sin nombre" : nombreProyecto;
        String texto = "Proyecto: " + nombre;
        resumenProyecto.setText(texto);
        if (trabajoLineal != null) trabajoLineal.resumenProyecto.setText(texto);
    }

    private boolean is2d() { return ESPACIO_2D.equals(mode.getValue()); }

    /**
     * Empty width or height default to 1000, and a non-numeric quantity throws
     * NumberFormatException. Rotation is on unless the selected material forbids it. The color
     * follows the row count, so the third row added gets palette color 2.
     */
    private void addRow(String w, String h, String qty) {
        PiezaDef row = new PiezaDef("ITEM-" + (serial++), Double.parseDouble(w.isEmpty() ? "1000" : w),
                Double.parseDouble(h.isEmpty() ? "1000" : h), Integer.parseInt(qty),
                materialSelector.getValue() == null || materialSelector.getValue().permiteRotacion, paleta.color(rows.size()));
        rows.add(row);
        piezasTable.getSelectionModel().select(row);
    }

    /**
     * Closing the alert without choosing counts as No.
     */
    private static boolean confirmar(String encabezado, String mensaje) {
        Alert alerta = new Alert(Alert.AlertType.CONFIRMATION, mensaje, ButtonType.YES, ButtonType.NO);
        alerta.setTitle("OptiPlac NT");
        alerta.setHeaderText(encabezado);
        return alerta.showAndWait().orElse(ButtonType.NO) == ButtonType.YES;
    }

    /** Vacía, tras confirmación, las piezas cargadas del espacio actual. */
    private void limpiarPiezasConConfirmacion() {
        // With no rows there is nothing to confirm, so no dialog appears.
        if (rows.isEmpty()) return;
        String unidad = espacio2D() ? "2D" : "1D";
        if (!confirmar("Limpiar todas las piezas",
                "Se eliminarán las " + rows.size() + " filas de " + unidad + ". ¿Continuar?")) return;
        rows.clear();
        piezasTable.getSelectionModel().clearSelection();
        // During a project the current material's stored list is emptied as well; otherwise
        // switching away and back would bring the old rows back.
        if (proyectoCargado != null || proyectoLocalCargado) {
            Material m = materialSelector.getValue();
            if (m != null) piezasPorMaterial.put(m.codigo, new ArrayList<>());
        }
        updateEditorColors();
    }

    /**
     * Clears every part of this space, including format choices, whose entries recargarFormatos
     * then rebuilds from preferences. The loading flag is held for the whole reset and released in
     * finally even if a step throws.
     */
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

    /**
     * Runs only on the root. After confirmation and the name dialog, both spaces are reset and the
     * last file is forgotten, so the next save creates a new file; a new id and creation time are
     * set. Cancelling either dialog changes nothing.
     */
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
    /**
     * Turns any count outside 0..max, or any non-numeric text, into IOException, so the loader
     * reports one error type. Example: "-1", or "20000" with max 10000, both fail.
     */
    private static int numSeguro(String v, int max) throws IOException {
        try { int n = Integer.parseInt(v); if (n < 0 || n > max) throw new IOException("Conteo inválido: " + v); return n; }
        catch (NumberFormatException e) { throw new IOException("Conteo inválido: " + v, e); }
    }
    /**
     * Writes this space under prefix k ("2d." or "1d."), committing any open cell first. Keys nest
     * group and piece numbers, for example 2d.grupo.0.pieza.1.ancho.
     */
    private void escribirDatosProyecto(Properties p, String k) {
        finalizarIngreso(); Material m = materialSelector.getValue();
        p.setProperty(k + "material", m == null ? "" : m.codigo); p.setProperty(k + "motor", String.valueOf(engine.getValue()));
        p.setProperty(k + "saw", saw.getText()); p.setProperty(k + "maxLevel", maxLevel.getText());
        p.setProperty(k + "direccion", String.valueOf(firstCutDirection.getValue())); p.setProperty(k + "layoutMin", Boolean.toString(layoutMin.isSelected()));
        p.setProperty(k + "rotationMin", Boolean.toString(rotationMin.isSelected())); p.setProperty(k + "resumen", resumenProyecto.getText());
        p.setProperty(k + "log", log.getText());
        // Starts from the per-material lists and puts the visible rows under the selected
        // material, since rows may hold edits not yet copied back. The rows are saved under the
        // empty code only when there is no group at all.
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
        // Writes every remembered format choice, including those of materials not selected now.
        // Each carries its material code so the loader can tell them apart.
        p.setProperty(k + "formatos", Integer.toString(configuracionFormatos.size())); int f = 0;
        for (FormatoElegido e : configuracionFormatos.values()) { String pf = k + "formato." + f++ + ".";
            p.setProperty(pf + "codigo", e.formato.codigo); p.setProperty(pf + "material", e.formato.codigoMaterial);
            p.setProperty(pf + "usar", Boolean.toString(e.marcado.get())); p.setProperty(pf + "sinLimite", Boolean.toString(e.sinLimite.get()));
            p.setProperty(pf + "cantidad", Integer.toString(e.cantidad.get())); }
    }

    /**
     * Reads one space's data without touching the window, so a bad file fails before anything is
     * replaced. Missing keys take the defaults shown.
     */
    private static DatosEspacio leerDatosProyecto(Properties p, String pre) throws IOException {
        DatosEspacio d = new DatosEspacio();
        d.material = prop(p, pre + "material", "");
        d.motor = prop(p, pre + "motor", MOTOR_OPTRON);
        d.saw = prop(p, pre + "saw", "3");
        d.maxLevel = prop(p, pre + "maxLevel", "");
        d.direccion = prop(p, pre + "direccion", PRIMER_CORTE_AUTOMATICO);
        d.resumen = prop(p, pre + "resumen", "Proyecto cargado");
        d.log = prop(p, pre + "log", "");
        d.layoutMin = Boolean.parseBoolean(prop(p, pre + "layoutMin", "false"));
        d.rotationMin = Boolean.parseBoolean(prop(p, pre + "rotationMin", "false"));
        // Caps against huge counts: at most 10000 groups and 10000 formats, and at most 100000
        // pieces summed over all groups of one space.
        final int MAX_TOTAL_PIEZAS = 100000;
        int grupos = numSeguro(prop(p, pre + "grupos", "0"), 10000);
        int totalPiezas = 0;
        for (int g = 0; g < grupos; g++) {
            String gp = pre + "grupo." + g + ".";
            String material = prop(p, gp + "material", "");
            // The running total is checked after each group; for example, two groups of 60000 rows
            // fail on the second.
            int filas = numSeguro(prop(p, gp + "filas", "0"), MAX_TOTAL_PIEZAS);
            totalPiezas += filas;
            if (totalPiezas > MAX_TOTAL_PIEZAS)
                throw new IOException("El proyecto supera " + MAX_TOTAL_PIEZAS + " piezas por espacio");
            List<PiezaDef> lista = new ArrayList<>();
            for (int f = 0; f < filas; f++) {
                String fp = gp + "pieza." + f + ".";
                try {
                    PiezaDef pieza = new PiezaDef(prop(p, fp + "id", ""),
                            Double.parseDouble(prop(p, fp + "ancho", "1")),
                            Double.parseDouble(prop(p, fp + "alto", "1")),
                            Integer.parseInt(prop(p, fp + "cantidad", "1")),
                            Boolean.parseBoolean(prop(p, fp + "rotacion", "true")),
                            Color.web(prop(p, fp + "color", "#7FC7E4")));
                    pieza.anguloInicioProperty().set(Double.parseDouble(prop(p, fp + "anguloInicial", "0")));
                    pieza.anguloFinProperty().set(Double.parseDouble(prop(p, fp + "anguloFinal", "0")));
                    // Width and quantity must be positive. That check, and any parse error,
                    // becomes an IOException naming the piece's key prefix.
                    if (pieza.getAncho() <= 0 || pieza.getCantidad() <= 0)
                        throw new IllegalArgumentException("Medidas inválidas");
                    lista.add(pieza);
                    // A missing colorManual flag counts as manual, so pieces from files without
                    // the flag keep their colors when the palette recolors only non-manual pieces.
                    if (Boolean.parseBoolean(prop(p, fp + "colorManual", "true")))
                        d.manuales.add(pieza);
                } catch (RuntimeException ex) {
                    throw new IOException("Pieza inválida: " + fp, ex);
                }
            }
            // The same material code appearing twice in one space makes the file invalid.
            if (d.grupos.put(material, lista) != null)
                throw new IOException("Material repetido: " + material);
        }
        int formatos = numSeguro(prop(p, pre + "formatos", "0"), 10000);
        for (int f = 0; f < formatos; f++) {
            String fp = pre + "formato." + f + ".";
            String codigo = prop(p, fp + "codigo", "");
            String matFmt = prop(p, fp + "material", "");
            // Keyed "material/codigo", while configuracionFormatos is keyed by code alone;
            // aplicarDatosProyecto translates between the two.
            d.formatos.put(matFmt + "/" + codigo, new String[]{
                    prop(p, fp + "usar", "false"),
                    prop(p, fp + "sinLimite", "true"),
                    prop(p, fp + "cantidad", "1")});
        }
        return d;
    }

    /** Vuelca al estado actual de la ventana unos datos leídos de un proyecto. */
    private void aplicarDatosProyecto(DatosEspacio d) {
        // The loading flag keeps the material listener from swapping rows, and the direction
        // listener from storing values, while fields are set.
        cargandoProyecto = true;
        try {
            proyectoCargado = null;
            proyectoLocalCargado = true;
            piezasPorMaterial.clear();
            piezasPorMaterial.putAll(d.grupos);
            coloresManuales.clear();
            coloresManuales.addAll(d.manuales);
            configuracionFormatos.clear();
            // Only formats still in the catalog are restored. Each choice is first built from
            // preferences, which also attaches the listeners that store changes. The project's
            // values then override it, so they are written to preferences too.
            if (formatoManager != null) {
                try {
                    for (Formato f : formatoManager.listar()) {
                        String[] v = d.formatos.get(f.codigoMaterial + "/" + f.codigo);
                        if (v == null) continue;
                        FormatoElegido fe = new FormatoElegido(f);
                        restaurarFormatoElegido(fe);
                        fe.marcado.set(Boolean.parseBoolean(v[0]));
                        fe.sinLimite.set(Boolean.parseBoolean(v[1]));
                        // A bad quantity leaves the preference value in place; valid ones are
                        // raised to at least 1.
                        try { fe.cantidad.set(Math.max(1, Integer.parseInt(v[2]))); } catch (Exception ignored) {}
                        configuracionFormatos.put(f.codigo, fe);
                    }
                } catch (IOException ex) {
                    System.err.println("Formatos del proyecto: " + ex.getMessage());
                }
            }
            String motor = d.motor;
            // Two stored engine labels are mapped to the names of the external engines offered
            // now.
            if ("CutGLib 3.5.2".equals(motor))
                motor = "Motor Old";
            else if ("CutGLib 5.3.8".equals(motor))
                motor = "Motor Actual";
            String motorNorm = normalizarMotor(motor);
            // An engine not offered in this space falls back to the default engine.
            engine.setValue(engine.getItems().contains(motorNorm) ? motorNorm : motorBase());
            maxLevel.setText(d.maxLevel);
            seleccionarDireccionGuardada(d.direccion, true);
            layoutMin.setSelected(d.layoutMin);
            rotationMin.setSelected(d.rotationMin);
            Material mat = null;
            // If the stored material is missing from the catalog, the selector and the kerf keep
            // their current values.
            for (Material m : materialSelector.getItems())
                if (m.codigo.equals(d.material)) { mat = m; break; }
            if (mat != null) {
                materialSelector.setValue(mat);
                saw.setText(Double.toString(mat.kerfMm));
            }
            // The visible rows are the group of the stored material, else the group saved with no
            // material, else nothing.
            rows.setAll(d.grupos.containsKey(d.material) ? d.grupos.get(d.material)
                    : d.grupos.containsKey("") ? d.grupos.get("") : Collections.emptyList());
            // The next automatic id number follows the row count: three restored rows make ITEM-4
            // the next id.
            serial = Math.max(1, rows.size() + 1);
            piezasTable.getSelectionModel().clearSelection();
            recargarFormatos(null);
            updateEditorColors();
            resumenProyecto.setText(d.resumen);
            log.setText(d.log);
            pictures.getChildren().clear();
        } finally {
            cargandoProyecto = false;
        }
    }

    /**
     * Guarda el trabajo 1D/2D en su último archivo; solo pide datos y destino si nunca se guardó.
     * Siempre sobrescribe sin confirmación.
     */
    private void guardarProyectoCompleto() {
        // The 1D instance forwards to the root, which writes both spaces.
        if (raizProyecto != null) {
            raizProyecto.guardarProyectoCompleto();
            return;
        }

        // Nombre y descripción solo se piden si el proyecto aún no tiene nombre.
        if (nombreProyecto.trim().isEmpty()) {
            Optional<String[]> datos =
                    ProyectoForm.editarDatos(materialSelector.getScene().getWindow(),
                            nombreProyecto, descripcionProyecto);
            if (!datos.isPresent()) return;
            nombreProyecto = datos.get()[0];
            descripcionProyecto = datos.get()[1];
        }
        // Id and creation time are fixed at the first save and kept on later saves of the same
        // project.
        if (idProyecto.isEmpty()) idProyecto = UUID.randomUUID().toString();
        if (creadoProyecto.isEmpty()) creadoProyecto = LocalDateTime.now().toString();

        Path destino = ultimoArchivoProyecto;
        try {
            // A destination from an earlier save or load is overwritten directly.
            if (destino == null) {
                // Primer guardado: el nombre del archivo sale del nombre del proyecto.
                Path carpeta = gestor().directorio();
                // Keeps letters, digits, spaces, underscores and hyphens, then turns spaces into
                // underscores: "Obra #12 Norte" becomes "Obra_12_Norte". An empty result becomes
                // "Proyecto", and longer names are cut to 65 characters.
                String base = nombreProyecto.replaceAll("[^\\p{L}\\p{N} _-]", "").trim().replace(' ', '_');
                if (base.isEmpty()) base = "Proyecto";
                if (base.length() > 65) base = base.substring(0, 65);
                destino = carpeta.resolve(base + ".opl");
                // Si nombre.opl ya existe, busca un nombre libre.
                for (int n = 2; Files.exists(destino); n++)
                    destino = carpeta.resolve(base + "_" + n + ".opl");
            }
            // Any failure, including one from gestor, is shown as an alert, and the remembered
            // destination is left unchanged.
            guardarProyectoEn(destino);
        } catch (Exception ex) {
            alert("No se pudo guardar el proyecto: " + ex.getMessage());
        }
    }

    /** Escribe directamente el proyecto completo sin abrir ningún selector adicional. */
    private void guardarProyectoEn(Path destino) throws Exception {
        // The "version" key must be "1" for cargarProyectoDesde to accept the file.
        Properties p = new Properties();
        p.setProperty("version", "1");
        p.setProperty("proyecto.id", idProyecto);
        p.setProperty("proyecto.nombre", nombreProyecto);
        p.setProperty("proyecto.descripcion", descripcionProyecto);
        p.setProperty("proyecto.creado", creadoProyecto);
        p.setProperty("proyecto.modificado", LocalDateTime.now().toString());
        // The 2D data go under "2d.", and the 1D instance adds its own under "1d." in the same
        // Properties.
        escribirDatosProyecto(p, "2d.");
        if (trabajoLineal != null) trabajoLineal.escribirDatosProyecto(p, "1d.");

        // La escritura se completa en carpeta temporal y el destino final se crea de golpe.
        Path tmpDir = Files.createTempDirectory("optiplac-guardar-");
        try {
            Path props = tmpDir.resolve("proyecto.properties");
            try (OutputStream os = Files.newOutputStream(props)) {
                p.store(os, "OptiPlac proyecto 1D + 2D");
            }
            Path layout2d = tmpDir.resolve("layout2d.properties");
            Path layout1d = tmpDir.resolve("layout1d.properties");
            // Each editor writes its layout session to its own temporary file. Files that were not
            // written are skipped below.
            editor.guardarSesionEn(layout2d);
            if (trabajoLineal != null) trabajoLineal.editor.guardarSesionEn(layout1d);

            // The partial zip is written beside the destination, in the same folder, so the final
            // move can replace the old file in one step.
            Path parcial = destino.resolveSibling(destino.getFileName() + ".tmp");
            try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(parcial))) {
                for (Path e : new Path[]{props, layout2d, layout1d}) {
                    // Only files that exist are zipped. The loader treats both layout entries as
                    // optional but requires proyecto.properties.
                    if (!Files.isRegularFile(e)) continue;
                    zip.putNextEntry(new ZipEntry(e.getFileName().toString()));
                    Files.copy(e, zip);
                    zip.closeEntry();
                }
            }
            // Reemplazo atómico cuando el sistema lo admite; evita dejar un .opl truncado.
            try {
                Files.move(parcial, destino, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException ignored) {
                Files.move(parcial, destino, StandardCopyOption.REPLACE_EXISTING);
            }
        } finally {
            // Temporary files are removed whether the zip succeeded or failed; errors on single
            // deletes are ignored.
            try (Stream<Path> files = Files.list(tmpDir)) {
                files.forEach(f -> { try { Files.deleteIfExists(f); } catch (IOException ignored) {} });
            }
            Files.deleteIfExists(tmpDir);
        }

        // Both spaces remember the file, so the next save rewrites it without asking.
        ultimoArchivoProyecto = destino;
        if (trabajoLineal != null) trabajoLineal.ultimoArchivoProyecto = destino;
        mostrarNombreProyecto();
    }

    /** Abre el administrador de proyectos guardados y, al elegir uno, lo carga por completo. */
    private void cargarProyectoCompleto() {
        // The 1D instance forwards to the root, so one dialog manages both spaces.
        if (raizProyecto != null) {
            raizProyecto.cargarProyectoCompleto();
            return;
        }
        try {
            // The form lists the projects of the shared manager and calls cargarProyectoDesde with
            // the chosen file.
            ProyectoForm.mostrar(materialSelector.getScene().getWindow(), gestor(),
                    this::cargarProyectoDesde);
        } catch (Exception ex) {
            alert("No se pudo abrir el administrador: " + ex.getMessage());
        }
    }

    /**
     * Carga un .opl por completo: datos, piezas y layouts de ambos espacios (1D y 2D).
     * Lo anterior se reemplaza tras la confirmación del usuario.
     */
    private void cargarProyectoDesde(Path rutaOpl) {
        // Declining leaves both spaces untouched.
        if (!confirmar("Cargar proyecto", "El proyecto reemplazará las piezas y layouts actuales de ambos espacios. ¿Continuar?")) return;
        Path carga = null;
        try {
            carga = Files.createTempDirectory("optiplac-cargar-");
            // Only these three entry names are accepted. resolve below therefore always targets a
            // plain file directly in the temporary folder, and any other entry aborts the load.
            Set<String> esperados = new HashSet<>(Arrays.asList(
                    "proyecto.properties", "layout2d.properties", "layout1d.properties"));
            try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(rutaOpl))) {
                ZipEntry entrada;
                while ((entrada = zip.getNextEntry()) != null) {
                    if (!esperados.contains(entrada.getName()))
                        throw new IOException("Entrada desconocida en el proyecto");
                    try (OutputStream os = Files.newOutputStream(carga.resolve(entrada.getName()))) {
                        byte[] buf = new byte[8192];
                        long total = 0;
                        for (int n; (n = zip.read(buf)) != -1; ) {
                            total += n;
                            // Each entry may unpack to at most 32 MiB; the count restarts for
                            // every entry.
                            if (total > 32L * 1024 * 1024)
                                throw new IOException("Archivo de proyecto demasiado grande");
                            os.write(buf, 0, n);
                        }
                    }
                    zip.closeEntry();
                }
            }
            Properties p = new Properties();
            // Without proyecto.properties the read throws, and the alert below reports it.
            try (InputStream is = Files.newInputStream(carga.resolve("proyecto.properties"))) { p.load(is); }
            if (!"1".equals(p.getProperty("version")))
                throw new IOException("Versión de proyecto incompatible");
            // Both spaces are parsed before any reset, so an invalid file leaves the current work
            // as it was.
            DatosEspacio d2 = leerDatosProyecto(p, "2d.");
            DatosEspacio d1 = leerDatosProyecto(p, "1d.");
            // The reset comes before applying, since aplicarDatosProyecto only overwrites what the
            // file holds.
            reiniciarEspacio();
            if (trabajoLineal != null) trabajoLineal.reiniciarEspacio();
            aplicarDatosProyecto(d2);
            if (trabajoLineal != null) trabajoLineal.aplicarDatosProyecto(d1);
            // Los layouts se restauran después de aplicar los datos.
            Path l2 = carga.resolve("layout2d.properties");
            // reiniciarEspacio cleared the editors, so layouts must be restored after it. A
            // missing layout entry simply leaves that editor empty.
            if (Files.isRegularFile(l2)) editor.restaurarSesionDesde(l2);
            Path l1 = carga.resolve("layout1d.properties");
            if (trabajoLineal != null && Files.isRegularFile(l1)) trabajoLineal.editor.restaurarSesionDesde(l1);
            // Colors are pushed once more so the restored layouts use the colors of the loaded
            // pieces.
            updateEditorColors();
            if (trabajoLineal != null) trabajoLineal.updateEditorColors();
            // El proyecto cargado queda abierto: guardar lo reescribe sin abrir diálogos.
            ultimoArchivoProyecto = rutaOpl;
            if (trabajoLineal != null) trabajoLineal.ultimoArchivoProyecto = ultimoArchivoProyecto;
            // Name, description, id and creation time come from the file. The name falls back to
            // the file name without .opl (matched in any case), and a missing id gets a new one.
            nombreProyecto = p.getProperty("proyecto.nombre",
                    rutaOpl.getFileName().toString().replaceFirst("(?i)\\.opl$", ""));
            descripcionProyecto = p.getProperty("proyecto.descripcion", "");
            idProyecto = p.getProperty("proyecto.id", UUID.randomUUID().toString());
            creadoProyecto = p.getProperty("proyecto.creado", LocalDateTime.now().toString());
            mostrarNombreProyecto();
        } catch (Exception ex) {
            alert("No se pudo cargar el proyecto: " + ex.getMessage());
        } finally {
            // The temporary folder is removed in every case; cleanup errors are ignored so they do
            // not hide the load result.
            if (carga != null) {
                try (Stream<Path> files = Files.list(carga)) {
                    files.forEach(f -> { try { Files.deleteIfExists(f); } catch (IOException ignored) {} });
                } catch (IOException ignored) {}
                try { Files.deleteIfExists(carga); } catch (IOException ignored) {}
            }
        }
    }

    // ===== Carpetas de materiales y formatos del espacio activo =====

    private Path rutaMaterialesActiva() {
        // Relative to the working directory; the 1D catalog lives in a "1D" subfolder.
        return espacio2D()
                ? Paths.get("materiales")
                : Paths.get("materiales", "1D");
    }

    /**
     * Same layout as the materials: "formatos" for 2D and "formatos/1D" for bars.
     */
    private Path rutaFormatosActiva() {
        return espacio2D()
                ? Paths.get("formatos")
                : Paths.get("formatos", "1D");
    }

    /**
     * Opens the catalog for this space and selects a material. An unreadable folder leaves
     * materialManager null, which disables search, reload and import.
     */
    private void iniciarMateriales() {
        try {
            materialManager = new MaterialManager(rutaMaterialesActiva());
            recargarMateriales(null);
        } catch (IOException e) {
            alert("No se pudo abrir el catalogo de materiales: " + e.getMessage());
        }
    }

    /**
     * Joins every field that affects the cut into one string, so two reads of the same material
     * differ exactly when one of those values changed.
     */
    private static String firmaFabricacion(Material m) {
        if (m == null) return "";
        return m.activo + "|" + m.kerfMm + "|" + m.margenIzquierdoMm + "|" + m.margenDerechoMm + "|"
            + m.margenSuperiorMm + "|" + m.margenInferiorMm + "|" + m.desperdicioMinimoMm + "|"
            + m.generarRetazos + "|" + m.retazoAnchoMinimoMm + "|" + m.retazoLargoMinimoMm + "|"
            + m.retazoAreaMinimaM2 + "|" + m.permiteRotacion + "|" + m.tieneVeta;
    }

    /**
     * Warns only when both reads exist, have the same code and differ in a cutting field, because
     * a changed selection is not a catalog edit.
     */
    private void avisarCambioFabricacion(Material anterior, Material actual) {
        if (anterior == null || actual == null || !anterior.codigo.equals(actual.codigo)) return;
        if (!firmaFabricacion(anterior).equals(firmaFabricacion(actual))) {
            log.appendText("\nMaterial " + actual.codigo
                + " actualizado. Recalcule cualquier distribucion anterior antes de fabricar.\n");
        }
    }

    /**
     * Reads the catalog again and keeps the preferred code, else the previous one. The first
     * material is chosen only when nothing was selected before, so if the previous material
     * vanished the selector ends up empty. Example: a previous "A" no longer in the folder gives a
     * null selection.
     */
    private void recargarMateriales(String codigoPreferido) {
        if (materialManager == null) return;
        boolean cargandoAnterior = cargandoProyecto;
        Material anterior = materialSelector.getValue();
        try {
            finalizarIngreso();
            String codigoDeseado = codigoPreferido != null ? codigoPreferido
                : anterior == null ? null : anterior.codigo;
            MaterialManager recargado = new MaterialManager(rutaMaterialesActiva());
            java.util.List<Material> materiales = recargado.listar();
            Material seleccion = null;
            if (codigoDeseado != null) {
                for (Material material : materiales) {
                    if (codigoDeseado.equals(material.codigo)) {
                        seleccion = material;
                        break;
                    }
                }
            }
            if (seleccion == null && anterior == null && !materiales.isEmpty()) {
                seleccion = materiales.get(0);
            }
            materialManager = recargado;
            // Setting items and value under the loading flag keeps cambiarMaterial from swapping
            // rows as if the user had changed material.
            cargandoProyecto = true;
            materialSelector.setItems(FXCollections.observableArrayList(materiales));
            materialSelector.setValue(seleccion);
            cargandoProyecto = cargandoAnterior;
            // Kerf, formats and the catalog-change warning are updated only outside a load,
            // because the loader does that itself.
            if (!cargandoAnterior) {
                if (seleccion != null) {
                    saw.setText(Double.toString(seleccion.kerfMm));
                    piezasTable.refresh();
                }
                recargarFormatos(null);
                avisarCambioFabricacion(anterior, seleccion);
            }
        } catch (Exception e) {
            alert("No se pudieron cargar los materiales: " + e.getMessage());
        } finally {
            // Restores the caller's flag even when reading the catalog throws.
            cargandoProyecto = cargandoAnterior;
        }
    }

    /**
     * Opens the material editor as a modal window. When it hides, alCerrarMateriales reloads the
     * catalogs of both spaces.
     */
    private void abrirMateriales() {
        try {
            Stage dialogo = new Stage();
            dialogo.initOwner(materialSelector.getScene().getWindow());
            dialogo.initModality(Modality.APPLICATION_MODAL);
            Material actual = materialSelector.getValue();
            new MaterialForm(actual == null ? null : actual.codigo,
                             espacio2D() ? "2D" : "1D").start(dialogo);
            dialogo.setOnHidden(this::alCerrarMateriales);
        } catch (Exception e) {
            alert("No se pudo abrir el mantenimiento: " + e.getMessage());
        }
    }

    /** Carga los formatos del material activo. */
    private void iniciarFormatos() {
        // A failure leaves formatoManager null, and recargarFormatos then does nothing.
        try {
            formatoManager = new FormatoManager(rutaFormatosActiva());
            recargarFormatos(null);
        } catch (Exception e) {
            alert("No se pudo cargar formatos: " + e.getMessage());
        }
    }

    /** Recarga la tabla de formatos según el material activo y el modo. */
    private void recargarFormatos(String codigoPreferido) {
        // The list is emptied first, so with no material the table stays empty.
        if (formatoManager == null) return;
        Material material = materialSelector.getValue();
        String codMaterial = (material == null) ? null : material.codigo;
        formatosElegidos.clear();
        if (codMaterial == null) return;
        try {
            for (Formato f : formatoManager.listar()) {
                // Inactive formats and those of other materials are skipped. Type BARRA is shown
                // only in 1D, and every other type only in 2D.
                if (!f.activo || !codMaterial.equals(f.codigoMaterial)) continue;
                boolean esBarra = "BARRA".equals(f.tipo);
                if (is2d() && esBarra) continue;     // 2D: no muestra barras
                if (!is2d() && !esBarra) continue;   // 1D: solo muestra barras
                // Choices are remembered per format code, so ticks and quantities survive material
                // changes. A new code loads its values from preferences. An entry whose format
                // changed size or material is replaced by one for the new record, which keeps its
                // three settings.
                FormatoElegido previo = configuracionFormatos.get(f.codigo);
                if (previo == null) {
                    previo = new FormatoElegido(f);
                    restaurarFormatoElegido(previo);
                    configuracionFormatos.put(f.codigo, previo);
                } else if (previo.formato.anchoMm != f.anchoMm
                        || previo.formato.largoMm != f.largoMm
                        || !codMaterial.equals(previo.formato.codigoMaterial)) {
                    FormatoElegido nuevo = new FormatoElegido(f);
                    nuevo.marcado.set(previo.marcado.get());
                    nuevo.sinLimite.set(previo.sinLimite.get());
                    nuevo.cantidad.set(previo.cantidad.get());
                    previo = nuevo;
                    configuracionFormatos.put(f.codigo, previo);
                }
                formatosElegidos.add(previo);
            }
        } catch (Exception e) {
            alert("Error al leer formatos: " + e.getMessage());
        }
    }

    private void restaurarFormatoElegido(FormatoElegido elegido) {
        // The preference key comes from a name-based UUID of "material/codigo". It is always 36
        // characters, so keys stay short and stable whatever the codes contain.
        String prefijo = "formato." + UUID.nameUUIDFromBytes(
            (elegido.formato.codigoMaterial + "/" + elegido.formato.codigo)
                .getBytes(StandardCharsets.UTF_8)).toString();
        elegido.marcado.set(preferencias.getBoolean(prefijo + ".usar", elegido.marcado.get()));
        elegido.sinLimite.set(preferencias.getBoolean(prefijo + ".libre", elegido.sinLimite.get()));
        // Stored values override the defaults, and the quantity is kept at 1 or more.
        elegido.cantidad.set(Math.max(1, preferencias.getInt(prefijo + ".cant", elegido.cantidad.get())));
        // Listeners write every later change straight to preferences; this is how table ticks
        // persist.
        elegido.marcado.addListener((obs, viejo, nuevo) -> preferencias.putBoolean(prefijo + ".usar", nuevo));
        elegido.sinLimite.addListener((obs, viejo, nuevo) -> preferencias.putBoolean(prefijo + ".libre", nuevo));
        elegido.cantidad.addListener((obs, viejo, nuevo) ->
            preferencias.putInt(prefijo + ".cant", Math.max(1, nuevo.intValue())));
    }

    /** Abre el mantenimiento de formatos del material activo. */
    private void abrirFormatos() {
        // Opens the format editor without modality. Closing it reloads the format table for the
        // current material.
        try {
            Stage dialogo = new Stage();
            dialogo.initOwner(tablaFormatos.getScene().getWindow());
            Material material = materialSelector.getValue();
            new FormatoForm(material == null ? null : material.codigo,
                            espacio2D() ? "2D" : "1D").start(dialogo);
            dialogo.setOnHidden(e -> {
                Material actual = materialSelector.getValue();
                recargarFormatos(actual == null ? null : actual.codigo);
            });
        } catch (Exception e) {
            alert("No se pudo abrir Formatos: " + e.getMessage());
        }
    }

    /**
     * Builds the format table. Both check columns and the spinner edit the entry's properties
     * directly, so no commit handlers are needed.
     */
    private void configurarTablaFormatos() {
        tablaFormatos.setEditable(true);
        tablaFormatos.setItems(formatosElegidos);
        tablaFormatos.setPrefHeight(124);
        tablaFormatos.setMinHeight(90);
        tablaFormatos.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);

        TableColumn<FormatoElegido, Boolean> cUsar = new TableColumn<>("Usar");
        cUsar.setPrefWidth(55);
        cUsar.setCellValueFactory(d -> d.getValue().marcado);
        cUsar.setCellFactory(CheckBoxTableCell.forTableColumn(cUsar));

        TableColumn<FormatoElegido, String> cDim = new TableColumn<>("Formato / dimensiones");
        cDim.setPrefWidth(240);
        cDim.setCellValueFactory(d -> new SimpleStringProperty(d.getValue().formato.descripcion));

        TableColumn<FormatoElegido, Boolean> cLibre = new TableColumn<>("Sin limite");
        cLibre.setPrefWidth(78);
        cLibre.setCellValueFactory(d -> d.getValue().sinLimite);
        cLibre.setCellFactory(CheckBoxTableCell.forTableColumn(cLibre));

        TableColumn<FormatoElegido, Integer> cCant = new TableColumn<>("Cant.");
        cCant.setPrefWidth(72);
        cCant.setCellValueFactory(d -> d.getValue().cantidad.asObject());
        cCant.setCellFactory(col -> new TableCell<FormatoElegido, Integer>() {
            // Range 1 to Integer.MAX_VALUE, so a quantity of 0 cannot be entered.
            private final Spinner<Integer> spinner = new Spinner<>(1, Integer.MAX_VALUE, 1);
            {
                spinner.setEditable(true);
                // Writes to the entry of the row the cell shows now, since cells are reused
                // between rows. Setting the spinner in updateItem can also trigger this, writing
                // back the shown value.
                spinner.valueProperty().addListener((obs, viejo, nuevo) -> {
                    FormatoElegido fila = getTableRow() == null ? null : getTableRow().getItem();
                    if (fila != null && nuevo != null) {
                        fila.cantidad.set(Math.max(1, nuevo));
                    }
                });
            }
            @Override
            protected void updateItem(Integer item, boolean empty) {
                super.updateItem(item, empty);
                if (empty) {
                    setGraphic(null);
                } else {
                    // A null quantity shows as 1.
                    spinner.getValueFactory().setValue(item == null ? 1 : item);
                    setGraphic(spinner);
                }
            }
        });

        tablaFormatos.getColumns().addAll(cUsar, cDim, cLibre, cCant);
    }

    /** Cambio de material desde el selector de trabajo: guarda la tabla del material
     *  anterior e intercambia lo que se muestra. Se salta mientras se carga un proyecto
     *  (cargandoProyecto), porque ahi el intercambio lo hace aplicarProyecto. */
    private void cambiarMaterial(Material anterior, Material nuevo) {
        // Loads change the material and set rows themselves, so they skip this swap.
        if (cargandoProyecto) return;
        if (proyectoCargado != null || proyectoLocalCargado) {
            // The old rows are stored only under a material that is part of the project; materials
            // outside it get no list.
            if (anterior != null && piezasPorMaterial.containsKey(anterior.codigo)) {
                piezasPorMaterial.put(anterior.codigo, new ArrayList<>(rows));
            }
            // A material the project does not know shows an empty table.
            rows.setAll(nuevo == null ? Collections.emptyList()
                : (piezasPorMaterial.containsKey(nuevo.codigo)
                   ? piezasPorMaterial.get(nuevo.codigo) : Collections.emptyList()));
            piezasTable.refresh();
        }
        // Kerf, rotation limits and formats follow every material change, with or without a
        // project.
        if (nuevo != null) aplicarMaterialPredeterminado(nuevo);
    }

    /**
     * Entry point for --input. Reads the JSON project file, applies it, and reports any error in
     * an alert.
     */
    private void importarProyecto(Path archivo) {
        try {
            aplicarProyecto(ImportadorProyectoJSON.leer(archivo));
        } catch (Exception e) {
            alert("No se pudo importar proyecto: " + e.getMessage());
        }
    }

    /** Aplica un proyecto ya leido: reparte sus piezas por material y crea en el
     *  catalogo los materiales que falten. */
    private void aplicarProyecto(ProyectoEntrada proyecto) {
        // Without a catalog there is nowhere to create materials, so the import stops.
        try {
            if (materialManager == null) {
                throw new IOException("No se ha iniciado el catalogo de materiales");
            }
            Map<String, List<PiezaDef>> porMaterial = new LinkedHashMap<>();
            // A group exists for every material of the project, even one with no pieces.
            for (Material m : proyecto.materiales) porMaterial.put(m.codigo, new ArrayList<>());
            int colorIndex = 0;
            for (ProyectoEntrada.Pieza pieza : proyecto.piezas) {
                PiezaDef def = new PiezaDef(pieza.idInterno(), pieza.anchoMm,
                    pieza.altoMm, pieza.cantidad, pieza.permiteRotacion,
                    paleta.color(colorIndex++));
                // A piece whose material is not listed gets null here and throws. This aborts the
                // import before any material is created or any window state changes.
                porMaterial.get(pieza.codigoMaterial).add(def);
            }
            // Crear en el catalogo activo los materiales que aun no existen.
            // Un material existente con propiedades diferentes se informa
            // en lugar de reemplazarse.
            int nuevosMateriales = 0;
            List<String> conflictosMaterial = new ArrayList<>();
            for (Material m : proyecto.materiales) {
                if (materialManager.existe(m.codigo)) {
                    Material existente = materialManager.leer(m.codigo);
                    // Thickness and kerf may differ by up to 0.0001 mm, while rotation and the
                    // grain flag must match. Differing materials are reported, never overwritten.
                    boolean compatible =
                        !(Math.abs(existente.espesorMm - m.espesorMm) > 0.0001)
                        && !(Math.abs(existente.kerfMm - m.kerfMm) > 0.0001)
                        && existente.permiteRotacion == m.permiteRotacion
                        && existente.tieneBeta == m.tieneBeta;
                    if (!compatible) conflictosMaterial.add(m.codigo);
                    continue;
                }
                // Only materials actually created now are counted.
                if (materialManager.crearSiNoExiste(m)) nuevosMateriales++;
            }
            // Under the loading flag, the catalog reload only refreshes the items and the material
            // change below does not swap rows.
            cargandoProyecto = true;
            try {
                this.proyectoCargado = proyecto;
                this.proyectoLocalCargado = false;
                piezasPorMaterial.clear();
                piezasPorMaterial.putAll(porMaterial);
                rows.clear();
                recargarMateriales(null);
                // The first piece's material becomes active, which requires at least one piece. A
                // material missing from the reloaded catalog aborts with an error.
                String codMateriaPrima = proyecto.piezas.get(0).codigoMaterial;
                Material materialPrimero = null;
                for (Material candidato : materialSelector.getItems()) {
                    if (codMateriaPrima.equals(candidato.codigo)) {
                        materialPrimero = candidato;
                        break;
                    }
                }
                if (materialPrimero == null) {
                    throw new IOException("No aparece material: " + codMateriaPrima);
                }
                materialSelector.setValue(materialPrimero);
                rows.setAll(porMaterial.get(codMateriaPrima));
                // Applies kerf, rotation limits and formats to the new rows, since cambiarMaterial
                // skipped them during the load.
                aplicarMaterialPredeterminado(materialPrimero);
            } finally {
                cargandoProyecto = false;
            }
            piezasTable.refresh();
            // Results of a previous run no longer match the new pieces, so they are cleared.
            editor.limpiarResultado();
            pictures.getChildren().clear();
            log.clear();
            updateEditorColors();

            // Summary for the top strip, for example "Proyecto X — 2 pedidos | 3 materiales | 40
            // renglones".
            resumenProyecto.setText("Proyecto " + proyecto.codigo
                + " — " + proyecto.pedidos.size() + " pedidos | "
                + proyecto.materiales.size() + " materiales | "
                + proyecto.piezas.size() + " renglones");
            String resumen = "Proyecto recibido: " + proyecto.codigo
                + "\nPedidos: " + proyecto.pedidos.size()
                + "\nMateriales: " + proyecto.materiales.size()
                + "\nRenglones: " + proyecto.piezas.size()
                + "\nMateriales nuevos creados: " + nuevosMateriales
                + "\n\nSeleccione cada material, marque sus formatos y optimice. "
                + "La ejecucion automatica del proyecto completo esta pendiente.";
            // Conflicting materials are listed so the user knows the local catalog values are
            // used.
            if (!conflictosMaterial.isEmpty()) {
                resumen += "\n\nATENCION: diferencias tecnicas con el catalogo para: "
                    + conflictosMaterial + ". No se reemplazo ningun archivo .mat; "
                    + "el trabajo usa las propiedades vigentes del catalogo local.";
            }
            Alert ok = new Alert(Alert.AlertType.INFORMATION, resumen, ButtonType.OK);
            ok.showAndWait();
        } catch (Exception e) {
            alert("No se pudo importar proyecto: " + e.getMessage());
        }
    }

    /** Abre la pantalla de importacion de datos. */
    private void abrirImportacion() {
        // The form receives the catalog and calls aplicarProyecto with the project it reads.
        ImportarDatosForm.mostrar(materialSelector.getScene().getWindow(),
            materialManager, this::aplicarProyecto);
    }

    /** Aplica el kerf y la rotacion predeterminados del material. */
    private void aplicarMaterialPredeterminado(Material material) {
        // Null is ignored, so clearing the selection keeps the current kerf.
        if (material == null) return;
        saw.setText(Double.toString(material.kerfMm));
        for (PiezaDef pieza : rows) {
            // Rotation is only switched off, never on: a material that forbids rotation or has
            // grain clears the flag on every visible piece.
            if (!material.permiteRotacion || material.tieneVeta) pieza.setRotar(false);
        }
        piezasTable.refresh();
        // Los formatos de un material pueden ser distintos: recargar la tabla.
        recargarFormatos(null);
    }

    /**
     * Enables the fields and columns of the current space. Height, cut level, options and
     * direction apply only in 2D; the angle columns apply only in 1D. Called from createView once
     * the columns exist.
     */
    private void updateMode() {
        boolean two = is2d();
        h.setDisable(!two);
        hLabel.setDisable(!two);
        maxLevel.setDisable(!two);
        layoutMin.setDisable(!two);
        rotationMin.setDisable(!two);
        firstCutDirection.setDisable(!two);
        if (heightColumn != null) heightColumn.setVisible(two);
        if (widthColumn != null) widthColumn.setText(two ? "Ancho" : "Long.");
        // 1D y 2D son conjuntos de datos distintos: al cambiar de modo cambia
        // el stock (barras 1D / placas 2D). Recargar la tabla de formatos.
        recargarFormatos(null);
        // La rotacion solo se muestra en 2D; los angulos, solo en 1D.
        if (rotationColumn != null) rotationColumn.setVisible(two);
        if (angleStartColumn != null) angleStartColumn.setVisible(!two);
        if (angleEndColumn != null) angleEndColumn.setVisible(!two);
    }

    /**
     * Shows only the part after the last '/': "P7/ITEM-3" shows "ITEM-3", and ids without '/' are
     * shown whole.
     */
    private static String codigoVisible(String codigo) {
        if (codigo == null) return "";
        int posicion = codigo.lastIndexOf('/');
        return posicion >= 0 ? codigo.substring(posicion + 1) : codigo;
    }

    /**
     * Applies an edited visible code to a full id. Blank input keeps the original, input
     * containing '/' replaces the whole id, and otherwise the original prefix is kept, so
     * "P7/ITEM-3" edited to "ITEM-9" becomes "P7/ITEM-9".
     */
    private static String sustituirCodigo(String original, String entrada) {
        String nuevo = entrada == null ? "" : entrada.trim();
        if (nuevo.isEmpty()) return original;
        if (nuevo.indexOf('/') >= 0) return nuevo;
        int posicion = original == null ? -1 : original.lastIndexOf('/');
        return posicion >= 0 ? original.substring(0, posicion + 1) + nuevo : nuevo;
    }

    /**
     * Visible columns except color, in table order. In 2D these are code, width, height, quantity
     * and rotation; in 1D, code, length, quantity and the two angles. Keyboard entry moves along
     * this list.
     */
    private List<TableColumn<PiezaDef, ?>> columnasIngreso() {
        List<TableColumn<PiezaDef, ?>> columnas = new ArrayList<>();
        for (TableColumn<PiezaDef, ?> columna : piezasTable.getColumns()) {
            if (columna.isVisible() && columna != colorColumn) columnas.add(columna);
        }
        return columnas;
    }

    /**
     * Builds the row appended when entry runs past the last row. A trailing number is incremented
     * with its zero padding kept, skipping ids in use for up to 10000 tries: "A-009" gives
     * "A-010", or "A-011" if that exists. Without a number, or if it overflows a long, the id
     * becomes the next free ITEM-n.
     */
    private PiezaDef duplicarParaIngreso(PiezaDef original) {
        String id = null;
        String origen = original.getId();
        if (origen != null) {
            Matcher m = Pattern.compile("^(.*?)(\\d+)$").matcher(origen);
            if (m.matches()) {
                try {
                    long numero = Long.parseLong(m.group(2));
                    String prefijo = m.group(1);
                    int anchoNumero = m.group(2).length();
                    for (int i = 0; i < 10000 && numero < Long.MAX_VALUE; i++) {
                        numero++;
                        String candidato = prefijo + String.format(Locale.ROOT,
                            "%0" + anchoNumero + "d", numero);
                        if (!existePieza(candidato)) { id = candidato; break; }
                    }
                } catch (NumberFormatException ignorado) { }
            }
        }
        if (id == null) {
            do { id = "ITEM-" + serial++; } while (existePieza(id));
        }
        // Sizes, quantity, rotation and angles are copied, and the color follows the new position.
        PiezaDef copia = new PiezaDef(id, original.getAncho(), original.getAlto(),
            original.getCantidad(), original.isRotar(), paleta.color(rows.size()));
        copia.anguloInicioProperty().set(original.anguloInicioProperty().get());
        copia.anguloFinProperty().set(original.anguloFinProperty().get());
        return copia;
    }

    /**
     * Exact, case-sensitive match over the visible rows only.
     */
    private boolean existePieza(String id) {
        for (PiezaDef pieza : rows) if (pieza.getId().equals(id)) return true;
        return false;
    }

    /**
     * Finds the rendered row cell. The row counts as visible only with 24 px spare below the
     * table's top and 12 px above its bottom. An unrendered row is not visible, which makes the
     * caller scroll; with no scene, there is nothing to scroll.
     */
    private boolean filaIngresoVisible(int fila) {
        if (piezasTable.getScene() == null) return true;
        Bounds tabla = piezasTable.localToScene(piezasTable.getBoundsInLocal());
        for (Node nodo : piezasTable.lookupAll(".table-row-cell")) {
            if (!(nodo instanceof TableRow<?> celda)) continue;
            if (celda.getIndex() != fila || celda.isEmpty() || !celda.isVisible()) continue;
            Bounds area = celda.localToScene(celda.getBoundsInLocal());
            return area.getMinY() >= tabla.getMinY() + 24
                && area.getMaxY() <= tabla.getMaxY() - 12;
        }
        return false;
    }

    /**
     * Same test for a cell horizontally, with 16 px kept free at the right edge.
     */
    private boolean columnaIngresoVisible(int fila, TableColumn<PiezaDef, ?> columna) {
        if (piezasTable.getScene() == null) return true;
        Bounds tabla = piezasTable.localToScene(piezasTable.getBoundsInLocal());
        for (Node nodo : piezasTable.lookupAll(".table-cell")) {
            if (!(nodo instanceof TableCell<?, ?> celda)) continue;
            if (celda.getIndex() != fila || celda.getTableColumn() != columna
                    || !celda.isVisible()) continue;
            Bounds area = celda.localToScene(celda.getBoundsInLocal());
            return area.getMinX() >= tabla.getMinX()
                && area.getMaxX() <= tabla.getMaxX() - 16;
        }
        return false;
    }

    /**
     * Acts only when the table is still editing this cell. Focusing and selecting the editor's
     * text lets typing replace the old value.
     */
    private void activarTextoIngreso(int fila, TableColumn<PiezaDef, ?> columna) {
        TablePosition activo = piezasTable.getEditingCell();
        if (activo == null || activo.getRow() != fila || activo.getTableColumn() != columna) return;
        for (Node nodo : piezasTable.lookupAll(".table-cell")) {
            if (!(nodo instanceof TableCell<?, ?> celda)) continue;
            if (celda.getIndex() != fila || celda.getTableColumn() != columna
                    || !celda.isEditing()
                    || !(celda.getGraphic() instanceof TextField campo)) continue;
            if (campo.getScene() != null) { campo.requestFocus(); campo.selectAll(); }
            return;
        }
    }

    /**
     * Moves keyboard entry to a cell. It runs later so the current key or mouse event finishes
     * first, then rechecks that the row still exists and the column is shown.
     */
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
            // Rotation has no text editor, so editing is cancelled and focus is set again on the
            // next pulse, after the cancel has taken effect.
            if (column == rotationColumn) {
                piezasTable.edit(-1, null);
                Platform.runLater(() -> {
                    piezasTable.getSelectionModel().clearAndSelect(row, column);
                    piezasTable.getFocusModel().focus(row, column);
                    piezasTable.requestFocus();
                });
            } else {
                // Editing may not start at once while the cell is being created or scrolled into
                // view. It is retried on the next pulse, and the text is selected then and once
                // more a pulse later.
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

    /**
     * Space on the rotation column. Does nothing in 1D, for a bad row, or when the material
     * forbids rotation or has grain.
     */
    private void alternarGiro(int row) {
        if (!espacio2D() || row < 0 || row >= rows.size())
            return;
        PiezaDef pieza = rows.get(row);
        Material sel = materialSelector.getValue();
        if (sel != null && (!sel.permiteRotacion || sel.tieneVeta))
            return;
        pieza.setRotar(!pieza.isRotar());
    }

    /**
     * Enter or Tab moves to the next input column, or back with Shift. Past the last column it
     * goes to the first column of the next row, appending a copy of the current row if it was the
     * last. Back from the first column it goes to the previous row's last column, and stops at row
     * 0.
     */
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
                // With an imported project, the appended row is also copied into the current
                // material's stored list.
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

    /**
     * Arrow keys move one cell without wrapping; a move off the table is ignored.
     */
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

    /**
     * Runs the pending commit of the cell being edited, if any. The callback clears itself once it
     * has run.
     */
    private void finalizarIngreso() {
        Runnable pendiente = finalizarIngresoPendiente;
        if (pendiente != null)
            pendiente.run();
    }

    /**
     * Builds an editable text cell: interpretar parses the text, valido accepts the value, and
     * guardar writes it to the piece. startEdit registers this cell's commit as the pending one.
     * Enter, Tab, arrows, focus loss and outside clicks all commit a valid value; an invalid one
     * keeps editing with a red border.
     */
    private <T> TableCell<PiezaDef, T> celdaIngreso(Function<String, T> interpretar, Predicate<T> valido,
                                                    BiConsumer<PiezaDef, T> guardar) {
        return new TableCell<>() {
            // Created on the first edit and reused, so its handlers are installed only once.
            private TextField campo;
            // Set once the edit is committed or dropped, so the focus loss that follows does not
            // commit again.
            private boolean terminando;
            // The piece being edited, fixed at startEdit. Cells are reused for other rows, so
            // values are saved to this piece, not to whatever the cell shows later.
            private PiezaDef filaEditada;
            // A single primary click on a filled cell that is not editing opens its editor at
            // once, with no prior selection needed.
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
            // Pending commit used by finalizarIngreso: it saves a valid value and otherwise drops
            // the edit.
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
                // The base class can refuse to edit, for example when the table is not editable;
                // then nothing is registered.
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
                            // Shift with Enter or Tab on the first cell of the first row has
                            // nowhere to go, so the field stays active.
                            if (evento.isShiftDown() && fila == 0 && !campos.isEmpty()
                                    && columna == campos.get(0)) {
                                campo.requestFocus();
                                campo.selectAll();
                                return;
                            }
                            // Moves only after a successful commit; an invalid value keeps the
                            // cursor here.
                            if (confirmar())
                                avanzarIngreso(fila, columna, evento.isShiftDown());
                        } else if (evento.getCode() == KeyCode.LEFT || evento.getCode() == KeyCode.RIGHT
                                || evento.getCode() == KeyCode.UP || evento.getCode() == KeyCode.DOWN) {
                            evento.consume();
                            int fila = getIndex();
                            TableColumn<PiezaDef, ?> columna = getTableColumn();
                            List<TableColumn<PiezaDef, ?>> campos = columnasIngreso();
                            int columnaIndice = campos.indexOf(columna);
                            // An arrow that would leave the table, such as Up on row 0 or Right on
                            // the last column, keeps editing the same cell.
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
                    // Losing focus during an edit commits a valid value or drops an invalid one.
                    campo.focusedProperty().addListener((observable, anterior, enfocado) -> {
                        if (!enfocado && isEditing() && !terminando)
                            if (!confirmar()) descartar();
                    });
                }
                // Clears any red border left by an earlier invalid entry.
                campo.setStyle("-fx-padding: 2 3 2 3;");
                campo.setText(getItem() == null ? "" : getItem().toString());
                setText(null);
                setGraphic(campo);
                // The field is not in the scene yet, so focus and selection wait for the next
                // pulse.
                Platform.runLater(() -> {
                    if (isEditing()) {
                        campo.requestFocus();
                        campo.selectAll();
                    }
                });
            }

            // Returns null when the row was removed meanwhile, when the text does not parse, or
            // when valido rejects it. For the code column the full id is built first; ids
            // containing '|', the field separator of request lines, or equal to another piece's id
            // are refused.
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

            // Clears the pending callback only if it is this cell's, so a newer edit in another
            // cell keeps its own.
            private void liberarIngreso() {
                if (finalizarIngresoPendiente == cierrePendiente) {
                    finalizarIngresoPendiente = null;
                }
            }

            // Commits in this order: mark finished, drop the pending callback, write through
            // guardar, then end the table edit. Focus events raised by leaving edit mode therefore
            // find the cell already finished. Returns false when nothing was saved.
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

            // Drops the edit and shows the stored value again.
            private void descartar() {
                terminando = true;
                liberarIngreso();
                filaEditada = null;
                super.cancelEdit();
                setText(getItem() == null ? null : getItem().toString());
                setGraphic(null);
            }

            // The table also cancels edits on its own, for example when scrolling or focusing
            // elsewhere. A valid value typed so far is still saved before the edit is dropped.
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

            // While editing, the field stays in place even when the table refreshes the cell.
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

    /**
     * Configures the pieces table. The mouse filter is installed on whichever scene holds the
     * table, and the key filter handles navigation when no cell is being edited.
     */
    private void setupTable() {
        piezasTable.setEditable(true);
        piezasTable.setItems(rows);
        filtroIngreso = evento -> onPresionRaton(evento);
        piezasTable.sceneProperty()
                .addListener((observable, anterior, escena) -> onEscenaCambiada(observable, anterior, escena));
        piezasTable.getSelectionModel().setCellSelectionEnabled(true);
        // Unconstrained resizing lets the extra columns scroll sideways instead of shrinking.
        piezasTable.setColumnResizePolicy(TableView.UNCONSTRAINED_RESIZE_POLICY);
        piezasTable.addEventFilter(KeyEvent.KEY_PRESSED, evento -> onTeclaPiezas(evento));

        // ── Columna 1: color ──────────────────────────────────────────────
        TableColumn<PiezaDef, Color> colorCol = new TableColumn<>("Color");
        colorColumn = colorCol;
        colorCol.setPrefWidth(49);
        colorCol.setMinWidth(47);
        colorCol.setCellValueFactory(c -> valorColor(c));
        colorCol.setCellFactory(c -> createColorCell(c));

        // ── Columna 2: código de pieza ────────────────────────────────────
        TableColumn<PiezaDef, String> codigoCol = new TableColumn<>("Código de pieza");
        codigoColumn = codigoCol;
        codigoCol.setPrefWidth(142);
        codigoCol.setMinWidth(120);
        codigoCol.setCellValueFactory(c -> valorCodigo(c));
        codigoCol.setCellFactory(c -> createIdCell(c));
        codigoCol.setOnEditCommit(evento -> onIdEdit(evento));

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
        qtyCol.setCellFactory(c -> createQuantityCell(c));
        qtyCol.setOnEditCommit(c -> onQuantityEdit(c));

        // Giro y ángulos.
        rotationColumn = new TableColumn<>("Girar");
        rotationColumn.setPrefWidth(50);
        rotationColumn.setMinWidth(46);
        rotationColumn.setCellValueFactory(c -> valorRotar(c));
        rotationColumn.setCellFactory(c -> createRotationCell(c));
        angleStartColumn = numberColumn("Áng. inicial", PiezaDef::anguloInicioProperty);
        angleEndColumn = numberColumn("Áng. final", PiezaDef::anguloFinProperty);
        angleStartColumn.setPrefWidth(82);
        angleEndColumn.setPrefWidth(82);

        piezasTable.getColumns().addAll(colorCol, codigoCol, widthColumn, heightColumn, qtyCol, rotationColumn,
                angleStartColumn, angleEndColumn);
        // Selecting a row highlights that piece in the editor.
        piezasTable.getSelectionModel().selectedItemProperty()
                .addListener((obs, old, nuevo) -> onSeleccionPieza(obs, old, nuevo));

        // Cada vez que se selecciona una pieza en el editor,
        // seleccionarla también en la tabla.
        editor.setOnPieceSelected(id -> {
            // Selects the first row with the same id; an unknown id leaves the selection as it is.
            for (PiezaDef p : rows) {
                if (p.getId().equals(id)) {
                    piezasTable.getSelectionModel().select(p);
                    piezasTable.scrollTo(p);
                    break;
                }
            }
        });
    }

    /**
     * Shared factory for width, height and angle columns. The commit handler does nothing because
     * the cell saves through the getter itself.
     */
    private TableColumn<PiezaDef, Double> numberColumn(String name, DoubleProp prop) {
        TableColumn<PiezaDef, Double> col = new TableColumn<>(name);
        col.setPrefWidth(70);
        col.setCellValueFactory(c -> valorNumero(prop, c));
        col.setCellFactory(c -> createNumberCell(name, prop, c));
        col.setOnEditCommit(c -> onNumeroEditado(c));
        return col;
    }

    /**
     * Palette button and label for the pieces section; the label shows the palette type.
     */
    private HBox crearSelectorPaleta() {
        etiquetaPaleta = new Label(paleta.tipo());
        etiquetaPaleta.setStyle("-fx-text-fill: #194C7E; -fx-font-weight: bold;");
        Button boton = new Button("Paleta de colores...");
        decorar(boton, "settings", "");
        boton.setOnAction(evento -> onConfigurarPaleta(evento));
        HBox caja = new HBox(8, boton, etiquetaPaleta);
        caja.setAlignment(Pos.CENTER_LEFT);
        return caja;
    }

    /**
     * Shows the palette dialog. The preview has 8 swatches for the monochrome type and 48 for the
     * others, and nothing is applied until OK.
     */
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
        tipo.valueProperty().addListener((o, a, n) -> onPaletaTexto(actualizar, o, a, n));
        base.valueProperty().addListener((o, a, n) -> onPaletaColor(actualizar, o, a, n));
        intensidad.valueProperty().addListener((o, a, n) -> onPaletaNumero(actualizar, o, a, n));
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
        // Cancel or closing returns before the palette is configured, so nothing changes.
        if (dialogo.showAndWait().filter(ButtonType.OK::equals).isEmpty()) return;
        // Scope index 0 changes only the palette, so only new rows use it. Index 1 recolors
        // visible rows not colored by hand, and index 2 recolors all visible rows after a further
        // confirmation.
        int modo = alcance.getSelectionModel().getSelectedIndex();
        if (modo == 2 && !rows.isEmpty() && !confirmar("Cambiar todos los colores",
                "Se reemplazarán también los colores manuales de las piezas visibles. ¿Continuar?")) return;
        paleta.configurar(tipo.getValue(), base.getValue(), intensidad.getValue());
        etiquetaPaleta.setText(paleta.tipo());
        if (modo > 0) {
            // Color i goes to row i, and every recolored piece loses its manual flag.
            for (int i = 0; i < rows.size(); i++) {
                PiezaDef pieza = rows.get(i);
                if (modo == 1 && coloresManuales.contains(pieza)) continue;
                pieza.setColor(paleta.color(i));
                coloresManuales.remove(pieza);
            }
            updateEditorColors();
        }
    }

    /**
     * Sends id-to-color pairs of the visible rows to the editor; for repeated ids the later row
     * wins. Call it after any change of ids, colors or rows.
     */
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

    /**
     * Used for the cut level. A NumberFormatException reaches the catch in construirSolicitud and
     * is reported as an input error.
     */
    private static int readInt(TextField field) {
        return Integer.parseInt(field.getText().trim());
    }


    /**
     * Builds the request lines for either engine path. The material is reread from the catalog so
     * edits there take effect. The lines are MODE and SAW, the 2D analysis and trim fields, one
     * STOCK line per ticked format, the options, direction and engine keys, and one P line per
     * piece. Any problem raises IllegalArgumentException with a readable message.
     */
    private List<String> construirSolicitud() {
        finalizarIngreso();
        try {
            // A license failure is raised outside the try below, so its message is not prefixed as
            // an input error.
            licenciaActual();
        } catch (Exception invalida) {
            throw new IllegalStateException("Licencia OptiPlac NT no valida: "
                    + invalida.getMessage() + ". Abra Licencia para registrar este equipo.",
                    invalida);
        }
        // Nexus-only mode may have been turned on since the combo was filled; resynchronising
        // switches the engine to Nexus first.
        if (soloNexus() && !MOTOR_NEXUS.equals(engine.getValue())) {
            actualizarMotoresDisponibles();
        }
        boolean dosD = is2d();
        List<String> lineas = new ArrayList<>();

        try {
            Material material = materialSelector.getValue();
            if (material == null) {
                throw new Exception("Seleccione un material.");
            }

            // A new manager reads the current file rather than the cached one.
            MaterialManager gestor = new MaterialManager(
                    rutaMaterialesActiva()
            );

            Material matActual = gestor.leer(material.codigo);

            if (matActual == null) {
                throw new java.io.IOException(
                        "Material no encontrado: "
                                + material.codigo
                );
            }

            if (!matActual.activo) {
                throw new Exception(
                        "El material esta inactivo: "
                                + matActual.codigo
                );
            }

            matActual.validar();

            // The kerf comes from the catalog, and the read-only saw field is updated to match.
            double sierraMm = matActual.kerfMm;

            if (sierraMm < 0) {
                throw new Exception("Ancho de corte invalido");
            }
            saw.setText(Double.toString(sierraMm));
            boolean cargaAnterior = cargandoProyecto;
            cargandoProyecto = true;
            // The fresh material object replaces the old one under the loading flag, so the rows
            // are not swapped; the cached manager is replaced as well.
            try {
                materialSelector.setValue(matActual);
                materialManager = gestor;
            } finally {
                cargandoProyecto = cargaAnterior;
            }
            piezasTable.refresh();
            // Warns when the catalog changed since the material was selected.
            avisarCambioFabricacion(material, matActual);

            lineas.add("MODE=" + (dosD ? "2D" : "1D"));
            lineas.add("SAW=" + sierraMm);

            if (dosD) {
                lineas.add("ANALYSIS_MATERIAL_CODE="
                        + matActual.codigo);
                lineas.add("ANALYSIS_MATERIAL_DESCRIPTION="
                        + matActual.descripcion
                        .replace('\r', ' ')
                        .replace('\n', ' '));
                lineas.add("ANALYSIS_THICKNESS="
                        + matActual.espesorMm);
                lineas.add("ANALYSIS_ROTATION="
                        + (matActual.permiteRotacion ? "1" : "0"));
                lineas.add("ANALYSIS_GRAIN="
                        + (matActual.tieneVeta ? "1" : "0"));
            }

            if (dosD) {
                lineas.add("TRIM_LEFT="
                        + matActual.margenIzquierdoMm);
                lineas.add("TRIM_RIGHT="
                        + matActual.margenDerechoMm);
                lineas.add("TRIM_TOP="
                        + matActual.margenSuperiorMm);
                lineas.add("TRIM_BOTTOM="
                        + matActual.margenInferiorMm);
                lineas.add("WASTE_SIZE_MIN="
                        + matActual.desperdicioMinimoMm);

                lineas.add("REMNANT_ENABLE="
                        + (matActual.generarRetazos ? 1 : 0));
                lineas.add("REMNANT_MIN_WIDTH="
                        + matActual.retazoAnchoMinimoMm);
                lineas.add("REMNANT_MIN_LENGTH="
                        + matActual.retazoLargoMinimoMm);
                lineas.add("REMNANT_MIN_AREA_M2="
                        + matActual.retazoAreaMinimaM2);
            } else if (matActual.margenIzquierdoMm > 0 || matActual.margenDerechoMm > 0 || matActual.margenSuperiorMm > 0 || matActual.margenInferiorMm > 0 || matActual.desperdicioMinimoMm > 0) {
                throw new Exception("Margenes y desperdicio minimo del material solo se admiten en 2D.");
            }


            if (formatosElegidos.isEmpty()) {
                throw new Exception(
                        "No hay formatos para este material. Registra uno primero.");
            }

            int totalPiezas = 0;

            // Every quantity must be positive, and the total must fit in an int; quantities 8, 6
            // and 10 give 24.
            for (PiezaDef p : rows) {
                if (p.getCantidad() > 0 && totalPiezas <= Integer.MAX_VALUE
                        - p.getCantidad()) {
                    totalPiezas += p.getCantidad();
                } else {
                    throw new Exception(
                            "Cantidad de piezas invalida");
                }
            }

            int formatosAgregados = 0;

            for (FormatoElegido elegido : formatosElegidos) {
                if (!elegido.marcado.get()) {
                    continue;
                }

                formatosAgregados++;

                Formato f = elegido.formato;

                // Without a limit, the format offers as many sheets as there are pieces, at least
                // one: 24 pieces give 24 sheets.
                int cantidad = elegido.sinLimite.get()
                        ? Math.max(1, totalPiezas)
                        : elegido.cantidad.get();

                if (cantidad <= 0) {
                    throw new Exception(
                            "Cantidad invalida para formato "
                                    + f.codigo);
                }

                if (f.anchoMm <= 0
                        || (dosD && f.largoMm <= 0)) {
                    throw new Exception(
                            "Dimensiones invalidas para formato "
                                    + f.codigo);
                }

                // STOCK|code|width|length|quantity|0, with length 0 for bars.
                lineas.add("STOCK|"
                        + f.codigo
                        + "|" + f.anchoMm
                        + "|" + (dosD ? f.largoMm : 0)
                        + "|" + cantidad
                        + "|" + 0);
            }

            if (formatosAgregados == 0) {
                throw new Exception(
                        "Marca al menos un formato antes de optimizar.");
            }

            lineas.add("LAYOUT_MIN="
                    + (layoutMin.isSelected() ? 1 : 0));
            lineas.add("ROTATION_MIN="
                    + (rotationMin.isSelected() ? 1 : 0));

            if (dosD) {
                String direccion = firstCutDirection.getValue();
                // Maps the label to an engine keyword. For Optron engines, flexible gives SHORT
                // and short gives SHORT_PRODUCTIVE; for external engines, short gives SHORT. Long
                // always gives LONG. Automatic, or flexible with an external engine, gives AUTO.
                String direccionNucleo = PRIMER_CORTE_FLEXIBLE.equals(direccion)
                        && esOptron(engine.getValue()) ? "SHORT" : PRIMER_CORTE_LADO_CORTO.equals(direccion)
                        ? (esOptron(engine.getValue()) ? "SHORT_PRODUCTIVE" : "SHORT")
                        : PRIMER_CORTE_LADO_LARGO.equals(direccion) ? "LONG" : "AUTO";
                lineas.add("CUT_DIRECTION=" + direccionNucleo);
            }
            // At most one OPTRON_ENGINE line is added because the names are distinct; Intercambio
            // sends none.
            if (dosD && MOTOR_PATTERN.equals(engine.getValue())) {
                lineas.add("OPTRON_ENGINE=PATTERN");
            }
            if (dosD && MOTOR_NEXUS.equals(engine.getValue())) {
                lineas.add("OPTRON_ENGINE=NEXUS");
            }
            if (dosD && MOTOR_HYBRID.equals(engine.getValue())) {
                lineas.add("OPTRON_ENGINE=HYBRID");
            }
            if (dosD && MOTOR_CG.equals(engine.getValue())) {
                lineas.add("OPTRON_ENGINE=COLUMN_GENERATION");
            }
            if (dosD && MOTOR_BB.equals(engine.getValue())) {
                lineas.add("OPTRON_ENGINE=BRANCH_BOUND");
            }
            if (dosD && MOTOR_BEAM.equals(engine.getValue())) {
                lineas.add("OPTRON_ENGINE=BEAM");
            }
            if (dosD && MOTOR_ARBOLES.equals(engine.getValue())) {
                lineas.add("OPTRON_ENGINE=ARBOLES");
            }
            // LNS engines send both the engine key and the variant letter.
            if (dosD && varianteLNS(engine.getValue()) != null) {
                lineas.add("OPTRON_ENGINE=LNS_" + varianteLNS(engine.getValue()));
                lineas.add("OPTRON_LNS_VARIANT=" + varianteLNS(engine.getValue()));
            }
            if (dosD && esOptron(engine.getValue())) {
                lineas.add("OPTRON_ADAPTIVE=1");
            }
            // Final compaction settings come from the preferences of the Optron config dialog. The
            // sheet and try counts are sent only when compaction is on.
            if (dosD && esOptron(engine.getValue())) {
                boolean finalCompacto = preferencias.getBoolean("optron.finalCompact", false);
                lineas.add("OPTRON_FINAL_COMPACT=" + (finalCompacto ? 1 : 0));
                if (finalCompacto) {
                    lineas.add("OPTRON_FINAL_COMPACT_SHEETS="
                            + preferencias.getInt("optron.finalCompactSheets", 0));
                    lineas.add("OPTRON_FINAL_COMPACT_TRIES="
                            + preferencias.getInt("optron.finalCompactTries", 64));
                }
            }
            if (dosD && !maxLevel.getText().trim().isEmpty()) {
                lineas.add("MAX_CUT_LEVEL=" + readInt(maxLevel));
            }

            if (rows.isEmpty()) {
                throw new Exception(
                        "Agrega al menos una pieza");
            }

            // Ids are trimmed and must be non-empty, unique and free of '|', which separates
            // fields in these lines.
            Set<String> ids = new HashSet<>();

            for (PiezaDef p : rows) {
                String id = p.getId().trim();

                if (id.isEmpty()
                        || id.contains("|")
                        || !ids.add(id)) {
                    throw new Exception(
                            "ID vacío, duplicado o con carácter |: "
                                    + id);
                }

                double ancho = p.getAncho();
                double alto = dosD ? p.getAlto() : 0;

                int cantidadPieza = p.getCantidad();

                if (ancho <= 0
                        || (dosD && alto <= 0)
                        || cantidadPieza <= 0) {
                    throw new Exception(
                            "Medidas de pieza inválidas");
                }

                if (dosD) {
                    // A piece rotates only if its own flag, the material's permission and the
                    // absence of grain all allow it.
                    boolean rotar = p.isRotar()
                            && matActual.permiteRotacion
                            && !matActual.tieneVeta;

                    // 2D piece line: P|width|height|quantity|rotate|id.
                    lineas.add("P|"
                            + ancho
                            + "|" + alto
                            + "|" + cantidadPieza
                            + "|" + (rotar ? 1 : 0)
                            + "|" + id);
                } else {
                    // 1D piece line: P|length|quantity|start angle|end angle|id.
                    lineas.add("P|"
                            + ancho
                            + "|" + cantidadPieza
                            + "|" + p.getAnguloInicio()
                            + "|" + p.getAnguloFin()
                            + "|" + id);

                }
            }


            return lineas;

        } catch (Exception ex) {
            throw new IllegalArgumentException(
                    "Revisa las medidas: "
                            + ex.getMessage(),
                    ex);
        }
    }


    /**
     * Throws when the stored license is missing or invalid.
     */
    private static BranchBoundEngine.License licenciaActual() throws Exception {
        return BranchBoundEngine.validarLicencia(BranchBoundEngine.leerLicencia());
    }

    /**
     * A valid license passes. Otherwise the license dialog decides, and the caller goes on only if
     * it returns true.
     */
    private static boolean exigirLicencia(Window owner) {
        try {
            licenciaActual();
            return true;
        } catch (Exception licenciaInvalida) {
            return OptiLicenciaDialog.mostrar(owner);
        }
    }

    /**
     * Worker and attempt counts are read from preferences set in the Optron dialog.
     */
    private int optronWorkers() {
        return OptronConfigDialog.trabajadores(preferencias);
    }

    private int optronAttempts() {
        return OptronConfigDialog.intentos(preferencias);
    }

    /**
     * After the dialog, the 2D engine list is refreshed, since Nexus-only mode may have changed.
     */
    private void configurarOptron(Window owner) {
        OptronConfigDialog.mostrar(owner, preferencias, engine.getValue(), espacio2D());
        if (espacio2D()) {
            actualizarMotoresDisponibles();
        }
    }

    /**
     * Runs an in-process Optron solve on a daemon thread behind a modal progress window. Solver
     * callbacks arrive on the worker thread and only store values in atomics; a 200 ms timeline
     * copies them to the labels on the FX thread. Material, workers, iterations, engine and
     * summary are captured now, so the benchmark data match this run even if the UI changes
     * meanwhile.
     */
    private void ejecutarOptron() {

        boolean dosD = espacio2D();
        List<String> solicitud;

        try {
            // Input errors are reported before any window opens.
            solicitud =
                    construirSolicitud();
        } catch (Exception ex) {
            alert(ex.getMessage());

            return;
        }
        Material materialActivo = materialSelector.getValue();
        int trabajadores =
                optronWorkers();
        int iteraciones =
                optronAttempts();
        String motorOptron = engine.getValue();
        String proyectoActivo = resumenProyecto.getText();

        Stage avance =
                new Stage();
        Window owner = materialSelector.getScene() == null
                ? null
                : materialSelector.getScene().getWindow();
        if (owner != null) {
            avance.initOwner(owner);
        }

        avance.initModality(
                javafx.stage.Modality.APPLICATION_MODAL
        );

        avance.setTitle(engine.getValue()
                + " - Optimizaci"
                + "\u00f3n "
                + (dosD
                ? "2D"
                : "1D"));
        avance.setResizable(false);

        // Polled by the solver through cancelado::get. It is set by Cancel or by closing the
        // window.
        AtomicBoolean cancelado =
                new AtomicBoolean(false);

        // Returned by stopAfterBest, asking the solver to end with its best result so far.
        AtomicBoolean usarMejorResultado =
                new AtomicBoolean(false);

        // Mirrors the finalizado flag of the last update. The use-best button is enabled only
        // while it is true.
        AtomicBoolean finDisponible =
                new AtomicBoolean(false);
        // The latest pending label update. A newer one replaces an older one not yet run, so the
        // UI shows only the most recent state.
        AtomicReference<Runnable> actualizacion =
                new AtomicReference<>();

        Label estado =
                new Label(
                        "Preparando datos...");
        // Nexus is detected from the request itself, so the extra line matches what was actually
        // sent.
        boolean nexusActivo =
                solicitud.contains(
                        "OPTRON_ENGINE=NEXUS");

        Label avanceNexus =
                new Label(
                        "Nexus: 0/"
                                + NexusSolver.PLANNED_RUNS
                                + " estrategias evaluadas");

        avanceNexus.setWrapText(true);

        avanceNexus.setStyle(
                "-fx-text-fill: #194C7E; -fx-font-weight: bold;");

        // Latest Nexus progress text, written by the worker and shown by the timeline.
        AtomicReference<String> ultimaEstrategiaNexus = new AtomicReference<>("");

        LinkedHashSet<String> estrategiasNexusEvaluadas = new LinkedHashSet<>();
        Label tiempoTranscurrido =
                new Label(
                        "Tiempo transcurrido: 0 s");

        Label eta =
                new Label(
                        "Tiempo restante estimado: —");

        Label porcentaje =
                new Label("0%");

        Label progreso =
                new Label(
                        "Piezas optimizadas: —"
                );

        Label planchas =
                new Label(
                        (dosD
                                ? "Planchas"
                                : "Barras")
                                + ": —"
                );

        Label aprovechamiento =
                new Label(
                        "Aprovechamiento: —"
                );

        Label cortes =
                new Label(
                        "Cortes: —"
                );

        Label intentos =
                new Label(
                        "Intentos: —"
                );

        Label trabajadoresLabel =
                new Label(
                        "Trabajadores m\u00e1x.: "
                                + trabajadores
                );

        Label cpu =
                new Label(
                        "CPU proceso: —"
                );

        Label memoria =
                new Label(
                        "Heap Java: —"
                );
        // Latest attempts text and active worker count, both written by the worker.
        AtomicReference<String> mensajeIntentos =
                new AtomicReference<>("—");
        AtomicInteger trabajadoresActivos =
                new AtomicInteger(0);
        ProgressBar barra =
                new ProgressBar(0);

        barra.setMaxWidth(
                Double.MAX_VALUE
        );

        barra.setPrefHeight(24);

        barra.setStyle(
                "-fx-accent: #2585BC;"
        );

        HBox.setHgrow(
                barra,
                Priority.ALWAYS
        );

        Button cancelar =
                new Button("Cancelar");

        Button usarMejor =
                new Button(
                        "Usar mejor resultado");
        // Enabled by the timeline only when the solver reports a usable result.
        usarMejor.setDisable(true);

        cancelar.setOnAction(
                e -> onCancelarOptron(
                        cancelado, cancelar,
                        usarMejor, estado, e));

        usarMejor.setOnAction(
                e -> onFinalizarIntento(
                        usarMejorResultado, usarMejor,
                        estado, e));

        // Closing the window is treated as pressing Cancel.
        avance.setOnCloseRequest(
                e -> onCerrarVentana(cancelar, e)
        );

        Label titulo =
                new Label(
                        "OPTRON — OPTIMIZACIÓN EN PROCESO");

        titulo.setMaxWidth(
                Double.MAX_VALUE
        );

        titulo.setStyle(
                "-fx-background-color: #194C7E; " +
                        "-fx-text-fill: white; " +
                        "-fx-font-weight: bold; " +
                        "-fx-padding: 12;"
        );

        HBox acciones =
                new HBox(
                        10,
                        usarMejor,
                        cancelar
                );

        acciones.setAlignment(
                Pos.CENTER_RIGHT
        );

        GridPane indicadores =
                new GridPane();

        indicadores.setHgap(25);
        indicadores.setVgap(12);

        indicadores.add(
                tiempoTranscurrido,
                0,
                0
        );

        indicadores.add(
                eta,
                1,
                0
        );

        indicadores.add(
                aprovechamiento,
                0,
                1
        );

        indicadores.add(
                planchas,
                1,
                1
        );

        indicadores.add(
                progreso,
                0,
                2
        );

        // Cut counts apply only to sheets.
        if (dosD) {
            indicadores.add(
                    cortes,
                    1,
                    2
            );
        }

        indicadores.add(
                intentos,
                0,
                3
        );

        indicadores.add(
                trabajadoresLabel,
                1,
                3
        );

        indicadores.add(
                cpu,
                0,
                4
        );

        indicadores.add(
                memoria,
                1,
                4
        );

        VBox contenido =
                new VBox(
                        14,
                        titulo,
                        estado,
                        new HBox(
                                12,
                                barra,
                                porcentaje
                        ),
                        new Separator(),
                        indicadores,
                        new Separator(),
                        acciones
                );

        // The Nexus line sits right after the status label.
        if (nexusActivo) {
            contenido.getChildren()
                    .add(2, avanceNexus);
        }

        contenido.setPadding(
                new Insets(20)
        );

        avance.setResizable(true);
        // The Nexus layout needs a taller window.
        avance.setScene(new Scene(contenido, 680, nexusActivo ? 490 : 390));
        avance.setMinWidth(620);
        avance.setMinHeight(420);
        // Start time for the elapsed time, the ETA and the benchmark duration.
        long inicioNanos =
                System.nanoTime();

        OptronProgressListener progresoOptron =
                new OptronProgressListener() {

                    // Called on the worker for each Nexus strategy. Builds the "evaluated/planned
                    // | best | last" text for the timeline to show.
                    @Override
                    public void nexusCandidate(
                            String estrategia,
                            String mejorActual,
                            int evaluadas) {

                        estrategiasNexusEvaluadas.add(OptronNexusDialog.name(estrategia));
                        ultimaEstrategiaNexus.set(
                                evaluadas
                                        + "/"
                                        + NexusSolver.PLANNED_RUNS
                                        + " | Mejor provisional: "
                                        + OptronNexusDialog.name(mejorActual)
                                        + "\n"
                                        + "Última estrategia: "
                                        + OptronNexusDialog.name(estrategia));
                    }


                    // The solver polls this to stop early with its best result.
                    @Override
                    public boolean stopAfterBest() {
                        return usarMejorResultado.get();
                    }

                    // Stores text such as "phase: 3 / 10"; the best piece count is not shown.
                    @Override
                    public void attempts(
                            int completados,
                            int total,
                            String fase,
                            int mejorPiezas) {

                        mensajeIntentos.set(
                                fase + ": " + completados + " / " + total);
                    }

                    @Override
                    public void activeWorkers(int activos) {
                        trabajadoresActivos.set(activos);
                    }

                    // Called on the worker. Packs the values into one Runnable for the timeline to
                    // run, so no JavaFX node is touched off the FX thread.
                    @Override
                    public void update(
                            double avanceReal,
                            String mensaje,
                            int piezasColocadas,
                            int piezasTotales,
                            int planchasUsadas,
                            double aprovechamientoActual,
                            int cortesActuales,
                            boolean finalizado) {

                        finDisponible.set(finalizado);
                        actualizacion.set(() -> {

                            // The bar never goes back: a smaller progress than the one shown keeps
                            // the current value.
                            barra.setProgress(
                                    Math.max(
                                            barra.getProgress(),
                                            avanceReal));

                            porcentaje.setText(
                                    String.format(
                                            Locale.US,
                                            "%.0f%%",
                                            barra.getProgress() * 100));

                            // After cancel or use-best, the status keeps its own message.
                            if (!cancelado.get() && !usarMejorResultado.get()) {
                                estado.setText(mensaje);
                            }

                            progreso.setText(
                                    "Piezas optimizadas: "
                                            + piezasColocadas
                                            + " / "
                                            + piezasTotales);

                            planchas.setText(
                                    (dosD
                                            ? "Planchas: "
                                            : "Barras: ")
                                            + planchasUsadas);

                            aprovechamiento.setText(
                                    String.format(
                                            Locale.US,
                                            "Aprovechamiento: %.2f%%",
                                            aprovechamientoActual));

                            cortes.setText(
                                    "Cortes: "
                                            + cortesActuales);
                        });
                    }
                };

        // Every 200 ms the latest update is applied, and time, ETA, workers, memory and CPU are
        // refreshed.
        Timeline relojVista =
                new Timeline(
                        new KeyFrame(
                                Duration.millis(200),
                                e -> onProgresoOptron(
                                        actualizacion,
                                        nexusActivo,
                                        ultimaEstrategiaNexus,
                                        avanceNexus,
                                        intentos,
                                        mensajeIntentos,
                                        trabajadoresLabel,
                                        trabajadoresActivos,
                                        trabajadores,
                                        memoria,
                                        cpu,
                                        inicioNanos,
                                        tiempoTranscurrido,
                                        barra,
                                        eta,
                                        usarMejorResultado,
                                        cancelado,
                                        usarMejor,
                                        finDisponible,
                                        e)
                        )
                );

        relojVista.setCycleCount(
                Timeline.INDEFINITE
        );

        // 2D calls CuttingPlanner with the attempt count; 1D calls OptronSolver1D with at least 6
        // attempts.
        Task<List<String>> tarea =
                new Task<>() {

                    @Override
                    protected List<String> call()
                            throws Exception {

                        List<String> resultado =
                                dosD
                                        ? CuttingPlanner.solveWithAnalysis(
                                        solicitud,
                                        cancelado::get,
                                        iteraciones,
                                        trabajadores,
                                        progresoOptron)
                                        : OptronSolver1D.solveTimed(
                                        solicitud,
                                        cancelado::get,
                                        Math.max(6, iteraciones),
                                        trabajadores,
                                        progresoOptron);

                        // A cancelled solve throws, so the task fails and onOptronFallida reports
                        // the cancellation instead of showing partial lines.
                        if (cancelado.get()) {
                            throw new CancellationException();
                        }

                        // Each run stores its request and result in its own new folder under
                        // bridge/resultados, named with an Optron_2D_ or Optron_1D_ prefix and a
                        // unique suffix.
                        Path carpetaPadre =
                                Paths.get(
                                        "bridge",
                                        "resultados");

                        Files.createDirectories(
                                carpetaPadre);

                        Path carpetaRun =
                                Files.createTempDirectory(
                                        carpetaPadre,
                                        dosD
                                                ? "Optron_2D_"
                                                : "Optron_1D_");

                        Files.write(
                                carpetaRun.resolve(
                                        "solicitud.txt"),
                                solicitud,
                                StandardCharsets.UTF_8);

                        Files.write(
                                carpetaRun.resolve(
                                        "resultado.txt"),
                                resultado,
                                StandardCharsets.UTF_8);

                        // The folder path travels with the result lines as a CARPETA_RESULTADOS
                        // entry.
                        resultado.add(
                                "CARPETA_RESULTADOS|"
                                        + carpetaRun.toAbsolutePath());

                        return resultado;
                    }
                };

        // Shared cleanup for every ending: stops the timer, removes the close guard so the window
        // can close, hides it, and enables the run button again.
        Runnable restaurar =
                () -> {

                    relojVista.stop();

                    avance.setOnCloseRequest(
                            null);

                    avance.hide();

                    run.setDisable(false);
                };

        tarea.setOnSucceeded(
                e -> onOptronTerminada(
                        restaurar, cancelado,
                        solicitud, tarea,
                        motorOptron,
                        proyectoActivo,
                        materialActivo,
                        dosD,
                        iteraciones,
                        trabajadores,
                        inicioNanos, e));

        tarea.setOnFailed(
                e -> onOptronFallida(
                        restaurar,
                        cancelado,
                        tarea, e));

        tarea.setOnCancelled(
                e -> onTareaOptronTerminada(
                        restaurar, e)
        );

        // The run button stays disabled until restaurar, so a second run cannot start meanwhile.
        run.setDisable(true);

        avance.show();

        relojVista.play();

        Thread hilo =
                new Thread(
                        tarea,
                        dosD
                                ? "Optron-2D-Worker"
                                : "Optron-1D-Worker"
                );

        // A daemon thread does not keep the JVM alive if the application exits during a solve.
        hilo.setDaemon(true);

        hilo.start();
    }

    /**
     * Handler of the Optimizar button. After the license and engine checks, Optron engines go to
     * ejecutarOptron. Others run the external executable with the paths of a request file and a
     * result file as arguments, reading its output on a background task.
     */
    private void execute() {
        if (!exigirLicencia(materialSelector.getScene() == null ? null : materialSelector.getScene().getWindow())) return;
        if (soloNexus()) actualizarMotoresDisponibles();
        if (esOptron(engine.getValue())) { ejecutarOptron(); return; }
        File exeFile=new File(exe.getText().trim());
        // A missing executable is reported before anything is built.
        if(!exeFile.isFile()){alert("No se encuentra OPTron.exe en: "+exeFile);return;}
        List<String> requestLines;
        try{requestLines=construirSolicitud();}catch(Exception e){alert(e.getMessage());return;}
        Material materialActivo=materialSelector.getValue();
        String motorSeleccionado=engine.getValue();
        String proyectoActivo=resumenProyecto.getText();
        // Every external engine other than "Motor Old" is treated as reading a cancel file and
        // printing ACTIVIDAD progress lines.
        boolean motorActual = !"Motor Old".equals(motorSeleccionado);
        AtomicReference<Process> running=new AtomicReference<>();
        AtomicReference<Path> cancelFile=new AtomicReference<>();
        AtomicBoolean canceled=new AtomicBoolean(false);
        // Count of ACTIVIDAD lines read from the engine's output.
        AtomicInteger activitySignals=new AtomicInteger();
        // The time Cancel was pressed; the per-second tick uses it to force-kill the process after
        // 5 s.
        AtomicLong cancelRequestedAt=new AtomicLong(0);
        long startedNanos=System.nanoTime();
        Stage progressStage=new Stage();
        var owner=materialSelector.getScene()==null?null:materialSelector.getScene().getWindow();
        if(owner!=null)progressStage.initOwner(owner);
        // Unlike the Optron window, this one is not modal.
        progressStage.initModality(Modality.NONE);
        progressStage.setTitle("OptiPlac NT - Optimización en curso");
        progressStage.setResizable(false);
        ProgressIndicator spinner=new ProgressIndicator(-1.0);spinner.setPrefSize(55,55);
        Label activity=new Label(motorActual?"Iniciando motor CutGLib...":"Ejecutando motor Old (sin callback de actividad verificado)");
        Label elapsedTime=new Label("Tiempo transcurrido: 0 s");
        Label signalCount=new Label("Señales reales recibidas: 0");
        signalCount.setVisible(motorActual);
        signalCount.setManaged(motorActual);
        Button cancelButton=new Button("Cancelar optimización");
        cancelButton.setOnAction(ev -> onCancelarEjecucion(canceled,cancelRequestedAt,cancelButton,activity,cancelFile,motorActual,running,ev));
        progressStage.setOnCloseRequest(ev -> onCerrarVentana(cancelButton,ev));
	VBox progressLayout=new VBox(12,new HBox(15,spinner,new VBox(7, activity, elapsedTime, signalCount)),cancelButton);progressLayout.setPadding(new Insets(20));
        progressStage.setScene(new Scene(progressLayout,490,150));
        Timeline progressTimeline=new Timeline(new KeyFrame(Duration.seconds(1),ev -> onTickEjecucion(startedNanos,elapsedTime,canceled,cancelRequestedAt,running,ev)));
        progressTimeline.setCycleCount(Timeline.INDEFINITE);
        run.setDisable(true); log.setText("Ejecutando CutGLib...\n"); pictures.getChildren().clear();
        progressStage.show(); progressTimeline.play();
        Task<List<String>> task=new Task<>(){
            protected List<String> call() throws Exception{
                // Results go to a "resultados" folder beside the executable's folder: an
                // executable in bridge/v5 gives bridge/resultados.
                Path resultsRoot=exeFile.getAbsoluteFile().getParentFile().toPath().getParent().resolve("resultados");
                Files.createDirectories(resultsRoot);
                String resultId=LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss_SSS"));
                // A time-stamped, uniquely suffixed folder keeps every run's files apart.
                Path dir=Files.createTempDirectory(resultsRoot,"Optimizacion_"+resultId+"_");
                Path req=dir.resolve("solicitud.txt");
                Path out=dir.resolve("resultado.txt");
                cancelFile.set(dir.resolve("cancelar.flag"));
                Files.write(req,requestLines,StandardCharsets.UTF_8);
                // A cancel before the launch ends the task without starting the process.
                if(canceled.get())return Collections.singletonList("STATUS|CANCELLED");
                ProcessBuilder pb=new ProcessBuilder(exeFile.getAbsolutePath(),req.toString(),out.toString());
                pb.directory(exeFile.getParentFile());
                pb.redirectErrorStream(true);
                // A cancel that arrived between the launch and this point is applied at once:
                // through the cancel file for engines that read it, otherwise by stopping the
                // process.
                Process p=pb.start(); running.set(p);if(canceled.get()){if(motorActual)Files.write(cancelFile.get(), new byte[]{'1'});else p.destroy();}
                StringBuilder diag=new StringBuilder();
                try(BufferedReader br=new BufferedReader(new InputStreamReader(p.getInputStream(),StandardCharsets.UTF_8))){
                    String s;
                    // Output is read until the process closes it. ACTIVIDAD lines update the
                    // window through runLater, and other lines are kept up to about 8 KB to
                    // explain failures.
                    while((s=br.readLine())!=null){
                        if(s.startsWith("ACTIVIDAD|")){final int tick=activitySignals.incrementAndGet();Platform.runLater(()->{if(!canceled.get()){activity.setText("Motor Actual está calculando (actividad confirmada)");signalCount.setText("Señales reales recibidas: "+tick);}});}
                        else if(diag.length()<8192)diag.append(s).append('\n');
                    }
                } finally { running.set(null); }
                // After the wait, a cancelled run returns the cancel marker instead of reading the
                // result.
                int code=p.waitFor();if(canceled.get())return Collections.singletonList("STATUS|CANCELLED");
                // A missing or empty result file is an error that includes the exit code and the
                // collected output.
                if(!Files.isRegularFile(out))throw new IOException("El puente no generó resultado.txt (código "+code+") "+diag);
                List<String> result=Files.readAllLines(out,StandardCharsets.UTF_8);
                if(result.isEmpty())throw new IOException("Sin respuesta del puente (código "+code+") "+diag);
                // The engine may report its own cancellation in the first line.
                if(result.get(0).equals("STATUS|CANCELLED"))return result;
                result.add("CARPETA_RESULTADOS|"+dir.toAbsolutePath().toString());
                return result;
            }
        };
        // Success and failure both close the window and enable the run button again.
        task.setOnSucceeded(ev -> onEjecucionTerminada(progressTimeline,progressStage,task,canceled,requestLines,motorSeleccionado,proyectoActivo,materialActivo,startedNanos,ev));
        task.setOnFailed(ev -> onEjecucionFallida(progressTimeline,progressStage,canceled,task,ev));
        Thread t=new Thread(task,"CutGLib-Worker"); t.setDaemon(true); t.start();
    }
    /**
     * Records a benchmark only when the STATUS line says OK, and appends BENCHMARK_ID to a copy of
     * the lines. A failed record is logged and warned about, but the result is still returned.
     */
    private List<String> registrarBenchmark(List<String> requestLines, List<String> result, String engine, String projectName,Material material, int effortOrIterations, int workers, double seconds){
        List<String> completed=new ArrayList<>(result);
        if(!"OK".equals(OptronBenchmark.value(result,"STATUS")))return completed;
        try{ var entry=OptronBenchmark.record(requestLines,result,engine,projectName,material==null?"":material.codigo+" - "+nombreMaterial(material),effortOrIterations,workers,seconds);completed.add("BENCHMARK_ID|"+entry.get("id")); }
        catch(Exception ex){log.appendText("\nNo se pudo registrar Benchmark: "+ex.getMessage()+"\n");new Alert(Alert.AlertType.WARNING,"La optimización terminó, pero no pudo guardarse el historial: "+ex.getMessage(),ButtonType.OK).showAndWait();}
        return completed;
    }
    /**
     * Tells the editor which material the result belongs to; no material clears it.
     */
    private void registrarMaterialResultado(Material m){if(m!=null)editor.setMaterialResultado(m.codigo,nombreMaterial(m),m.espesorMm);else editor.setMaterialResultado("","",0);}
    /**
     * Shows a result. Piece labels from the imported project are passed by internal id, the editor
     * loads the lines, and then colors, log and metrics are refreshed.
     */
    private void showResult(List<String> lines){Map<String,LayoutEditor.EtiquetaInfo> etiquetas=new HashMap<>();if(proyectoCargado!=null)for(ProyectoEntrada.Pieza p:proyectoCargado.piezas)etiquetas.put(p.idInterno(),new LayoutEditor.EtiquetaInfo(p.codigo,p.codigoPedido,p.descripcion,""));editor.setEtiquetas(etiquetas);editor.load(lines);registrarMaterialResultado(materialSelector.getValue());updateEditorColors();actualizarResumenResultado(lines);}
    /**
     * Rebuilds metrics, log and picture cards from result lines, ignoring Nexus archive entries.
     * Each line is split on '|' keeping empty fields. IMAGE lines add a card labelled with the
     * index plus one; CUT, TRIM, PART1D and PART2D become readable detail rows; any other line is
     * copied to the log as it is. TRIM lines hold the sheet before the index, so they are printed
     * in swapped order.
     */
    private void actualizarResumenResultado(List<String> lines){List<String> lista=new ArrayList<>();for(String línea:lines)if(!línea.startsWith("OPTRON_NEXUS_ARCHIVE|"))lista.add(línea);metricas.cargar(lista);StringBuilder texto=new StringBuilder();StringBuilder detalle=new StringBuilder();for(String línea:lista){String[]p=línea.split("\\|",-1);if(p.length==0)continue;if(p[0].equals("IMAGE")&&p.length>2&&new File(p[2]).isFile()){try{ImageView view=new ImageView(new Image(new File(p[2]).toURI().toString(),520,520,true,true));VBox tarjeta=new VBox(5,new Label("Plancha "+(Integer.parseInt(p[1])+1)),view);tarjeta.setStyle("-fx-border-color: #b9c2cc; -fx-padding: 9;");pictures.getChildren().add(tarjeta);}catch(Exception ex){texto.append("Imagen no legible: ").append(p[2]).append('\n');}}else if(p[0].equals("CUT")&&p.length>=7)detalle.append("CORTE ").append(p[1]).append(" | Plancha ").append(p[2]).append(" | (").append(p[3]).append(",").append(p[4]).append(") -> (").append(p[5]).append(",").append(p[6]).append(")\n");else if(p[0].equals("TRIM")&&p.length>=7)detalle.append("DESPUNTE ").append(p[2]).append(" | Plancha ").append(p[1]).append(" | (").append(p[3]).append(",").append(p[4]).append(") -> (").append(p[5]).append(",").append(p[6]).append(")\n");else if(p[0].equals("PART1D")&&p.length>=9)detalle.append("ID ").append(p[8]).append(" | Barra ").append(p[2]).append(" | Longitud ").append(p[3]).append(" | Angulos ").append(p[4]).append("/").append(p[5]).append(" | Posición ").append(p[6]).append(" | Invertida ").append(p[7]).append('\n');else if(p[0].equals("PART2D")&&p.length>=9)detalle.append("ID ").append(p[8]).append(" | Plancha ").append(p[2]).append(" | ").append(p[3]).append(" x ").append(p[4]).append(" | X/Y ").append(p[5]).append("/").append(p[6]).append(" | Rotada ").append(p[7]).append('\n');else texto.append(línea).append('\n');}
        // With a lower-bound value, the log starts with the analysis block, whose status code is
        // turned into a sentence (unknown codes read as not proven). If Nexus ran without one, a
        // notice is shown instead. The recovered piece details follow the raw lines.
        String cota=valorAnalisis(lista,"OPTRON_LB_VALUE");if(cota!=null&&!cota.isEmpty()){String estado=valorAnalisis(lista,"OPTRON_LB_STATUS");String textoEstado="OPTIMAL_SHEET_COUNT".equals(estado)?"Optimo en cantidad de planchas":"WASTE_VIOLATION".equals(estado)?"Incidencias de desperdicio minimo; no certificado":"BOUND_CONFLICT".equals(estado)?"Conflicto de cota: revisar":"INCOMPLETE".equals(estado)?"Solucion incompleta":"Optimalidad no demostrada";texto.insert(0,"ANÁLISIS MATEMÁTICO TEC-19\nCota inferior: "+cota+" planchas\nBrecha (planchas): "+valorAnalisis(lista,"OPTRON_LB_GAP_SHEETS")+"\nKerf (mm): "+valorAnalisis(lista,"OPTRON_ANALYSIS_KERF")+"\nDesperdicio minimo (mm): "+valorAnalisis(lista,"OPTRON_ANALYSIS_MIN_WASTE")+"\nSobrantes no conformes: "+valorAnalisis(lista,"OPTRON_WASTE_VIOLATIONS")+"\nPlanchas afectadas: "+valorAnalisis(lista,"OPTRON_WASTE_AFFECTED_SHEETS")+"\nEstado: "+textoEstado+"\n\n");}else if(!valorAnalisis(lista,"OPTRON_NEXUS_ACTIVE").isEmpty()||!valorAnalisis(lista,"OPTRON_NEXUS_WINNER").isEmpty()){texto.insert(0,"ANÁLISIS MATEMÁTICO TEC-19\nNo se recibieron indicadores de análisis. Verifique la versión de Nexus y ejecute nuevamente.\n\n");}if(detalle.length()>0)texto.append("\nPIEZAS RECUPERADAS\n").append(detalle);log.setText(texto.toString());
    }
    /**
     * Value after "code|" in the first matching line, trimmed. It is empty when absent, which
     * callers test.
     */
    private static String valorAnalisis(List<String> lines, String codigo){String prefijo=codigo+"|";for(String línea:lines)if(línea.startsWith(prefijo))return línea.substring(prefijo.length()).trim();return"";}
    /**
     * Blocks until the user closes it.
     */
    private void alert(String text){new Alert(Alert.AlertType.ERROR,text,ButtonType.OK).showAndWait();}
    /**
     * Maps an icon name to SVG path data, with a single line for unknown names, drawn as an
     * unfilled stroke at 72% size.
     */
    private static SVGPath icono(String nombre){String ruta;switch(nombre){case"new":ruta="M5 3 H15 L20 8 V21 H5 Z M15 3 V8 H20";break;case"save":ruta="M4 3 H18 L21 6 V21 H3 V3 Z M7 3 V10 H17 V3 M7 21 V14 H17 V21";break;case"open":ruta="M3 7 V4 H10 L13 7 H21 V20 H3 Z M8 14 H16 M13 11 L16 14 L13 17";break;case"clear":ruta="M3 6 H21 M8 6 V4 H16 V6 M6 6 L7 21 H17 L18 6 M10 10 V18 M14 10 V18";break;case"import":ruta="M12 2 V15 M7 10 L12 15 L17 10 M4 17 V21 H20 V17";break;case"play":ruta="M6 3 L20 12 L6 21 Z";break;case"plus":ruta="M12 3 V21 M3 12 H21";break;case"delete":ruta="M4 7 H20 M9 7 V5 H15 V7 M6 7 L7 21 H17 L18 7 M10 10 V18 M14 10 V18";break;case"materials":ruta="M3 7 L12 2 L21 7 L12 12 Z M3 7 V17 L12 22 V12 M21 7 V17 L12 22";break;case"formats":ruta="M3 3 H21 V21 H3 Z M3 10 H21 M10 3 V21";break;case"refresh":ruta="M20 7 V3 L16 7 M20 7 A8 8 0 1 0 20 17 M4 17 V21 L8 17";break;case"settings":ruta="M12 3 V6 M12 18 V21 M3 12 H6 M18 12 H21 M5 5 L7 7 M17 17 L19 19 M19 5 L17 7 M7 17 L5 19 M12 8 A4 4 0 1 0 12 16 A4 4 0 1 0 12 8";break;default:ruta="M4 12 H20";}SVGPath s=new SVGPath();s.setContent(ruta);s.getStyleClass().add("opt-icon");s.setStroke(Color.web("#50627a"));s.setFill(Color.TRANSPARENT);s.setStrokeWidth(1.9);s.setScaleX(.72);s.setScaleY(.72);return s;}
    /**
     * Adds the icon and style classes; an empty class name is skipped.
     */
    private static void decorar(Button b,String icono,String clasePrincipal){b.setGraphic(icono(icono));b.getStyleClass().add("opt-button");if(clasePrincipal!=null&&!clasePrincipal.isEmpty())b.getStyleClass().add(clasePrincipal);b.setGraphicTextGap(7);}

    private static Label tituloSeccion(String text){Label label=new Label(text);label.getStyleClass().add("opt-section-title");label.setStyle("-fx-background-color: #194C7E; -fx-text-fill: #FFFFFF; -fx-font-family: 'Segoe UI', Arial, sans-serif; -fx-font-size: 12px; -fx-font-weight: bold; -fx-padding: 9 12 9 12; -fx-background-radius: 5 5 0 0; -fx-alignment: CENTER_LEFT;");label.setMaxWidth(Double.MAX_VALUE);label.setMinHeight(32);return label;}

    /**
     * A first Label child is stretched to the full width as the section header.
     */
    private static VBox seccion(Node... children){VBox section=new VBox(7);section.getChildren().addAll(children);section.setFillWidth(true);section.getStyleClass().add("opt-section");section.setStyle("-fx-background-color: #EAF4FF; -fx-background-radius: 5; -fx-border-color: #B9D4EC; -fx-border-radius: 5; -fx-border-width: 1; -fx-padding: 0 7 9 7;");if(children.length>0&&children[0]instanceof Label){Label label=(Label)children[0];label.setMaxWidth(Double.MAX_VALUE);VBox.setVgrow(label,Priority.NEVER);}return section;}

    /**
     * The title nodes exist only after the skin is built, so the lookups may find nothing. The
     * scene and skin listeners therefore call this again on the next pulse.
     */
    private static void estilizarTituloAvanzado(TitledPane parametros){var titulo=parametros.lookup(".title");if(titulo!=null)titulo.setStyle("-fx-background-color: #194C7E; -fx-background-radius: 5 5 0 0; -fx-padding: 9 12 9 12; -fx-border-color: transparent;");var texto=parametros.lookup(".title .text");if(texto!=null)texto.setStyle("-fx-fill: white; -fx-font-weight: bold;");var flecha=parametros.lookup(".arrow");if(flecha!=null)flecha.setStyle("-fx-background-color: white;");}

    /**
     * Tooltip text. An LNS letter gives the order of its phases, other Optron engines give their
     * name, and external engines give the executable path.
     */
    private String descripcionMotor(){String variante=varianteLNS(engine.getValue());if(variante!=null)return"A".equals(variante)?"LNS A: Intercambio → LNS → Árboles":"B".equals(variante)?"LNS B: Intercambio → Árboles → LNS":"C".equals(variante)?"LNS C: Intercambio → Árboles → LNS → Árboles":"LNS D: Intercambio → LNS con Árboles periódicos → Árboles";return esOptron(engine.getValue())?engine.getValue()+" - motor propio Java":exe.getText();}

    /**
     * Builds one space's view, and the order matters. The table must come before the sample rows,
     * materials before formats because formats follow the material, and the engine list before the
     * directions. restaurarOpciones runs after the tabs exist but before the listeners that store
     * options, so restoring does not write them back.
     */
    public Parent createView() {
        mode.getItems().addAll(ESPACIO_2D, ESPACIO_1D);
        mode.setValue(espacio2D() ? ESPACIO_2D : ESPACIO_1D);
        // The space is fixed per instance, so the mode cannot be changed here.
        mode.setDisable(true);
        setupTable();
        // === Sección MATERIAL ===
        materialSelector.setPrefWidth(210);
        materialSelector.setPromptText("Seleccione material (.mat)");
        materialSelector.valueProperty().addListener((obs, anterior, seleccionado) ->
                onMaterialCambiado(obs, anterior, seleccionado));
        iniciarMateriales();

        // === Sección FORMATOS DE CORTE ===
        configurarTablaFormatos();
        iniciarFormatos();

        // === Sección PLANCHA (motor) ===
        engine.getItems().setAll(motoresDisponibles());
        engine.setValue(motorBase());
        engine.setPrefWidth(175);
        engine.valueProperty().addListener((obs, anterior, seleccionado) ->
                onMotorCambiado(obs, anterior, seleccionado));
        engine.setTooltip(new Tooltip(descripcionMotor()));
        FlowPane corteRow = new FlowPane(10, 9);
        // The kerf is taken only from the catalog, hence not editable.
        saw.setEditable(false);
        saw.setTooltip(new Tooltip("Kerf vigente del catalogo de materiales (.mat)"));
        corteRow.getChildren().addAll(field("Corte (mm)", saw));
        h.setPrefWidth(115);
        // There is no previous engine yet, so nothing is stored for one.
        actualizarDirecciones(null, engine.getValue());
        firstCutDirection.setPrefWidth(180);
        firstCutDirection.valueProperty().addListener((obs, anterior, seleccionado) ->
                onDireccionCambiada(obs, anterior, seleccionado));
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
        agregar.setOnAction(e -> onAgregarPieza(e));
        Button eliminarPieza = new Button("Eliminar seleccionada");
        decorar(eliminarPieza, "delete", "opt-danger");
        eliminarPieza.setOnAction(e -> onEliminarPieza(e));
        Button limpiarPiezas = new Button("Limpiar todo");
        decorar(limpiarPiezas, "clear", "opt-danger");
        limpiarPiezas.setOnAction(e -> onLimpiarPiezas(e));
        HBox piezasBotones = new HBox(8, agregar, eliminarPieza, limpiarPiezas);
        Label totalPiezas = new Label();
        totalPiezas.setStyle("-fx-text-fill: #194C7E; -fx-font-size: 11px; -fx-font-weight: bold;");
        // Shows the total rows and the 1-based position of the focused row, or of the selected one
        // when focus is elsewhere, and 0 when neither. With 3 rows and focus on the second, it
        // reads total 3 and current 2.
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
        run.setOnAction(e -> onEjecutar(e));

        // Filas iniciales de ejemplo.
        addRow("1000", "1500", "8");
        addRow("800", "1200", "6");
        addRow("600", "900", "10");
        // The sample rows added above are replaced by restaurarTrabajoVisible when a saved list
        // exists. updateMode then sets the fields and columns for the space.
        updateMode();

        // === Botones de materiales ===
        Button materiales = new Button("Materiales...");
        decorar(materiales, "materials", "");
        materiales.setOnAction(e -> onAbrirMateriales(e));
        Button actualizarMateriales = new Button("Actualizar");
        decorar(actualizarMateriales, "refresh", "opt-subtle");
        actualizarMateriales.setOnAction(e -> onRecargarMateriales(e));
        Button buscarMaterial = new Button("Buscar...");
        decorar(buscarMaterial, "materials", "");
        buscarMaterial.setOnAction(e -> buscarMaterialAccion(e));
        HBox materialSelectorRow = new HBox(6, materialSelector, buscarMaterial, materiales, actualizarMateriales);
        descripcionMaterial.setWrapText(true);
        descripcionMaterial.setStyle("-fx-font-size: 12px; -fx-text-fill: #264564;");

        HBox.setHgrow(materialSelector, Priority.ALWAYS);
        materialSelector.setMaxWidth(Double.MAX_VALUE);

        resumenProyecto.setWrapText(true);

        Button formatos = new Button("Formatos...");
        decorar(formatos, "formats", "");
        formatos.setOnAction(e -> abrirFormatosAccion(e));
        Button actualizarFormatos = new Button("Actualizar");
        decorar(actualizarFormatos, "refresh", "opt-subtle");
        actualizarFormatos.setOnAction(e -> recargarFormatosAccion(e));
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
        // The custom title style is reapplied whenever the scene or the skin changes.
        avanzados.sceneProperty().addListener((obs, anterior, escena) ->
                estilizarAlCambiarScene(avanzados, obs, anterior, escena));
        avanzados.skinProperty().addListener((obs, anterior, piel) ->
                estilizarAlCambiarSkin(avanzados, obs, anterior, piel));
        avanzados.setAnimated(false);
        // The expanded state is stored per space.
        avanzados.setExpanded(preferencias.getBoolean("main.advancedExpanded", false));
        avanzados.expandedProperty().addListener((obs, anterior, abierto) ->
                guardarAvanzadoExpandido(obs, anterior, abierto));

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
        evaluar.setOnAction(e -> cargarMetricas(e));
        VBox panelIndicadores = new VBox(8, evaluar, metricas);
        panelIndicadores.setPadding(new Insets(8));
        Tab tabIndicadores = new Tab("Indicadores y comparación", new ScrollPane(panelIndicadores));
        tabIndicadores.setClosable(false);

        // The lab reuses this view's request builder and executable path, and shows its result in
        // the editor tab.
        LaboratorioPruebas laboratorio = new LaboratorioPruebas(
                () -> construirSolicitud(), () -> exe.getText().trim(), lista -> {
                    showResult(lista);
                    tabs.getSelectionModel().select(tabEditor);
                });
        Tab tabLaboratorio = new Tab("Laboratorio de pruebas", laboratorio);
        tabLaboratorio.setClosable(false);
        // The lab tab is disabled for Optron engines.
        tabLaboratorio.disableProperty().bind(Bindings.createBooleanBinding(
                () -> esOptron(engine.getValue()), engine.valueProperty()));
        // sincronizarOptron is given the lab tab and the editor tab, so choosing an Optron engine
        // while the lab is open moves to the editor.
        engine.valueProperty().addListener((obs, anterior, seleccionado) ->
                sincronizarOptron(tabs, tabLaboratorio, tabEditor, obs, anterior, seleccionado));

        // The editor is the first tab, which finished runs select by index 0.
        tabs.getTabs().addAll(tabEditor, tabIndicadores, tabLaboratorio, tabConsola, tabImagenes);
        updateEditorColors();

        SplitPane split = new SplitPane(leftScroll, tabs);
        splitPrincipal = split;
        pestañasResultados = tabs;
        // Default divider; start sets the stored position after layout.
        split.setDividerPositions(0.36);
        // The left panel keeps its width when the window is resized.
        SplitPane.setResizableWithParent(leftScroll, Boolean.FALSE);
        BorderPane root = new BorderPane(split);
        root.setTop(barraProyecto);
        // Applied now, before the preference listeners below exist.
        restaurarOpciones();

        layoutMin.selectedProperty().addListener((obs, anterior, seleccionado) ->
                guardarLayoutMin(obs, anterior, seleccionado));
        rotationMin.selectedProperty().addListener((obs, anterior, seleccionado) ->
                guardarRotacionMin(obs, anterior, seleccionado));
        split.getDividers().get(0).positionProperty().addListener((obs, anterior, posicion) ->
                guardarDivisor(obs, anterior, posicion));

        tabs.getSelectionModel().selectedIndexProperty()
                .addListener((obs, anterior, seleccionado) ->
                        guardarPestana(obs, anterior, seleccionado));
        return root;
    }

    private Path archivoTrabajo() {
        return carpetaTrabajo().resolve("ultimo-trabajo.properties");
    }

    /**
     * Saves only the visible rows and the selected material, not the other project materials. It
     * writes a temporary file and moves it over the old one; errors are printed, not shown.
     */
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

    /**
     * Restores the list saved on close. The material is selected first, then the rows replace the
     * visible ones. They are built in a separate list, so any parse error leaves the current rows
     * untouched. Counts outside 0..100000, or another version, are ignored.
     */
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
                // A missing manual flag counts as manual.
                if (Boolean.parseBoolean(datos.getProperty(prefijo + ".colorManual", "true"))) {
                    coloresManuales.add(pieza);
                }
            }
            rows.setAll(restauradas);
            // The id counter only grows: with 5 rows it becomes at least 6.
            serial = Math.max(serial, rows.size() + 1);
            piezasTable.refresh();
            updateEditorColors();
        } catch (Exception ex) {
            System.err.println("No se pudo recuperar listado: " + ex.getMessage());
        }
    }

    /**
     * Preference key for an engine's direction. Intercambio and plain Optron share
     * "main.direccion.optron", each other Optron engine has its own suffix (LNS C gives
     * "optron.lns.C"), "Motor Old" uses "old", and every other name uses "actual".
     */
    private String claveDireccion(String programa) {
        String sufijo = MOTOR_PATTERN.equals(programa) ? "optron.pattern"
                : MOTOR_NEXUS.equals(programa) ? "optron.nexus"
                : MOTOR_HYBRID.equals(programa) ? "optron.hybrid"
                : MOTOR_CG.equals(programa) ? "optron.cg"
                : MOTOR_BB.equals(programa) ? "optron.bb"
                : MOTOR_BEAM.equals(programa) ? "optron.beam"
                : varianteLNS(programa) != null ? "optron.lns." + varianteLNS(programa)
                : MOTOR_ARBOLES.equals(programa) ? "optron.arboles"
                : esOptron(programa) ? "optron" : "Motor Old".equals(programa) ? "old" : "actual";
        return "main.direccion." + sufijo;
    }

    /**
     * Maps older labels: "Lado corto primero" becomes flexible for Optron engines and short
     * otherwise, and "Lado largo primero" becomes long. Flexible falls back to short when it is
     * not offered, and anything not in the list becomes automatic.
     */
    private void seleccionarDireccionGuardada(String valor, boolean optron) {
        if ("Lado corto primero".equals(valor)) {
            valor = esOptron(engine.getValue()) && optron ? PRIMER_CORTE_FLEXIBLE : PRIMER_CORTE_LADO_CORTO;
        }
        if ("Lado largo primero".equals(valor)) valor = PRIMER_CORTE_LADO_LARGO;
        if (PRIMER_CORTE_FLEXIBLE.equals(valor) && !firstCutDirection.getItems().contains(PRIMER_CORTE_FLEXIBLE)) {
            valor = PRIMER_CORTE_LADO_CORTO;
        }
        firstCutDirection.setValue(firstCutDirection.getItems().contains(valor) ? valor : PRIMER_CORTE_AUTOMATICO);
    }

    /**
     * Rebuilds the directions when the engine changes. 1D has a fixed three-item list filled once.
     * In 2D, the old engine's choice is stored (except during loads), flexible is offered only for
     * Optron engines, and the new engine's stored choice is selected. That choice defaults to the
     * current one, with flexible read as short.
     */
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

    /**
     * Applies saved options after the view is built. The engine is always the default for the
     * space, and the direction comes from that engine's key or else the general one. The tab is
     * restored only if its index is valid and the tab is enabled.
     */
    private void restaurarOpciones() {
        mode.setValue(espacio2D() ? ESPACIO_2D : ESPACIO_1D);
        engine.setValue(motorBase());
        seleccionarDireccionGuardada(preferencias.get(claveDireccion(engine.getValue()), preferencias.get("main.direccion", PRIMER_CORTE_AUTOMATICO)), true);
        layoutMin.setSelected(preferencias.getBoolean("main.layoutMin", layoutMin.isSelected()));
        rotationMin.setSelected(preferencias.getBoolean("main.rotationMin", rotationMin.isSelected()));
        maxLevel.setText(preferencias.get("main.maxLevel", maxLevel.getText()));
        String material = preferencias.get("main.material", "");
        for (Material item : materialSelector.getItems()) {
            if (material.equals(item.codigo)) {
                materialSelector.setValue(item);
                break;
            }
        }
        int pestaña = preferencias.getInt("main.pestana", 0);
        if (pestañasResultados != null && pestaña >= 0 && pestaña < pestañasResultados.getTabs().size() && !pestañasResultados.getTabs().get(pestaña).isDisable()) {
            pestañasResultados.getSelectionModel().select(pestaña);
        }
    }

    /**
     * Writes every option of this space, saves the editor's view and session and the visible list,
     * then flushes; a flush failure is only printed.
     */
    private void guardarOpciones() {
        preferencias.put("main.modo", mode.getValue());
        preferencias.put("main.motor", engine.getValue());
        preferencias.put("main.direccion", firstCutDirection.getValue());
        if (espacio2D()) {
            preferencias.put(claveDireccion(engine.getValue()), firstCutDirection.getValue());
        }
        preferencias.putBoolean("main.layoutMin", layoutMin.isSelected());
        preferencias.putBoolean("main.rotationMin", rotationMin.isSelected());
        preferencias.put("main.maxLevel", maxLevel.getText());
        Material material = materialSelector.getValue();
        if (material != null) {
            preferencias.put("main.material", material.codigo);
        }
        if (pestañasResultados != null) {
            preferencias.putInt("main.pestana", pestañasResultados.getSelectionModel().getSelectedIndex());
        }
        if (splitPrincipal != null) {
            preferencias.putDouble("main.divisor", splitPrincipal.getDividerPositions()[0]);
        }
        editor.guardarVista();
        editor.guardarSesion();
        guardarTrabajoVisible();
        try {
            preferencias.flush();
        } catch (Exception e) {
            System.err.println("Preferencias: " + e.getMessage());
        }
    }

    /**
     * Takes the first readable icon from the classpath, then from paths relative to the working
     * directory. If none is found, it only prints a message.
     */
    private void instalarIcono(Stage stage) {
        String[] rutasClasspath = {"/res/optiplac.png", "/optiplac.png"};
        for (String ruta : rutasClasspath) {
            try (InputStream entrada = OptiPlac.class.getResourceAsStream(ruta)) {
                if (entrada != null) {
                    Image icono = new Image(entrada);
                    if (!icono.isError()) {
                        stage.getIcons().add(icono);
                        return;
                    }
                }
            } catch (Exception e) {
                System.err.println("Icono " + ruta + ": " + e.getMessage());
            }
        }
        // Si no está en el classpath, se busca en el directorio de trabajo
        String[] rutasArchivo = {"src/res/optiplac.png", "res/optiplac.png"};
        for (String ruta : rutasArchivo) {
            Path archivo = Paths.get(ruta);
            if (Files.isRegularFile(archivo)) {
                try (InputStream entrada = Files.newInputStream(archivo)) {
                    Image icono = new Image(entrada);
                    if (!icono.isError()) {
                        stage.getIcons().add(icono);
                        return;
                    }
                } catch (Exception e) {
                    System.err.println("Icono " + ruta + ": " + e.getMessage());
                }
            }
        }
        System.err.println("Icono de OptiPlac no encontrado: src/res/optiplac.png");
    }

    /**
     * Builds the toolbar shared by both spaces, where each action goes to the instance of the
     * selected tab. It reads trabajoLineal, so it must be called after that instance exists.
     */
    private HBox crearBarraComun(TabPane tabs, Tab tab2D) {
        Label etiquetaCorte = new Label();
        etiquetaCorte.setStyle("-fx-font-weight: bold; -fx-text-fill: #194C7E;");
        Label etiquetaMotor = new Label("MOTOR DE OPTIMIZACIÓN");
        ComboBox<String> motorUnificado = new ComboBox<>();
        motorUnificado.getItems().setAll(motoresDisponibles());
        motorUnificado.setPrefWidth(205);
        // Evita que la sincronización programática del combo dispare su acción
        final boolean[] sincronizando = {false};
        // A user's choice is passed to the active space only when that space offers it and it
        // differs from its current engine.
        motorUnificado.setOnAction(_event -> {
            if (sincronizando[0]) return;
            OptiPlac actual = tabs.getSelectionModel().getSelectedItem() == tab2D ? this : trabajoLineal;
            String seleccion = motorUnificado.getValue();
            if (actual != null && seleccion != null && actual.engine.getItems().contains(seleccion) && !seleccion.equals(actual.engine.getValue())) {
                actual.engine.setValue(seleccion);
            }
        });

        Button btnOptron = new Button("Optron");
        decorar(btnOptron, "settings", "");
        btnOptron.setTooltip(new Tooltip("Configurar rendimiento de Optron"));

        Button btnNuevo = new Button("Nuevo");
        decorar(btnNuevo, "new", "");
        btnNuevo.setTooltip(new Tooltip("Crear nuevo proyecto (ambos espacios)"));
        btnNuevo.setOnAction(_event -> nuevoProyectoCompleto());

        Button btnGuardarProyecto = new Button("Guardar");
        decorar(btnGuardarProyecto, "save", "");
        btnGuardarProyecto.setTooltip(new Tooltip("Guardar proyecto actual (*.opl)"));
        btnGuardarProyecto.setOnAction(_event -> guardarProyectoCompleto());

        Button btnAbrirProyecto = new Button("Proyectos");
        decorar(btnAbrirProyecto, "open", "");
        btnAbrirProyecto.setOnAction(_event -> cargarProyectoCompleto());

        Button btnImportar = new Button("Importar proyecto");
        decorar(btnImportar, "import", "opt-accent");
        // Import goes to the space of the selected tab.
        btnImportar.setOnAction(_event -> (tabs.getSelectionModel().getSelectedItem() == tab2D ? this : trabajoLineal).abrirImportacion());

        Button btnPdf = new Button("PDF");
        decorar(btnPdf, "formats", "");
        btnPdf.setTooltip(new Tooltip("Exportar layout del espacio activo"));
        // PDF export uses the sheet exporter or the bar exporter according to the active space.
        btnPdf.setOnAction(_event -> {
            OptiPlac activa = tabs.getSelectionModel().getSelectedItem() == tab2D ? this : trabajoLineal;
            Window propietario = btnPdf.getScene().getWindow();
            if (activa.espacio2D()) {
                LayoutPDFExport.mostrar(propietario, activa.editor, activa.resumenProyecto.getText());
            } else {
                LayoutPDFExport1D.mostrar(propietario, activa.editor, activa.resumenProyecto.getText());
            }
        });

        MenuButton btnLicencia = new MenuButton("Licencia");
        btnLicencia.setTooltip(new Tooltip("Consultar o actualizar la licencia del equipo"));
        MenuItem itemLicencia = new MenuItem("Ver licencia / Activar equipo...");
        itemLicencia.setOnAction(_event -> OptiLicenciaDialog.mostrar(btnLicencia.getScene() == null ? null : btnLicencia.getScene().getWindow()));
        btnLicencia.getItems().add(itemLicencia);
        btnLicencia.setMinHeight(37);

        Button btnOptimizar = new Button("Optimizar");
        decorar(btnOptimizar, "play", "opt-primary");
        btnOptimizar.setMinWidth(154);
        btnOptimizar.setMinHeight(37);
        // Fires the active space's own run button, so the disabled state and the behavior are the
        // same as pressing it there.
        btnOptimizar.setOnAction(_event -> (tabs.getSelectionModel().getSelectedItem() == tab2D ? this : trabajoLineal).run.fire());

        for (Button boton : new Button[]{btnNuevo, btnGuardarProyecto, btnAbrirProyecto, btnImportar, btnPdf}) {
            boton.setMinHeight(37);
        }

        Region escudo = new Region();
        HBox.setHgrow(escudo, Priority.ALWAYS);
        Node logo = InformeOptimizacion.logo(164, 38);
        HBox barra = new HBox(9, logo, new Separator(Orientation.VERTICAL), etiquetaCorte, etiquetaMotor, motorUnificado, btnOptron,
                escudo, btnNuevo, btnGuardarProyecto, btnAbrirProyecto, btnImportar, btnPdf, btnOptimizar, btnLicencia);
        barra.setAlignment(Pos.CENTER_LEFT);
        barra.setPadding(new Insets(5, 12, 5, 12));
        barra.getStyleClass().add("opt-toolbar");
        barra.setStyle("-fx-background-color: linear-gradient(to bottom, #cfe6ff 0%, #eaf4ff 55%, #ffffff 100%); "
                + "-fx-border-color: #b7cfe8; -fx-border-width: 0 0 1 0;");

        // Ajusta la barra común al espacio (2D o 1D) de la pestaña activa
        Runnable sincronizarBarra = () -> {
            // Rebinds the optimize and Optron buttons to the active space's run state, and copies
            // its engine list and value under the sync guard. The Optron button is shown in 2D, or
            // in 1D when the engine is Optron.
            OptiPlac activa = tabs.getSelectionModel().getSelectedItem() == tab2D ? this : trabajoLineal;
            etiquetaCorte.setText(activa.espacio2D() ? "CORTE 2D · PLANCHAS" : "CORTE 1D · LINEALES");
            if (btnOptimizar.disableProperty().isBound()) btnOptimizar.disableProperty().unbind();
            btnOptimizar.disableProperty().bind(activa.run.disableProperty());
            sincronizando[0] = true;
            try {
                if (!motorUnificado.getItems().equals(activa.motoresDisponibles())) {
                    motorUnificado.getItems().setAll(activa.motoresDisponibles());
                }
                motorUnificado.setValue(activa.engine.getValue());
            } finally { sincronizando[0] = false; }
            motorUnificado.setTooltip(new Tooltip(activa.descripcionMotor()));
            btnOptron.setVisible(activa.espacio2D() || esOptron(activa.engine.getValue()));
            btnOptron.setManaged(btnOptron.isVisible());
            btnOptron.disableProperty().unbind();
            btnOptron.disableProperty().bind(activa.run.disableProperty());
        };
        btnOptron.setOnAction(_event -> {
            (tabs.getSelectionModel().getSelectedItem() == tab2D ? this : trabajoLineal).configurarOptron(btnOptron.getScene().getWindow());
            sincronizarBarra.run();
        });
        // An engine change in a space refreshes the bar only when that space's tab is selected.
        engine.valueProperty().addListener((observado, anterior, nuevo) -> {
            if (tabs.getSelectionModel().getSelectedItem() == tab2D) sincronizarBarra.run();
        });
        trabajoLineal.engine.valueProperty().addListener((observado, anterior, nuevo) -> {
            if (tabs.getSelectionModel().getSelectedItem() != tab2D) sincronizarBarra.run();
        });
        tabs.getSelectionModel().selectedItemProperty().addListener((observado, anterior, nuevo) -> sincronizarBarra.run());
        sincronizarBarra.run();
        return barra;
    }

    /**
     * Startup order: license check, migration of old session files, the 1D instance and both
     * views, the shared toolbar, and the scene at the stored size. Only after the stage is shown
     * are lists, layouts and divider positions restored. A refused license exits before any option
     * can be saved.
     */
    @Override
    public void start(Stage stage) {
        stage.setTitle("OptiPlac NT - Optimizador de corte");
        instalarIcono(stage);
        // Without a valid license the application ends. interfazListaParaGuardar stays false, so
        // stop saves nothing.
        if (!exigirLicencia(null)) {
            stage.close();
            Platform.exit();
            return;
        }
        // Runs before any per-space file is read, so the copied files are already in place.
        migrarSesionAnterior();

        trabajoLineal = new OptiPlac("1d");
        // The back link makes project actions in 1D run on this root.
        trabajoLineal.raizProyecto = this;
        TabPane tabs = new TabPane();
        Tab tab2D = new Tab("2D · PLANCHAS", createView());
        Tab tab1D = new Tab("1D · LINEALES", trabajoLineal.createView());
        tab2D.setClosable(false);
        tab1D.setClosable(false);
        tabs.getTabs().addAll(tab2D, tab1D);
        // The stored tab index picks the space shown first.
        tabs.getSelectionModel().select(preferencias.getInt("main.espacioActivo", 0) == 1 ? tab1D : tab2D);
        tabs.getSelectionModel().selectedIndexProperty().addListener((observado, anterior, nuevo)
                -> preferencias.putInt("main.espacioActivo", nuevo.intValue()));
        HBox barraComun = crearBarraComun(tabs, tab2D);
        BorderPane contenedor = new BorderPane();
        contenedor.setTop(barraComun);
        contenedor.setCenter(tabs);
        // The stored size is used, but never below 900 x 650.
        Scene scene = new Scene(contenedor,
                Math.max(900, preferencias.getDouble("main.ancho", 1100)),
                Math.max(650, preferencias.getDouble("main.alto", 770)));
        try {
            // The theme is looked up on the classpath, then as a file in the working directory.
            // Without it, the default JavaFX look is used.
            URL recurso = OptiPlac.class.getResource("/res/optiplac-theme.css");
            if (recurso == null) recurso = OptiPlac.class.getResource("/optiplac-theme.css");
            if (recurso != null) {
                scene.getStylesheets().add(recurso.toExternalForm());
            } else {
                File css = new File("src/res/optiplac-theme.css");
                if (css.isFile()) scene.getStylesheets().add(css.toURI().toString());
                else System.err.println("Falta src/res/optiplac-theme.css: se usará tema JavaFX predeterminado");
            }
        } catch (Exception e) {
            System.err.println("CSS OptiPlac: " + e.getMessage());
        }
        stage.setScene(scene);
        stage.setMaximized(preferencias.getBoolean("main.maximizado", false));
        // Closing saves the options of both spaces and the window state. The size is kept only
        // when the window is not maximised, so restoring gives the normal size.
        stage.setOnCloseRequest(_event -> {
            guardarOpciones();
            if (trabajoLineal != null) trabajoLineal.guardarOpciones();
            preferencias.putBoolean("main.maximizado", stage.isMaximized());
            if (!stage.isMaximized()) {
                preferencias.putDouble("main.ancho", stage.getWidth());
                preferencias.putDouble("main.alto", stage.getHeight());
            }
        });
        stage.show();
        // From here on, stop may save options.
        interfazListaParaGuardar = true;
        // Lists and layouts are restored after show, so tables and editors already have their
        // scene.
        restaurarTrabajoVisible();
        trabajoLineal.restaurarTrabajoVisible();
        if (editor.restaurarSesion()) {
            resumenProyecto.setText("Ultimo layout 2D recuperado (copia local). Optimiza nuevamente para sustituirlo.");
        }
        if (trabajoLineal.editor.restaurarSesion()) {
            trabajoLineal.resumenProyecto.setText("Ultimo layout 1D recuperado (copia local). Optimiza nuevamente para sustituirlo.");
        }
        // Divider positions are set after the first layout pass, clamped to the range 0.15 to
        // 0.70.
        Platform.runLater(() -> {
            if (splitPrincipal != null) {
                splitPrincipal.setDividerPositions(Math.max(.15, Math.min(.70, preferencias.getDouble("main.divisor", .36))));
            }
            if (trabajoLineal.splitPrincipal != null) {
                trabajoLineal.splitPrincipal.setDividerPositions(Math.max(.15, Math.min(.70, trabajoLineal.preferencias.getDouble("main.divisor", .36))));
            }
        });

        // Only the first --input is honored, and a missing path after it is reported.
        List<String> parametros = getParameters().getRaw();
        for (int i = 0; i < parametros.size(); i++) {
            if (!"--input".equals(parametros.get(i))) {
                continue;
            }
            if (i + 1 >= parametros.size()) {
                alert("Falta la ruta despues de --input");
            } else {
                importarProyecto(Paths.get(parametros.get(i + 1)));
            }
            break;
        }
    }

    /**
     * Called by JavaFX on exit, and saves options again. Nothing is saved when startup stopped
     * before the stage was shown.
     */
    @Override
    public void stop() {
        if (!interfazListaParaGuardar) {
            return;
        }
        guardarOpciones();
        if (trabajoLineal != null) {
            trabajoLineal.guardarOpciones();
        }
    }

    public static void main(String[] args) {
        launch(args);
    }

    /**
     * Tab and divider are stored on each change and flushed with the rest on close.
     */
    private void guardarPestana(ObservableValue<? extends Number> observado, Number anterior, Number nuevo) {preferencias.putInt("main.pestana", nuevo.intValue());}

    private void guardarDivisor(ObservableValue<? extends Number> observado, Number anterior, Number nuevo) {preferencias.putDouble("main.divisor", nuevo.doubleValue());}

    /**
     * The option is flushed at once, so it reaches the backing store without waiting for close.
     */
    private void guardarRotacionMin(ObservableValue<? extends Boolean> obs, Boolean ant, Boolean nv) {
        preferencias.putBoolean("main.rotationMin", nv);
        try {
            preferencias.flush();
        } catch (Exception e) {
            System.err.println("No se pudo guardar MinimizeSheetRotation: " + e.getMessage());
        }
    }

    private void guardarLayoutMin(ObservableValue<? extends Boolean> obs, Boolean ant, Boolean nv) {
        preferencias.putBoolean("main.layoutMin", nv);
        try {
            preferencias.flush();
        } catch (Exception e) {
            System.err.println("No se pudo guardar UseLayoutMinimization: " + e.getMessage());
        }
    }

    /**
     * Selects the third argument tab when the new engine is an Optron one and the second argument
     * tab is selected; createView passes the lab and editor tabs.
     */
    private static void sincronizarOptron(TabPane tabs, Tab tab2D, Tab tab1D, ObservableValue<? extends String> obs, String anterior, String nuevo) {
        if (esOptron(nuevo) && tabs.getSelectionModel().getSelectedItem() == tab2D) {
            tabs.getSelectionModel().select(tab1D);
        }
    }

    /**
     * Evaluates the edited layout without optimizing again.
     */
    private void cargarMetricas(ActionEvent _event) {
        metricas.cargar(editor.exportarPiezasEditadas());
    }

    private void guardarAvanzadoExpandido(ObservableValue<? extends Boolean> obs, Boolean ant, Boolean nv) {
        preferencias.putBoolean("main.advancedExpanded", nv);
    }

    /**
     * Styling is deferred to the next pulse, after the skin has built its nodes.
     */
    private static void estilizarAlCambiarSkin(TitledPane titulo, ObservableValue<? extends Skin<?>> obs, Skin<?> ant, Skin<?> nv) {
        if (nv != null) {
            Platform.runLater(() -> estilizarTituloAvanzado(titulo));
        }
    }

    private static void estilizarAlCambiarScene(TitledPane titulo, ObservableValue<? extends Scene> obs, Scene ant, Scene nv) {
        if (nv != null) {
            Platform.runLater(() -> estilizarTituloAvanzado(titulo));
        }
    }

    private void recargarFormatosAccion(ActionEvent _event) {
        recargarFormatos(null);
    }

    private void abrirFormatosAccion(ActionEvent _event) {
        abrirFormatos();
    }

    private void buscarMaterialAccion(ActionEvent _event) {
        buscarMaterial();
    }

    private void onRecargarMateriales(javafx.event.ActionEvent e) { recargarMateriales(null); }
    private void onAbrirMateriales(javafx.event.ActionEvent e) { abrirMateriales(); }
    private void onEjecutar(javafx.event.ActionEvent e) { execute(); }
    private void onLimpiarPiezas(javafx.event.ActionEvent e) { limpiarPiezasConConfirmacion(); }

    /**
     * Removes the piece only from the visible list; the project's per-material list is updated on
     * the next material change or save.
     */
    private void onEliminarPieza(javafx.event.ActionEvent e) {
        var seleccion = piezasTable.getSelectionModel().getSelectedItem();
        if (seleccion != null) {
            rows.remove(seleccion);
            updateEditorColors();
        }
    }

    /**
     * Blank sizes become 1000 x 1000 in addRow.
     */
    private void onAgregarPieza(javafx.event.ActionEvent e) { addRow("", "", "1"); }

    /**
     * Stores a user's choice under the current engine; programmatic changes and the 1D space are
     * skipped.
     */
    private void onDireccionCambiada(javafx.beans.value.ObservableValue<? extends String> obs, String antes, String ahora) {
        if (!cambiandoDireccion && !cargandoProyecto && ahora != null && espacio2D()) {
            preferencias.put(claveDireccion(engine.getValue()), ahora);
        }
    }

    /**
     * External engine paths are relative to the working directory, and Optron engines clear the
     * path. The previous engine name is passed so its direction is stored.
     */
    private void onMotorCambiado(javafx.beans.value.ObservableValue<? extends String> obs, String antes, String ahora) {
        exe.setText(esOptron(ahora) ? "" : "Motor Old".equals(ahora) ? "bridge/v3/OPTron.exe" : "bridge/v5/OPTron.exe");
        engine.setTooltip(new javafx.scene.control.Tooltip(descripcionMotor()));
        actualizarDirecciones(antes, ahora);
    }

    /**
     * Swaps the rows, then updates the description and tooltip, for example "M1 · Espejo · 4.0
     * mm".
     */
    private void onMaterialCambiado(javafx.beans.value.ObservableValue<? extends Material> obs, Material antes, Material ahora) {
        cambiarMaterial(antes, ahora);
        descripcionMaterial.setText(ahora == null ? "Seleccione un material"
                : ahora.codigo + " · " + nombreMaterial(ahora) + " · " + ahora.espesorMm + " mm");
        materialSelector.setTooltip(ahora == null ? null
                : new javafx.scene.control.Tooltip(ahora.codigo + " - " + nombreMaterial(ahora)));
    }

    /**
     * A failure after Cancel is logged as a cancellation; other failures are shown in an alert.
     */
    private void onEjecucionFallida(javafx.animation.Timeline tick, Stage ventana, AtomicBoolean cancelado,
                                    javafx.concurrent.Task<List<String>> tarea, WorkerStateEvent ev) {
        tick.stop();
        ventana.close();
        run.setDisable(false);
        if (cancelado.get()) log.appendText("Optimización cancelada.\n");
        else alert("Error al ejecutar: " + tarea.getException());
    }

    /**
     * Handles the external run's result. A cancel flag, or STATUS|CANCELLED as the first line,
     * ends quietly. Otherwise a benchmark is recorded with -1 for effort and workers, which this
     * path does not set, and the result opens in the editor tab with its report.
     */
    private void onEjecucionTerminada(javafx.animation.Timeline tick, Stage ventana,
                                      javafx.concurrent.Task<List<String>> tarea, AtomicBoolean cancelado,
                                      List<String> piezasEjecucion, String motorEjecucion,
                                      String proyectoEjecucion, Material materialEjecucion,
                                      long inicio, WorkerStateEvent ev) {
        tick.stop();
        ventana.close();
        run.setDisable(false);
        List<String> res = tarea.getValue();
        if (cancelado.get() || (!res.isEmpty() && "STATUS|CANCELLED".equals(res.get(0)))) {
            log.appendText("Optimización cancelada.\n");
            return;
        }
        res = registrarBenchmark(piezasEjecucion, res, motorEjecucion, proyectoEjecucion,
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
        // Elapsed time in whole seconds, truncated.
        var s = (System.nanoTime() - inicio) / 1_000_000_000L;
        tiempo.setText("Tiempo transcurrido: " + s + " s");
        // After more than 5 s of pending cancel, a process that is still alive is killed.
        if (cancelado.get() && inicioCancelacion.get() > 0
                && System.nanoTime() - inicioCancelacion.get() > 5_000_000_000L) {
            var p = proceso.get();
            if (p != null && p.isAlive()) p.destroyForcibly();
        }
    }

    /**
     * Consumes the close request and presses Cancel instead, so the window stays open until the
     * task ends.
     */
    private static void onCerrarVentana(Button cancelar, javafx.stage.WindowEvent ev) {
        ev.consume();
        cancelar.fire();
    }

    // Asks the engine to stop by writing "1" to its cancel file; otherwise the process is terminated.
    private static void onCancelarEjecucion(AtomicBoolean cancelado, AtomicLong inicioCancelacion,
                                            Button cancelar, Label estado, AtomicReference<Path> cancelFile,
                                            boolean motorActual, AtomicReference<Process> proceso,
                                            javafx.event.ActionEvent ev) {
        // Only the first press counts.
        if (!cancelado.compareAndSet(false, true)) return;
        inicioCancelacion.set(System.nanoTime());
        cancelar.setDisable(true);
        estado.setText("Solicitando cancelación al motor...");
        Path cf = cancelFile.get();
        // Engines that read a cancel file get "1" written to it. If writing fails, if the file is
        // not known yet, or if the engine is the old one, the process is asked to end.
        if (motorActual && cf != null) {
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

    /**
     * Only stops the progress UI.
     */
    private static void onTareaOptronTerminada(Runnable detenerProgreso, WorkerStateEvent ev) {
        detenerProgreso.run();
    }

    /**
     * The exception thrown after a cancel lands here and is logged as a cancellation.
     */
    private void onOptronFallida(Runnable detenerProgreso, AtomicBoolean cancelado,
                                 javafx.concurrent.Task<List<String>> tarea, WorkerStateEvent ev) {
        detenerProgreso.run();
        if (cancelado.get()) log.appendText("\nOptimización Optron cancelada.\n");
        else alert("Error Optron: " + tarea.getException().getMessage());
    }

    /**
     * Records the benchmark with the effort the solver actually received, at least 6 in 1D, then
     * shows the result in the editor tab with its report.
     */
    private void onOptronTerminada(Runnable detenerProgreso, AtomicBoolean cancelado,
                                   List<String> piezasEjecucion, javafx.concurrent.Task<List<String>> tarea,
                                   String motorEjecucion, String proyectoEjecucion,
                                   Material materialEjecucion, boolean dosD,
                                   int iteraciones, int trabajadores, long inicio,
                                   WorkerStateEvent ev) {
        detenerProgreso.run();
        if (cancelado.get()) {
            log.appendText("\nOptimización Optron cancelada.\n");
            return;
        }
        pictures.getChildren().clear();
        var resultadoOptron = registrarBenchmark(piezasEjecucion, tarea.getValue(), motorEjecucion,
                proyectoEjecucion, materialEjecucion,
                dosD ? iteraciones : Math.max(6, iteraciones),
                trabajadores, (System.nanoTime() - inicio) / 1_000_000_000.0);
        showResult(resultadoOptron);
        registrarMaterialResultado(materialEjecucion);
        if (pestañasResultados != null) pestañasResultados.getSelectionModel().select(0);
        editor.mostrarInforme();
    }

    /**
     * Runs every 200 ms on the FX thread, and the pending update is taken and cleared so it runs
     * only once. The remaining time is elapsed × (1 − p) / p, shown only for p from 10% up to but
     * not including 100%, after 3 s and with no cancel or finish pending: 40 s at 25% gives 120 s.
     */
    private static void onProgresoOptron(AtomicReference<Runnable> actualizacion, boolean nexusActivo,
                                         AtomicReference<String> ultimaEstrategiaNexus, Label avanceNexus,
                                         Label intentos, AtomicReference<String> mensajeIntentos,
                                         Label trabajadores, AtomicInteger trabajadoresActivos,
                                         int numeroTrabajadores, Label heap, Label cpuLabel,
                                         long inicio, Label tiempo, ProgressBar barra, Label restante,
                                         AtomicBoolean fuerzaFinalizar, AtomicBoolean cancelado,
                                         Button finalizar, AtomicBoolean finDisponible,
                                         javafx.event.ActionEvent ev) {
        Runnable primero = actualizacion.getAndSet(null);
        if (primero != null) primero.run();
        if (nexusActivo && !ultimaEstrategiaNexus.get().isEmpty()) avanceNexus.setText(ultimaEstrategiaNexus.get());
        intentos.setText(mensajeIntentos.get());
        trabajadores.setText("Trabajadores activos: " + trabajadoresActivos.get()
                + " / " + numeroTrabajadores);
        var rt = Runtime.getRuntime();
        heap.setText("Heap Java: "
                + (rt.totalMemory() - rt.freeMemory()) / (1024 * 1024) + " / "
                + rt.maxMemory() / (1024 * 1024) + " MB");
        try {
            var os = java.lang.management.ManagementFactory.getOperatingSystemMXBean();
            if (os instanceof com.sun.management.OperatingSystemMXBean sunOs) {
                // A negative load means the value is not available, so the label keeps its old
                // text.
                double cpu = sunOs.getProcessCpuLoad();
                if (cpu >= 0) cpuLabel.setText(String.format(java.util.Locale.US, "CPU proceso: %.1f%%", cpu * 100.0));
            }
        } catch (RuntimeException ignored) {}
        var s = (System.nanoTime() - inicio) / 1_000_000_000L;
        tiempo.setText("Tiempo transcurrido: " + s + " s");
        double prog = barra.getProgress();
        restante.setText("Tiempo restante estimado: "
                + (prog >= 0.10 && prog < 1.0 && s >= 3 && !cancelado.get() && !fuerzaFinalizar.get()
                    ? Math.round(s * (1.0 - prog) / prog) + " s" : "—"));
        // Use-best is enabled only when the solver reported a usable result and neither cancel nor
        // finish is pending.
        finalizar.setDisable(!finDisponible.get() || cancelado.get() || fuerzaFinalizar.get());
    }

    private static void onCerrarVentanaOptron(Button cancelar, javafx.stage.WindowEvent ev) {
        ev.consume();
        cancelar.fire();
    }

    /**
     * From now on stopAfterBest returns true; the solver decides when to stop.
     */
    private static void onFinalizarIntento(AtomicBoolean fuerzaFinalizar, Button finalizar,
                                           Label estado, javafx.event.ActionEvent ev) {
        fuerzaFinalizar.set(true);
        finalizar.setDisable(true);
        estado.setText("Finalizando el intento actual...");
    }

    /**
     * Cancel also disables use-best; the worker sees the flag through its cancel supplier.
     */
    private static void onCancelarOptron(AtomicBoolean cancelado, Button finalizar, Button cancelar,
                                         Label estado, javafx.event.ActionEvent ev) {
        cancelado.set(true);
        finalizar.setDisable(true);
        cancelar.setDisable(true);
        estado.setText("Cancelando...");
    }

    /**
     * Adapters that refresh the palette preview on any change.
     */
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

    /**
     * Empty because celdaIngreso has already written the value.
     */
    private static void onNumeroEditado(TableColumn.CellEditEvent<PiezaDef, Double> ev) {}

    // Angle columns also accept zero and negative values.
    private TableCell<PiezaDef, Double> createNumberCell(String text, DoubleProp getter,
                                                         TableColumn<PiezaDef, Double> col) {
        // Commas are accepted as decimal points. Values must be finite and positive, except in
        // columns whose header starts with "Áng.", so the header text decides the rule.
        return celdaIngreso(txt -> Double.parseDouble(txt.replace(',', '.')),
                value -> value != null && Double.isFinite(value)
                        && (text.startsWith("Áng.") || value > 0),
                (piece, value) -> getter.get(piece).set(value));
    }

    /**
     * A Double view of the piece's property, tied to it in both directions.
     */
    private static ObservableValue<Double> valorNumero(DoubleProp getter,
                                                       TableColumn.CellDataFeatures<PiezaDef, Double> f) {
        return getter.get(f.getValue()).asObject();
    }

    private void onSeleccionPieza(javafx.beans.value.ObservableValue<? extends PiezaDef> obs,
                                  PiezaDef antes, PiezaDef ahora) {
        if (ahora != null) editor.resaltarId(ahora.getId());
    }

    /**
     * Rotation cell. The check box writes the flag directly, is disabled when the material forbids
     * rotation or has grain, and is not focusable, so keyboard focus stays on the table cell. A
     * click moves entry focus here.
     */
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
                    // Even a ticked box stores false when rotation is not available.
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
                // A piece flagged for rotation shows unticked when the material forbids it, but
                // the flag itself is left alone.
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
        // Accepts whole numbers above 0 only: "1,5" and "0" are both refused.
        return celdaIngreso(Integer::parseInt, value -> value > 0, PiezaDef::setCantidad);
    }

    private static ObservableValue<Integer> valorCantidad(TableColumn.CellDataFeatures<PiezaDef, Integer> f) {
        return f.getValue().cantidadProperty().asObject();
    }

    private static void onIdEdit(TableColumn.CellEditEvent<PiezaDef, String> ev) {}

    /**
     * Code cells accept any non-empty text; celdaIngreso has already checked uniqueness and '|'.
     * The id is rebuilt with its prefix, and the editor colors are refreshed because they are
     * keyed by id.
     */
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

    /**
     * Recomputed when the id changes, showing the part after the last '/'.
     */
    private static ObservableValue<String> valorCodigo(TableColumn.CellDataFeatures<PiezaDef, String> f) {
        return Bindings.createStringBinding(() -> codigoVisible(f.getValue().getId()),
                new Observable[]{f.getValue().idProperty()});
    }

    /**
     * Choosing a color marks the piece as manual, so palette recoloring of non-manual pieces skips
     * it.
     */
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

    /**
     * Keyboard navigation while no cell is editing, since editing cells handle their own keys.
     * Focus outside the input columns jumps to the first one, and Space acts only on the rotation
     * column. The event is consumed so the table does not also move.
     */
    private void onTeclaPiezas(KeyEvent ev) {
        if (piezasTable.getEditingCell() != null || rows.isEmpty()) return;
        KeyCode code = ev.getCode();
        if (code != KeyCode.ENTER && code != KeyCode.TAB && code != KeyCode.LEFT
                && code != KeyCode.RIGHT && code != KeyCode.UP && code != KeyCode.DOWN
                && code != KeyCode.SPACE) return;
        var columnas = columnasIngreso();
        if (columnas.isEmpty()) return;

        TablePosition<PiezaDef, ?> pos = piezasTable.getFocusModel().getFocusedCell();
        // The focused row is clamped into range, for example to the last row after a deletion.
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

    /**
     * Keeps the filter on the table's current scene only.
     */
    private void onEscenaCambiada(javafx.beans.value.ObservableValue<? extends Scene> obs, Scene antes, Scene ahora) {
        if (antes != null) antes.removeEventFilter(MouseEvent.MOUSE_PRESSED, filtroIngreso);
        if (ahora != null) ahora.addEventFilter(MouseEvent.MOUSE_PRESSED, filtroIngreso);
    }

    // Ends pending entry unless the click lands inside the text field of a cell being edited in the pieces table.
    private void onPresionRaton(MouseEvent ev) {
        // Nothing is being edited, so there is nothing to end.
        if (finalizarIngresoPendiente == null) return;
        Object target = ev.getTarget();
        Node nodo = target instanceof Node n ? n : null;
        while (nodo != null) {
            // A click inside the text field of an editing cell of this table keeps the edit; any
            // other click commits or drops it.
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
                            : getTableRow().getItem();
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

    /**
     * Reloads both spaces from the root, since either catalog may have changed.
     */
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
}
