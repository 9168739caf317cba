/*
 * Runs several search stages in sequence on one problem: instance building, tree optimisation,
 * large-neighbourhood search, another tree pass, branch and bound and a last tree pass. Each stage
 * gets a listener that maps its progress into its own slice of the overall range. Metrics from
 * repeated stages get distinct prefixes so their names do not collide.
 */
package app.search;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import optron.OptronProgressListener;

public final class HybridSolver {
    private HybridSolver() {
    }

    /**
     * Drops the first seven characters of each metric, the length of "OPTRON_", and puts the
     * prefix after OPTRON_: "OPTRON_X|3" with "PRE_" becomes "OPTRON_PRE_X|3". A metric shorter
     * than seven characters throws.
     */
    private static void appendPrefixed(
            List<String> destination,
            List<String> metrics,
            String prefix
    ) {
        for (String metric : metrics) {
            destination.add("OPTRON_"
                    + prefix + metric.substring(7));
        }
    }

    // Maps the listener's progress into the [start, end] range without ever going back.
    private static OptronProgressListener scaleListener(
            OptronProgressListener base,
            double start,
            double end
    ) {
        // A null listener stays null, so the stage gets no progress reporting.
        if (base == null) return null;
        return new OptronProgressListener() {
            // Highest fraction sent so far; update is synchronized, so concurrent reports see a
            // consistent value.
            private double lastFraction = start;

            @Override
            public synchronized void update(
                    double fraction,
                    String message,
                    int placed,
                    int total,
                    int sheets,
                    double utilizationPercent,
                    int cuts,
                    boolean bestAvailable
            ) {
                // Example: in the band 0.78 to 0.88, a stage at 0.5 reports 0.83, and a later 0.3,
                // which maps to 0.81, is raised to 0.83.
                double current = start
                        + (end - start)
                        * Math.max(0.0, Math.min(1.0, fraction));
                lastFraction = Math.max(lastFraction, current);
                base.update(lastFraction, message,
                        placed, total,
                        sheets, utilizationPercent,
                        cuts, bestAvailable);
            }

            // Counts, worker numbers and the stop request pass through unscaled.
            @Override
            public void attempts(int done, int total, String message,
                                 int workersInUse) {
                base.attempts(done, total, message, workersInUse);
            }

            @Override
            public void activeWorkers(int value) {
                base.activeWorkers(value);
            }

            @Override
            public boolean stopAfterBest() {
                return base.stopAfterBest();
            }
        };
    }

    public static List<String> solveHybrid(
            List<String> rawLines,
            BooleanSupplier cancel,
            int maxAttempts,
            int workers,
            OptronProgressListener progress
    ) {
        return buildHybridModel(rawLines, cancel, maxAttempts,
                workers, progress)
                .finish(cancel, progress);
    }

    static CuttingPlanner.EngineResult buildHybridModel(
            List<String> rawLines,
            BooleanSupplier cancel,
            int maxAttempts,
            int workers,
            OptronProgressListener progress
    ) {
        // Progress slices: building up to 0.75, tree passes at 0.75-0.78, 0.88-0.90 and 0.95-0.97,
        // LNS at 0.78-0.88 and branch and bound at 0.90-0.95.
        CuttingSupport.CuttingProblem problem =
                CuttingSupport.buildInstance(rawLines, cancel, maxAttempts,
                        workers, scaleListener(progress, 0.0, 0.75));

        List<String> metrics = new ArrayList<>();
        appendPrefixed(metrics, TreeEngine.optimizeTrees(
                problem, cancel, scaleListener(progress, 0.75, 0.78)),
                "PRE_");
        metrics.addAll(LnsSolver.runLns(problem, false, cancel,
                scaleListener(progress, 0.78, 0.88)));
        appendPrefixed(metrics, TreeEngine.optimizeTrees(
                problem, cancel, scaleListener(progress, 0.88, 0.90)),
                "LNS_");
        appendPrefixed(metrics, BranchBound.explore(problem, cancel,
                maxAttempts, scaleListener(progress, 0.90, 0.95)),
                "HYBRID_");
        // The last tree pass keeps its metrics unprefixed.
        metrics.addAll(TreeEngine.optimizeTrees(problem, cancel,
                scaleListener(progress, 0.95, 0.97)));

        metrics.add("OPTRON_TECHNIQUE|TEC-17|1");
        return new CuttingPlanner.EngineResult(problem,
                "0.5.16.1", "HYBRID",
                "0.5.16.1 Híbrido", metrics);
    }
}
