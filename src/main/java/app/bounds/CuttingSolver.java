/*
 * Computes a lower bound on how many stock sheets a set of rectangular pieces needs. Every size is
 * converted exactly to thousandths of a millimetre and divided by the greatest common divisor of
 * all sizes, so the work runs on a small integer grid. Each candidate bound gives every piece a
 * value and divides the total piece value by the most value any single usable stock area can hold,
 * rounding up. Tally keeps the largest bound. A deadline check, called throughout, limits the run
 * time and lets the caller cancel.
 */
package app.bounds;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CancellationException;
import java.util.function.BooleanSupplier;

public final class CuttingSolver {
    /**
     * Largest side, in grid steps, for which the one-axis slice bounds are tried.
     */
    private static final int MAX_DIMENSION = 20_000;
    /**
     * Every stock side must be at or below this, in grid steps, before the exact guillotine table
     * is built.
     */
    private static final int MAX_SMALL_DIMENSION = 240;
    private static final int MAX_TYPES = 256;
    /**
     * Caps the number of stock entries with a positive count, not the total sheet count.
     */
    private static final int MAX_SUBSET_SIZE = 32;
    /**
     * Compared against four times the summed guillotine work estimate, one share for each value
     * mode.
     */
    private static final long MAX_EXACT_WORK = 12_000_000L;
    private static final long MAX_SLICE_WORK = 30_000_000L;
    /**
     * One and a half seconds, measured from the start of solve.
     */
    private static final long TIME_BUDGET_NANOS = 1_500_000_000L;

    private CuttingSolver() {
    }

    /**
     * Thrown by checkDeadline when the time budget runs out; solve catches it and keeps the bounds
     * found so far, whereas a CancellationException is not caught there.
     */
    private static final class TimeLimitException extends RuntimeException {
        private static final long serialVersionUID = 1L;
    }

    /**
     * sheetCount is the rounded-up quotient bestNumerator / bestDenominator, candidateCount counts
     * bounds offered with a positive denominator, and unitMm is the grid step in millimetres.
     */
    public static final class Result {
        public final int sheetCount;
        public final int typeCount;
        public final int candidateCount;
        public final int scoreSum;
        public final long bestNumerator;
        public final long bestDenominator;
        public final double unitMm;
        public final String status;
        public final String method;
        public final long elapsedMillis;

        Result(int sheetCount, int typeCount, int candidateCount, int scoreSum, long bestNumerator,
               long bestDenominator, String status, String method, double unitMm, long startNanos) {
            this.sheetCount = sheetCount;
            this.typeCount = typeCount;
            this.candidateCount = candidateCount;
            this.scoreSum = scoreSum;
            this.bestNumerator = bestNumerator;
            this.bestDenominator = bestDenominator;
            this.status = status;
            this.method = method;
            this.unitMm = unitMm;
            // Elapsed time is taken when the result is built, so it covers every early return as
            // well.
            this.elapsedMillis = (System.nanoTime() - startNanos) / 1_000_000L;
        }
    }

    /**
     * One distinct piece size and rotation flag, with count holding how many input pieces share
     * it.
     */
    private static final class PieceType {
        final int length;
        final int width;
        final boolean rotatable;
        int count = 1;

        PieceType(int length, int width, boolean rotatable) {
            this.length = length;
            this.width = width;
            this.rotatable = rotatable;
        }
    }

    private static final class Tally {
        int bestCount;
        int tried;
        int scoreSum;
        long bestNumerator;
        long bestDenominator;
        /**
         * Stays "NONE" until some bound beats zero sheets.
         */
        String bestLabel = "NONE";

        // Keeps the candidate with the largest ceil(numerator / denominator).
        void offer(long numerator, long denominator, String label) {
            // A zero denominator means no stock can hold any value, so the candidate is dropped
            // and not counted in tried.
            if (denominator <= 0) return;
            tried++;
            // Ceiling division for non-negative values, e.g. 7 / 3 gives 2 plus 1 for the
            // remainder, so 3 sheets.
            long sheets = numerator / denominator + ((numerator % denominator) == 0 ? 0 : 1);
            // The strict comparison keeps the earliest label on ties, and a zero numerator never
            // replaces the initial count of zero.
            if (sheets > bestCount && sheets <= Integer.MAX_VALUE) {
                bestCount = (int) sheets;
                bestNumerator = numerator;
                bestDenominator = denominator;
                bestLabel = label;
            }
        }
    }

