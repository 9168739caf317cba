package app.search;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.function.BooleanSupplier;

import optron.OptronProgressListener;
import optron.ProgressExecutor;

public final class BeamSearch {
    private BeamSearch() {
    }

    private static SolverSupport.Solution copyState(SolverSupport.Solution source) {
        SolverSupport.Solution copy = new SolverSupport.Solution();
        copy.routes.addAll(source.routes);
        copy.unplaced.addAll(source.unplaced);
        return copy;
    }

    private static boolean isValid(SolverSupport.Solution solution, SolverSupport.Problem problem) {
        return !problem.params.strict || SolverSupport.isLegal(solution, problem.params);
    }

    private static SolverSupport.Solution runBeam(SolverSupport.Problem problem, int width, int variant,
            BooleanSupplier cancel) {
        List<SolverSupport.Piece> pieces = new ArrayList<>(problem.pieces);
        pieces.sort((a, b) -> Double.compare(score(b, variant), score(a, variant)));
        List<State> beam = new ArrayList<>();
        beam.add(new State(new SolverSupport.Solution(), new int[problem.bins.size()], problem, variant));
        for (SolverSupport.Piece piece : pieces) {
            SolverSupport.checkCancelled(cancel);
            List<State> next = new ArrayList<>();
            for (State state : beam) {
                List<Candidate> candidates = new ArrayList<>();
                for (int i = 0; i < state.state.routes.size(); i++) {
                    expand(candidates, state.state.routes.get(i), i, piece, problem, variant, 0D, cancel);
                }
                for (int b = 0; b < problem.bins.size(); b++) {
                    SolverSupport.Bin bin = problem.bins.get(b);
                    if (state.counts[b] < bin.count) {
                        expand(candidates,
                                new SolverSupport.Route(b, SolverSupport.newBounds(bin, problem.params)), -1,
                                piece, problem, variant, bin.width * bin.height, cancel);
                    }
                }
                candidates.sort(Comparator.comparingDouble(c -> c.score));
                if (candidates.isEmpty()) {
                    SolverSupport.Solution ns = copyState(state.state);
                    ns.unplaced.add(piece);
                    SolverSupport.recompute(ns, problem.bins, problem.params);
                    next.add(new State(ns, state.counts, problem, variant));
                    continue;
                }
                for (int i = 0; i < Math.min(6, candidates.size()); i++) {
                    Candidate candidate = candidates.get(i);
                    SolverSupport.Solution ns = copyState(state.state);
                    int[] counts = state.counts.clone();
                    SolverSupport.Attempt move = candidate.move;
                    SolverSupport.Route route = SolverSupport.reroute(move.route,
                            problem.bins.get(move.route.binIndex), problem.params);
                    move.route = route;
                    SolverSupport.applyAttempt(move, piece);
                    if (candidate.index < 0) {
                        ns.routes.add(route);
                        counts[route.binIndex]++;
                    } else {
                        ns.routes.set(candidate.index, route);
                    }
                    SolverSupport.recompute(ns, problem.bins, problem.params);
                    next.add(new State(ns, counts, problem, variant));
                }
            }
            next.sort(Comparator.comparingDouble(s -> s.score));
            beam = new ArrayList<>();
            Set<String> keys = new HashSet<>();
            for (State state : next) {
                if (keys.add(state.key)) {
                    beam.add(state);
                    if (beam.size() >= width) {
                        break;
                    }
                }
            }
        }
        SolverSupport.Solution best = null;
        for (State state : beam) {
            SolverSupport.checkCancelled(cancel);
            SolverSupport.Solution candidate = state.state;
            if (problem.params.strict) {
                if (!candidate.unplaced.isEmpty()) {
                    continue;
                }
                candidate = copyState(candidate);
                boolean ok = true;
                for (int i = 0; i < candidate.routes.size(); i++) {
                    SolverSupport.Route route = candidate.routes.get(i);
                    if (!route.constraints.isEmpty() && !SolverSupport.isRouteValid(route, problem.params)) {
                        SolverSupport.Bounds2 bounds = SolverSupport.newBounds(
                                problem.bins.get(route.binIndex), problem.params);
                        SolverSupport.Route repaired = new SolverSupport.Route(route.binIndex, bounds);
                        repaired.rects.clear();
                        repaired.assignments.addAll(route.assignments);
                        if (!SolverSupport.repackRoute(bounds, route.assignments, problem.params, repaired,
                                true, new int[] { 3000 }, cancel) || !SolverSupport.isRouteValid(repaired, problem.params)) {
                            ok = false;
                            break;
                        }
                        candidate.routes.set(i, repaired);
                    }
                }
                if (!ok) {
                    continue;
                }
                SolverSupport.recompute(candidate, problem.bins, problem.params);
            }
            if (isValid(candidate, problem) && candidate.isBetterThan(best, problem.params)) {
                SolverSupport.finishSolution(candidate, problem.bins, problem.pieces.size(), problem.params, cancel);
                best = candidate;
            }
        }
        return best;
    }

