/*
 * Reads a one-dimensional cutting request, then packs every requested piece into bars of the given
 * formats over several independent attempts. Each attempt runs on the shared executor. solve
 * parses the text lines into formats and pieces and submits one pack job per seed. It collects the
 * results in submission order and keeps the plan that better prefers. It then writes that plan as
 * pipe-separated output lines. Cancellation is checked between jobs and inside each job, and the
 * listener receives progress after every collected attempt.
 */
package app.lineal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.function.BooleanSupplier;

import optron.OptronExecutor;
import optron.OptronProgressListener;

/** Motor Optron 1D: corta las piezas de las barras usando la menor cantidad de barras. */
public final class OptronSolver1D {
    private OptronSolver1D() {}

    /**
     * count is the number of physical bars of this format; pack never opens more bars of a format
     * than this.
     */
    private static final class Stock {
        final String code; final double length; final int count;
        Stock(String code, double length, int count) { this.code = code; this.length = length; this.count = count; }
    }
    private static final class Piece {
        final double length; final String angleStart, angleEnd, id;
        Piece(double length, String angleStart, String angleEnd, String id) {
            this.length = length; this.angleStart = angleStart; this.angleEnd = angleEnd; this.id = id;
        }
    }
    /**
     * filled is where the last piece ends, counting the saw kerfs between pieces; stock can be
     * replaced after packing by a shorter format that still holds filled.
     */
    private static final class Bar {
        Stock stock; double filled; final List<Piece> pieces = new ArrayList<>();
        Bar(Stock stock) { this.stock = stock; }
        /**
         * No kerf comes before the first piece: with saw 3, an empty bar gives 0, and a bar filled
         * to 500 gives 503 as the next start.
         */
        double next(double saw) { return pieces.isEmpty() ? 0 : filled + saw; }
    }
    /**
     * material sums the lengths of the chosen bar formats and used sums the piece lengths, so used
     * / material is the yield sent to the listener.
     */
    private static final class Plan {
        final List<Bar> bars = new ArrayList<>(); final List<Piece> missing = new ArrayList<>();
        double material, used; int cuts, layouts;
    }

    public static List<String> solveTimed(List<String> request, BooleanSupplier cancelled, int attempts,
                                          int workers, OptronProgressListener listener) {
        long started = System.nanoTime();
        // Attempts and workers below 1 are raised to 1, so at least one plan is always built; the
        // elapsed milliseconds are appended after the result lines.
        List<String> lines = solve(request, cancelled, Math.max(1, attempts), Math.max(1, workers), listener, started);
        lines.add("OPTRON_OPTIMIZATION_MS|" + ((System.nanoTime() - started) / 1_000_000L));
        return lines;
    }

