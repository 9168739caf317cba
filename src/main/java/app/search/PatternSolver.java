package app.search;

import static app.search.CuttingSupport.await;
import static app.search.CuttingSupport.packPieces;
import static app.search.CuttingSupport.packInteger;
import static app.search.CuttingSupport.packSearch;
import static app.search.CuttingSupport.packRandom;
import static app.search.CuttingSupport.cancelAll;
import static app.search.CuttingSupport.checkCancelled;
import static app.search.CuttingSupport.copySheet;
import static app.search.CuttingSupport.improve;
import static app.search.CuttingSupport.updateSheet;
import static app.search.CuttingSupport.limitReached;
import static app.search.CuttingSupport.isLayoutValid;
import static app.search.CuttingSupport.fitsRules;
import static app.search.CuttingSupport.approxEqual;
import static app.search.CuttingSupport.parseProblem;
import static app.search.CuttingSupport.reportProgress;
import static app.search.CuttingSupport.sheetCost;
import static app.search.CuttingSupport.shutdownExecutor;
import static app.search.CuttingSupport.stockArc;
import static app.search.CuttingSupport.validateLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.function.BooleanSupplier;

import app.search.CuttingSupport.Arc;
import app.search.CuttingSupport.Cut;
import app.search.CuttingSupport.Placement;
import app.search.CuttingSupport.CuttingProblem;
import app.search.CuttingSupport.Demand;
import app.search.CuttingSupport.Layout;
import app.search.CuttingSupport.Options;
import app.search.CuttingSupport.Problem;
import app.search.CuttingSupport.Sheet;
import app.search.CuttingSupport.Stock;
import app.search.CuttingPlanner.EngineResult;
import optron.OptronProgressListener;
import optron.OptronExecutor;

/**
 * Holds only static methods and private helper types; all working state travels through
 * parameters, so concurrent tasks share only the arrays and lists passed to them.
 */
public final class PatternSolver {

    /**
     * Distinct-shape cap: the grouped LP stage runs only when groupItems yields at most this many
     * groups, and the integer packer is tried only above it.
     */
    private static final int TYPE_LIMIT = 64;
    /**
     * Caps both the number of strip combos stored per orientation and the number of distinct
     * lengths kept in the searchCandidates frontier.
     */
    private static final int MAX_PATTERNS = 24000;
    /**
     * Column cap for pools that are not a BoundedMap, and the floor of scaledLimit.
     */
    private static final int DEFAULT_LIMIT = 1800;
    /**
     * Absolute tolerance used in every length, score and LP comparison below.
     */
    private static final double EPSILON = 1e-07;

    private PatternSolver() {
    }

    /**
     * Groups demands that share exact width, height and rotatable flag, keyed by their string
     * form; a piece and its swapped twin land in separate groups. The LinkedHashMap keeps
     * first-seen order, so group indices follow input order and each group's first member is the
     * one seen earliest.
     */
    private static List<ItemGroup> groupItems(List<Demand> demands) {
        Map<String, ItemGroup> map = new LinkedHashMap<>();
        for (Demand d : demands) {
            String k = d.width + ":" + d.height + ":" + d.rotatable;
            ItemGroup g = map.computeIfAbsent(k, x -> new ItemGroup(d));
            g.members.add(d);
        }
        return new ArrayList<>(map.values());
    }

    /**
     * Decides whether a leftover length can exist after cutting: nothing at all, exactly one blade
     * width (the cut consumes it), or a blade cut followed by an offcut of at least minWaste.
     * Example with bladeWidth 4 and minWaste 50: 0 and 4 pass, 2 fails (shorter than the blade),
     * 30 fails (26 left after the blade), 60 passes (56 left).
     */
    private static boolean isFeasibleLength(double length, Options o) {
        if (length < -EPSILON) return false;
        if (length <= EPSILON) return true;
        if (length + EPSILON < o.bladeWidth) return false;
        return length - o.bladeWidth <= EPSILON
                || length - o.bladeWidth + EPSILON >= o.minWaste;
    }

    /**
     * Depth-first enumeration of every multiset of exactly `remaining` pieces laid side by side
     * across the strip's span, tracking the running span used in `length` and the strip thickness
     * in `maxAcross`. Passing `i` rather than `i + 1` to the recursive call allows repeats while
     * keeping each multiset in one list order, and `usage` against `supply` stops a group from
     * appearing more times than it has members.
     */
    private static void enumerateCombos(Orientation2 o, List<Piece> pieces,
                                         List<Piece> current, int start, int remaining,
                                         double maxAcross, double length, int[] usage,
                                         int[] supply, Options options,
                                         BooleanSupplier cancelled) {
        // o.count is incremented before the test and is shared by every width tried on this
        // orientation, so the 500000-node budget is spent on narrow strips first.
        if (o.patterns.size() >= MAX_PATTERNS || ++o.count > 500000) return;
        checkCancelled(cancelled);
        // A finished combo is kept only if the unused span and the gap beside every piece thinner
        // than the strip are cuttable leftovers by isFeasibleLength.
        if (remaining == 0) {
            if (!isFeasibleLength(o.span - length, options)) return;
            for (Piece p : current) if (!isFeasibleLength(maxAcross - p.across, options)) return;
            o.patterns.add(new PieceCombo(current, maxAcross));
            return;
        }
        for (int i = start; i < pieces.size() && o.patterns.size() < MAX_PATTERNS && o.count < 500000; i++) {
            Piece p = pieces.get(i);
            if (usage[p.index] >= supply[p.index]) continue;
            // The blade is added only between pieces, not before the first; pieces of 300 and 200
            // with a blade of 4 use 300, then 504.
            double nextLength = length + p.along + (current.isEmpty() ? 0 : options.bladeWidth);
            double nextAcross = Math.max(maxAcross, p.across);
            // Prunes on span overflow and on thickness beyond the stock length; since both only
            // grow along a branch, nothing deeper could fit either.
            if (nextLength > o.span + EPSILON) continue;
            if (nextAcross > o.length + EPSILON) continue;
            current.add(p);
            usage[p.index]++;
            enumerateCombos(o, pieces, current, i, remaining - 1,
                    nextAcross, nextLength, usage, supply, options, cancelled);
            // Undoes the choice so the shared usage array and current list are back to their state
            // for the next sibling.
            usage[p.index]--;
            current.remove(current.size() - 1);
        }
    }

