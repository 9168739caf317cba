/*
 * Shows a dialog that previews and exports one-dimensional cutting plans, with several bars per
 * page and an optional checklist of pieces under each bar. mostrar takes the editor's result and
 * groups pieces by bar with prepararBarras. On every option change it reruns seleccionar and
 * paginar to rebuild the page list, then repaints the current page on a canvas. One drawing
 * routine, dibujar, lays out each page through the Pintor interface, so PintorCanvas renders the
 * preview and PintorPdf renders the iText document from the same top-left coordinates. The heights
 * computed by altoBarra must match what dibujar draws, because paginar uses them to decide page
 * breaks.
 */
import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Document;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfWriter;

import java.awt.Desktop;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.prefs.Preferences;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.stage.FileChooser;
import javafx.stage.Window;

public final class LayoutPDFExport1D {

    /**
     * Remembers the last dialog choices and the save folder between runs; mostrar writes these
     * keys only after a PDF has been written without error.
     */
    private static final Preferences PREFS = Preferences.userNodeForPackage(LayoutPDFExport1D.class);

    private static final Color AZUL = Color.web("#194C7E");
    private static final Color OSCURO = Color.web("#223344");
    private static final Color BORDE = Color.web("#B9D4EC");
    private static final Color CLARO = Color.web("#EFF6FC");

    /**
     * Side margin in page points, used for horizontal insets in dibujar and also in the vertical
     * budget computed by paginar.
     */
    private static final double MARGEN = 30.0;
    /**
     * Header height reserved by paginar; dibujar starts the first bar block at y = 88.
     */
    private static final double ALTO_CAB = 80.0;
    /**
     * Footer height: dibujar draws the footer rule this far above the page bottom, and paginar
     * deducts it from the usable height.
     */
    private static final double ALTO_PIE = 29.0;

    /**
     * Checklist layout shared by altoBarra and dibujar, so the height reserved for the list and
     * the grid that is drawn change together.
     */
    private static final int COLUMNAS_LISTADO = 3;
    private static final double FILA_LISTADO = 12.0;

    /**
     * Static utility; no instances are created.
     */
    private LayoutPDFExport1D() {
    }

    /**
     * Runs the whole export flow on the FX thread. It checks the editor result, builds and shows
     * the options dialog with a live preview, then asks for a destination and writes the PDF. Each
     * early exit shows an alert and returns without touching preferences.
     */
    public static void mostrar(Window ventana, LayoutEditor editor, String titulo) {
        if (!editor.tieneResultado()) {
            new Alert(Alert.AlertType.INFORMATION, "Primero optimiza las barras para poder exportarlas.",
                    ButtonType.OK).showAndWait();
            return;
        }

        // Only 1D data is drawn here; a 2D result is rejected before any dialog is built.
        LayoutEditor.PdfData datos = editor.datosParaPdf();
        if (datos.twoD) {
            new Alert(Alert.AlertType.WARNING, "Este formulario solo exporta barras 1D.",
                    ButtonType.OK).showAndWait();
            return;
        }

        // Bars are keyed by the stock map keys. The map is empty only when the data has no stocks,
        // because bars without pieces are still kept.
        LinkedHashMap<Integer, Barra> barras = prepararBarras(datos);
        if (barras.isEmpty()) {
            new Alert(Alert.AlertType.WARNING, "No hay barras con piezas para exportar.",
                    ButtonType.OK).showAndWait();
            return;
        }

        // Read once and reused for every preview repaint and for the PDF; null means no logo box
        // is drawn.
        byte[] logo = leerLogoOpcional();

        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.setTitle("OptiPlac - Exportar plano de corte lineal");
        dialog.setHeaderText("Plano de corte 1D | Varias barras por página");
        if (ventana != null) {
            dialog.initOwner(ventana);
        }
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);

        // The OK button becomes the save action. refrescar disables it whenever the current
        // selection cannot be paginated, so an invalid layout cannot be confirmed.
        Button guardar = (Button) dialog.getDialogPane().lookupButton(ButtonType.OK);
        guardar.setText("Guardar PDF...");

        ComboBox<String> papel = new ComboBox<>();
        papel.getItems().addAll("A4", "A3");
        // Saved preference values are used as they are; A3 is the default paper.
        papel.setValue(PREFS.get("papel", "A3"));

        ComboBox<String> orientacion = new ComboBox<>();
        orientacion.getItems().addAll("Horizontal", "Vertical");
        orientacion.setValue(PREFS.get("orientacion", "Horizontal"));

        ComboBox<String> alcance = new ComboBox<>();
        alcance.getItems().addAll("Todas las barras", "Barra actual", "Selección de barras");
        alcance.setValue(PREFS.get("alcance", "Todas las barras"));

        // The user types 1-based bar numbers here; seleccionar converts them to 0-based keys.
        TextField selector = new TextField(PREFS.get("numeros", "1-5"));
        selector.setPromptText("Ejemplo: 1,3,5-9");
        selector.setDisable(!"Selección de barras".equals(alcance.getValue()));

        ComboBox<Integer> porPagina = new ComboBox<>();
        porPagina.getItems().addAll(3, 4, 5, 6, 7, 8);
        int guardado = PREFS.getInt("maxBarras", 5);
        // A stored value outside the offered 3–8 choices falls back to 5.
        porPagina.setValue(porPagina.getItems().contains(guardado) ? guardado : 5);

        CheckBox control = new CheckBox("Incluir control de piezas");
        control.setSelected(PREFS.getBoolean("control", true));

        CheckBox bn = new CheckBox("Distribución en blanco y negro");
        bn.setSelected(PREFS.getBoolean("bn", false));

        Label total = new Label(barras.size() + " barras disponibles");

        Label aviso = new Label("Las barras se agrupan sin reducir la legibilidad. Si no caben, continúan en otra página.");
        aviso.setWrapText(true);

