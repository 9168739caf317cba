/*
 * Exports the optimiser's cutting layout to a PDF. A JavaFX dialog collects the paper size,
 * orientation, which stocks to print and several display flags. Each choice is stored in user
 * Preferences. The dialog also shows a canvas preview, one page at a time. The preview and the PDF
 * writer both draw from the Hoja pages that crearHojas builds from the editor's PdfData, so both
 * have the same page count and page split. The preview draws with a JavaFX GraphicsContext, where
 * y grows downward; dibujarPagina draws with an iText PdfContentByte, where y grows upward, so
 * every vertical position is mirrored between the two. A logo must load before the dialog opens,
 * and the saved file is opened on a background thread.
 */
import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.Image;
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
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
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
import javafx.scene.control.Tooltip;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;
import javafx.scene.text.TextAlignment;
import javafx.stage.FileChooser;
import javafx.stage.Window;

/**
 * Static-only helper whose single public entry point is mostrar; all other members are private
 * building blocks for the dialog, the preview canvas and the iText page drawing.
 */
public final class LayoutPDFExport {
    /**
     * Per-user preference node. Every key starts with "pdf." and holds one dialog choice or the
     * last save folder, so the dialog reopens with the previous settings.
     */
    private static final Preferences PREFS =
            Preferences.userNodeForPackage(LayoutPDFExport.class);

    // Colores del PDF.
    private static final BaseColor BLUE = new BaseColor(25, 76, 126);
    /**
     * Default ink for header statistics, table text and piece outlines; in black-and-white mode
     * outlines switch to black but text keeps this colour.
     */
    private static final BaseColor DARK = new BaseColor(34, 51, 68);
    /**
     * Fill for the plate background (unless black-and-white) and for the table header band of the
     * piece list.
     */
    private static final BaseColor PALE = new BaseColor(233, 239, 245);
    /**
     * Used for trim lines and for cut-number markers other than the highlighted first cut, and for
     * the "edited layout" warning.
     */
    private static final BaseColor RED = new BaseColor(220, 30, 45);
    /**
     * Marks the first cut when data.highlightFirstCut is on, both as the kerf band, the overlaid
     * line and the marker.
     */
    private static final BaseColor CYAN = new BaseColor(0, 157, 224);
    // Colores de los paneles del diálogo.
    private static final String AZUL_CABECERA = "#194C7E";
    /**
     * Shared background and border values for the options panel, its form and the navigation bar,
     * so the dialog panels match.
     */
    private static final String AZUL_FONDO = "#EAF4FF";
    private static final String AZUL_BORDE = "#B9D4EC";