    /**
     * Produces one Orientation2 per stock and allowed direction, each filled with strip combos
     * built from the group representatives. Orientations in which no piece fits are left out of
     * the result, so callers cannot index the result by stock.
     */
    private static List<Orientation2> buildOrientations(Problem problem, List<ItemGroup> groups,
                                                         int[] supply, BooleanSupplier cancelled,
                                                         Stats stats) {
        List<Orientation2> result = new ArrayList<>();
        for (int si = 0; si < problem.stocks.size(); si++) {
            for (int oi = 0; oi < 2; oi++) {
                // oi 0 is the horizontal orientation, in which strips are stacked along the stock
                // width and pieces line up along its height.
                Arc raw = stockArc(problem.stocks.get(si), problem.options);
                Orientation2 o = new Orientation2(si, oi == 0, raw);
                // AUTO keeps both orientations, SHORT keeps the one whose horizontal flag equals
                // height <= width, and any other value keeps the opposite one.
                boolean allowed;
                if ("AUTO".equals(problem.options.direction)) allowed = true;
                else if ("SHORT".equals(problem.options.direction)) allowed = o.horizontal == (raw.height <= raw.width);
                else allowed = o.horizontal == (raw.height > raw.width);
                if (!allowed) continue;
                List<Piece> allowedPieces = new ArrayList<>();
                for (int gi = 0; gi < groups.size(); gi++) {
                    Demand d = groups.get(gi).first;
                    // A rotatable non-square piece contributes two Pieces, one per rotation; a
                    // square one contributes a single Piece since rotation changes nothing.
                    int maxRotation = d.rotatable && !approxEqual(d.width, d.height) ? 2 : 1;
                    for (int rot = 0; rot < maxRotation; rot++) {
                        double pw = rot == 1 ? d.height : d.width;
                        double ph = rot == 1 ? d.width : d.height;
                        double along = o.horizontal ? ph : pw;
                        double across = o.horizontal ? pw : ph;
                        if (along <= o.span + EPSILON
                                && across <= o.length + EPSILON) {
                            allowedPieces.add(new Piece(gi, rot == 1, along, across));
                        }
                    }
                }
                // Orders pieces by descending group supply; List.sort is stable, so ties keep
                // group and rotation order, which fixes the order enumerateCombos tries them in.
                allowedPieces.sort((x, y) -> Integer.compare(supply[y.index], supply[x.index]));
                if (allowedPieces.isEmpty()) continue;
                double minAlong = Double.POSITIVE_INFINITY;
                for (Piece p : allowedPieces) minAlong = Math.min(minAlong, p.along);
                // Upper bound on pieces per strip from the narrowest piece, capped at 8: with span
                // 1000, blade 4 and smallest along 246, floor(1004 / 250) = 4.
                int maxWidth = Math.min(8, (int) Math.floor(
                        (o.span + problem.options.bladeWidth + EPSILON)
                                / (minAlong + problem.options.bladeWidth)));
                // Widths are tried in increasing order against the shared pattern and node caps,
                // so once the caps are hit the wider strip counts are not enumerated.
                for (int width = 1; width <= maxWidth && o.patterns.size() < MAX_PATTERNS && o.count < 500000; width++) {
                    enumerateCombos(o, allowedPieces, new ArrayList<>(), 0, width, 0, 0,
                            new int[supply.length], supply, problem.options, cancelled);
                }
                stats.strips += o.patterns.size();
                result.add(o);
            }
        }
        return result;
    }

    /**
     * Checks that one more copy of the pattern stays within supply, counting earlier duplicates
     * inside the pattern: a group appearing three times is checked at usage + 1, + 2 and + 3.
     */
    private static boolean fitsAvailable(PieceCombo pattern, int[] usage, int[] supply) {
        for (int i = 0; i < pattern.pieces.length; i++) {
            int index = pattern.pieces[i].index;
            int count = usage[index] + 1;
            for (int j = 0; j < i; j++) if (pattern.pieces[j].index == index) count++;
            if (count > supply[index]) return false;
        }
        return true;
    }

    /**
     * Keeps `top` sorted by descending score with at most three entries; a newcomer goes after
     * every entry scoring at least its own minus EPSILON, so ties favour earlier entries. Example:
     * [5, 3, 2] plus 4 gives [5, 4, 3, 2], then the fourth is dropped.
     */
    private static void keepTopCandidates(List<ScoredCandidate> top, ScoredCandidate c) {
        int pos = 0;
        while (pos < top.size() && top.get(pos).score >= c.score - EPSILON) pos++;
        if (pos >= 3) return;
        top.add(pos, c);
        if (top.size() > 3) top.remove(3);
    }

    /**
     * Splits `current` at `size` across its width (horizontal) or height, returning the piece and
     * the rest after the blade. Throws IllegalStateException when size is zero or too large, when
     * the remainder is thinner than a blade, or when the depth limit is reached; reconstructLayout
     * relies on that. Example: width 1000, size 300, blade 4 gives a 300-wide piece and a 696-wide
     * rest at x + 304.
     */
    private static Arc[] cutStrip(Sheet sheet, Arc current, boolean horizontal,
                                  double size, Options o) {
        double available = horizontal ? current.width : current.height;
        double remaining = available - size;
        if (remaining < -EPSILON)
            throw new IllegalStateException("Franja inválida");
        if (size <= EPSILON)
            throw new IllegalStateException("Franja inválida");
        // An exact fit needs no cut, so no Cut is recorded and the arc keeps its depth.
        if (remaining <= EPSILON) return new Arc[]{current, null};
        if (remaining + EPSILON < o.bladeWidth || current.depth >= o.maxCuts)
            throw new IllegalStateException("Corte inválido");
        int nextCuts = current.depth + 1;
        // A remainder of exactly one blade width leaves nothing, so the second element is null
        // rather than a zero-size arc.
        double leftover = Math.max(0, remaining - o.bladeWidth);
        if (horizontal) {
            sheet.cuts.add(new Cut(current.x + size, current.y,
                    current.x + size, current.y + current.height));
            return new Arc[]{
                    new Arc(current.x, current.y, size, current.height, nextCuts),
                    leftover > EPSILON
                            ? new Arc(current.x + size + o.bladeWidth, current.y, leftover, current.height, nextCuts) : null
            };
        }
        sheet.cuts.add(new Cut(current.x, current.y + size,
                current.x + current.width, current.y + size));
        return new Arc[]{
                new Arc(current.x, current.y, current.width, size, nextCuts),
                leftover > EPSILON
                        ? new Arc(current.x, current.y + size + o.bladeWidth, current.width, leftover, nextCuts) : null
        };
    }

    /**
     * Records a non-null offcut only if both sides reach minWaste; otherwise throws so the whole
     * pattern is rejected by the caller's catch.
     */
    private static void addLeftover(Sheet sheet, Arc leftover, Options o) {
        if (leftover == null) return;
        if (leftover.width + EPSILON < o.minWaste
                || leftover.height + EPSILON < o.minWaste)
            throw new IllegalStateException("Retazo menor al mínimo");
        sheet.leaves.add(leftover);
    }

    /**
     * Rebuilds real geometry for a search node: walks the parent chain to recover the strips in
     * stacking order, then cuts each strip off the residual stock, each piece off the strip, and
     * each piece down to its across size. Returns null when a cut is invalid, an offcut is too
     * small, pieces run out of room, or headCut rules fail, so only complete, rule-keeping
     * patterns reach the pool.
     */
    private static PatternResult reconstructLayout(SearchNode node, Orientation2 o,
                                                    Problem problem, List<ItemGroup> groups,
                                                    BooleanSupplier cancelled) {
        List<PieceCombo> patterns = new ArrayList<>();
        // The root node carries a null pattern, which ends the walk; reversing restores
        // first-strip-first order.
        for (SearchNode n = node; n.pattern != null; n = n.parent) patterns.add(n.pattern);
        Collections.reverse(patterns);
        Stock stock = problem.stocks.get(o.index);
        Options options = problem.options;
        Arc sheetArc = stockArc(stock, options);
        Arc residual = sheetArc;
        Sheet sheet = new Sheet(o.index, sheetArc);
        // Ensures leaves holds only the offcuts added below.
        sheet.leaves.clear();
        try {
            for (int i = 0; i < patterns.size(); i++) {
                checkCancelled(cancelled);
                // A null residual means the stock was used up exactly, so a further strip cannot
                // be placed.
                if (residual == null) return null;
                Arc[] split = cutStrip(sheet, residual, o.horizontal, patterns.get(i).value, options);
                residual = split[1];
                Arc cross = split[0];
                for (Piece p : patterns.get(i).pieces) {
                    if (cross == null) return null;
                    Arc[] cutAcross = cutStrip(sheet, cross, !o.horizontal, p.along, options);
                    cross = cutAcross[1];
                    // The trimmed-off part beside a piece thinner than the strip becomes an offcut
                    // and must satisfy minWaste.
                    Arc[] cutAlong = cutStrip(sheet, cutAcross[0], o.horizontal, p.across, options);
                    addLeftover(sheet, cutAlong[1], options);
                    sheet.assignments.add(new Placement(groups.get(p.index).first, cutAlong[0], p.rotated));
                }
                addLeftover(sheet, cross, options);
            }
            addLeftover(sheet, residual, options);
            if (options.headCut && !sheet.cuts.isEmpty() && !fitsRules(sheet, options)) return null;
            updateSheet(sheet, sheetArc, options, cancelled);
            // Placements still point at group representatives; the cost is the stock area divided
            // by 1e6, the same unit as groupArea.
            return new PatternResult(sheet, node.counts, stock.width * stock.length / 1E06);
        } catch (IllegalStateException ex) {
            return null;
        }
    }

