/*
 * Holds two sample engine outputs, one 2D and one 1D, as pipe-separated records, and checks that
 * LayoutEditor loads them into the data used for PDF export. Other test classes reuse these lists
 * and the cargar helper, always running it on the JavaFX thread through FxPrueba.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class LayoutEditorTest {
    /**
     * Two 1000×1000 sheets with three parts, two cuts and one remnant whose REMNANT_STATUS is 1,
     * which loads as recoverable. PATA-2 is listed as 300 by 500 with the field before its name
     * set to 1, and the test below expects width 500 after loading.
     */
    static final List<String> LINEAS_2D = Arrays.asList("MODE|2D", "STATUS|OK", "MESSAGE|Optron Prueba", "OPTRON_VERSION|0.9",
            "SAW|4.0", "STOCK_W|1000.0", "STOCK_H|1000.0", "REQUESTED|3", "PLACED|3", "USED|2",
            "STOCK_INFO|0|1000.0|1000.0|F00001|0", "STOCK_INFO|1|1000.0|1000.0|F00001|0",
            "PART2D|0|0|600.0|400.0|0.0|0.0|0|MESA-1|1", "PART2D|1|0|300.0|500.0|0.0|404.0|1|PATA-2|1",
            "PART2D|2|1|500.0|500.0|0.0|0.0|0|TAPA-3", "CUT|0|0|0.0|404.0|1000.0|404.0", "CUT|1|1|504.0|0.0|504.0|1000.0",
            "REMNANT|0|1|496.0|1000.0|504.0|0.0", "REMNANT_STATUS|0|1", "REMNANTS_COUNT|1", "CUTS_COUNT|2", "TIME|0.05",
            "OPTRON_LB_VALUE|2", "OPTRON_LB_STATUS|OPTIMAL_SHEET_COUNT", "OPTRON_NEXUS_ARCHIVE|X|H4sIAAAA");
    /**
     * The 1D sample has two 6000 mm bars with zero height and three parts, two on bar 0 and one on
     * bar 1.
     */
    static final List<String> LINEAS_1D = Arrays.asList("MODE|1D", "STATUS|OK", "MESSAGE|Optron 1D", "OPTRON_VERSION|0.9",
            "SAW|3.0", "STOCK_W|6000.0", "STOCK_H|0", "REQUESTED|3", "PLACED|3", "USED|2",
            "STOCK_INFO|0|6000.0|0|F00001|0", "STOCK_INFO|1|6000.0|0|F00001|0", "PART1D|0|0|2500.0|0.0|0.0|0.0|0|ITEM-1",
            "PART1D|1|0|2500.0|45.0|45.0|2503.0|0|ITEM-2", "PART1D|2|1|4000.0|0.0|0.0|0.0|0|ITEM-3",
            "CUTS_COUNT|3", "LAYOUTS|2", "TIME|0.012");

    /**
     * Builds an editor for the given mode, loads the lines and returns the snapshot that the PDF
     * exporters consume; callers wrap it in FxPrueba.enFx.
     */
    static LayoutEditor.PdfData cargar(String modo, List<String> lineas) {
        LayoutEditor editor = new LayoutEditor(modo); editor.load(lineas); return editor.datosParaPdf();
    }

    @Test void cargaPiezasPlanchasYSobrantes() throws Exception {
        LayoutEditor.PdfData d = FxPrueba.enFx(() -> cargar("2d", LINEAS_2D));
        // Stock keys come out as the sheet indices 0 and 1 from the STOCK_INFO records.
        assertEquals(3, d.pieces.size()); assertEquals(Arrays.asList(0, 1), List.copyOf(d.stocks.keySet()));
        assertEquals(1, d.remnants.size()); assertEquals(true, d.remnants.get(0).recuperable);
        assertEquals(500.0, d.pieces.get(1).w); // girada: el editor intercambia ancho y alto
        LayoutEditor.PdfData b = FxPrueba.enFx(() -> cargar("1d", LINEAS_1D));
        assertEquals(false, b.twoD); assertEquals(3, b.pieces.size()); assertEquals(2, b.stocks.size());
        assertEquals(6000.0, b.stocks.get(1).width);
    }
}