    public static Result solve(CuttingProblem problem, BooleanSupplier shouldCancel) {
        long startedAt = System.nanoTime();
        Tally tally = new Tally();
        int typeCount = 0;
        double unitMm = 0.0;
        String status = "OK_CONDITIONAL";
        // With no minimum waste there is nothing to bound, so the solver returns at once.
        if (problem.minWaste <= 0) {
            return new Result(0, 0, 0, 0, 0, 0, "SKIPPED_NO_WASTE", "NONE", 0.0, startedAt);
        }
        try {
            long kerfMilli = toMilli(problem.kerf);
            long wasteMilli = toMilli(problem.minWaste);
            // With zero kerf, gcd(0, waste) is the waste itself, so the step is still positive.
            long step = gcd(kerfMilli, wasteMilli);
            long marginLeft = toMilli(problem.marginLeft);
            long marginRight = toMilli(problem.marginRight);
            long marginTop = toMilli(problem.marginTop);
            long marginBottom = toMilli(problem.marginBottom);
            List<long[]> stocks = new ArrayList<>();
            for (CuttingProblem.StockItem stock : problem.stockItems) {
                if (stock.count <= 0) continue;
                // Margins are taken off each stock to get the usable area; subtractExact throws
                // ArithmeticException on overflow, which ends in SKIPPED_PRECISION_OR_RANGE.
                long width = Math.subtractExact(Math.subtractExact(toMilli(stock.width), marginLeft), marginRight);
                long length = Math.subtractExact(Math.subtractExact(toMilli(stock.length), marginTop), marginBottom);
                // Folding in both sides keeps every later size an exact multiple of step.
                step = gcd(step, gcd(width, length));
                stocks.add(new long[]{width, length});
            }
            if (stocks.isEmpty() || stocks.size() > MAX_SUBSET_SIZE) {
                return new Result(0, 0, 0, 0, 0, 0, "SKIPPED_STOCKS", "NONE", 0.0, startedAt);
            }
            for (SheetBounds.Piece piece : problem.pieces) {
                checkDeadline(shouldCancel, startedAt);
                step = gcd(step, gcd(toMilli(piece.width), toMilli(piece.height)));
            }
            // A zero step arises only when every folded size is zero, and Java's remainder keeps
            // the sign, so negative sizes can leave a negative step.
            if (step <= 0) throw new ArithmeticException();
            unitMm = step / 1000.0;
            int cut = (int) (kerfMilli / step);
            int minWaste = divideToInt(wasteMilli, step);
            // The range check throws before cut is ever used, so a truncated cast never reaches
            // the bounds.
            if ((kerfMilli / step) > Integer.MAX_VALUE) throw new ArithmeticException();

            Map<String, PieceType> typeMap = new LinkedHashMap<>();
            for (SheetBounds.Piece piece : problem.pieces) {
                int width = divideToInt(toMilli(piece.width), step);
                int length = divideToInt(toMilli(piece.height), step);
                boolean rotatable = piece.rotatable;
                // Turned so the smaller side comes first; the first constructor argument fills the
                // length field. E.g. rotatable 300x200 and 200x300 both become key "200:300:true"
                // and merge into one type with count 2.
                if (rotatable && width > length) { int t = width; width = length; length = t; }
                String key = width + ":" + length + ":" + rotatable;
                PieceType existing = typeMap.get(key);
                if (existing == null) typeMap.put(key, new PieceType(width, length, rotatable));
                else existing.count++;
                // Gives up as soon as the distinct types pass the limit, before reading the
                // remaining pieces.
                if (typeMap.size() > MAX_TYPES) {
                    return new Result(0, typeMap.size(), 0, 0, 0, 0, "SKIPPED_TYPES", "NONE", unitMm, startedAt);
                }
            }
            List<PieceType> pieces = new ArrayList<>(typeMap.values());
            typeCount = pieces.size();
            if (pieces.isEmpty()) return new Result(0, 0, 0, 0, 0, 0, "SKIPPED_EMPTY", "NONE", unitMm, startedAt);
            List<int[]> steppedStocks = new ArrayList<>();
            int maxDimension = 0;
            long areaWork = 0L;
            for (long[] stock : stocks) {
                int width = divideToInt(stock[0], step);
                int length = divideToInt(stock[1], step);
                steppedStocks.add(new int[]{width, length});
                maxDimension = Math.max(maxDimension, Math.max(width, length));
                if (width <= MAX_SMALL_DIMENSION && length <= MAX_SMALL_DIMENSION) {
                    // width * length cells, each trying up to width + length splits, estimates the
                    // guillotine table's work.
                    areaWork += (long) width * length * (width + length);
                }
            }
            // A piece that fits no stock in either allowed orientation would make every bound
            // meaningless, so the solve stops.
            for (PieceType piece : pieces) {
                boolean compatible = false;
                for (int[] stock : steppedStocks) {
                    if ((piece.length <= stock[0] && piece.width <= stock[1])
                            || (piece.rotatable && piece.width <= stock[0]
                            && piece.length <= stock[1])) {
                        compatible = true;
                        break;
                    }
                }
                if (!compatible) {
                    return new Result(0, pieces.size(), 0, 0, 0, 0, "SKIPPED_UNFIT_PIECE", "NONE", unitMm, startedAt);
                }
            }

            // Slice bounds assume pieces can sit side by side along an axis with no kerf between
            // them.
            boolean noSlice = cut == 0 && maxDimension <= MAX_DIMENSION;
            if (noSlice) {
                for (int axis : new int[]{0, 1}) {
                    // The TreeSet gives distinct sizes in ascending order, which the early break
                    // in the knapsack loops relies on.
                    TreeSet<Integer> demand = new TreeSet<>();
                    for (PieceType piece : pieces) {
                        demand.add(axis == 0 ? piece.length : piece.width);
                        if (piece.rotatable) demand.add(axis == 0 ? piece.width : piece.length);
                    }
                    int[] sizes = demand.stream().mapToInt(Integer::intValue).toArray();
                    // The factor 18 is the number of value modes built below: two fixed ones plus
                    // two for each of eight thresholds.
                    long sliceWork = (long) maxDimension * sizes.length * steppedStocks.size() * 18L;
                    if (sliceWork > MAX_SLICE_WORK) continue;
                    // scoreSum is reported alongside the bound and does not change it.
                    for (int[] stock : steppedStocks) tally.scoreSum += countReachable(stock[axis], minWaste, sizes, shouldCancel, startedAt);
                    List<int[]> numeratorModes = new ArrayList<>();
                    numeratorModes.add(new int[]{0, 0});
                    numeratorModes.add(new int[]{0, 1});
                    for (int i = 0; i < 8; i++) {
                        // Picks eight evenly spread entries of the sorted sizes; with four sizes,
                        // i * 3 / 7 gives indices 0,0,0,1,1,2,2,3.
                        int threshold = sizes[i * (sizes.length - 1) / 7];
                        numeratorModes.add(new int[]{threshold, 2});
                        numeratorModes.add(new int[]{threshold, 3});
                    }
                    Set<String> unique = new HashSet<>();
                    for (int[] mode : numeratorModes) {
                        // Repeated threshold and mode pairs are skipped.
                        if (!unique.add(Arrays.toString(mode))) continue;
                        checkDeadline(shouldCancel, startedAt);
                        long numerator = 0;
                        long denominator = 0;
                        for (PieceType piece : pieces) {
                            int along = axis == 0 ? piece.length : piece.width;
                            int across = axis == 0 ? piece.width : piece.length;
                            long value = (long) across * pieceValue(along, mode[0], mode[1]);
                            // A rotatable piece takes the smaller value of its two orientations,
                            // so its value holds however it is turned.
                            if (piece.rotatable) value = Math.min(value, (long) along * pieceValue(across, mode[0], mode[1]));
                            // addExact and multiplyExact throw on overflow, which discards every
                            // bound found.
                            numerator = Math.addExact(numerator, Math.multiplyExact(value, piece.count));
                        }
                        for (int[] stock : steppedStocks) {
                            int along = stock[axis];
                            int across = stock[1 - axis];
                            long stockValue = maxUnboundedValue(along, minWaste, sizes, mode[0], mode[1], shouldCancel, startedAt);
                            // Using the largest capacity over all stock shapes keeps the bound
                            // valid whichever stocks are used.
                            denominator = Math.max(denominator, Math.multiplyExact(stockValue, across));
                        }
                        String label = "SLICE_" + (axis == 0 ? "X" : "Y") + "_M" + mode[1] + "_T" + mode[0];
                        tally.offer(numerator, denominator, label);
                    }
                }
            }
            // The exact table is built only when every stock side is at most 240 steps and the
            // estimated work fits the budget.
            if (maxDimension <= MAX_SMALL_DIMENSION && areaWork * 4L <= MAX_EXACT_WORK) {
                long[] areas = new long[pieces.size()];
                for (int i = 0; i < pieces.size(); i++) areas[i] = (long) pieces.get(i).length * pieces.get(i).width;
                // A sorted copy of the areas, read at the half and three-quarter positions as area
                // thresholds.
                long[] uniqueAreas = areas.clone(); Arrays.sort(uniqueAreas);
                for (int mode = 0; mode < 4; mode++) {
                    int[] values = new int[pieces.size()];
                    long numerator = 0;
                    for (int i = 0; i < pieces.size(); i++) {
                        // Mode 0 values a piece by its area and mode 1 gives each piece 1; modes 2
                        // and 3 give 2 to pieces whose area reaches the median or the
                        // upper-quartile area, and 1 to the rest.
                        values[i] = mode <= 1 ? (mode == 0 ? (int) areas[i] : 1)
                                : areas[i] >= uniqueAreas[mode == 2 ? uniqueAreas.length / 2 : uniqueAreas.length * 3 / 4] ? 2 : 1;
                        numerator += (long) values[i] * pieces.get(i).count;
                    }
                    long denominator = 0;
                    for (int[] stock : steppedStocks) {
                        denominator = Math.max(denominator, guillotineBest(stock[0], stock[1], cut, minWaste, pieces, values, shouldCancel, startedAt));
                    }
                    tally.offer(numerator, denominator, "EXACT_GUILLOTINE_M" + mode);
                }
            }
            // With no bound tried, the status tells whether a kerf ruled out the slice bounds or
            // the work limits and capacities left nothing.
            if (tally.tried == 0) status = cut > 0 ? "SKIPPED_KERF_GRID_LIMIT" : "SKIPPED_RESOURCES_OR_NO_CAPACITY";
        } catch (TimeLimitException ignored) {
            // Bounds offered before the deadline stay valid, so they are still reported.
            status = tally.tried > 0 ? "TIME_LIMIT_CONDITIONAL" : "SKIPPED_TIME_LIMIT";
        } catch (ArithmeticException ignored) {
            status = "SKIPPED_PRECISION_OR_RANGE";
            // An overflow or precision failure clears any partial tally, so the result reports
            // zero sheets.
            tally = new Tally();
        }
        return new Result(tally.bestCount, typeCount, tally.tried, tally.scoreSum, tally.bestNumerator,
                tally.bestDenominator, status, tally.bestLabel, unitMm, startedAt);
    }