    // Best-first search that stacks strips along the stock until the length is used up.
    private static List<PatternResult> searchCandidates(Orientation2 o, Problem problem,
                                                         List<ItemGroup> groups, int[] demand,
                                                         double[] prices, BooleanSupplier cancelled,
                                                         int limit) {
        // Pricing phase: every strip combo that fits one copy within demand is scored by the sum
        // of its pieces' prices, and only the three best per strip thickness are kept. Because
        // byValue is a TreeMap, the candidate list comes out ordered by ascending thickness.
        Options options = problem.options;
        Map<Double, List<ScoredCandidate>> byValue = new TreeMap<>();
        int[] usage = new int[demand.length];
        for (PieceCombo pattern : o.patterns) {
            checkCancelled(cancelled);
            if (!fitsAvailable(pattern, usage, demand)) continue;
            double score = 0;
            for (Piece p : pattern.pieces) score += prices[p.index];
            keepTopCandidates(byValue.computeIfAbsent(pattern.value, v -> new ArrayList<>()),
                    new ScoredCandidate(pattern, score));
        }
        List<ScoredCandidate> candidates = new ArrayList<>();
        for (List<ScoredCandidate> top : byValue.values()) candidates.addAll(top);
        // The frontier is keyed by used length and polled from the smallest key, so expansion goes
        // by stock length consumed; at most one node is kept per exact length, and a later node
        // replaces it only with a value higher by more than EPSILON.
        TreeMap<Double, SearchNode> frontier = new TreeMap<>();
        frontier.put(0.0, new SearchNode(null, null, usage, 0.0, 0.0));
        List<SearchNode> complete = new ArrayList<>();
        int expanded = 0;
        // At most 12000 expansions; a node whose remaining length is a feasible offcut is recorded
        // as complete but still expanded, since adding strips may raise its value.
        while (!frontier.isEmpty() && expanded++ < 12000) {
            checkCancelled(cancelled);
            SearchNode node = frontier.pollFirstEntry().getValue();
            if (node.depth > 0 && isFeasibleLength(o.length - node.cost, options)) complete.add(node);
            // Caps a sheet at 16 strips.
            if (node.depth >= 16) continue;
            for (ScoredCandidate c : candidates) {
                // Blade width separates strips but is not charged before the first one; strips of
                // 600 and 800 with blade 4 reach 1404.
                double used = node.cost + c.pattern.value + (node.depth == 0 ? 0.0 : options.bladeWidth);
                double value = node.value + c.score;
                if (used > o.length + EPSILON) continue;
                SearchNode existing = frontier.get(used);
                // New lengths are refused once the frontier holds MAX_PATTERNS entries, and a node
                // is skipped if its counts plus the strip would exceed demand.
                if (existing == null && frontier.size() >= MAX_PATTERNS
                        || existing != null && existing.value >= value - EPSILON
                        || !fitsAvailable(c.pattern, node.counts, demand)) continue;
                int[] counts = node.counts.clone();
                for (Piece p : c.pattern.pieces) counts[p.index]++;
                frontier.put(used, new SearchNode(node, c.pattern, counts, used, value));
            }
        }
        // Highest-value complete nodes are rebuilt first and deduplicated by key, so at most
        // `limit` distinct stock-and-count combinations are returned; nodes that fail to rebuild
        // are simply skipped.
        complete.sort((x, y) -> Double.compare(y.value, x.value));
        Map<String, PatternResult> unique = new LinkedHashMap<>();
        for (SearchNode node : complete) {
            checkCancelled(cancelled);
            PatternResult result = reconstructLayout(node, o, problem, groups, cancelled);
            if (result != null && !unique.containsKey(result.key())) unique.put(result.key(), result);
            if (unique.size() >= limit) break;
        }
        return new ArrayList<>(unique.values());
    }

    /**
     * Commits `copies` uses of a pattern: debits demand and stock in place and appends the same
     * PatternResult object `copies` times.
     */
    private static void takeCopies(PatternResult result, int copies,
                                   int[] demand, int[] stocks,
                                   List<PatternResult> selected) {
        for (int i = 0; i < demand.length; i++) demand[i] -= copies * result.counts[i];
        stocks[result.layout.index] -= copies;
        for (int i = 0; i < copies; i++) selected.add(result);
    }

    /**
     * Most copies the remaining stock and demand allow; groups with zero count are ignored.
     * Example: stock 5, counts [2, 0, 1], demand [7, 3, 1] gives min(5, 3, 1) = 1.
     */
    private static int maxRepetitions(PatternResult result, int[] demand, int[] stocks) {
        int copies = stocks[result.layout.index];
        for (int i = 0; i < demand.length; i++)
            if (result.counts[i] > 0)
                copies = Math.min(copies, demand[i] / result.counts[i]);
        return copies;
    }

    private static int sumCounts(int[] values) {
        int result = 0;
        for (int v : values) result += v;
        return result;
    }

    /**
     * True when the value is within approxEqual of its nearest integer.
     */
    private static boolean isIntegral(double value) {
        return approxEqual(value, Math.rint(value));
    }

    /**
     * True only without head cuts or a cut-depth limit, with integral blade, margins and sizes and
     * at most 1000 demands; solvePattern uses it to decide whether packInteger may be tried.
     */
    private static boolean isSimpleProblem(Problem problem) {
        Options o = problem.options;
        if (o.headCut || o.maxCuts != Integer.MAX_VALUE || !isIntegral(o.bladeWidth) || !isIntegral(o.marginTop)
                || !isIntegral(o.marginBottom) || !isIntegral(o.marginLeft) || !isIntegral(o.marginRight)
                || problem.demands.size() > 1000) return false;
        for (Demand d : problem.demands) if (!isIntegral(d.width) || !isIntegral(d.height)) return false;
        for (Stock s : problem.stocks) if (!isIntegral(s.width) || !isIntegral(s.length)) return false;
        return true;
    }

    /**
     * Scales the column cap by value / 32, rounded up, never below DEFAULT_LIMIT: 64 gives 3600,
     * 96 gives 5400 and 128 gives 7200.
     */
    private static int scaledLimit(int value) {
        return Math.max(DEFAULT_LIMIT, (DEFAULT_LIMIT * value + 31) / 32);
    }

    /**
     * A BoundedMap carries its own cap; any other map falls back to DEFAULT_LIMIT.
     */
    private static int columnLimitOf(Map<String, PatternResult> map) {
        return map instanceof BoundedMap bounded ? bounded.limit : DEFAULT_LIMIT;
    }

    /**
     * Adds a column under its stock-and-counts key only while the pool is below its cap; for a key
     * already present it swaps in the candidate if it has fewer cuts, or equal cuts and lower
     * sheetCost. Replacements never change the pool size, which the growth checks in
     * progressiveSearch rely on.
     */
    private static void keepBest(Map<String, PatternResult> pool, PatternResult candidate) {
        PatternResult old = pool.get(candidate.key());
        if (old == null) {
            if (pool.size() < columnLimitOf(pool)) pool.put(candidate.key(), candidate);
            return;
        }
        if (candidate.layout.cuts.size() < old.layout.cuts.size()
                || (candidate.layout.cuts.size() == old.layout.cuts.size()
                && sheetCost(candidate.layout) < sheetCost(old.layout) - EPSILON)) {
            pool.put(candidate.key(), candidate);
        }
    }

