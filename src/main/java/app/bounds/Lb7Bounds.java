/*
 * Computes a whole-sheet count by column generation over guillotine patterns. Stock and pieces are
 * scaled to integer thousandths with the kerf added and grouped into Demand types; reachableSums
 * and buildHalvingPairs then turn each axis into sorted reachable lengths and their split pairs.
 * Each round, solveLp prices the types over the current patterns. The prices are scaled to
 * integers, and solveDual runs a guillotine dynamic program over the size grid, after which
 * tracePattern decodes the best pattern into per-type counts. Each round yields ceil(usage /
 * pattern value), and the largest is kept; the status records why the loop stopped, while
 * cancellation and a 3-second deadline are polled throughout.
 */
package app.bounds;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CancellationException;
import java.util.function.BooleanSupplier;

/** Cota LB7 por generación de columnas sobre patrones de guillotina. */
public final class Lb7Bounds {
    /**
     * elapsedMillis is measured in the constructor from started; widthSums and heightSums stay 0
     * unless the full computation sets them.
     */
    public static final class Lb7Result {
        public final int sheets;
        public final int typeCount;
        public final int rounds;
        public final int patternCount;
        public int widthSums;
        public int heightSums;
        public final long elapsedMillis;
        public final long usage;
        public final int bestPrice;
        public final String status;

        Lb7Result(int sheets, int typeCount, int rounds, int patternCount,
                  long usage, int bestPrice, String status, long started) {
            this.sheets = sheets;
            this.typeCount = typeCount;
            this.rounds = rounds;
            this.patternCount = patternCount;
            this.usage = usage;
            this.bestPrice = bestPrice;
            this.status = status;
            this.elapsedMillis = (System.nanoTime() - started) / 1_000_000L;
        }
    }

    /**
     * value is the best pattern's worth in scaled price units, and pattern holds how many pieces
     * of each type it uses.
     */
    private static final class DualResult {
        final int value;
        final int[] pattern;

        DualResult(int value, int[] pattern) {
            this.value = value;
            this.pattern = pattern;
        }
    }

    /**
     * count starts at 0 and is raised for every piece, including the first.
     */
    private static final class Demand {
        final int width;
        final int height;
        final boolean rotatable;
        int count;

        Demand(int width, int height, boolean rotatable) {
            this.width = width;
            this.height = height;
            this.rotatable = rotatable;
        }
    }

    private static final int MAX_TYPES = 48;
    private static final int MAX_ROUNDS = 256;
    /**
     * LP prices clamped to the range 0 to 1 become integers from 0 to 10000.
     */
    private static final int PRICE_SCALE = 10_000;
    /**
     * Limits each axis to 1000 reachable sums, so grid indices stay below 1000.
     */
    private static final int MAX_SIZES = 1_000;
    private static final double EPSILON = 0.00001;

    private Lb7Bounds() {
    }

    private static void checkCancelled(BooleanSupplier cancelled) {
        if (Thread.currentThread().isInterrupted()
                || cancelled != null && cancelled.getAsBoolean()) {
            throw new CancellationException("LB7 cancelado");
        }
    }