    /**
     * Fully numeric day/month/year and 24-hour time pattern; preview and PDF both go through
     * formatoEmision, so they print the same stamp text for the same instant.
     */
    private static final DateTimeFormatter FORMATO_EMISION =
            DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm",
                    Locale.forLanguageTag("es-PE"));

    /**
     * Private so the class cannot be instantiated.
     */
    private LayoutPDFExport() {
    }

    /**
     * Single formatting path for the "EMITIDO:" stamp used by renderVistaPrevia and dibujarPagina.
     */
    private static String formatoEmision(LocalDateTime momento) {
        return FORMATO_EMISION.format(momento);
    }

    /**
     * Builds a full-width, bold title strip with rounded top corners only, so it sits flush on top
     * of the panel placed right below it.
     */
    private static Label encabezadoSeccion(String titulo) {
        Label encabezado = new Label(titulo);
        encabezado.setMaxWidth(Double.MAX_VALUE);
        encabezado.setMinHeight(33);
        encabezado.setStyle("-fx-background-color: " + AZUL_CABECERA
                + "; -fx-text-fill: white; -fx-font-family: 'Segoe UI', Arial; "
                + "-fx-font-size: 12px; -fx-font-weight: bold; "
                + "-fx-padding: 9 12; -fx-background-radius: 5 5 0 0;");
        return encabezado;
    }

    /**
     * Runs the whole export: validates that a result exists, loads the logo, builds the dialog
     * with live preview, and on OK re-parses the selection, asks for a file, writes it with
     * exportar, saves preferences and opens the PDF. Each early exit (no result, no logo, cancel,
     * invalid selection, no file) returns without writing anything.
     */
    public static void mostrar(Window owner, LayoutEditor editor, String tituloProyecto) {
        // Without an optimisation result there is no PdfData to print, so the user gets an
        // information alert and the method stops before touching the editor data.
        if (!editor.tieneResultado()) {
            new Alert(Alert.AlertType.INFORMATION,
                    "Primero ejecuta una optimizaci\u00f3n para generar las planchas.",
                    ButtonType.OK).showAndWait();
            return;
        }
        // One snapshot of the layout data is taken here; the preview, pagination and final export
        // all read this same object, so edits made in the editor while the dialog is open are not
        // reflected.
        LayoutEditor.PdfData data = editor.datosParaPdf();
        byte[] logo;
        // The logo is mandatory for both preview and PDF; any load or validation failure shows the
        // expected location plus the cause and aborts the export.
        try {
            logo = cargarLogoObligatorio();
        } catch (Exception exception) {
            new Alert(Alert.AlertType.ERROR,
                    "No se puede exportar el PDF sin el logo obligatorio.\n"
                            + "Ubicaci\u00f3n esperada: res/logo_optiplac.png\n"
                            + exception.getMessage(),
                    ButtonType.OK).showAndWait();
            return;
        }

        // Modal dialog whose OK button acts as "Guardar PDF..."; its result decides whether the
        // save flow continues.
        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.setTitle("OptiPlac - Exportar PDF");
        dialog.setHeaderText(null);
        Label tituloVentana = encabezadoSeccion("EXPORTAR PLANO DE CORTE  |  CONFIGURACI\u00d3N Y VISTA PREVIA");
        tituloVentana.setMinHeight(43);
        dialog.getDialogPane().setHeader(tituloVentana);
        dialog.getDialogPane().setStyle("-fx-background-color: #F3F7FC; "
                + "-fx-font-family: 'Segoe UI', Arial;");
        // Fixed instant used by every preview redraw; the saved file gets its own
        // LocalDateTime.now() taken when exportar is called.
        LocalDateTime emision = LocalDateTime.now();
        // Owner is optional; with no owner the dialog is shown without a parent window.
        if (owner != null) {
            dialog.initOwner(owner);
        }
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        // The OK button is fetched by type so it can be relabelled and later enabled or disabled
        // by recalcular when the selection is invalid.
        Button botonGuardar = (Button) dialog.getDialogPane().lookupButton(ButtonType.OK);
        botonGuardar.setText("Guardar PDF...");
        botonGuardar.setStyle("-fx-background-color: " + AZUL_CABECERA
                + "; -fx-text-fill: white; -fx-font-weight: bold; -fx-padding: 7 17;");
        Button botonCancelar = (Button) dialog.getDialogPane().lookupButton(ButtonType.CANCEL);
        // Styled only when the lookup returns a button.
        if (botonCancelar != null) {
            botonCancelar.setStyle("-fx-background-color: #E5EDF6; -fx-text-fill: #243344; "
                    + "-fx-padding: 7 15;");
        }

        // Each control starts from its stored preference, falling back to A4, Horizontal, all
        // stocks and "1-3".
        ComboBox<String> papel = new ComboBox<>();
        papel.getItems().addAll("A4", "A3");
        papel.setValue(PREFS.get("pdf.papel", "A4"));
        ComboBox<String> orientacion = new ComboBox<>();
        orientacion.getItems().addAll("Horizontal", "Vertical");
        orientacion.setValue(PREFS.get("pdf.orientacion", "Horizontal"));
        ComboBox<String> alcance = new ComboBox<>();
        alcance.getItems().addAll("Todas", "Plancha actual", "Selecci\u00f3n de n\u00fameros");
        alcance.setValue(PREFS.get("pdf.alcance", "Todas"));
        TextField numeros = new TextField(PREFS.get("pdf.numeros", "1-3"));
        numeros.setPromptText("Ej.: 1,3,5-8");
        // The number field is only editable when the scope is the third choice; the literal here
        // and the escaped text used for the item are the same string, so the comparison matches
        // that item.
        numeros.setDisable(!"Selección de números".equals(alcance.getValue()));
        // Only toggles the field; recomputing the pages is done separately by the value listener
        // registered further down.
        alcance.setOnAction(event ->
                numeros.setDisable(!"Selección de números".equals(alcance.getValue())));
        CheckBox blancoNegro = new CheckBox("Layout en blanco y negro");
        // Each checkbox default applies only on the first run; later runs read the stored boolean.
        blancoNegro.setSelected(PREFS.getBoolean("pdf.blancoNegro", false));
        CheckBox incluirListado = new CheckBox("Incluir control de piezas");
        incluirListado.setSelected(PREFS.getBoolean("pdf.listado", true));
        CheckBox numeroPequenas = new CheckBox("Identificar piezas peque\u00f1as con N.\u00ba");
        numeroPequenas.setSelected(PREFS.getBoolean("pdf.numeroPequenas", true));
        numeroPequenas.setTooltip(new Tooltip(
                "Si la etiqueta no cabe, muestra el n\u00famero de pieza. En 2D se respeta la configuraci\u00f3n del LayoutEditor."));
        CheckBox numeroCabecera = new CheckBox("Mostrar n\u00famero de p\u00e1gina arriba a la derecha");
        numeroCabecera.setSelected(PREFS.getBoolean("pdf.numeroCabecera", true));
        CheckBox fechaEmision = new CheckBox("Mostrar fecha y hora de emisi\u00f3n");
        fechaEmision.setSelected(PREFS.getBoolean("pdf.fechaEmision", true));
        // Counts every stock in the data, not only the selected ones; the unit word is "planchas"
        // for 2D layouts and "barras" otherwise.
        Label cantidad = new Label(data.stocks.size() + " " + (data.twoD ? "planchas" : "barras") + " disponibles");
        // For edited layouts the note warns that the original cut lines are not printed, matching
        // the data.edited checks in both renderers.
        Label nota = new Label(data.edited
                ? "Distribuci\u00f3n editada: los cortes originales no se imprimen."
                : "La vista previa muestra la disposici\u00f3n y paginaci\u00f3n del PDF.");
        nota.setWrapText(true);
        // Two-column form: labels in column 0, inputs in column 1; the checkboxes and notes span
        // both columns.
        GridPane formulario = new GridPane();
        formulario.setHgap(10);
        formulario.setVgap(12);
        formulario.setPadding(new Insets(14));

        formulario.add(new Label("Papel:"), 0, 0);
        formulario.add(papel, 1, 0);
        formulario.add(new Label("Orientaci\u00f3n:"), 0, 1);
        formulario.add(orientacion, 1, 1);
        formulario.add(new Label("Imprimir:"), 0, 2);
        formulario.add(alcance, 1, 2);
        formulario.add(new Label("Planchas:"), 0, 3);
        formulario.add(numeros, 1, 3);
        formulario.add(blancoNegro, 0, 4, 2, 1);
        formulario.add(incluirListado, 0, 5, 2, 1);
        formulario.add(numeroPequenas, 0, 6, 2, 1);
        formulario.add(numeroCabecera, 0, 7, 2, 1);
        formulario.add(fechaEmision, 0, 8, 2, 1);
        formulario.add(cantidad, 0, 9, 2, 1);
        formulario.add(nota, 0, 10, 2, 1);
        formulario.setStyle("-fx-background-color: " + AZUL_FONDO + "; "
                + "-fx-border-color: " + AZUL_BORDE + "; -fx-border-width: 0 1 1 1;");
        cantidad.setStyle("-fx-font-weight: bold; -fx-text-fill: " + AZUL_CABECERA + ";");
        nota.setStyle("-fx-text-fill: #39546E;");
        VBox panelIzquierdo = new VBox(0,
                encabezadoSeccion("OPCIONES DE EXPORTACI\u00d3N"),
                formulario);
        panelIzquierdo.setPrefWidth(342);
        panelIzquierdo.setMinWidth(332);
        panelIzquierdo.setStyle("-fx-background-color: " + AZUL_FONDO + "; "
                + "-fx-border-color: " + AZUL_BORDE + "; -fx-border-radius: 5; "
                + "-fx-background-radius: 5;");

        // Starting size only; renderVistaPrevia resizes the canvas to the scaled page each time it
        // draws.
        Canvas canvas = new Canvas(750, 520);
        StackPane lienzoHolder = new StackPane(canvas);
        lienzoHolder.setStyle("-fx-background-color: #DFE8F3; -fx-padding: 14;");
        // Scrolls when the scaled page is larger than the viewport; the fit flags let the grey
        // holder fill the space when it is smaller.
        ScrollPane vista = new ScrollPane(lienzoHolder);
        vista.setFitToWidth(true);
        vista.setFitToHeight(true);
        vista.setPrefViewportWidth(780);
        vista.setPrefViewportHeight(590);
        Button anterior = new Button("◀ Anterior");
        Button siguiente = new Button("Siguiente ▶");
        Label pag = new Label("Página 1 / 1");
        Label resumen = new Label();
        Region separador = new Region();
        // The growing spacer pushes the page-count summary to the right edge of the navigation
        // bar.
        HBox.setHgrow(separador, Priority.ALWAYS);
        HBox controles = new HBox(10, anterior, pag, siguiente, separador, resumen);
        controles.setAlignment(Pos.CENTER_LEFT);
        controles.setPadding(new Insets(9, 10, 9, 10));
        controles.setStyle("-fx-background-color: " + AZUL_FONDO + "; "
                + "-fx-border-color: " + AZUL_BORDE + "; -fx-border-width: 1 0 0 0;");
        anterior.setStyle("-fx-background-color: #D7E7F6; -fx-text-fill: " + AZUL_CABECERA + "; "
                + "-fx-font-weight: bold;");
        siguiente.setStyle("-fx-background-color: " + AZUL_CABECERA + "; -fx-text-fill: white; "
                + "-fx-font-weight: bold;");
        pag.setStyle("-fx-font-weight: bold; -fx-text-fill: " + AZUL_CABECERA + ";");
        resumen.setStyle("-fx-text-fill: #39546E;");
        VBox panelPreview = new VBox(0,
                encabezadoSeccion("VISTA PREVIA  |  PLANO Y CONTROL DE PIEZAS"),
                vista,
                controles);
        panelPreview.setStyle("-fx-background-color: white; -fx-border-color: "
                + AZUL_BORDE + "; -fx-border-radius: 5; -fx-background-radius: 5;");
        // The preview area takes all spare height so the navigation bar stays at the bottom.
        VBox.setVgrow(vista, Priority.ALWAYS);
        panelPreview.setPrefWidth(795);
        panelPreview.setPrefHeight(650);
        HBox contenido = new HBox(12, panelIzquierdo, panelPreview);
        contenido.setPadding(new Insets(12));
        contenido.setStyle("-fx-background-color: #F3F7FC;");
        HBox.setHgrow(panelPreview, Priority.ALWAYS);
        dialog.getDialogPane().setContent(contenido);
        dialog.getDialogPane().setPrefSize(1170, 760);

        // Mutable state shared by the lambdas below is kept in one-element arrays and a list,
        // because lambdas may only capture effectively final locals. actual[0] is the zero-based
        // index into hojas, and pageHolder[0] is the page rectangle of the current paper settings.
        int[] actual = {0};
        ArrayList<Hoja> hojas = new ArrayList<>();
        Rectangle[] pageHolder = {PageSize.A4};
        // Redraws only the current page with the current flags, without re-paginating; used on
        // navigation and by options that do not change the page split.
        Runnable actualizarPreview = () -> {
            // After a failed recalculation hojas is empty, so there is nothing to draw and the
            // navigation labels keep the error text.
            if (hojas.isEmpty()) {
                return;
            }
            Hoja hoja = hojas.get(actual[0]);
            renderVistaPrevia(canvas, pageHolder[0], data, hoja, tituloProyecto,
                    blancoNegro.isSelected(), incluirListado.isSelected(),
                    numeroPequenas.isSelected(), logo, numeroCabecera.isSelected(),
                fechaEmision.isSelected(), emision, actual[0] + 1, hojas.size());
            // Shows the one-based page and stock numbers, e.g. index 2 of 5 pages on stock index 0
            // reads "Página 3 / 5 · Plancha 1".
            pag.setText("Página " + (actual[0] + 1) + " / " + hojas.size()
                    + " · Plancha " + (hoja.stock.index + 1));
            // The buttons are disabled at either end so the handlers never step outside the list.
            anterior.setDisable(actual[0] == 0);
            siguiente.setDisable(actual[0] >= hojas.size() - 1);
        };
        // Recomputes everything that depends on the settings: stock selection, page size and the
        // page split. Any exception, mainly IllegalArgumentException from seleccionar, empties the
        // pages, disables saving, shows the message in the page label and blanks the canvas.
        Runnable recalcular = () -> {
            try {
                List<Integer> indices = seleccionar(data, alcance.getValue(), numeros.getText());
                // Any value other than "A3" falls back to A4, the same rule exportar uses.
                Rectangle size = "A3".equals(papel.getValue()) ? PageSize.A3 : PageSize.A4;
                // Landscape is the portrait size rotated, so width and height swap; dosColumnas
                // depends on that.
                if ("Horizontal".equals(orientacion.getValue())) {
                    size = size.rotate();
                }
                pageHolder[0] = size;
                hojas.clear();
                hojas.addAll(crearHojas(data, indices, size, incluirListado.isSelected()));
                // Keeps the current page when possible but clamps it to the new range, e.g. page
                // index 7 with only 5 pages becomes 4, and an empty list gives 0.
                actual[0] = Math.min(actual[0], Math.max(0, hojas.size() - 1));
                resumen.setText(hojas.size() + " página(s)");
                // Saving is enabled again here because an earlier invalid selection may have
                // disabled it.
                botonGuardar.setDisable(false);
                actualizarPreview.run();
            } catch (Exception exception) {
                hojas.clear();
                botonGuardar.setDisable(true);
                pag.setText("Selección inválida: " + exception.getMessage());
                resumen.setText("");
                canvas.getGraphicsContext2D().clearRect(0, 0, canvas.getWidth(), canvas.getHeight());
            }
        };
        // Bounds are checked again even though the button is disabled at the first page.
        anterior.setOnAction(event -> {
            if (actual[0] > 0) {
                actual[0]--;
                actualizarPreview.run();
            }
        });
        siguiente.setOnAction(event -> {
            if (actual[0] + 1 < hojas.size()) {
                actual[0]++;
                actualizarPreview.run();
            }
        });
        // Paper, orientation, scope and number changes alter the page split, so they jump back to
        // the first page before recalculating; each choice is saved to preferences right away.
        papel.valueProperty().addListener((observable, oldValue, value) -> {
            actual[0] = 0;
            PREFS.put("pdf.papel", value);
            recalcular.run();
        });
        orientacion.valueProperty().addListener((observable, oldValue, value) -> {
            actual[0] = 0;
            PREFS.put("pdf.orientacion", value);
            recalcular.run();
        });
        alcance.valueProperty().addListener((observable, oldValue, value) -> {
            actual[0] = 0;
            PREFS.put("pdf.alcance", value);
            recalcular.run();
        });
        numeros.textProperty().addListener((observable, oldValue, value) -> {
            actual[0] = 0;
            PREFS.put("pdf.numeros", value);
            recalcular.run();
        });
        // Black-and-white does not move pages, so it keeps the current page index while
        // recalculating.
        blancoNegro.selectedProperty().addListener((observable, oldValue, value) -> {
            PREFS.putBoolean("pdf.blancoNegro", value);
            recalcular.run();
        });
        // Toggling the piece list changes how many pages each stock needs, so it recalculates the
        // split.
        incluirListado.selectedProperty().addListener((observable, oldValue, value) -> {
            PREFS.putBoolean("pdf.listado", value);
            recalcular.run();
        });
        numeroPequenas.selectedProperty().addListener((observable, oldValue, value) -> {
            PREFS.putBoolean("pdf.numeroPequenas", value);
            recalcular.run();
        });
        // The page number and date only affect the header text, so a redraw is enough and
        // pagination stays as is.
        numeroCabecera.selectedProperty().addListener((observable, oldValue, value) -> {
            PREFS.putBoolean("pdf.numeroCabecera", value);
            actualizarPreview.run();
        });
        fechaEmision.selectedProperty().addListener((observable, oldValue, value) -> {
            PREFS.putBoolean("pdf.fechaEmision", value);
            actualizarPreview.run();
        });
        // Builds the first preview before the dialog is shown, so it opens with content and the
        // correct save-button state.
        recalcular.run();

        // Closing the window or pressing Cancel yields no OK result and ends the flow without
        // saving.
        if (!dialog.showAndWait().filter(ButtonType.OK::equals).isPresent()) {
            return;
        }
        List<Integer> destino;
        // The selection is parsed again from the final control values; an invalid entry shows a
        // warning instead of opening the file chooser.
        try {
            destino = seleccionar(data, alcance.getValue(), numeros.getText());
        } catch (IllegalArgumentException exception) {
            new Alert(Alert.AlertType.WARNING, exception.getMessage(), ButtonType.OK).showAndWait();
            return;
        }

        FileChooser chooser = new FileChooser();
        chooser.setTitle("Guardar distribuci\u00f3n de corte en PDF");
        chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("PDF", "*.pdf"));
        // Suggested file name: each run of characters other than ASCII letters, digits, underscore
        // and hyphen becomes one underscore, then it is cut to 35 characters. For example "Cocina
        // Pérez" gives "Cocina_P_rez_corte.pdf", and a null or fully stripped title gives
        // "OptiPlac_corte.pdf".
        String base = (tituloProyecto == null ? "" : tituloProyecto).replaceAll("[^a-zA-Z0-9_-]+", "_");
        if (base.length() > 35) {
            base = base.substring(0, 35);
        }
        chooser.setInitialFileName((base.isEmpty() ? "OptiPlac" : base) + "_corte.pdf");
        // Starts in the last used folder (default the user's home), but only if it still exists as
        // a directory.
        String ultimaCarpeta = PREFS.get("pdf.carpeta", System.getProperty("user.home"));
        File carpeta = new File(ultimaCarpeta);
        if (carpeta.isDirectory()) {
            chooser.setInitialDirectory(carpeta);
        }

        // Null means the user cancelled the chooser, so nothing is written.
        File archivo = chooser.showSaveDialog(owner);
        if (archivo == null) {
            return;
        }
        try {
            // Writes the PDF with a fresh timestamp taken at save time.
            exportar(archivo, data, destino, tituloProyecto, papel.getValue(),
                    orientacion.getValue(), blancoNegro.isSelected(),
                    incluirListado.isSelected(), numeroPequenas.isSelected(), logo,
                    numeroCabecera.isSelected(), fechaEmision.isSelected(),
                    LocalDateTime.now());
            // All settings plus the parent folder of the chosen file are stored after a successful
            // write, so the next export starts in that folder.
            PREFS.put("pdf.papel", papel.getValue());
            PREFS.put("pdf.orientacion", orientacion.getValue());
            PREFS.put("pdf.alcance", alcance.getValue());
            PREFS.put("pdf.numeros", numeros.getText());
            PREFS.putBoolean("pdf.blancoNegro", blancoNegro.isSelected());
            PREFS.putBoolean("pdf.listado", incluirListado.isSelected());
            PREFS.putBoolean("pdf.numeroPequenas", numeroPequenas.isSelected());
            PREFS.putBoolean("pdf.numeroCabecera", numeroCabecera.isSelected());
            PREFS.putBoolean("pdf.fechaEmision", fechaEmision.isSelected());
            PREFS.put("pdf.carpeta", archivo.getParentFile().getAbsolutePath());
            // Opening the file runs on a daemon thread so a slow desktop handler does not block
            // the JavaFX thread or keep the JVM alive; a failure is reported back through
            // Platform.runLater because alerts must be created on the FX thread.
            Thread apertura = new Thread(() -> {
                String error = abrirPdfGenerado(archivo);
                if (error != null) {
                    Platform.runLater(() -> {
                        Alert aviso = new Alert(Alert.AlertType.WARNING,
                                "El PDF se generó correctamente, pero no se pudo abrir automáticamente.\n"
                                        + archivo.getAbsolutePath() + "\n\n" + error,
                                ButtonType.OK);
                        aviso.setTitle("PDF generado - apertura pendiente");
                        aviso.showAndWait();
                    });
                }
            }, "abrir-pdf");
            apertura.setDaemon(true);
            apertura.start();
        } catch (Exception exception) {
            new Alert(Alert.AlertType.ERROR, "No se pudo generar el PDF:\n"
                    + exception.getMessage(), ButtonType.OK).showAndWait();
        }
    }

    /**
     * Returns null when the system viewer was launched, otherwise a readable reason; it catches
     * every exception so the background thread never dies with an uncaught error.
     */
    private static String abrirPdfGenerado(File archivo) {
        try {
            if (!Desktop.isDesktopSupported()) {
                return "El entorno no admite la apertura automática de archivos.";
            }
            Desktop desktop = Desktop.getDesktop();
            if (!desktop.isSupported(Desktop.Action.OPEN)) {
                return "No hay una acción de apertura de archivos disponible.";
            }
            desktop.open(archivo);
            return null;
        } catch (Exception exception) {
            // Some exceptions carry no message, so their toString is used to still report the
            // exception type.
            return exception.getMessage() == null ? exception.toString() : exception.getMessage();
        }
    }

    /**
     * Tries two classpath locations first, then two paths relative to the working directory, and
     * returns the first one found. A file that is found but is not a valid image throws at once
     * instead of trying the next location; if none exist, an IOException lists where it looked.
     */
    private static byte[] cargarLogoObligatorio() throws IOException, DocumentException {
        String[] rutas = {"/res/logo_optiplac.png", "/logo_optiplac.png"};
        for (String ruta : rutas) {
            // getResourceAsStream returns null for a missing resource; try-with-resources skips
            // close on a null resource, so the loop just moves on.
            try (InputStream input = LayoutPDFExport.class.getResourceAsStream(ruta)) {
                if (input != null) {
                    return leerImagenValida(input);
                }
            }
        }
        String[] archivos = {"res/logo_optiplac.png", "src/res/logo_optiplac.png"};
        for (String archivo : archivos) {
            File file = new File(archivo);
            if (file.isFile()) {
                try (InputStream input = Files.newInputStream(file.toPath())) {
                    return leerImagenValida(input);
                }
            }
        }
        throw new IOException("No se encontró el logo en el classpath ni en res/ o src/res/.");
    }

    /**
     * Reads the whole stream in 8 KB chunks into memory, rejects an empty result, and checks that
     * iText can parse it as an image. The raw bytes are returned so the preview and every PDF page
     * can decode their own image instance.
     */
    private static byte[] leerImagenValida(InputStream input)
            throws IOException, DocumentException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        int read;
        while ((read = input.read(chunk)) != -1) {
            buffer.write(chunk, 0, read);
        }
        byte[] bytes = buffer.toByteArray();
        if (bytes.length == 0) {
            throw new IOException("El archivo del logo está vacío.");
        }
        try {
            // The parsed image is discarded; only whether parsing succeeds matters. The cause is
            // kept inside the IOException.
            Image.getInstance(bytes);
        } catch (Exception exception) {
            throw new IOException("El logo no es una imagen PNG válida: "
                    + exception.getMessage(), exception);
        }
        return bytes;
    }

    /**
     * Turns the scope choice into zero-based stock indices in print order. "Todas" returns every
     * key of data.stocks in the map's iteration order; "Plancha actual" returns only
     * data.currentStock. Any other scope value parses the comma list of one-based numbers and
     * ranges.
     */
    private static List<Integer> seleccionar(LayoutEditor.PdfData data, String alcance,
                                             String raw) {
        ArrayList<Integer> orden = new ArrayList<>(data.stocks.keySet());
        List<Integer> resultado = new ArrayList<>();
        if ("Todas".equals(alcance)) {
            return orden;
        }
        if ("Plancha actual".equals(alcance)) {
            // The current stock must exist in the map; otherwise "Plancha actual" has nothing to
            // print.
            if (!data.stocks.containsKey(data.currentStock)) {
                throw new IllegalArgumentException("No hay plancha activa.");
            }
            resultado.add(data.currentStock);
            return resultado;
        }
        // A blank list is rejected up front with its own message instead of the generic format
        // error.
        if (raw == null || raw.trim().isEmpty()) {
            throw new IllegalArgumentException("Indica los números de plancha.");
        }
        try {
            // Example: "1,3,5-8" yields indices 0, 2, 4, 5, 6, 7. Duplicates keep their first
            // position, so "3,1-3" yields 2, 0, 1.
            for (String grupo : raw.split(",")) {
                String texto = grupo.trim();
                // String.split drops trailing empty parts: "5-" becomes ["5"] and counts as the
                // single number 5, while "-" becomes an empty array, which the length check
                // rejects. "-5" keeps a leading empty part that fails parseInt.
                String[] extremos = texto.split("-");
                if (extremos.length > 2 || extremos.length == 0) {
                    throw new NumberFormatException();
                }
                int desde = Integer.parseInt(extremos[0].trim());
                int hasta = extremos.length == 2 ? Integer.parseInt(extremos[1].trim()) : desde;
                // Rejects reversed ranges such as "8-5", numbers below 1, and anything above
                // 10000, which also bounds how many times the inner loop runs.
                if (hasta < desde || desde < 1 || hasta > 10000) {
                    throw new NumberFormatException();
                }
                for (int numero = desde; numero <= hasta; numero++) {
                    int indice = numero - 1;
                    // A number with no matching stock raises IllegalArgumentException, which is
                    // not a NumberFormatException, so it passes the catch below with its specific
                    // message.
                    if (!data.stocks.containsKey(indice)) {
                        throw new IllegalArgumentException("No existe la plancha " + numero + ".");
                    }
                    // The list membership test is linear, which keeps the order of first
                    // appearance.
                    if (!resultado.contains(indice)) {
                        resultado.add(indice);
                    }
                }
            }
        } catch (NumberFormatException exception) {
            throw new IllegalArgumentException("Formato inválido. Ejemplo: 1,3,5-8.");
        }
        // Reached for input such as "," whose split has no groups at all.
        if (resultado.isEmpty()) {
            throw new IllegalArgumentException("No se seleccionó ninguna plancha.");
        }
        return resultado;
    }

    /**
     * Writes the selected stocks to a PDF file: it derives the page size like the dialog does,
     * opens an iText Document on the file, re-paginates with crearHojas and draws each Hoja with
     * dibujarPagina on the writer's direct content at absolute page coordinates.
     */
    private static void exportar(File archivo, LayoutEditor.PdfData data, List<Integer> destino,
                                 String titulo, String tamano, String orientacion,
                                 boolean blancoNegro, boolean incluirListado,
                                 boolean numeroPequenas, byte[] logo,
                                 boolean numeroCabecera, boolean fechaEmision,
                                 LocalDateTime emision)
            throws DocumentException, IOException {
        Rectangle size = "A3".equals(tamano) ? PageSize.A3 : PageSize.A4;
        if ("Horizontal".equals(orientacion)) {
            size = size.rotate();
        }
        Document document = new Document(size, 24, 24, 24, 24);
        // Tracks whether the document still needs closing; the normal path closes it and clears
        // the flag, so the finally block only closes after a failure.
        boolean abierto = false;
        try (FileOutputStream output = new FileOutputStream(archivo)) {
            PdfWriter writer = PdfWriter.getInstance(document, output);
            document.open();
            abierto = true;
            // Standard Helvetica and Helvetica-Bold with Windows-1252 encoding, not embedded;
            // these same two fonts are passed down and used for every width measurement.
            BaseFont regular = BaseFont.createFont(BaseFont.HELVETICA,
                    BaseFont.CP1252, BaseFont.NOT_EMBEDDED);
            BaseFont bold = BaseFont.createFont(BaseFont.HELVETICA_BOLD,
                    BaseFont.CP1252, BaseFont.NOT_EMBEDDED);
            int paginaGlobal = 0;

            // Same pagination call as the preview, so page count and row ranges match what the
            // dialog showed for the same settings.
            List<Hoja> hojas = crearHojas(data, destino, size, incluirListado);
            for (Hoja hoja : hojas) {
                // iText already has a current page after open, so a new page is started only from
                // the second Hoja on.
                if (paginaGlobal > 0) {
                    document.newPage();
                }
                paginaGlobal++;
                // When the list is off, null is passed as the piece list, and dibujarPagina then
                // reserves no table space.
                dibujarPagina(writer.getDirectContent(), size, data, hoja.stock, titulo,
                        regular, bold, paginaGlobal, hojas.size(), blancoNegro,
                        numeroPequenas, logo, incluirListado ? hoja.piezas : null,
                        hoja.desde, hoja.hasta, numeroCabecera, fechaEmision, emision);
            }
            document.close();
            abierto = false;
        } finally {
            // Closing again after a drawing error may fail because the stream is already closed;
            // that runtime error is suppressed so the original exception reaches the caller.
            if (abierto) {
                try {
                    document.close();
                } catch (RuntimeException ignorada) {
                    // El flujo ya se cerró: se conserva el error original del dibujo.
                }
            }
        }
    }

    /**
     * Splits the selected stocks into pages. Each stock's pieces are collected and sorted by
     * number, then cut into chunks of capacidadListado rows, one Hoja per chunk. For example 23
     * pieces with a capacity of 10 give three pages covering rows 0-10, 10-20 and 20-23. With the
     * list off, or with no pieces, the stock still gets exactly one page with an empty range.
     */
    private static List<Hoja> crearHojas(LayoutEditor.PdfData data, List<Integer> destino,
                                         Rectangle size, boolean incluirListado) {
        List<Hoja> hojas = new ArrayList<>();
        for (Integer indice : destino) {
            // The indices come from seleccionar, which only returns existing keys, so this lookup
            // finds a stock.
            LayoutEditor.PdfStock stock = data.stocks.get(indice);
            List<LayoutEditor.PdfPiece> piezas = new ArrayList<>();
            for (LayoutEditor.PdfPiece pieza : data.pieces) {
                if (pieza.stock == indice) {
                    piezas.add(pieza);
                }
            }
            // Sorting by number makes the list order match the ranks from numerosPorPlancha, so
            // row i+1 of the table and the number drawn on the plan refer to the same piece.
            Collections.sort(piezas, (first, second) -> Integer.compare(first.number, second.number));

            // Computed before the checks because it only depends on the page and stock shape.
            int porPagina = capacidadListado(size, stock, data.twoD);
            if (!incluirListado || piezas.isEmpty()) {
                hojas.add(new Hoja(stock, piezas, 0, 0));
                continue;
            }
            for (int desde = 0; desde < piezas.size(); desde += porPagina) {
                hojas.add(new Hoja(stock, piezas, desde, Math.min(piezas.size(), desde + porPagina)));
            }
        }
        return hojas;
    }

    /**
     * Landscape pages (wider than tall) lay the piece list out in two side-by-side columns.
     */
    private static boolean dosColumnas(Rectangle size) {
        return size.getWidth() > size.getHeight();
    }

    /**
     * Rows per column: in landscape the rows are split in two, rounded up, e.g. 7 rows give 4; in
     * portrait it is all of them.
     */
    private static int filasEnPagina(Rectangle size, int total) {
        return dosColumnas(size) ? (total + 1) / 2 : total;
    }

    /**
     * Estimates how many list rows fit under the diagram at 14 units per row, clamped to 5-28 per
     * column and doubled in landscape. A4 landscape (842x595) in 2D: 595-335=260 available,
     * diagram capped at 180, floor(80/14)=5 rows, so 10. A4 portrait with a 2440x1220 stock: 507
     * available, diagram 463*0.5*0.95≈220, floor(287/14)=20 rows.
     */
    private static int capacidadListado(Rectangle size, LayoutEditor.PdfStock stock,
                                        boolean twoD) {
        double disponible = size.getHeight() - (twoD ? 145 + 108 + 82 : 80 + 108 + 80);
        // A stock without positive dimensions gives no usable diagram height, so fixed capacities
        // are used instead.
        if (stock.width <= 0 || stock.height <= 0) {
            return dosColumnas(size) ? 10 : 5;
        }
        double anchoDiagrama = size.getWidth() - 96 - 36;
        double alturaDiagrama = anchoDiagrama * stock.height / stock.width;
        double maxDiagrama = dosColumnas(size) ? Math.min(180, disponible - 70)
                : Math.min(alturaDiagrama * 0.95, disponible - 70);
        int porColumna = Math.max(5, Math.min(28, (int) Math.floor(
                (disponible - maxDiagrama) / 14)));
        return dosColumnas(size) ? porColumna * 2 : porColumna;
    }

    /**
     * Draws one Hoja on the canvas as a scaled picture of the PDF page. It repeats dibujarPagina's
     * layout in page units, but with y growing downward, so vertical positions are measured from
     * the top. Draw order is page, header, info lines, plate, remnants, pieces, cuts, outline,
     * dimensions, then the table.
     */
    private static void renderVistaPrevia(Canvas canvas, Rectangle size,
                                          LayoutEditor.PdfData data, Hoja hoja,
                                          String titulo, boolean blancoNegro,
                                          boolean incluirListado, boolean numeroPequenas,
                                          byte[] logo, boolean numeroCabecera,
                                          boolean fechaEmision,
                                          LocalDateTime emision, int pagina,
                                          int total) {
        GraphicsContext g = canvas.getGraphicsContext2D();
        double pageW = size.getWidth();
        double pageH = size.getHeight();
        // Fits the page into a 730x520 box and adds a 12-unit border on each side; A4 landscape
        // gives min(730/842, 520/595)≈0.867, so the canvas becomes about 754x540.
        double scale = Math.min(730.0 / pageW, 520.0 / pageH);
        canvas.setWidth(pageW * scale + 24);
        canvas.setHeight(pageH * scale + 24);
        double w = canvas.getWidth();
        double h = canvas.getHeight();
        g.setFill(Color.web("#e4e9ee"));
        g.fillRect(0, 0, w, h);
        // The transform maps page units to canvas pixels; it is undone by the restore at the end
        // so the next redraw starts clean.
        g.save();
        g.translate(12, 12);
        g.scale(scale, scale);

        // Hoja y encabezado con logo (mismos valores que la generacion en PDF).
        g.setFill(Color.WHITE);
        g.fillRect(0, 0, pageW, pageH);
        g.setFill(Color.web("#194c7e"));
        // Same 57-unit header band and 190x46 logo box as dibujarCabecera, measured from the top
        // here instead of the bottom.
        g.fillRect(0, 0, pageW, 57);
        g.setFill(Color.WHITE);
        g.fillRoundRect(18, 5, 190, 46, 6, 6);
        // If JavaFX cannot build the logo image, the product name is drawn as text in the box
        // instead.
        try {
            javafx.scene.image.Image logoImg = new javafx.scene.image.Image(
                    new ByteArrayInputStream(logo));
            // Scales the logo to fit 180x40 without distortion and centres it in the white box.
            double factor = Math.min(180.0 / logoImg.getWidth(), 40.0 / logoImg.getHeight());
            double logoW = logoImg.getWidth() * factor;
            double logoH = logoImg.getHeight() * factor;
            g.drawImage(logoImg, 18 + (190 - logoW) / 2, 5 + (46 - logoH) / 2, logoW, logoH);
        } catch (Exception exception) {
            g.setFill(Color.web("#13416b"));
            g.setFont(Font.font("System", FontWeight.BOLD, 18));
            g.fillText("OptiPlac", 58, 34);
        }
        g.setFill(Color.WHITE);
        g.setFont(Font.font("System", FontWeight.BOLD, 12));
        g.fillText("OPTIPLAC  |  PLANO DE CORTE", 226, 34);
        if (numeroCabecera) {
            // Right-aligned 22 units from the page edge using the width of a measured Text node
            // with the same font, mirroring the getWidthPoint alignment in the PDF.
            String pg = "PÁG. " + pagina + " / " + total;
            g.setFont(Font.font("System", FontWeight.BOLD, 9));
            Text medidor = new Text(pg);
            medidor.setFont(g.getFont());
            g.fillText(pg, pageW - 22 - medidor.getLayoutBounds().getWidth(), 19);
        }
        if (fechaEmision) {
            String emitido = "EMITIDO: " + formatoEmision(emision);
            g.setFont(Font.font("System", 8));
            Text medidor = new Text(emitido);
            medidor.setFont(g.getFont());
            g.fillText(emitido, pageW - 22 - medidor.getLayoutBounds().getWidth(), 45);
        }
        g.setFill(Color.web("#EDF5FC"));
        // Material band from 60 to 81 units below the top, the mirror of the PDF's rectangle at
        // ph-81 with height 21.
        g.fillRect(22, 60, pageW - 44, 21);
        g.setFill(Color.web("#194c7e"));
        g.setFont(Font.font("System", FontWeight.BOLD, 9));
        g.fillText(textoMaterial(data), 27, 74, pageW - 54);
        g.setFill(Color.web("#243344"));
        g.setFont(Font.font("System", 8));
        String tituloVista = titulo == null ? "" : titulo;
        // The title is cut to 100 characters and then limited by fillText's maximum width; the PDF
        // cuts at 120 characters and adds an ellipsis through ajustar.
        g.fillText(tituloVista.length() > 100 ? tituloVista.substring(0, 100) : tituloVista,
                27, 90, pageW - 54);
        LayoutEditor.PdfStock stock = hoja.stock;
        // Piece count and summed piece area for this stock only, used for the occupancy
        // percentage.
        int piezas = 0;
        double areaPiezas = 0;
        for (LayoutEditor.PdfPiece p : data.pieces) {
            if (p.stock == stock.index) {
                piezas++;
                areaPiezas += p.w * p.h;
            }
        }
        // Ranks pieces within the stock so small-piece numbers match the list rows.
        Map<LayoutEditor.PdfPiece, Integer> numeros = numerosPorPlancha(data, stock.index);
        g.setFont(Font.font("System", FontWeight.BOLD, 9));
        // The preview always writes "Plancha" and both dimensions; the PDF writes "Barra" and only
        // the length for 1D layouts.
        g.fillText("Plancha " + (stock.index + 1) + " | " + stock.code + " | "
                + formatNumber(stock.width) + " x " + formatNumber(stock.height)
                + " mm | Piezas: " + piezas + " | Ocupado: "
                + fmtPorcentaje(areaPiezas, stock.width * stock.height), 27, 105, pageW - 54);
        g.setFont(Font.font("System", 8));
        g.fillText(resumenCorte(data, stock.index), 27, 117, pageW - 54);
        // Same horizontal margins as the PDF; here bottom is the PDF's top edge of the plan area
        // (138 or 126 units below the page top), since the axes are mirrored.
        double left = 55;
        double right = pageW - 45;
        double bottom = pageH - (data.twoD ? 138 : 126);

        // Rows of the list shown on this page; zero when the list is off or the Hoja has an empty
        // range.
        int lista = incluirListado ? hoja.hasta - hoja.desde : 0;
        // Space kept for the table: 82 units plus 14 per row; e.g. 10 rows in landscape give 5
        // rows per column, 82+70=152, and the plan then starts 189 units from the bottom.
        double areaInferior = lista > 0 ? 82 + filasEnPagina(size, lista) * 14 : 0;
        double planTop;
        if (lista > 0) {
            planTop = areaInferior + 37;
        } else {
            planTop = 66;
        }
        // Extra horizontal and vertical room for dimension lines and cut markers, larger in 2D
        // where both dimensions are drawn.
        double margen = data.twoD ? 58 : 32;
        double maxW = right - left - margen;
        double reservaVertical = data.twoD ? 90 : 35;
        double maxH = bottom - planTop - reservaVertical;
        // One uniform scale, the tighter of the two fits, so the plate keeps its aspect ratio.
        double plate = Math.min(maxW / stock.width, maxH / stock.height);
        // A zero or negative stock size gives an infinite or non-positive scale, in which case the
        // whole plate drawing is skipped.
        if (plate > 0 && Double.isFinite(plate)) {
            double ox = (left + right - stock.width * plate) / 2;
            // La vista previa usa el eje Y hacia abajo: se refleja la posicion del PDF.
            double oy = pageH - (planTop + bottom + stock.height * plate) / 2;
            double pw = stock.width * plate;
            double ph = stock.height * plate;
            g.setFill(blancoNegro ? Color.WHITE : Color.web("#e9eff5"));
            g.fillRect(ox, oy, pw, ph);

            // Leftovers and cut lines belong to the original optimisation, so they are left out
            // when the layout was edited.
            if (!data.edited) {
                for (LayoutEditor.PdfRemnant r : data.remnants) {
                    if (r.stock != stock.index) {
                        continue;
                    }
                    g.setFill(blancoNegro ? Color.WHITE : (r.recuperable ? Color.web("#ebf8ef") : Color.web("#e1e9ee")));
                    double rx = ox + r.x * plate;
                    double ry = oy + r.y * plate;
                    double rw = r.w * plate;
                    double rh = r.h * plate;
                    g.fillRect(rx, ry, rw, rh);
                    // Non-reusable leftovers get diagonal hatching when data.hatch is set; the
                    // clip keeps the lines inside the rectangle, and starting at -rh and going to
                    // rw+rh makes the 8-unit spaced diagonals also cover both corners.
                    if (data.hatch && !r.recuperable && rw > 0 && rh > 0) {
                        g.save();
                        g.beginPath();
                        g.rect(rx, ry, rw, rh);
                        g.clip();
                        g.setStroke(Color.web("#a5b2be"));
                        g.setLineWidth(.35);
                        for (double x = -rh; x < rw + rh; x += 8) {
                            g.strokeLine(rx + x, ry + rh, rx + x + rh, ry);
                        }
                        g.restore();
                    }
                }
            }

            // Piece coordinates are used directly here because they grow downward like the canvas;
            // the PDF flips them with stock.height - p.y - p.h.
            for (LayoutEditor.PdfPiece p : data.pieces) {
                if (p.stock != stock.index) {
                    continue;
                }
                double x = ox + p.x * plate;
                double y = oy + p.y * plate;
                double rw = p.w * plate;
                double rh = p.h * plate;
                // A piece without a colour falls back to a light default fill.
                g.setFill(blancoNegro ? Color.WHITE : (p.color == null ? Color.LIGHTBLUE : p.color));
                g.fillRect(x, y, rw, rh);
                g.setStroke(Color.web("#263545"));
                g.setLineWidth(.5);
                g.strokeRect(x, y, rw, rh);
                // numerosPorPlancha ranks every piece of this stock, so the lookup finds a value
                // for each piece drawn here.
                dibujarEtiquetaPreview(g, p, x, y, rw, rh, data, numeros.get(p), numeroPequenas);
            }

            // Numbers the cuts in list order; only drawn non-trim cuts advance it, so skipped or
            // trim lines leave no gaps in the numbering.
            int position = 0;
            if (!data.edited) {
            for (LayoutEditor.PdfCut c : data.cutLines) {
                // Skips lines of other stocks, trims when data.trims is off and real cuts when
                // data.cuts is off.
                if (c.stock != stock.index || (c.trim && !data.trims) || (!c.trim && !data.cuts)) {
                    continue;
                }
                boolean first = data.highlightFirstCut && c.first && !c.trim;
                g.setStroke(blancoNegro ? Color.BLACK : (first ? Color.web("#009DE0") : (c.trim ? Color.FIREBRICK : Color.web("#0D47A1"))));
                // Cut lines are at least as thick as the kerf at this scale, with a minimum of
                // 0.6; the highlighted first cut is at least 1.7 thick.
                g.setLineWidth(first ? Math.max(1.7, data.saw * plate) : Math.max(.6, c.trim ? .6 : data.saw * plate));
                if (c.trim && data.twoD) {
                    // Only 2D trims are dashed; dashes are reset right after the stroke so later
                    // strokes are solid.
                    g.setLineDashes(5, 3);
                } else {
                    g.setLineDashes();
                }
                double x1 = ox + c.x1 * plate;
                double y1 = oy + c.y1 * plate;
                double x2 = ox + c.x2 * plate;
                double y2 = oy + c.y2 * plate;
                g.strokeLine(x1, y1, x2, y2);
                g.setLineDashes();
                if (!c.trim) {
                    position++;
                    if (data.numbers) {
                        // The marker sits at the plate edge nearest the cut: a vertical cut uses
                        // its midpoint x and the closer of the top and bottom edges, a horizontal
                        // cut uses its midpoint y and the closer side edge. The label is then
                        // pushed 12 or 13 units outward from that edge.
                        boolean vertical = Math.abs(y2 - y1) > Math.abs(x2 - x1);
                        double mx = vertical ? (x1 + x2) / 2
                                : (Math.abs(x1 - ox) < Math.abs(ox + pw - x2) ? ox : ox + pw);
                        double my = vertical
                                ? (Math.abs(y1 - oy) < Math.abs(y2 - (oy + ph)) ? oy : oy + ph)
                                : (y1 + y2) / 2;
                        double lx = vertical ? mx : (mx == ox ? mx - 12 : mx + 12);
                        double ly = vertical ? (my == oy ? my - 13 : my + 13) : my;
                        g.setStroke(blancoNegro ? Color.BLACK : (first ? Color.web("#009DE0") : Color.FIREBRICK));
                        g.setLineWidth(.8);
                        g.strokeLine(mx, my, lx, ly);
                        g.setFill(blancoNegro ? Color.BLACK : (first ? Color.web("#009DE0") : Color.FIREBRICK));
                        // "Bandera" draws a flag shape around the label; any other style draws a
                        // triangle pointing from the label back to the edge point.
                        if ("Bandera".equals(data.markerStyle)) {
                            g.fillPolygon(new double[]{lx - 8, lx + 6, lx + 10, lx + 6, lx - 8},
                                    new double[]{ly + 7, ly + 7, ly, ly - 7, ly - 7}, 5);
                        } else {
                            // Unit vector from the label to the edge point; the triangle tip is 10
                            // units along it and its base 4 units back with 8 units to each side.
                            // The 0.01 floor avoids dividing by zero.
                            double ax = mx - lx;
                            double ay = my - ly;
                            double len = Math.max(0.01, Math.hypot(ax, ay));
                            ax /= len;
                            ay /= len;
                            g.fillPolygon(
                                    new double[]{
                                            lx + ax * 10,
                                            lx - ax * 4 - ay * 8,
                                            lx - ax * 4 + ay * 8
                                    },
                                    new double[]{
                                            ly + ay * 10,
                                            ly - ay * 4 + ax * 8,
                                            ly - ay * 4 - ax * 8
                                    }, 3);
                        }
                        // A 12-unit disc behind the white cut number.
                        g.fillOval(lx - 6, ly - 6, 12, 12);
                        g.setFill(Color.WHITE);
                        g.setFont(Font.font("System", FontWeight.BOLD, 6.5));
                        g.setTextAlign(TextAlignment.CENTER);
                        g.fillText(Integer.toString(position), lx, ly + 2);
                        // Text alignment is state on the shared GraphicsContext, so it is reset to
                        // LEFT before other text is drawn.
                        g.setTextAlign(TextAlignment.LEFT);
                    }
                }
            }
            }

            g.setStroke(Color.web("#243344"));
            g.setLineWidth(1);
            g.strokeRect(ox, oy, pw, ph);
            // 2D layouts get full dimension lines; 1D layouts only get the two numbers placed
            // below and to the left of the plate.
            if (data.dimensions) {
                g.setFont(Font.font("System", FontWeight.BOLD, 9));
                g.setFill(Color.web("#243344"));
                if (data.twoD) {
                    cotasPreview(g, ox, oy, pw, ph, stock.width, stock.height);
                } else {
                    g.fillText(formatNumber(stock.width), ox + pw / 2 - 12, oy + ph + 18);
                    g.fillText(formatNumber(stock.height), ox - 31, oy + ph / 2);
                }
            }
        }

        if (lista > 0) {
            int perPage = filasEnPagina(size, lista);
            boolean twoColumns = dosColumnas(size);
            double tableX1 = 28;
            double tableX2 = pageW - 28;
            // Puts the title line at the mirror of the PDF's headerY (46 + rows*14 + 21 from the
            // bottom), so the table ends near the page bottom.
            double headerY = pageH - (46 + perPage * 14 + 21);
            g.setStroke(Color.web("#bdcddd"));
            g.strokeLine(tableX1, headerY - 15, tableX2, headerY - 15);
            g.setFill(Color.web("#194c7e"));
            g.setFont(Font.font("System", FontWeight.BOLD, 9.6));
            g.fillText("CONTROL DE PIEZAS - PLANCHA " + (stock.index + 1)
                    + " (" + (hoja.desde + 1) + "-" + hoja.hasta
                    + " de " + hoja.piezas.size() + ")", tableX1, headerY - 3);

            // Moves down to the column-heading row, the mirror of the PDF's headerY - 15.
            headerY += 15;
            double gap = twoColumns ? 12 : 0;
            // Two columns share the width with a 12-unit gap; portrait uses one full-width column.
            double columnWidth = (tableX2 - tableX1 - gap) / (twoColumns ? 2 : 1);
            for (int column = 0; column < (twoColumns ? 2 : 1); column++) {
                // Column 0 takes the first perPage rows and column 1 the rest; e.g. rows 10-19
                // with 5 per column give 10-15 and 15-19. An empty second column is skipped.
                int desde = hoja.desde + column * perPage;
                int hasta = Math.min(hoja.hasta, desde + perPage);
                if (desde >= hasta) {
                    continue;
                }
                double tableX = tableX1 + column * (columnWidth + gap);
                double y = headerY;
                g.setFill(Color.web("#e9eff5"));
                g.fillRect(tableX, y - 12, columnWidth, 16);
                g.setFill(Color.web("#243344"));
                g.setFont(Font.font("System", FontWeight.BOLD, twoColumns ? 6.5 : 8));
                // Column starts as fractions of the column width; the last one is the check-box
                // column.
                double[] f = twoColumns
                        ? new double[]{0, .070, .385, .635, .746, .850, .936}
                        : new double[]{0, .065, .325, .605, .730, .840, .940};
                String[] encabezados = {"N°", "Código", "Información", "Ancho", "Alto", "Cant.", "Cort."};
                for (int i = 0; i < encabezados.length; i++) {
                    g.fillText(encabezados[i], tableX + f[i] * columnWidth + 2, y);
                }
                y += 14;
                for (int i = desde; i < hasta; i++) {
                    LayoutEditor.PdfPiece p = hoja.piezas.get(i);
                    if ((i - desde) % 2 == 1) {
                        g.setFill(Color.web("#f5f9fc"));
                        g.fillRect(tableX, y - 11, columnWidth, 14);
                    }
                    g.setFill(Color.web("#243344"));
                    g.setFont(Font.font("System", twoColumns ? 7.2 : 8));
                    // The first cell is the display number when present, else the rank; quantity
                    // is always "1" because each PdfPiece is a single piece.
                    String[] values = {numeroVisible(data, p, i + 1),
                            p.code == null ? "" : p.code,
                            p.extra == null ? "" : p.extra,
                            formatNumber(p.w), formatNumber(p.h), "1"};
                    for (int j = 0; j < 6; j++) {
                        // Each text cell's maximum width runs to the next column start; the 2-unit
                        // floor keeps fillText's maximum width positive.
                        double width = j == 5 ? (f[6] - f[5]) : (f[j + 1] - f[j]);
                        g.fillText(values[j], tableX + f[j] * columnWidth + 2, y,
                                Math.max(2, width * columnWidth - 4));
                    }
                    g.setStroke(Color.web("#243344"));
                    g.setLineWidth(.7);
                    // Empty square that can be ticked off by hand on the printout.
                    g.strokeRect(tableX + f[6] * columnWidth + 3, y - 7, 7, 7);
                    y += 14;
                }
            }
        }
        g.setFill(Color.web("#243344"));
        g.setFont(Font.font("System", 8));
        g.fillText("OptiPlac - Vista previa", pageW - 145, pageH - 25);
        g.restore();
    }

    /**
     * Material line for the band. A blank name gives a fixed notice; otherwise the code is added
     * only when not null and the thickness only when positive, e.g. "MATERIAL: M18 - Melamina  |
     * 18 mm".
     */
    private static String textoMaterial(LayoutEditor.PdfData data) {
        if (data.materialNombre == null || data.materialNombre.trim().isEmpty()) {
            return "MATERIAL: No identificado en este resultado (optimizar nuevamente)";
        }
        return "MATERIAL: "
                + (data.materialCodigo == null ? "" : data.materialCodigo + " - ")
                + data.materialNombre
                + (data.materialEspesor > 0
                    ? "  |  " + formatNumber(data.materialEspesor) + " mm"
                    : "");
    }

    /**
     * Two decimals with a dot separator; a non-positive total gives 0.00%. For example 1,500,000
     * used of 2,976,800 gives "50.39%".
     */
    private static String fmtPorcentaje(double usado, double total) {
        return String.format(Locale.US, "%.2f%%",
                total > 0 ? 100.0 * usado / total : 0.0);
    }

    /**
     * Draws one PDF page in iText coordinates (origin bottom-left, y up). Order matters: header
     * and info lines, plate fill, leftovers, pieces with labels, cuts and markers, then the plate
     * outline on top, dimensions, edited notice, piece list and footer. An invalid plate scale
     * returns early, which also leaves out the list and footer.
     */
    private static void dibujarPagina(PdfContentByte cb, Rectangle size,
                                      LayoutEditor.PdfData data, LayoutEditor.PdfStock stock,
                                      String titulo, BaseFont regular, BaseFont bold,
                                      int page, int pages, boolean blackAndWhite,
                                      boolean numeroPequenas, byte[] logo,
                                      List<LayoutEditor.PdfPiece> listado, int desde,
                                      int hasta, boolean numeroCabecera,
                                      boolean fechaEmision,
                                      LocalDateTime emision)
            throws DocumentException, IOException {
        float pw = size.getWidth();
        float ph = size.getHeight();
        // Text always uses DARK; outlines and dimension lines switch to black in black-and-white
        // mode.
        BaseColor ink = DARK;
        BaseColor lineColor = blackAndWhite ? BaseColor.BLACK : DARK;

        dibujarCabecera(cb, size, logo, "PLANO DE CORTE", bold);
        if (numeroCabecera) {
            String pg = "PÁG. " + page + " / " + pages;
            // Right-aligned inside the header band: the text width at 9 pt is subtracted from the
            // right margin.
            texto(cb, bold, 9, BaseColor.WHITE, pg,
                    pw - 22 - bold.getWidthPoint(pg, 9), ph - 18);
        }
        if (fechaEmision) {
            String emitido = "EMITIDO: " + formatoEmision(emision);
            texto(cb, regular, 8, BaseColor.WHITE, emitido,
                    pw - 22 - regular.getWidthPoint(emitido, 8), ph - 46);
        }

        // Long project titles are cut to 120 characters before ajustar shortens them further to
        // the line width.
        String tituloHoja = titulo == null ? "" : titulo;
        if (tituloHoja.length() > 120) {
            tituloHoja = tituloHoja.substring(0, 120);
        }
        cb.setColorFill(new BaseColor(237, 245, 252));
        cb.rectangle(22, ph - 81, pw - 44, 21);
        cb.fill();
        texto(cb, bold, 9, BLUE, ajustar(textoMaterial(data), bold, 9, pw - 54), 27, ph - 74);
        texto(cb, regular, 8, ink, ajustar(tituloHoja, regular, 8, pw - 54), 27, ph - 90);

        int piezas = 0;
        double areaPiezas = 0;
        for (LayoutEditor.PdfPiece p : data.pieces) {
            if (p.stock == stock.index) {
                piezas++;
                areaPiezas += p.w * p.h;
            }
        }
        double areaPlancha = stock.width * stock.height;
        // 2D pages say "Plancha" and show width x height; 1D pages say "Barra" and show only the
        // length.
        texto(cb, bold, 9, ink, ajustar((data.twoD ? "Plancha " : "Barra ") + (stock.index + 1)
                + "  |  " + stock.code + "  |  " + formatNumber(stock.width)
                + (data.twoD ? " x " + formatNumber(stock.height) : "") + " mm"
                + "  |  Piezas: " + piezas + "  |  Ocupado: "
                + String.format(Locale.US, "%.2f%%",
                areaPlancha > 0 ? areaPiezas / areaPlancha * 100 : 0.0),
                bold, 9, pw - 54), 27, ph - 105);
        texto(cb, regular, 8, ink, ajustar(resumenCorte(data, stock.index),
                regular, 8, pw - 54), 27, ph - 117);

        float left = 55;
        float right = pw - 45;
        // The plan area runs from below the info lines (top) down to the list area or 66 units
        // (bottom); e.g. A4 landscape in 2D with a 5-row-per-column list gives top 457 and bottom
        // 189.
        float top = ph - (data.twoD ? 138 : 126);
        float areaListado = listado != null && hasta > desde
                ? 82 + filasEnPagina(size, hasta - desde) * 14 : 0;
        // The plan area starts 37 units above the list, the same value the preview uses from the
        // top.
        float bottom = listado != null && hasta > desde ? areaListado + 37 : 66;
        float availableW = right - left - (data.twoD ? 58 : 32);
        float availableH = top - bottom - (data.twoD ? 90 : 35);
        // Uniform scale from the tighter fit; margins of 58/32 and 90/35 leave room for dimensions
        // and markers.
        double scale = Math.min(availableW / stock.width, availableH / stock.height);
        if (Double.isNaN(scale) || Double.isInfinite(scale) || scale <= 0) {
            return;
        }
        // Centres the plate horizontally between left and right and vertically between bottom and
        // top.
        float ox = (float) ((left + right - stock.width * scale) / 2);
        float oy = (float) ((bottom + top - stock.height * scale) / 2);
        float plateW = (float) (stock.width * scale);
        float plateH = (float) (stock.height * scale);
        cb.setColorFill(blackAndWhite ? BaseColor.WHITE : PALE);
        cb.rectangle(ox, oy, plateW, plateH);
        cb.fill();

        // Leftovers are drawn only for 2D layouts that were not edited.
        if (data.twoD && !data.edited) {
            for (LayoutEditor.PdfRemnant r : data.remnants) {
                if (r.stock != stock.index) {
                    continue;
                }
                // Clamps each leftover to the plate and skips it when nothing is left, so bad
                // coordinates cannot paint outside the plate.
                double x0 = Math.max(0, r.x);
                double x1 = Math.min(stock.width, r.x + r.w);
                double y0 = Math.max(0, r.y);
                double y1 = Math.min(stock.height, r.y + r.h);
                if (x1 <= x0 || y1 <= y0) {
                    continue;
                }
                float x = ox + (float) (x0 * scale);
                // Converts the top-based leftover y to the PDF's bottom-based y by measuring from
                // the stock height.
                float y = oy + (float) ((stock.height - y1) * scale);
                float w = (float) ((x1 - x0) * scale);
                float h = (float) ((y1 - y0) * scale);
                cb.setColorFill(r.recuperable
                        ? (blackAndWhite ? BaseColor.WHITE : new BaseColor(235, 248, 239))
                        : (blackAndWhite ? new BaseColor(240, 240, 240) : new BaseColor(225, 233, 238)));
                cb.rectangle(x, y, w, h);
                cb.fill();
                // Hatching is clipped to the rectangle between saveState and restoreState so the
                // clip does not affect anything drawn later.
                if (!r.recuperable && data.hatch) {
                    cb.saveState();
                    cb.rectangle(x, y, w, h);
                    cb.clip();
                    cb.newPath();
                    cb.setColorStroke(blackAndWhite ? new BaseColor(120, 120, 120) : new BaseColor(165, 178, 190));
                    cb.setLineWidth(.35f);
                    // Diagonals 8 units apart, from -h to w+h, so the clipped pattern covers the
                    // whole rectangle including both corners.
                    for (float d = -h; d < w + h; d += 8) {
                        cb.moveTo(x + d, y);
                        cb.lineTo(x + d + h, y + h);
                        cb.stroke();
                    }
                    cb.restoreState();
                }
            }
        }

        Map<LayoutEditor.PdfPiece, Integer> numeros = numerosPorPlancha(data, stock.index);
        for (LayoutEditor.PdfPiece p : data.pieces) {
            if (p.stock != stock.index) {
                continue;
            }
            float x = ox + (float) (p.x * scale);
            // Flips the top-based piece position: the piece's bottom edge is at stock.height - p.y
            // - p.h.
            float y = oy + (float) ((stock.height - p.y - p.h) * scale);
            float w = (float) (p.w * scale);
            float h = (float) (p.h * scale);
            // Pieces that scale to nothing are skipped, along with their labels.
            if (w <= 0 || h <= 0) {
                continue;
            }
            cb.setColorFill(blackAndWhite ? BaseColor.WHITE : color(p.color));
            cb.rectangle(x, y, w, h);
            cb.fill();
            cb.setColorStroke(lineColor);
            cb.setLineWidth(.45f);
            cb.rectangle(x, y, w, h);
            cb.stroke();
            dibujarEtiquetaPdf(cb, p, x, y, w, h, data, regular, bold, lineColor,
                    numeros.get(p), numeroPequenas);
        }

        // Cut numbering counts only real cuts in list order, like the preview.
        int position = 0;
        if (!data.edited) {
        for (LayoutEditor.PdfCut c : data.cutLines) {
            if (c.stock != stock.index || (c.trim && !data.trims) || (!c.trim && !data.cuts)) {
                continue;
            }
            float x1 = ox + (float) (c.x1 * scale);
            float y1 = oy + (float) ((stock.height - c.y1) * scale);
            float x2 = ox + (float) (c.x2 * scale);
            float y2 = oy + (float) ((stock.height - c.y2) * scale);
            // Trims are dashed thin lines, and continue skips them before any numbering.
            if (c.trim) {
                cb.setColorStroke(blackAndWhite ? BaseColor.BLACK : RED);
                cb.setLineWidth(.65f);
                cb.setLineDash(5, 3, 0);
                cb.moveTo(x1, y1);
                cb.lineTo(x2, y2);
                cb.stroke();
                cb.setLineDash(0);
                continue;
            } else {
                position++;
                boolean first = data.highlightFirstCut && c.first;
                // En 2D con ancho de sierra, el corte se dibuja como una banda
                // del ancho del kerf a escala; en otro caso, como una linea.
                if (data.saw > 0 && data.twoD) {
                    float visualSaw = (float) (data.saw * scale);
                    cb.setColorFill(blackAndWhite
                            ? BaseColor.BLACK
                            : (first ? CYAN : new BaseColor(13, 71, 161)));
                    // Orientation test: a segment is treated as vertical when its height is at
                    // least its width, so the kerf band is drawn along it.
                    if (Math.abs(x2 - x1) <= Math.abs(y2 - y1)) {
                        cb.rectangle(x1 - visualSaw / 2,
                                Math.min(y1, y2),
                                visualSaw,
                                Math.abs(y2 - y1));
                    } else {
                        cb.rectangle(Math.min(x1, x2),
                                y1 - visualSaw / 2,
                                Math.abs(x2 - x1),
                                visualSaw);
                    }
                    cb.fill();
                } else {
                    cb.setColorStroke(blackAndWhite ? BaseColor.BLACK
                            : (first ? CYAN : BLUE));
                    cb.setLineWidth(first ? 1.7f : .55f);
                    cb.moveTo(x1, y1);
                    cb.lineTo(x2, y2);
                    cb.stroke();
                }
                // Primer corte: linea resaltada sobre la banda del kerf.
                if (first && data.saw > 0 && data.twoD) {
                    cb.setColorStroke(blackAndWhite ? BaseColor.BLACK : CYAN);
                    cb.setLineWidth(1.7f);
                    cb.moveTo(x1, y1);
                    cb.lineTo(x2, y2);
                    cb.stroke();
                }
            }
            // Each numbered cut gets a leader line, a flag or arrow, and a numbered disc at the
            // nearest plate edge.
            if (!c.trim && data.numbers) {
                boolean vertical = Math.abs(y2 - y1) > Math.abs(x2 - x1);
                float mx = vertical ? (x1 + x2) / 2
                        : (Math.abs(x1 - ox) < Math.abs(ox + plateW - x2) ? ox : ox + plateW);
                // With y up, the top edge is oy + plateH; a vertical cut's marker goes to
                // whichever end of the cut is closer to its edge.
                float my = vertical
                        ? (Math.abs(y1 - (oy + plateH)) < Math.abs(y2 - oy) ? oy + plateH : oy)
                        : (y1 + y2) / 2;
                float lx = vertical ? mx : (mx == ox ? mx - 12 : mx + 12);
                // The exact float comparisons work because mx and my were assigned exactly ox or
                // oy when an edge was chosen; labels move 12 units sideways or 13 units above or
                // below the plate.
                float ly = vertical ? (my == oy ? my - 13 : my + 13) : my;
                boolean first = data.highlightFirstCut && c.first;
                cb.setColorStroke(blackAndWhite ? BaseColor.BLACK : (first ? CYAN : RED));
                cb.setLineWidth(.65f);
                cb.moveTo(mx, my);
                cb.lineTo(lx, ly);
                cb.stroke();
                cb.setColorFill(blackAndWhite ? BaseColor.BLACK : (first ? CYAN : RED));
                if ("Bandera".equals(data.markerStyle)) {
                    cb.moveTo(lx - 8, ly - 7);
                    cb.lineTo(lx + 6, ly - 7);
                    cb.lineTo(lx + 10, ly);
                    cb.lineTo(lx + 6, ly + 7);
                    cb.lineTo(lx - 8, ly + 7);
                    cb.closePath();
                    cb.fill();
                } else {
                    float ax = mx - lx;
                    float ay = my - ly;
                    // A zero-length leader falls back to a length of 1 so the division gives
                    // finite values.
                    float len = (float) Math.sqrt(ax * ax + ay * ay);
                    if (len < .01f) {
                        len = 1;
                    }
                    ax /= len;
                    ay /= len;
                    cb.moveTo(lx + ax * 10, ly + ay * 10);
                    cb.lineTo(lx - ax * 4 - ay * 8, ly - ay * 4 + ax * 8);
                    cb.lineTo(lx - ax * 4 + ay * 8, ly - ay * 4 - ax * 8);
                    cb.closePath();
                    cb.fill();
                }
                cb.setColorFill(blackAndWhite ? BaseColor.BLACK : (first ? CYAN : RED));
                cb.circle(lx, ly, 6);
                cb.fill();
                // The cut number is centred on the disc; the 2.5-unit baseline drop roughly
                // centres 7.2 pt digits vertically.
                centrar(cb, bold, 7.2f, BaseColor.WHITE, Integer.toString(position), lx, ly - 2.5f);
            }
        }
        }
        // The plate outline is drawn after pieces and cuts so it stays visible over them.
        cb.setColorStroke(lineColor);
        cb.setLineWidth(1f);
        cb.rectangle(ox, oy, plateW, plateH);
        cb.stroke();

        if (data.dimensions) {
            if (data.twoD) {
                cotasPdf(cb, bold, lineColor, ox, oy, plateW, plateH, stock.width, stock.height);
            } else {
                centrar(cb, bold, 9, lineColor, formatNumber(stock.width), ox + plateW / 2, oy - 18);
                centrar(cb, bold, 9, lineColor, formatNumber(stock.height), ox - 26, oy + plateH / 2);
            }
        }
        if (data.edited) {
            // Edited layouts print a warning under the plan, since their cut sequence was not
            // drawn.
            texto(cb, regular, 8, RED, "DISTRIBUCION EDITADA: secuencia de cortes no validada", left, bottom - 16);
        }

        if (listado != null && hasta > desde) {
            dibujarListadoEnHoja(cb, size, data, stock, listado, desde, hasta, regular, bold);
        }
        // Footer page counter at bottom right, independent of the optional header counter.
        texto(cb, regular, 8, ink, "OptiPlac - Página " + page + " / " + pages, pw - 135, 25);
    }

    /**
     * Fills the 57-unit header band at the top, draws a white rounded box, fits the logo into
     * 176x40 centred in that box, then writes the title after it at x 226.
     */
    private static void dibujarCabecera(PdfContentByte cb, Rectangle size,
                                        byte[] logo, String subtitulo, BaseFont bold)
            throws DocumentException, IOException {
        float pw = size.getWidth();
        float ph = size.getHeight();
        cb.setColorFill(BLUE);
        cb.rectangle(0, ph - 57, pw, 57);
        cb.fill();
        float boxX = 18;
        float boxY = ph - 51;
        float boxW = 190;
        float boxH = 46;
        cb.setColorFill(BaseColor.WHITE);
        cb.roundRectangle(boxX, boxY, boxW, boxH, 5);
        cb.fill();
        // The logo bytes are decoded again for every page because Image instances are created per
        // call.
        Image image = Image.getInstance(logo);
        image.scaleToFit(176, 40);
        image.setAbsolutePosition(
                boxX + (boxW - image.getScaledWidth()) / 2,
                boxY + (boxH - image.getScaledHeight()) / 2);
        cb.addImage(image);
        texto(cb, bold, 12, BaseColor.WHITE, "OPTIPLAC  |  " + subtitulo, 226, ph - 34);
    }

    /**
     * Draws the piece checklist upward from the page bottom: headerY is set so the last row lands
     * about 46 units from the bottom. With 5 rows per column, headerY is 137, the rule is at 152,
     * the column headings at 123 and rows from 108 down to 52.
     */
    private static void dibujarListadoEnHoja(PdfContentByte cb, Rectangle size,
                                             LayoutEditor.PdfData data,
                                             LayoutEditor.PdfStock stock,
                                             List<LayoutEditor.PdfPiece> piezas,
                                             int desde, int hasta, BaseFont regular,
                                             BaseFont bold) {
        float pw = size.getWidth();
        float left = 28;
        float right = pw - 28;
        boolean twoColumns = dosColumnas(size);
        int perPage = filasEnPagina(size, hasta - desde);
        float headerY = 46 + perPage * 14 + 21;
        cb.setColorStroke(new BaseColor(190, 208, 223));
        cb.setLineWidth(.6f);
        cb.moveTo(left, headerY + 15);
        cb.lineTo(right, headerY + 15);
        cb.stroke();
        texto(cb, bold, 9.6f, BLUE, "CONTROL DE PIEZAS - PLANCHA " + (stock.index + 1)
                + "    (" + (desde + 1) + "-" + hasta + " de " + piezas.size() + ")", left, headerY + 3);

        float y = headerY - 15;
        float gap = twoColumns ? 12 : 0;
        float columnWidth = (right - left - gap) / (twoColumns ? 2 : 1);
        for (int column = 0; column < (twoColumns ? 2 : 1); column++) {
            int start = desde + column * perPage;
            int end = Math.min(hasta, start + perPage);
            if (start >= end) {
                continue;
            }
            float tableX = left + column * (columnWidth + gap);
            // A fresh array per column is turned into absolute x positions, so the fractions are
            // never applied twice.
            float[] x = twoColumns
                    ? new float[]{0, .070f, .385f, .635f, .746f, .850f, .936f}
                    : new float[]{0, .065f, .325f, .605f, .730f, .840f, .940f};
            for (int i = 0; i < x.length; i++) {
                x[i] = tableX + x[i] * columnWidth;
            }
            cb.setColorFill(PALE);
            cb.rectangle(tableX, y - 4, columnWidth, 16);
            cb.fill();
            String[] h = {"N°", "Código de pieza", "Información", "Ancho", "Alto", "Cant.", "Cort."};
            for (int i = 0; i < h.length; i++) {
                texto(cb, bold, twoColumns ? 6.5f : 8.0f, DARK, h[i], x[i] + 2, y + 1);
            }
            float rowY = y - 14;
            for (int i = start; i < end; i++) {
                LayoutEditor.PdfPiece p = piezas.get(i);
                if ((i - start) % 2 == 1) {
                    cb.setColorFill(new BaseColor(245, 249, 252));
                    cb.rectangle(tableX, rowY - 3, columnWidth, 14);
                    cb.fill();
                }
                float font = twoColumns ? 7.2f : 8.0f;
                texto(cb, regular, font, DARK, numeroVisible(data, p, i + 1), x[0] + 2, rowY + 1);
                // Code and info are shortened with ajustar to their column width minus 5 units, so
                // long text does not run into the next column.
                texto(cb, regular, font, DARK, ajustar(p.code, regular, font, x[2] - x[1] - 5), x[1] + 2, rowY + 1);
                texto(cb, regular, font, DARK, ajustar(p.extra, regular, font, x[3] - x[2] - 5), x[2] + 2, rowY + 1);
                texto(cb, regular, font, DARK, formatNumber(p.w), x[3] + 2, rowY + 1);
                texto(cb, regular, font, DARK, formatNumber(p.h), x[4] + 2, rowY + 1);
                texto(cb, regular, font, DARK, "1", x[5] + 2, rowY + 1);
                cb.setColorStroke(DARK);
                cb.setLineWidth(.65f);
                cb.rectangle(x[6] + 3, rowY - 1, 7, 7);
                cb.stroke();
                rowY -= 14;
            }
        }
    }

    /**
     * Trims the text and returns it when it fits. Otherwise it drops one character at a time until
     * the text plus "..." fits, but stops at two characters, so very narrow widths can still
     * overflow. A null value gives an empty string.
     */
    private static String ajustar(String valor, BaseFont font, float size, float width) {
        if (valor == null) {
            return "";
        }
        String text = valor.trim();
        if (font.getWidthPoint(text, size) <= width) {
            return text;
        }
        while (text.length() > 2 && font.getWidthPoint(text + "...", size) > width) {
            text = text.substring(0, text.length() - 1);
        }
        return text + "...";
    }

    /**
     * Keeps strings up to length characters; longer ones keep length-3 characters plus "...", e.g.
     * ("abcdefgh", 6) gives "abc...".
     */
    private static String recortar(String valor, int length) {
        return valor == null ? "" : (valor.length() <= length ? valor : valor.substring(0, length - 3) + "...");
    }

    /**
     * Ranks a stock's pieces 1..n by their number field; for example pieces numbered 7, 3 and 12
     * get ranks 2, 1 and 3. Collections.sort is stable, so equal numbers keep their data.pieces
     * order, as in crearHojas.
     */
    private static Map<LayoutEditor.PdfPiece, Integer> numerosPorPlancha(
            LayoutEditor.PdfData data, int stockIndex) {
        List<LayoutEditor.PdfPiece> piezas = new ArrayList<>();
        for (LayoutEditor.PdfPiece piece : data.pieces) {
            if (piece.stock == stockIndex) {
                piezas.add(piece);
            }
        }
        Collections.sort(piezas,
                (left, right) -> Integer.compare(left.number, right.number));
        // Keyed by object identity, so pieces with equal fields stay separate and the map does not
        // depend on PdfPiece's equals or hashCode.
        Map<LayoutEditor.PdfPiece, Integer> resultado =
                new IdentityHashMap<>();
        for (int i = 0; i < piezas.size(); i++) {
            resultado.put(piezas.get(i), i + 1);
        }
        return resultado;
    }

    /**
     * Candidate label lines in priority order: code (only with showCode and non-blank), extra
     * info, then dimensions unless a 2D layout uses the "Perimetrales" style. Callers treat the
     * first line as bold when showCode is set, and drop lines from the end.
     */
    private static List<String> etiquetas(LayoutEditor.PdfPiece piece,
                                          LayoutEditor.PdfData data) {
        List<String> lines = new ArrayList<>();
        if (data.showCode && piece.code != null && !piece.code.trim().isEmpty()) {
            lines.add(piece.code);
        }
        if (piece.extra != null && !piece.extra.trim().isEmpty()) {
            lines.add(piece.extra);
        }
        if (data.dimensions && (!data.twoD || !"Perimetrales".equals(data.dimensionStyle))) {
            lines.add(formatNumber(piece.w) + (data.twoD ? " x " + formatNumber(piece.h) : "") + " mm");
        }
        return lines;
    }

    // Comprueba si las lineas caben en la pieza con las fuentes del PDF.
    private static boolean cabenExacto(List<String> lines, float size, float w, float h,
                                       BaseFont regular, BaseFont bold, boolean firstBold) {
        // Each line needs 1.32 times the font size in height plus 4 units of padding, and 3 units
        // of margin per side in width; pieces narrower than 8 units never get text.
        if (lines.isEmpty() || h < lines.size() * size * 1.32f + 4 || w < 8) {
            return false;
        }
        for (int i = 0; i < lines.size(); i++) {
            float width = (i == 0 && firstBold ? bold : regular).getWidthPoint(lines.get(i), size);
            if (width > w - 6) {
                return false;
            }
        }
        return true;
    }

    /**
     * 1D labels: first all lines, then only the first line, each at fonts from 10 down to 7 pt in
     * half-point steps, using the first size that fits. If nothing fits and numeroPequenas is set,
     * a bold rank number goes in the top-left corner. 2D pieces go to etiqueta2DPdf instead.
     */
    private static void dibujarEtiquetaPdf(PdfContentByte cb, LayoutEditor.PdfPiece p,
                                           float x, float y, float w, float h,
                                           LayoutEditor.PdfData data,
                                           BaseFont regular, BaseFont bold,
                                           BaseColor color, int number,
                                           boolean numeroPequenas) {
        if (data.twoD) {
            etiqueta2DPdf(cb, p, x, y, w, h, data, regular, bold, color, number, numeroPequenas);
            return;
        }
        List<String> all = etiquetas(p, data);
        if (all.isEmpty()) {
            return;
        }
        for (int attempt = 0; attempt < 2; attempt++) {
            List<String> lines = attempt == 0 ? all : Collections.singletonList(all.get(0));
            // With a single line the second attempt would repeat the first, so it is skipped.
            if (attempt == 1 && all.size() == 1) {
                break;
            }
            for (float size = 10f; size >= 7f; size -= 0.5f) {
                if (!cabenExacto(lines, size, w, h, regular, bold, data.showCode)) {
                    continue;
                }
                float step = size * 1.32f;
                // Centres the block of lines vertically around the piece middle, with the first
                // line highest; the 0.33 size shift lowers the baseline so the glyphs look
                // centred.
                float baseline = y + h / 2 + (lines.size() - 1) * step / 2 - size * 0.33f;
                for (int i = 0; i < lines.size(); i++) {
                    BaseFont font = i == 0 && data.showCode ? bold : regular;
                    centrar(cb, font, size, color, lines.get(i), x + w / 2, baseline - i * step);
                }
                return;
            }
        }
        if (!numeroPequenas) {
            return;
        }
        String numberText = Integer.toString(number);
        for (float size = 8f; size >= 5.5f; size -= 0.5f) {
            // The number needs 3 units of margin each side in width and at least size+6 in height.
            if (bold.getWidthPoint(numberText, size) + 6 <= w && size + 6 <= h) {
                texto(cb, bold, size, color, numberText, x + 3, y + h - 3 - size);
                return;
            }
        }
    }

    // Comprueba si las lineas caben en la pieza en la vista previa.
    private static boolean cabePreview(GraphicsContext g, List<String> lines, double size,
                                       double w, double h) {
        if (lines.isEmpty() || w < 8 || h < lines.size() * size * 1.32 + 4) {
            return false;
        }
        for (int i = 0; i < lines.size(); i++) {
            Text text = new Text(lines.get(i));
            text.setFont(Font.font("System", i == 0 ? FontWeight.BOLD : FontWeight.NORMAL, size));
            if (text.getLayoutBounds().getWidth() > w - 6) {
                return false;
            }
        }
        return true;
    }

    /**
     * Draws 1D labels on the canvas with the same fallback chain as dibujarEtiquetaPdf; 2D pieces
     * go to etiqueta2DPreview.
     */
    private static void dibujarEtiquetaPreview(GraphicsContext g, LayoutEditor.PdfPiece p,
                                               double x, double y, double w, double h,
                                               LayoutEditor.PdfData data,
                                               int number,
                                               boolean numeroPequenas) {
        if (data.twoD) {
            etiqueta2DPreview(g, p, x, y, w, h, data, number, numeroPequenas);
            return;
        }
        List<String> all = etiquetas(p, data);
        if (all.isEmpty()) {
            return;
        }
        g.setFill(Color.web("#243344"));
        for (int attempt = 0; attempt < 2; attempt++) {
            List<String> lines = attempt == 0 ? all : Collections.singletonList(all.get(0));
            if (attempt == 1 && all.size() == 1) {
                break;
            }
            for (double size = 10; size >= 7; size -= 0.5) {
                if (!cabePreview(g, lines, size, w, h)) {
                    continue;
                }
                for (int i = 0; i < lines.size(); i++) {
                    String line = lines.get(i);
                    g.setFont(Font.font("System", i == 0 ? FontWeight.BOLD : FontWeight.NORMAL, size));
                    Text text = new Text(line);
                    text.setFont(g.getFont());
                    double wl = text.getLayoutBounds().getWidth();
                    g.fillText(line, x + (w - wl) / 2,
                            y + h / 2 + (lines.size() - 1) * size * 1.32 / 2
                                    - i * size * 1.32 + size * 0.32);
                }
                return;
            }
        }
        if (!numeroPequenas) {
            return;
        }
        String numberText = Integer.toString(number);
        // Fallback rank number at the top-left; in y-down coordinates the baseline is 3 + size
        // below the piece top.
        for (double size = 8; size >= 5.5; size -= 0.5) {
            g.setFont(Font.font("System", FontWeight.BOLD, size));
            Text text = new Text(numberText);
            text.setFont(g.getFont());
            if (text.getLayoutBounds().getWidth() + 6 <= w && size + 6 <= h) {
                g.fillText(numberText, x + 3, y + 3 + size);
                return;
            }
        }
    }

    /**
     * 2D layouts show the piece's own display number when it is set; otherwise, and always in 1D,
     * the one-based rank or row number is shown.
     */
    private static String numeroVisible(LayoutEditor.PdfData data,
                                        LayoutEditor.PdfPiece piece,
                                        int number) {
        return data.twoD && piece.displayNumber != null && !piece.displayNumber.isEmpty()
                ? piece.displayNumber
                : Integer.toString(number);
    }

    /**
     * Second info line for 2D pages: how many stocks share this stock's width, height and code,
     * their total area in m² (mm² divided by 1,000,000), and the cut count and length of this
     * stock next to the project total in metres. For example 3 plates of 2440x1220 give 8.930 m².
     * 1D layouts get an empty line.
     */
    private static String resumenCorte(LayoutEditor.PdfData data, int stockIndex) {
        if (!data.twoD) {
            return "";
        }
        LayoutEditor.PdfStock stock = data.stocks.get(stockIndex);
        int planchas = 0;
        int cuts = 0;
        double cutLength = 0;
        double longitudTotal = 0;
        for (LayoutEditor.PdfStock other : data.stocks.values()) {
            // Stock sizes are compared exactly, so only identical formats are counted together.
            if (other.width == stock.width && other.height == stock.height
                    && Objects.equals(other.code, stock.code)) {
                planchas++;
            }
        }
        // Edited layouts print "Cortes sin validar" instead of cut totals, so the cut lines are
        // not summed.
        if (!data.edited) {
            for (LayoutEditor.PdfCut cut : data.cutLines) {
                if (cut.trim) {
                    continue;
                }
                // Segment length via hypot; for axis-aligned cuts this is just their span.
                double length = Math.hypot(cut.x2 - cut.x1, cut.y2 - cut.y1);
                longitudTotal += length;
                if (cut.stock == stockIndex) {
                    cuts++;
                    cutLength += length;
                }
            }
        }
        return "Formato: " + planchas + " plancha(s) de " + data.stocks.size()
                + " | " + String.format(Locale.US, "%.3f m²", planchas * stock.width * stock.height / 1_000_000.0)
                + (data.edited ? " | Cortes sin validar"
                : String.format(Locale.US,
                " | Cortes: %d | Longitud: %.3f m | Proyecto: %.3f m",
                cuts,
                cutLength / 1000.0,
                longitudTotal / 1000.0));
    }

    private static void cotasPreview(GraphicsContext g, double x, double y, double w, double h,
                                     double pw, double ph) {
        double by = y + h + 27;
        double bx = x - 28;
        g.setStroke(Color.web("#243344"));
        g.setLineWidth(.65);
        g.strokeLine(x, y + h + 3, x, by + 4);
        g.strokeLine(x + w, y + h + 3, x + w, by + 4);
        g.strokeLine(x, by, x + w, by);
        g.strokeLine(x - 3, y, bx - 4, y);
        g.strokeLine(x - 3, y + h, bx - 4, y + h);
        g.strokeLine(bx, y, bx, y + h);
        g.setFont(Font.font("System", FontWeight.BOLD, 9));
        g.setFill(Color.web("#243344"));
        g.setTextAlign(TextAlignment.CENTER);
        g.fillText(formatNumber(pw), x + w / 2, by + 12);
        g.save();
        g.translate(bx - 7, y + h / 2);
        g.rotate(-90);
        g.fillText(formatNumber(ph), 0, 0);
        g.restore();
        g.setTextAlign(TextAlignment.LEFT);
    }

    /**
     * PDF version of cotasPreview: below the plate is y - 27 in y-up space. The height text is
     * rotated 90 degrees through showTextAligned, which matches the preview's -90 in the flipped
     * axis.
     */
    private static void cotasPdf(PdfContentByte cb, BaseFont bold, BaseColor color,
                                 float x, float y, float w, float h,
                                 double pw, double ph) {
        float by = y - 27;
        float bx = x - 28;
        cb.setColorStroke(color);
        cb.setLineWidth(.65f);
        cb.moveTo(x, y - 3);
        cb.lineTo(x, by - 4);
        cb.moveTo(x + w, y - 3);
        cb.lineTo(x + w, by - 4);
        cb.moveTo(x, by);
        cb.lineTo(x + w, by);
        cb.moveTo(x - 3, y);
        cb.lineTo(bx - 4, y);
        cb.moveTo(x - 3, y + h);
        cb.lineTo(bx - 4, y + h);
        cb.moveTo(bx, y);
        cb.lineTo(bx, y + h);
        cb.stroke();
        centrar(cb, bold, 9, color, formatNumber(pw), x + w / 2, by - 12);
        cb.beginText();
        cb.setColorFill(color);
        cb.setFontAndSize(bold, 9);
        cb.showTextAligned(Element.ALIGN_CENTER, formatNumber(ph), bx - 7, y + h / 2, 90);
        cb.endText();
    }

    /**
     * One placed text label: x and y are its centre relative to the piece's top-left corner in
     * y-down units, fs the font size, and vertical means rotated to run along the piece height.
     */
    private static final class Rotulo {
        String text;
        double x;
        double y;
        double fs;
        boolean bold;
        boolean vertical;

        Rotulo(String text, double x, double y, double fs, boolean bold, boolean vertical) {
            this.text = text;
            this.x = x;
            this.y = y;
            this.fs = fs;
            this.bold = bold;
            this.vertical = vertical;
        }
    }

    /**
     * Text-width callback so rotulos2D can compute one layout with iText font metrics for the PDF
     * and JavaFX Text metrics for the preview.
     */
    private interface Medidor {
        double width(String text, double size, boolean bold);
    }

    // Calcula los rotulos 2D de una pieza; compartido entre el PDF y la vista previa.
    private static List<Rotulo> rotulos2D(LayoutEditor.PdfPiece piece,
                                          LayoutEditor.PdfData data,
                                          double w, double h, int number,
                                          boolean numeroPequenas,
                                          Medidor medidor) {
        // Reserved strips on the top, bottom and left edges start at a 3-unit margin and grow as
        // the number and dimension labels claim space.
        List<Rotulo> result = new ArrayList<>();
        double topReserved = 3;
        double bottomReserved = 3;
        double leftReserved = 3;
        // Largest font allowed for this piece: min(w/5, h/3) clamped to 7-10; e.g. 40x24 gives 8,
        // 200x300 gives 10, 20x15 is raised to 7.
        double fontMax = Math.max(7, Math.min(10, Math.min(w / 5, h / 3)));

        String numberText = numeroVisible(data, piece, number);
        // With showPieceNumber, the largest font from fontMax down to 5.5 that fits is used. Small
        // pieces (height under 2*fs+10 or width under 30) get only a centred number and return
        // right away; larger ones get the number in the top-left and reserve a top strip.
        if (data.showPieceNumber) {
            for (double fs = fontMax; fs >= 5.5; fs -= .5) {
                if (medidor.width(numberText, fs, true) + 6 <= w && fs + 6 <= h) {
                    if (h < 2 * fs + 10 || w < 30) {
                        result.add(new Rotulo(numberText, w / 2, h / 2, fs, true, false));
                        return result;
                    }
                    result.add(new Rotulo(numberText, 3 + medidor.width(numberText, fs, true) / 2,
                            3 + fs / 2, fs, true, false));
                    topReserved = fs + 6;
                    break;
                }
            }
        }

        // Edge dimensions, unless the style is "Centradas": the width along the bottom and the
        // height rotated along the left, each only if it fits the remaining space, and each
        // reserves its strip.
        if (data.dimensions && !"Centradas".equals(data.dimensionStyle)) {
            String wText = formatNumber(piece.w);
            if (medidor.width(wText, fontMax, false) + 6 <= w && h >= topReserved + fontMax + 6) {
                result.add(new Rotulo(wText, w / 2, h - 3 - fontMax / 2, fontMax, false, false));
                bottomReserved = fontMax + 5;
            }
            String hText = formatNumber(piece.h);
            double usable = h - topReserved - bottomReserved;
            if (medidor.width(hText, fontMax, false) + 6 <= usable && w >= fontMax + 6) {
                result.add(new Rotulo(hText, 3 + fontMax / 2, topReserved + usable / 2,
                        fontMax, false, true));
                leftReserved = fontMax + 5;
            }
        }

        // Remaining lines go in the free centre area. Each round tries fonts from fontMax down to
        // 7; if no size fits, the last line is dropped and the round repeats, until the lines fit
        // or none are left.
        List<String> remaining = etiquetas(piece, data);
        double availableW = w - leftReserved - 3;
        double availableH = h - topReserved - bottomReserved;
        while (!remaining.isEmpty()) {
            boolean unplaced = true;
            for (double fs = fontMax; fs >= 7; fs -= .5) {
                // The lines need 1.32*fs each plus 2 units in height, and each must be narrower
                // than the free width minus 2; the first line is measured bold when showCode is
                // set.
                boolean ok = availableH >= remaining.size() * fs * 1.32 + 2;
                for (int i = 0; i < remaining.size(); i++) {
                    if (medidor.width(remaining.get(i), fs,
                            i == 0 && data.showCode) > availableW - 2) {
                        ok = false;
                    }
                }
                if (ok) {
                    for (int i = 0; i < remaining.size(); i++) {
                        result.add(new Rotulo(remaining.get(i),
                                leftReserved + availableW / 2,
                                topReserved + availableH / 2
                                        + (i - (remaining.size() - 1) / 2.0) * fs * 1.32,
                                fs, i == 0 && data.showCode, false));
                    }
                    unplaced = false;
                    break;
                }
            }
            if (!unplaced) {
                return result;
            }
            remaining.remove(remaining.size() - 1);
        }

        // Only when nothing at all was placed, and numeroPequenas is on, a centred number is tried
        // from 8 down to 5.5 pt.
        if (result.isEmpty() && numeroPequenas) {
            for (double fs = 8; fs >= 5.5; fs -= .5) {
                if (medidor.width(numberText, fs, true) + 6 <= w && fs + 6 <= h) {
                    result.add(new Rotulo(numberText, w / 2, h / 2, fs, true, false));
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Draws rotulos2D output with iText: y-down label centres become y-up via y + h - r.y. The
     * baseline is shifted by 0.32*fs so the text centres on its point, sideways for rotated labels
     * and downward for horizontal ones.
     */
    private static void etiqueta2DPdf(PdfContentByte cb, LayoutEditor.PdfPiece piece,
                                      float x, float y, float w, float h,
                                      LayoutEditor.PdfData data,
                                      BaseFont regular, BaseFont bold,
                                      BaseColor color, int number,
                                      boolean numeroPequenas) {
        for (Rotulo r : rotulos2D(piece, data, w, h, number, numeroPequenas,
                (text, fs, useBold) -> (useBold ? bold : regular)
                        .getWidthPoint(text, (float) fs))) {
            BaseFont font = r.bold ? bold : regular;
            float fs = (float) r.fs;
            cb.beginText();
            cb.setFontAndSize(font, fs);
            cb.setColorFill(color);
            float ax = x + (float) r.x;
            float ay = y + h - (float) r.y;
            // Desplaza la linea base para centrar el texto sobre su punto.
            if (r.vertical) {
                ax += fs * .32f;
            } else {
                ay -= fs * .32f;
            }
            cb.showTextAligned(Element.ALIGN_CENTER, r.text, ax, ay,
                    r.vertical ? 90 : 0);
            cb.endText();
        }
    }

    private static void etiqueta2DPreview(GraphicsContext g,
                                          LayoutEditor.PdfPiece piece,
                                          double x, double y, double w, double h,
                                          LayoutEditor.PdfData data,
                                          int number,
                                          boolean numeroPequenas) {
        // Measures with the same Arial font used for drawing below, so the layout decisions match
        // what is drawn.
        Medidor medidor = (text, fs, useBold) -> {
            Text t = new Text(text);
            t.setFont(Font.font("Arial",
                    useBold ? FontWeight.BOLD : FontWeight.NORMAL, fs));
            return t.getLayoutBounds().getWidth();
        };
        // The outer save/restore keeps this method's fill and centre alignment from leaking into
        // later canvas drawing; the inner pair undoes each label's translate and rotate.
        g.save();
        g.setFill(Color.web("#243344"));
        g.setTextAlign(TextAlignment.CENTER);
        for (Rotulo r : rotulos2D(piece, data, w, h, number, numeroPequenas, medidor)) {
            g.save();
            g.translate(x + r.x, y + r.y);
            if (r.vertical) {
                g.rotate(-90);
            }
            g.setFont(Font.font("Arial",
                    r.bold ? FontWeight.BOLD : FontWeight.NORMAL, r.fs));
            g.fillText(r.text, 0, r.fs * .32);
            g.restore();
        }
        g.restore();
    }

    /**
     * Stricter fit test: 1.33 line height, 8 units of total padding and 4 units of width margin
     * per side, with the first line always measured bold.
     */
    private static boolean caben(List<String> lines, float size, float w, float h,
                                  BaseFont regular, BaseFont bold) {
        if (lines.isEmpty() || lines.size() * size * 1.33 > h - 8) {
            return false;
        }
        for (int index = 0; index < lines.size(); index++) {
            BaseFont font = index == 0 ? bold : regular;
            if (font.getWidthPoint(lines.get(index), size) > w - 8) {
                return false;
            }
        }
        return true;
    }

    /**
     * JavaFX channels in 0..1 are scaled to 0..255 and rounded; opacity is not carried over.
     */
    private static BaseColor color(Color color) {
        return new BaseColor(
                (int) Math.round(color.getRed() * 255),
                (int) Math.round(color.getGreen() * 255),
                (int) Math.round(color.getBlue() * 255));
    }

    /**
     * Values within 0.001 of a whole number print without decimals, others with one; e.g. 18.0004
     * gives "18" and 600.5 gives "600.5", always with a dot separator.
     */
    private static String formatNumber(double value) {
        return Math.abs(value - Math.rint(value)) < .001
                ? String.format(Locale.US, "%.0f", value)
                : String.format(Locale.US, "%.1f", value);
    }

    /**
     * Writes one line of text at an absolute page position in its own text block, setting colour
     * and font each time; null becomes an empty string.
     */
    private static void texto(PdfContentByte cb, BaseFont font, float size,
                              BaseColor color, String text, float x, float y) {
        cb.beginText();
        cb.setColorFill(color);
        cb.setFontAndSize(font, size);
        cb.setTextMatrix(x, y);
        cb.showText(text == null ? "" : text);
        cb.endText();
    }

    /**
     * Centres text horizontally on x by shifting left by half its measured width in that font and
     * size.
     */
    private static void centrar(PdfContentByte cb, BaseFont font, float size,
                                BaseColor color, String text, float x, float y) {
        texto(cb, font, size, color, text, x - font.getWidthPoint(text, size) / 2, y);
    }

    /**
     * One output page: the stock plus its full sorted piece list, and the half-open row range
     * [desde, hasta) of list rows printed on this page. An empty range means the page has no piece
     * table.
     */
    private static final class Hoja {
        final LayoutEditor.PdfStock stock;
        final List<LayoutEditor.PdfPiece> piezas;
        final int desde;
        final int hasta;

        Hoja(LayoutEditor.PdfStock stock, List<LayoutEditor.PdfPiece> piezas,
             int desde, int hasta) {
            this.stock = stock;
            this.piezas = piezas;
            this.desde = desde;
            this.hasta = hasta;
        }
    }
}