    /**
     * Runs searchCandidates in parallel for every orientation whose stock still has sheets, with a
     * limit of 12 patterns each, then merges results on the calling thread. Merging in submission
     * order keeps pool insertion order independent of which task finishes first, and keeps the
     * pool itself untouched by worker threads.
     */
    private static void runCandidates(List<Orientation2> orientations, Problem problem,
                                       List<ItemGroup> groups, int[] demand,
                                       int[] stocks, double[] prices,
                                       BooleanSupplier cancelled, ExecutorService executor,
                                       Stats stats, Map<String, PatternResult> pool) {
        List<Future<List<PatternResult>>> tasks = new ArrayList<>();
        for (Orientation2 o : orientations) {
            if (stocks[o.index] > 0) {
                tasks.add(executor.submit(() -> searchCandidates(o, problem, groups, demand,
                        prices, cancelled, 12)));
            }
        }
        for (Future<List<PatternResult>> task : tasks) {
            checkCancelled(cancelled);
            for (PatternResult candidate : await(task)) keepBest(pool, candidate);
            stats.pricingRounds++;
        }
    }

    /**
     * Dense-tableau simplex over pattern counts: each demand row caps pieces of a group, each
     * stock row caps sheets of a stock, and slacks form the starting basis, which is feasible
     * since all right-hand sides are non-negative. The objective minimised is sheet cost minus
     * sheetValue per piece placed, so covering pieces dominates and cost breaks ties.
     */
    private static LpSolution solveRelaxation(List<PatternResult> patterns,
                                               int[] demand, int[] stocks,
                                               double sheetValue, BooleanSupplier cancelled,
                                               Stats stats) {
        int variables = patterns.size();
        int demandRows = demand.length;
        int stockRows = stocks.length;
        int rows = demandRows + stockRows;
        int columns = variables + rows;
        double[][] t = new double[rows + 1][columns + 1];
        int[] basis = new int[rows];
        for (int r = 0; r < rows; r++) {
            t[r][variables + r] = 1;
            t[r][columns] = r < demandRows ? demand[r] : stocks[r - demandRows];
            basis[r] = variables + r;
        }
        for (int c = 0; c < variables; c++) {
            PatternResult pattern = patterns.get(c);
            for (int r = 0; r < demandRows; r++) t[r][c] = pattern.counts[r];
            // Each pattern uses one sheet of its own stock, entered in the stock row after the
            // demand rows.
            t[demandRows + pattern.layout.index][c] = 1;
            t[rows][c] = pattern.cost - sheetValue * pattern.pieceCount;
        }
        for (int iteration = 0; iteration < 1800; iteration++) {
            checkCancelled(cancelled);
            int enter = -1;
            // Enters the column with the most negative reduced cost; none below -EPSILON means the
            // basis is optimal.
            for (int c = 0; c < columns; c++)
                if (t[rows][c] < -EPSILON
                        && (enter < 0 || t[rows][c] < t[rows][enter])) enter = c;
            if (enter < 0) break;
            int leave = -1;
            double best = Double.POSITIVE_INFINITY;
            for (int r = 0; r < rows; r++) {
                if (t[r][enter] <= 1e-9) continue;
                double ratio = t[r][columns] / t[r][enter];
                // Minimum ratio test with a small tolerance; ties go to the row whose basic
                // variable has the lowest index, which steers the pivoting away from cycling
                // between equal bases.
                if (ratio < best - 1e-8
                        || (Math.abs(ratio - best) <= 1e-8
                        && (leave < 0 || basis[r] < basis[leave]))) {
                    best = ratio;
                    leave = r;
                }
            }
            // No positive entry in the entering column means the objective decreases without bound
            // along it, so pivoting stops there.
            if (leave < 0) break;
            double pivot = t[leave][enter];
            for (int c = 0; c <= columns; c++) t[leave][c] /= pivot;
            for (int r = 0; r <= rows; r++) {
                if (r == leave) continue;
                double factor = t[r][enter];
                if (Math.abs(factor) <= 1e-12) continue;
                for (int c = 0; c <= columns; c++) t[r][c] -= factor * t[leave][c];
                // Forces the entering column to exactly zero outside the pivot row, discarding
                // rounding residue from the subtraction.
                t[r][enter] = 0;
            }
            basis[leave] = enter;
            stats.masterPivots++;
        }
        double[] primal = new double[variables];
        double[] dual = new double[demandRows];
        for (int r = 0; r < rows; r++)
            if (basis[r] < variables) primal[basis[r]] = Math.max(0, t[r][columns]);
        // The slack column's objective entry is minus the row multiplier, so this gives sheetValue
        // plus that multiplier; a pattern's reduced cost is then its cost minus the sum of dual
        // times count, minus its stock row's multiplier.
        for (int i = 0; i < demandRows; i++) dual[i] = sheetValue - t[rows][variables + i];
        return new LpSolution(primal, dual);
    }

    /**
     * Turns selected patterns into a Layout of real demands: each selected copy gets its own sheet
     * copy, and each representative placement is handed the next unused member of its group.
     * Members left over are packed by solveOrdering onto the stock that remains, then the layout
     * is validated and improved; with headCut it returns null if the result breaks the rules.
     */
    private static Layout buildFromLayouts(List<PatternResult> selected,
                                           Problem problem, List<ItemGroup> groups,
                                           int[] stocks, int seed,
                                           BooleanSupplier cancelled) {
        Layout layout = new Layout();
        int[] used = new int[groups.size()];
        Map<Demand, Integer> groupByDemand = new IdentityHashMap<>();
        // Keyed by identity because placements in pool patterns reference the exact representative
        // objects stored in `first`.
        for (int i = 0; i < groups.size(); i++) groupByDemand.put(groups.get(i).first, i);
        for (PatternResult result : selected) {
            checkCancelled(cancelled);
            Sheet sheet = copySheet(result.layout, problem.stocks.get(result.layout.index), problem.options);
            sheet.assignments.clear();
            for (Placement cut : result.layout.assignments) {
                int group = groupByDemand.get(cut.demand);
                // used[group] advances per placement, so repeated copies of a pattern consume
                // distinct members in input order.
                Demand real = groups.get(group).members.get(used[group]++);
                sheet.assignments.add(new Placement(real, cut.arc, cut.rotated));
            }
            layout.sheets.add(sheet);
        }
        List<Demand> remaining = new ArrayList<>();
        for (int i = 0; i < groups.size(); i++)
            remaining.addAll(groups.get(i).members.subList(used[i], groups.get(i).members.size()));
        if (!remaining.isEmpty()) {
            List<Stock> leftoverStocks = new ArrayList<>();
            for (int i = 0; i < stocks.length; i++) {
                Stock s = problem.stocks.get(i);
                // Remaining sheet counts come from the `stocks` argument, so sheets already used
                // by the selection are not offered again.
                leftoverStocks.add(new Stock(s.id, s.width, s.length, stocks[i]));
            }
            Layout tail = solveOrdering(remaining, leftoverStocks, problem.options, seed, cancelled);
            layout.sheets.addAll(tail.sheets);
            layout.unplaced.addAll(tail.unplaced);
        }
        layout.overflow = new ArrayList<>(problem.demands);
        validateLayout(layout, problem.stocks, problem.demands.size(), problem.options, cancelled);
        if (problem.options.headCut && !isLayoutValid(layout, problem.options)) return null;
        improve(layout, problem.stocks, problem.demands.size(), problem.options, cancelled);
        return layout;
    }