    /** Símplex sobre la dual: max sum(c_i y_i) con sum_i a_pi y_i <= 1 por patrón. */
    private static double[] solveLp(List<int[]> patterns, List<Demand> demands,
                                    BooleanSupplier cancelled) {
        // Each pattern is a row with a right-hand side of 1, the columns are nt price variables
        // followed by nc slacks and then the right-hand side, and row nc is the objective.
        int nc = patterns.size(); // patrones
        int nt = demands.size(); // tipos = variables de precio
        int nv = nt + nc; // tipos + holguras
        double[][] tableau = new double[nc + 1][nv + 1];
        int[] basis = new int[nc];
        for (int j = 0; j < nc; j++) {
            for (int i = 0; i < nt; i++) {
                tableau[j][i] = patterns.get(j)[i];
            }
            tableau[j][nt + j] = 1.0; // slack
            tableau[j][nv] = 1.0; // b = 1
            basis[j] = nt + j;
        }
        // The objective maximises the sum of count_i * y_i, so the reduced costs start at minus
        // the demand counts.
        for (int i = 0; i < nt; i++) {
            // Coste reducido; negativo = mejora.
            tableau[nc][i] = -demands.get(i).count;
        }

        for (int iter = 0; iter < 2000; iter++) {
            checkCancelled(cancelled);
            int entering = -1;
            // The first column with a negative reduced cost enters; with the ratio-test tie break
            // below on the smaller basic index, this follows Bland's rule against cycling.
            for (int i = 0; i < nv; i++) {
                if (tableau[nc][i] < -1e-9) {
                    entering = i;
                    break;
                }
            }
            if (entering < 0) break;

            int leaving = -1;
            double best = Double.POSITIVE_INFINITY;
            for (int j = 0; j < nc; j++) {
                // Only rows with a positive entry in the entering column bound its increase.
                if (tableau[j][entering] <= 1e-9) continue;
                double ratio = tableau[j][nv] / tableau[j][entering];
                if (ratio < best - 1e-10 || Math.abs(ratio - best) < 1e-10
                        && (leaving < 0 || basis[j] < basis[leaving])) {
                    best = ratio;
                    leaving = j;
                }
            }
            // With no bounding row the loop stops with the current basis.
            if (leaving < 0) break; // defensivo
            double pivot = tableau[leaving][entering];
            // Normalises the pivot row and then removes the entering column from every other row,
            // the objective included.
            for (int i = 0; i <= nv; i++) tableau[leaving][i] /= pivot;
            for (int j = 0; j <= nc; j++) {
                if (j == leaving) continue;
                double factor = tableau[j][entering];
                if (factor == 0.0) continue;
                for (int i = 0; i <= nv; i++) {
                    tableau[j][i] -= factor * tableau[leaving][i];
                }
            }
            basis[leaving] = entering;
        }

        // Each price is read from the right-hand side of the row where it is basic; a nonbasic
        // price stays 0.
        double[] prices = new double[nt];
        for (int j = 0; j < nc; j++) {
            if (basis[j] < nt) {
                prices[basis[j]] = Math.max(0.0,
                        Math.min(1.0, tableau[j][nv]));
            }
        }
        return prices;
    }

    private static void checkDeadline(long started) {
        // 3 seconds after evaluate started, the LimitExceededException thrown here is caught in
        // evaluate and turned into a status.
        if (System.nanoTime() - started > 3_000_000_000L) {
            throw new LimitExceededException();
        }
    }

    private static final class LimitExceededException
            extends RuntimeException {
    }

    /**
     * Lists, in ascending order, every sum of sizes (repeats allowed) up to limit; each sum is
     * queued once, because TreeSet.add returns false on duplicates. Example: sizes {300, 500} and
     * limit 1000 give 0, 300, 500, 600, 800, 900, 1000.
     */
    private static int[] reachableSums(Set<Integer> sizes, int limit,
                                       BooleanSupplier cancelled,
                                       long started) {
        TreeSet<Integer> sums = new TreeSet<Integer>();
        PriorityQueue<Integer> queue = new PriorityQueue<Integer>();
        sums.add(0);
        queue.add(0);
        while (!queue.isEmpty()) {
            checkCancelled(cancelled);
            checkDeadline(started);
            int current = queue.remove();
            for (int size : sizes) {
                if (size <= limit - current && sums.add(current + size)) {
                    // More than 1000 distinct sums abort with LimitExceededException.
                    if (sums.size() > MAX_SIZES) {
                        throw new LimitExceededException();
                    }
                    queue.add(current + size);
                }
            }
        }
        int[] result = new int[sums.size()];
        int i = 0;
        for (int value : sums) result[i++] = value;
        return result;
    }

    private static int lowerIndex(int[] values, int limit) {
        // Returns the index of the largest value <= limit: for [0, 300, 500, 600] and limit 550,
        // binarySearch gives -4, and -(-4) - 2 = 2, which is 500.
        int index = Arrays.binarySearch(values, limit);
        return index >= 0 ? index : -index - 2;
    }

