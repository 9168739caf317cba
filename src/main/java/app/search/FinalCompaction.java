/*
 * Tries to improve each sheet of a finished layout on its own by repacking the demands already on
 * it, many times, onto the same stock type. A repacked sheet replaces the original only if it
 * keeps the same pieces, is no worse on remnants, cuts and cost, and is better on at least one of
 * these or has fewer leaves. Sheets are processed least-filled first, in batches of one executor
 * task per worker, and the calling thread applies results in submission order. A shared stop flag
 * and short polling timeouts let a cancel or a reached limit end the workers early. The result is
 * a set of metric lines counting sheets, attempts and changes.
 */
package app.search;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import optron.OptronExecutor;
import optron.OptronProgressListener;

public final class FinalCompaction {

    private FinalCompaction() {
    }

    /**
     * Result of one sheet's search: the best sheet found, which is the original object when
     * nothing beat it, and the number of attempts run.
     */
    private static final class Candidate {
        final CuttingSupport.Sheet sheet;
        final int tries;

        Candidate(CuttingSupport.Sheet sheet, int tries) {
            this.sheet = sheet;
            this.tries = tries;
        }
    }

    /**
     * Dominance test with a 1e-7 tolerance. The candidate loses if it has less usable remnant
     * area, a smaller largest remnant, more cuts or a higher cost. Otherwise it wins only if it is
     * strictly better on one of these or has fewer leaves. Example: equal remnants and cost with 6
     * cuts against 7 returns true, while all-equal returns false, so ties keep the current sheet.
     */
    private static boolean isBetter(
            CuttingSupport.Sheet candidate,
            CuttingSupport.Sheet base,
            CuttingSupport.Options options
    ) {
        double candidateRemnants =
                CuttingSupport.usableRemnantArea(candidate, options);
        double baseRemnants =
                CuttingSupport.usableRemnantArea(base, options);
        double candidateLargest =
                CuttingSupport.largestUsableRemnant(candidate, options);
        double baseLargest =
                CuttingSupport.largestUsableRemnant(base, options);
        if (candidateRemnants + 1e-7 < baseRemnants
                || candidateLargest + 1e-7 < baseLargest
                || candidate.cuts.size() > base.cuts.size()
                || CuttingSupport.sheetCost(candidate)
                > CuttingSupport.sheetCost(base) + 1e-7) {
            return false;
        }
        return candidateRemnants > baseRemnants + 1e-7
                || candidateLargest > baseLargest + 1e-7
                || candidate.cuts.size() < base.cuts.size()
                || CuttingSupport.sheetCost(candidate) + 1e-7
                < CuttingSupport.sheetCost(base)
                || candidate.leaves.size() < base.leaves.size();
    }

    /**
     * Counts placements marked rotated; with minimizeRotations set, this keeps the rotation count
     * from growing.
     */
    private static int countRotated(CuttingSupport.Sheet sheet) {
        int count = 0;
        for (CuttingSupport.Placement cut : sheet.assignments) {
            if (cut.rotated) count += 1;
        }
        return count;
    }

