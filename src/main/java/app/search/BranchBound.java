package app.search;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.function.BooleanSupplier;

import optron.OptronProgressListener;

public final class BranchBound {
    private BranchBound() {
    }

    private static double densityOf(SolverSupport.Route route, List<SolverSupport.Bin> bins) {
        double area = 0D;
        for (SolverSupport.Assignment assignment : route.assignments) {
            area += assignment.piece.width * assignment.piece.height;
        }
        SolverSupport.Bin bin = bins.get(route.binIndex);
        return area / (bin.width * bin.height);
    }

    private static SolverSupport.Solution branch(SolverSupport.Instance instance,
            List<SolverSupport.Route> selected, Stats stats, long nodeLimit, BooleanSupplier cancel) {
        List<SolverSupport.Piece> pieces = new ArrayList<>();
        List<SolverSupport.Route> frozen = new ArrayList<>();
        for (SolverSupport.Route route : instance.solution.routes) {
            if (selected.contains(route)) {
                for (SolverSupport.Assignment assignment : route.assignments) {
                    pieces.add(assignment.piece);
                }
            } else {
                frozen.add(route);
            }
        }
        if (pieces.isEmpty() || pieces.size() > 24 || frozen.isEmpty()) {
            return null;
        }
        stats.groups++;
        pieces.sort((a, b) -> Double.compare(b.width * b.height, a.width * a.height));
        Searcher searcher = new Searcher(instance, cancel, stats, nodeLimit);
        List<SolverSupport.Route> routes = searcher.descend(frozen, pieces);
        if (searcher.limitHit) {
            stats.limits++;
        }
        if (routes == null) {
            return null;
        }
        SolverSupport.Solution solution = new SolverSupport.Solution();
        solution.routes.addAll(routes);
        solution.seed = instance.solution.seed;
        SolverSupport.recompute(solution, instance.bins, instance.params);
        if (!SolverSupport.isLegal(solution, instance.params) || solution.placed != instance.pieces.size()
                || solution.score >= instance.solution.score - 1e-7D) {
            return null;
        }
        SolverSupport.finishSolution(solution, instance.bins, instance.pieces.size(), instance.params, cancel);
        return solution;
    }

    private static final class Move {
        final int index;
        final SolverSupport.Attempt move;

        Move(int index, SolverSupport.Attempt move) {
            this.index = index;
            this.move = move;
        }
    }

    private static final class Searcher {
        final SolverSupport.Instance model;
        final BooleanSupplier cancel;
        final Stats stats;
        final long limit;
        long nodes;
        boolean limitHit;

        Searcher(SolverSupport.Instance model, BooleanSupplier cancel, Stats stats, long limit) {
            this.model = model;
            this.cancel = cancel;
            this.stats = stats;
            this.limit = limit;
        }

        List<Move> moveCandidates(List<SolverSupport.Route> routes, SolverSupport.Piece piece) {
            List<Move> moves = new ArrayList<>();
            for (int i = 0; i < routes.size(); i++) {
                SolverSupport.checkCancelled(cancel);
                SolverSupport.Route route = routes.get(i);
                for (SolverSupport.Bounds2 rect : route.rects) {
                    for (int rotate = 0; rotate < (piece.rotatable
                            && !SolverSupport.isSquare(piece.width, piece.height) ? 2 : 1); rotate++) {
                        for (int first = 0; first < 2; first++) {
                            SolverSupport.Attempt move = SolverSupport.tryPlace(route, rect, piece, rotate == 1,
                                    first == 0, model.params, 0);
                            if (move != null) {
                                moves.add(new Move(i, move));
                            }
                        }
                    }
                }
            }
            moves.sort(Comparator.comparingDouble(move -> move.move.score));
            return moves;
        }

        List<SolverSupport.Route> descend(List<SolverSupport.Route> routes, List<SolverSupport.Piece> pending) {
            SolverSupport.checkCancelled(cancel);
            if (nodes >= limit) {
                limitHit = true;
                return null;
            }
            nodes++;
            stats.nodes++;
            if (pending.isEmpty()) {
                return routes;
            }
            double remaining = 0D;
            double free = 0D;
            for (SolverSupport.Piece piece : pending) {
                remaining += piece.width * piece.height;
            }
            for (SolverSupport.Route route : routes) {
                for (SolverSupport.Bounds2 rect : route.rects) {
                    free += rect.area();
                }
            }
            if (remaining > free + 1e-7D) {
                stats.areaPrunes++;
                return null;
            }
            // Branch on the piece with the fewest placement options
            int nextIndex = -1;
            List<Move> nextMoves = null;
            for (int i = 0; i < pending.size(); i++) {
                List<Move> moves = moveCandidates(routes, pending.get(i));
                if (moves.isEmpty()) {
                    continue;
                }
                if (nextMoves == null || moves.size() < nextMoves.size()) {
                    nextIndex = i;
                    nextMoves = moves;
                }
            }
            if (nextIndex < 0) {
                stats.deadPrunes++;
                return null;
            }
            SolverSupport.Piece piece = pending.get(nextIndex);
            List<SolverSupport.Piece> pendingAfter = new ArrayList<>(pending);
            pendingAfter.remove(nextIndex);
            for (Move candidate : nextMoves) {
                SolverSupport.checkCancelled(cancel);
                SolverSupport.Route route = routes.get(candidate.index);
                SolverSupport.Route working = SolverSupport.reroute(route,
                        model.bins.get(route.binIndex), model.params);
                SolverSupport.Attempt move = candidate.move;
                move.route = working;
                SolverSupport.applyAttempt(move, piece);
                List<SolverSupport.Route> nextRoutes = new ArrayList<>(routes);
                nextRoutes.set(candidate.index, working);
                List<SolverSupport.Route> result = descend(nextRoutes, pendingAfter);
                if (result != null) {
                    return result;
                }
                if (limitHit) {
                    return null;
                }
            }
            return null;
        }
    }