    private static void expand(List<Candidate> candidates, SolverSupport.Route route, int index,
            SolverSupport.Piece piece, SolverSupport.Problem problem, int variant, double newBinCost,
            BooleanSupplier cancel) {
        for (SolverSupport.Bounds2 rect : route.rects) {
            SolverSupport.checkCancelled(cancel);
            for (int rotate = 0; rotate < (piece.rotatable
                    && !SolverSupport.isSquare(piece.width, piece.height) ? 2 : 1); rotate++) {
                for (int first = 0; first < 2; first++) {
                    SolverSupport.Attempt move = SolverSupport.tryPlace(route, rect, piece, rotate == 1,
                            first == 0, problem.params, 0);
                    if (move == null) {
                        continue;
                    }
                    double maxAdded = 0D;
                    for (SolverSupport.Bounds2 added : move.added) {
                        maxAdded = Math.max(maxAdded, added.area());
                    }
                    double cost = newBinCost * 2D + rect.area()
                            - piece.width * piece.height - maxAdded * 0.35D + move.removed.size() * 100;
                    // In strict mode, favour moves that push an invalid route past its first constraint edge
                    if (problem.params.strict && !route.constraints.isEmpty()
                            && !SolverSupport.isRouteValid(route, problem.params)) {
                        SolverSupport.Constraint constraint = route.constraints.get(0);
                        boolean firstEdge = SolverSupport.usesFirst(constraint.lower, constraint.ref);
                        if ((firstEdge ? move.rect.x : move.rect.y)
                                >= (firstEdge ? constraint.lower : constraint.upper) + problem.params.tolerance
                                        - 1e-7D) {
                            cost -= 500000D;
                        }
                    }
                    candidates.add(new Candidate(index, move, cost));
                }
            }
        }
    }

    private static double score(SolverSupport.Piece piece, int variant) {
        return switch (variant % 4) {
            case 1 -> Math.max(piece.width, piece.height);
            case 2 -> Math.min(piece.width, piece.height);
            case 3 -> piece.width + piece.height;
            default -> piece.width * piece.height;
        };
    }

    private static final class State {
        final SolverSupport.Solution state;
        final int[] counts;
        final double score;
        final String key;

        State(SolverSupport.Solution state, int[] counts, SolverSupport.Problem problem, int variant) {
            this.state = state;
            this.counts = counts;
            double satisfying = 0D;
            double largestRoute = 0D;
            double useless = 0D;
            int invalidRoutes = 0;
            for (SolverSupport.Route route : state.routes) {
                if (problem.params.strict && !route.constraints.isEmpty()
                        && !SolverSupport.isRouteValid(route, problem.params)) {
                    invalidRoutes++;
                }
                for (SolverSupport.Bounds2 rect : route.rects) {
                    double area = rect.area();
                    if (Math.min(rect.width, rect.height) >= 150D) {
                        satisfying += area;
                        largestRoute = Math.max(largestRoute, area);
                    } else {
                        useless += area;
                    }
                }
            }
            // Lower is better; unplaced pieces outweigh everything else
            score = state.unplaced.size() * 1000000000000000D + state.score + useless * (variant % 2 == 0 ? 0.4D : 0.8D)
                    - satisfying * 0.025D - largestRoute * 0.025D + invalidRoutes * 300000
                    + state.extra * 100;
            List<String> routes = new ArrayList<>();
            for (SolverSupport.Route route : state.routes) {
                List<String> rects = new ArrayList<>();
                for (SolverSupport.Bounds2 rect : route.rects) {
                    rects.add(rect.x + ":" + rect.y + ":" + rect.width + ":" + rect.height + ":" + rect.flag);
                }
                Collections.sort(rects);
                routes.add(route.binIndex + ":" + rects + ":" + SolverSupport.isRouteValid(route, problem.params));
            }
            Collections.sort(routes);
            key = routes.toString();
        }
    }

