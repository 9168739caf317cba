/*
 * Runs the 1D solver on two bar formats and three piece lines, then checks the metrics summary
 * built from its output lines.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

import app.lineal.OptronSolver1D;

class OptronSolver1DMetricasTest {
    @Test
    void metricasLeenBarrasYPiezas() {
        List<String> out = OptronSolver1D.solveTimed(List.of("MODE=1D", "SAW=3.0", "STOCK|F00001|6000.0|0|5|0",
                "STOCK|F00002|3000.0|0|5|0", "P|2500.0|2|45.0|45.0|A", "P|4000.0|1|0.0|0.0|B", "P|1200.0|3|0.0|0.0|C"), () -> false, 2, 1, null);
        MetricasOptimizacion.Resumen r = MetricasOptimizacion.calcular(out);
        assertEquals("1D", r.modo);
        assertEquals(3, r.usadas);
        assertEquals(6, r.colocadas);
        assertEquals(3, r.layouts);
        // The 12.6 equals the summed piece lengths: 2 × 2500 + 4000 + 3 × 1200 = 12600 mm, so the
        // summary reports that total in metres.
        assertEquals(12.6, r.areaPiezas, 1e-9);
        assertTrue(r.completo && r.consistente);
    }
}
