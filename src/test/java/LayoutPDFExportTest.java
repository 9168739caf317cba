/*
 * Produces real PDFs from the shared sample result lines by calling the exporters' private static
 * methods through reflection, skipping their dialogs. iText then reads the pages back to check the
 * page count and that part labels appear. The 2D test calls exportar in one step. The 1D test
 * chains prepararBarras, paginar and generarPdf, feeding each result to the next. Both build the
 * data and export on the JavaFX thread.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.itextpdf.text.PageSize;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Genera los PDF con el código propio de las clases de exportación, sin sus diálogos. */
class LayoutPDFExportTest {
    @TempDir Path dir;

    /**
     * Matches by name and parameter count only, ignoring argument types, and invokes with a null
     * target, so only static methods can be called.
     */
    static Object llamar(Class<?> c, String nombre, Object... args) throws Exception {
        for (Method m : c.getDeclaredMethods()) if (m.getName().equals(nombre) && m.getParameterCount() == args.length) {
            m.setAccessible(true); return m.invoke(null, args); }
        throw new NoSuchMethodException(nombre);
    }

    /**
     * The exact page count is asserted before extraction; iText numbers pages from 1.
     */
    static String texto(File pdf, int paginas) throws Exception {
        PdfReader r = new PdfReader(pdf.getPath()); assertEquals(paginas, r.getNumberOfPages());
        StringBuilder s = new StringBuilder(); for (int i = 1; i <= paginas; i++) s.append(PdfTextExtractor.getTextFromPage(r, i));
        r.close(); return s.toString();
    }

    @Test void exportaPlanchas2D() throws Exception {
        File pdf = dir.resolve("planchas.pdf").toFile();
        FxPrueba.enFx(() -> { LayoutEditor.PdfData d = LayoutEditorTest.cargar("2d", LayoutEditorTest.LINEAS_2D);
            // Positional arguments follow exportar's parameter order, with the selected sheets
            // taken from the loaded stock keys and the logo loaded by cargarLogoObligatorio
            // through the same helper.
            return llamar(LayoutPDFExport.class, "exportar", pdf, d, new ArrayList<>(d.stocks.keySet()), "Prueba", "A4", "Horizontal",
                    false, true, false, llamar(LayoutPDFExport.class, "cargarLogoObligatorio"), true, true, LocalDateTime.now()); });
        // Two pages are expected for the two sheets passed in.
        String t = texto(pdf, 2);
        assertTrue(t.contains("MESA-1") && t.contains("TAPA-3"), t);
    }

    @Test void exportaBarras1D() throws Exception {
        File pdf = dir.resolve("barras.pdf").toFile();
        FxPrueba.enFx(() -> { LayoutEditor.PdfData d = LayoutEditorTest.cargar("1d", LayoutEditorTest.LINEAS_1D);
            Map<?, ?> barras = (Map<?, ?>) llamar(LayoutPDFExport1D.class, "prepararBarras", d);
            // paginar receives the prepared bars, the order of their keys, the A4 page size and
            // two further layout arguments.
            Object paginas = llamar(LayoutPDFExport1D.class, "paginar", barras, new ArrayList<>(barras.keySet()), PageSize.A4, 1, true);
            return llamar(LayoutPDFExport1D.class, "generarPdf", pdf, PageSize.A4, paginas, d, "Prueba",
                    llamar(LayoutPDFExport1D.class, "leerLogoOpcional"), false, true); });
        String t = texto(pdf, 2);
        // BARRA 2 in the text shows that the second bar's label was drawn.
        assertTrue(t.contains("ITEM-2") && t.contains("BARRA 2"), t);
    }
}