    /**
     * For each size index, lists pairs (i, j) where sizes[i] is at most half the size and j is the
     * largest reachable remainder; only halves are listed, since the other order gives the same
     * split. For [0, 300, 500, 600, 800, 900, 1000], index 6 yields pairs (1, 3) and (2, 2).
     * result[0] stays null and is never read.
     */
    private static int[][] buildHalvingPairs(int[] sizes) {
        int[][] result = new int[sizes.length][];
        for (int size = 1; size < sizes.length; size++) {
            int count = 0;
            while (count + 1 < size && sizes[count + 1] <= sizes[size] / 2) {
                count++;
            }
            int[] pairs = new int[count * 2];
            for (int i = 1; i <= count; i++) {
                pairs[i * 2 - 2] = i;
                pairs[i * 2 - 1] = lowerIndex(sizes, sizes[size] - sizes[i]);
            }
            result[size] = pairs;
        }
        return result;
    }

    private static DualResult solveDual(List<Demand> demands, int[] prices,
                                        int[] widthSizes, int[] heightSizes,
                                        int[][] widthPairs,
                                        int[][] heightPairs, BooleanSupplier cancelled,
                                        long started) {
        int maxW = widthSizes.length - 1;
        int maxH = heightSizes.length - 1;
        // Cells are indexed by positions in widthSizes and heightSizes; row and column 0 stand for
        // zero length and keep the value 0.
        int[][] value = new int[maxW + 1][maxH + 1];
        int[][] origin = new int[maxW + 1][maxH + 1];
        int[][] split = new int[maxW + 1][maxH + 1];

        for (int id = 0; id < demands.size(); id++) {
            Demand demand = demands.get(id);
            for (int rotate = 0; rotate < (demand.rotatable ? 2 : 1);
                 rotate++) {
                int width = Arrays.binarySearch(widthSizes,
                        rotate == 0 ? demand.width : demand.height);
                int height = Arrays.binarySearch(heightSizes,
                        rotate == 0 ? demand.height : demand.width);
                // binarySearch is positive only for an exact reachable size other than 0; origin
                // keeps id + 1, so 0 means no piece placed directly.
                if (width > 0 && height > 0 && prices[id] > value[width][height]) {
                    value[width][height] = prices[id];
                    origin[width][height] = id + 1;
                }
            }
        }

        // Indices rise, so every smaller cell is final before it is read; because each comparison
        // is strict, earlier options win ties.
        for (int width = 1; width <= maxW; width++) {
            checkCancelled(cancelled);
            checkDeadline(started);
            for (int height = 1; height <= maxH; height++) {
                int bestValue = value[width][height];
                int bestOrigin = origin[width][height];
                int bestSplit = 0;
                if (value[width - 1][height] > bestValue) {
                    bestValue = value[width - 1][height];
                    bestOrigin = -1;
                }
                if (value[width][height - 1] > bestValue) {
                    bestValue = value[width][height - 1];
                    bestOrigin = -2;
                }
                for (int i = 0; i < widthPairs[width].length; i += 2) {
                    int left = widthPairs[width][i];
                    int right = widthPairs[width][i + 1];
                    // A cut across the width places two cells of the same height side by side, and
                    // their values add up.
                    int current = value[left][height] + value[right][height];
                    if (current > bestValue) {
                        bestValue = current;
                        // Corte en ancho: el origen se codifica como -1000 - izquierda.
                        bestOrigin = -1000 - left;
                        bestSplit = right;
                    }
                }
                for (int i = 0; i < heightPairs[height].length; i += 2) {
                    int bottom = heightPairs[height][i];
                    int top = heightPairs[height][i + 1];
                    int current = value[width][bottom] + value[width][top];
                    if (current > bestValue) {
                        bestValue = current;
                        // left and bottom are at least 1 and below 1000, so width cuts fall in
                        // -1001 to -1998 and height cuts below -2000, and tracePattern can tell
                        // them apart.
                        bestOrigin = -2000 - bottom;
                        bestSplit = top;
                    }
                }
                value[width][height] = bestValue;
                origin[width][height] = bestOrigin;
                split[width][height] = bestSplit;
            }
        }

        int[] pattern = new int[demands.size()];
        // Decoding starts at the full-stock cell, the same cell whose value is returned.
        tracePattern(origin, split, maxW, maxH, pattern);
        return new DualResult(value[maxW][maxH], pattern);
    }

