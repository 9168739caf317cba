/*
 * Improves an existing valid cutting layout by trying to empty its least dense sheets. The pieces
 * on one or two low-density sheets are taken off, and a depth-first search re-places them into the
 * free leaves of the remaining sheets. The result is accepted only when it is valid, places every
 * demand and uses less sheet area. Up to three passes run, each re-sorting sheets by density and
 * stopping at the first accepted group. Search counters are reported as output lines after
 * optional tree optimisation.
 */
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

    /**
     * Fraction of the stock area covered by the sheet's assigned pieces. Example: 2,000,000 of
     * piece area on a 2440x1220 stock gives about 0.67.
     */
    private static double densityOf(CuttingSupport.Sheet route, List<CuttingSupport.Stock> bins) {
        double area = 0D;
        for (CuttingSupport.Placement assignment : route.assignments) {
            area += assignment.demand.width * assignment.demand.height;
        }
        CuttingSupport.Stock bin = bins.get(route.index);
        return area / (bin.width * bin.length);
    }

    /**
     * Returns an improved layout, or null. The selected sheets are dropped and their pieces are
     * placed only into the other ("frozen") sheets; no sheet is ever added. A success therefore
     * removes the selected sheets from the layout.
     */
    private static CuttingSupport.Layout branch(CuttingSupport.CuttingProblem instance,
            List<CuttingSupport.Sheet> selected, Stats stats, long nodeLimit, BooleanSupplier cancel) {
        List<CuttingSupport.Demand> pieces = new ArrayList<>();
        List<CuttingSupport.Sheet> frozen = new ArrayList<>();
        for (CuttingSupport.Sheet route : instance.layout.sheets) {
            if (selected.contains(route)) {
                for (CuttingSupport.Placement assignment : route.assignments) {
                    pieces.add(assignment.demand);
                }
            } else {
                frozen.add(route);
            }
        }
        // The search is skipped when there are no pieces to move, more than 24 of them, or no
        // remaining sheet to receive them.
        if (pieces.isEmpty() || pieces.size() > 24 || frozen.isEmpty()) {
            return null;
        }
        stats.groups++;
        // Pieces are sorted by descending area. `descend` breaks ties in move count by the
        // earliest index, so larger pieces are chosen first among equals.
        pieces.sort((a, b) -> Double.compare(b.width * b.height, a.width * a.height));
        Searcher searcher = new Searcher(instance, cancel, stats, nodeLimit);
        List<CuttingSupport.Sheet> routes = searcher.descend(frozen, pieces);
        if (searcher.limitHit) {
            stats.limits++;
        }
        if (routes == null) {
            return null;
        }
        CuttingSupport.Layout solution = new CuttingSupport.Layout();
        solution.sheets.addAll(routes);
        solution.overflow = instance.layout.overflow;
        CuttingSupport.refreshLayout(solution, instance.stocks, instance.options);
        // Rejects the result unless the layout is valid, every demand is placed and the sheet area
        // drops by more than a tiny tolerance.
        if (!CuttingSupport.isLayoutValid(solution, instance.options) || solution.placed != instance.demands.size()
                || solution.sheetArea >= instance.layout.sheetArea - 1e-7D) {
            return null;
        }
        CuttingSupport.improve(solution, instance.stocks, instance.demands.size(), instance.options, cancel);
        return solution;
    }

    private static final class Move {
        final int index;
        final CuttingSupport.Attempt move;

        Move(int index, CuttingSupport.Attempt move) {
            this.index = index;
            this.move = move;
        }
    }

    /**
     * Depth-first placement search with a node budget shared across one `descend` call tree.
     * `limitHit` stays set once the budget runs out, which ends the whole search.
     */
    private static final class Searcher {
        final CuttingSupport.CuttingProblem model;
        final BooleanSupplier cancel;
        final Stats stats;
        final long limit;
        long nodes;
        boolean limitHit;

        Searcher(CuttingSupport.CuttingProblem model, BooleanSupplier cancel, Stats stats, long limit) {
            this.model = model;
            this.cancel = cancel;
            this.stats = stats;
            this.limit = limit;
        }

        /**
         * Lists every feasible `tryPlace` result for the piece over all leaves, orientations and
         * both first-cut choices, in ascending order of the `Attempt`'s own score.
         */
        List<Move> moveCandidates(List<CuttingSupport.Sheet> routes, CuttingSupport.Demand piece) {
            List<Move> moves = new ArrayList<>();
            for (int i = 0; i < routes.size(); i++) {
                CuttingSupport.checkCancelled(cancel);
                CuttingSupport.Sheet route = routes.get(i);
                for (CuttingSupport.Arc rect : route.leaves) {
                    for (int rotate = 0; rotate < (piece.rotatable
                            && !CuttingSupport.approxEqual(piece.width, piece.height) ? 2 : 1); rotate++) {
                        for (int first = 0; first < 2; first++) {
                            CuttingSupport.Attempt move = CuttingSupport.tryPlace(route, rect, piece, rotate == 1,
                                    first == 0, model.options, 0);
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

        /**
         * Returns the first complete placement found, not the best one. Every call counts as one
         * node, including calls that are pruned.
         */
        List<CuttingSupport.Sheet> descend(List<CuttingSupport.Sheet> routes, List<CuttingSupport.Demand> pending) {
            CuttingSupport.checkCancelled(cancel);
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
            for (CuttingSupport.Demand piece : pending) {
                remaining += piece.width * piece.height;
            }
            for (CuttingSupport.Sheet route : routes) {
                for (CuttingSupport.Arc rect : route.leaves) {
                    free += rect.area();
                }
            }
            // Area bound: the node is pruned when the pending pieces need more area than all free
            // leaves hold. For example, three 200x300 pieces need 180000 and fail against 150000
            // of free area.
            if (remaining > free + 1e-7D) {
                stats.areaPrunes++;
                return null;
            }
            // Branch on the piece with the fewest placement options
            int nextIndex = -1;
            List<Move> nextMoves = null;
            // A pending piece with no move at all does not end this node. The node is pruned only
            // when no pending piece has any move.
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
            CuttingSupport.Demand piece = pending.get(nextIndex);
            List<CuttingSupport.Demand> pendingAfter = new ArrayList<>(pending);
            pendingAfter.remove(nextIndex);
            for (Move candidate : nextMoves) {
                CuttingSupport.checkCancelled(cancel);
                CuttingSupport.Sheet route = routes.get(candidate.index);
                // Each branch works on a copied sheet and a new route list, so sibling branches
                // see the parent's lists unchanged.
                CuttingSupport.Sheet working = CuttingSupport.copySheet(route,
                        model.stocks.get(route.index), model.options);
                CuttingSupport.Attempt move = candidate.move;
                move.route = working;
                CuttingSupport.applyAttempt(move, piece);
                List<CuttingSupport.Sheet> nextRoutes = new ArrayList<>(routes);
                nextRoutes.set(candidate.index, working);
                List<CuttingSupport.Sheet> result = descend(nextRoutes, pendingAfter);
                if (result != null) {
                    return result;
                }
                // After the node budget runs out, the search unwinds at once instead of trying the
                // remaining siblings.
                if (limitHit) {
                    return null;
                }
            }
            return null;
        }
    }

    /**
     * Counters for one `explore` call: nodes visited, area and dead-end prunes, groups searched,
     * groups that hit the node budget, and accepted improvements.
     */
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

    /**
     * Builds the base instance and adds tree optimisation output when its layout is valid and the
     * limit is not reached. When the branch-and-bound lines include a tree check, they replace
     * those earlier lines.
     */
    static CuttingPlanner.EngineResult search(List<String> lines, BooleanSupplier cancel, int attempts,
            int workers, OptronProgressListener progress) {
        CuttingSupport.CuttingProblem instance = CuttingSupport.buildInstance(lines, cancel, attempts, workers, progress);
        List<String> extra = new ArrayList<>();
        if (CuttingSupport.isLayoutValid(instance.layout, instance.options)
                && !CuttingSupport.limitReached(progress, instance.layout, instance.options)) {
            extra.addAll(TreeEngine.optimizeTrees(instance, cancel, progress));
        }
        List<String> bb = explore(instance, cancel, attempts, progress);
        if (bb.stream().anyMatch(line -> line.startsWith("OPTRON_TREE_CHECKED|"))) {
            extra.clear();
        }
        extra.addAll(bb);
        return new CuttingPlanner.EngineResult(instance, "0.5.13", "BRANCH_BOUND",
                "0.5.13 Branch and Bound", extra);
    }

    static List<String> explore(CuttingSupport.CuttingProblem instance, BooleanSupplier cancel,
            int attempts, OptronProgressListener progress) {
        Stats stats = new Stats();
        List<String> lines = new ArrayList<>();
        long start = System.nanoTime();
        // The node budget is 100 per attempt, clamped to 1000..20000 (5 attempts give 1000, 50
        // give 5000, 500 give 20000).
        long nodeLimit = Math.min(20000L, Math.max(1000L, attempts * 100L));
        for (int pass = 0; pass < 3 && CuttingSupport.isLayoutValid(instance.layout, instance.options)
                && !CuttingSupport.limitReached(progress, instance.layout, instance.options); pass++) {
            List<CuttingSupport.Sheet> routes = new ArrayList<>(instance.layout.sheets);
            // Only the six least dense sheets are candidates for emptying.
            routes.sort(Comparator.comparingDouble(route -> densityOf(route, instance.stocks)));
            int window = Math.min(6, routes.size());
            boolean improved = false;
            // Pairs of neighbouring sheets in density order are tried first, then single sheets. A
            // pair starting at the last window position has no partner and is skipped.
            for (int groupSize = 2; groupSize >= 1 && !improved; groupSize--) {
                for (int offset = 0; offset < window && !improved
                        && !CuttingSupport.limitReached(progress, instance.layout, instance.options); offset++) {
                    CuttingSupport.checkCancelled(cancel);
                    if (groupSize == 2 && offset + 1 >= window) {
                        continue;
                    }
                    List<CuttingSupport.Sheet> selected = groupSize == 1
                            ? Collections.singletonList(routes.get(offset))
                            : Arrays.asList(routes.get(offset), routes.get(offset + 1));
                    CuttingSupport.Layout attempt = branch(instance, selected, stats, nodeLimit, cancel);
                    if (attempt != null) {
                        // An accepted layout replaces the instance's layout at once and ends this
                        // pass. The next pass re-sorts the new sheets.
                        instance.layout = attempt;
                        stats.improvements++;
                        improved = true;
                    }
                    CuttingSupport.reportProgress(progress, 0.96D, "Branch and Bound - evacuación",
                            instance.layout, instance.demands.size(), instance.options);
                    if (progress != null) {
                        // The total shown to the listener is at least 33 and grows with the number
                        // of groups searched.
                        progress.attempts(stats.groups, Math.max(33, stats.groups), "Branch and Bound", 1);
                    }
                }
            }
            if (!improved) {
                break;
            }
        }
        long elapsed = (System.nanoTime() - start) / 1_000_000L;
        // Trees are re-optimised only when some group improved the layout.
        if (stats.improvements > 0 && !CuttingSupport.limitReached(progress, instance.layout, instance.options)) {
            lines.clear();
            lines.addAll(TreeEngine.optimizeTrees(instance, cancel, progress));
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
