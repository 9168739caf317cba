package app.search;

import static app.search.SolverSupport.*;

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

import app.search.SearchSolver.SolveResult;
import app.search.SolverSupport.Assignment;
import app.search.SolverSupport.Attempt;
import app.search.SolverSupport.Bin;
import app.search.SolverSupport.Bounds2;
import app.search.SolverSupport.Constraint;
import app.search.SolverSupport.Instance;
import app.search.SolverSupport.Params;
import app.search.SolverSupport.Piece;
import app.search.SolverSupport.Route;
import app.search.SolverSupport.Solution;
import optron.OptronProgressListener;
import optron.WorkerPool;

public final class LnsSolver {

    private static final int ROUNDS      = 24;
    private static final int WORKERS     = 4;

    private LnsSolver() {}

    private static Solution rebuildSolution(final Solution source,
                                            final List<Bin> bins,
                                            final Params p) {
        final Solution out = new Solution();
        out.label = source.label;
        out.unplaced.addAll(source.unplaced);
        for (final Route r : source.routes) {
            out.routes.add(rebuildRoute(r, bins.get(r.binIndex), p));
        }
        recomputeSolution(out, bins, p);
        return out;
    }

    private static double nodeUtilization(final Route r, final List<Bin> bins) {
        double area = 0.0;
        for (final Assignment a : r.assignments) {
            area += a.piece.width * a.piece.height;
        }
        final Bin b = bins.get(r.binIndex);
        return area / (b.width * b.height);
    }

    private static boolean isIntegral(final double v) {
        return nearlyEqual(v, Math.rint(v));
    }

    private static boolean hasIntegralData(final Instance in) {
        final Params p = in.params;
        if (!isIntegral(p.a) || !isIntegral(p.b) || !isIntegral(p.c)
                || !isIntegral(p.d) || !isIntegral(p.e)) {
            return false;
        }
        for (final Piece pc : in.pieces) {
            if (!isIntegral(pc.width) || !isIntegral(pc.height)) {
                return false;
            }
        }
        for (final Bin b : in.bins) {
            if (!isIntegral(b.width) || !isIntegral(b.height)) {
                return false;
            }
        }
        return true;
    }

    private static double totalCost(final Solution s) {
        double total = 0.0;
        for (final Route r : s.routes) {
            total += routeCost(r);
        }
        return total;
    }

    private static boolean isBetter(final Solution a, final Solution b) {
        if (a.binsUsed != b.binsUsed) {
            return a.binsUsed > b.binsUsed;
        }
        if (!nearlyEqual(a.cost, b.cost)) {
            return a.cost < b.cost;
        }
        if (a.routes.size() != b.routes.size()) {
            return a.routes.size() < b.routes.size();
        }
        if (!nearlyEqual(a.fill, b.fill)) {
            return a.fill > b.fill;
        }
        if (!nearlyEqual(a.balance, b.balance)) {
            return a.balance > b.balance;
        }
        if (a.waste != b.waste) {
            return a.waste < b.waste;
        }
        return totalCost(a) < totalCost(b) - 1e-7;
    }

    private static boolean tryAccept(final Solution candidate,
                                     final Instance in,
                                     final BooleanSupplier cancelled) {
        if (!checkSolution(candidate, in.params)
                || candidate.binsUsed != in.pieces.size()) {
            return false;
        }
        for (final Route route : candidate.routes) {
            if (!route.constraints.isEmpty() && !"AUTO".equals(in.params.mode)) {
                final Bounds2 b = computeBounds(in.bins.get(route.binIndex),
                        in.params);
                final Constraint c = route.constraints.get(0);
                final boolean actual = satisfies(c.a, c.c);
                final boolean expected = "SHORT".equals(in.params.mode)
                        ? b.d <= b.c
                        : b.d > b.c;
                if (actual != expected) {
                    return false;
                }
            }
        }
        finishAcceptance(candidate, in.bins, in.pieces.size(), in.params,
                cancelled);
        return true;
    }

