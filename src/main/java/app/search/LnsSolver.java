/*
 * Improves an existing cutting layout by large-neighbourhood search. Each round, four tasks on an
 * executor take the same current layout, remove one or more sheets, repack the released pieces in
 * different ways and return a candidate or null. The coordinator keeps the best candidate that
 * places every demand, uses no more sheet area or sheets than the best so far, and respects a
 * fixed first-cut direction. The current layout may drift to acceptable non-improving layouts and
 * is reset to the best every sixth round. solve and buildResult wrap the search between instance
 * building and tree optimisation, chosen by a variant letter.
 */
package app.search;

import static app.search.CuttingSupport.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.function.BooleanSupplier;

import app.search.CuttingPlanner.EngineResult;
import app.search.CuttingSupport.Placement;
import app.search.CuttingSupport.Attempt;
import app.search.CuttingSupport.Stock;
import app.search.CuttingSupport.Arc;
import app.search.CuttingSupport.Cut;
import app.search.CuttingSupport.CuttingProblem;
import app.search.CuttingSupport.Options;
import app.search.CuttingSupport.Demand;
import app.search.CuttingSupport.Sheet;
import app.search.CuttingSupport.Layout;
import optron.OptronProgressListener;
import optron.OptronExecutor;

public final class LnsSolver {

    /**
     * 24 rounds of 4 workers give 96 attempts, the total reported to the progress listener.
     */
    private static final int ROUNDS      = 24;
    private static final int WORKERS     = 4;

    private LnsSolver() {}

    /**
     * Copies every sheet with copySheet against the stock at the sheet's index, carries over
     * unplaced pieces and overflow, then recomputes the aggregate metrics, so polishing can change
     * the copy without touching the layout it came from.
     */
    private static Layout rebuildSolution(final Layout source,
                                            final List<Stock> bins,
                                            final Options p) {
        final Layout out = new Layout();
        out.overflow = source.overflow;
        out.unplaced.addAll(source.unplaced);
        for (final Sheet r : source.sheets) {
            out.sheets.add(copySheet(r, bins.get(r.index), p));
        }
        refreshLayout(out, bins, p);
        return out;
    }

    /**
     * Placed demand area divided by the full stock area, margins included; for example two 500x400
     * pieces on a 2000x1000 stock give 400000 / 2000000 = 0.2.
     */
    private static double sheetUtilization(final Sheet r, final List<Stock> bins) {
        double area = 0.0;
        for (final Placement a : r.assignments) {
            area += a.demand.width * a.demand.height;
        }
        final Stock b = bins.get(r.index);
        return area / (b.width * b.length);
    }

    private static boolean isIntegral(final double v) {
        return approxEqual(v, Math.rint(v));
    }

    /**
     * True only when blade width, the four margins and every demand and stock dimension are whole
     * numbers within approxEqual tolerance; this is what lets worker 2 use the integer packer.
     */
    private static boolean hasIntegralData(final CuttingProblem in) {
        final Options p = in.options;
        if (!isIntegral(p.bladeWidth) || !isIntegral(p.marginTop) || !isIntegral(p.marginBottom)
                || !isIntegral(p.marginLeft) || !isIntegral(p.marginRight)) {
            return false;
        }
        for (final Demand pc : in.demands) {
            if (!isIntegral(pc.width) || !isIntegral(pc.height)) {
                return false;
            }
        }
        for (final Stock b : in.stocks) {
            if (!isIntegral(b.width) || !isIntegral(b.length)) {
                return false;
            }
        }
        return true;
    }

    private static double totalCost(final Layout s) {
        double total = 0.0;
        for (final Sheet r : s.sheets) {
            total += sheetCost(r);
        }
        return total;
    }

    /**
     * Strict lexicographic order: more placed pieces, then smaller sheet area, fewer sheets,
     * larger usable remnant area, larger largest remnant, fewer cuts, and finally a total cost
     * lower by more than 1e-7; layouts that tie on every key return false.
     */
    private static boolean isBetter(final Layout a, final Layout b) {
        if (a.placed != b.placed) {
            return a.placed > b.placed;
        }
        if (!approxEqual(a.sheetArea, b.sheetArea)) {
            return a.sheetArea < b.sheetArea;
        }
        if (a.sheets.size() != b.sheets.size()) {
            return a.sheets.size() < b.sheets.size();
        }
        if (!approxEqual(a.usableRemnantArea, b.usableRemnantArea)) {
            return a.usableRemnantArea > b.usableRemnantArea;
        }
        if (!approxEqual(a.largestUsableRemnant, b.largestUsableRemnant)) {
            return a.largestUsableRemnant > b.largestUsableRemnant;
        }
        if (a.cutCount != b.cutCount) {
            return a.cutCount < b.cutCount;
        }
        return totalCost(a) < totalCost(b) - 1e-7;
    }