    /**
     * Rounds the LP solution into whole sheets over up to six rounds: each round takes the floor
     * of every positive value, then one extra copy of a fractional pattern chosen by a
     * seed-dependent score, then re-solves the LP on what remains. A greedy pass then adds the
     * best area-to-cost multi-piece patterns one copy at a time, and anything still unplaced is
     * left to buildFromLayouts.
     */
    private static Layout roundSolution(List<PatternResult> patterns,
                                        LpSolution lp, Problem problem,
                                        List<ItemGroup> groups, int[] demand,
                                        int[] stocks, double sheetValue, int seed,
                                        BooleanSupplier cancelled, Stats stats) {
        int[] remaining = demand.clone();
        int[] availableStock = stocks.clone();
        List<PatternResult> selected = new ArrayList<>();
        LpSolution current = lp;
        Random rnd = new Random(630019L + seed);
        for (int round = 0; round < 6 && sumCounts(remaining) > 0; round++) {
            checkCancelled(cancelled);
            int before = sumCounts(remaining);
            List<Integer> ranking = new ArrayList<>();
            for (int i = 0; i < patterns.size(); i++)
                if (current.primal[i] > EPSILON) ranking.add(i);
            final LpSolution ranked = current;
            ranking.sort((left, right) -> Double.compare(ranked.primal[right], ranked.primal[left]));
            for (int index : ranking) {
                PatternResult candidate = patterns.get(index);
                int copies = Math.min(maxRepetitions(candidate, remaining, availableStock),
                        (int) Math.floor(current.primal[index] + EPSILON));
                if (copies > 0) takeCopies(candidate, copies, remaining, availableStock, selected);
            }
            if (sumCounts(remaining) == 0) break;
            int pick = -1;
            double pickScore = -Double.MAX_VALUE;
            for (int index : ranking) {
                PatternResult candidate = patterns.get(index);
                if (maxRepetitions(candidate, remaining, availableStock) == 0) continue;
                double fraction = current.primal[index] - Math.floor(current.primal[index] + EPSILON);
                if (fraction <= EPSILON) continue;
                // seed % 3 picks the score: the fraction alone, area per cost plus a tenth of the
                // fraction, or fraction times area per cost; seed 0 adds no random jitter, so its
                // run is deterministic.
                double base = seed % 3 == 0 ? fraction
                        : (seed % 3 == 1 ? candidate.area / candidate.cost + fraction * 0.1
                        : fraction * candidate.area / candidate.cost);
                double score = base + rnd.nextDouble() * (seed == 0 ? 0 : 0.35);
                if (score > pickScore) {
                    pickScore = score;
                    pick = index;
                }
            }
            if (pick >= 0) takeCopies(patterns.get(pick), 1, remaining, availableStock, selected);
            // Stops when neither the floor step nor the pick placed any piece, since re-solving
            // the same residual would give the same solution.
            if (before == sumCounts(remaining)) break;
            if (sumCounts(remaining) > 0) {
                current = solveRelaxation(patterns, remaining, availableStock,
                        sheetValue, cancelled, stats);
            }
        }
        while (sumCounts(remaining) > 0) {
            checkCancelled(cancelled);
            PatternResult best = null;
            double score = -Double.MAX_VALUE;
            for (PatternResult candidate : patterns) {
                if (maxRepetitions(candidate, remaining, availableStock) == 0) continue;
                // Single-piece patterns are skipped, leaving lone pieces to the constructive
                // packer in buildFromLayouts.
                if (candidate.pieceCount <= 1) continue;
                double value = candidate.area / candidate.cost
                        + rnd.nextDouble() * (seed == 0 ? 0 : 0.02);
                if (value > score) {
                    score = value;
                    best = candidate;
                }
            }
            if (best == null) break;
            takeCopies(best, 1, remaining, availableStock, selected);
        }
        stats.integerRuns++;
        return buildFromLayouts(selected, problem, groups, availableStock, seed, cancelled);
    }

    /**
     * Column generation followed by rounding: each iteration solves the LP on the pool and prices
     * new patterns with its duals, retrying once with randomly scaled duals when nothing new was
     * added. It stops on the iteration count, a full pool, the listener's limit or an empty pool,
     * or after a stall from the ninth iteration on. The pool is grown in place, the first 58% of
     * the progress window covers this loop and the rest covers the `rounding` seeds.
     */
    private static Layout progressiveSearch(Map<String, PatternResult> pool,
                                             Random rnd,
                                             List<Orientation2> orientations, Problem problem,
                                             List<ItemGroup> groups, int[] demand,
                                             int[] stocks, double sheetValue,
                                             int iterations, int rounding, int workers,
                                             BooleanSupplier cancelled,
                                             ExecutorService executor,
                                             OptronProgressListener listener,
                                             Stats stats, Layout best,
                                             double startProgress, double endProgress) {
        Layout incumbent = best;
        for (int iteration = 0; iteration < iterations
                && pool.size() < columnLimitOf(pool)
                && !limitReached(listener, incumbent, problem.options) && !pool.isEmpty(); iteration++) {
            LpSolution lp = solveRelaxation(new ArrayList<>(pool.values()), demand,
                    stocks, sheetValue, cancelled, stats);
            stats.masterRounds++;
            int before = pool.size();
            double[] duals = lp.dual.clone();
            runCandidates(orientations, problem, groups, demand, stocks, duals,
                    cancelled, executor, stats, pool);
            if (pool.size() == before) {
                for (int i = 0; i < duals.length; i++) {
                    // Perturbs each price to at least 0.01 times a factor in [0.8, 1.2), so groups
                    // whose dual was zero still attract patterns on the retry; rnd is only
                    // consumed here.
                    duals[i] = Math.max(0.01, duals[i]) * (0.8 + 0.4 * rnd.nextDouble());
                }
                runCandidates(orientations, problem, groups, demand, stocks, duals,
                        cancelled, executor, stats, pool);
            }
            // Example: a window of 0.40 to 0.68 with 16 iterations reports 0.40 + 0.28 * 0.58 * 1
            // / 16 after the first one.
            reportProgress(listener, startProgress + (endProgress - startProgress) * 0.58
                            * (iteration + 1) / iterations, "Pattern - optimización global",
                    incumbent, problem.demands.size(), problem.options);
            if (listener != null) listener.attempts(iteration + 1, iterations, "Maestro continuo", workers);
            if (pool.size() == before && iteration >= 8) break;
        }
        if (pool.isEmpty() || limitReached(listener, incumbent, problem.options)) return incumbent;
        List<PatternResult> patterns = new ArrayList<>(pool.values());
        // The LP is solved once more on the final pool, and every rounding seed starts from that
        // same solution.
        LpSolution lp = solveRelaxation(patterns, demand, stocks, sheetValue, cancelled, stats);
        for (int seed = 0; seed < rounding && !limitReached(listener, incumbent, problem.options); seed++) {
            Layout candidate = roundSolution(patterns, lp, problem, groups, demand,
                    stocks, sheetValue, seed, cancelled, stats);
            // A candidate replaces the incumbent only when isBetterThan says so; a null candidate
            // from a headCut violation is skipped.
            if (candidate != null && candidate.isBetterThan(incumbent, problem.options)) {
                incumbent = candidate;
                stats.source = "GROUPED";
            }
            stats.trace.add(seed + ":" + (candidate == null ? "INVALID"
                    : candidate.sheetArea + "/" + candidate.sheets.size()));
            reportProgress(listener, startProgress + (endProgress - startProgress)
                            * (0.58 + 0.42 * (seed + 1) / rounding), "Pattern - selección entera",
                    incumbent, problem.demands.size(), problem.options);
            if (listener != null) listener.attempts(seed + 1, rounding, "Selección entera", 1);
        }
        return incumbent;
    }

    /**
     * Runs progressiveSearch on a separate pool with its own Stats inside the 0.97 to 0.99
     * progress window, then records three pipe-separated trace entries with the label and
     * checkpoint in the caller's stats. The source label changes only when the returned layout is
     * a different object from the one passed in.
     */
    private static Layout checkpointSearch(Map<String, PatternResult> pool,
                                            Random rnd, List<Orientation2> orientations,
                                            Problem problem, List<ItemGroup> groups,
                                            int[] demand, int[] stocks,
                                            double sheetValue, int checkpoint,
                                            int iterations, int rounding, int workers,
                                            BooleanSupplier cancelled,
                                            ExecutorService executor,
                                            OptronProgressListener listener,
                                            Stats stats, Layout best, String label) {
        Stats scoped = new Stats();
        int before = pool.size();
        Layout result = progressiveSearch(pool, rnd, orientations, problem, groups,
                demand, stocks, sheetValue, iterations, rounding, workers, cancelled,
                executor, listener, scoped, best, 0.97, 0.99);
        stats.trace.add("CHECKPOINT_PROGRESSIVE|" + label + "|" + checkpoint + "|" + before + "|"
                + pool.size() + "|" + iterations + "|" + scoped.masterRounds + "|"
                + rounding + "|" + scoped.integerRuns + "|" + scoped.pricingRounds + "|"
                + scoped.masterPivots + "|"
                + (result == null ? "NONE" : result.sheetArea + "/" + result.sheets.size()));
        stats.trace.add("CHECKPOINT_COLUMN_LIMIT|" + label + "|" + checkpoint + "|"
                + columnLimitOf(pool) + "|" + before + "|" + pool.size() + "|"
                + (pool.size() >= columnLimitOf(pool) ? 1 : 0));
        stats.trace.add("CHECKPOINT_PROGRESSIVE_RECOVERY|" + label + "|" + checkpoint + "|"
                + String.join(";", scoped.trace));
        if (result != best) stats.source = "GROUPED_" + label + "_" + checkpoint;
        return result;
    }

