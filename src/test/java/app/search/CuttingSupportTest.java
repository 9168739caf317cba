/*
 * Drives CuttingSupport directly: buildInstance searches a layout from the request lines, and
 * render turns it into keyed output lines. The tests parse those lines to check trims and kerf,
 * counts, cut direction, minimum waste, maximum cut level, missing pieces, stock limits and
 * cancellation. One test also cross-checks the output with CuttingAnalysis and shows
 * validateLayout rejecting a moved placement.
 */
package app.search;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

import app.bounds.CuttingAnalysis;
import app.bounds.CuttingProblem;
import app.bounds.SheetBounds;
import optron.OptronProgressListener;

class CuttingSupportTest {
    /**
     * Extras are appended after the base lines. The tests rely on a later duplicate key replacing
     * the earlier one, as WASTE_SIZE_MIN=20.0 does in the waste test.
     */
    static List<String> pedido(String... extra) {
        List<String> lines = new ArrayList<>(List.of("MODE=2D", "SAW=0.0", "WASTE_SIZE_MIN=0.0", "REMNANT_ENABLE=1",
                "REMNANT_MIN_WIDTH=100.0", "REMNANT_MIN_LENGTH=200.0", "REMNANT_MIN_AREA_M2=0.0"));
        lines.addAll(List.of(extra));
        return lines;
    }

    /**
     * Searches with 2 and 2 and no listener, then renders with fixed version strings and the
     * INTERCAMBIO engine label.
     */
    static List<String> resolver(List<String> pedido) {
        CuttingSupport.CuttingProblem p = CuttingSupport.buildInstance(pedido, () -> false, 2, 2, null);
        return CuttingSupport.render(p, () -> false, null, "0.5.9", "INTERCAMBIO", "0.5.9", List.of());
    }

    static List<String[]> campos(List<String> out, String key) {
        List<String[]> r = new ArrayList<>();
        // The -1 limit keeps trailing empty fields, so field indexes stay stable.
        for (String l : out) if (l.startsWith(key + "|")) r.add(l.split("\\|", -1));
        return r;
    }

    static double n(String s) { return Double.parseDouble(s); }

