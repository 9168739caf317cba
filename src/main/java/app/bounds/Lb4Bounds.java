/*
 * Computes a whole-sheet count for a cutting problem by dividing weighted piece usage by the
 * capacity of simple cut patterns. Stock and piece sizes are first turned into integer
 * thousandths, with stock rounded up and pieces rounded down, and identical pieces are merged into
 * typed counts. For each axis, buildCandidates makes a list of CutPattern objects. Every
 * long/short pattern pair then weighs each type through piecesFor and divides the total by the
 * pair's capacity, rounding up. The largest quotient is returned with the labels of its pair, and
 * checkCancelled is polled inside every loop.
 */
package app.bounds;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.CancellationException;
import java.util.function.BooleanSupplier;

public final class Lb4Bounds {
    /**
     * Bounds both the R pattern factors (2 to 16) and the length/parts targets (1 to 16).
     */
    private static final int MAX_DIVISOR = 16;
    /**
     * Caps T patterns per axis at 32, so an axis has at most 15 + 32 = 47 patterns and the pair
     * loop runs at most 2209 times.
     */
    private static final int MAX_TARGETS = 32;
    /**
     * Stock sizes are pushed up and piece sizes pushed down by this amount before rounding, so the
     * rounding never favours a fit.
     */
    private static final BigDecimal EPSILON = new BigDecimal("0.00001");

    private Lb4Bounds() {
    }

    /**
     * distinctTypes is the number of merged piece types, combinations is the number of pattern
     * pairs tried, and bestPair is "-" when no pair gave a positive value.
     */
    public static final class Lb4Result {
        public final int maxCount;
        public final int distinctTypes;
        public final int combinations;
        public final String bestPair;
        public final long elapsedMillis;

        Lb4Result(int maxCount, int distinctTypes, int combinations,
                  String bestPair, long elapsedMillis) {
            this.maxCount = maxCount;
            this.distinctTypes = distinctTypes;
            this.combinations = combinations;
            this.bestPair = bestPair;
            this.elapsedMillis = elapsedMillis;
        }
    }

    public static Lb4Result evaluate(CuttingProblem problem, BooleanSupplier cancelled) {
        long started = System.nanoTime();
        long maxLength = 0L;
        long maxWidth = 0L;
        for (CuttingProblem.StockItem s : problem.stockItems) {
            checkCancelled(cancelled);
            if (s.count <= 0) continue;
            // maxLength comes from the stock width less the left and right margins, and maxWidth
            // from the stock length less the top and bottom margins; only stock with a positive
            // count takes part.
            maxLength = Math.max(maxLength, roundScaled(
                    s.width - problem.marginLeft - problem.marginRight, true));
            maxWidth = Math.max(maxWidth, roundScaled(
                    s.length - problem.marginTop - problem.marginBottom, true));
        }
        // The limit of Long.MAX_VALUE / 16 keeps itemLength * factor in piecesFor from
        // overflowing, because items above the axis length return early and factor is at most 16.
        if (maxLength <= 0L || maxWidth <= 0L
                || maxLength > Long.MAX_VALUE / 16L
                || maxWidth > Long.MAX_VALUE / 16L) {
            throw new IllegalArgumentException("LB4: formato fuera de rango");
        }

        // The key joins scaled width, scaled height and the rotation flag, so equal pieces merge
        // and first-seen order is kept; a new type starts with a count of 1.
        Map<String, ItemType> typeMap = new LinkedHashMap<String, ItemType>();
        for (SheetBounds.Piece p : problem.pieces) {
            checkCancelled(cancelled);
            long l = roundScaled(p.width, false);
            long w = roundScaled(p.height, false);
            String key = l + ":" + w + ":" + p.rotatable;
            ItemType t = typeMap.get(key);
            if (t == null) typeMap.put(key, new ItemType(l, w, p.rotatable));
            else t.count++;
        }

        List<CutPattern> longPatterns = buildCandidates(maxLength, typeMap.values());
        List<CutPattern> shortPatterns = buildCandidates(maxWidth, typeMap.values());
        int best = 0;
        int combinations = 0;
        String bestPair = "-";
        for (CutPattern longPattern : longPatterns) {
            for (CutPattern shortPattern : shortPatterns) {
                checkCancelled(cancelled);
                long used = 0L;
                // Capacity is at least 1, because an R slack is at least 2 and a T slack is length
                // / divisor with divisor <= length.
                long capacity = (long) longPattern.slack * shortPattern.slack;
                for (ItemType t : typeMap.values()) {
                    // A rotatable type takes the smaller weight of its two orientations.
                    long base = longPattern.piecesFor(t.lengthA) * shortPattern.piecesFor(t.lengthB);
                    if (t.rotatable) {
                        base = Math.min(base, longPattern.piecesFor(t.lengthB)
                                * shortPattern.piecesFor(t.lengthA));
                    }
                    used += base * t.count;
                }
                // Ceiling division: used 7 and capacity 3 give (7 + 2) / 3 = 3.
                int value = (int) ((used + capacity - 1L) / capacity);
                combinations++;
                // The comparison is strict, so on a tie the earliest pair is kept.
                if (value > best) {
                    best = value;
                    bestPair = longPattern.label + "/" + shortPattern.label;
                }
            }
        }
        return new Lb4Result(best, typeMap.size(), combinations, bestPair,
                (System.nanoTime() - started) / 1_000_000L);
    }

