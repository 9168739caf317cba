/*
 * Builds a plain-text optimisation report from the engine's result lines and shows it in a
 * resizable, non-modal dialog with print and TXT export buttons. The three-argument mostrar looks
 * up the stored entry for the result's ID and falls back to none. The four-argument mostrar
 * formats the text once with lineas and hands those lines to the view, the printer and the
 * exporter. lineas reads the figures through OptronBenchmark.Metrics and lists the lower-bound
 * lines last. Small helpers supply an icon, a node's owner window, an error alert and a logo with
 * a text fallback.
 */
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javafx.geometry.Insets;
import javafx.print.PrinterJob;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.SVGPath;
import javafx.scene.text.Font;
import javafx.scene.text.Text;
import javafx.stage.FileChooser;
import javafx.stage.Window;

/** Informe técnico de una optimización: cifras del resultado del motor, con impresión y exportación a texto. */
public final class InformeOptimizacion {
    private InformeOptimizacion(){}

    /**
     * Returns one of two stroked outline shapes chosen by historial, with a transparent fill.
     */
    public static Node icon(boolean historial) {
        SVGPath s = new SVGPath();
        s.setContent(historial ? "M8 1 A7 7 0 1 0 8.01 1 M8 4 V8.5 L11 10.5" : "M3 1 H10 L13 4 V15 H3 Z M5 7 H11 M5 10 H11 M5 13 H9");
        s.setStroke(Color.web("#194C7E")); s.setFill(Color.TRANSPARENT); s.setStrokeWidth(1.4); return s;
    }

    /**
     * Yields null when the node or its scene is missing, so callers then open dialogs without an
     * owner.
     */
    public static Window owner(Node node) { return node == null || node.getScene() == null ? null : node.getScene().getWindow(); }

    public static void mostrar(Window owner, List<String> resultado, boolean editado) {
        OptronBenchmark.Entry entrada = null;
        // Any failure leaves entrada null, so the report omits the project line and names the
        // engine from the MESSAGE line instead.
        try { entrada = OptronBenchmark.find(OptronBenchmark.value(resultado, OptronBenchmark.ID)); } catch (Exception sinHistorial) { }
        mostrar(owner, resultado, entrada, editado);
    }

    public static void mostrar(Window owner, List<String> resultado, OptronBenchmark.Entry entrada, boolean editado) {
        List<String> lineas = lineas(resultado, entrada, editado);
        Dialog<ButtonType> dlg = new Dialog<ButtonType>();
        if (owner != null) dlg.initOwner(owner);
        dlg.setTitle("OptiPlac — Informe de optimización"); dlg.setResizable(true);
        // The text area shows the computed lines joined with newlines, and export writes the same
        // list one line each.
        TextArea texto = new TextArea(String.join("\n", lineas)); texto.setEditable(false);
        texto.setFont(Font.font("Monospaced", 13)); texto.setPrefSize(720, 480);
        Button imprimir = new Button("Imprimir..."), exportar = new Button("Exportar TXT...");
        imprimir.setOnAction(e -> { PrinterJob job = PrinterJob.createPrinterJob();
            // createPrinterJob returns null when no printer is available.
            if (job == null) { error("No hay ninguna impresora disponible."); return; }
            // The job is ended only if the user accepts the print dialog and the page prints, and
            // the whole report goes out as one Text node in a single printPage call.
            if (job.showPrintDialog(dlg.getDialogPane().getScene().getWindow()) && job.printPage(new Text(texto.getText()))) job.endJob(); });
        exportar.setOnAction(e -> { FileChooser fc = new FileChooser(); fc.setTitle("Exportar informe de optimización");
            fc.getExtensionFilters().add(new FileChooser.ExtensionFilter("Texto", "*.txt")); fc.setInitialFileName("OptiPlac_informe.txt");
            // A null file means the save dialog was cancelled.
            File file = fc.showSaveDialog(dlg.getDialogPane().getScene().getWindow()); if (file == null) return;
            try { Files.write(file.toPath(), lineas, StandardCharsets.UTF_8); } catch (Exception ex) { error("No se pudo exportar el informe: " + ex.getMessage()); } });
        VBox body = new VBox(9, texto, new HBox(9, imprimir, exportar)); body.setPadding(new Insets(12));
        // show() returns at once, so the report stays open beside the main window, unlike error,
        // which uses showAndWait.
        dlg.getDialogPane().setContent(body); dlg.getDialogPane().getButtonTypes().add(ButtonType.CLOSE); dlg.show();
    }