    private static Solution destroyAndRepair(final Solution best,
                                             final Instance in,
                                             final int round,
                                             final int worker,
                                             final BooleanSupplier cancelled) {
        final Params p = in.params;
        final List<Bin> bins = in.bins;
        final Random rnd = new Random(5112026L + round * 101L + worker);
        final List<Route> routes = new ArrayList<Route>(best.routes);
        routes.sort(Comparator.comparingDouble(r -> nodeUtilization(r, bins)));
        final Route weak = routes.remove(round % Math.min(3, routes.size()));
        if (worker == 0) {
            final Solution candidate = new Solution();
            candidate.label = best.label;
            for (final Route r : best.routes) {
                if (r != weak) {
                    candidate.routes.add(rebuildRoute(r, bins.get(r.binIndex),
                            p));
                }
            }
            final List<Piece> released = new ArrayList<Piece>();
            for (final Assignment a : weak.assignments) {
                released.add(a.piece);
            }
            released.sort((x, y) -> Double.compare(y.width * y.height,
                    x.width * x.height));
            if ((round % 3) == 1) {
                Collections.shuffle(released, rnd);
            }
            for (final Piece piece : released) {
                checkCancelled(cancelled);
                Attempt chosenAttempt = null;
                for (final Route r : candidate.routes) {
                    final Attempt at = tryInsert(r, piece, p, round % 3,
                            cancelled, 0, new BitSet(), (round % 2) == 0);
                    if (at != null && (chosenAttempt == null
                            || at.cost < chosenAttempt.cost)) {
                        chosenAttempt = at;
                    }
                }
                if (chosenAttempt == null) {
                    return null;
                }
                applyAttempt(chosenAttempt, piece);
            }
            recomputeSolution(candidate, bins, p);
            return candidate;
        }
        Collections.shuffle(routes, rnd);
        final int destroy = Math.min(routes.size(),
                2 + (round % 9));
        final List<Route> selected = new ArrayList<Route>();
        selected.add(weak);
        selected.addAll(routes.subList(0, destroy));
        final List<Piece> released = new ArrayList<Piece>();
        for (final Route r : selected) {
            for (final Assignment a : r.assignments) {
                released.add(a.piece);
            }
        }
        if (released.size() > 180) {
            return null;
        }
        final int[] used = new int[bins.size()];
        for (final Route r : best.routes) {
            if (!selected.contains(r)) {
                used[r.binIndex]++;
            }
        }
        final List<Bin> allowed = new ArrayList<Bin>();
        for (int i = 0; i < bins.size(); i++) {
            final Bin b = bins.get(i);
            allowed.add(new Bin(b.index, b.width, b.height,
                    Math.min(selected.size(), b.count - used[i])));
        }
        final Solution repair;
        if (worker == 1) {
            repair = solveSeeded(released, allowed, p, cancelled, rnd,
                    1_000_000 + (round % 4));
        } else if (worker == 2 && p.limit == Integer.MAX_VALUE
                && hasIntegralData(in)) {
            repair = solveExact(released, allowed, p, cancelled, rnd,
                    round % 8);
        } else if (p.exact) {
            repair = solveBounded(released, allowed, p, round % 12, cancelled);
        } else {
            Collections.shuffle(released, rnd);
            repair = solveGreedy(released, allowed, p, round % 3, cancelled, 0,
                    new BitSet(), (round % 2) == 0);
        }
        if (!repair.unplaced.isEmpty()
                || repair.routes.size() > selected.size()) {
            return null;
        }
        if (p.exact) {
            for (int i = 0; i < repair.routes.size(); i++) {
                final Route route = repair.routes.get(i);
                if (!isRouteFeasible(route, p) && !route.constraints.isEmpty()) {
                    final Route fixed = new Route(route.binIndex,
                            computeBounds(bins.get(route.binIndex), p));
                    fixed.unplaced.clear();
                    fixed.assignments.addAll(route.assignments);
                    if (!repairRoute(computeBounds(bins.get(route.binIndex), p),
                            route.assignments, p, fixed, true,
                            new int[]{3000}, cancelled)
                            || !isRouteFeasible(fixed, p)) {
                        return null;
                    }
                    repair.routes.set(i, fixed);
                }
            }
        }
        final Solution candidate = new Solution();
        candidate.label = best.label;
        for (final Route r : best.routes) {
            if (!selected.contains(r)) {
                candidate.routes.add(r);
            }
        }
        candidate.routes.addAll(repair.routes);
        recomputeSolution(candidate, bins, p);
        return candidate;
    }