        GridPane form = new GridPane();
        form.setHgap(10);
        form.setVgap(12);
        form.setPadding(new Insets(14));
        form.add(new Label("Papel:"), 0, 0);
        form.add(papel, 1, 0);
        form.add(new Label("Orientación:"), 0, 1);
        form.add(orientacion, 1, 1);
        form.add(new Label("Exportar:"), 0, 2);
        form.add(alcance, 1, 2);
        form.add(new Label("Barras:"), 0, 3);
        form.add(selector, 1, 3);
        form.add(new Label("Máximo / página:"), 0, 4);
        form.add(porPagina, 1, 4);
        form.add(control, 0, 5, 2, 1);
        form.add(bn, 0, 6, 2, 1);
        form.add(total, 0, 7, 2, 1);
        form.add(aviso, 0, 8, 2, 1);

        Label tituloOpciones = new Label("OPCIONES DE EXPORTACIÓN");
        tituloOpciones.setMaxWidth(Double.MAX_VALUE);
        tituloOpciones.setStyle("-fx-background-color:#194C7E;-fx-text-fill:white;-fx-font-weight:bold;-fx-padding:10;");

        VBox panelOpciones = new VBox(tituloOpciones, form);
        panelOpciones.setPrefWidth(320);
        panelOpciones.setMinWidth(305);
        panelOpciones.setStyle("-fx-background-color:#EAF4FF;-fx-border-color:#B9D4EC;");

        // Initial size only; actualizarVista resizes the canvas to the page's aspect ratio on
        // every repaint.
        Canvas canvas = new Canvas(760, 520);
        StackPane papelVista = new StackPane(canvas);
        papelVista.setStyle("-fx-background-color:#E4E9F0;-fx-padding:12;");

        ScrollPane scroll = new ScrollPane(papelVista);
        scroll.setFitToWidth(true);
        scroll.setFitToHeight(true);
        scroll.setPrefViewportWidth(800);
        scroll.setPrefViewportHeight(620);

        Button anterior = new Button("◀ Anterior");
        Button siguiente = new Button("Siguiente ▶");
        Label pagina = new Label();
        Label resumen = new Label();
        Region separador = new Region();
        HBox.setHgrow(separador, Priority.ALWAYS);
        HBox navegacion = new HBox(10, anterior, pagina, siguiente, separador, resumen);
        navegacion.setAlignment(Pos.CENTER_LEFT);
        navegacion.setPadding(new Insets(8));

        Label tituloVista = new Label("VISTA PREVIA | CORTE LINEAL Y CONTROL DE PIEZAS");
        tituloVista.setMaxWidth(Double.MAX_VALUE);
        tituloVista.setStyle("-fx-background-color:#194C7E;-fx-text-fill:white;-fx-font-weight:bold;-fx-padding:10;");

        VBox panelVista = new VBox(tituloVista, scroll, navegacion);
        VBox.setVgrow(scroll, Priority.ALWAYS);
        panelVista.setPrefSize(800, 675);

        HBox contenido = new HBox(12, panelOpciones, panelVista);
        HBox.setHgrow(panelVista, Priority.ALWAYS);
        dialog.getDialogPane().setContent(contenido);
        dialog.getDialogPane().setPrefSize(1170, 780);

        // One-element arrays serve as mutable holders that the lambdas below can update. They hold
        // the current page index and the page size last used for pagination, which the export
        // reuses.
        ArrayList<Pagina> paginas = new ArrayList<Pagina>();
        int[] actual = {0};
        Rectangle[] pagSize = {PageSize.A3.rotate()};

        // Recomputes the selection and pagination from scratch on every call, clamps the current
        // page into range, repaints it and updates navigation. Any exception, including the
        // validation messages from seleccionar and paginar, clears the pages, disables saving and
        // shows the message in the page label.
        Runnable refrescar = () -> {
            try {
                List<Integer> indices = seleccionar(datos, barras, alcance.getValue(), selector.getText());
                // Anything other than A3 is treated as A4; Horizontal swaps width and height
                // through rotate.
                Rectangle rectangulo = "A3".equals(papel.getValue()) ? PageSize.A3 : PageSize.A4;
                if ("Horizontal".equals(orientacion.getValue())) {
                    rectangulo = rectangulo.rotate();
                }
                pagSize[0] = rectangulo;
                paginas.clear();
                // Math.max keeps the per-page limit at 1 or more.
                paginas.addAll(paginar(barras, indices, rectangulo, Math.max(1, porPagina.getValue()), control.isSelected()));
                if (paginas.isEmpty()) {
                    throw new IllegalArgumentException("No se encontraron barras para exportar.");
                }
                // Keeps the page index valid when repagination produces fewer pages; for example,
                // index 4 with 3 new pages becomes 2.
                actual[0] = Math.min(actual[0], paginas.size() - 1);
                actualizarVista(canvas, rectangulo, paginas.get(actual[0]), datos, titulo, logo,
                        bn.isSelected(), control.isSelected(), actual[0] + 1, paginas.size());
                pagina.setText("Página " + (actual[0] + 1) + " / " + paginas.size());
                resumen.setText(paginas.size() + " página(s)");
                anterior.setDisable(actual[0] == 0);
                siguiente.setDisable(actual[0] >= paginas.size() - 1);
                guardar.setDisable(false);
            } catch (Exception ex) {
                paginas.clear();
                guardar.setDisable(true);
                pagina.setText("Selección inválida: " + ex.getMessage());
                resumen.setText("");
                canvas.getGraphicsContext2D().clearRect(0, 0, canvas.getWidth(), canvas.getHeight());
            }
        };