    /**
     * Rejects invalid or incomplete layouts and, unless the direction is AUTO, requires each cut
     * sheet's first cut to be vertical exactly when expected: with SHORT, vertical when the stock
     * arc's height is at most its width, with any other value, vertical when height exceeds width.
     * For example, a 1000-wide, 2000-high arc under SHORT must start with a horizontal cut.
     */
    private static boolean tryAccept(final Layout candidate,
                                     final CuttingProblem in,
                                     final BooleanSupplier cancelled) {
        if (!isLayoutValid(candidate, in.options)
                || candidate.placed != in.demands.size()) {
            return false;
        }
        for (final Sheet route : candidate.sheets) {
            if (!route.cuts.isEmpty() && !"AUTO".equals(in.options.direction)) {
                final Arc b = stockArc(in.stocks.get(route.index),
                        in.options);
                final Cut c = route.cuts.get(0);
                final boolean actual = approxEqual(c.x1, c.x2);
                final boolean expected = "SHORT".equals(in.options.direction)
                        ? b.height <= b.width
                        : b.height > b.width;
                if (actual != expected) {
                    return false;
                }
            }
        }
        // improve runs only after all checks pass and changes the candidate in place, so an
        // accepted candidate is already post-processed.
        improve(candidate, in.stocks, in.demands.size(), in.options,
                cancelled);
        return true;
    }