    @Test
    void intercambioColocaCadaPiezaDentroDelAreaUtilConKerf() {
        List<String> pedido = pedido("SAW=4.0", "TRIM_LEFT=10.0", "TRIM_RIGHT=10.0", "TRIM_TOP=5.0", "TRIM_BOTTOM=5.0",
                "WASTE_SIZE_MIN=20.0", "STOCK|F1|1220.0|2440.0|2|0", "STOCK|F2|600.0|1000.0|3|0",
                "P|600.0|400.0|3|1|A", "P|300.0|500.0|2|0|B", "P|1000.0|250.0|2|1|C");
        List<String> out = resolver(pedido);
        assertEquals(List.of("STATUS|OK", "MODE|2D"), out.subList(0, 2));
        assertTrue(out.get(2).startsWith("MESSAGE|Optron"));
        assertTrue(out.containsAll(List.of("REQUESTED|7", "PLACED|7", "OPTRON_GUILLOTINE_VALIDATED|1", "OPTRON_HEAD_VIOLATIONS|0", "SAW|4.0")));
        List<String[]> piezas = campos(out, "PART2D"), hojas = campos(out, "STOCK_INFO");
        assertEquals(7, piezas.size());
        // The USED count must match the number of STOCK_INFO sheets.
        assertEquals("USED|" + hojas.size(), campos(out, "USED").get(0)[0] + "|" + campos(out, "USED").get(0)[1]);
        assertTrue(out.contains("CUTS_COUNT|" + campos(out, "CUT").size()));
        assertTrue(out.contains("REMNANTS_COUNT|" + campos(out, "REMNANT").size()));
        // Each sheet used gets four TRIM lines.
        assertEquals(4 * hojas.size(), campos(out, "TRIM").size());
        Set<Integer> usadas = new HashSet<>();
        for (int i = 0; i < piezas.size(); i++) {
            String[] p = piezas.get(i);
            int hoja = Integer.parseInt(p[2]);
            usadas.add(hoja);
            boolean rot = "1".equals(p[7]);
            // Field 7 marks rotation and field 9 allows it, so a rotated piece must be rotatable.
            assertTrue(!rot || "1".equals(p[9]), "solo giran las piezas que lo permiten");
            // A rotated piece swaps its width and height on the sheet.
            double x = n(p[5]), y = n(p[6]), w = rot ? n(p[4]) : n(p[3]), h = rot ? n(p[3]) : n(p[4]);
            double ancho = n(hojas.get(hoja)[2]), largo = n(hojas.get(hoja)[3]);
            // Each piece must lie within the sheet minus the 10 mm side trims and the 5 mm top and
            // bottom trims.
            assertTrue(x >= 10 && y >= 5 && x + w <= ancho - 10 && y + h <= largo - 5, "dentro del área útil");
            for (int j = i + 1; j < piezas.size(); j++) {
                String[] q = piezas.get(j);
                boolean qr = "1".equals(q[7]);
                double qx = n(q[5]), qy = n(q[6]), qw = qr ? n(q[4]) : n(q[3]), qh = qr ? n(q[3]) : n(q[4]);
                // Two pieces on the same sheet must be at least 4 mm apart along one axis.
                assertTrue(!q[2].equals(p[2]) || x + w + 4 <= qx || qx + qw + 4 <= x || y + h + 4 <= qy || qy + qh + 4 <= y, "kerf entre piezas");
            }
        }
        // Every listed sheet carries at least one piece.
        assertEquals(hojas.size(), usadas.size());
        // Rebuilds the same pieces for the bounds model: 3 rotatable 600×400, 2 fixed 300×500 and
        // 2 rotatable 1000×250.
        List<SheetBounds.Piece> ps = new ArrayList<>();
        for (int i = 0; i < 3; i++) ps.add(new SheetBounds.Piece(600, 400, true));
        for (int i = 0; i < 2; i++) { ps.add(new SheetBounds.Piece(300, 500, false)); ps.add(new SheetBounds.Piece(1000, 250, true)); }
        CuttingProblem modelo = new CuttingProblem("Vidrio", "M1", 1220, 4, 20, 10, 10, 5, 5, true, false, "AUTO", false,
                Integer.MAX_VALUE, false, 4, 0, 0, false, false, ps, List.of(new CuttingProblem.StockItem("F1", 1220, 2440, 2),
                new CuttingProblem.StockItem("F2", 600, 1000, 3)));
        List<String> analizado = CuttingAnalysis.analyzeArchives(modelo, CuttingAnalysis.analyze(modelo, () -> false), out, 0, 0, () -> false);
        // Checking the rendered output against the model must find no waste violations and a sheet
        // count equal to the lower bound.
        assertTrue(analizado.containsAll(List.of("OPTRON_ANALYSIS_STATUS|OK", "OPTRON_WASTE_VIOLATIONS|0", "OPTRON_LB_STATUS|OPTIMAL_SHEET_COUNT")));
        CuttingSupport.CuttingProblem p = CuttingSupport.buildInstance(pedido, () -> false, 1, 1, null);
        CuttingSupport.Sheet hoja = p.layout.sheets.get(0);
        CuttingSupport.Placement c = hoja.assignments.get(0);
        // Moving the first placement 1 mm along x must break the layout's rules.
        hoja.assignments.set(0, new CuttingSupport.Placement(c.demand, new CuttingSupport.Arc(c.arc.x + 1, c.arc.y, c.arc.width, c.arc.height, 0), c.rotated));
        // The 7 is the expected piece count for the layout being validated.
        assertThrows(IllegalStateException.class, () -> CuttingSupport.validateLayout(p.layout, p.stocks, 7, p.options, () -> false));
    }

    @Test
    void nivelMaximoDeCorteObligaAUsarMasPlanchas() {
        List<String> pedido = pedido("STOCK|F1|1000.0|1000.0|4|0", "P|300.0|300.0|4|0|A");
        // Four 300×300 pieces fit on one 1000×1000 sheet.
        assertTrue(resolver(pedido).contains("USED|1"));
        // With the cut level limited to 2, the test expects one piece per sheet, so four sheets.
        pedido.add("MAX_CUT_LEVEL=2");
        assertTrue(resolver(pedido).containsAll(List.of("PLACED|4", "USED|4")));
    }

    @Test
    void desperdicioMinimoNoDejaTirasAngostas() {
        // Two 990×500 pieces with no saw leave a 10 mm strip on the sheet.
        List<String> pedido = pedido("STOCK|F1|1000.0|1000.0|1|0", "P|990.0|500.0|2|0|A");
        List<String> out = resolver(pedido);
        assertTrue(out.contains("PLACED|2"));
        // Every reported remnant is that 10 mm strip.
        for (String[] r : campos(out, "REMNANT")) assertEquals("10.0", r[3]);
        // A 20 mm waste minimum forbids the 10 mm strip, so neither piece can be placed.
        pedido.add("WASTE_SIZE_MIN=20.0");
        out = resolver(pedido);
        assertTrue(out.containsAll(List.of("PLACED|0", "USED|0")));
        assertEquals(2, campos(out, "PART_MISSING").size());
    }