        // Navigation only moves the index; refrescar also repaginates, which keeps the pages and
        // the preview consistent.
        anterior.setOnAction(e -> {
            if (actual[0] > 0) {
                actual[0]--;
                refrescar.run();
            }
        });
        siguiente.setOnAction(e -> {
            if (actual[0] + 1 < paginas.size()) {
                actual[0]++;
                refrescar.run();
            }
        });
        // Every option that can change pagination resets the view to the first page before
        // refreshing.
        alcance.valueProperty().addListener((obs, oldValue, newValue) -> {
            selector.setDisable(!"Selección de barras".equals(newValue));
            actual[0] = 0;
            refrescar.run();
        });
        selector.textProperty().addListener((obs, oldValue, newValue) -> {
            actual[0] = 0;
            refrescar.run();
        });
        papel.valueProperty().addListener((obs, oldValue, newValue) -> {
            actual[0] = 0;
            refrescar.run();
        });
        orientacion.valueProperty().addListener((obs, oldValue, newValue) -> {
            actual[0] = 0;
            refrescar.run();
        });
        porPagina.valueProperty().addListener((obs, oldValue, newValue) -> {
            actual[0] = 0;
            refrescar.run();
        });
        control.selectedProperty().addListener((obs, oldValue, newValue) -> {
            actual[0] = 0;
            refrescar.run();
        });
        // Black-and-white only changes fill colors, so the current page is kept.
        bn.selectedProperty().addListener((obs, oldValue, newValue) -> refrescar.run());
        // Builds the initial pagination and preview before the dialog is shown.
        refrescar.run();

        // Cancelling or closing the dialog ends the flow without writing anything or saving
        // preferences.
        if (!dialog.showAndWait().filter(ButtonType.OK::equals).isPresent()) {
            return;
        }