    private static final class Candidate {
        final int index;
        final SolverSupport.Attempt move;
        final double score;

        Candidate(int index, SolverSupport.Attempt move, double score) {
            this.index = index;
            this.move = move;
            this.score = score;
        }
    }

    public static List<String> solve(List<String> lines, BooleanSupplier cancel, int attempts, int workers,
            OptronProgressListener progress) {
        return search(lines, cancel, attempts, workers, progress).finish(cancel, progress);
    }

    static SearchSolver.SolveResult search(List<String> lines, BooleanSupplier cancel, int attempts,
            int workers, OptronProgressListener progress) {
        long start = System.nanoTime();
        if (attempts < 1 || workers < 1 || workers > Runtime.getRuntime().availableProcessors()) {
            throw new IllegalArgumentException("Configuración inválida");
        }
        SolverSupport.Problem problem = SolverSupport.load(lines, cancel);
        int width = Math.min(16, Math.max(4, attempts / 2));
        int runs = Math.min(4, attempts);
        int done = 0;
        int fallback = 0;
        SolverSupport.Solution best = null;
        SolverSupport.reportProgress(progress, 0D, "Beam Search", null, problem.pieces.size(), problem.params);
        ExecutorService executor = new ProgressExecutor(Math.min(workers, runs), progress);
        try {
            List<Future<SolverSupport.Solution>> futures = new ArrayList<>();
            for (int run = 0; run < runs; run++) {
                final int seed = run;
                futures.add(executor.submit(() -> runBeam(problem, width, seed, cancel)));
            }
            for (Future<SolverSupport.Solution> future : futures) {
                SolverSupport.checkCancelled(cancel);
                SolverSupport.Solution candidate = SolverSupport.awaitResult(future);
                if (++done >= 0 && candidate != null && candidate.isBetterThan(best, problem.params)) {
                    best = candidate;
                }
                SolverSupport.reportProgress(progress, 0.80D * done / runs, "Beam Search - fronteras",
                        best, problem.pieces.size(), problem.params);
                if (progress != null) {
                    progress.attempts(done, runs, "Beam Search", Math.min(workers, runs));
                }
                if (SolverSupport.shouldStop(progress, best, problem.params)) {
                    SolverSupport.closeAll(futures);
                    break;
                }
            }
        } finally {
            SolverSupport.shutdown(executor);
        }
        if (best == null && problem.params.strict) {
            for (int mode = 0; mode < 12; mode++) {
                SolverSupport.checkCancelled(cancel);
                SolverSupport.Solution candidate = SolverSupport.buildStart(problem.pieces, problem.bins,
                        problem.params, mode, cancel);
                fallback++;
                if (isValid(candidate, problem) && candidate.isBetterThan(best, problem.params)) {
                    SolverSupport.finishSolution(candidate, problem.bins, problem.pieces.size(),
                            problem.params, cancel);
                    best = candidate;
                }
                if (SolverSupport.shouldStop(progress, best, problem.params)) {
                    break;
                }
            }
        }
        if (best == null) {
            throw new IllegalStateException("Beam Search no encontró una distribución válida. No se relajaron las restricciones.");
        }
        SolverSupport.Instance instance = new SolverSupport.Instance(best, problem.bins, problem.pieces,
                problem.params, start, 0L, 0L, Math.min(workers, runs), 0, 0, 0, 0, 0, 0, 0, 0, 0,
                false, false, false, new int[2], new int[2], new long[8]);
        List<String> extra = new ArrayList<>(List.of(
                "OPTRON_TECHNIQUE|TEC-13|" + done,
                "OPTRON_BEAM_WIDTH|" + width,
                "OPTRON_BEAM_RUNS|" + done,
                "OPTRON_BEAM_FALLBACK|" + fallback
        ));
        if (!SolverSupport.shouldStop(progress, best, problem.params)) {
            for (String line : Polisher.polish(instance, cancel, progress)) {
                if (!line.startsWith("OPTRON_BASE_VERSION|")) {
                    extra.add(line);
                }
            }
        }
        return new SearchSolver.SolveResult(instance, "0.5.12", "BEAM",
                "0.5.12 Beam Search", extra);
    }
}