    /**
     * Builds one neighbour of best or returns null when repair fails. Worker 0 copies the kept
     * sheets, while the other workers put best's own Sheet objects into the candidate.
     */
    private static Layout destroyAndRepair(final Layout best,
                                             final CuttingProblem in,
                                             final int round,
                                             final int worker,
                                             final BooleanSupplier cancelled) {
        final Options p = in.options;
        final List<Stock> bins = in.stocks;
        // The seed depends only on round and worker, so a rerun explores the same neighbourhoods;
        // round 2, worker 3 gives 5112026 + 202 + 3.
        final Random rnd = new Random(5112026L + round * 101L + worker);
        final List<Sheet> routes = new ArrayList<Sheet>(best.sheets);
        // Sorting by ascending utilization puts the weakest sheets first.
        routes.sort(Comparator.comparingDouble(r -> sheetUtilization(r, bins)));
        // Removes one of the three weakest sheets, cycling with the round: round 4 with at least
        // three sheets takes index 1, the second weakest.
        final Sheet weak = routes.remove(round % Math.min(3, routes.size()));
        // Worker 0 tries to empty the weak sheet by reinserting its pieces into the remaining
        // sheets, without opening new ones.
        if (worker == 0) {
            final Layout candidate = new Layout();
            candidate.overflow = best.overflow;
            for (final Sheet r : best.sheets) {
                if (r != weak) {
                    candidate.sheets.add(copySheet(r, bins.get(r.index),
                            p));
                }
            }
            final List<Demand> released = new ArrayList<Demand>();
            for (final Placement a : weak.assignments) {
                released.add(a.demand);
            }
            // Largest area first; on rounds where round % 3 is 1 the order is shuffled instead.
            released.sort((x, y) -> Double.compare(y.width * y.height,
                    x.width * x.height));
            if ((round % 3) == 1) {
                Collections.shuffle(released, rnd);
            }
            for (final Demand piece : released) {
                checkCancelled(cancelled);
                Attempt chosenAttempt = null;
                // Keeps the lowest-scoring insertion across all remaining sheets; the mode round %
                // 3 and the even-round flag vary how tryInsert searches.
                for (final Sheet r : candidate.sheets) {
                    final Attempt at = tryInsert(r, piece, p, round % 3,
                            cancelled, 0, new BitSet(), (round % 2) == 0);
                    if (at != null && (chosenAttempt == null
                            || at.score < chosenAttempt.score)) {
                        chosenAttempt = at;
                    }
                }
                // A single piece that fits nowhere discards the whole candidate.
                if (chosenAttempt == null) {
                    return null;
                }
                applyAttempt(chosenAttempt, piece);
            }
            refreshLayout(candidate, bins, p);
            return candidate;
        }
        // The other workers destroy the weak sheet plus 2 + round % 9 randomly chosen others,
        // capped by what remains; round 10 with six sheets leaves five, destroys min(5, 3) = 3
        // more, four sheets in all.
        Collections.shuffle(routes, rnd);
        final int destroy = Math.min(routes.size(),
                2 + (round % 9));
        final List<Sheet> selected = new ArrayList<Sheet>();
        selected.add(weak);
        selected.addAll(routes.subList(0, destroy));
        final List<Demand> released = new ArrayList<Demand>();
        for (final Sheet r : selected) {
            for (final Placement a : r.assignments) {
                released.add(a.demand);
            }
        }
        // More than 180 released pieces is treated as too large a neighbourhood.
        if (released.size() > 180) {
            return null;
        }
        // Counts, per stock type, sheets kept from best, so the repair cannot exceed stock
        // inventory or use more sheets than were destroyed: count 5, 3 kept and 4 selected allow
        // min(4, 2) = 2.
        final int[] used = new int[bins.size()];
        for (final Sheet r : best.sheets) {
            if (!selected.contains(r)) {
                used[r.index]++;
            }
        }
        final List<Stock> allowed = new ArrayList<Stock>();
        for (int i = 0; i < bins.size(); i++) {
            final Stock b = bins.get(i);
            allowed.add(new Stock(b.id, b.width, b.length,
                    Math.min(selected.size(), b.count - used[i])));
        }
        final Layout repair;
        // Worker 1 packs randomly; worker 2 uses the integer packer only with no cut limit and
        // integral data; everyone else uses packPieces in head-cut mode, otherwise a shuffled
        // packSearch.
        if (worker == 1) {
            repair = packRandom(released, allowed, p, cancelled, rnd,
                    1_000_000 + (round % 4));
        } else if (worker == 2 && p.maxCuts == Integer.MAX_VALUE
                && hasIntegralData(in)) {
            repair = packInteger(released, allowed, p, cancelled, rnd,
                    round % 8);
        } else if (p.headCut) {
            repair = packPieces(released, allowed, p, round % 12, cancelled);
        } else {
            Collections.shuffle(released, rnd);
            repair = packSearch(released, allowed, p, round % 3, cancelled, 0,
                    new BitSet(), (round % 2) == 0);
        }
        // The repair must place every released piece on no more sheets than were destroyed.
        if (!repair.unplaced.isEmpty()
                || repair.sheets.size() > selected.size()) {
            return null;
        }
        // In head-cut mode, a repaired sheet that has cuts but breaks fitsRules is rebuilt from
        // its assignments with buildSheet and a budget of 3000 passed in a one-element array; a
        // failed or still non-conforming rebuild drops the candidate.
        if (p.headCut) {
            for (int i = 0; i < repair.sheets.size(); i++) {
                final Sheet route = repair.sheets.get(i);
                if (!fitsRules(route, p) && !route.cuts.isEmpty()) {
                    final Sheet fixed = new Sheet(route.index,
                            stockArc(bins.get(route.index), p));
                    fixed.leaves.clear();
                    fixed.assignments.addAll(route.assignments);
                    if (!buildSheet(stockArc(bins.get(route.index), p),
                            route.assignments, p, fixed, true,
                            new int[]{3000}, cancelled)
                            || !fitsRules(fixed, p)) {
                        return null;
                    }
                    repair.sheets.set(i, fixed);
                }
            }
        }
        // Untouched sheets from best plus the repaired sheets; refreshLayout recomputes placed
        // count, areas and cuts from them.
        final Layout candidate = new Layout();
        candidate.overflow = best.overflow;
        for (final Sheet r : best.sheets) {
            if (!selected.contains(r)) {
                candidate.sheets.add(r);
            }
        }
        candidate.sheets.addAll(repair.sheets);
        refreshLayout(candidate, bins, p);
        return candidate;
    }