    private static List<String> solve(List<String> request, BooleanSupplier cancelled, int attempts, int workers,
                                      OptronProgressListener listener, long started) {
        String mode = ""; double saw = 0; boolean layoutMin = false;
        List<Stock> stocks = new ArrayList<>(); List<Piece> pieces = new ArrayList<>();
        for (String line : request) {
            // The limit -1 keeps trailing empty fields, so a piece line ending in an empty id
            // still has index 5.
            String[] p = line.split("\\|", -1);
            // Any parse error, missing field or value rejected by atLeast becomes one
            // IllegalArgumentException that quotes the whole line.
            try {
                // STOCK fields: 1 is the code, 2 the length (must be above zero) and 4 the bar
                // count (at least 1); field 3 is not read.
                if (line.startsWith("STOCK|")) stocks.add(new Stock(p[1], atLeast(Double.parseDouble(p[2]), Double.MIN_VALUE), (int) atLeast(Integer.parseInt(p[4]), 1)));
                else if (line.startsWith("P|")) {
                    // Both angles must parse as numbers, but they are stored and written back as
                    // the original text.
                    double length = atLeast(Double.parseDouble(p[1]), Double.MIN_VALUE); Double.parseDouble(p[3]); Double.parseDouble(p[4]);
                    // One Piece object is added per unit of quantity, so a line with quantity 3
                    // yields three entries with the same id.
                    for (int i = (int) atLeast(Integer.parseInt(p[2]), 1); i > 0; i--) pieces.add(new Piece(length, p[3], p[4], p[5]));
                }
                else if (line.startsWith("SAW=")) saw = atLeast(Double.parseDouble(line.substring(4)), 0);
                else if (line.startsWith("MODE=")) mode = line.substring(5);
                else if (line.startsWith("LAYOUT_MIN=")) layoutMin = "1".equals(line.substring(11));
            } catch (RuntimeException e) { throw new IllegalArgumentException("Línea inválida en la solicitud 1D: " + line); }
        }
        // MODE=1D must be present, and there must be at least one format and one piece.
        if (!"1D".equals(mode) || stocks.isEmpty() || pieces.isEmpty())
            throw new IllegalArgumentException("Solicitud 1D inválida: se requieren MODE=1D, barras y piezas.");
        double longest = 0;
        for (Stock stock : stocks) longest = Math.max(longest, stock.length);
        // A piece longer than every format could never be placed, so the request fails before any
        // attempt runs; 1e-9 absorbs rounding.
        for (Piece piece : pieces) if (piece.length > longest + 1e-9)
            throw new IllegalStateException("La pieza " + piece.id + " (" + piece.length + " mm) no cabe en ninguna barra.");
        double kerf = saw; int total = pieces.size();
        Plan best = null; int done = 0;
        // No more threads are created than there are attempts.
        ExecutorService executor = new OptronExecutor(Math.min(workers, attempts), listener);
        try {
            List<Future<Plan>> jobs = new ArrayList<>();
            // Seed 0 keeps the plain decreasing-length order; every other seed perturbs it
            // differently.
            for (int i = 0; i < attempts; i++) { int seed = i; jobs.add(executor.submit(() -> pack(pieces, stocks, kerf, seed, cancelled))); }
            for (Future<Plan> job : jobs) {
                checkCancelled(cancelled);
                Plan plan;
                // Results are read in submission order, so an earlier attempt wins any full tie in
                // better.
                try { plan = job.get(); }
                catch (InterruptedException e) { Thread.currentThread().interrupt(); throw new CancellationException(); }
                catch (ExecutionException e) { throw e.getCause() instanceof RuntimeException r ? r : new IllegalStateException(e.getCause()); }
                if (better(plan, best, layoutMin)) best = plan;
                done++;
                if (listener == null) continue;
                // Progress stays below 100% (0.99 × done / attempts) and always describes the best
                // plan so far, not the latest one.
                listener.update(.99 * done / attempts, "Optron 1D: cortando barras", total - best.missing.size(), total,
                        best.bars.size(), best.material > 0 ? 100 * best.used / best.material : 0, best.cuts, true);
                listener.attempts(done, attempts, "Optron 1D", Math.min(workers, attempts));
                // best is already set here, so stopping early still leaves a plan to write out.
                if (listener.stopAfterBest()) break;
            }
        } finally { executor.shutdownNow(); }
        checkCancelled(cancelled);
        double stockW = 0;
        // STOCK_W is the longest format actually used, not the longest one offered.
        for (Bar bar : best.bars) stockW = Math.max(stockW, bar.stock.length);
        List<String> out = new ArrayList<>(List.of("MODE|1D", "STATUS|OK",
                "MESSAGE|Optron 1D: " + (total - best.missing.size()) + " de " + total + " piezas en " + best.bars.size() + " barras",
                "SAW|" + kerf, "STOCK_W|" + stockW, "STOCK_H|0", "REQUESTED|" + total,
                "PLACED|" + (total - best.missing.size()), "USED|" + best.bars.size()));
        for (int b = 0; b < best.bars.size(); b++) out.add("STOCK_INFO|" + b + "|" + best.bars.get(b).stock.length + "|0|" + best.bars.get(b).stock.code + "|0");
        int n = 0;
        for (int b = 0; b < best.bars.size(); b++) {
            double x = 0;
            for (Piece piece : best.bars.get(b).pieces) {
                out.add("PART1D|" + n++ + "|" + b + "|" + piece.length + "|" + piece.angleStart + "|" + piece.angleEnd + "|" + x + "|0|" + piece.id);
                // Each start position adds the previous length plus one kerf: pieces 500 and 300
                // with kerf 3 start at 0 and 503.
                x += piece.length + kerf;
            }
        }
        for (Piece piece : best.missing) out.add("PART_MISSING|" + piece.id + "|" + piece.length);
        out.add("TIME|" + String.format(Locale.ROOT, "%.3f", (System.nanoTime() - started) / 1e9));
        out.add("CUTS_COUNT|" + best.cuts);
        out.add("LAYOUTS|" + best.layouts);
        return out;
    }

