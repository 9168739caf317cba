/*
 * Turns the line-based result of an optimization engine into an interactive JavaFX view of 2D
 * sheets or 1D bars, one tab per sheet or bar. `load` resets all state and parses pipe-separated
 * records into pieces, cut and trim lines, remnants and per-stock formats. It keeps the raw lines
 * in `ultimaRespuestaMotor` for the Nexus, report, history and session features. Every change (tab
 * switch, wheel zoom, middle-button pan, option toggle, piece move) ends in `draw`, which rebuilds
 * the whole canvas from the shared lists using `scale`, `originX` and `originY`. Hover help and
 * mouse moves invert that mapping back to millimetres. In 2D, pieces can be moved, rotated or sent
 * to another sheet; a successful move sets `edited`, which hides the engine's cuts and remnants
 * until `restore` brings back the deep copies in `original`.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Consumer;
import java.util.prefs.Preferences;

import javafx.animation.AnimationTimer;
import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.geometry.Point2D;
import javafx.geometry.Pos;
import javafx.geometry.Side;
import javafx.geometry.VPos;
import javafx.scene.Cursor;
import javafx.scene.Group;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceDialog;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.scene.shape.Line;
import javafx.scene.shape.Polygon;
import javafx.scene.shape.Rectangle;
import javafx.scene.shape.StrokeType;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;

import app.search.NexusArchive;

/**
 * Editor visual de layouts 2D (planchas) y 1D (barras):
 * múltiples formatos, desperdicios, colores, resaltado, cortes, despuntes,
 * zoom, desplazamiento y edición manual.
 */
public class LayoutEditor extends BorderPane {
    /**
     * Starting size of the drawing pane; the viewport listener replaces it with the real visible
     * size once the scroll pane is laid out.
     */
    private static final double INITIAL_W = 810.0;
    private static final double INITIAL_H = 530.0;
    /**
     * Visible viewport size in pixels. `draw`, `escalaBaseVista` and the zoom timer use it to
     * centre the stock and compute the scale.
     */
    private double availableW = INITIAL_W;
    private double availableH = INITIAL_H;

    /**
     * Pieces as currently shown and edited. Mouse handlers and `tryPosition` change them in place.
     */
    private final List<Piece> parts = new ArrayList<>();
    /**
     * Deep copies taken at the end of `load`. `restore` copies them back into `parts`, so they are
     * never edited themselves.
     */
    private final List<Piece> original = new ArrayList<>();

    private final Label nexusLabel = new Label();
    private final Button nexusButton = new Button("Resultados Nexus");
    private final Button informeButton = new Button("Resumen", InformeOptimizacion.icon(false));
    private final Button historialButton = new Button("Historial", InformeOptimizacion.icon(true));
    /**
     * Row with the Nexus label and the report and history buttons. `actualizarNexus` shows or
     * hides its parts to match the last result.
     */
    private final HBox nexusBar = new HBox(10, nexusLabel, nexusButton, informeButton, historialButton);
    /**
     * Optional listener that receives the restored record list after a Nexus alternative replaces
     * the layout.
     */
    private Consumer<List<String>> nexusChanged;
    /**
     * Copy of the last lines passed to `load`. An empty list means there is no result, which
     * disables the report and makes session saving delete the file.
     */
    private List<String> ultimaRespuestaMotor = new ArrayList<>();

    /** Abre el resumen técnico del resultado ya obtenido, sin ejecutar una optimización nueva. */
    public void mostrarInforme() {
        // Without stored engine lines there is nothing to summarise, so the call does nothing.
        if (!ultimaRespuestaMotor.isEmpty()) {
            InformeOptimizacion.mostrar(InformeOptimizacion.owner(this), ultimaRespuestaMotor, edited);
        }
    }

    public void setOnNexusChanged(Consumer<List<String>> nexusChanged) { this.nexusChanged = nexusChanged; }

    /**
     * Shows the Nexus label and button only when the stored lines have a non-empty winner field,
     * and disables the report button when no lines are stored. The active alternative is added to
     * the label only when it is set and differs from the winner; for example winner A and active B
     * gives "Ganador: A | Activo: B", while active A gives just the winner.
     */
    private void actualizarNexus() {
        String winner = NexusArchive.readField(ultimaRespuestaMotor, "OPTRON_NEXUS_WINNER");
        String active = NexusArchive.readField(ultimaRespuestaMotor, "OPTRON_NEXUS_ACTIVE");
        boolean visible = !winner.isEmpty();
        nexusLabel.setVisible(visible);
        nexusLabel.setManaged(visible);
        nexusButton.setVisible(visible);
        nexusButton.setManaged(visible);
        informeButton.setDisable(ultimaRespuestaMotor.isEmpty());
        nexusLabel.setText("Nexus | Ganador: " + OptronNexusDialog.name(winner)
                + (active.isEmpty() || active.equals(winner) ? "" : " | Activo: " + OptronNexusDialog.name(active)));
    }

    /**
     * Lets the user pick an archived alternative. If the layout was edited, the user must confirm
     * losing the changes. The chosen archive is rebuilt into a full record list and reloaded
     * through `load`. A cancelled dialog leaves everything as it was.
     */
    private void abrirNexus() {
        OptronNexusDialog.mostrar(getScene() == null ? null : getScene().getWindow(), ultimaRespuestaMotor).ifPresent(selected -> {
            if (edited && new Alert(Alert.AlertType.CONFIRMATION,
                    "Se perderán los cambios manuales del layout actual. ¿Continuar?", ButtonType.OK, ButtonType.CANCEL)
                    .showAndWait().orElse(ButtonType.CANCEL) != ButtonType.OK) return;
            try {
                List<String> restored = NexusArchive.restoreArchive(ultimaRespuestaMotor, selected);
                // Benchmark identifiers from the current lines are copied into the restored list
                // so the history button, which reads BENCHMARK_ID from the stored lines, still
                // finds them after reloading.
                for (String line : ultimaRespuestaMotor) {
                    if (line.startsWith("BENCHMARK_ID|")) restored.add(line);
                }
                // The material fields are saved before `load`, because `load` resets them to
                // empty; they are put back right after.
                String codigo = materialCodigoResultado;
                String nombre = materialNombreResultado;
                double espesor = materialEspesorResultado;
                load(restored);
                setMaterialResultado(codigo, nombre, espesor);
                // Listeners get the same restored lines that `load` now holds, so outside views
                // can stay in step.
                if (nexusChanged != null) nexusChanged.accept(restored);
            } catch (RuntimeException error) {
                // A runtime failure while rebuilding or loading is reported in an error dialog
                // instead of leaving the handler.
                new Alert(Alert.AlertType.ERROR, error.getMessage()).showAndWait();
            }
        });
    }

    /**
     * Cut or trim segment in stock millimetres, read from CUT or TRIM records. `trim` picks dashed
     * drawing and separate counting; `index` is kept only for PDF export.
     */
    private static final class CutLine {
        int stock, index;
        double x1, y1, x2, y2; boolean trim;
    }
    private final List<CutLine> cutLines = new ArrayList<>();

    /** Retazo (área libre) entre piezas, calculado por el motor. */
    private static final class Remnant {
        /**
         * `number` links the remnant to its REMNANT_STATUS record; `stock` selects the tab on
         * which it is drawn and hit-tested.
         */
        int number, stock;
        double w, h, x, y;
        /**
         * Set from REMNANT_STATUS after parsing. Recoverable remnants get a plain fill, all others
         * are hatched.
         */
        boolean recuperable = false;
    }

    /**
     * Placed piece. `w` and `h` are the unrotated sizes, and `effectiveW`/`effectiveH` swap them
     * when `rotated` is set. The angles are only read from 1D records and only used in 1D drawing.
     */
    private static class Piece {
        int number, stock;
        double w, h, x, y, angleStart, angleEnd;
        boolean rotated, allowRotate;
        String id;

        /**
         * Copies field by field so `original` and `parts` never share objects; editing a live
         * piece then cannot change the snapshot `restore` uses.
         */
        Piece copy() {
            Piece piece = new Piece();
            piece.number = number;
            piece.stock = stock;
            piece.w = w;
            piece.h = h;
            piece.x = x;
            piece.y = y;
            piece.angleStart = angleStart;
            piece.angleEnd = angleEnd;
            piece.rotated = rotated;
            piece.allowRotate = allowRotate;
            piece.id = id;
            return piece;
        }
    }
    private final List<Remnant> remnants = new ArrayList<>();
    /**
     * Material of the shown result, set by `setMaterialResultado`, cleared by `load` and passed
     * through to PDF data and session files.
     */
    private String materialCodigoResultado = "";
    private String materialNombreResultado = "";
    private double materialEspesorResultado = 0.0;
    private final CheckBox hatchRemnants = new CheckBox("Achurar desperdicios");
    /**
     * True once a manual move succeeds. While set, `draw` hides cuts, cut markers and remnant
     * hatching, and `updateKpis` omits the cut length, since these describe the engine's
     * placement.
     */
    private boolean edited = false;
    private final CheckBox showCuts = new CheckBox("Mostrar cortes");
    private final CheckBox highlightFirstCut = new CheckBox("Primer corte");
    private static final Color FIRST_CUT_COLOR = Color.web("#009DE0");
    /**
     * Set by `load` when any line starts with "MESSAGE|Optron". It shifts displayed piece numbers
     * by one and enables the first-cut highlight in 2D.
     */
    private boolean optronResult;
    private final Label stockFormatLabel = new Label();
    private final Label formatsSummary = new Label();
    private final CheckBox showTrims = new CheckBox("Mostrar despuntes");
    private final CheckBox showDimensions = new CheckBox("Mostrar medidas");
    private final CheckBox showCutNumbers = new CheckBox("Numerar cortes");
    /**
     * Holds "Flecha" or "Bandera"; `draw` draws a flag marker only for "Bandera" and an arrow
     * otherwise.
     */
    private final ComboBox<String> cutMarkerStyle = new ComboBox<>();

    /**
     * Label data keyed by piece id. Pieces without an entry fall back to what `obtenerEtiqueta`
     * derives from the id.
     */
    private final Map<String, EtiquetaInfo> etiquetas = new HashMap<>();
    /**
     * Preferences node for label and view options. The 1d workspace uses the "lineales" child
     * node, so bar and sheet editors keep separate settings.
     */
    private final Preferences etiquetaPrefs;
    private final String espacioTrabajo;
    private final Button configurarEtiquetas = new Button("Configurar etiquetas...");
    /**
     * Label options restored from preferences in the constructor and changed only through the
     * label dialog.
     */
    private String modoAdicional = "Pedido";
    private String textoFijo = "";
    private boolean mostrarNombre = true;
    private boolean mostrarNumero = true;
    private String estiloMedidas = "Perimetrales";
    private final Label cutsInfo = new Label("Cortes: — | Despuntes: —");

    /**
     * Canvas that `draw` clears and refills on every redraw.
     */
    private final Pane drawing = new Pane();
    /**
     * Hover help label inside the mouse-transparent overlay. `objetivoAyuda` is the piece or
     * remnant it describes, and the two scene coordinates are the last cursor position used to
     * place it.
     */
    private final Label ayudaPieza = new Label();
    private final Pane capaAyuda = new Pane();
    private Object objetivoAyuda;
    private double ayudaEscenaX;
    private double ayudaEscenaY;
    private final TabPane tabLayouts = new TabPane();
    private final Label info = new Label("Ejecuta una optimización para comenzar.");
    private final Label detail = new Label("Selecciona una pieza");
    private final Label globalKpi = new Label("Planchas: — | Aprovechamiento: — | No ocupado: —");
    private final Label stockKpi = new Label("Selecciona una plancha o barra para ver sus indicadores.");
    private final Button rotate = new Button("Girar 90°");
    private final Button restore = new Button("Restaurar original");
    private final Button fitView = new Button("Ajustar a ventana");
    private final Button moveStock = new Button("Mover a barra/plancha...");
    private final TextField xField = new TextField();
    private final TextField yField = new TextField();
    private final Button setXY = new Button("Aplicar X/Y");

    /**
     * Defaults that `load` and `limpiarResultado` restore; the material sizes are the fallback for
     * stocks without STOCK_INFO, and `saw` is the kerf width in millimetres.
     */
    private boolean twoD = true;
    private double materialW = 2140, materialH = 3300, saw = 3;
    /**
     * Dimensions and code for each stock index, filled only from valid STOCK_INFO records.
     */
    private final Map<Integer, StockInfo> stockInfo = new HashMap<>();
    private Piece selected;
    /**
     * Fill colours by piece id; pieces without an entry get the default fill in `draw` and in PDF
     * data.
     */
    private Map<String, Color> colors = new HashMap<>();
    private Consumer<String> onPieceSelected;
    private String highlightedId;
    /**
     * Mapping set by each `draw`: screen x = originX + mm × scale, and likewise for y. Hover,
     * wheel zoom and dragging invert it, and a scale of zero or less means nothing has been drawn
     * yet.
     */
    private double scale, originX, originY;

    private static class StockInfo {
        double width, height; String code;
        /**
         * Width, height and code of one stock; in 1D the height may be zero and only the width
         * counts.
         */
        StockInfo(double w, double h, String c) { width=w; height=h; code=c; }
    }

    public static final class EtiquetaInfo {
        /**
         * Immutable label data; every field is trimmed and null becomes an empty string, so
         * callers can call isEmpty without null checks.
         */
        public final String codigo, pedido, descripcion, referencia;
        public EtiquetaInfo(String codigo, String pedido, String descripcion, String referencia) {
            this.codigo = codigo == null ? "" : codigo.trim();
            this.pedido = pedido == null ? "" : pedido.trim();
            this.descripcion = descripcion == null ? "" : descripcion.trim();
            this.referencia = referencia == null ? "" : referencia.trim();
        }
    }

