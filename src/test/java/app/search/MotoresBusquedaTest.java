/*
 * Runs the planner once per engine named in the value source, on one order of nine pieces in three
 * sizes. Each engine must return a complete layout that passes guillotine validation and analysis,
 * with one lower-bound line.
 */
package app.search;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class MotoresBusquedaTest {
    /** Nueve piezas que no caben en una plancha útil de 1200 x 895: LNS y Branch and Bound trabajan entre planchas. */
    @ParameterizedTest
    @ValueSource(strings = {"LNS_A", "LNS_B", "LNS_C", "LNS_D", "BEAM", "BRANCH_BOUND", "PATTERN"})
    void cadaMotorDevuelveUnaDistribucionCompletaYValidada(String motor) {
        // Trims of 10 on each side leave 1200×895 of the 1220×915 sheet, so each fixed 1200×300 C
        // piece fills the useful width exactly.
        List<String> salida = CuttingPlanner.solveWithAnalysis(List.of("MODE=2D", "SAW=4.0", "WASTE_SIZE_MIN=20.0",
                "TRIM_LEFT=10.0", "TRIM_RIGHT=10.0", "TRIM_TOP=10.0", "TRIM_BOTTOM=10.0", "CUT_DIRECTION=AUTO",
                "OPTRON_ENGINE=" + motor, "STOCK|S1|1220.0|915.0|6|0", "P|800.0|600.0|3|1|A", "P|500.0|400.0|4|1|B",
                "P|1200.0|300.0|2|0|C"), () -> false, 2, 1, null);
        assertTrue(salida.contains("STATUS|OK"));
        assertTrue(salida.contains("REQUESTED|9"));
        assertTrue(salida.contains("PLACED|9"));
        assertTrue(salida.contains("OPTRON_GUILLOTINE_VALIDATED|1"));
        assertTrue(salida.contains("OPTRON_ANALYSIS_STATUS|OK"));
        assertEquals(1, salida.stream().filter(l -> l.startsWith("OPTRON_LB_VALUE|")).count());
    }
}