    private static void checkDeadline(BooleanSupplier shouldCancel, long startedAt) {
        // Interruption or a cancel request throws a CancellationException that solve does not
        // catch, so it reaches the caller.
        if (Thread.currentThread().isInterrupted() || (shouldCancel != null && shouldCancel.getAsBoolean()))
            throw new CancellationException("LB8 cancelado");
        if (System.nanoTime() - startedAt > TIME_BUDGET_NANOS) throw new TimeLimitException();
    }

    private static long toMilli(double value) {
        // BigDecimal.valueOf uses the double's decimal form, so 2.5 becomes 2500; longValueExact
        // throws for digits beyond thousandths or an out-of-range value.
        return BigDecimal.valueOf(value).movePointRight(3).longValueExact();
    }

    private static long gcd(long a, long b) {
        // Euclid's algorithm; gcd(0, x) returns x, which lets zero kerf pass through.
        while (b != 0) { long t = a % b; a = b; b = t; }
        return a;
    }

    private static int divideToInt(long value, long step) {
        long result = value / step;
        // The step divides every value exactly, so only a zero or negative size, or one too large
        // for an int, throws here.
        if (result <= 0 || result > Integer.MAX_VALUE) throw new ArithmeticException();
        return (int) result;
    }

    private static int pieceValue(int length, int threshold, int mode) {
        // Mode 0 values a size by its length and mode 1 by 1; mode 2 counts only sizes at or above
        // the threshold, and mode 3 gives those 2 and others 1.
        if (mode == 0) return length;
        if (mode == 1) return 1;
        if (mode == 2) return length >= threshold ? 1 : 0;
        return length >= threshold ? 2 : 1;
    }