    private static class ViewState {
        /**
         * Zoom multiplies the base scale; the offsets are pixels added after centring. The
         * defaults 1, 0, 0 mean a centred fit.
         */
        double zoom = 1, offsetX = 0, offsetY = 0;
    }

    /**
     * Per-view zoom and pan, keyed by `claveVista`; removing an entry resets that view to the fit.
     */
    private final Map<Integer, ViewState> viewStates = new HashMap<>();

    public void setMaterialResultado(String codigo, String nombre, double espesor) {
        // Null arguments are stored as empty strings; the thickness is stored as given.
        materialCodigoResultado = codigo == null ? "" : codigo.trim();
        materialNombreResultado = nombre == null ? "" : nombre.trim();
        materialEspesorResultado = espesor;
    }

    private Path carpetaSesion() {
        // Session folder under the user's home directory, with a separate sub-folder per workspace
        // ("1d" or "2d").
        return Paths.get(System.getProperty("user.home"), ".optiplac", espacioTrabajo);
    }

    private String numeroPieza(Piece p) {
        // Example: piece number 0 shows as "1." in an Optron result and as "0." otherwise.
        return (optronResult ? p.number + 1 : p.number) + ".";
    }

    public void setEtiquetas(Map<String, EtiquetaInfo> nuevas) {
        // Replaces all labels and redraws; a null map just clears them.
        etiquetas.clear();
        if (nuevas != null) etiquetas.putAll(nuevas);
        draw();
    }

    /** Etiqueta registrada para la pieza o, si no existe, derivada de su id ("pedido/código"). */
    private EtiquetaInfo obtenerEtiqueta(Piece p) {
        // An explicit entry for the id always wins.
        EtiquetaInfo etq = etiquetas.get(p.id);
        if (etq != null) return etq;
        String id = p.id == null ? "" : p.id.trim();
        int barra = id.indexOf('/');
        // A slash splits the id into order and code only when it is neither the first nor the last
        // character; for example "P12/AB-3" gives order "P12" and code "AB-3", while "/AB" or
        // "AB/" becomes the whole code.
        if (barra > 0 && barra + 1 < id.length()) {
            return new EtiquetaInfo(id.substring(barra + 1), id.substring(0, barra), "", "");
        }
        // A null id gives an empty code, which callers replace with "#" plus the piece number.
        return new EtiquetaInfo(id, "", "", "");
    }

    private String lineaAdicional(EtiquetaInfo etq) {
        // The second label line depends on the chosen mode; "Ocultar" and any unknown value give
        // an empty string, which callers treat as no line.
        if ("Pedido".equals(modoAdicional)) return etq.pedido.isEmpty() ? "" : "Pedido: " + etq.pedido;
        if ("Descripción".equals(modoAdicional)) return etq.descripcion;
        if ("Referencia".equals(modoAdicional)) return etq.referencia;
        if ("Texto fijo".equals(modoAdicional)) return textoFijo;
        return "";
    }

    private void abrirConfigEtiquetas() {
        // Modal dialog editing the label options. Only OK applies the values, saves them to
        // preferences and redraws; cancelling changes nothing.
        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.setTitle("OptiPlac - Configurar etiquetas");
        dialog.setHeaderText("Información dentro de cada pieza del layout");
        if (getScene() != null) dialog.initOwner(getScene().getWindow());
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        CheckBox codigo = new CheckBox("Línea 1: mostrar código de pieza");
        codigo.setSelected(mostrarNombre);
        CheckBox numero = new CheckBox("Mostrar número de pieza");
        numero.setSelected(mostrarNumero);
        ComboBox<String> estilo = new ComboBox<>();
        estilo.getItems().addAll("Centradas", "Perimetrales", "Combinadas");
        estilo.setValue(estiloMedidas);
        // Piece number and dimension style only apply to 2D, so they are greyed out for bars.
        numero.setDisable(!twoD);
        estilo.setDisable(!twoD);
        ComboBox<String> adicional = new ComboBox<>();
        adicional.getItems().addAll("Pedido", "Descripción", "Referencia", "Texto fijo", "Ocultar");
        adicional.setValue(modoAdicional);
        TextField fijo = new TextField(textoFijo);
        fijo.setPromptText("Información común a todas las piezas");
        fijo.setDisable(!"Texto fijo".equals(adicional.getValue()));
        // The fixed-text field is enabled only while "Texto fijo" is chosen.
        adicional.setOnAction(e -> fijo.setDisable(!"Texto fijo".equals(adicional.getValue())));
        Label lineaMedidas = new Label("Línea 3: dimensiones (controladas por 'Mostrar medidas')");
        Label nota = new Label("En piezas pequeñas se omiten líneas que no caben.\nEl tooltip conserva la información completa.");
        VBox contenido = new VBox(10, numero, codigo, new Label("Estilo de medidas"), estilo,
                new Label("Línea 2: dato adicional"), adicional, fijo, lineaMedidas, nota);
        contenido.setPadding(new Insets(12));
        dialog.getDialogPane().setContent(contenido);
        Optional<ButtonType> result = dialog.showAndWait();
        if (result.isPresent() && result.get() == ButtonType.OK) {
            mostrarNombre = codigo.isSelected();
            // In 1D the disabled controls are ignored, so the stored number and style settings
            // stay as they were.
            if (twoD) {
                mostrarNumero = numero.isSelected();
                estiloMedidas = estilo.getValue();
            }
            etiquetaPrefs.putBoolean("etq.numero", mostrarNumero);
            etiquetaPrefs.put("etq.estiloMedidas", estiloMedidas);
            modoAdicional = adicional.getValue();
            // The fixed text is trimmed, and a null value is stored as an empty string.
            textoFijo = fijo.getText() == null ? "" : fijo.getText().trim();
            etiquetaPrefs.putBoolean("etq.codigo", mostrarNombre);
            etiquetaPrefs.put("etq.linea2", modoAdicional);
            etiquetaPrefs.put("etq.textofijo", textoFijo);
            draw();
        }
    }

    private void ocultarAyuda() {
        // Clearing the target makes the next hover reset the label text, even when the cursor
        // returns to the same piece.
        objetivoAyuda = null;
        ayudaPieza.setVisible(false);
    }

    /** Muestra la ayuda de la pieza o retazo bajo el cursor. */
    private void actualizarAyuda(MouseEvent event) {
        // Help is hidden while any mouse button is down (dragging, panning, clicking), when no tab
        // is selected, or before the first draw has set a scale.
        if (scale <= 0 || tabLayouts.getSelectionModel().getSelectedItem() == null || event.isPrimaryButtonDown()
                || event.isMiddleButtonDown() || event.isSecondaryButtonDown()) {
            ocultarAyuda();
            return;
        }
        Point2D local = drawing.sceneToLocal(event.getSceneX(), event.getSceneY());
        // Converts the cursor into stock millimetres by inverting the draw mapping; for example
        // local x 300 with originX 100 and scale 0.2 gives 1000 mm.
        double mx = (local.getX() - originX) / scale;
        double my = (local.getY() - originY) / scale;
        ayudaEscenaX = event.getSceneX();
        ayudaEscenaY = event.getSceneY();
        Object objetivo = null;
        String texto = null;
        // Pieces are scanned from last to first because later pieces are drawn on top, so the
        // topmost piece under the cursor wins.
        for (int i = parts.size() - 1; i >= 0; i--) {
            Piece p = parts.get(i);
            if (p.stock != currentStock()) continue;
            double w = twoD ? effectiveW(p) : p.w;
            // A 1D bar is drawn 110 units high, and the hit test uses that same height.
            double h = twoD ? effectiveH(p) : 110;
            if (mx >= p.x && mx <= p.x + w && my >= p.y && my <= p.y + h) {
                EtiquetaInfo etq = obtenerEtiqueta(p);
                String nombre = etq.codigo.isEmpty() ? "#" + p.number : etq.codigo;
                String adicional = lineaAdicional(etq);
                String medidas = twoD ? formatoMedida(w) + " × " + formatoMedida(h) + " mm"
                        : formatoMedida(p.w) + " mm";
                String base = (twoD ? "Pieza " + numeroPieza(p) + "\n" : "") + nombre
                        + (adicional.isEmpty() ? "" : "\n" + adicional) + "\n" + medidas;
                if (twoD) {
                    // Area in m² is mm² divided by one million; a 600 × 400 piece shows 0.2400 m².
                    texto = base + "\nÁrea: " + String.format(Locale.US, "%.4f", w * h / 1_000_000.0) + " m²";
                } else {
                    // Bar length in metres; 2450 mm shows as 2.450 m.
                    texto = base + "\nLongitud: " + String.format(Locale.US, "%.3f", p.w / 1000.0) + " m";
                }
                if (twoD && p.rotated) texto = texto + "\nPieza girada 90°";
                objetivo = p;
                break;
            }
        }
        // Remnants are hit-tested only where `draw` shows them: 2D, not edited and hatching on,
        // and only when no piece was found.
        if (objetivo == null && twoD && !edited && hatchRemnants.isSelected()) {
            for (Remnant r : remnants) {
                if (r.stock == currentStock() && mx >= r.x && mx <= r.x + r.w && my >= r.y && my <= r.y + r.h) {
                    objetivo = r;
                    texto = (r.recuperable ? "Retazo recuperable (sin achurado)" : "Desperdicio (achurado)")
                            + "\nMedidas: " + formatoMedida(r.w) + " × " + formatoMedida(r.h)
                            + " mm\nÁrea: " + String.format(Locale.US, "%.4f", r.w * r.h / 1_000_000.0) + " m²";
                    break;
                }
            }
        }
        if (objetivo == null) {
            ocultarAyuda();
            return;
        }
        // The text is set only when the target changes or the label was hidden, so moving within
        // one piece just repositions it.
        if (objetivo != objetivoAyuda || !ayudaPieza.isVisible()) {
            objetivoAyuda = objetivo;
            ayudaPieza.setText(texto);
            ayudaPieza.setVisible(true);
        }
        posicionarAyuda();
    }

    /** Coloca la ayuda junto al cursor sin salirse de la capa. */
    private void posicionarAyuda() {
        if (capaAyuda.getScene() == null) return;
        // Places the label 18 px right of and 20 px below the cursor, but at least 4 px from the
        // top-left and 6 px from the right and bottom. In a 500 px wide overlay with a 200 px
        // label, a cursor at x 400 gives x = min(418, 294) = 294.
        Point2D punto = capaAyuda.sceneToLocal(ayudaEscenaX, ayudaEscenaY);
        // Minimum width 100 and height 26 px.
        double ancho = Math.max(100, ayudaPieza.prefWidth(-1));
        double alto = Math.max(26, ayudaPieza.prefHeight(ancho));
        double maxX = Math.max(4, capaAyuda.getWidth() - ancho - 6);
        double maxY = Math.max(4, capaAyuda.getHeight() - alto - 6);
        double x = Math.max(4, Math.min(punto.getX() + 18, maxX));
        double y = Math.max(4, Math.min(punto.getY() + 20, maxY));
        ayudaPieza.resizeRelocate(x, y, ancho, alto);
    }

    private StockInfo stockDimensions(int stock) {
        // Stocks without a valid STOCK_INFO use the global material size and an empty code.
        StockInfo si = stockInfo.get(stock);
        return si != null ? si : new StockInfo(materialW, materialH, "");
    }

    private double stockArea(int stock) {
        StockInfo si = stockDimensions(stock);
        // Returns mm² in 2D and mm of length in 1D, matching how piece usage is summed.
        return twoD ? si.width * si.height : si.width;
    }

    public void setColors(Map<String, Color> nuevos) {
        // Keeps its own copy, so later changes to the caller's map are not seen.
        colors = new HashMap<>(nuevos);
        draw();
    }

    public void setOnPieceSelected(Consumer<String> onPieceSelected) { this.onPieceSelected = onPieceSelected; }

    public void resaltarId(String highlightedId) {
        // Pieces whose id equals this value get the orange outline; null highlights nothing.
        this.highlightedId = highlightedId;
        draw();
    }

    public void guardarVista() {
        // Saves the current stock and its zoom and pan so the next `load` can reopen the same
        // view. Nothing is saved when no tab is selected.
        int stock = currentStock();
        if (stock == Integer.MIN_VALUE) return;
        ViewState v = view();
        etiquetaPrefs.putInt("layout.stock", stock);
        etiquetaPrefs.putDouble("layout.zoom", v.zoom);
        etiquetaPrefs.putDouble("layout.offsetX", v.offsetX);
        etiquetaPrefs.putDouble("layout.offsetY", v.offsetY);
    }

    /** En 2D todas las planchas comparten la misma vista; en 1D cada barra tiene la suya. */
    private int claveVista() {
        // Integer.MIN_VALUE is the single shared 2D key; it is also what `currentStock` returns
        // when no tab is selected.
        return twoD ? Integer.MIN_VALUE : currentStock();
    }

    private ViewState view() {
        // Creates and stores a default view on first use, so callers may change the returned
        // object directly.
        int clave = claveVista();
        ViewState v = viewStates.get(clave);
        if (v == null) {
            v = new ViewState();
            viewStates.put(clave, v);
        }
        return v;
    }

    /**
     * Rotation swaps width and height; for example 600 × 400 rotated takes 400 × 600 on the sheet.
     */
    private static double effectiveW(Piece p) { return p.rotated ? p.h : p.w; }
    private static double effectiveH(Piece p) { return p.rotated ? p.w : p.h; }

    /**
     * With no argument the editor uses the 2D workspace.
     */
    public LayoutEditor() { this("2d"); }

