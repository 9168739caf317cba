/*
 * Rebuilds the guillotine cut tree of each sheet in a layout made by the base builder, keeping a
 * new tree only where it does not lose usable remnant area, largest remnant or cut count.
 * buildResult builds the base instance, then optimizeTrees sends the sheets in batches of size
 * workers to an executor, each job running improveSheet. improveSheet calls splitSearch once per
 * objective, which recursively tries cut positions taken from piece edges and returns the best
 * TreeNode. Improved sheets are written back into the shared layout on the calling thread, and
 * counts and elapsed time come back as output lines.
 */
package app.search;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.function.BooleanSupplier;

import optron.OptronExecutor;
import optron.OptronProgressListener;

/** Motor por árboles: reorganiza los cortes guillotina de cada hoja del plan. */
public final class TreeEngine {
    private TreeEngine() {}

        /**
         * Standalone path: it renders the tree result directly, without the planner's option
         * parsing or final compaction.
         */
        public static List<String> solve(List<String> rawInput, BooleanSupplier cancelled,
                                     int attempts, int workers, OptronProgressListener progressListener) {
        return buildResult(rawInput, cancelled, attempts, workers, progressListener).finish(cancelled, progressListener);
    }
    static CuttingPlanner.EngineResult buildResult(List<String> rawInput, BooleanSupplier cancelled,
                                          int attempts, int workers, OptronProgressListener progressListener) {
        CuttingSupport.CuttingProblem problem = CuttingSupport.buildInstance(rawInput, cancelled, attempts,
                workers, progressListener);
        List<String> treeLines = optimizeTrees(problem, cancelled, progressListener);
        return new CuttingPlanner.EngineResult(problem, "0.5.10.1", "ARBOLES", "0.5.10.1 Árboles", treeLines);
    }

    /**
     * Mutates problem.layout in place and returns the technique, check-count, change-count and
     * timing lines.
     */
    static List<String> optimizeTrees(CuttingSupport.CuttingProblem problem, BooleanSupplier cancelled,
                                      OptronProgressListener progressListener) {
        CuttingSupport.Layout layout = problem.layout;
        CuttingSupport.Options options = problem.options;
        List<CuttingSupport.Stock> stocks = problem.stocks;
        int parallelism = problem.workers;
        int attempts = 0, successes = 0;
        long start = System.nanoTime();
        // The executor is shut down in the finally block, even when cancellation or the limit ends
        // the loop early.
        ExecutorService executor = new OptronExecutor(parallelism, progressListener);
        try {
            if (options.optimizeTrees && !CuttingSupport.limitReached(progressListener, layout, options)) {
            // Sheets go in batches of size parallelism; with 10 sheets and parallelism 4, the
            // batches are 0-3, 4-7 and 8-9.
            for (int base = 0; base < layout.sheets.size(); base += parallelism) {
                CuttingSupport.checkCancelled(cancelled);
                if (CuttingSupport.limitReached(progressListener, layout, options)) break;
                List<Future<CuttingSupport.Sheet>> jobs = new ArrayList<>();
                int count = Math.min(layout.sheets.size(), base + parallelism);
                for (int j = base; j < count; j++) {
                    CuttingSupport.Sheet sheet = layout.sheets.get(j);
                    jobs.add(executor.submit(() -> improveSheet(sheet, stocks.get(sheet.index), options, cancelled)));
                }
                for (int j = base; j < count; j++) {
                    CuttingSupport.checkCancelled(cancelled);
                    // Reaching the limit cancels the rest of the batch and leaves the inner loop,
                    // and the outer loop's check then stops all later batches.
                    if (CuttingSupport.limitReached(progressListener, layout, options)) { CuttingSupport.cancelAll(jobs); break; }
                    CuttingSupport.Sheet improved = CuttingSupport.await(jobs.get(j - base)); attempts++;
                    CuttingSupport.Sheet old = layout.sheets.get(j);
                    // Identity comparison works because improveSheet returns the very same
                    // original object when it finds nothing better. Any new object counts as a
                    // change and triggers a layout refresh.
                    if (improved != old) { layout.sheets.set(j, improved); CuttingSupport.refreshLayout(layout, stocks, options); successes++; }
                    CuttingSupport.reportProgress(progressListener, .97, "Optimizando árboles de corte", layout, problem.demands.size(), options);
                    if (progressListener != null) progressListener.attempts(attempts, layout.sheets.size(), "Árboles", parallelism);
                }
            }
            }
        } finally { CuttingSupport.shutdownExecutor(executor); }
        long ms = (System.nanoTime() - start) / 1_000_000L;
        // attempts, the number of awaited jobs, is reported both as the technique count and as the
        // checked count.
        return Arrays.asList("OPTRON_TECHNIQUE|TEC-11|" + attempts,
                "OPTRON_BASE_VERSION|0.5.9", "OPTRON_TREE_CHECKED|" + attempts,
                "OPTRON_TREE_CHANGES|" + successes, "OPTRON_STAGE_MS_TREES|" + ms);
    }