    // Unbounded knapsack along one side; lengths leaving at least wasteSteps unused also count.
    private static long maxUnboundedValue(int side, int wasteSteps, int[] sizes, int threshold, int mode, BooleanSupplier shouldCancel, long startedAt) {
        // reach[n] holds the best value that exactly fills n steps, or -1 if unreachable. For a
        // side of 10, sizes {3,4} and mode 1, reach[10] is 3, from 3+3+4.
        long[] reach = new long[side + 1];
        Arrays.fill(reach, -1L);
        reach[0] = 0;
        for (int length = 1; length <= side; length++) {
            if ((length & 127) == 0) checkDeadline(shouldCancel, startedAt);
            for (int size : sizes) {
                // Sizes ascend, so once one is too long, every later one is too.
                if (size > length) break;
                if (reach[length - size] >= 0) {
                    reach[length] = Math.max(reach[length], reach[length - size] + pieceValue(size, threshold, mode));
                }
            }
        }
        long best = reach[side];
        // When the waste exceeds the side, the loop is empty and only an exact fill counts.
        for (int remain = 0; remain <= side - wasteSteps; remain++) best = Math.max(best, reach[remain]);
        return Math.max(0L, best);
    }

    // Counts reachable lengths whose leftover is positive but shorter than wasteSteps.
    private static int countReachable(int side, int wasteSteps, int[] sizes, BooleanSupplier shouldCancel, long startedAt) {
        // For a side of 10, sizes {3,4} and waste 3, lengths 8 and 9 are reachable with leftovers
        // 2 and 1, so the score is 2.
        boolean[] reachable = new boolean[side + 1];
        reachable[0] = true;
        int score = 0;
        for (int length = 1; length <= side; length++) {
            if ((length & 127) == 0) checkDeadline(shouldCancel, startedAt);
            for (int size : sizes) {
                if (size > length) break;
                if (reachable[length - size]) {
                    reachable[length] = true;
                    // One reachable predecessor is enough, so the scan stops there.
                    break;
                }
            }
            if (reachable[length] && length < side && side - length < wasteSteps) score++;
        }
        return score;
    }

