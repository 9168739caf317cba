/*
 * Checks the text report InformeOptimizacion builds from the result lines shared with
 * LayoutEditorTest. The 2D sample must yield engine and version, counts, area figures, lower bound
 * and the edited-layout note. The 1D sample reports bars and no remnants section.
 */
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class InformeOptimizacionTest {
    @Test void cifrasDelResultado() {
        // The 32.00 % is the net area over the gross: (600×400 + 300×500 + 500×500) mm² = 0.640
        // m², over two 1000×1000 sheets = 2.000 m².
        String t = String.join("\n", InformeOptimizacion.lineas(LayoutEditorTest.LINEAS_2D, null, true));
        for (String cifra : new String[]{"Motor: Optron Prueba | Versión: 0.9 | Estado: OK", "Piezas solicitadas: 3 | colocadas: 3",
                "Planchas utilizadas: 2 | F00001 (1000 × 1000 mm): 2", "Aprovechamiento: 32.00 % | Bruto: 2.000 m² | Neto: 0.640 m²",
                "Cortes: 2", "Sobrantes: 1 | Recuperables: 1 (0.496 m²)", "Tiempo: 0.050 s", "  VALUE: 2", "Distribución editada"})
            assertTrue(t.contains(cifra), cifra + " en\n" + t);
        // The OPTRON_NEXUS_ARCHIVE payload must not leak into the report text.
        assertFalse(t.contains("H4sI"));
        List<String> barras = InformeOptimizacion.lineas(LayoutEditorTest.LINEAS_1D, null, false);
        assertTrue(barras.contains("Barras utilizadas: 2 | F00001 (6000 mm): 2"), barras.toString());
        assertFalse(String.join("\n", barras).contains("Sobrantes"));
    }
}