    /** Árbol de cortes guillotina con las métricas acumuladas de sus hojas. */
    private static final class TreeNode {
        /**
         * used is the area of usable leaf rectangles in the subtree, and largestUsable is the
         * biggest such area. cutLength, cutCount and leafCount add up over all cuts and leaves
         * below the node.
         */
        final CuttingSupport.Arc rect; final CuttingSupport.Cut cut; final TreeNode left, right; final double used; final double largestUsable;
        final double cutLength; final int cutCount, leafCount;
        TreeNode(CuttingSupport.Arc rect, CuttingSupport.Options options) {
            this.rect = rect; this.cut = null; this.left = null; this.right = null;
            // A null rect marks a region with no leftover, either zero-sized or filled by a piece.
            // It has no area and no leaf. A rectangle counts as used area only if isUsable accepts
            // it.
            this.used = rect == null || !CuttingSupport.isUsable(rect, options) ? 0 : rect.area();
            this.largestUsable = used; this.cutLength = 0; this.cutCount = 0; this.leafCount = rect == null ? 0 : 1;
        }
        TreeNode(CuttingSupport.Cut cut, TreeNode left, TreeNode right) {
            this.rect = null; this.cut = cut; this.left = left; this.right = right;
            this.used = left.used + right.used; this.largestUsable = Math.max(left.largestUsable, right.largestUsable);
            // Each cut is axis-parallel, so one of the two terms is zero. For example, a vertical
            // cut from (400,0) to (400,1000) adds 1000.
            this.cutLength = left.cutLength + right.cutLength + Math.abs(cut.x2 - cut.x1) + Math.abs(cut.y2 - cut.y1);
            this.cutCount = 1 + left.cutCount + right.cutCount; this.leafCount = left.leafCount + right.leafCount;
        }
        void fillSolution(CuttingSupport.Sheet target) {
            // Preorder: a node's cut goes in before those of its left and then right subtree.
            if (cut != null) { target.cuts.add(cut); left.fillSolution(target); right.fillSolution(target); }
            else if (rect != null) target.leaves.add(rect);
        }
        /**
         * A null other always loses. Objective 1 ranks largest usable remnant first. Both
         * objectives then compare total usable area, largest remnant, fewer cuts, fewer leaves and
         * finally shorter cut length.
         */
        boolean isBetterThan(TreeNode other, int objective) {
            if (other == null) return true;
            if (objective == 1 && !CuttingSupport.approxEqual(largestUsable, other.largestUsable)) return largestUsable > other.largestUsable;
            if (!CuttingSupport.approxEqual(used, other.used)) return used > other.used;
            if (!CuttingSupport.approxEqual(largestUsable, other.largestUsable)) return largestUsable > other.largestUsable;
            if (cutCount != other.cutCount) return cutCount < other.cutCount;
            if (leafCount != other.leafCount) return leafCount < other.leafCount;
            return cutLength < other.cutLength - 1e-7;
        }
    }