    @Test
    void primerCorteSigueLaDireccionPedida() {
        for (String dir : List.of("SHORT", "LONG")) {
            List<String> out = resolver(pedido("CUT_DIRECTION=" + dir, "STOCK|F1|1000.0|2000.0|3|0", "P|400.0|300.0|6|1|A"));
            assertTrue(out.contains("PLACED|6"));
            Set<String> vistas = new HashSet<>();
            for (String[] c : campos(out, "CUT"))
                if (vistas.add(c[2])) assertEquals(dir.equals("LONG"), c[3].equals(c[5]), "corte de cabeza " + dir);
        }
    }

    @Test
    void primerCorteProductivoOExcepcion() {
        List<String> out = resolver(pedido("CUT_DIRECTION=SHORT_PRODUCTIVE", "STOCK|F1|1000.0|2000.0|3|0", "P|400.0|300.0|5|1|A"));
        assertTrue(out.containsAll(List.of("PLACED|5", "OPTRON_HEAD_VIOLATIONS|0")));
        String[] cabeza = campos(out, "CUT").get(0);
        // Field 4 of the head cut is compared with piece y positions, so the cut must separate
        // pieces on its sheet.
        double corte = n(cabeza[4]);
        boolean antes = false, despues = false;
        for (String[] p : campos(out, "PART2D")) {
            if (!p[2].equals(cabeza[2])) continue;
            double y = n(p[6]), h = "1".equals(p[7]) ? n(p[3]) : n(p[4]);
            antes |= y + h <= corte;
            despues |= y >= corte;
        }
        // A productive head cut has at least one piece wholly below it and one wholly above it on
        // the same sheet.
        assertTrue(antes && despues);
        IllegalStateException e = assertThrows(IllegalStateException.class,
                () -> resolver(pedido("CUT_DIRECTION=SHORT_PRODUCTIVE", "STOCK|F1|1000.0|2000.0|3|0", "P|400.0|300.0|1|1|A")));
        assertTrue(e.getMessage().startsWith("No se encontró una distribución completa con primer corte productivo"));
    }

    @Test
    void piezaMayorQueTodoFormatoQuedaFaltante() {
        // 1200 mm exceeds 1000 in both orientations, so G is missing while the two A pieces are
        // placed.
        List<String> out = resolver(pedido("STOCK|F1|1000.0|1000.0|2|0", "P|1200.0|300.0|1|1|G", "P|500.0|500.0|2|0|A"));
        assertTrue(out.containsAll(List.of("STATUS|OK", "REQUESTED|3", "PLACED|2", "PART_MISSING|G|1200.0|300.0")));
    }

    @Test
    void formatoAgotadoNoSeExcede() {
        // Two 600×600 pieces need 1200 mm on a 1000 mm sheet, and only one sheet exists.
        List<String> out = resolver(pedido("STOCK|F1|1000.0|1000.0|1|0", "P|600.0|600.0|2|0|A"));
        assertTrue(out.containsAll(List.of("PLACED|1", "USED|1", "PART_MISSING|A|600.0|600.0")));
    }

    @Test
    void cancelacionYUsarMejorResultado() {
        List<String> pedido = pedido("STOCK|F1|1000.0|1000.0|4|0", "P|300.0|300.0|4|0|A");
        // A cancel check that is already true stops the search with an exception.
        assertThrows(CancellationException.class, () -> CuttingSupport.buildInstance(pedido, () -> true, 2, 1, null));
        AtomicInteger hechos = new AtomicInteger();
        OptronProgressListener listener = new OptronProgressListener() {
            @Override public void update(double f, String m, int placed, int total, int sheets, double u, int cuts, boolean best) { }
            @Override public void attempts(int done, int total, String phase, int workers) { hechos.set(done); }
            @Override public void activeWorkers(int active) { }
            // Asking to stop after the first best result ends the run early.
            @Override public boolean stopAfterBest() { return true; }
        };
        CuttingSupport.CuttingProblem p = CuttingSupport.buildInstance(pedido, () -> false, 40, 1, listener);
        assertEquals(4, p.layout.placed);
        // Fewer than the 40 requested attempts run, yet all 4 pieces are still placed.
        assertTrue(hechos.get() < 40);
    }
}