    /**
     * Runs the search only when the starting layout is valid, has more than one sheet and has no
     * cut limit; otherwise it returns zero counters. The best layout found is written back to
     * in.layout.
     */
    static List<String> runLns(final CuttingProblem in,
                                       final boolean periodicPolish,
                                       final BooleanSupplier cancelled,
                                       final OptronProgressListener progress) {
        final long started = System.nanoTime();
        int attempts = 0;
        int accepted = 0;
        int improvements = 0;
        int polishedTrees = 0;
        Layout best = in.layout;
        Layout current = best;
        final Options p = in.options;
        final ExecutorService service =
                new OptronExecutor(in.workers, progress);
        try {
            if (isLayoutValid(best, p) && best.sheets.size() > 1
                    && p.maxCuts == Integer.MAX_VALUE) {
            for (int round = 0; round < ROUNDS; round++) {
                checkCancelled(cancelled);
                if (limitReached(progress, best, p)) {
                    break;
                }
                // Copies into effectively final locals so the worker lambdas can capture them.
                final int finalRound = round;
                final Layout finalCurrent = current;
                final List<Future<Layout>> futures =
                        new ArrayList<Future<Layout>>();
                // All four tasks read the same snapshot of current.
                for (int wkr = 0; wkr < WORKERS; wkr++) {
                    final int finalWorker = wkr;
                    futures.add(service.submit(() -> destroyAndRepair(
                            finalCurrent, in, finalRound, finalWorker,
                            cancelled)));
                }
                Layout iterationBest = null;
                for (final Future<Layout> future : futures) {
                    checkCancelled(cancelled);
                    // When the limit is hit, remaining futures are cancelled and unread results
                    // ignored, but a candidate already chosen this round can still be adopted.
                    if (limitReached(progress, best, p)) {
                        cancelAll(futures);
                        break;
                    }
                    final Layout candidate = await(future);
                    attempts++;
                    // Cheap checks first: no more sheet area than best, within 1e-7, and no more
                    // sheets; tryAccept then validates and improves the candidate.
                    if (candidate != null && candidate.sheetArea <= best.sheetArea + 1e-7
                            && candidate.sheets.size() <= best.sheets.size()
                            && tryAccept(candidate, in, cancelled)) {
                        if (iterationBest == null
                                || isBetter(candidate, iterationBest)) {
                            iterationBest = candidate;
                        }
                    }
                    if (progress != null) {
                        progress.attempts(attempts,
                                ROUNDS * WORKERS, "LNS",
                                Math.min(in.workers, WORKERS));
                    }
                }
                // Accepts a better layout, or, since && binds tighter than ||, a lateral move
                // keeping at least 75% of best's remnant area with at most 115% of its cuts; with
                // best at remnant 1000 and 40 cuts, a candidate with 760 and 46 passes.
                if (iterationBest != null && (isBetter(iterationBest, current)
                        || iterationBest.usableRemnantArea + 1e-7 >= best.usableRemnantArea * 0.75
                        && iterationBest.cutCount <= best.cutCount * 1.15)) {
                    current = iterationBest;
                    accepted++;
                }
                // Polishes after rounds 7, 15 and 23 (0-based) when enabled, which only variant D
                // does.
                if (periodicPolish && (round + 1) % 8 == 0
                        && !limitReached(progress, best, p)) {
                    // Working on a rebuilt copy leaves current intact when the polished layout is
                    // rejected.
                    final Layout polished = rebuildSolution(current,
                            in.stocks, p);
                    for (int r = 0; r < polished.sheets.size(); r++) {
                        checkCancelled(cancelled);
                        final Sheet route = polished.sheets.get(r);
                        polished.sheets.set(r, TreeEngine.improveSheet(route,
                                in.stocks.get(route.index), p, cancelled));
                    }
                    refreshLayout(polished, in.stocks, p);
                    if (tryAccept(polished, in, cancelled)) {
                        current = polished;
                        polishedTrees++;
                    }
                }
                if (isBetter(current, best)) {
                    best = current;
                    improvements++;
                }
                // Every sixth round the search drops any lateral drift and restarts from best.
                if ((round + 1) % 6 == 0) {
                    current = best;
                }
                // Progress moves from 0.84 towards 0.96 across rounds; after round 0 it reports
                // 0.84 + 0.12 / 24 = 0.845.
                reportProgress(progress, 0.84 + 0.12 * (round + 1) / ROUNDS,
                        "LNS - búsqueda de vecindarios", best, in.demands.size(),
                        p);
            }
            }
        } finally {
            shutdownExecutor(service);
        }
        in.layout = best;
        // Records are KEY|value strings; the stage time is in milliseconds.
        return Arrays.asList("OPTRON_TECHNIQUE|TEC-12|" + attempts,
                "OPTRON_LNS_ATTEMPTS|" + attempts,
                "OPTRON_LNS_ACCEPTED|" + accepted,
                "OPTRON_LNS_IMPROVEMENTS|" + improvements,
                "OPTRON_LNS_PERIODIC_TREES|" + polishedTrees,
                "OPTRON_STAGE_MS_LNS|"
                        + (System.nanoTime() - started) / 1_000_000L);
    }