    /** Un intento: orden decreciente (perturbado según la semilla), mejor ajuste y barras reasignadas al formato más corto. */
    private static Plan pack(List<Piece> pieces, List<Stock> stocks, double saw, int seed, BooleanSupplier cancelled) {
        // Seeding with the attempt number makes each attempt reproducible.
        Random random = new Random(seed);
        List<Piece> order = new ArrayList<>(pieces);
        order.sort(Comparator.comparingDouble((Piece p) -> -p.length));
        // From seed 1 upward, each position has a one-in-three chance of swapping with a piece 1
        // to 4 places later, clamped to the last index.
        for (int i = 0; seed > 0 && i + 1 < order.size(); i++)
            if (random.nextInt(3) == 0) Collections.swap(order, i, Math.min(order.size() - 1, i + 1 + random.nextInt(4)));
        // left tracks how many bars of each format are still free during this attempt.
        int[] left = new int[stocks.size()];
        for (int s = 0; s < left.length; s++) left[s] = stocks.get(s).count;
        Plan plan = new Plan();
        for (Piece piece : order) {
            checkCancelled(cancelled);
            Bar target = null;
            // Best fit: the piece goes into the open bar that would keep the least room after it,
            // among those where it still fits.
            for (Bar bar : plan.bars) {
                double room = bar.stock.length - bar.next(saw);
                if (room + 1e-9 >= piece.length && (target == null || room < target.stock.length - target.next(saw))) target = bar;
            }
            if (target == null) {
                int pick = -1;
                // With no open bar fitting, a new bar is opened from the longest format that still
                // has stock and can hold the piece.
                for (int s = 0; s < left.length; s++)
                    if (left[s] > 0 && stocks.get(s).length + 1e-9 >= piece.length && (pick < 0 || stocks.get(s).length > stocks.get(pick).length)) pick = s;
                // When every fitting format is used up, the piece is reported as missing and
                // packing continues with the rest.
                if (pick < 0) { plan.missing.add(piece); continue; }
                left[pick]--; target = new Bar(stocks.get(pick)); plan.bars.add(target);
            }
            target.filled = target.next(saw) + piece.length; target.pieces.add(piece);
        }
        // Fullest bars go first, so each can take the shortest format that still fits. A fit
        // always remains, because the first pass found one format per bar and a fuller bar can
        // only use formats a less full bar could also use.
        plan.bars.sort(Comparator.comparingDouble((Bar b) -> -b.filled));
        for (int s = 0; s < left.length; s++) left[s] = stocks.get(s).count;
        Set<String> layouts = new HashSet<>();
        for (Bar bar : plan.bars) {
            int pick = -1;
            for (int s = 0; s < left.length; s++)
                if (left[s] > 0 && stocks.get(s).length + 1e-9 >= bar.filled && (pick < 0 || stocks.get(s).length < stocks.get(pick).length)) pick = s;
            left[pick]--; bar.stock = stocks.get(pick);
            bar.pieces.sort(Comparator.comparingDouble((Piece p) -> -p.length));
            StringBuilder key = new StringBuilder(bar.stock.code);
            // The key joins the format code with the pieces' lengths and angles in descending
            // length order, so identical bars count as one layout.
            for (Piece piece : bar.pieces) { key.append('|').append(piece.length).append('/').append(piece.angleStart).append('/').append(piece.angleEnd); plan.used += piece.length; }
            layouts.add(key.toString());
            plan.material += bar.stock.length;
            // A bar filled to its full length needs no final cut: a 6000 bar with 3000 and 2997
            // and saw 3 reaches 6000 and counts 1 cut, not 2.
            plan.cuts += bar.pieces.size() - (bar.filled + 1e-9 >= bar.stock.length ? 1 : 0);
        }
        plan.layouts = layouts.size();
        return plan;
    }

    /**
     * Plans are ranked by fewer missing pieces, then fewer bars, then fewer layouts if
     * LAYOUT_MIN=1, then less material, then fewer layouts; full ties return false.
     */
    private static boolean better(Plan a, Plan b, boolean layoutMin) {
        if (b == null) return true;
        if (a.missing.size() != b.missing.size()) return a.missing.size() < b.missing.size();
        if (a.bars.size() != b.bars.size()) return a.bars.size() < b.bars.size();
        if (layoutMin && a.layouts != b.layouts) return a.layouts < b.layouts;
        if (Math.abs(a.material - b.material) > 1e-9) return a.material < b.material;
        return a.layouts < b.layouts;
    }

    private static double atLeast(double value, double min) {
        // Written as a negation so that NaN, which fails every comparison, is rejected too; solve
        // turns the exception into IllegalArgumentException.
        if (!(value >= min)) throw new NumberFormatException();
        return value;
    }

    private static void checkCancelled(BooleanSupplier cancelled) {
        // Called between collected jobs and before each piece inside pack, so a cancelled run
        // stops within one piece.
        if (cancelled.getAsBoolean()) throw new CancellationException("Optimización 1D cancelada");
    }
}