    /** Busca el mejor árbol guillotina para el rectángulo dado, con memoria y un presupuesto de nodos. */
    private static TreeNode splitSearch(CuttingSupport.Arc arc, List<CuttingSupport.Placement> assigned, CuttingSupport.Options options,
                                        boolean top, boolean strictCompartments, int objective,
                                        Map<String, TreeNode> memo, int[] budget, BooleanSupplier cancelled) {
        // budget is one shared counter across the whole search of one sheet, and memo caches
        // results by region.
        CuttingSupport.checkCancelled(cancelled);
        // A region with no pieces becomes an empty node when degenerate. It becomes null when
        // narrower than minWaste in either side, which rejects the cut that made it; for example,
        // with minWaste 50 a 30-wide offcut invalidates that position. Otherwise it becomes a
        // leaf.
        if (assigned.isEmpty()) return arc.width <= 1e-7 || arc.height <= 1e-7 ? new TreeNode(null, options)
                : arc.width + 1e-7 < options.minWaste || arc.height + 1e-7 < options.minWaste ? null : new TreeNode(arc, options);
        // When covers reports that the single piece fills the region, no further cut or leftover
        // is needed.
        if (assigned.size() == 1 && CuttingSupport.covers(arc, assigned.get(0).arc)) return new TreeNode(null, options);
        // Each call that gets this far spends one unit of budget, and a spent budget or the
        // cut-depth limit makes the branch fail.
        if (arc.depth >= options.maxCuts || --budget[0] < 0) return null;
        // Depth enters the key only when maxCuts is finite, because only then does the same region
        // at another depth give a different answer.
        String key = arc.x + ":" + arc.y + ":" + arc.width + ":" + arc.height + ":" + (options.maxCuts == Integer.MAX_VALUE ? 0 : arc.depth);
        // The top call is neither served from nor stored in the memo, because the direction and
        // strict compartment rules apply only to it.
        if (!top && memo.containsKey(key)) return memo.get(key);
        TreeNode best = null;
        for (int vertical = 0; vertical < 2; vertical++) {
            boolean wantVertical = vertical == 0;
            // At top level a fixed direction allows one orientation. With SHORT, vertical cuts are
            // used only when height <= width; with any other non-AUTO value, only when height >
            // width. For example, a 2000-wide, 1000-high region under SHORT gets vertical cuts
            // only.
            if (top && !"AUTO".equals(options.direction) && wantVertical != ("SHORT".equals(options.direction) ? arc.height <= arc.width : arc.height > arc.width)) continue;
            TreeSet<Double> positions = new TreeSet<>();
            for (CuttingSupport.Placement item : assigned) {
                CuttingSupport.Arc r = item.arc;
                // Candidates are each piece's far edge and one blade width before its near edge,
                // so the kerf ends exactly at the piece. A piece at x=100, width 300, with blade 4
                // gives positions 400 and 96. The TreeSet sorts the candidates and drops
                // duplicates.
                positions.add(wantVertical ? r.x + r.width : r.y + r.height);
                positions.add((wantVertical ? r.x : r.y) - options.bladeWidth);
            }
            double start = wantVertical ? arc.x : arc.y; double end = start + (wantVertical ? arc.width : arc.height);
            for (double cut : positions) {
                CuttingSupport.checkCancelled(cancelled);
                if (budget[0] < 0) break;
                // Positions on the region's borders, or whose kerf would run past its end, are
                // skipped.
                if (cut <= start + 1e-7 || cut >= end - 1e-7 || cut + options.bladeWidth > end + 1e-7) continue;
                List<CuttingSupport.Placement> firstItems = new ArrayList<>(); List<CuttingSupport.Placement> secondItems = new ArrayList<>();
                boolean possible = true;
                for (CuttingSupport.Placement item : assigned) {
                    CuttingSupport.Arc r = item.arc;
                    double rs = wantVertical ? r.x : r.y; double re = rs + (wantVertical ? r.width : r.height);
                    // Each piece must lie wholly before the cut or wholly after the kerf, and a
                    // piece that straddles them invalidates the position.
                    if (re <= cut + 1e-7) firstItems.add(item);
                    else if (rs >= cut + options.bladeWidth - 1e-7) secondItems.add(item);
                    else { possible = false; break; }
                }
                // Under strict rules, the first cut of the sheet must leave pieces on both sides.
                if (!possible || top && strictCompartments && (firstItems.isEmpty() || secondItems.isEmpty())) continue;
                // The second part starts after the kerf. For a region from x=0 of width 1000, cut
                // at 400 with blade 4, the parts are 0-400 and 404-1000 (width 596), both one
                // level deeper.
                CuttingSupport.Arc first = wantVertical ? new CuttingSupport.Arc(arc.x, arc.y, cut - arc.x, arc.height, arc.depth + 1)
                        : new CuttingSupport.Arc(arc.x, arc.y, arc.width, cut - arc.y, arc.depth + 1);
                CuttingSupport.Arc second = wantVertical ? new CuttingSupport.Arc(cut + options.bladeWidth, arc.y, end - cut - options.bladeWidth, arc.height, arc.depth + 1)
                        : new CuttingSupport.Arc(arc.x, cut + options.bladeWidth, arc.width, end - cut - options.bladeWidth, arc.depth + 1);
                TreeNode leftTree = splitSearch(first, firstItems, options, false, strictCompartments, objective, memo, budget, cancelled);
                // The right side is searched only when the left side succeeded, which saves
                // budget.
                if (leftTree == null) continue;
                TreeNode rightTree = splitSearch(second, secondItems, options, false, strictCompartments, objective, memo, budget, cancelled);
                if (rightTree == null) continue;
                CuttingSupport.Cut node = wantVertical ? new CuttingSupport.Cut(cut, arc.y, cut, arc.y + arc.height)
                        : new CuttingSupport.Cut(arc.x, cut, arc.x + arc.width, cut);
                TreeNode candidate = new TreeNode(node, leftTree, rightTree);
                if (candidate.isBetterThan(best, objective)) best = candidate;
            }
        }
        // Results are cached only while budget remains, since a search cut short by the budget may
        // be incomplete. A cached null marks the region as infeasible.
        if (!top && budget[0] >= 0) memo.put(key, best);
        return best;
    }