    /** Texto del informe: las cifras se leen con OptronBenchmark.Metrics, sin las líneas de archivo Nexus. */
    static List<String> lineas(List<String> resultado, OptronBenchmark.Entry entrada, boolean editado) {
        List<String> r = new ArrayList<String>();
        // Archive lines are removed before the metrics are read, so they neither reach the report
        // nor feed the figures.
        for (String l : resultado) if (!l.startsWith("OPTRON_NEXUS_ARCHIVE|")) r.add(l);
        OptronBenchmark.Metrics m = new OptronBenchmark.Metrics(r);
        // Both the unit and the stock word follow the result's dimension, with sheets for 2D and
        // bars for 1D.
        String u = m.unit(), stock = m.twoD ? "Planchas" : "Barras";
        List<String> out = new ArrayList<String>();
        out.add("INFORME DE OPTIMIZACIÓN " + (m.twoD ? "2D" : "1D"));
        if (entrada != null) out.add("Proyecto: " + entrada.get("project") + " | Material: " + entrada.get("material") + " | Fecha UTC: " + entrada.get("date"));
        // An edited layout is flagged because the figures still come from the engine result, not
        // from the manual edit.
        if (editado) out.add("Distribución editada: las cifras son las del resultado del motor, no las de la edición manual.");
        out.add("Motor: " + (entrada != null ? entrada.get("engine") : OptronBenchmark.value(r, "MESSAGE"))
                + " | Versión: " + OptronBenchmark.value(r, "OPTRON_VERSION") + " | Estado: " + m.status);
        out.add("Piezas solicitadas: " + OptronBenchmark.fmt(m.requested, 0) + " | colocadas: " + OptronBenchmark.fmt(m.placed, 0));
        out.add(stock + " utilizadas: " + OptronBenchmark.fmt(m.used, 0) + (m.formats.isEmpty() ? "" : " | " + m.formats));
        out.add("Aprovechamiento: " + OptronBenchmark.fmt(m.utilization, 2) + " % | Bruto: " + OptronBenchmark.fmt(m.gross, 3) + " " + u
                + " | Neto: " + OptronBenchmark.fmt(m.net, 3) + " " + u + " | Libre: " + OptronBenchmark.fmt(m.free(), 3) + " " + u);
        // Cut length and trim count are added only for 2D results, and remnant figures follow on a
        // separate 2D-only line.
        out.add("Cortes: " + OptronBenchmark.fmt(m.cuts, 0) + (m.twoD ? " | Longitud de corte: " + OptronBenchmark.fmt(m.cutM, 3)
                + " m | Despuntes: " + OptronBenchmark.fmt(m.trimCount, 0) : ""));
        if (m.twoD) out.add("Sobrantes: " + OptronBenchmark.fmt(m.remnants, 0) + " | Recuperables: " + OptronBenchmark.fmt(m.recoverableCount, 0)
                + " (" + OptronBenchmark.fmt(m.recovered, 3) + " m²) | Mayor recuperable: " + OptronBenchmark.fmt(m.largest, 3) + " m²");
        out.add("Tiempo: " + OptronBenchmark.fmt(m.seconds, 3) + " s");
        boolean cota = false;
        // The Cota inferior header is written once, before the first lower-bound line, and not at
        // all when there are none.
        for (String l : r) if (l.startsWith("OPTRON_LB_")) {
            if (!cota) { out.add("Cota inferior:"); cota = true; }
            // substring(10) strips the 10-character OPTRON_LB_ prefix and text before the first
            // '|' becomes the label, so OPTRON_LB_AREA|12 prints as AREA: 12, while a line without
            // '|' prints only its suffix.
            int i = l.indexOf('|'); out.add("  " + (i < 0 ? l.substring(10) : l.substring(10, i) + ": " + l.substring(i + 1)));
        }
        return out;
    }

    /**
     * Blocks until the user closes the alert.
     */
    public static void error(String mensaje) { new Alert(Alert.AlertType.ERROR, mensaje, ButtonType.OK).showAndWait(); }

    public static Node logo(double w, double h) {
        try (InputStream in = InformeOptimizacion.class.getResourceAsStream("/res/logo_optiplac.png")) {
            // The image is scaled to fit within w by h, keeping its proportions, with smooth
            // filtering. A missing resource, a loading error or any exception falls through to a
            // text label of the same size.
            if (in != null) { Image img = new Image(in, w, h, true, true); if (!img.isError()) return new ImageView(img); }
        } catch (Exception sinLogo) { }
        Label l = new Label("OptiPlac NT"); l.setStyle("-fx-font-size: 18px; -fx-font-weight: bold; -fx-text-fill: #194C7E;");
        l.setPrefSize(w, h); return l;
    }
}