    private static final class Stats {
        long nodes;
        long areaPrunes;
        long deadPrunes;
        long limits;
        int groups;
        int improvements;
    }

    public static List<String> solve(List<String> lines, BooleanSupplier cancel, int attempts, int workers,
            OptronProgressListener progress) {
        return search(lines, cancel, attempts, workers, progress).finish(cancel, progress);
    }

    static SearchSolver.SolveResult search(List<String> lines, BooleanSupplier cancel, int attempts,
            int workers, OptronProgressListener progress) {
        SolverSupport.Instance instance = SolverSupport.load(lines, cancel, attempts, workers, progress);
        List<String> extra = new ArrayList<>();
        if (SolverSupport.isLegal(instance.solution, instance.params)
                && !SolverSupport.shouldStop(progress, instance.solution, instance.params)) {
            extra.addAll(Polisher.polish(instance, cancel, progress));
        }
        List<String> bb = explore(instance, cancel, attempts, progress);
        if (bb.stream().anyMatch(line -> line.startsWith("OPTRON_TREE_CHECKED|"))) {
            extra.clear();
        }
        extra.addAll(bb);
        return new SearchSolver.SolveResult(instance, "0.5.13", "BRANCH_BOUND",
                "0.5.13 Branch and Bound", extra);
    }

    static List<String> explore(SolverSupport.Instance instance, BooleanSupplier cancel,
            int attempts, OptronProgressListener progress) {
        Stats stats = new Stats();
        List<String> lines = new ArrayList<>();
        long start = System.nanoTime();
        long nodeLimit = Math.min(20000L, Math.max(1000L, attempts * 100L));
        for (int pass = 0; pass < 3 && SolverSupport.isLegal(instance.solution, instance.params)
                && !SolverSupport.shouldStop(progress, instance.solution, instance.params); pass++) {
            List<SolverSupport.Route> routes = new ArrayList<>(instance.solution.routes);
            routes.sort(Comparator.comparingDouble(route -> densityOf(route, instance.bins)));
            int window = Math.min(6, routes.size());
            boolean improved = false;
            for (int groupSize = 2; groupSize >= 1 && !improved; groupSize--) {
                for (int offset = 0; offset < window && !improved
                        && !SolverSupport.shouldStop(progress, instance.solution, instance.params); offset++) {
                    SolverSupport.checkCancelled(cancel);
                    if (groupSize == 2 && offset + 1 >= window) {
                        continue;
                    }
                    List<SolverSupport.Route> selected = groupSize == 1
                            ? Collections.singletonList(routes.get(offset))
                            : Arrays.asList(routes.get(offset), routes.get(offset + 1));
                    SolverSupport.Solution attempt = branch(instance, selected, stats, nodeLimit, cancel);
                    if (attempt != null) {
                        instance.solution = attempt;
                        stats.improvements++;
                        improved = true;
                    }
                    SolverSupport.reportProgress(progress, 0.96D, "Branch and Bound - evacuación",
                            instance.solution, instance.pieces.size(), instance.params);
                    if (progress != null) {
                        progress.attempts(stats.groups, Math.max(33, stats.groups), "Branch and Bound", 1);
                    }
                }
            }
            if (!improved) {
                break;
            }
        }
        long elapsed = (System.nanoTime() - start) / 1_000_000L;
        if (stats.improvements > 0 && !SolverSupport.shouldStop(progress, instance.solution, instance.params)) {
            lines.clear();
            lines.addAll(Polisher.polish(instance, cancel, progress));
        }
        lines.addAll(List.of(
                "OPTRON_TECHNIQUE|TEC-14|" + stats.groups,
                "OPTRON_BB_NODES|" + stats.nodes,
                "OPTRON_BB_AREA_PRUNES|" + stats.areaPrunes,
                "OPTRON_BB_DEAD_PRUNES|" + stats.deadPrunes,
                "OPTRON_BB_LIMITS|" + stats.limits,
                "OPTRON_BB_GROUPS|" + stats.groups,
                "OPTRON_BB_IMPROVEMENTS|" + stats.improvements,
                "OPTRON_BB_NODE_LIMIT|" + nodeLimit,
                "OPTRON_STAGE_MS_BB|" + elapsed
        ));
        return lines;
    }
}