    /**
     * Sheets without cuts or pieces, or with more than 64 pieces, are returned unchanged, and the
     * same original object is returned whenever no candidate wins. strict holds when a head cut is
     * required or the original already fits the rules, and a candidate must then fit them too.
     */
    static CuttingSupport.Sheet improveSheet(CuttingSupport.Sheet original, CuttingSupport.Stock stock, CuttingSupport.Options options, BooleanSupplier cancelled) {
        if (original.cuts.isEmpty() || original.assignments.isEmpty() || original.assignments.size() > 64) return original;
        CuttingSupport.Sheet best = original;
        boolean strict = options.headCut || CuttingSupport.fitsRules(original, options);
        for (int objective = 0; objective < 2; objective++) {
            // Each objective gets a fresh memo and a budget of 12000 calls.
            TreeNode tree = splitSearch(CuttingSupport.stockArc(stock, options), original.assignments, options, true, strict, objective, new HashMap<>(), new int[]{12000}, cancelled);
            if (tree == null) continue;
            CuttingSupport.Sheet candidate = new CuttingSupport.Sheet(original.index, CuttingSupport.stockArc(stock, options));
            // The fresh sheet's default leaves are cleared so that only the tree's leaves and cuts
            // remain.
            candidate.leaves.clear(); candidate.assignments.addAll(original.assignments); tree.fillSolution(candidate);
            if (strict && !CuttingSupport.fitsRules(candidate, options)) continue;
            // A candidate is rejected if it loses usable remnant area or largest remnant, or needs
            // more cuts, compared with the current best.
            if (CuttingSupport.usableRemnantArea(candidate, options) + 1e-7 < CuttingSupport.usableRemnantArea(best, options) || CuttingSupport.largestUsableRemnant(candidate, options) + 1e-7 < CuttingSupport.largestUsableRemnant(best, options) || candidate.cuts.size() > best.cuts.size()) continue;
            boolean betterPrimary = CuttingSupport.usableRemnantArea(candidate, options) > CuttingSupport.usableRemnantArea(best, options) + 1e-7;
            boolean betterSecondary = CuttingSupport.largestUsableRemnant(candidate, options) > CuttingSupport.largestUsableRemnant(best, options) + 1e-7;
            boolean fewerCuts = candidate.cuts.size() < best.cuts.size();
            boolean fewerLeaves = candidate.leaves.size() < best.leaves.size();
            boolean cheaper = CuttingSupport.sheetCost(candidate) + 1e-7 < CuttingSupport.sheetCost(best);
            // At least one measure must strictly improve, so an equivalent tree never replaces the
            // current best.
            if (!(betterPrimary || betterSecondary || fewerCuts || fewerLeaves || cheaper)) continue;
            // A tie on both remnant measures is still rejected if it costs more.
            if (CuttingSupport.approxEqual(CuttingSupport.usableRemnantArea(candidate, options), CuttingSupport.usableRemnantArea(best, options)) && CuttingSupport.approxEqual(CuttingSupport.largestUsableRemnant(candidate, options), CuttingSupport.largestUsableRemnant(best, options)) && CuttingSupport.sheetCost(candidate) > CuttingSupport.sheetCost(best) + 1e-7) continue;
            // The winner becomes best, so the second objective's tree must beat it rather than the
            // original.
            CuttingSupport.updateSheet(candidate, CuttingSupport.stockArc(stock, options), options, cancelled); best = candidate;
        }
        return best;
    }

}