    /**
     * Repacks one sheet's demands up to maxAttempts times and keeps the best valid result. It
     * reads the shared stop flag before each attempt and returns the original sheet when no
     * attempt qualifies.
     */
    private static Candidate improvePlan(
            CuttingSupport.Sheet origin,
            int sheetIndex,
            List<CuttingSupport.Stock> stocks,
            CuttingSupport.Options options,
            int maxAttempts,
            BooleanSupplier cancel,
            AtomicBoolean stop
    ) {
        CuttingSupport.Sheet best = origin;
        int tries = 0;
        CuttingSupport.Stock stock = stocks.get(origin.index);
        List<CuttingSupport.Demand> demands = new ArrayList<>();
        // identifiers is the exact demand set a candidate must reproduce.
        Set<Integer> identifiers = new HashSet<>();
        for (CuttingSupport.Placement cut : origin.assignments) {
            demands.add(cut.demand);
            identifiers.add(cut.demand.index);
        }
        // Stock list in the original order, with one copy of this sheet's stock and zero of every
        // other. Packers can only use that stock, and sheet indexes keep matching problem.stocks.
        List<CuttingSupport.Stock> onlyTarget = new ArrayList<>();
        for (int i = 0; i < stocks.size(); i++) {
            CuttingSupport.Stock source = stocks.get(i);
            onlyTarget.add(new CuttingSupport.Stock(source.id,
                    source.width, source.length,
                    i == origin.index ? 1 : 0));
        }
        for (int attempt = 0; attempt < maxAttempts && !stop.get();
             attempt++) {
            CuttingSupport.checkCancelled(cancel);
            tries += 1;
            List<CuttingSupport.Demand> ordered = new ArrayList<>(demands);
            // The seed mixes the sheet position, the attempt and a jump every 24 attempts.
            // Example: sheetIndex 2 and attempt 25 give 5152026 + 62 + 25 + 104729 = 5256842, in
            // mode 1.
            Random random = new Random(5_152_026L + sheetIndex * 31L
                    + attempt + 104_729L * (attempt / 24));
            Collections.shuffle(ordered, random);
            // The mode cycles every 24 attempts. With head cuts, modes 0-11 use packPieces with a
            // variant that shifts by 24 each cycle and modes 12-17 use packSearch; without head
            // cuts, modes 0-17 all use packSearch. Modes 18-23 use packRandom.
            int mode = attempt % 24;
            CuttingSupport.Layout packed =
                    mode < 12 && options.headCut
                            ? CuttingSupport.packPieces(ordered,
                            onlyTarget, options, mode + 24 * (attempt / 24),
                            cancel)
                            : mode < 18
                            ? CuttingSupport.packSearch(ordered,
                            onlyTarget, options, mode % 3, cancel, 0,
                            new BitSet(), mode % 2 == 0)
                            : CuttingSupport.packRandom(ordered,
                            onlyTarget, options, cancel, random,
                            1_000_000 + attempt % 4);
            // The repack must fit everything on exactly one sheet of the same stock, with the same
            // number of placements.
            if (!packed.unplaced.isEmpty() || packed.sheets.size() != 1) {
                continue;
            }
            CuttingSupport.Sheet candidate = packed.sheets.get(0);
            if (candidate.index != origin.index
                    || candidate.assignments.size() != demands.size()) {
                continue;
            }
            Set<Integer> seen = new HashSet<>();
            boolean valid = true;
            // Duplicate demands and rotated non-rotatable demands reject the candidate; the demand
            // set must then equal the original's.
            for (CuttingSupport.Placement cut : candidate.assignments) {
                if (!seen.add(cut.demand.index)
                        || (cut.rotated && !cut.demand.rotatable)) {
                    valid = false;
                    break;
                }
            }
            // The rule check is waived only when head cuts are off and the original already breaks
            // the rules. Otherwise a candidate that has cuts must pass fitsRules.
            if (!valid
                    || !seen.equals(identifiers)
                    || !((!options.headCut
                    && !CuttingSupport.fitsRules(origin, options))
                    || candidate.cuts.isEmpty()
                    || CuttingSupport.fitsRules(candidate, options))) {
                continue;
            }
            final CuttingSupport.Sheet improved;
            // The candidate is refreshed, improved by TreeEngine and refreshed again on the stock
            // outline. An IllegalStateException from these steps discards only this attempt.
            try {
                CuttingSupport.updateSheet(candidate,
                        CuttingSupport.stockArc(stock, options), options,
                        cancel);
                improved = TreeEngine.improveSheet(candidate,
                        stock, options, cancel);
                CuttingSupport.updateSheet(improved,
                        CuttingSupport.stockArc(stock, options), options,
                        cancel);
            } catch (IllegalStateException ignored) {
                continue;
            }
            // With minimizeRotations, a candidate with more rotated pieces than the current best
            // is dropped before the quality comparison.
            if (options.minimizeRotations
                    && countRotated(improved) > countRotated(best)) {
                continue;
            }
            // An accepted candidate becomes the new reference, so later attempts must beat it.
            if (isBetter(improved, best, options)) {
                best = improved;
            }
        }
        return new Candidate(best, tries);
    }