    /**
     * Public entry: runs solvePattern and returns the lines produced by EngineResult.finish.
     */
    public static List<String> optimize(List<String> lines, BooleanSupplier cancelled,
                                        int attempts, int workers,
                                        OptronProgressListener listener) {
        return solvePattern(lines, cancelled, attempts, workers, listener).finish(cancelled, listener);
    }

    /**
     * Orchestrates the whole solve: argument checks, constructive builders, and, for at most
     * TYPE_LIMIT groups, pool seeding, priced seed attempts, checkpoint searches and the final
     * progressive search, ending in an EngineResult with trace lines. Throws
     * IllegalArgumentException for out-of-range attempts or workers and IllegalStateException when
     * no valid layout was found.
     */
    static EngineResult solvePattern(List<String> lines, BooleanSupplier cancelled,
                                     int attempts, int workers,
                                     OptronProgressListener listener) {
        long startedAt = System.nanoTime();
        if (attempts < 1 || attempts > 100000
                || workers < 1 || workers > Runtime.getRuntime().availableProcessors())
            throw new IllegalArgumentException("Configuración inválida");
        Problem problem = parseProblem(lines, cancelled);
        List<ItemGroup> groups = groupItems(problem.demands);
        int[] demand = new int[groups.size()];
        int[] stocks = new int[problem.stocks.size()];
        double[] groupArea = new double[groups.size()];
        double maxSheetArea = 0;
        for (int i = 0; i < demand.length; i++) {
            ItemGroup group = groups.get(i);
            demand[i] = group.members.size();
            groupArea[i] = group.first.width * group.first.height / 1E06;
        }
        for (int i = 0; i < stocks.length; i++) {
            Stock stock = problem.stocks.get(i);
            // Sheet counts are capped at the number of demands, since no stock type can need more
            // sheets than there are pieces.
            stocks[i] = Math.min(stock.count, problem.demands.size());
            maxSheetArea = Math.max(maxSheetArea, stock.width * stock.length / 1E06);
        }
        // Each placed piece is worth more than n sheets of the largest stock, so the LP prefers
        // placing one more piece over any saving in sheet area.
        double sheetValue = maxSheetArea * (problem.demands.size() + 1);
        Stats stats = new Stats();
        Layout best = null;
        // Clamps the constructive runs to 4 through 16: attempts 10 gives 10, attempts 2 gives 4,
        // attempts 100 gives 16.
        int prepAttempts = Math.min(16, Math.max(4, attempts));
        reportProgress(listener, 0, "Pattern - preparación", null, problem.demands.size(), problem.options);
        ExecutorService executor = new OptronExecutor(workers, listener);
        try {
            List<Future<Layout>> builders = new ArrayList<>();
            for (int attempt = 0; attempt < prepAttempts; attempt++) {
                final int seed = attempt;
                // Seeds 12 and up use packInteger only for problems with more than TYPE_LIMIT
                // groups that pass isSimpleProblem; every other seed runs solveOrdering.
                builders.add(executor.submit(() -> (seed >= 12
                        && groups.size() > TYPE_LIMIT && isSimpleProblem(problem))
                        ? packInteger(problem.demands, problem.stocks,
                        problem.options, cancelled, new Random(6319L + seed),
                        seed % 8) : solveOrdering(problem.demands, problem.stocks,
                        problem.options, seed, cancelled)));
            }
            for (int attempt = 0; attempt < builders.size(); attempt++) {
                checkCancelled(cancelled);
                Layout layout = await(builders.get(attempt));
                stats.baseRuns++;
                // With headCut set, only layouts passing isLayoutValid compete; improve is applied
                // only to a new best, before it is stored.
                if (!problem.options.headCut || isLayoutValid(layout, problem.options)) {
                    if (layout.isBetterThan(best, problem.options)) {
                        improve(layout, problem.stocks, problem.demands.size(), problem.options, cancelled);
                        best = layout;
                    }
                }
                reportProgress(listener, 0.15 * (attempt + 1) / prepAttempts,
                        "Pattern - construcción independiente", best,
                        problem.demands.size(), problem.options);
                if (listener != null) listener.attempts(attempt + 1, prepAttempts, "Construcción", workers);
                // Once the listener's limit is reached the remaining builders are cancelled and
                // the loop ends early.
                if (limitReached(listener, best, problem.options)) {
                    cancelAll(builders);
                    break;
                }
            }
            if (groups.size() <= TYPE_LIMIT && !limitReached(listener, best, problem.options)) {
                stats.grouped = true;
                List<Orientation2> orientations = buildOrientations(problem, groups, demand,
                        cancelled, stats);
                Map<String, PatternResult> pool = new LinkedHashMap<>();
                // Seeds the pool with one column per sheet of the incumbent, with placements
                // rewritten to group representatives and counts per group, so the first LP already
                // holds the incumbent's sheets.
                if (best != null) {
                    Map<Demand, Integer> type = new IdentityHashMap<>();
                    for (int i = 0; i < groups.size(); i++) {
                        for (Demand d : groups.get(i).members) type.put(d, i);
                    }
                    for (Sheet sheet : best.sheets) {
                        Stock stock = problem.stocks.get(sheet.index);
                        Sheet pattern = copySheet(sheet, stock, problem.options);
                        pattern.assignments.clear();
                        int[] counts = new int[demand.length];
                        for (Placement assigned : sheet.assignments) {
                            int group = type.get(assigned.demand);
                            counts[group]++;
                            pattern.assignments.add(new Placement(groups.get(group).first,
                                    assigned.arc, assigned.rotated));
                        }
                        Stock patternStock = problem.stocks.get(pattern.index);
                        keepBest(pool, new PatternResult(pattern, counts, patternStock.width * patternStock.length / 1E06));
                    }
                }
                Map<String, PatternResult> seedCheckpoint = null;
                Map<String, PatternResult> earlyExtendedCheckpoint = null;
                Map<String, PatternResult> extendedCheckpoint = null;
                // Fixed seed, so the dual perturbations, and the checkpoints replaying them below,
                // repeat from run to run.
                Random rnd = new Random(20261128L);
                // Clamps attempts / 2 to 12 through 32; it reaches 32 exactly when attempts is at
                // least 64, which is what enables both snapshots below.
                int seedAttempts = Math.min(32, Math.max(12, attempts / 2));
                for (int attempt = 0; attempt < seedAttempts && !limitReached(listener, best, problem.options); attempt++) {
                    double[] duals = groupArea.clone();
                    for (int i = 0; i < duals.length; i++) {
                        // Attempt 0 prices each group by its area alone; later attempts cycle
                        // through a wide random scale, a narrow one, and one weighted by the
                        // square root of the group's demand, drawing one random number per group.
                        duals[i] *= attempt == 0 ? 1 : (attempt % 3 == 0 ? 0.5 + 1.5 * rnd.nextDouble()
                                : (attempt % 3 == 1 ? 0.65 + 0.7 * rnd.nextDouble()
                                : Math.sqrt(demand[i]) * (0.5 + rnd.nextDouble())));
                    }
                    runCandidates(orientations, problem, groups, demand, stocks, duals,
                            cancelled, executor, stats, pool);
                    // With 32 seed attempts, the pool is copied after 30 attempts for the ADVANCED
                    // branch and after 31 for the checkpoint search.
                    if (seedAttempts == 32 && attempt + 1 == 30) earlyExtendedCheckpoint = new LinkedHashMap<>(pool);
                    if (seedAttempts == 32 && attempt + 1 == seedAttempts - 1) {
                        seedCheckpoint = new LinkedHashMap<>(pool);
                    }
                    reportProgress(listener, 0.2 + 0.2 * (attempt + 1) / seedAttempts,
                            "Pattern - catálogo dimensional", best,
                            problem.demands.size(), problem.options);
                    if (listener != null) listener.attempts(attempt + 1, seedAttempts, "Patrones iniciales", workers);
                }
                // Iterations clamp attempts to 16 through 48, and rounding seeds clamp attempts /
                // 2 to 6 through 20.
                int iterations = Math.min(48, Math.max(16, attempts));
                int rounding = Math.min(20, Math.max(6, attempts / 2));
                stats.initialColumns = pool.size();
                // Above 64 attempts the full seeded pool is kept as the start of the extended
                // runs.
                if (attempts > 64) {
                    extendedCheckpoint = new LinkedHashMap<>(pool);
                }
                if (seedCheckpoint != null && !limitReached(listener, best, problem.options)) {
                    Random checkpointRnd = new Random(20261128L);
                    // Advances a fresh Random by one draw per group for attempts 1 through 30,
                    // leaving it in the state rnd was in when the 31-attempt snapshot was taken.
                    for (int warm = 1; warm < seedAttempts - 1; warm++) {
                        for (int i = 0; i < groups.size(); i++) checkpointRnd.nextDouble();
                    }
                    Stats checkpointStats = new Stats();
                    int checkpointBefore = seedCheckpoint.size();
                    Layout intermediateBest = best;
                    // Searches the snapshot that lacks the last seed attempt, inside the 0.40 to
                    // 0.68 progress window, and passes any improvement on as the starting
                    // incumbent of the main search.
                    best = progressiveSearch(seedCheckpoint, checkpointRnd, orientations,
                            problem, groups, demand, stocks, sheetValue, iterations,
                            rounding, workers, cancelled, executor, listener,
                            checkpointStats, best, 0.40, 0.68);
                    stats.trace.add("CHECKPOINT|" + (seedAttempts - 1) + "|"
                            + checkpointBefore + "|" + seedCheckpoint.size() + "|"
                            + checkpointStats.masterRounds + "|" + checkpointStats.integerRuns
                            + "|" + checkpointStats.pricingRounds + "|"
                            + checkpointStats.masterPivots + "|"
                            + (best == null ? "NONE" : best.sheetArea + "/" + best.sheets.size()));
                    stats.trace.add("CHECKPOINT_RECOVERY|" + String.join(";", checkpointStats.trace));
                    if (best != intermediateBest) stats.source = "GROUPED_CHECKPOINT";
                }
                // The main search runs on the full pool; its progress window starts where the
                // checkpoint search ended, or at 0.4 when there was none.
                best = progressiveSearch(pool, rnd, orientations, problem, groups, demand,
                        stocks, sheetValue, iterations, rounding, workers, cancelled,
                        executor, listener, stats, best, seedCheckpoint == null ? 0.4
                        : 0.68, 0.97);
                stats.columns = pool.size();
                if (extendedCheckpoint != null && !limitReached(listener, best, problem.options)) {
                    if (earlyExtendedCheckpoint != null) {
                        Random branchRnd = new Random(20261128L);
                        // Replays 29 attempts' worth of draws, matching rnd right after the
                        // 30-attempt snapshot.
                        for (int warm = 1; warm < 30; warm++) {
                            for (int i = 0; i < groups.size(); i++) branchRnd.nextDouble();
                        }
                        best = checkpointSearch(earlyExtendedCheckpoint, branchRnd, orientations,
                                problem, groups, demand, stocks, sheetValue, 30, 48, 20,
                                workers, cancelled, executor, listener, stats, best,
                                "ADVANCED");
                    }
                    Random extendedRnd = new Random(20261128L);
                    // Replays all 31 priced attempts, so the extended seeds below continue the
                    // seed sequence from attempt 32.
                    for (int warm = 1; warm < 32; warm++) {
                        for (int i = 0; i < groups.size(); i++) extendedRnd.nextDouble();
                    }
                    // Extended seed target: attempts 100 gives 32 + ceil(36 * 32 / 188) = 39,
                    // attempts 252 gives 64, and the cap is 128.
                    int targetSeeds = Math.min(128,
                            32 + (int) Math.ceil((attempts - 64) * 32d / 188d));
                    int run = 32;
                    while (run < targetSeeds
                            && !limitReached(listener, best, problem.options)) {
                        // Runs end at 64, 96 or 128, or earlier at the target; generation uses a
                        // copy capped at half of scaledLimit, leaving the search snapshot room to
                        // grow up to the full limit.
                        int runEnd = Math.min(targetSeeds, run < 64 ? 64 : run < 96 ? 96 : 128);
                        int extendedLimit = scaledLimit(runEnd);
                        // Reassigning extendedCheckpoint carries its columns into the next run,
                        // while checkpointSearch only grows the snapshot taken afterwards.
                        extendedCheckpoint = new BoundedMap(extendedCheckpoint, extendedLimit / 2);
                        for (int attempt = run; attempt < runEnd
                                && !limitReached(listener, best, problem.options); attempt++) {
                            double[] duals = groupArea.clone();
                            for (int i = 0; i < duals.length; i++) {
                                duals[i] *= attempt % 3 == 0 ? 0.5 + 1.5 * extendedRnd.nextDouble()
                                        : (attempt % 3 == 1 ? 0.65 + 0.7 * extendedRnd.nextDouble()
                                        : Math.sqrt(demand[i]) * (0.5 + extendedRnd.nextDouble()));
                            }
                            runCandidates(orientations, problem, groups, demand, stocks,
                                    duals, cancelled, executor, stats, extendedCheckpoint);
                        }
                        Map<String, PatternResult> snapshot = new BoundedMap(extendedCheckpoint, extendedLimit);
                        // Example for a run ending at 64: 96 iterations and 40 rounding seeds,
                        // with a Random seeded by the run end.
                        best = checkpointSearch(snapshot, new Random(20261128L + runEnd),
                                orientations, problem, groups, demand, stocks, sheetValue,
                                runEnd, Math.min(192, runEnd * 3 / 2),
                                Math.min(80, runEnd * 5 / 8), workers, cancelled, executor,
                                listener, stats, best, "EXTENDED");
                        run = runEnd;
                    }
                }
            }
        } finally {
            // Runs even when cancellation or a failed task throws, so worker threads are always
            // released.
            shutdownExecutor(executor);
        }
        if (best == null) throw new IllegalStateException("Pattern no encontró una distribución válida. No se relajaron las restricciones.");
        // improve runs once more on the final layout, since the layouts from progressiveSearch
        // have only been improved inside buildFromLayouts.
        improve(best, problem.stocks, problem.demands.size(), problem.options, cancelled);
        // Only the layout, stocks, demands, options, start time and worker count are supplied; the
        // other numeric and flag arguments are zeros, false and fresh arrays.
        CuttingProblem internal = new CuttingProblem(best, problem.stocks, problem.demands,
                problem.options, startedAt, 0L, 0L, workers, 0, 0, 0, 0,
                0, 0, 0, 0, 0, false, false, false,
                new int[2], new int[2], new long[8]);
        // Trace lines use a KEY|value form; the seed and target-seed entries recompute the same
        // formulas used above rather than reading stored values.
        List<String> trace = new ArrayList<>(Arrays.asList(
                "OPTRON_TECHNIQUE|TEC-19|1",
                "OPTRON_PATTERN_TYPES|" + groups.size(),
                "OPTRON_PATTERN_SOURCE|" + stats.source,
                "OPTRON_PATTERN_GROUPED|" + (stats.grouped ? 1 : 0),
                "OPTRON_PATTERN_STRIPS|" + stats.strips,
                "OPTRON_PATTERN_COLUMNS|" + stats.columns,
                "OPTRON_PATTERN_PRICING|" + stats.pricingRounds,
                "OPTRON_PATTERN_MASTER_ROUNDS|" + stats.masterRounds,
                "OPTRON_PATTERN_MASTER_PIVOTS|" + stats.masterPivots,
                "OPTRON_PATTERN_INTEGER_RUNS|" + stats.integerRuns,
                "OPTRON_PATTERN_BASE_RUNS|" + stats.baseRuns,
                "OPTRON_PATTERN_TYPE_LIMIT|" + TYPE_LIMIT,
                "OPTRON_PATTERN_EFFECTIVE_ATTEMPTS|" + attempts,
                "OPTRON_PATTERN_SEEDS|" + Math.min(32, Math.max(12, attempts / 2)),
                "OPTRON_PATTERN_INITIAL_COLUMNS|" + stats.initialColumns,
                "OPTRON_PATTERN_CHECKPOINT_VERSION|3",
                "OPTRON_PATTERN_PROGRESSIVE_TARGET_SEEDS|" + (attempts <= 64
                        ? Math.min(32, Math.max(12, attempts / 2))
                        : Math.min(128, 32 + (int) Math.ceil((attempts - 64) * 32d / 188d)))
        ));
        // Entries beginning with CHECKPOINT become their own prefixed lines; the remaining
        // per-seed entries, such as "3:INVALID", are joined with semicolons into one line.
        List<String> recovery = new ArrayList<>();
        for (String entry : stats.trace) {
            if (entry.startsWith("CHECKPOINT")) trace.add("OPTRON_PATTERN_" + entry);
            else recovery.add(entry);
        }
        trace.add("OPTRON_PATTERN_RECOVERY_TRACE|" + String.join(";", recovery));
        return new EngineResult(internal, "0.6.3", "PATTERN", "0.6.3 Pattern", trace);
    }

