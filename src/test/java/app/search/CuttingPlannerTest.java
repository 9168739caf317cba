/*
 * Runs the 2D planner with analysis on one fixed order of nine pieces on two formats, adding
 * directives per test. The helper checks a shared outcome for every call: all pieces placed,
 * guillotine validated, no head violations, analysis OK and one lower-bound value line. The tests
 * cover each engine, final compaction, NEXUS archive restore and rejected requests.
 */
package app.search;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class CuttingPlannerTest {
    /**
     * The assertions here apply to every caller; the invalid-request test relies on the planner
     * throwing before they run.
     */
    static List<String> resolver(String... extra) {
        List<String> pedido = new ArrayList<>(List.of("MODE=2D", "SAW=4.0", "WASTE_SIZE_MIN=20.0", "TRIM_LEFT=10.0",
                "TRIM_RIGHT=10.0", "TRIM_TOP=5.0", "TRIM_BOTTOM=5.0", "REMNANT_ENABLE=1", "REMNANT_MIN_WIDTH=100.0",
                "REMNANT_MIN_LENGTH=200.0", "REMNANT_MIN_AREA_M2=0.0", "CUT_DIRECTION=SHORT_PRODUCTIVE",
                "STOCK|F1|1220.0|915.0|6|0", "STOCK|F2|600.0|1000.0|2|0", "P|800.0|600.0|3|1|A", "P|500.0|400.0|4|1|B",
                "P|300.0|500.0|2|0|C"));
        // Extra lines go after the base ones, so a directive or an added piece line is read last.
        pedido.addAll(List.of(extra));
        List<String> salida = CuttingPlanner.solveWithAnalysis(pedido, () -> false, 2, 2, null);
        assertTrue(salida.containsAll(List.of("STATUS|OK", "REQUESTED|9", "PLACED|9", "OPTRON_GUILLOTINE_VALIDATED|1",
                "OPTRON_HEAD_VIOLATIONS|0", "OPTRON_ANALYSIS_STATUS|OK")));
        assertEquals(1, salida.stream().filter(l -> l.startsWith("OPTRON_LB_VALUE|")).count());
        return salida;
    }

    @ParameterizedTest
    @ValueSource(strings = {"INTERCAMBIO", "ARBOLES", "COLUMN_GENERATION", "HYBRID"})
    void cadaMotorDevuelveUnaDistribucionCompletaYValidada(String motor) {
        assertTrue(resolver("OPTRON_ENGINE=" + motor).contains("OPTRON_ENGINE|" + motor));
    }

    @Test
    void compactacionFinal() {
        assertTrue(resolver("OPTRON_FINAL_COMPACT=1", "OPTRON_FINAL_COMPACT_SHEETS=12", "OPTRON_FINAL_COMPACT_TRIES=24")
                .containsAll(List.of("OPTRON_ADDITIONAL_COMPACT|1", "OPTRON_ADDITIONAL_COMPACT_SCOPE|12")));
    }

    @Test
    void nexusArchivaCadaCandidatoYLoRecupera() {
        List<String> salida = resolver("OPTRON_ENGINE=NEXUS");
        List<String> candidatos = salida.stream().filter(l -> l.startsWith("OPTRON_NEXUS_CANDIDATE|")).toList();
        // Every NEXUS candidate line must be counted as evaluated and as an archive that passed
        // analysis.
        assertTrue(salida.contains("OPTRON_NEXUS_EVALUATED|" + candidatos.size()));
        assertTrue(salida.contains("OPTRON_ANALYSIS_ARCHIVES_OK|" + candidatos.size()));
        // The label is the second field of the last candidate line.
        String etiqueta = candidatos.get(candidatos.size() - 1).split("\\|")[1];
        // Rebuilds that candidate's layout from the output alone and expects it to be complete and
        // to name itself as active.
        List<String> recuperada = NexusArchive.restoreArchive(salida, etiqueta);
        assertTrue(recuperada.containsAll(List.of("STATUS|OK", "PLACED|9", "OPTRON_NEXUS_ACTIVE|" + etiqueta, "OPTRON_ANALYSIS_STATUS|OK")));
    }

    @Test
    void pedidoInvalido() {
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> resolver("OPTRON_ENGINE=OTRO"));
        assertEquals("Motor 2D desconocido: OTRO", e.getMessage());
        // A compaction flag of 2 is rejected, and so is a piece of zero width.
        assertThrows(IllegalArgumentException.class, () -> resolver("OPTRON_FINAL_COMPACT=2"));
        assertThrows(IllegalArgumentException.class, () -> resolver("P|0.0|400.0|1|1|D"));
    }
}