    static List<String> finalCompaction(
            CuttingSupport.CuttingProblem problem,
            BooleanSupplier cancel,
            OptronProgressListener progress,
            int scope,
            int tries,
            int workers
    ) {
        // Ranks the sheets, runs improvePlan in parallel batches over the first scope of them,
        // applies each improvement and returns metrics.
        long started = System.nanoTime();
        CuttingSupport.Options options = problem.options;
        int attempts = 0;
        int changes = 0;
        int touched = 0;
        List<Integer> indexes = new ArrayList<>();
        for (int i = 0; i < problem.layout.sheets.size(); i++) {
            indexes.add(i);
        }
        // Sheet positions are sorted by ascending fill ratio (placed area over stock area), so the
        // emptiest sheets are searched first when scope limits the count.
        indexes.sort(Comparator.comparingDouble(index -> {
            CuttingSupport.Sheet sheet =
                    problem.layout.sheets.get(index);
            double area = 0.0;
            for (CuttingSupport.Placement cut : sheet.assignments) {
                area += cut.arc.area();
            }
            CuttingSupport.Stock stock =
                    problem.stocks.get(sheet.index);
            return area / (stock.width * stock.length);
        }));
        // A scope of 0 means every sheet.
        int totalPlans = scope == 0
                ? indexes.size()
                : Math.min(scope, indexes.size());
        // At least one worker, and never more than the sheets to process; for example, 8 workers
        // with scope 3 gives 3.
        int activeWorkers = Math.max(1, Math.min(workers, totalPlans));
        AtomicBoolean stop = new AtomicBoolean(false);
        // Nothing runs, and the counters stay zero, when there are no sheets, the layout is
        // invalid or a limit is already reached.
        if (totalPlans > 0
                && CuttingSupport.isLayoutValid(problem.layout, options)
                && !CuttingSupport.limitReached(progress, problem.layout,
                options)) {
            ExecutorService executor =
                    new OptronExecutor(activeWorkers, progress);
            try {
                CuttingSupport.reportProgress(progress, 0.98,
                        "Compactación final", problem.layout,
                        problem.demands.size(), options);
                if (progress != null) {
                    progress.attempts(0, totalPlans * tries,
                            "Compactación final", activeWorkers);
                }
                int position = 0;
                // Each batch submits one task per worker and waits for them in order; the next
                // batch starts only once the whole batch is handled.
                while (position < totalPlans) {
                    CuttingSupport.checkCancelled(cancel);
                    if (CuttingSupport.limitReached(progress, problem.layout,
                            options)) {
                        break;
                    }
                    List<Future<Candidate>> futures = new ArrayList<>();
                    int end = Math.min(totalPlans,
                            position + activeWorkers);
                    for (int i = position; i < end; i++) {
                        int index = indexes.get(i);
                        CuttingSupport.Sheet sheet =
                                problem.layout.sheets.get(index);
                        // Each task gets the sheet object read at submit time. Positions never
                        // repeat, so no task works on a sheet that another task's result replaces.
                        futures.add(executor.submit(() -> improvePlan(
                                sheet, index, problem.stocks,
                                options, tries, cancel, stop)));
                    }
                    for (int i = position; i < end; i++) {
                        CuttingSupport.checkCancelled(cancel);
                        // A limit seen here sets the stop flag, so running tasks quit at their
                        // next attempt, cancels the batch and ends the run.
                        if (CuttingSupport.limitReached(progress,
                                problem.layout, options)) {
                            stop.set(true);
                            CuttingSupport.cancelAll(futures);
                            break;
                        }
                        // Poll the result so that a stop request is noticed while waiting.
                        while (true) {
                            CuttingSupport.checkCancelled(cancel);
                            if (CuttingSupport.limitReached(progress,
                                    problem.layout, options)) {
                                stop.set(true);
                                CuttingSupport.cancelAll(futures);
                                break;
                            }
                            try {
                                // Waits in 100 ms slices. A timeout loops back to recheck cancel
                                // and limits. An interrupt restores the flag and becomes a
                                // CancellationException. A task's runtime exception is rethrown as
                                // is, and any other cause is wrapped in an IllegalStateException.
                                futures.get(i - position)
                                        .get(100L, TimeUnit.MILLISECONDS);
                            } catch (TimeoutException e) {
                                continue;
                            } catch (InterruptedException e) {
                                Thread.currentThread().interrupt();
                                throw new CancellationException();
                            } catch (ExecutionException e) {
                                Throwable cause = e.getCause();
                                if (cause instanceof RuntimeException) {
                                    throw (RuntimeException) cause;
                                }
                                throw new IllegalStateException(cause);
                            }
                            break;
                        }
                        if (stop.get()) break;
                        // The future completed in the loop above; this reads its Candidate.
                        Candidate candidate = CuttingSupport.await(
                                futures.get(i - position));
                        attempts += candidate.tries;
                        touched += 1;
                        int sheetIndex = indexes.get(i);
                        // A different object means improvePlan found a better sheet. It replaces
                        // the original at its position, and the layout is refreshed at once so
                        // that later limit checks and progress reports see the change.
                        if (candidate.sheet
                                != problem.layout.sheets.get(
                                sheetIndex)) {
                            problem.layout.sheets.set(
                                    sheetIndex, candidate.sheet);
                            CuttingSupport.refreshLayout(problem.layout,
                                    problem.stocks, options);
                            changes += 1;
                        }
                        // Progress moves from 0.98 to 0.989 across the sheets; with 2 of 4 sheets
                        // done it reports 0.9845.
                        double fraction = 0.98
                                + 0.009 * touched / totalPlans;
                        CuttingSupport.reportProgress(progress, fraction,
                                "Compactación final",
                                problem.layout,
                                problem.demands.size(), options);
                        if (progress != null) {
                            progress.attempts(attempts,
                                    totalPlans * tries,
                                    "Compactación final",
                                    activeWorkers);
                        }
                    }
                    if (stop.get()) break;
                    position += activeWorkers;
                }
                // A final improve runs on the layout after all batches or after an early stop.
                CuttingSupport.improve(problem.layout, problem.stocks,
                        problem.demands.size(), options, cancel);
            } finally {
                // Setting stop in finally makes any task still running quit at its next attempt
                // before the executor shuts down, even after an exception.
                stop.set(true);
                CuttingSupport.shutdownExecutor(executor);
            }
        }
        // Metrics report scope, tries per sheet, sheets finished, total attempts, replacements and
        // workers, plus elapsed milliseconds.
        return Arrays.asList(
                "OPTRON_ADDITIONAL_COMPACT|1",
                "OPTRON_ADDITIONAL_COMPACT_SCOPE|" + scope,
                "OPTRON_ADDITIONAL_COMPACT_TRIES|" + tries,
                "OPTRON_ADDITIONAL_COMPACT_SHEETS|" + touched,
                "OPTRON_ADDITIONAL_COMPACT_ATTEMPTS|" + attempts,
                "OPTRON_ADDITIONAL_COMPACT_CHANGES|" + changes,
                "OPTRON_ADDITIONAL_COMPACT_WORKERS|"
                        + activeWorkers,
                "OPTRON_STAGE_MS_ADDITIONAL_COMPACT|"
                        + (System.nanoTime() - started) / 1_000_000L
        );
    }
}