    /**
     * Builds one constructive layout: seed % 4 picks a descending sort by area, longest side,
     * width or height, seeds from 12 on shuffle that order with a seed-derived Random, and the
     * seed then selects the packer. Example: seed 10 sorts by width and, without headCut, goes to
     * packRandom since 10 % 6 is 4.
     */
    private static Layout solveOrdering(List<Demand> demands,
                                        List<Stock> stocks, Options options,
                                        int seed, BooleanSupplier cancelled) {
        List<Demand> ordered = new ArrayList<>(demands);
        int order = seed % 4;
        ordered.sort((left, right) -> Double.compare(
                order == 0 ? right.width * right.height : order == 1 ? Math.max(right.width, right.height)
                        : order == 2 ? right.width : right.height,
                order == 0 ? left.width * left.height : order == 1 ? Math.max(left.width, left.height)
                        : order == 2 ? left.width : left.height));
        if (seed >= 12) Collections.shuffle(ordered, new Random(6319L + seed));
        // With head cuts every seed goes to packPieces, so packRandom and packSearch run only
        // without them.
        if (options.headCut)
            return packPieces(ordered, stocks, options, seed % 12, cancelled);
        if (seed % 6 == 4) {
            return packRandom(ordered, stocks, options, cancelled,
                    new Random(6319L + seed), 1_000_000 + seed % 4);
        }
        return packSearch(ordered, stocks, options, seed % 3, cancelled, 0,
                new BitSet(), seed % 2 == 0);
    }