        FileChooser chooser = new FileChooser();
        chooser.setTitle("Guardar plano de corte lineal");
        chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("PDF", "*.pdf"));
        chooser.setInitialFileName("OptiPlac_corte_lineal.pdf");
        // Starts in the last used folder, defaulting to the user's home, but only if it still
        // exists as a directory.
        File carpeta = new File(PREFS.get("carpeta", System.getProperty("user.home")));
        if (carpeta.isDirectory()) {
            chooser.setInitialDirectory(carpeta);
        }
        File destino = chooser.showSaveDialog(ventana);
        if (destino == null) {
            return;
        }

        try {
            // Writes exactly the pages and paper size of the last successful preview, so the file
            // matches what the user saw.
            generarPdf(destino, pagSize[0], paginas, datos, titulo, logo, bn.isSelected(), control.isSelected());
            // Preferences are stored only after the PDF has been written without an exception.
            PREFS.put("papel", papel.getValue());
            PREFS.put("orientacion", orientacion.getValue());
            PREFS.put("alcance", alcance.getValue());
            PREFS.put("numeros", selector.getText());
            PREFS.putInt("maxBarras", porPagina.getValue());
            PREFS.putBoolean("control", control.isSelected());
            PREFS.putBoolean("bn", bn.isSelected());
            if (destino.getParentFile() != null) {
                PREFS.put("carpeta", destino.getParentFile().getAbsolutePath());
            }
            // The desktop handler opens the file on a daemon thread, so the FX thread is not
            // blocked and the thread does not keep the JVM alive. A failure is reported through
            // Platform.runLater, because alerts must be created on the FX thread.
            Thread apertura = new Thread(() -> {
                try {
                    if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.OPEN)) {
                        Desktop.getDesktop().open(destino);
                    }
                } catch (Exception ex) {
                    Platform.runLater(() -> new Alert(Alert.AlertType.INFORMATION,
                            "PDF creado: " + destino.getAbsolutePath() + "\nNo fue posible abrirlo automáticamente.",
                            ButtonType.OK).showAndWait());
                }
            }, "abrir-pdf");
            apertura.setDaemon(true);
            apertura.start();
        } catch (Exception ex) {
            new Alert(Alert.AlertType.ERROR, "No se pudo exportar el PDF 1D:\n" + ex.getMessage(),
                    ButtonType.OK).showAndWait();
        }
    }

    /**
     * Builds one Barra per stock, in the iteration order of datos.stocks. Each piece is attached
     * to the bar whose key equals piece.stock, and each bar's pieces are then sorted by start
     * position x. Pieces that point to an unknown stock are dropped; stocks without pieces stay as
     * empty bars.
     */
    private static LinkedHashMap<Integer, Barra> prepararBarras(LayoutEditor.PdfData datos) {
        LinkedHashMap<Integer, Barra> barras = new LinkedHashMap<Integer, Barra>();
        for (Map.Entry<Integer, LayoutEditor.PdfStock> entry : datos.stocks.entrySet()) {
            barras.put(entry.getKey(), new Barra(entry.getValue()));
        }
        for (LayoutEditor.PdfPiece piece : datos.pieces) {
            Barra barra = barras.get(piece.stock);
            if (barra != null) {
                barra.piezas.add(piece);
            }
        }
        for (Barra barra : barras.values()) {
            // Sorting by x makes the checklist follow the left-to-right order of the drawn strip.
            Collections.sort(barra.piezas, (a, b) -> Double.compare(a.x, b.x));
        }
        return barras;
    }

    /**
     * Turns the scope choice into an ordered list of bar keys. "Todas" returns every key in map
     * order, and "Barra actual" returns datos.currentStock if it is a known key. Any other value
     * parses valor as comma-separated 1-based numbers and ranges. Invalid input throws
     * IllegalArgumentException with a message shown to the user.
     */
    private static List<Integer> seleccionar(LayoutEditor.PdfData datos, Map<Integer, Barra> barras,
            String tipo, String valor) {
        ArrayList<Integer> salida = new ArrayList<Integer>();
        if ("Todas las barras".equals(tipo)) {
            salida.addAll(barras.keySet());
            return salida;
        }
        if ("Barra actual".equals(tipo)) {
            if (!barras.containsKey(datos.currentStock)) {
                throw new IllegalArgumentException("No hay barra activa.");
            }
            salida.add(datos.currentStock);
            return salida;
        }
        if (valor == null || valor.trim().isEmpty()) {
            throw new IllegalArgumentException("Indica las barras.");
        }
        // Example: "3,1,5-6" yields keys [2, 0, 4, 5]. The output follows input order, and a
        // number already listed is not added again, so "1,1-2" yields [0, 1].
        for (String parte : valor.split(",")) {
            // The limit -1 keeps trailing empty parts, so "5-" becomes ["5", ""] and fails parsing
            // instead of being read as 5. "1-2-3" gives three parts and is rejected.
            String[] rango = parte.trim().split("-", -1);
            if (rango.length == 0 || rango.length > 2) {
                throw new IllegalArgumentException("Ejemplo válido: 1,3,5-8");
            }
            try {
                int inicio = Integer.parseInt(rango[0].trim());
                int fin = rango.length == 2 ? Integer.parseInt(rango[1].trim()) : inicio;
                // Numbers start at 1, ranges must ascend, and a span over 10000 is refused to
                // bound the loop below.
                if (inicio < 1 || fin < inicio || fin - inicio > 10000) {
                    throw new IllegalArgumentException("Rango inválido.");
                }
                for (int numero = inicio; numero <= fin; numero++) {
                    // Every number in a range must exist; one gap rejects the whole selection.
                    if (!barras.containsKey(numero - 1)) {
                        throw new IllegalArgumentException("No existe la barra " + numero);
                    }
                    if (!salida.contains(numero - 1)) {
                        salida.add(numero - 1);
                    }
                }
            } catch (NumberFormatException ex) {
                throw new IllegalArgumentException("Usa números como 1,3,5-8.");
            }
        }
        return salida;
    }

    /**
     * Height of one bar block: 66 points for the header and strip. With the checklist it adds 12
     * points per row of three pieces plus 13 of padding. Example: 7 pieces give ceil(7/3) = 3
     * rows, so 66 + 36 + 13 = 115.
     */
    private static double altoBarra(Barra barra, boolean control) {
        return 66.0 + (control ? Math.ceil(barra.piezas.size() / (double) COLUMNAS_LISTADO) * FILA_LISTADO + 13.0 : 0.0);
    }

    /**
     * Fills pages greedily in the order of indices. A new page starts when the current one already
     * holds maximo bars or the next bar would exceed the usable height. Each bar costs altoBarra
     * plus the 9-point gap that dibujar adds after it. Keys missing from the map are skipped.
     */
    private static List<Pagina> paginar(Map<Integer, Barra> barras, List<Integer> indices,
            Rectangle rectangulo, int maximo, boolean control) {
        ArrayList<Pagina> salida = new ArrayList<Pagina>();
        // Usable height is the page height minus 149 points: 80 for the header, 29 for the footer,
        // 30 for the margin and 10 spare. A4 landscape (595 high) leaves 446, and A3 landscape
        // (842 high) leaves 693.
        double disponible = rectangulo.getHeight() - ALTO_CAB - ALTO_PIE - MARGEN - 10.0;
        Pagina actual = new Pagina();
        double usado = 0.0;
        for (Integer indice : indices) {
            Barra barra = barras.get(indice);
            if (barra == null) {
                continue;
            }
            double alto = altoBarra(barra, control) + 9.0;
            // A single bar taller than a whole page cannot be split, so pagination fails with
            // advice instead of producing an overflowing page.
            if (alto > disponible) {
                throw new IllegalArgumentException("La barra " + (indice + 1)
                        + " contiene demasiadas piezas para esta hoja. Usa A3 horizontal o desmarca control de piezas.");
            }
            // The emptiness check ensures that every page receives at least one bar.
            if (!actual.barras.isEmpty() && (actual.barras.size() >= maximo || usado + alto > disponible)) {
                salida.add(actual);
                actual = new Pagina();
                usado = 0.0;
            }
            actual.barras.add(barra);
            usado += alto;
        }
        // Adds the last, partly filled page. An empty indices list returns no pages, which
        // refrescar reports as an error.
        if (!actual.barras.isEmpty()) {
            salida.add(actual);
        }
        return salida;
    }

    /**
     * Null becomes empty text and line breaks become spaces, because both painters draw a single
     * line per call.
     */
    private static String limpiar(String valor) {
        return valor == null ? "" : valor.replace('\n', ' ').replace('\r', ' ');
    }

    /**
     * Returns the text unchanged if it fits. Otherwise it removes one trailing character at a time
     * until the text plus an ellipsis fits. If nothing fits, the result is just the ellipsis,
     * which may still be wider than ancho.
     */
    private static String acortar(Pintor pintor, String valor, double ancho, int tamano, boolean negrita) {
        String texto = limpiar(valor);
        if (pintor.anchoTexto(texto, tamano, negrita) <= ancho) {
            return texto;
        }
        while (!texto.isEmpty() && pintor.anchoTexto(texto + "...", tamano, negrita) > ancho) {
            texto = texto.substring(0, texto.length() - 1);
        }
        return texto + "...";
    }

    /**
     * Formats a length with no decimals when it is within 0.001 of a whole number, else with one
     * decimal and a dot separator: 1250.0 gives "1250" and 600.5 gives "600.5".
     */
    private static String medida(double valor) {
        return Math.abs(valor - Math.rint(valor)) < 0.001
                ? Long.toString(Math.round(valor))
                : String.format(Locale.US, "%.1f", valor);
    }

    /*
     * Convierte el ángulo de corte en el desplazamiento horizontal del borde,
     * limitado al 38 % del ancho dibujado de la pieza.
     */
    private static double desvioBisel(double angulo, double alto, double ancho) {
        // Zero, 90 degrees and non-finite angles all mean a square cut and produce no slant.
        if (!Double.isFinite(angulo) || angulo == 0.0 || Math.abs(angulo - 90.0) < 0.0001) {
            return 0.0;
        }
        // Clamping to 10–170 keeps the tangent finite. The result is then capped at 38% of the
        // width, so the two insets on one edge together stay under 76% and cannot cross.
        angulo = Math.max(10.0, Math.min(170.0, angulo));
        double maximo = ancho * 0.38;
        // Example: angle 45 with alto 22 gives -22 · tan(-45°) = 22, a positive offset, and 135
        // gives -22. With w = 100 the cap is 38, so neither value is clipped.
        return Math.max(-maximo, Math.min(maximo, -alto * Math.tan(Math.toRadians(angulo - 90.0))));
    }

    /**
     * Draws a piece as a quadrilateral whose left and right edges slant according to the start and
     * end angles. A positive start offset moves the top-left corner inward, and a negative one
     * moves the bottom-left corner. The end offset mirrors this on the right: positive moves the
     * bottom-right corner inward, negative moves the top-right corner.
     */
    private static void dibujarPieza1D(Pintor p, double x, double y, double w, double h,
                                       LayoutEditor.PdfPiece piece, Color fill) {
        double inicio = desvioBisel(piece.angleStart, h, w);
        double fin = desvioBisel(piece.angleEnd, h, w);
        double[] px = {x + Math.max(0, inicio), x + w + Math.min(0, fin),
                x + w - Math.max(0, fin), x + Math.max(0, -inicio)};
        double[] py = {y, y, y + h, y + h};
        p.poligono(px, py, fill, Color.web("#738A9D"));
    }

    /**
     * Lays out one page in points, with the origin at the top-left and y growing downward; the
     * Pintor it receives maps these coordinates to its target. It draws the blue header with
     * optional logo and page number, a material and title line, one block per bar, and a footer
     * with the issue time and page count.
     */
    private static void dibujar(Pintor p, double w, double h, Pagina pagina, LayoutEditor.PdfData datos,
            String titulo, byte[] logo, boolean bn, boolean control, int pagNum, int pagTotal) {
        p.rect(0, 0, w, h, Color.WHITE, null);
        p.rect(0, 0, w, 52, AZUL, null);
        // A white box sits behind the logo, and the title shifts right by 112 points to clear it;
        // without a logo the title starts at the margin.
        if (logo != null) {
            p.rect(MARGEN, 9, 99, 33, Color.WHITE, null);
            p.imagen(logo, MARGEN + 5, 11, 89, 29);
        }
        p.texto("OPTIPLAC  |  PLANO DE CORTE LINEAL", logo == null ? MARGEN : MARGEN + 112, 16,
                12, true, Color.WHITE);
        p.texto("PÁGINA " + pagNum + " / " + pagTotal, w - MARGEN - 77, 18, 9, true, Color.WHITE);

        String material = (datos.materialCodigo == null ? "" : datos.materialCodigo)
                + "  " + (datos.materialNombre == null ? "" : datos.materialNombre);
        p.texto(acortar(p, "MATERIAL: " + material, w - 2 * MARGEN, 9, true),
                MARGEN, 57, 9, true, AZUL);
        p.texto(acortar(p, (titulo == null ? "" : titulo) + "  |  " + pagina.barras.size() + " barras  |  "
                + (datos.edited ? "Distribución editada" : "Optimización OPTron"),
                w - 2 * MARGEN, 8, false), MARGEN, 70, 8, false, OSCURO);

        // Bars start below the header lines, and each block advances y by its altoBarra height
        // plus 9, the same amounts paginar budgeted.
        double y = 88;
        double ancho = w - 2 * MARGEN;
        for (Barra barra : pagina.barras) {
            double alto = altoBarra(barra, control);
            p.rect(MARGEN, y, ancho, alto, Color.WHITE, BORDE);
            p.rect(MARGEN, y, ancho, 18, CLARO, null);

            String codigo = barra.stock.code == null ? "" : barra.stock.code.trim();
            p.texto(acortar(p, "BARRA " + (barra.stock.index + 1) + "  |  "
                    + (codigo.isEmpty() ? "FORMATO" : codigo) + "  |  "
                    + medida(barra.stock.width) + " mm", ancho * 0.59, 9, true),
                    MARGEN + 8, y + 3, 9, true, AZUL);

            // Usage sums the piece widths, while the leftover is measured from the rightmost piece
            // end. Example: a 6000 mm bar with pieces at x 0 (w 2000) and x 2005 (w 1500) reports
            // 58.3% and Sobrante 2495 mm.
            double porcentaje = barra.stock.width > 0 ? 100.0 * barra.ocupado() / barra.stock.width : 0;
            double sobrante = Math.max(0, barra.stock.width - barra.extremo());
            String resumen = barra.piezas.size() + " piezas  ·  "
                    + String.format(Locale.US, "%.1f", porcentaje)
                    + "%  ·  Sobrante " + medida(sobrante) + " mm";
            p.texto(acortar(p, resumen, ancho * 0.46, 8, true), MARGEN + ancho * 0.54,
                    y + 4, 8, true, OSCURO);

            // The strip maps 0..stock.width millimetres onto tiraW points, with 9 points of inset
            // on each side of the block.
            double tiraX = MARGEN + 9;
            double tiraY = y + 27;
            double tiraW = ancho - 18;
            double tiraH = 22;
            p.rect(tiraX, tiraY, tiraW, tiraH, Color.web("#E6EBF0"), BORDE);
            // With a zero or negative stock width the scaling below would divide by zero, so only
            // the empty strip is drawn.
            if (barra.stock.width > 0) {
                for (LayoutEditor.PdfPiece piece : barra.piezas) {
                    // Piece ends are scaled to the strip and clipped to its edges. Pieces narrower
                    // than 0.1 point after clipping are skipped.
                    double px = Math.max(tiraX, tiraX + tiraW * piece.x / barra.stock.width);
                    double pr = Math.min(tiraX + tiraW,
                            tiraX + tiraW * (piece.x + piece.w) / barra.stock.width);
                    double pw = pr - px;
                    if (pw < 0.1) {
                        continue;
                    }

                    // In black-and-white mode every piece is filled white and only its outline
                    // shows. Otherwise the piece's own color is used, with a default when none is
                    // set.
                    dibujarPieza1D(p, px, tiraY, pw, tiraH, piece, bn ? Color.WHITE
                            : (piece.color == null ? Color.web("#83C8E9") : piece.color));

                    String etiqueta = medida(piece.w);
                    // The length label is centred and drawn only when it fits with 3 points of
                    // room on each side.
                    if (p.anchoTexto(etiqueta, 7, true) + 6 <= pw) {
                        p.texto(etiqueta, px + (pw - p.anchoTexto(etiqueta, 7, true)) / 2,
                                tiraY + 6, 7, true, OSCURO);
                    }
                }
            }
            // Scale labels sit just below the strip, with 0 at the left and the stock length
            // right-aligned.
            p.texto("0", tiraX, tiraY + 23, 7, false, OSCURO);
            String fin = medida(barra.stock.width) + " mm";
            p.texto(fin, tiraX + tiraW - p.anchoTexto(fin, 7, false), tiraY + 23, 7, false, OSCURO);

            // The checklist grid fills column by column. With 7 pieces there are 3 rows per
            // column, so pieces 0–2 go in column 0, pieces 3–5 in column 1, and piece 6 at the top
            // of column 2.
            if (control) {
                p.linea(MARGEN + 8, y + 62, MARGEN + ancho - 8, y + 62, BORDE);
                int filasColumna = (int) Math.ceil(barra.piezas.size() / (double) COLUMNAS_LISTADO);
                double colW = (ancho - 18) / COLUMNAS_LISTADO;
                for (int i = 0; i < barra.piezas.size(); i++) {
                    LayoutEditor.PdfPiece piece = barra.piezas.get(i);
                    int columna = i / Math.max(1, filasColumna);
                    int fila = i % Math.max(1, filasColumna);
                    double cx = MARGEN + 10 + columna * colW;
                    double cy = y + 65 + fila * FILA_LISTADO;
                    // Each entry gets an empty 6-point square in front of its text.
                    p.rect(cx, cy + 3, 6, 6, Color.WHITE, OSCURO);
                    // Angles are listed only when at least one of them is nonzero.
                    String angulos = piece.angleStart == 0 && piece.angleEnd == 0 ? ""
                            : "  ·  " + medida(piece.angleStart) + "°/" + medida(piece.angleEnd) + "°";
                    p.texto(acortar(p, limpiar(piece.code) + "  ·  " + medida(piece.w) + " mm" + angulos,
                            colW - 19, 7, false), cx + 11, cy, 7, false, OSCURO);
                }
            }
            y += alto + 9;
        }

        // The footer uses the current clock time, so the preview and the PDF each show the moment
        // they were drawn.
        double pie = h - ALTO_PIE;
        p.linea(MARGEN, pie, w - MARGEN, pie, BORDE);
        String fecha = LocalDateTime.now().format(DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm"));
        p.texto("OptiPlac  |  Emitido: " + fecha, MARGEN, pie + 5, 8, false, OSCURO);
        String textoPagina = "Página " + pagNum + " de " + pagTotal;
        p.texto(textoPagina, w - MARGEN - p.anchoTexto(textoPagina, 8, true), pie + 5, 8, true, AZUL);
    }

    /**
     * Fits the page to a canvas fixed at 750 pixels wide. The scale is 750 / page width, and the
     * canvas height follows the page's aspect ratio. Example: A3 landscape is 1191 points wide,
     * giving a scale near 0.63 and a canvas about 530 high. save and restore keep the scale from
     * compounding across repaints, even if dibujar throws.
     */
    private static void actualizarVista(Canvas canvas, Rectangle rectangulo, Pagina pagina, LayoutEditor.PdfData datos,
            String titulo, byte[] logo, boolean bn, boolean control, int pagNum, int total) {
        double w = rectangulo.getWidth();
        double h = rectangulo.getHeight();
        double pantalla = 750;
        double escala = pantalla / w;
        canvas.setWidth(pantalla);
        canvas.setHeight(h * escala);
        GraphicsContext g = canvas.getGraphicsContext2D();
        g.clearRect(0, 0, canvas.getWidth(), canvas.getHeight());
        g.save();
        g.scale(escala, escala);
        try {
            dibujar(new PintorCanvas(g), w, h, pagina, datos, titulo, logo, bn, control, pagNum, total);
        } finally {
            g.restore();
        }
    }

    /**
     * Creates an iText document of the chosen size with zero margins, because dibujar positions
     * everything absolutely. Each page is drawn through a new PintorPdf on the writer's direct
     * content. Non-embedded Helvetica and Helvetica Bold with WinAnsi encoding are created once
     * and shared by all pages.
     */
    private static void generarPdf(File destino, Rectangle rectangulo, List<Pagina> paginas,
            LayoutEditor.PdfData datos, String titulo, byte[] logo, boolean bn, boolean control) throws Exception {
        Document pdf = new Document(rectangulo, 0, 0, 0, 0);
        try (OutputStream out = new FileOutputStream(destino)) {
            PdfWriter writer = PdfWriter.getInstance(pdf, out);
            pdf.addTitle("OptiPlac - Plano de corte lineal");
            pdf.addCreator("OptiPlac");
            pdf.open();
            BaseFont normal = BaseFont.createFont(BaseFont.HELVETICA, BaseFont.WINANSI, false);
            BaseFont strong = BaseFont.createFont(BaseFont.HELVETICA_BOLD, BaseFont.WINANSI, false);
            for (int i = 0; i < paginas.size(); i++) {
                // The first page exists once the document is opened, so a new page is started only
                // before each later page.
                if (i > 0) {
                    pdf.newPage();
                }
                dibujar(new PintorPdf(writer.getDirectContent(), rectangulo.getHeight(), normal, strong),
                        rectangulo.getWidth(), rectangulo.getHeight(), paginas.get(i), datos, titulo, logo,
                        bn, control, i + 1, paginas.size());
            }
            // Closing the document flushes the PDF before try-with-resources closes the stream.
            pdf.close();
        } finally {
            // If drawing fails midway, the document is closed here, and the exception still
            // propagates to mostrar.
            if (pdf.isOpen()) {
                pdf.close();
            }
        }
    }

    /**
     * Looks for the logo on the classpath first, then as files relative to the working directory,
     * and returns the bytes of the first candidate that can be read. Read errors are ignored and
     * the next candidate is tried; null means no logo was found.
     */
    private static byte[] leerLogoOpcional() {
        for (String ruta : new String[]{"/res/logo_optiplac.png", "/logo_optiplac.png"}) {
            try (InputStream flujo = LayoutPDFExport1D.class.getResourceAsStream(ruta)) {
                if (flujo != null) {
                    return leerBytes(flujo);
                }
            } catch (Exception ignored) {
            }
        }
        for (String ruta : new String[]{"res/logo_optiplac.png", "src/res/logo_optiplac.png"}) {
            File archivo = new File(ruta);
            if (archivo.isFile()) {
                try (InputStream flujo = Files.newInputStream(archivo.toPath())) {
                    return leerBytes(flujo);
                } catch (Exception ignored) {
                }
            }
        }
        return null;
    }

    /**
     * Copies the stream to memory in 8 KB chunks until the end of the stream; the caller is
     * responsible for closing it.
     */
    private static byte[] leerBytes(InputStream flujo) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = flujo.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /**
     * Drawing surface used by dibujar, in page points with a top-left origin. yTop is the top of a
     * text line, not its baseline. dibujar relies on anchoTexto for truncation, centring and right
     * alignment. A null fill or stroke means that part is not drawn.
     */
    private interface Pintor {
        void rect(double x, double y, double w, double h, Color fill, Color stroke);
        void poligono(double[] x, double[] y, Color fill, Color stroke);
        void texto(String text, double x, double yTop, int size, boolean bold, Color color);
        void linea(double x1, double y1, double x2, double y2, Color color);
        void imagen(byte[] bytes, double x, double yTop, double w, double h);
        double anchoTexto(String text, int size, boolean bold);
    }

    /**
     * Draws onto a JavaFX canvas whose transform already holds the page-to-screen scale, so
     * coordinates are passed through unchanged.
     */
    private static final class PintorCanvas implements Pintor {
        private final GraphicsContext g;

        PintorCanvas(GraphicsContext g) {
            this.g = g;
        }

        @Override
        public void rect(double x, double y, double w, double h, Color fill, Color stroke) {
            // Rectangles with no width or height are ignored, as in the PDF painter.
            if (w <= 0 || h <= 0) {
                return;
            }
            if (fill != null) {
                g.setFill(fill);
                g.fillRect(x, y, w, h);
            }
            if (stroke != null) {
                g.setStroke(stroke);
                g.setLineWidth(0.5);
                g.strokeRect(x, y, w, h);
            }
        }

        @Override
        public void poligono(double[] x, double[] y, Color fill, Color stroke) {
            // A closed shape needs at least three points and matching array lengths; otherwise
            // nothing is drawn.
            if (x.length < 3 || x.length != y.length) {
                return;
            }

            g.beginPath();
            g.moveTo(x[0], y[0]);
            for (int i = 1; i < x.length; i++) {
                g.lineTo(x[i], y[i]);
            }
            g.closePath();

            if (fill != null) {
                g.setFill(fill);
                g.fill();
            }

            if (stroke != null) {
                g.setStroke(stroke);
                g.setLineWidth(0.5);
                g.stroke();
            }
        }

        @Override
        public void texto(String text, double x, double yTop, int size, boolean bold, Color color) {
            g.setFill(color);
            g.setFont(Font.font("Arial", bold ? FontWeight.BOLD : FontWeight.NORMAL, size));
            // fillText positions the baseline, so adding size moves it down from the requested
            // top; the PDF painter uses the same offset.
            g.fillText(limpiar(text), x, yTop + size);
        }

        @Override
        public void linea(double x1, double y1, double x2, double y2, Color color) {
            g.setStroke(color);
            g.setLineWidth(0.55);
            g.strokeLine(x1, y1, x2, y2);
        }

        /**
         * Scales the image to fit inside the box while keeping its aspect ratio, and centres it.
         * Bytes that cannot be decoded are skipped without drawing.
         */
        @Override
        public void imagen(byte[] bytes, double x, double yTop, double w, double h) {
            if (bytes == null) {
                return;
            }
            try {
                Image image = new Image(new ByteArrayInputStream(bytes));
                if (image.isError()) {
                    return;
                }
                double escala = Math.min(w / image.getWidth(), h / image.getHeight());
                double ancho = image.getWidth() * escala;
                double alto = image.getHeight() * escala;
                g.drawImage(image, x + (w - ancho) / 2, yTop + (h - alto) / 2, ancho, alto);
            } catch (Exception ignored) {
            }
        }

        @Override
        public double anchoTexto(String text, int size, boolean bold) {
            // This width is estimated, not measured: each character counts as 0.55 of the font
            // size, so 10 characters at size 8 give 44. The preview's truncation can therefore
            // differ slightly from the PDF's, which measures with real font metrics.
            return limpiar(text).length() * size * 0.55;
        }
    }

    /**
     * Writes to an iText content stream, whose origin is at the bottom-left, by flipping every y
     * as altoPagina - y. Boxes also subtract their height so that their top edge lands at the
     * requested y.
     */
    private static final class PintorPdf implements Pintor {
        private final PdfContentByte pdf;
        private final double altoPagina;
        private final BaseFont normal;
        private final BaseFont strong;

        /**
         * altoPagina must be the height of the page being drawn; otherwise every element shifts
         * vertically.
         */
        PintorPdf(PdfContentByte pdf, double altoPagina, BaseFont normal, BaseFont strong) {
            this.pdf = pdf;
            this.altoPagina = altoPagina;
            this.normal = normal;
            this.strong = strong;
        }

        @Override
        public void rect(double x, double y, double w, double h, Color fill, Color stroke) {
            if (w <= 0 || h <= 0) {
                return;
            }
            // Colors and line width are set before the path is built, so the single fillStroke,
            // fill or stroke call below applies them.
            if (fill != null) {
                pdf.setColorFill(toBaseColor(fill));
            }
            if (stroke != null) {
                pdf.setColorStroke(toBaseColor(stroke));
                pdf.setLineWidth(0.5f);
            }
            // Example: on a page 842 high, a box at y 88 with height 115 gets its lower-left
            // corner at 842 - 88 - 115 = 639.
            pdf.rectangle((float) x, (float) (altoPagina - y - h), (float) w, (float) h);
            if (fill != null && stroke != null) {
                pdf.fillStroke();
            } else if (fill != null) {
                pdf.fill();
            } else if (stroke != null) {
                pdf.stroke();
            }
        }

        @Override
        public void poligono(double[] x, double[] y, Color fill, Color stroke) {
            if (x.length < 3 || x.length != y.length) {
                return;
            }

            if (fill != null) {
                pdf.setColorFill(toBaseColor(fill));
            }
            if (stroke != null) {
                pdf.setColorStroke(toBaseColor(stroke));
                pdf.setLineWidth(0.5f);
            }

            pdf.moveTo((float) x[0], (float) (altoPagina - y[0]));
            for (int i = 1; i < x.length; i++) {
                pdf.lineTo((float) x[i], (float) (altoPagina - y[i]));
            }
            pdf.closePath();

            if (fill != null && stroke != null) {
                pdf.fillStroke();
            } else if (fill != null) {
                pdf.fill();
            } else if (stroke != null) {
                pdf.stroke();
            }
        }

        @Override
        public void texto(String text, double x, double yTop, int size, boolean bold, Color color) {
            pdf.beginText();
            pdf.setFontAndSize(bold ? strong : normal, size);
            pdf.setColorFill(toBaseColor(color));
            // The baseline sits at yTop + size measured from the top, matching the canvas painter.
            pdf.setTextMatrix((float) x, (float) (altoPagina - yTop - size));
            pdf.showText(limpiar(text));
            pdf.endText();
        }

        @Override
        public void linea(double x1, double y1, double x2, double y2, Color color) {
            pdf.setColorStroke(toBaseColor(color));
            pdf.setLineWidth(0.55f);
            pdf.moveTo((float) x1, (float) (altoPagina - y1));
            pdf.lineTo((float) x2, (float) (altoPagina - y2));
            pdf.stroke();
        }

        /**
         * scaleToFit keeps the aspect ratio, and the image is centred in the box. Its absolute
         * position is its lower-left corner in PDF coordinates. Images that iText cannot read are
         * skipped.
         */
        @Override
        public void imagen(byte[] bytes, double x, double yTop, double w, double h) {
            if (bytes == null) {
                return;
            }
            try {
                com.itextpdf.text.Image image = com.itextpdf.text.Image.getInstance(bytes);
                image.scaleToFit((float) w, (float) h);
                image.setAbsolutePosition(
                        (float) (x + (w - image.getScaledWidth()) / 2),
                        (float) (altoPagina - yTop - h + (h - image.getScaledHeight()) / 2));
                pdf.addImage(image);
            } catch (Exception ignored) {
            }
        }

        @Override
        public double anchoTexto(String text, int size, boolean bold) {
            // Measured with the real Helvetica metrics at the given size.
            return (bold ? strong : normal).getWidthPoint(limpiar(text), size);
        }

        /**
         * JavaFX color components run from 0 to 1; they are scaled and truncated to 0–255, and
         * opacity is dropped.
         */
        private static BaseColor toBaseColor(Color color) {
            return new BaseColor((int) (color.getRed() * 255), (int) (color.getGreen() * 255), (int) (color.getBlue() * 255));
        }
    }

    /**
     * Bars assigned to one page, in drawing order.
     */
    private static final class Pagina {
        final List<Barra> barras = new ArrayList<Barra>();
    }

    /**
     * One stock bar with its pieces, which prepararBarras sorts by x.
     */
    private static final class Barra {
        final LayoutEditor.PdfStock stock;
        final List<LayoutEditor.PdfPiece> piezas = new ArrayList<LayoutEditor.PdfPiece>();

        Barra(LayoutEditor.PdfStock stock) {
            this.stock = stock;
        }

        /**
         * Total material used: the sum of the piece widths, with negative widths counted as zero.
         */
        double ocupado() {
            double total = 0;
            for (LayoutEditor.PdfPiece piece : piezas) {
                total += Math.max(0, piece.w);
            }
            return total;
        }

        /**
         * The rightmost end reached by any piece, or 0 for an empty bar; dibujar measures the
         * leftover from this point.
         */
        double extremo() {
            double total = 0;
            for (LayoutEditor.PdfPiece piece : piezas) {
                total = Math.max(total, piece.x + piece.w);
            }
            return total;
        }
    }
}