    /**
     * Example with up: 100.0 becomes 100.00001, then 100000.01, and the ceiling gives 100001;
     * without up, 25.0 becomes 24.99999, then 24999.99, and the floor gives 24999. Negative
     * results clamp to 0.
     */
    private static long roundScaled(double value, boolean up) {
        BigDecimal safeValue = BigDecimal.valueOf(value);
        BigDecimal adjusted = up ? safeValue.add(EPSILON) : safeValue.subtract(EPSILON);
        return adjusted.max(BigDecimal.ZERO)
                .movePointRight(3)
                .setScale(0, up ? RoundingMode.CEILING : RoundingMode.FLOOR)
                .longValueExact();
    }

    /**
     * Reads the interrupt flag without clearing it; a null supplier leaves only the interrupt
     * check.
     */
    private static void checkCancelled(BooleanSupplier cancelled) {
        if (Thread.currentThread().isInterrupted()
                || cancelled != null && cancelled.getAsBoolean()) {
            throw new CancellationException("TEC-19 LB4 cancelado");
        }
    }

    private static List<CutPattern> buildCandidates(
            long length, Collection<ItemType> types) {
        List<CutPattern> patterns = new ArrayList<CutPattern>();
        // R patterns are added for factors 2 to 16, whatever the item sizes.
        for (int i = 2; i <= MAX_DIVISOR; i++) {
            patterns.add(new CutPattern(length, i));
        }

        TreeSet<Long> targets = new TreeSet<Long>();
        for (int parts = 1; parts <= MAX_DIVISOR; parts++) {
            // For length 1000 this adds 1000, 500, 333, 250 and so on down to 62; the TreeSet
            // removes duplicates and sorts the values.
            targets.add(length / parts);
        }
        for (ItemType type : types) {
            targets.add(type.lengthA);
            targets.add(type.lengthB);
        }

        List<Long> candidates = new ArrayList<Long>();
        for (long target : targets) {
            // Keeps targets that are positive, no longer than the axis, and fit at most 64 times
            // into it.
            if (target <= 0L || target > length || length / target > 64L) continue;
            candidates.add(target);
        }

        int count = Math.min(MAX_TARGETS, candidates.size());
        for (int i = 0; i < count; i++) {
            // Picks evenly spaced indices that include both ends: with 40 candidates, i runs 0 to
            // 31 and index = i * 39 / 31, so 0 maps to 0 and 31 maps to 39.
            int index = count == 1 ? 0
                    : (int) ((long) i * (candidates.size() - 1) / (count - 1));
            patterns.add(new CutPattern(length, candidates.get(index)));
        }
        return patterns;
    }

    /**
     * A CutPattern uses factor when divisor is 0 (kind R) and divisor when factor is 0 (kind T).
     */
    private static final class CutPattern {
        final long length;
        final int factor;
        final int slack;
        final long divisor;
        final String label;

        CutPattern(long length, int factor) {
            this.length = length;
            this.factor = factor;
            this.divisor = 0L;
            // For factor 4 the slack is 12.
            this.slack = factor * (factor - 1);
            this.label = "R" + factor;
        }

        CutPattern(long length, long divisor) {
            this.length = length;
            this.divisor = divisor;
            this.factor = 0;
            this.slack = (int) (length / divisor);
            this.label = "T" + divisor;
        }

        /**
         * Example with length 1000 and factor 4: item 250 gives product 1000, which is exact, so 1
         * * 3 = 3; item 300 gives 1200, not exact, so 1 * 4 = 4; item 1000 gives 4 * 3 = 12, which
         * equals the slack.
         */
        long piecesFor(long itemLength) {
            if (itemLength > length) return 0L;
            if (factor == 0) return itemLength / divisor;

            long product = itemLength * factor;
            long full = product / length;
            return product % length == 0L
                    ? full * (factor - 1L)
                    : full * factor;
        }
    }

    private static final class ItemType {
        final long lengthA;
        final long lengthB;
        final boolean rotatable;
        int count = 1;

        ItemType(long lengthA, long lengthB, boolean rotatable) {
            this.lengthA = lengthA;
            this.lengthB = lengthB;
            this.rotatable = rotatable;
        }
    }
}