    static List<String> runLns(final Instance in,
                                       final boolean periodicPolish,
                                       final BooleanSupplier cancelled,
                                       final OptronProgressListener progress) {
        final long started = System.nanoTime();
        int attempts = 0;
        int accepted = 0;
        int improvements = 0;
        int polishedTrees = 0;
        Solution best = in.solution;
        Solution current = best;
        final Params p = in.params;
        final ExecutorService service =
                new WorkerPool(in.threads, progress);
        try {
            if (checkSolution(best, p) && best.routes.size() > 1
                    && p.limit == Integer.MAX_VALUE) {
            for (int round = 0; round < ROUNDS; round++) {
                checkCancelled(cancelled);
                if (shouldStop(progress, best, p)) {
                    break;
                }
                final int finalRound = round;
                final Solution finalCurrent = current;
                final List<Future<Solution>> futures =
                        new ArrayList<Future<Solution>>();
                for (int wkr = 0; wkr < WORKERS; wkr++) {
                    final int finalWorker = wkr;
                    futures.add(service.submit(() -> destroyAndRepair(
                            finalCurrent, in, finalRound, finalWorker,
                            cancelled)));
                }
                Solution iterationBest = null;
                for (final Future<Solution> future : futures) {
                    checkCancelled(cancelled);
                    if (shouldStop(progress, best, p)) {
                        cancelAll(futures);
                        break;
                    }
                    final Solution candidate = awaitResult(future);
                    attempts++;
                    if (candidate != null && candidate.cost <= best.cost + 1e-7
                            && candidate.routes.size() <= best.routes.size()
                            && tryAccept(candidate, in, cancelled)) {
                        if (iterationBest == null
                                || isBetter(candidate, iterationBest)) {
                            iterationBest = candidate;
                        }
                    }
                    if (progress != null) {
                        progress.attempts(attempts,
                                ROUNDS * WORKERS, "LNS",
                                Math.min(in.threads, WORKERS));
                    }
                }
                if (iterationBest != null && (isBetter(iterationBest, current)
                        || iterationBest.fill + 1e-7 >= best.fill * 0.75
                        && iterationBest.waste <= best.waste * 1.15)) {
                    current = iterationBest;
                    accepted++;
                }
                if (periodicPolish && p.periodic && (round + 1) % 8 == 0
                        && !shouldStop(progress, best, p)) {
                    final Solution polished = rebuildSolution(current,
                            in.bins, p);
                    for (int r = 0; r < polished.routes.size(); r++) {
                        checkCancelled(cancelled);
                        final Route route = polished.routes.get(r);
                        polished.routes.set(r, Polisher.polishRoute(route,
                                in.bins.get(route.binIndex), p, cancelled));
                    }
                    recomputeSolution(polished, in.bins, p);
                    if (tryAccept(polished, in, cancelled)) {
                        current = polished;
                        polishedTrees++;
                    }
                }
                if (isBetter(current, best)) {
                    best = current;
                    improvements++;
                }
                if ((round + 1) % 6 == 0) {
                    current = best;
                }
                reportProgress(progress, 0.84 + 0.12 * (round + 1) / ROUNDS,
                        "LNS - búsqueda de vecindarios", best, in.pieces.size(),
                        p);
            }
            }
        } finally {
            shutdownService(service);
        }
        in.solution = best;
        return Arrays.asList("OPTRON_TECHNIQUE|TEC-12|" + attempts,
                "OPTRON_LNS_ATTEMPTS|" + attempts,
                "OPTRON_LNS_ACCEPTED|" + accepted,
                "OPTRON_LNS_IMPROVEMENTS|" + improvements,
                "OPTRON_LNS_PERIODIC_TREES|" + polishedTrees,
                "OPTRON_STAGE_MS_LNS|"
                        + (System.nanoTime() - started) / 1_000_000L);
    }

    private static OptronProgressListener scaleProgress(
            final OptronProgressListener inner,
            final double start,
            final double end) {
        if (inner == null) {
            return null;
        }
        return new OptronProgressListener() {
            @Override public void update(final double fraction,
                                         final String phase, final int total,
                                         final int a, final int b, final double busy,
                                         final int aw, final boolean finished
            ) {
                inner.update(
                        start + (end - start) * Math.max(
                                0.0, Math.min(1.0, fraction)),
                        phase, total, a, b, busy, aw, finished);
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

    public static List<String> solve(final List<String> body,
                                     final BooleanSupplier cancelled,
                                     final int threads,
                                     final int seed,
                                     final OptronProgressListener progress,
                                     final String variant) {
        return buildResult(body, cancelled, threads, seed, progress, variant)
                .finish(cancelled, progress);
    }

    static SolveResult buildResult(
            final List<String> body, final BooleanSupplier cancelled,
            final int threads, final int seed,
            final OptronProgressListener progress, final String variant) {
        if (!Arrays.asList("A", "B", "C", "D").contains(variant)) {
            throw new IllegalArgumentException("Variante LNS inválida");
        }
        final Instance in = buildInstance(body, cancelled, threads, seed,
                scaleProgress(progress, 0.0, 0.80));
        final List<String> records = new ArrayList<String>();
        if ("B".equals(variant) || "C".equals(variant)) {
            for (final String record : Polisher.polish(in, cancelled,
                    scaleProgress(progress, 0.80, 0.84))) {
                records.add("OPTRON_PRE_" + record.substring(
                        "OPTRON_".length()));
            }
        }
        records.addAll(runLns(in, "D".equals(variant), cancelled, progress));
        if (!"B".equals(variant)) {
            records.addAll(Polisher.polish(in, cancelled,
                    scaleProgress(progress, 0.96, 0.99)));
        }
        records.add("OPTRON_LNS_VARIANT|" + variant);
        if ("B".equals(variant)) {
            records.add("OPTRON_BASE_VERSION|0.5.9");
        }
        return new SolveResult(in, "0.5.11", "LNS_" + variant,
                "0.5.11 LNS " + variant, records);
    }

}