    /**
     * Maps a fraction, clamped to 0..1, into start..end, so 0.5 over 0.80..0.84 reports 0.82;
     * other callbacks pass through, and a null listener stays null.
     */
    private static OptronProgressListener scaleProgress(
            final OptronProgressListener inner,
            final double start,
            final double end) {
        if (inner == null) {
            return null;
        }
        return new OptronProgressListener() {
            @Override public void update(final double fraction,
                                         final String message, final int placed,
                                         final int total, final int sheets, final double utilizationPercent,
                                         final int cuts, final boolean bestAvailable
            ) {
                inner.update(
                        start + (end - start) * Math.max(
                                0.0, Math.min(1.0, fraction)),
                        message, placed, total, sheets, utilizationPercent, cuts, bestAvailable);
            }

            @Override public void attempts(final int count, final int total, final String phase, final int workers) {
                inner.attempts(count, total, phase, workers);
            }

            @Override public void activeWorkers(final int workers) {
                inner.activeWorkers(workers);
            }

            @Override public boolean stopAfterBest() {
                return inner.stopAfterBest();
            }
        };
    }

    /**
     * Builds the engine result and lets it finish with the same cancellation and listener.
     */
    public static List<String> solve(final List<String> body,
                                     final BooleanSupplier cancelled,
                                     final int threads,
                                     final int seed,
                                     final OptronProgressListener progress,
                                     final String variant) {
        return buildResult(body, cancelled, threads, seed, progress, variant)
                .finish(cancelled, progress);
    }

    /**
     * A: LNS then tree optimisation; B: tree optimisation before LNS only, plus a base-version
     * record; C: trees before and after; D: LNS with periodic polishing, then trees. Progress
     * spans 0–0.80 for instance building, 0.80–0.84 pre-trees, 0.84–0.96 LNS and 0.96–0.99
     * post-trees.
     */
    static EngineResult buildResult(
            final List<String> body, final BooleanSupplier cancelled,
            final int threads, final int seed,
            final OptronProgressListener progress, final String variant) {
        if (!Arrays.asList("A", "B", "C", "D").contains(variant)) {
            throw new IllegalArgumentException("Variante LNS inválida");
        }
        final CuttingProblem in = buildInstance(body, cancelled, threads, seed,
                scaleProgress(progress, 0.0, 0.80));
        final List<String> records = new ArrayList<String>();
        if ("B".equals(variant) || "C".equals(variant)) {
            for (final String record : TreeEngine.optimizeTrees(in, cancelled,
                    scaleProgress(progress, 0.80, 0.84))) {
                // Drops the first seven characters of each record and prefixes OPTRON_PRE_, so
                // OPTRON_X|1 becomes OPTRON_PRE_X|1 and pre-pass records stay apart from later
                // ones.
                records.add("OPTRON_PRE_" + record.substring(
                        "OPTRON_".length()));
            }
        }
        records.addAll(runLns(in, "D".equals(variant), cancelled, progress));
        if (!"B".equals(variant)) {
            records.addAll(TreeEngine.optimizeTrees(in, cancelled,
                    scaleProgress(progress, 0.96, 0.99)));
        }
        records.add("OPTRON_LNS_VARIANT|" + variant);
        if ("B".equals(variant)) {
            records.add("OPTRON_BASE_VERSION|0.5.9");
        }
        return new EngineResult(in, "0.5.11", "LNS_" + variant,
                "0.5.11 LNS " + variant, records);
    }

}