    /**
     * Demands of one exact shape; `first` stands in for all of them in patterns, and members,
     * which includes it, is consumed in input order by buildFromLayouts.
     */
    private static final class ItemGroup {
        final Demand first;
        final List<Demand> members = new ArrayList<>();

        ItemGroup(Demand first) {
            this.first = first;
        }
    }

    /**
     * One group in one rotation: index is the group index, along is its size across the strip's
     * span and across its size in the stacking direction.
     */
    private static final class Piece {
        final int index;
        final boolean rotated;
        final double along;
        final double across;

        Piece(int index, boolean rotated, double along, double across) {
            this.index = index;
            this.rotated = rotated;
            this.along = along;
            this.across = across;
        }
    }

    /**
     * The pieces of one strip in enumeration order; value is the strip thickness, the largest
     * across among them.
     */
    private static final class PieceCombo {
        final Piece[] pieces;
        final double value;

        PieceCombo(List<Piece> pieces, double value) {
            this.pieces = pieces.toArray(new Piece[0]);
            this.value = value;
        }
    }

    /**
     * One stock in one stacking direction: index is the stock index, length is the side strips are
     * stacked along and span the side each strip covers. patterns and count are filled by
     * enumerateCombos.
     */
    private static final class Orientation2 {
        final int index;
        final boolean horizontal;
        final double length;
        final double span;
        final List<PieceCombo> patterns = new ArrayList<>();
        int count;

        Orientation2(int index, boolean horizontal, Arc arc) {
            this.index = index;
            this.horizontal = horizontal;
            length = horizontal ? arc.width : arc.height;
            span = horizontal ? arc.height : arc.width;
        }
    }

    /**
     * A partial sheet as a chain of strips back to a root with a null pattern; counts are pieces
     * per group, cost is the length used including blades, and value is the sum of strip scores.
     */
    private static final class SearchNode {
        final SearchNode parent;
        final PieceCombo pattern;
        final int[] counts;
        final double cost;
        final double value;
        final int depth;

        SearchNode(SearchNode parent, PieceCombo pattern, int[] counts,
                   double cost, double value) {
            this.parent = parent;
            this.pattern = pattern;
            this.counts = counts;
            this.cost = cost;
            this.value = value;
            depth = parent == null ? 0 : parent.depth + 1;
        }
    }

    /**
     * A strip combo with its priced score, the sum of its pieces' prices.
     */
    private static final class ScoredCandidate {
        final PieceCombo pattern;
        final double score;

        ScoredCandidate(PieceCombo pattern, double score) {
            this.pattern = pattern;
            this.score = score;
        }
    }

    /**
     * Pool copy with its own column cap, read by columnLimitOf; insertion order is kept, so LP
     * column order follows it.
     */
    private static final class BoundedMap extends LinkedHashMap<String, PatternResult> {
        final int limit;

        BoundedMap(Map<String, PatternResult> source, int limit) {
            super(source);
            this.limit = limit;
        }
    }

    /**
     * One sheet pattern used as an LP column. Its key is stock index plus group counts, so two
     * geometries with the same counts on the same stock share one pool slot, and keepBest decides
     * which stays.
     */
    private static final class PatternResult {
        final Sheet layout;
        final int[] counts;
        final double cost;
        final double area;
        final int pieceCount;

        PatternResult(Sheet layout, int[] counts, double cost) {
            this.layout = layout;
            this.counts = counts;
            this.cost = cost;
            double value = 0;
            // area sums placed piece areas divided by 1e6, in the same unit as cost, so area /
            // cost is the used fraction of the sheet.
            for (Placement cut : layout.assignments) value += cut.arc.area() / 1E06;
            area = value;
            pieceCount = layout.assignments.size();
        }

        String key() {
            return layout.index + ":" + Arrays.toString(counts);
        }
    }

    /**
     * primal holds one value per pattern column; dual holds one price per demand row, used as the
     * next pricing round's prices.
     */
    private static final class LpSolution {
        final double[] primal;
        final double[] dual;

        LpSolution(double[] primal, double[] dual) {
            this.primal = primal;
            this.dual = dual;
        }
    }

    /**
     * Counters and trace entries for one search; checkpointSearch uses a separate instance so its
     * numbers are reported apart from the main run.
     */
    private static final class Stats {
        int strips;
        int columns;
        int pricingRounds;
        int masterRounds;
        int masterPivots;
        int integerRuns;
        int baseRuns;
        boolean grouped;
        String source = "CONSTRUCTIVE";
        int initialColumns;
        final List<String> trace = new ArrayList<>();
    }
}