    // Best value of two-stage guillotine cuts on a stockLength x stockWidth grid, with kerf "cut".
    private static long guillotineBest(int stockLength, int stockWidth, int cut, int wasteSteps,
                                       List<PieceType> pieces, int[] values, BooleanSupplier shouldCancel, long startedAt) {
        // reach[l][w] is the best value fitting an l by w rectangle, or -1 when it can neither
        // hold pieces nor count as waste.
        long[][] reach = new long[stockLength + 1][stockWidth + 1];
        for (long[] row : reach) Arrays.fill(row, -1L);
        for (int i = 0; i < pieces.size(); i++) {
            PieceType piece = pieces.get(i);
            if (piece.length <= stockLength && piece.width <= stockWidth)
                reach[piece.length][piece.width] = Math.max(reach[piece.length][piece.width], values[i]);
            if (piece.rotatable && piece.width <= stockLength && piece.length <= stockWidth)
                reach[piece.width][piece.length] = Math.max(reach[piece.width][piece.length], values[i]);
        }
        for (int length = 1; length <= stockLength; length++) {
            // Rows are filled in increasing length and width, so every smaller rectangle a cell
            // reads is already final.
            checkDeadline(shouldCancel, startedAt);
            for (int width = 1; width <= stockWidth; width++) {
                long best = reach[length][width];
                // A rectangle at least as large as the minimum waste in both sides may be left
                // empty, worth 0.
                if (length >= wasteSteps && width >= wasteSteps) best = Math.max(best, 0L);
                if (cut > 0) {
                    // With a kerf, a strip of cut steps may be trimmed off either side.
                    if (length > cut) best = Math.max(best, reach[length - cut][width]);
                    if (width > cut) best = Math.max(best, reach[length][width - cut]);
                }
                // Splits the length into two parts with a kerf between them; going only to half
                // covers each unordered pair once.
                for (int first = 1; first <= (length - cut) / 2; first++) {
                    int second = length - cut - first;
                    if (reach[first][width] >= 0 && reach[second][width] >= 0)
                        best = Math.max(best, reach[first][width] + reach[second][width]);
                }
                for (int first = 1; first <= (width - cut) / 2; first++) {
                    int second = width - cut - first;
                    if (reach[length][first] >= 0 && reach[length][second] >= 0)
                        best = Math.max(best, reach[length][first] + reach[length][second]);
                }
                // Stored in place so larger rectangles can reuse this result.
                reach[length][width] = best;
            }
        }
        return reach[stockLength][stockWidth];
    }
}