    public LayoutEditor(String espacioTrabajo) {
        // Only "1d" in any letter case selects the bar workspace; any other value, including null,
        // becomes "2d".
        this.espacioTrabajo = "1d".equalsIgnoreCase(espacioTrabajo) ? "1d" : "2d";
        Preferences prefsBase = Preferences.userNodeForPackage(LayoutEditor.class);
        etiquetaPrefs = "1d".equals(this.espacioTrabajo) ? prefsBase.node("lineales") : prefsBase;
        // The help label is not managed, so `posicionarAyuda` sizes and places it by hand. The
        // overlay ignores the mouse so events still reach the scroll pane beneath.
        ayudaPieza.setManaged(false);
        ayudaPieza.setMouseTransparent(true);
        capaAyuda.setMouseTransparent(true);
        capaAyuda.setPickOnBounds(false);
        capaAyuda.getChildren().add(ayudaPieza);
        ayudaPieza.setVisible(false);
        ayudaPieza.setWrapText(true);
        ayudaPieza.setMaxWidth(360);
        ayudaPieza.setStyle(
                "-fx-font-family: 'Segoe UI', 'Arial'; "
                        + "-fx-font-size: 14px; "
                        + "-fx-text-fill: #172B4D; "
                        + "-fx-background-color: #F8FAFC; "
                        + "-fx-background-radius: 6px; "
                        + "-fx-border-color: #CBD5E1; "
                        + "-fx-border-radius: 6px; "
                        + "-fx-padding: 9px 12px; "
                        + "-fx-effect: dropshadow(gaussian, rgba(0,0,0,0.17), 8, 0.15, 0, 2);");

        drawing.setPrefSize(INITIAL_W, INITIAL_H);
        drawing.setMinSize(0,0);
        drawing.setStyle("-fx-background-color: #f7f8fa; -fx-border-color: #cbd5e1;");

        ScrollPane scrollPane = new ScrollPane(drawing);
        // Both fit flags keep the drawing pane the size of the viewport; zoom and pan are done by
        // redrawing, not by scrolling.
        scrollPane.setFitToWidth(true);
        scrollPane.setFitToHeight(true);

        // El lienzo se ajusta al área visible del ScrollPane.
        scrollPane.viewportBoundsProperty().addListener((obs, oldB, newB) -> {
            double w = Math.max(1, newB.getWidth());
            double h = Math.max(1, newB.getHeight());
            // Viewports under 80 px and changes under 1 px are ignored, which avoids redraws while
            // resizing and loops with the pane's own size.
            if (w < 80 || h < 80) return;
            if (Math.abs(availableW - w) < 1.0 && Math.abs(availableH - h) < 1.0) return;
            availableW = w; availableH = h;
            drawing.setPrefSize(availableW, availableH);
            draw();
        });

        // The StackPane lays the help overlay over the whole scroll pane, so the label can float
        // above any piece.
        Pane canvasLayer = new StackPane(scrollPane, capaAyuda);
        setCenter(canvasLayer);
        // Event filters see mouse moves before piece groups consume them, so hover help works over
        // pieces too.
        scrollPane.addEventFilter(MouseEvent.MOUSE_MOVED, this::actualizarAyuda);
        scrollPane.addEventFilter(MouseEvent.MOUSE_PRESSED, event -> ocultarAyuda());
        scrollPane.addEventHandler(MouseEvent.MOUSE_EXITED, event -> {
            var local = scrollPane.sceneToLocal(event.getSceneX(), event.getSceneY());
            // Hides the help only when the exit point really lies outside the scroll pane's
            // bounds.
            if (local.getX() < 0 || local.getY() < 0
                    || local.getX() >= scrollPane.getWidth()
                    || local.getY() >= scrollPane.getHeight()) ocultarAyuda();
        });

        // Navegación: rueda para zoom animado, botón central para desplazar.
        double[] zoomObjetivo = {1.0};
        // One-element arrays and pairs act as mutable state shared by the wheel filter and the
        // zoom timer: the target zoom, the cursor anchor in pixels and in millimetres, the view
        // key being animated, and whether the timer is running.
        double[] anclaPantalla = new double[2];
        double[] anclaDibujo = new double[2];
        int[] claveZoomActiva = {Integer.MIN_VALUE};
        boolean[] zoomAnimando = {false};
        // Moves the zoom smoothly toward the target each frame and recomputes the offsets so the
        // millimetre point under the cursor stays under it.
        AnimationTimer zoomTimer = new AnimationTimer() {
            private long anterior = 0;

            @Override
            public void handle(long now) {
                // If the user switched to another tab, the animation stops without touching the
                // new view.
                if (claveZoomActiva[0] != currentStock()) {
                    stop(); zoomAnimando[0] = false; anterior = 0; return;
                }
                if (anterior == 0) anterior = now;
                // The frame time is capped at 0.05 s, so a pause between frames cannot make one
                // step jump too far.
                double dt = Math.min(0.05, (now - anterior) / 1_000_000_000.0);
                anterior = now;
                ViewState v = view();
                // Exponential easing with a 0.085 s time constant. At 60 fps (dt ≈ 0.0167) the
                // factor is about 0.18, so each frame covers about 18% of the remaining gap.
                double factor = 1 - Math.exp(-dt / 0.085);
                double nuevoZoom = v.zoom + (zoomObjetivo[0] - v.zoom) * factor;
                // Snaps to the target once within 0.0005, so the timer can stop.
                boolean terminado = Math.abs(nuevoZoom - zoomObjetivo[0]) < 0.0005;
                if (terminado) nuevoZoom = zoomObjetivo[0];
                v.zoom = nuevoZoom;

                StockInfo stock = stockDimensions(currentStock());
                double stockW = stock.width, stockH = twoD ? stock.height : 110;
                double escalaBase = escalaBaseVista(stockW, stockH);
                double escalaObjetivo = escalaBase * v.zoom;
                // Solves draw's centring formula for the offset: originX = (availableW − stockW ×
                // scale)/2 + offsetX, and the anchor must satisfy originX + anchorMm × scale =
                // anchorPx.
                v.offsetX = anclaPantalla[0] - anclaDibujo[0] * escalaObjetivo
                        - (availableW - stockW * escalaObjetivo) / 2.0;
                v.offsetY = anclaPantalla[1] - anclaDibujo[1] * escalaObjetivo
                        - (availableH - stockH * escalaObjetivo) / 2.0;
                draw();

                if (terminado) {
                    stop(); zoomAnimando[0] = false; anterior = 0;
                    // The view is saved only when the animation ends, not on every frame.
                    guardarVista();
                }
            }
        };

        scrollPane.addEventFilter(ScrollEvent.SCROLL, e -> {
            // Wheel zoom needs a selected tab, a non-zero delta and a scale from a previous draw.
            if (tabLayouts.getSelectionModel().getSelectedItem() == null) return;
            if (e.getDeltaY() == 0) return;
            if (scale <= 0) return;
            var local = drawing.sceneToLocal(e.getSceneX(), e.getSceneY());
            anclaPantalla[0] = local.getX(); anclaPantalla[1] = local.getY();
            // Keeps the cursor position in pixels and in millimetres for the timer to hold fixed.
            anclaDibujo[0] = (local.getX() - originX) / scale;
            anclaDibujo[1] = (local.getY() - originY) / scale;

            int claveActual = currentStock();
            // A new gesture, or one on another stock, starts from the current zoom; while
            // animating on the same stock, wheel steps stack onto the pending target.
            boolean cambioDeVista = !zoomAnimando[0] || claveZoomActiva[0] != claveActual;
            if (cambioDeVista) zoomObjetivo[0] = view().zoom;
            claveZoomActiva[0] = claveActual;

            // Each 40 units of delta is one step, clamped to ±3 steps per event, and each step
            // scales by 1.12. For example delta 120 gives 1.12³ ≈ 1.405. The target stays between
            // 0.25 and 12.
            double pasos = Math.max(-3, Math.min(3, e.getDeltaY() / 40.0));
            zoomObjetivo[0] = Math.max(0.25, Math.min(12.0, zoomObjetivo[0] * Math.pow(1.12, pasos)));
            if (!zoomAnimando[0]) {
                zoomAnimando[0] = true;
                zoomTimer.start();
            }
            // Consuming the event keeps the scroll pane from scrolling as well.
            e.consume();
        });

        // Start point of the middle-button pan in scene pixels, and whether a pan is in progress.
        double[] panStart = new double[2];
        boolean[] panning = {false};
        // Using filters means a middle press over a piece starts a pan and never reaches the piece
        // handlers.
        drawing.addEventFilter(MouseEvent.MOUSE_PRESSED, e -> {
            if (e.getButton() == MouseButton.MIDDLE && tabLayouts.getSelectionModel().getSelectedItem() != null) {
                panning[0] = true;
                panStart[0] = e.getSceneX(); panStart[1] = e.getSceneY();
                drawing.setCursor(Cursor.CLOSED_HAND);
                e.consume();
            }
        });
        drawing.addEventFilter(MouseEvent.MOUSE_DRAGGED, e -> {
            if (!panning[0]) return;
            // Adds the pixel movement since the last drag event to the offsets, then moves the
            // start point forward so the movement is counted once.
            double dx = e.getSceneX() - panStart[0];
            double dy = e.getSceneY() - panStart[1];
            panStart[0] = e.getSceneX(); panStart[1] = e.getSceneY();
            ViewState v = view(); v.offsetX += dx; v.offsetY += dy;
            draw();
            e.consume();
        });
        drawing.addEventFilter(MouseEvent.MOUSE_RELEASED, e -> {
            if (panning[0] && e.getButton() == MouseButton.MIDDLE) {
                panning[0] = false;
                drawing.setCursor(Cursor.DEFAULT);
                // The pan is saved once, on release.
                guardarVista();
                e.consume();
            }
        });

        // Barra superior
        configurarEtiquetas.setOnAction(e -> abrirConfigEtiquetas());
        HBox buttons = new HBox(10, rotate, restore, moveStock, fitView, configurarEtiquetas); buttons.setAlignment(Pos.CENTER_LEFT); buttons.setPadding(new Insets(8));
        // Tabs cannot be closed; they are rebuilt only from the loaded stocks.
        tabLayouts.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);
        tabLayouts.setSide(Side.TOP);
        tabLayouts.setMinHeight(36);

        // Hard defaults that the saved preferences below override.
        showCuts.setSelected(true);
        showTrims.setSelected(true);
        showDimensions.setSelected(true);
        hatchRemnants.setSelected(true);
        hatchRemnants.setOnAction(e -> {
            etiquetaPrefs.putBoolean("layout.achurado", hatchRemnants.isSelected());
            draw();
        });
        showCutNumbers.setSelected(true);
        cutMarkerStyle.getItems().addAll("Flecha", "Bandera");
        cutMarkerStyle.getSelectionModel().select("Flecha");
        cutMarkerStyle.setPrefWidth(110);
        mostrarNombre = etiquetaPrefs.getBoolean("etq.codigo", true);
        mostrarNumero = etiquetaPrefs.getBoolean("etq.numero", true);
        estiloMedidas = etiquetaPrefs.get("etq.estiloMedidas", "Perimetrales");
        // An unknown saved dimension style falls back to "Perimetrales".
        if (!java.util.Arrays.asList("Centradas", "Perimetrales", "Combinadas").contains(estiloMedidas))
            estiloMedidas = "Perimetrales";
        modoAdicional = etiquetaPrefs.get("etq.linea2", "Pedido");
        textoFijo = etiquetaPrefs.get("etq.textofijo", "");
        // Restaura las opciones de visualización guardadas.
        showCuts.setSelected(etiquetaPrefs.getBoolean("layout.cortes", true));
        showTrims.setSelected(etiquetaPrefs.getBoolean("layout.despuntes", true));
        showDimensions.setSelected(etiquetaPrefs.getBoolean("layout.medidas", true));
        showCutNumbers.setSelected(etiquetaPrefs.getBoolean("layout.numerar", true));
        hatchRemnants.setSelected(etiquetaPrefs.getBoolean("layout.achurado", true));
        String marca = etiquetaPrefs.get("layout.marca", "Flecha");
        // An unknown saved marker style falls back to "Flecha".
        cutMarkerStyle.getSelectionModel().select(
                cutMarkerStyle.getItems().contains(marca) ? marca : "Flecha");
        // The marker style only matters when cuts are numbered, so the selector follows that
        // checkbox.
        cutMarkerStyle.setDisable(!showCutNumbers.isSelected());
        cutMarkerStyle.setOnAction(e -> {
            etiquetaPrefs.put("layout.marca", cutMarkerStyle.getValue());
            draw();
        });
        showCutNumbers.setOnAction(e -> {
            etiquetaPrefs.putBoolean("layout.numerar", showCutNumbers.isSelected());
            cutMarkerStyle.setDisable(!showCutNumbers.isSelected()); draw();
        });
        showDimensions.setOnAction(e -> {
            etiquetaPrefs.putBoolean("layout.medidas", showDimensions.isSelected());
            draw();
        });
        showCuts.setOnAction(e -> {
            etiquetaPrefs.putBoolean("layout.cortes", showCuts.isSelected());
            draw();
        });
        showTrims.setOnAction(e -> {
            etiquetaPrefs.putBoolean("layout.despuntes", showTrims.isSelected());
            draw();
        });
        // Shown only for 2D Optron results, which `draw` checks on each redraw.
        highlightFirstCut.setSelected(etiquetaPrefs.getBoolean("layout.primerCorte", true));
        highlightFirstCut.setOnAction(e -> {
            etiquetaPrefs.putBoolean("layout.primerCorte", highlightFirstCut.isSelected());
            draw();
        });
        stockFormatLabel.setStyle("-fx-font-size: 15px; -fx-font-weight: bold; -fx-text-fill: #245B89;");
        formatsSummary.setWrapText(true);
        FlowPane layoutOptions = new FlowPane(12, 5, showCuts, showCutNumbers,
                new Label("Marca:"), cutMarkerStyle, showTrims, showDimensions, hatchRemnants,
                highlightFirstCut, cutsInfo);
        layoutOptions.setAlignment(Pos.CENTER_LEFT);
        nexusBar.setAlignment(Pos.CENTER_LEFT);
        nexusLabel.setStyle("-fx-font-weight: bold; -fx-text-fill: #194C7E;");
        nexusButton.setOnAction(event -> abrirNexus());
        informeButton.setTooltip(new Tooltip("Consultar, imprimir o exportar el informe de la optimización actual"));
        historialButton.setTooltip(new Tooltip("Consultar y comparar las optimizaciones registradas"));
        informeButton.setOnAction(event -> mostrarInforme());
        // The history dialog gets the BENCHMARK_ID of the current result, read from the stored
        // lines.
        historialButton.setOnAction(event -> OptronBenchmarkDialog.mostrar(InformeOptimizacion.owner(this),
                OptronBenchmark.value(ultimaRespuestaMotor, "BENCHMARK_ID")));
        // Sets the Nexus row to its empty-result state before any load.
        actualizarNexus();
        VBox header = new VBox(5, globalKpi, nexusBar, formatsSummary, buttons, tabLayouts, stockFormatLabel, stockKpi, layoutOptions); header.setPadding(new Insets(6));
        setTop(header);

