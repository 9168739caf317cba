/*
 * Checks the 1D solver's keyed output lines. The cases are kerf-respecting placement on bars,
 * labels and angles passed through, progress callbacks with early stop, a piece longer than every
 * bar, exhausted stock and cancellation.
 */
package app.lineal;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;

import org.junit.jupiter.api.Test;

import optron.OptronProgressListener;

class OptronSolver1DTest {
    /**
     * Six pieces (2 A, 1 B, 3 C) on 6000 and 3000 mm bars, five of each. The label with a slash
     * and the negative angle test that fields pass through untouched.
     */
    static final List<String> PEDIDO = List.of("MODE=1D", "SAW=3.0", "STOCK|F00001|6000.0|0|5|0", "STOCK|F00002|3000.0|0|5|0",
            "LAYOUT_MIN=0", "ROTATION_MIN=0", "P|2500.0|2|45.0|-30.0|ped/A", "P|4000.0|1|0.0|0.0|B", "P|1200.0|3|90.0|45.0|C");

    /**
     * Matching on key plus "|" keeps a key such as STOCK from also matching STOCK_INFO.
     */
    static List<String> fields(List<String> out, String key) {
        List<String> r = new ArrayList<>();
        for (String l : out) if (l.startsWith(key + "|")) r.add(l);
        return r;
    }

    @Test
    void cortaLasPiezasConKerfDentroDeCadaBarra() {
        List<int[]> avance = new ArrayList<>();
        OptronProgressListener listener = new OptronProgressListener() {
            @Override public void update(double f, String m, int placed, int total, int bars, double u, int cuts, boolean best) { avance.add(new int[]{placed, bars}); }
            @Override public void attempts(int done, int total, String phase, int workers) { }
            @Override public void activeWorkers(int active) { }
            // Stops after the second progress update, which is why exactly two updates are
            // expected and the second already shows 6 pieces on 3 bars.
            @Override public boolean stopAfterBest() { return avance.size() >= 2; }
        };
        List<String> out = OptronSolver1D.solveTimed(PEDIDO, () -> false, 6, 2, listener);
        // The appended line makes OPTRON_OPTIMIZATION_MS the solver's own last line, checked below
        // through size() - 2.
        out.add("CARPETA_RESULTADOS|x");
        assertEquals(List.of("MODE|1D", "STATUS|OK"), out.subList(0, 2));
        assertTrue(out.get(2).startsWith("MESSAGE|Optron"));
        assertTrue(out.containsAll(List.of("SAW|3.0", "STOCK_W|6000.0", "STOCK_H|0", "REQUESTED|6", "PLACED|6", "USED|3", "CUTS_COUNT|6", "LAYOUTS|3")));
        assertEquals(2, avance.size());
        assertArrayEquals(new int[]{6, 3}, avance.get(1));
        Map<Integer, Double> barras = new HashMap<>();
        for (String l : fields(out, "STOCK_INFO")) { String[] p = l.split("\\|", -1); barras.put(Integer.parseInt(p[1]), Double.parseDouble(p[2])); }
        // Bars 0 and 1 are the 6000 mm format and bar 2 is the 3000 mm one.
        assertEquals(Map.of(0, 6000.0, 1, 6000.0, 2, 3000.0), barras);
        Map<String, Integer> ids = new HashMap<>(); Map<Integer, Double> fin = new HashMap<>();
        for (String l : fields(out, "PART1D")) {
            String[] p = l.split("\\|", -1);
            assertEquals(9, p.length);
            int b = Integer.parseInt(p[2]); double x = Double.parseDouble(p[6]), len = Double.parseDouble(p[3]);
            // Within a bar each piece must start at least 3 mm after the previous one ends. The
            // -3.0 default lets the first piece start at 0, and the piece must end inside the bar
            // length.
            assertTrue(x >= fin.getOrDefault(b, -3.0) + 3.0 && x + len <= barras.get(b), l);
            // Groups pieces by label and both angles, so a dropped or swapped angle shows up in
            // the counts.
            fin.put(b, x + len); ids.merge(p[8] + "/" + p[4] + "/" + p[5], 1, Integer::sum);
        }
        assertEquals(Map.of("ped/A/45.0/-30.0", 2, "B/0.0/0.0", 1, "C/90.0/45.0", 3), ids);
        assertTrue(out.get(out.size() - 2).startsWith("OPTRON_OPTIMIZATION_MS|"));
    }

    @Test
    void piezaMasLargaQueTodasLasBarras() {
        IllegalStateException e = assertThrows(IllegalStateException.class, () -> OptronSolver1D.solveTimed(
                List.of("MODE=1D", "SAW=3.0", "STOCK|F00001|3000.0|0|2|0", "P|3500.0|1|0.0|0.0|X"), () -> false, 1, 1, null));
        // 3500 mm exceeds the only 3000 mm bar.
        assertEquals("La pieza X (3500.0 mm) no cabe en ninguna barra.", e.getMessage());
    }

    @Test
    void barrasAgotadasDejanPiezasFaltantes() {
        // One 3000 mm bar holds one 2000 mm piece (2000 + 3 + 2000 > 3000), so the second is
        // reported missing.
        List<String> out = OptronSolver1D.solveTimed(List.of("MODE=1D", "SAW=3.0", "STOCK|F00001|3000.0|0|1|0",
                "P|2000.0|2|0.0|0.0|X"), () -> false, 2, 1, null);
        assertTrue(out.containsAll(List.of("REQUESTED|2", "PLACED|1", "USED|1", "PART_MISSING|X|2000.0")));
        assertEquals(1, fields(out, "PART1D").size());
    }

    @Test
    void cancelacion() {
        // The cancel check returns true from the start, so the solver must throw rather than
        // return partial output.
        assertThrows(CancellationException.class, () -> OptronSolver1D.solveTimed(PEDIDO, () -> true, 2, 1, null));
    }
}