    private static void tracePattern(int[][] origin, int[][] split,
                                     int width, int height, int[] pattern) {
        // A zero-length side holds no pieces.
        if (width == 0 || height == 0) return;
        int trace = origin[width][height];
        if (trace > 0) {
            pattern[trace - 1]++;
        } else if (trace == -1) {
            tracePattern(origin, split, width - 1, height, pattern);
        } else if (trace == -2) {
            tracePattern(origin, split, width, height - 1, pattern);
        } else if (trace < -2000) {
            int source = -trace - 2000;
            tracePattern(origin, split, width, source, pattern);
            tracePattern(origin, split, width, split[width][height], pattern);
        } else if (trace < -1000) {
            int source = -trace - 1000;
            tracePattern(origin, split, source, height, pattern);
            tracePattern(origin, split, split[width][height], height, pattern);
        }
    }

    public static Lb7Result evaluate(CuttingProblem problem,
                                     BooleanSupplier cancelled) {
        long started = System.nanoTime();
        // Mayor dimensión útil entre los stocks, por eje, con el kerf añadido.
        double lengthL = 0.0;
        double widthL = 0.0;
        // The kerf less EPSILON, never negative, is added to the usable stock size and to each
        // piece, so each piece carries one kerf.
        double extraKerf = Math.max(0.0, problem.kerf - EPSILON);
        for (CuttingProblem.StockItem stock : problem.stockItems) {
            if (stock.count <= 0) continue;
            // lengthL comes from the stock width less the left and right margins, and widthL from
            // the stock length less the top and bottom margins, using stock with a positive count.
            lengthL = Math.max(lengthL, stock.width - problem.marginLeft
                    - problem.marginRight + extraKerf + EPSILON);
            widthL = Math.max(widthL, stock.length - problem.marginTop
                    - problem.marginBottom + extraKerf + EPSILON);
        }
        if (lengthL <= 0.0 || widthL <= 0.0
                || !Double.isFinite(lengthL) || !Double.isFinite(widthL)) {
            return new Lb7Result(0, 0, 0, 0, 0L, 0,
                    "SKIPPED_FORMAT", started);
        }
        // Escala a milésimas de unidad.
        double scaleUnit = 0.001;
        // Keeps the scaled sizes inside int range before the casts below.
        if (Math.max(lengthL, widthL) / scaleUnit >= Integer.MAX_VALUE - 1.0) {
            return new Lb7Result(0, 0, 0, 0, 0L, 0,
                    "SKIPPED_FORMAT", started);
        }
        // Stock sizes round up, while pieces round down after EPSILON is taken off; a piece of 100
        // with a kerf of 3 scales to about 102999.
        int lengthUnits = (int) Math.ceil(lengthL / scaleUnit);
        int widthUnits = (int) Math.ceil(widthL / scaleUnit);

        Map<String, Demand> byType = new LinkedHashMap<String, Demand>();
        for (SheetBounds.Piece piece : problem.pieces) {
            checkCancelled(cancelled);
            int width = (int) Math.floor(Math.max(0.0,
                    piece.width + extraKerf - EPSILON) / scaleUnit);
            int height = (int) Math.floor(Math.max(0.0,
                    piece.height + extraKerf - EPSILON) / scaleUnit);
            // A single piece that scales to zero in either direction stops the whole evaluation;
            // the type count reported is the number merged so far.
            if (width <= 0 || height <= 0) {
                return new Lb7Result(0, byType.size(), 0, 0, 0L, 0,
                        "SKIPPED_SMALL_PIECE", started);
            }
            // Rotatable pieces are stored with width <= height, so 200x100 and 100x200 share a
            // type.
            if (piece.rotatable && width > height) {
                int swap = width;
                width = height;
                height = swap;
            }
            // Orientación canónica: width <= height.
            String key = width + ":" + height + ":" + piece.rotatable;
            Demand demand = byType.get(key);
            if (demand == null) {
                demand = new Demand(width, height, piece.rotatable);
                byType.put(key, demand);
            }
            demand.count++;
        }
        List<Demand> demands = new ArrayList<Demand>(byType.values());
        int nt = demands.size();
        if (nt == 0 || nt > MAX_TYPES) {
            return new Lb7Result(0, nt, 0, 0, 0L, 0, "SKIPPED_TYPES", started);
        }

        Set<Integer> widthSet = new TreeSet<Integer>();
        Set<Integer> heightSet = new TreeSet<Integer>();
        double minPieceArea = Double.POSITIVE_INFINITY;
        for (Demand demand : demands) {
            widthSet.add(demand.width);
            heightSet.add(demand.height);
            // A rotatable type adds both of its sides to each axis set, so either orientation can
            // be placed.
            if (demand.rotatable) {
                widthSet.add(demand.height);
                heightSet.add(demand.width);
            }
            minPieceArea = Math.min(minPieceArea,
                    (double) demand.width * demand.height);
        }
        // Demasiadas piezas por plancha: se omite el cálculo.
        if ((double) lengthUnits * widthUnits / minPieceArea > 200_000.0) {
            return new Lb7Result(0, nt, 0, 0, 0L, 0,
                    "SKIPPED_CAPACITY", started);
        }

        int[] widthSizes;
        int[] heightSizes;
        int[][] widthPairs;
        int[][] heightPairs;
        try {
            widthSizes = reachableSums(widthSet, lengthUnits, cancelled, started);
            heightSizes = reachableSums(heightSet, widthUnits, cancelled, started);
            // The grid is capped at 100,000 cells; transitions estimates the split work of
            // solveDual and is capped at 30 million.
            if ((long) widthSizes.length * heightSizes.length > 100_000L) {
                throw new LimitExceededException();
            }
            widthPairs = buildHalvingPairs(widthSizes);
            heightPairs = buildHalvingPairs(heightSizes);
            long transitions = 0L;
            for (int i = 1; i < widthSizes.length; i++) {
                transitions += (long) widthPairs[i].length
                        * heightSizes.length / 2L;
            }
            for (int i = 1; i < heightSizes.length; i++) {
                transitions += (long) heightPairs[i].length
                        * widthSizes.length / 2L;
            }
            if (transitions > 30_000_000L) {
                throw new LimitExceededException();
            }
        } catch (LimitExceededException exception) {
            return new Lb7Result(0, nt, 0, 0, 0L, 0,
                    "SKIPPED_RESOURCES", started);
        }

        // Starting with one single-piece pattern per type keeps every price at or below 1 in
        // solveLp.
        List<int[]> patterns = new ArrayList<int[]>();
        Set<String> knownPatterns = new HashSet<String>();
        for (int i = 0; i < nt; i++) {
            int[] pattern = new int[nt];
            pattern[i] = 1;
            patterns.add(pattern);
            knownPatterns.add(Arrays.toString(pattern));
        }
        int best = 0;
        int bestPrice = 0;
        long bestUsage = 0L;
        int rounds = 0;
        String status = "ROUND_LIMIT";
        try {
            while (rounds < MAX_ROUNDS) {
                checkCancelled(cancelled);
                checkDeadline(started);
                double[] lpPrices = solveLp(patterns, demands, cancelled);
                int[] prices = new int[nt];
                long usage = 0L;
                for (int i = 0; i < nt; i++) {
                    // usage is the sum of scaled price times demand count.
                    prices[i] = (int) Math.round(lpPrices[i] * PRICE_SCALE);
                    usage += (long) prices[i] * demands.get(i).count;
                }
                DualResult dual = solveDual(demands, prices,
                        widthSizes, heightSizes, widthPairs, heightPairs, cancelled, started);
                rounds++;
                // A value of 0 occurs when every price rounds to 0 or no priced piece fits the
                // grid.
                if (dual.value <= 0) {
                    status = "NO_PRICE";
                    break;
                }
                // Ceiling division: usage 25000 and value 10000 give 3.
                int count = (int) ((usage + dual.value - 1L) / dual.value);
                if (count > best) {
                    best = count;
                    bestUsage = usage;
                    bestPrice = dual.value;
                }
                // Ningún patrón supera el precio escalado 1: la cota queda certificada.
                if (dual.value <= PRICE_SCALE) {
                    status = "PRICE_CERTIFIED";
                    break;
                }
                // Un patrón ya visto no produce columna nueva.
                if (!knownPatterns.add(Arrays.toString(dual.pattern))) {
                    status = "REPEATED_PATTERN";
                    break;
                }
                patterns.add(dual.pattern);
            }
        } catch (LimitExceededException exception) {
            status = "TIME_LIMIT";
        }
        Lb7Result result = new Lb7Result(best, nt, rounds, patterns.size(),
                bestUsage, bestPrice, status, started);
        // These counts are filled in only on this path; every earlier return leaves them at 0.
        result.widthSums = widthSizes.length;
        result.heightSums = heightSizes.length;
        return result;
    }
}