        // Barra inferior
        xField.setPrefWidth(88); yField.setPrefWidth(88);
        HBox props = new HBox(10, detail, new Label("X:"), xField, new Label("Y:"), yField, setXY);
        props.setAlignment(Pos.CENTER_LEFT); props.setPadding(new Insets(9));
        VBox bottom = new VBox(props, info); bottom.setPadding(new Insets(5));
        setBottom(bottom);

        // On tab change: restyle the tabs, drop a selection from another stock, save the newly
        // shown view, and redraw.
        tabLayouts.getSelectionModel().selectedItemProperty().addListener((o,a,b)->{
            actualizarColoresPestanas();
            if(b!=null){
                if(selected!=null&&selected.stock!=currentStock())selected=null;
                guardarVista();
                draw();
            }
        });
        rotate.setOnAction(e->rotateSelected());
        restore.setOnAction(e->restore());
        fitView.setOnAction(e->{
            // Dropping the stored view makes `view` recreate it at zoom 1 with no offset, which is
            // the centred fit.
            viewStates.remove(claveVista());
            guardarVista();
            draw();
        });
        moveStock.setOnAction(e->moveToStock());
        setXY.setOnAction(e->setPosition());
        draw();
    }

    /**
     * Throws NumberFormatException on bad text; `load` and `setPosition` catch it.
     */
    private static double parseNumber(String s){ return Double.parseDouble(s); }

    public void load(List<String> lineas) {
        // Resets every piece of state before parsing, so lines missing from a result never keep
        // values from the previous one.
        ultimaRespuestaMotor = new ArrayList<>(lineas);
        actualizarNexus();
        setMaterialResultado("", "", 0.0);
        parts.clear();
        original.clear();
        viewStates.clear();
        cutLines.clear();
        stockInfo.clear();
        remnants.clear();
        edited = false;
        selected=null; twoD=true;
        // The saw resets to 0, so kerf bands are drawn only when a SAW record is present.
        materialW=2140; materialH=3300; saw=0;
        optronResult=false;
        // Scanned first, because `numeroPieza` and the first-cut highlight depend on it.
        for(String s:lineas) if(s.startsWith("MESSAGE|Optron")) optronResult=true;
        int used=0;
        String invalido="";
        for(String s:lineas){
            // Archived Nexus alternatives are not drawn here; only `abrirNexus` reads them.
            if(s.startsWith("OPTRON_NEXUS_ARCHIVE|")) continue;
            // The -1 limit keeps trailing empty fields, so the field-count checks below see the
            // real number of fields.
            String[] p=s.split("\\|", -1);
            try{
                switch(p[0]){
                    // MODE changes the STOCK_INFO check below, so a 1D bar with zero height is
                    // kept only if MODE appears before it.
                    case "MODE": twoD="2D".equals(p[1]); break;
                    case "STOCK_W": materialW=parseNumber(p[1]); break;
                    case "STOCK_H": materialH=parseNumber(p[1]); break;
                    case "SAW": saw=parseNumber(p[1]); break;
                    // STOCK_INFO|index|width|height|code; in 2D both sizes must be positive, in 1D
                    // only the width.
                    case "STOCK_INFO":
                        if(p.length>=5) {
                            int i=Integer.parseInt(p[1]);
                            double w=parseNumber(p[2]), h=parseNumber(p[3]);
                            if(w>0 && (h>0 || !twoD))
                                stockInfo.put(i, new StockInfo(w, h, p[4]));
                        }
                        break;
                    case "USED": used=Integer.parseInt(p[1]); break;
                    // CUT has index then stock, while TRIM has stock then index.
                    case "CUT":
                        if(p.length>=7){
                            CutLine c=new CutLine();
                            c.index=Integer.parseInt(p[1]);
                            c.stock=Integer.parseInt(p[2]);
                            c.x1=parseNumber(p[3]); c.y1=parseNumber(p[4]);
                            c.x2=parseNumber(p[5]); c.y2=parseNumber(p[6]);
                            c.trim=false;
                            cutLines.add(c);
                        }
                        break;
                    case "TRIM":
                        if(p.length>=7){
                            CutLine c=new CutLine();
                            c.stock=Integer.parseInt(p[1]);
                            c.index=Integer.parseInt(p[2]);
                            c.x1=parseNumber(p[3]); c.y1=parseNumber(p[4]);
                            c.x2=parseNumber(p[5]); c.y2=parseNumber(p[6]);
                            c.trim=true;
                            cutLines.add(c);
                        }
                        break;
                    // REMNANT|number|stock|w|h|x|y; remnants with zero or negative size are
                    // dropped.
                    case "REMNANT":
                        if(p.length>=7){
                            Remnant r=new Remnant();
                            r.number=Integer.parseInt(p[1]); r.stock=Integer.parseInt(p[2]);
                            r.w=parseNumber(p[3]); r.h=parseNumber(p[4]);
                            r.x=parseNumber(p[5]); r.y=parseNumber(p[6]);
                            if(r.w>0&&r.h>0) remnants.add(r);
                        }
                        break;
                    case "PART2D":
                        if(p.length>=9){
                            Piece pt=new Piece(); pt.number=Integer.parseInt(p[1]); pt.stock=Integer.parseInt(p[2]);
                            pt.w=parseNumber(p[3]); pt.h=parseNumber(p[4]); pt.x=parseNumber(p[5]); pt.y=parseNumber(p[6]);
                            // The tenth field, when present and equal to "1", allows rotation;
                            // without it the piece cannot be rotated.
                            pt.rotated="1".equals(p[7]); pt.id=p[8]; pt.allowRotate=p.length>=10&&"1".equals(p[9]); parts.add(pt);
                        } break;
                    case "PART1D":
                        if(p.length>=9){
                            Piece pt=new Piece(); pt.number=Integer.parseInt(p[1]); pt.stock=Integer.parseInt(p[2]);
                            pt.w=parseNumber(p[3]);       // longitud total
                            pt.angleStart=parseNumber(p[4]); // ángulo izq.
                            pt.angleEnd=parseNumber(p[5]);   // ángulo der.
                            pt.x=parseNumber(p[6]);          // posición sobre la barra
                            pt.rotated="1".equals(p[7]);
                            // The id is always the last field, so extra fields between the
                            // rotation flag and the id are ignored; y and h stay at zero.
                            pt.id=p[p.length-1];
                            parts.add(pt);
                        } break;
                }
            }catch(Exception e){ invalido="Registro inválido: "+s+" | "; }
        }
        // Estado de achurado por retazo recuperable (informado por el motor).
        Map<Integer, Boolean> reuso = new HashMap<>();
        // A second pass applies REMNANT_STATUS, so status lines may come before or after their
        // remnants.
        for(String s:lineas){
            String[] prt=s.split("\\|", -1);
            if(prt.length<3||!"REMNANT_STATUS".equals(prt[0])) continue;
            try{ reuso.put(Integer.parseInt(prt[1]), "1".equals(prt[2])); }
            catch(NumberFormatException ignored){}
        }
        for(Remnant r:remnants) if(reuso.containsKey(r.number)) r.recuperable = reuso.get(r.number);
        // Snapshot of the loaded positions for `restore`.
        for(Piece p:parts) original.add(p.copy());
        // Tabs are made only for stocks that have pieces or cuts; a stock with only remnants gets
        // no tab.
        TreeSet<Integer> stocks=new TreeSet<>(); for(Piece p:parts) stocks.add(p.stock);
        for(CutLine c:cutLines) stocks.add(c.stock);
        int ultimoStock = etiquetaPrefs.getInt("layout.stock", Integer.MIN_VALUE);
        double ultimoZoom = etiquetaPrefs.getDouble("layout.zoom", 1.0);
        double ultimoDx = etiquetaPrefs.getDouble("layout.offsetX", 0.0);
        double ultimoDy = etiquetaPrefs.getDouble("layout.offsetY", 0.0);
        // Reopens the stock viewed last when the new result has it, otherwise the lowest stock
        // index.
        Integer seleccion = stocks.contains(ultimoStock) ? ultimoStock
                : stocks.isEmpty() ? null : stocks.first();
        reconstruirPestanas(stocks, seleccion);
        // The saved zoom and pan apply only when that same stock is reselected; the zoom is
        // clamped to the wheel range 0.25–12.
        if (seleccion != null && seleccion == ultimoStock) {
            ViewState estado = view();
            estado.zoom = Math.max(0.25, Math.min(12.0, ultimoZoom));
            estado.offsetX = ultimoDx;
            estado.offsetY = ultimoDy;
        }
        info.setText(invalido+"Piezas recuperadas: "+parts.size()+" | "+(twoD?"Planchas":"Barras")+" utilizadas (motor): "+used+
                " | Edición local; cortes guillotina y ángulos NO validados.");
        draw();
    }
    /**
     * Stock index stored in the selected tab, or Integer.MIN_VALUE when no tab holds one.
     */
    private int currentStock(){ Tab t=tabLayouts.getSelectionModel().getSelectedItem(); return t!=null&&t.getUserData() instanceof Integer?(Integer) t.getUserData():Integer.MIN_VALUE; }
    private void actualizarColoresPestanas(){
        Tab seleccionada = tabLayouts.getSelectionModel().getSelectedItem();
        for(Tab tab:tabLayouts.getTabs()){
            // The selected tab gets the darker style and thicker border.
            tab.setStyle(tab==seleccionada
                    ? "-fx-background-color: #A9D1F0; -fx-border-color: #245B89; -fx-border-width: 2 2 0 2;"
                    : "-fx-background-color: #EAF2F9; -fx-border-color: #9AB7D0; -fx-border-width: 1 1 0 1;");
        }
    }
    private void reconstruirPestanas(SortedSet<Integer> stocks, Integer preferido){
        // Clearing the tabs fires the selection listener; the wanted stock is then reselected and
        // the titles refreshed.
        tabLayouts.getTabs().clear();
        for(Integer stock:stocks){
            Tab tab=new Tab();
            tab.setClosable(false);
            tab.setUserData(stock);
            // Placeholder text that `actualizarTitulos` replaces with the usage summary straight
            // away.
            tab.setText((twoD?"Plancha ":"Barra ")+(stock+1));
            tabLayouts.getTabs().add(tab);
        }
        seleccionarStock(preferido);
        actualizarColoresPestanas(); actualizarTitulos();
    }
    private void seleccionarStock(Integer stock){
        if(stock==null) return;
        for(Tab tab:tabLayouts.getTabs()) if(stock.equals(tab.getUserData())){
            tabLayouts.getSelectionModel().select(tab);
            return;
        }
    }
    /**
     * Rewrites each tab title with format, usage and piece count. Example: a 2140 × 3300 sheet
     * (7,062,000 mm²) holding 3,531,000 mm² of pieces reads "P 1 · 2140×3300 · 50.0% (3.53 m²)
     * (n)". Piece area uses the unrotated sizes, which give the same product.
     */
    private void actualizarTitulos(){
        for(Tab tab:tabLayouts.getTabs()){
            int stock=(Integer)tab.getUserData();
            double usada=0;
            int piezasStock=0;
            for(Piece p:parts) if(p.stock==stock) {
                usada += twoD ? p.w*p.h : p.w;
                piezasStock++;
            }
            StockInfo si = stockDimensions(stock);
            double materialStock = stockArea(stock);
            double aprovechamiento=materialStock>0?100.0*usada/materialStock:0;
            String unidad = twoD ? "m²" : "m";
            double ocupada = usada / (twoD ? 1_000_000.0 : 1000.0);
            tab.setText(String.format(Locale.US, "%s %d · %s · %.1f%% (%.2f %s) (%d)",
                    twoD ? "P" : "B", stock + 1,
                    (si.code.isEmpty() ? "" : si.code + " ")
                            + formatoMedida(si.width) + (twoD ? "×" + formatoMedida(si.height) : ""),
                    aprovechamiento, ocupada, unidad, piezasStock));
            tab.setTooltip(tooltipLayout(String.format(Locale.US,
                    "%s %d\nFormato: %s\nMedidas: %s mm\nPiezas: %d\nAprovechamiento: %.2f%% (%.2f %s)",
                    twoD ? "Plancha" : "Barra", stock + 1, si.code,
                    formatoMedida(si.width) + (twoD ? " × " + formatoMedida(si.height) : ""),
                    piezasStock, aprovechamiento, ocupada, unidad)));
        }
    }

    private static Tooltip tooltipLayout(String text) {
        // Shared look for tab tooltips: wrapped text up to 470 px wide.
        Tooltip tip = new Tooltip(text);
        tip.setWrapText(true);
        tip.setMaxWidth(470);
        tip.setStyle(
                "-fx-font-family: 'Segoe UI', 'Arial'; "
                        + "-fx-font-size: 15px; "
                        + "-fx-background-color: #F8FAFC; "
                        + "-fx-text-fill: #172B4D; "
                        + "-fx-background-radius: 7px; "
                        + "-fx-border-color: #CBD5E1; "
                        + "-fx-border-width: 1px; "
                        + "-fx-border-radius: 7px; "
                        + "-fx-padding: 11px 14px; "
                        + "-fx-effect: dropshadow(gaussian, rgba(0,0,0,0.18), 10, 0.16, 0, 3);");
        return tip;
    }

    private static String formatoMedida(double valor) {
        // Whole values print without decimals; others use two decimals with trailing zeros and a
        // trailing point removed. 1200.0 → "1200", 12.5 → "12.5", 12.3 → "12.3".
        if (Math.abs(valor - Math.rint(valor)) < 0.00001)
            return String.format(Locale.US, "%.0f", valor);
        return String.format(Locale.US, "%.2f", valor)
                .replaceAll("0+$", "").replaceAll("\\.$", "");
    }

    private List<Text> prepararTextos(List<String> lineas, List<Boolean> negritas, double tamano) {
        // Makes one Text per line, bold where the parallel flag list says so, centred vertically
        // on its y and transparent to the mouse so clicks reach the piece. Both lists must have
        // the same size.
        List<Text> textos = new ArrayList<>();
        for (int i = 0; i < lineas.size(); i++) {
            Text texto = new Text(lineas.get(i));
            texto.setFont(Font.font("System", negritas.get(i) ? FontWeight.BOLD : FontWeight.NORMAL, tamano));
            texto.setFill(Color.rgb(27, 48, 63));
            texto.setMouseTransparent(true);
            texto.setTextOrigin(VPos.CENTER);
            textos.add(texto);
        }
        return textos;
    }

    private boolean cabenTextos(List<Text> textos, double ancho, double alto) {
        // A block fits when each line plus 10 px padding fits the width and the heights plus 2 px
        // gaps plus 8 px fit the height; three 15 px lines need 45 + 4 + 8 = 57 px.
        double altoTotal = 2.0 * Math.max(0, textos.size() - 1);
        for (Text texto : textos) {
            if (texto.getLayoutBounds().getWidth() + 10 > ancho) return false;
            altoTotal += texto.getLayoutBounds().getHeight();
        }
        return altoTotal + 8 <= alto;
    }

    private static double desvioBisel(double angulo, double alto, double ancho) {
        // Non-finite, zero and 90° angles mean a square end with no offset.
        if (!Double.isFinite(angulo) || angulo == 0 || Math.abs(angulo - 90.0) < 0.0001) return 0;
        // The angle is clamped to 10°–170°. The offset is −height × tan(angle − 90°), limited to
        // 38% of the width. For 45° and height 40 the offset is 40; with width 200 the limit of 76
        // leaves it at 40.
        double clamped = Math.max(10.0, Math.min(170.0, angulo));
        double desvio = -alto * Math.tan(Math.toRadians(clamped - 90.0));
        return Math.max(-ancho * 0.38, Math.min(ancho * 0.38, desvio));
    }

    private Text textoPieza(String texto, double tamano, boolean negrita) {
        return prepararTextos(Collections.singletonList(texto), Collections.singletonList(negrita), tamano).get(0);
    }

    private void ubicarTexto(Group parent, Text texto, double cx, double cy, boolean vertical) {
        // Centres the text on `cx`; `cy` is already the centre because the text origin is vertical
        // centre. Rotation turns it about its own centre.
        texto.setX(cx - texto.getLayoutBounds().getWidth() / 2.0);
        texto.setY(cy);
        if (vertical) texto.setRotate(-90);
        parent.getChildren().add(texto);
    }

    private void dibujarEtiqueta2D(Group parent, Piece p, Rectangle r,
            String nombre, String adicional, String medidas) {
        // Lays out a 2D label: the number in the top-left corner, optional dimensions along the
        // bottom and left edges, then the remaining lines centred in the space left over.
        double x = r.getX(), y = r.getY(), w = r.getWidth(), h = r.getHeight();
        // The font size follows the piece size between 7 and 13; a 60 × 30 px piece gives min(12,
        // 10) = 10.
        double tamano = Math.max(7, Math.min(13, Math.min(w / 5.0, h / 3.0)));
        double margen = 3.0;
        double arriba = margen, derecha = margen, abajo = margen;

        // Número: en la esquina superior izquierda; en piezas muy pequeñas, centrado.
        Text numeroTexto = null;
        if (mostrarNumero) {
            // Tries sizes from the start size down to 7 in 0.5 steps until the number fits with 6
            // px to spare.
            for (double t = tamano; t >= 7; t -= 0.5) {
                Text candidato = textoPieza(numeroPieza(p), t, true);
                if (candidato.getLayoutBounds().getWidth() + 6 <= w
                        && candidato.getLayoutBounds().getHeight() + 6 <= h) { numeroTexto = candidato; break; }
            }
            if (numeroTexto != null) {
                double hNumero = numeroTexto.getLayoutBounds().getHeight();
                // Pieces at least twice the number's height plus 10 px, and at least 35 px wide,
                // get the number in the corner; smaller ones show only the centred number and
                // nothing else.
                if (h >= hNumero * 2 + 10 && w >= 35) {
                    arriba = margen + hNumero + 2.0;
                    ubicarTexto(parent, numeroTexto, x + margen + numeroTexto.getLayoutBounds().getWidth() / 2.0,
                            y + margen + hNumero / 2.0, false);
                } else { // Pieza muy pequeña: conserva el número centrado en toda la cara.
                    ubicarTexto(parent, numeroTexto, x + w / 2.0, y + h / 2.0, false);
                    return;
                }
            }
        }

        // Edge dimensions are used for the "Perimetrales" and "Combinadas" styles.
        boolean dibujarMedidasBordes = showDimensions.isSelected()
                && !"Centradas".equals(estiloMedidas);
        if (dibujarMedidasBordes) {
            Text medidaBase = textoPieza(formatoMedida(effectiveW(p)), tamano, false);
            Text medidaAltura = textoPieza(formatoMedida(effectiveH(p)), tamano, false);
            double altoBase = medidaBase.getLayoutBounds().getHeight();
            double altoLateral = medidaAltura.getLayoutBounds().getHeight();
            // The width text goes along the bottom edge and reserves that strip.
            if (medidaBase.getLayoutBounds().getWidth() + 6 <= w && h >= arriba + altoBase + 6) {
                abajo = margen + altoBase + 2.0;
                ubicarTexto(parent, medidaBase, x + w / 2.0, y + h - margen - altoBase / 2.0, false);
            }
            // The height text, turned 90°, goes along the left edge in the band between the top
            // and bottom strips; `derecha` then shifts the text zone to start right of it.
            if (medidaAltura.getLayoutBounds().getWidth() + 6 <= h - arriba - abajo
                    && w >= altoLateral + 6) {
                derecha = margen + altoLateral + 2.0;
                ubicarTexto(parent, medidaAltura, x + margen + altoLateral / 2.0,
                        y + arriba + (h - arriba - abajo) / 2.0, true);
            }
        }

        List<String> lineas = new ArrayList<>();
        List<Boolean> negritas = new ArrayList<>();
        // The fallback name "#number" is left out because the number is shown separately.
        if (mostrarNombre && !nombre.equals("#" + p.number)) { lineas.add(nombre); negritas.add(true); }
        if (!adicional.isEmpty()) { lineas.add(adicional); negritas.add(false); }
        // Centred dimensions are used for "Centradas" (no edge text) and repeated inside for
        // "Combinadas".
        if (showDimensions.isSelected() && (!dibujarMedidasBordes || "Combinadas".equals(estiloMedidas))) {
            lineas.add(medidas); negritas.add(false);
        }
        double anchoZona = w - derecha - margen;
        double altoZona = h - arriba - abajo;
        // If no size down to 7 fits, the last line is dropped (dimensions, then extra, then name)
        // and the sizes are tried again.
        while (!lineas.isEmpty()) {
            for (double t = tamano; t >= 7; t -= 0.5) {
                List<Text> textos = prepararTextos(lineas, negritas, t);
                if (!cabenTextos(textos, anchoZona, altoZona)) continue;
                double bloque = 0; for (Text texto : textos) bloque += texto.getLayoutBounds().getHeight();
                bloque += 2.0 * Math.max(0, textos.size() - 1);
                double yy = y + arriba + (altoZona - bloque) / 2.0;
                for (Text texto : textos) {
                    double hTexto = texto.getLayoutBounds().getHeight();
                    ubicarTexto(parent, texto, x + derecha + anchoZona / 2.0, yy + hTexto / 2.0, false);
                    yy += hTexto + 2.0;
                }
                return;
            }
            lineas.remove(lineas.size() - 1);
            negritas.remove(negritas.size() - 1);
        }
    }

    private double escalaBaseVista(double stockW, double stockH) {
        // In 2D the scale is based on the largest sheet that holds pieces, so every sheet is drawn
        // at the same scale; 1D uses only the current bar.
        double maxW = stockW, maxH = stockH;
        if (twoD) {
            for (Piece p : parts) {
                StockInfo si = stockDimensions(p.stock);
                maxW = Math.max(maxW, si.width);
                maxH = Math.max(maxH, si.height);
            }
        }
        // Leaves 128 px for margins, dimension lines and cut markers. At 810 × 530 with a 2140 ×
        // 3300 sheet: min(682/2140, 402/3300) ≈ min(0.319, 0.122) = 0.122.
        double margen = 128;
        return Math.min(Math.max(1.0, availableW - margen) / maxW,
                Math.max(1.0, availableH - margen) / maxH);
    }

    private void draw() {
        // Rebuilds the whole canvas. Layers are drawn in order: stock, remnants, pieces, cuts and
        // markers, first-cut line, stock dimensions. The labels and KPIs are refreshed at the end.
        ocultarAyuda();
        drawing.getChildren().clear();
        // Rotating needs a 2D selection that allows it; moving and setting X/Y need any selection.
        rotate.setDisable(!twoD||selected==null||!selected.allowRotate); moveStock.setDisable(selected==null); setXY.setDisable(selected==null);
        highlightFirstCut.setVisible(twoD&&optronResult);
        highlightFirstCut.setManaged(twoD&&optronResult);
        // With no tab there is nothing to draw; the KPI labels keep their last text.
        if(tabLayouts.getSelectionModel().getSelectedItem()==null){
            stockFormatLabel.setText("");
            formatsSummary.setText("");
            return;
        }
        double marginRight=128, marginBottom=128;
        double viewW=Math.max(1,availableW-marginRight), viewH=Math.max(1,availableH-marginBottom);
        StockInfo si=stockDimensions(currentStock());
        double stockW=si.width, stockH=twoD?si.height:110;

        ViewState vista=view();
        double baseScale=escalaBaseVista(stockW,stockH);
        scale=baseScale*vista.zoom;
        // Centres the scaled stock in the viewport, then adds the view's pan offsets.
        originX=(availableW-stockW*scale)/2+vista.offsetX;
        originY=(availableH-stockH*scale)/2+vista.offsetY;
        Rectangle stock=new Rectangle(originX,originY,stockW*scale,stockH*scale);
        stock.setFill(Color.rgb(235,239,244)); stock.setStroke(Color.DARKSLATEGRAY); drawing.getChildren().add(stock);

        // Remnants are drawn first so pieces cover them, and only while the engine's layout is
        // unchanged.
        if(twoD&&hatchRemnants.isSelected()&&!edited) drawRemnantHatching(stockW,stockH);

        for(Piece p:parts){
            if(p.stock!=currentStock()) continue;
            double wd=twoD?effectiveW(p):p.w, hd=twoD?effectiveH(p):110;
            double pw=wd*scale, ph=hd*scale;
            // 1D pieces sit on the bar's top edge; only their x position is used.
            Rectangle r=new Rectangle(originX+p.x*scale,originY+(twoD?p.y*scale:0),pw,ph);
            Color fill=colors.get(p.id); if(fill==null) fill=Color.rgb(127,199,228);
            r.setFill(fill);
            // A selected piece gets a red outline; others with the highlighted id get orange; the
            // stroke is drawn inside so outlines do not overlap neighbours.
            boolean selectedPiece=p==selected, highlighted=p.id!=null&&p.id.equals(highlightedId);
            r.setStrokeType(StrokeType.INSIDE);
            r.setStroke(selectedPiece?Color.RED:highlighted?Color.DARKORANGE:Color.rgb(35,45,55));
            r.setStrokeWidth(selectedPiece?1.6:highlighted?1.3:0.7);
            javafx.scene.Node figura=r;
            // A bar piece with any angle becomes a four-point polygon. A positive offset moves the
            // top corner inward and a negative one the bottom corner; for example left offset 40
            // puts the top-left at x1 + 40 and keeps the bottom-left at x1.
            if(!twoD && (p.angleStart!=0 || p.angleEnd!=0)) {
                double x1=r.getX(), y1=r.getY(), x2=x1+pw, y2=y1+ph;
                double a=desvioBisel(p.angleStart,ph,pw), b=desvioBisel(p.angleEnd,ph,pw);
                Polygon poligono=new Polygon(
                        x1+Math.max(0,a), y1,
                        x2+Math.min(0,b), y1,
                        x2-Math.max(0,b), y2,
                        x1+Math.max(0,-a), y2);
                poligono.setFill(fill);
                poligono.setStroke(r.getStroke());
                poligono.setStrokeWidth(r.getStrokeWidth());
                poligono.setStrokeType(StrokeType.INSIDE);
                figura=poligono;
            }
            Group g=new Group(figura);
            EtiquetaInfo etq=obtenerEtiqueta(p);
            String nombre=etq.codigo.isEmpty()?"#"+p.number:etq.codigo;
            String adicional=lineaAdicional(etq);
            String medidas=twoD
                    ? formatoMedida(effectiveW(p))+" × "+formatoMedida(effectiveH(p))+" mm"
                    : formatoMedida(p.w)+" mm";
            if(twoD) {
                dibujarEtiqueta2D(g,p,r,nombre,adicional,medidas);
            } else {
                List<String> lineas=new ArrayList<>(); List<Boolean> negritas=new ArrayList<>();
                if(mostrarNombre){lineas.add(nombre);negritas.add(true);}
                if(!adicional.isEmpty()){lineas.add(adicional);negritas.add(false);}
                if(showDimensions.isSelected()){lineas.add(medidas);negritas.add(false);}
                List<Text> texts=new ArrayList<>();
                // Bar labels start from a size of pw/9 or ph/4, limited to 8–13.
                double size=Math.max(8,Math.min(13,Math.min(pw/9,ph/4)));
                if(!lineas.isEmpty()){
                    boolean caben=false;
                    for(double t=size;t>=7;t-=0.5){
                        texts=prepararTextos(lineas,negritas,t);
                        if(cabenTextos(texts,pw,ph)){ caben=true; break; }
                    }
                    // If the full block does not fit, the extra line is dropped first; it sits at
                    // index 1 when the name is shown, otherwise at 0.
                    if(!caben&&!adicional.isEmpty()){
                        int idx=mostrarNombre?1:0;
                        lineas.remove(idx); negritas.remove(idx);
                        for(double t=size;t>=7;t-=0.5){
                            texts=prepararTextos(lineas,negritas,t);
                            if(cabenTextos(texts,pw,ph)){ caben=true; break; }
                        }
                    }
                    // Last try: only the first line. If even that does not fit at size 7, the
                    // piece has no text.
                    if(!caben&&lineas.size()>1){
                        ArrayList<String> unica=new ArrayList<>(Collections.singletonList(lineas.get(0)));
                        ArrayList<Boolean> negrita=new ArrayList<>(Collections.singletonList(negritas.get(0)));
                        for(double t=size;t>=7;t-=0.5){
                            texts=prepararTextos(unica,negrita,t);
                            if(cabenTextos(texts,pw,ph)){ caben=true; break; }
                        }
                    }
                    if(caben){
                        double alto=0; for(Text txt:texts) alto+=txt.getLayoutBounds().getHeight();
                        alto+=2.0*Math.max(0,texts.size()-1);
                        double yy=r.getY()+(ph-alto)/2.0;
                        for(Text txt:texts){
                            double hTxt=txt.getLayoutBounds().getHeight();
                            txt.setX(r.getX()+(pw-txt.getLayoutBounds().getWidth())/2.0);
                            txt.setY(yy+hTxt/2.0);
                            g.getChildren().add(txt);
                            yy+=hTxt+2.0;
                        }
                    }
                }
            }
            // A click selects the piece, highlights every piece with the same id, tells the
            // listener and redraws.
            g.setOnMouseClicked(e->{selected=p;highlightedId=p.id;updateSelection();if(onPieceSelected!=null)onPieceSelected.accept(p.id);draw();e.consume();});
            if(twoD){
                double[] dragStart={0,0};
                // In 2D the press records the scene start point; nothing moves while dragging, and
                // the release applies the move.
                g.setOnMousePressed(e->{selected=p;highlightedId=p.id;if(onPieceSelected!=null)onPieceSelected.accept(p.id);dragStart[0]=e.getSceneX();dragStart[1]=e.getSceneY();updateSelection();});
                // The pixel drag becomes millimetres by dividing by the scale; 50 px at scale 0.25
                // is 200 mm. Moves of 0.1 mm or less count as clicks, and a rejected move leaves
                // the piece where it was.
                g.setOnMouseReleased(e->{double nx=(e.getSceneX()-dragStart[0])/scale, ny=(e.getSceneY()-dragStart[1])/scale;if(Math.abs(nx)>0.1||Math.abs(ny)>0.1){if(!tryPosition(p,p.stock,p.x+nx,p.y+ny,p.rotated))warn("Movimiento inválido: límite o solapamiento.");}updateSelection();draw();e.consume();});
            }
            drawing.getChildren().add(g);
        }
        // Counts and lengths include hidden cuts, so the summary holds even when drawing is turned
        // off.
        int cutCount=0, trimCount=0; double cutLength=0;
        List<double[]> markerPositions = new ArrayList<>();
        Line firstCutHighlight = null;
        for(CutLine cut:cutLines) if(cut.stock==currentStock()){
            if(cut.trim)trimCount++; else {cutCount++; cutLength+=Math.hypot(cut.x2-cut.x1,cut.y2-cut.y1);}
            // Once edited, no cut or trim is drawn; otherwise each kind follows its own checkbox.
            if(edited||(cut.trim?!showTrims.isSelected():!showCuts.isSelected()))continue;
            double x1c=originX+cut.x1*scale, y1c=originY+cut.y1*scale;
            double x2c=originX+cut.x2*scale, y2c=originY+cut.y2*scale;
            if(cut.trim) {
                Line trim=new Line(x1c,y1c,x2c,y2c);
                trim.setStroke(Color.FIREBRICK);
                trim.setStrokeWidth(1.1);
                trim.getStrokeDashArray().setAll(7.0,4.0);
                trim.setMouseTransparent(true);
                drawing.getChildren().add(trim);
            } else if(twoD&&saw>0) {
                double k=saw*scale, x,y,w,h;
                // Cuts at least as tall as they are wide count as vertical.
                if(Math.abs(x2c-x1c)<=Math.abs(y2c-y1c)) { x=x1c-k/2.0; y=Math.min(y1c,y2c); w=k; h=Math.abs(y2c-y1c); }
                else { x=Math.min(x1c,x2c); y=y1c-k/2.0; w=Math.abs(x2c-x1c); h=k; }
                double clipped_x=Math.max(originX,x), clipped_y=Math.max(originY,y);
                double clipped_right=Math.min(originX+stockW*scale,x+w), clipped_bottom=Math.min(originY+stockH*scale,y+h);
                if(clipped_right>clipped_x&&clipped_bottom>clipped_y) {
                    Rectangle bandaSierra=new Rectangle(clipped_x,clipped_y,clipped_right-clipped_x,clipped_bottom-clipped_y);
                    bandaSierra.setFill(Color.web("#0D47A1")); bandaSierra.setStroke(null); bandaSierra.setMouseTransparent(true);
                    drawing.getChildren().add(bandaSierra);
                }
            } else {
                Line ln=new Line(x1c,y1c,x2c,y2c);
                ln.setStroke(Color.rgb(115,130,140));
                ln.setStrokeWidth(0.5);
                ln.setMouseTransparent(true);
                drawing.getChildren().add(ln);
            }
            // cutCount is 1 only for the first non-trim cut of this stock in record order.
            boolean firstCut=!cut.trim&&cutCount==1&&twoD&&optronResult&&highlightFirstCut.isSelected();
            if(firstCut) {
                // Drawn after the loop so it lies above the other cuts and the kerf bands.
                firstCutHighlight=new Line(x1c,y1c,x2c,y2c);
                firstCutHighlight.setStroke(FIRST_CUT_COLOR);
                firstCutHighlight.setStrokeWidth(2.5);
                firstCutHighlight.setMouseTransparent(true);
            }

            if(!cut.trim&&showCutNumbers.isSelected()) {
                double dx=x2c-x1c, dy=y2c-y1c;
                // Cuts shorter than 12 px on screen get no marker.
                if(Math.hypot(dx,dy)>=12) {
                    boolean vertical=Math.abs(dy)>Math.abs(dx);
                    double extension=46.0;
                    double mL=originX, mT=originY;
                    double mR=originX+stockW*scale, mB=originY+stockH*scale;
                    double anchorX, anchorY, labelX, labelY;
                    if(vertical) {
                        anchorX=(x1c+x2c)/2.0;
                        double top=Math.min(y1c,y2c), bottom=Math.max(y1c,y2c);
                        // Each marker goes outside the sheet on the side nearer the cut's end. On
                        // a tie, such as a full-height cut, it goes above when there is room above
                        // or no room below.
                        boolean encima=(top-mT)<=(mB-bottom);
                        if(Math.abs((top-mT)-(mB-bottom))<0.01)
                            encima=mT-extension-14>=0||mB+extension+14>availableH;
                        // The guide runs from the sheet edge to a label 46 px outside it.
                        anchorY=encima?mT:mB;
                        labelY=encima?mT-extension:mB+extension;
                        labelX=anchorX;
                    } else {
                        anchorY=(y1c+y2c)/2.0;
                        double left=Math.min(x1c,x2c), right=Math.max(x1c,x2c);
                        boolean izquierda=(left-mL)<=(mR-right);
                        if(Math.abs((left-mL)-(mR-right))<0.01)
                            izquierda=mL-extension-14>=0||mR+extension+14>availableW;
                        anchorX=izquierda?mL:mR;
                        labelX=izquierda?mL-extension:mR+extension;
                        labelY=anchorY;
                    }
                    // Busca alternando a ambos lados una posición libre para la marca.
                    double separation=25.0, free=11.0;
                    // Tries offsets 0, +25, −25, +50, −50, … along the edge, up to ±300 px over 24
                    // tries, kept 11 px inside the sheet span. The first spot at least 25 px from
                    // earlier markers wins; the last try is taken anyway.
                    double base=vertical?labelX:labelY, fixed=vertical?labelY:labelX;
                    for(int i=0;i<24;i++) {
                        double coordinate=base+(i==0?0:((i%2)==1?1:-1)*((i+1)/2)*separation);
                        if(vertical) coordinate=Math.max(mL+free,Math.min(mR-free,coordinate));
                        else coordinate=Math.max(mT+free,Math.min(mB-free,coordinate));
                        double testX=vertical?coordinate:labelX, testY=vertical?labelY:coordinate;
                        boolean overlaps=false;
                        for(double[] other:markerPositions) if(Math.hypot(other[0]-testX,other[1]-testY)<separation){overlaps=true;break;}
                        if(!overlaps||i==23) {
                            if(vertical){labelX=coordinate;labelY=fixed;}
                            else{labelY=coordinate;labelX=fixed;}
                            break;
                        }
                    }
                    // Kept so later cuts on this stock avoid this marker.
                    markerPositions.add(new double[]{labelX,labelY});
                    boolean useFlag="Bandera".equals(cutMarkerStyle.getValue());
                    drawCutMarker(cutCount,anchorX,anchorY,labelX,labelY,useFlag,firstCut);
                }
            }
        }
        if(firstCutHighlight != null) drawing.getChildren().add(firstCutHighlight);
        // Sheet dimensions are drawn last so their masks cover anything beneath.
        if(twoD) drawStockDimensions(originX,originY,stockW*scale,stockH*scale,stockW,stockH);
        // The summary reports cut and trim counts and, in 2D, the cut length in metres; once
        // edited it only says the cuts are hidden.
        cutsInfo.setText(edited?"Layout editado: cortes originales ocultos (restaurar para verlos)":"Cortes: "+cutCount+" | Despuntes: "+trimCount+(twoD?String.format(Locale.US," | Longitud: %.3f m",cutLength/1000):""));
        // The detail line shows the raw sizes of the selected piece after rotation.
        actualizarTitulos(); updateKpis(); detail.setText(selected==null?"Selecciona una pieza":selected.id+" · "+(twoD?effectiveW(selected):selected.w)+(twoD?" × "+effectiveH(selected):"")+" mm"+(twoD&&selected.rotated?" (girada)":""));
    }

    /** Dibuja los retazos de la plancha actual; los desperdicios se achuran. */
    private void drawRemnantHatching(double stockW, double stockH) {
        // Each remnant is clipped to the sheet; any left with no area is skipped.
        int claveActual = currentStock();
        for(Remnant r: remnants) {
            if(r.stock!=claveActual) continue;
            double x0=Math.max(0,r.x), y0=Math.max(0,r.y);
            double x1=Math.min(stockW,r.x+r.w), y1=Math.min(stockH,r.y+r.h);
            if(x1<=x0 || y1<=y0) continue;
            double px=originX+x0*scale, py=originY+y0*scale;
            double pw=(x1-x0)*scale, ph=(y1-y0)*scale;
            Group zona=new Group();
            Rectangle fondo=new Rectangle(px,py,pw,ph);
            fondo.setFill(r.recuperable ? Color.rgb(235,248,239) : Color.rgb(224,231,235));
            fondo.setStroke(null);
            zona.getChildren().add(fondo);
            double espaciado=12;
            for(double k=-ph; !r.recuperable && k<pw+ph; k+=espaciado) {
                Line diagonal=new Line(px+k, py+ph, px+k+ph, py);
                diagonal.setStroke(Color.rgb(150,167,181,0.65));
                diagonal.setStrokeWidth(0.7);
                zona.getChildren().add(diagonal);
            }
            Rectangle borde=new Rectangle(px,py,pw,ph);
            borde.setFill(Color.TRANSPARENT);
            borde.setStroke(null);
            zona.getChildren().add(borde);
            zona.setClip(new Rectangle(px,py,pw,ph));
            drawing.getChildren().add(zona);
        }
    }

    private void drawStockDimensions(double x, double y, double pxW, double pxH,
            double mmW, double mmH) {
        Color color = Color.rgb(35, 65, 85);
        double bottom = y + pxH;
        double topLine = bottom + 25;
        double sideLine = x - 15;

        addDimensionLine(x, bottom + 4, x, topLine + 8, color, .8);
        addDimensionLine(x + pxW, bottom + 4, x + pxW, topLine + 8, color, .8);
        addDimensionLine(x, topLine, x + pxW, topLine, color, 1.0);
        addDimensionArrow(x, topLine, 1, 0, color);
        addDimensionArrow(x + pxW, topLine, -1, 0, color);

        Text t = new Text(formatoMedida(mmW));
        t.setFont(Font.font("System", FontWeight.BOLD, 12));
        t.setFill(color); t.setMouseTransparent(true); t.setTextOrigin(VPos.CENTER);
        t.setX(x + (pxW - t.getLayoutBounds().getWidth()) / 2);
        t.setY(topLine);
        Bounds b = t.getBoundsInParent();
        // Background-coloured box behind the width text, so the dimension line does not run
        // through the numbers.
        Rectangle mask = new Rectangle(b.getMinX() - 4, b.getMinY() - 2,
                b.getWidth() + 8, b.getHeight() + 4);
        mask.setFill(Color.rgb(247, 248, 250));
        mask.setMouseTransparent(true);
        drawing.getChildren().addAll(mask, t);

        addDimensionLine(x - 4, y, sideLine - 8, y, color, .8);
        addDimensionLine(x - 4, bottom, sideLine - 8, bottom, color, .8);
        addDimensionLine(sideLine, y, sideLine, bottom, color, 1.0);
        addDimensionArrow(sideLine, y, 0, 1, color);
        addDimensionArrow(sideLine, bottom, 0, -1, color);

        Text v = new Text(formatoMedida(mmH));
        v.setStyle("-fx-font-size: 12px; -fx-font-weight: bold;"); v.setFill(color);
        v.setMouseTransparent(true);
        double vw = v.getLayoutBounds().getWidth(), cx = sideLine - 10;
        // The height text is turned −90°, so its width becomes its height on screen; the box is 18
        // px wide and the text width plus 12 px tall.
        Rectangle vm = new Rectangle(cx - 9, y + pxH / 2 - vw / 2 - 6, 18, vw + 12);
        vm.setFill(Color.rgb(247, 248, 250)); vm.setStroke(null); vm.setMouseTransparent(true);
        drawing.getChildren().add(vm);
        v.setX(cx - vw / 2);
        v.setY(y + pxH / 2 + 4);
        v.setRotate(-90);
        drawing.getChildren().add(v);
    }

    private void addDimensionLine(
            double x1, double y1, double x2, double y2, Color color, double width) {
        Line line = new Line(x1, y1, x2, y2);
        line.setStroke(color); line.setStrokeWidth(width);
        line.setMouseTransparent(true);
        drawing.getChildren().add(line);
    }

    private void addDimensionArrow(
            double tipX, double tipY, double dx, double dy, Color color) {
        // Triangle whose tip touches the point, 9 px long along (dx, dy) and 3 px to each side on
        // the perpendicular (−dy, dx); tip (x, y) with (1, 0) gives base corners (x + 9, y ∓ 3).
        double len = 9;
        double wingX = -dy, wingY = dx;
        double side = 3;
        Polygon arrow = new Polygon(
                tipX, tipY,
                tipX + dx * len - wingX * side, tipY + dy * len - wingY * side,
                tipX + dx * len + wingX * side, tipY + dy * len + wingY * side);
        arrow.setFill(color); arrow.setMouseTransparent(true);
        drawing.getChildren().add(arrow);
    }

    private void drawCutMarker(int n, double x, double y, double labelX, double labelY,
            boolean bandera, boolean primerCorte){
        // Guide from the label to the anchor on the sheet edge, then a flag or an arrow, and
        // finally a 10 px circle with the cut number on top.
        final double radius=10;
        // The first cut gets its highlight colour; other cuts share one marker colour.
        Color markerColor= primerCorte ? FIRST_CUT_COLOR : Color.web("#E3242B");
        Color white=Color.WHITE;
        Line guide=new Line(labelX,labelY,x,y);
        guide.setStroke(markerColor);
        guide.setStrokeWidth(2.1);
        guide.setMouseTransparent(true);
        drawing.getChildren().add(guide);

        if(bandera) {
            Polygon flag=new Polygon(
                    labelX-radius-1, labelY-radius-1,
                    labelX+radius-1, labelY-radius-1,
                    labelX+radius+5, labelY,
                    labelX+radius-1, labelY+radius+1,
                    labelX-radius-1, labelY+radius+1);
            flag.setFill(markerColor); flag.setStroke(Color.WHITE);
            flag.setStrokeWidth(1.3); flag.setMouseTransparent(true);
            drawing.getChildren().add(flag);
        } else {
            double dx=x-labelX, dy=y-labelY;
            // A zero-length guide would divide by zero, so the length falls back to 1.
            double len=Math.hypot(dx,dy); if(len<0.001) len=1;
            // The arrow tip lies 13 px toward the anchor and its base 8 px back, 9 px to each
            // side.
            double ux=dx/len, uy=dy/len, px=-uy, py=ux;
            Polygon arrow=new Polygon(
                    labelX+ux*13, labelY+uy*13,
                    labelX-ux*8+px*9, labelY-uy*8+py*9,
                    labelX-ux*8-px*9, labelY-uy*8-py*9);
            arrow.setFill(markerColor); arrow.setStroke(white);
            arrow.setStrokeWidth(1.1); arrow.setMouseTransparent(true);
            drawing.getChildren().add(arrow);
        }

        Circle circle=new Circle(labelX,labelY,radius,markerColor);
        circle.setStroke(white);
        circle.setStrokeWidth(1.6);
        circle.setMouseTransparent(true);
        Text label=new Text(String.valueOf(n));
        label.setStyle("-fx-font-size: 11px; -fx-font-weight: bold;");
        label.setFill(white); label.setTextOrigin(VPos.CENTER);
        label.setX(labelX-label.getLayoutBounds().getWidth()/2);
        label.setY(labelY); label.setMouseTransparent(true);
        drawing.getChildren().addAll(circle,label);
    }

    private void updateKpis(){
        // Totals cover only stocks that hold pieces, so a stock with cuts but no pieces does not
        // add to the material.
        Set<Integer> stocks=new HashSet<>(); double totalParts=0, stockTotal=0; double usedCurrent=0; int partsCurrent=0;
        for(Piece p:parts){stocks.add(p.stock); double area=twoD?p.w*p.h:p.w; totalParts+=area;
            if(p.stock==currentStock()){usedCurrent+=area;partsCurrent++;}}
        for(int i:stocks)stockTotal+=stockArea(i);
        double currentStockArea=stockArea(currentStock());
        String unit=twoD?"m²":"m"; double div=twoD?1_000_000.0:1000.0;
        // Example: two 7.062 m² sheets with 10 m² of pieces give 70.80% used and 4.12 m² free.
        globalKpi.setText(String.format(Locale.US,"%s: %d  |  PIEZAS: %d  |  APROVECHAMIENTO: %.2f %% (%.2f %s)  |  NO OCUPADO: %.2f %s",twoD?"PLANCHAS":"BARRAS",stocks.size(),parts.size(),stockTotal>0?totalParts/stockTotal*100:0,totalParts/div,unit,(stockTotal-totalParts)/div,unit));
        // The total cut length across all stocks is added only in 2D and while the layout is
        // unchanged.
        if(twoD&&!edited){
            double corte=0;
            for(CutLine c:cutLines) if(!c.trim) corte+=Math.hypot(c.x2-c.x1,c.y2-c.y1);
            globalKpi.setText(globalKpi.getText()+String.format(Locale.US," | CORTE: %.3f m",corte/1000.0));
        }
        StockInfo current=stockDimensions(currentStock());
        stockFormatLabel.setText(twoD
                ? "PLANCHA "+(currentStock()+1)+"  |  "+current.code+"  |  "+formatoMedida(current.width)+" × "+formatoMedida(current.height)+" mm"
                : "");
        stockFormatLabel.setManaged(twoD);
        stockFormatLabel.setVisible(twoD);
        // Counts stocks per format string, in ascending stock order; three sheets of one format
        // show as "… mm: 3".
        Map<String,Integer> formatos=new LinkedHashMap<>();
        for(Integer stock:new TreeSet<>(stocks)){
            StockInfo info=stockDimensions(stock);
            String formato=(info.code.isEmpty()?"":info.code+" · ")+formatoMedida(info.width)+(twoD?" × "+formatoMedida(info.height):"")+" mm";
            formatos.put(formato,formatos.containsKey(formato)?formatos.get(formato)+1:1);
        }
        List<String> lineas=new ArrayList<>();
        for(Map.Entry<String,Integer> entry:formatos.entrySet()) lineas.add(entry.getKey()+": "+entry.getValue());
        formatsSummary.setText(twoD?"FORMATOS: "+String.join("   |   ",lineas):"");
        formatsSummary.setManaged(twoD);
        formatsSummary.setVisible(twoD);
        // KPIs for the selected stock; the free figure includes remnants.
        stockKpi.setText(String.format(Locale.US,
                "%s %d | %s | %s mm | Piezas: %d | Ocupado: %.2f %% (%.2f %s) | Libre: %.2f %s  (incluye retazos)",
                twoD ? "Plancha" : "Barra", currentStock() + 1, current.code,
                formatoMedida(current.width) + (twoD ? " × " + formatoMedida(current.height) : ""),
                partsCurrent, currentStockArea > 0 ? usedCurrent / currentStockArea * 100 : 0,
                usedCurrent / div, unit, (currentStockArea - usedCurrent) / div, unit));
    }


    /** Exporta las piezas actuales, incluidas las ediciones manuales, en el formato de respuesta del motor. */
    public List<String> exportarPiezasEditadas() {
        // The output uses the same record layout that `load` parses, with current positions, stock
        // and rotation. Cuts, remnants and the allowRotate field are not written.
        List<String> salida = new ArrayList<>();
        salida.add("MODE|"+(twoD?"2D":"1D"));
        salida.add("STOCK_W|"+materialW);
        salida.add("STOCK_H|"+materialH);
        salida.add("REQUESTED|"+parts.size());
        // Written in HashMap order; the extra trailing field is ignored by `load`, which needs
        // only five fields.
        for(Map.Entry<Integer,StockInfo> entry:stockInfo.entrySet()) {
            StockInfo info=entry.getValue();
            salida.add("STOCK_INFO|"+entry.getKey()+"|"+info.width+"|"+info.height+"|"+info.code+"|0");
        }
        Set<Integer> materialUsado=new HashSet<>();
        for(Piece p:parts) materialUsado.add(p.stock);
        // USED is the number of distinct stocks that hold pieces.
        salida.add("USED|"+materialUsado.size());
        for(Piece p:parts) {
            if(twoD) salida.add("PART2D|"+p.number+"|"+p.stock+"|"+p.w+"|"+p.h+"|"+
                    p.x+"|"+p.y+"|"+(p.rotated?1:0)+"|"+p.id);
            else salida.add("PART1D|"+p.number+"|"+p.stock+"|"+p.w+"|"+
                    p.angleStart+"|"+p.angleEnd+"|"+p.x+"|"+(p.rotated?1:0)+"|"+p.id);
        }
        return salida;
    }

    public void limpiarResultado() {
        // Clears the stored lines, so session saving removes the file and the report stays
        // disabled.
        ultimaRespuestaMotor.clear();
        actualizarNexus();
        optronResult=false;
        parts.clear(); original.clear(); cutLines.clear(); remnants.clear(); stockInfo.clear(); viewStates.clear();
        etiquetas.clear(); colors.clear(); selected=null; highlightedId=null; edited=false;
        twoD=true; materialW=2140; materialH=3300; saw=0;
        tabLayouts.getTabs().clear(); xField.clear(); yField.clear();
        globalKpi.setText("Planchas: — | Piezas: — | Aprovechamiento: — | No ocupado: —");
        stockKpi.setText("Optimiza para visualizar las planchas o barras.");
        cutsInfo.setText("Cortes: — | Despuntes: —");
        setMaterialResultado("", "", 0);
        info.setText("Proyecto importado. Pulse Optimizar para generar el layout.");
        detail.setText("Selecciona una pieza");
        draw();
    }

    public boolean tieneResultado(){ return !parts.isEmpty(); }

    /** Datos del layout actual para la exportación a PDF. */
    public PdfData datosParaPdf(){
        // Snapshot for PDF output. Display options, sizes after rotation, labels and colours are
        // copied so the PDF matches the screen.
        PdfData data = new PdfData();
        data.twoD=twoD; data.edited=edited;
        data.cuts=showCuts.isSelected(); data.trims=showTrims.isSelected();
        // The first cut is flagged only for 2D Optron results with visible cuts and no edits, as
        // on screen.
        data.highlightFirstCut = twoD && optronResult && highlightFirstCut.isSelected()
                && !edited && data.cuts;
        data.numbers=showCutNumbers.isSelected();
        data.dimensions=showDimensions.isSelected(); data.hatch=hatchRemnants.isSelected();
        data.showCode=mostrarNombre; data.showPieceNumber=twoD&&mostrarNumero;
        data.dimensionStyle=twoD ? estiloMedidas : "Centradas";
        data.markerStyle=cutMarkerStyle.getValue(); data.extraMode=modoAdicional;
        data.extraText=textoFijo; data.saw=saw; data.currentStock=currentStock();

        data.materialCodigo=materialCodigoResultado; data.materialNombre=materialNombreResultado;
        data.materialEspesor=materialEspesorResultado;

        Set<Integer> stocks=new TreeSet<>();
        for(Piece p:parts){
            PdfPiece d=new PdfPiece(); d.stock=p.stock; d.number=p.number; d.displayNumber=numeroPieza(p);
            // 1D pieces use y 0 and height 110, as drawn on screen.
            d.x=p.x; d.y=twoD?p.y:0; d.w=twoD?effectiveW(p):p.w; d.h=twoD?effectiveH(p):110;
            d.angleStart=p.angleStart; d.angleEnd=p.angleEnd;
            EtiquetaInfo e=obtenerEtiqueta(p);
            d.code=e.codigo.isEmpty()?"#"+p.number:e.codigo; d.extra=lineaAdicional(e);
            d.color=colors.get(p.id); if(d.color==null) d.color=Color.rgb(127,199,228);
            data.pieces.add(d); stocks.add(p.stock);
        }
        for(Integer stock:stocks){
            StockInfo si=stockDimensions(stock); PdfStock ps=new PdfStock();
            ps.index=stock; ps.width=si.width; ps.height=twoD?si.height:110; ps.code=si.code==null?"":si.code;
            data.stocks.put(stock,ps);
        }
        Set<Integer> primerCorteGenerado = new HashSet<>();
        for(CutLine cutLine:cutLines){
            PdfCut dc=new PdfCut(); dc.stock=cutLine.stock; dc.index=cutLine.index;
            dc.x1=cutLine.x1; dc.y1=cutLine.y1; dc.x2=cutLine.x2; dc.y2=cutLine.y2; dc.trim=cutLine.trim;
            // Set.add is true only the first time a stock is seen, so at most one non-trim cut per
            // stock is flagged.
            dc.first=!cutLine.trim && primerCorteGenerado.add(cutLine.stock)
                    && data.highlightFirstCut;
            data.cutLines.add(dc);
        }
        for(Remnant remnant:remnants){
            PdfRemnant dr=new PdfRemnant(); dr.stock=remnant.stock; dr.x=remnant.x;
            dr.y=remnant.y; dr.w=remnant.w; dr.h=remnant.h; dr.recuperable=remnant.recuperable;
            data.remnants.add(dr);
        }
        return data;
    }

    public static final class PdfData {
        public boolean twoD,edited,cuts,trims,numbers,dimensions,hatch,showCode,showPieceNumber,highlightFirstCut;
        public String dimensionStyle, markerStyle, extraMode, extraText;
        public String materialCodigo, materialNombre;
        public double materialEspesor, saw; public int currentStock;
        public final Map<Integer,PdfStock> stocks=new TreeMap<>();
        public final List<PdfPiece> pieces=new ArrayList<>();
        public final List<PdfCut> cutLines=new ArrayList<>();
        public final List<PdfRemnant> remnants=new ArrayList<>();
    }
    public static final class PdfStock { public int index; public double width,height; public String code; }
    public static final class PdfPiece { public int stock,number; public String displayNumber; public double x,y,w,h,angleStart,angleEnd; public String code,extra; public Color color; }
    public static final class PdfCut { public int stock,index; public double x1,y1,x2,y2; public boolean trim, first; }
    public static final class PdfRemnant { public int stock; public double x,y,w,h; public boolean recuperable=false; }

    /** Guarda una copia ligera del último resultado en la carpeta de sesión del usuario. */
    public void guardarSesion() {
        // Fixed file name in the per-workspace session folder.
        guardarSesionEn(carpetaSesion().resolve("ultimo-layout.properties"));
    }

    /** Guarda la copia ligera del resultado en la ruta indicada. */
    public void guardarSesionEn(Path archivo) {
        // With no result, any earlier file is deleted so an old layout is not restored.
        if (ultimaRespuestaMotor.isEmpty()) {
            try { Files.deleteIfExists(archivo); }
            catch (IOException ex) { System.err.println("No se pudo limpiar el layout anterior: " + ex.getMessage()); }
            return;
        }
        Properties props = new Properties();
        props.setProperty("version", "1");
        props.setProperty("resultados", Integer.toString(ultimaRespuestaMotor.size()));
        for (int i = 0; i < ultimaRespuestaMotor.size(); i++) {
            props.setProperty("resultado." + i, ultimaRespuestaMotor.get(i));
        }
        props.setProperty("edicion", Boolean.toString(edited));
        props.setProperty("material.codigo", materialCodigoResultado);
        props.setProperty("material.nombre", materialNombreResultado);
        props.setProperty("material.espesor", Double.toString(materialEspesorResultado));
        props.setProperty("piezas", Integer.toString(parts.size()));
        for (int i = 0; i < parts.size(); i++) {
            Piece p = parts.get(i);
            // Positions are saved by list index; restoring relies on `load` rebuilding `parts` in
            // the same order from the same lines.
            props.setProperty("pieza." + i, p.stock + "|" + p.x + "|" + p.y + "|" + (p.rotated ? "1" : "0"));
        }
        props.setProperty("etiquetas", Integer.toString(etiquetas.size()));
        int idx = 0;
        for (Map.Entry<String, EtiquetaInfo> e : etiquetas.entrySet()) {
            String key = "etiqueta." + idx++;
            props.setProperty(key + ".id", e.getKey());
            EtiquetaInfo v = e.getValue();
            props.setProperty(key + ".codigo", v.codigo);
            props.setProperty(key + ".pedido", v.pedido);
            props.setProperty(key + ".descripcion", v.descripcion);
            props.setProperty(key + ".referencia", v.referencia);
        }
        props.setProperty("colores", Integer.toString(colors.size()));
        idx = 0;
        for (Map.Entry<String, Color> color : colors.entrySet()) {
            props.setProperty("color." + idx + ".id", color.getKey());
            // Colours are saved with Color.toString and read back with Color.web; entries that
            // fail to parse are skipped when restoring.
            props.setProperty("color." + idx++ + ".valor", color.getValue().toString());
        }
        try {
            Path parent = archivo.getParent();
            if (parent != null) Files.createDirectories(parent);
            // Writing to a sibling temporary file and then moving it means a failed write never
            // replaces the previous good file.
            Path temporal = archivo.resolveSibling(archivo.getFileName().toString() + ".tmp");
            try (OutputStream output = Files.newOutputStream(temporal)) {
                props.store(output, "OptiPlac layout - copia local");
            }
            try {
                Files.move(temporal, archivo, StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
            } catch (java.nio.file.AtomicMoveNotSupportedException ignored) {
                Files.move(temporal, archivo, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (Exception ex) {
            System.err.println("No se pudo guardar el ultimo layout: " + ex.getMessage());
        }
    }

    /** Restaura la copia ligera y reconstruye el visor con los resultados guardados. */
    public boolean restaurarSesion() {
        // Reads the same file that `guardarSesion` writes.
        return restaurarSesionDesde(carpetaSesion().resolve("ultimo-layout.properties"));
    }

    /** Restaura una copia ligera desde la ruta indicada. */
    public boolean restaurarSesionDesde(Path archivo) {
        // Needs version "1" and 1–100,000 stored lines, otherwise returns false. `load` rebuilds
        // the layout from the raw lines; the material, saved positions (when edited), labels and
        // colours are then put back before a final redraw.
        if (!Files.isRegularFile(archivo)) return false;
        try {
            Properties props = new Properties();
            try (InputStream input = Files.newInputStream(archivo)) { props.load(input); }
            if (!"1".equals(props.getProperty("version"))) return false;
            int resultados = Integer.parseInt(props.getProperty("resultados", "0"));
            if (resultados <= 0 || resultados > 100_000) return false;
            List<String> salida = new ArrayList<>();
            for (int i = 0; i < resultados; i++) salida.add(props.getProperty("resultado." + i, ""));
            load(salida);
            double espesor = 0;
            try {
                espesor = Double.parseDouble(props.getProperty("material.espesor", "0"));
            } catch (NumberFormatException ignored) {}
            setMaterialResultado(props.getProperty("material.codigo", ""),
                    props.getProperty("material.nombre", ""), espesor);
            int guardadas = Integer.parseInt(props.getProperty("piezas", "0"));
            // Never applies more positions than `load` produced pieces.
            guardadas = Math.min(parts.size(), guardadas);
            boolean editado = Boolean.parseBoolean(props.getProperty("edicion", "false"));
            if (editado) {
                for (int i = 0; i < guardadas; i++) {
                    String[] datos = props.getProperty("pieza." + i, "").split("\\|", -1);
                    // Entries without exactly four fields are skipped and that piece keeps its
                    // loaded position.
                    if (datos.length != 4) continue;
                    Piece p = parts.get(i);
                    p.stock = Integer.parseInt(datos[0]);
                    p.x = Double.parseDouble(datos[1]);
                    p.y = Double.parseDouble(datos[2]);
                    p.rotated = "1".equals(datos[3]);
                }
            }
            edited = editado;
            etiquetas.clear();
            // Label and colour counts are capped at 50,000 entries; blank ids are skipped.
            int totalEtiquetas = Math.min(50_000, Integer.parseInt(props.getProperty("etiquetas", "0")));
            for (int i = 0; i < totalEtiquetas; i++) {
                String key = "etiqueta." + i;
                String id = props.getProperty(key + ".id", "");
                if (!id.isEmpty()) {
                    etiquetas.put(id, new EtiquetaInfo(
                            props.getProperty(key + ".codigo", ""),
                            props.getProperty(key + ".pedido", ""),
                            props.getProperty(key + ".descripcion", ""),
                            props.getProperty(key + ".referencia", "")));
                }
            }
            int totalColores = Math.min(50_000, Integer.parseInt(props.getProperty("colores", "0")));
            colors.clear();
            for (int i = 0; i < totalColores; i++) {
                String key = "color." + i;
                String id = props.getProperty(key + ".id", "");
                if (!id.isEmpty()) {
                    try { colors.put(id, Color.web(props.getProperty(key + ".valor"))); }
                    catch (Exception ignored) {}
                }
            }
            // Restored positions may change which stocks hold pieces, so the tabs are rebuilt and
            // the first stock selected.
            if (edited) {
                SortedSet<Integer> stocks = new TreeSet<>();
                for (Piece p : parts) stocks.add(p.stock);
                for (CutLine c : cutLines) stocks.add(c.stock);
                reconstruirPestanas(stocks, stocks.isEmpty() ? null : stocks.first());
            }
            draw();
            return true;
        } catch (Exception ex) {
            System.err.println("No se pudo recuperar layout: " + ex.getMessage());
            return false;
        }
    }

    /**
     * Shows the selected piece's position with two decimals.
     */
    private void updateSelection(){ if(selected!=null){ xField.setText(String.format(Locale.US,"%.2f",selected.x)); yField.setText(String.format(Locale.US,"%.2f",selected.y)); } }
    /**
     * Accepts a placement only when it lies inside the stock and keeps at least the saw width from
     * every other piece on it, with a 0.00001 tolerance. With a piece at x 0, width 500 and saw 3,
     * x 503 is allowed and 502 is not. On success it updates the piece and sets `edited`; it
     * always fails in 1D.
     */
    private boolean tryPosition(Piece p,int stock,double x,double y,boolean rot){
        double w=rot?p.h:p.w,h=rot?p.w:p.h;
        if(!twoD) return false;
        double eps=0.00001;
        StockInfo si=stockDimensions(stock);
        if(x<0||y<0||x+w>si.width+eps||y+h>si.height+eps)return false;
        for(Piece q:parts) if(q!=p&&q.stock==stock){ double qw=effectiveW(q), qh=effectiveH(q);
            if(x<q.x+qw+saw-eps&&x+w+saw>q.x+eps&&y<q.y+qh+saw-eps&&y+h+saw>q.y+eps)return false; }
        edited=true; p.stock=stock; p.x=x; p.y=y; p.rotated=rot; return true;
    }
    /**
     * Rotates about the top-left corner; if the swapped size no longer fits there, the user is
     * warned and nothing changes.
     */
    private void rotateSelected(){ if(selected==null||!twoD||!selected.allowRotate)return; if(tryPosition(selected,selected.stock,selected.x,selected.y,!selected.rotated)){updateSelection();draw();}else warn("No hay espacio para rotar esta pieza en su posición actual."); }
    /**
     * A comma is accepted as the decimal separator; text that cannot be parsed shows a warning.
     */
    private void setPosition(){ if(selected==null||!twoD)return; try{double x=parseNumber(xField.getText().replace(',', '.')),y=parseNumber(yField.getText().replace(',', '.')); if(!tryPosition(selected,selected.stock,x,y,selected.rotated))warn("Posición inválida."); updateSelection(); draw(); }catch(Exception e){warn("Introduce coordenadas numéricas.");} }
    private void moveToStock(){
        if(selected==null||!twoD)return;
        // Only stocks that already have a tab can be chosen; the current one is preselected.
        ChoiceDialog<Integer> dialog=new ChoiceDialog<>(selected.stock,obtenerStocks());
        dialog.setTitle("Cambiar plancha");
        dialog.setHeaderText("Elegir plancha de destino existente");
        Optional<Integer> result=dialog.showAndWait();
        if(result.isPresent()){
            // The piece is tried at the target's origin (0, 0), and on success that tab opens.
            if(tryPosition(selected,result.get(),0,0,selected.rotated)){
                seleccionarStock(result.get()); updateSelection(); draw();
            } else warn("No cabe en el origen de la plancha de destino. Se conserva la posición anterior.");
        }
    }
    private List<Integer> obtenerStocks(){ List<Integer> values=new ArrayList<>(); for(Tab tab:tabLayouts.getTabs()) values.add((Integer)tab.getUserData()); return values; }

    /**
     * Fresh copies keep `original` usable for later restores; clearing `edited` shows the engine's
     * cuts and remnants again.
     */
    private void restore(){ parts.clear(); for(Piece p:original)parts.add(p.copy()); edited=false; selected=null; draw(); }
    /**
     * Modal warning that blocks until OK.
     */
    private void warn(String s){ new Alert(Alert.AlertType.WARNING,s,ButtonType.OK).showAndWait(); }
}
