/*
 * Runs a column-generation improvement pass over a cutting layout. Each sheet of the current
 * layout becomes a column: a stock index plus the set of demand indices it holds. A dense simplex
 * over those columns gives one price per demand, and the prices rank the demands for a fresh
 * packing whose sheets become candidate columns. Candidates whose priced value exceeds their sheet
 * area join a pool that is shared across rounds and keyed so that one stock-and-item set is stored
 * once. After each round, greedy selections from the pool, completed by repacking any uncovered
 * demands, replace the problem's layout when isBetterThan accepts them, and counters in Stats
 * become metric lines.
 */
package app.search;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.BooleanSupplier;

import optron.OptronProgressListener;

public final class ColumnGeneration {
    /**
     * Cap on the column pool. It stops adding generated columns and ends the rounds. It also makes
     * the whole pass skip when the starting layout already has this many sheets.
     */
    private static final int MAX_COLUMNS = 320;

    private ColumnGeneration() {
    }

    /**
     * One candidate pattern: a sheet plan, held by reference, with the bitset of demand indices it
     * places, the summed demand area and the stock area.
     */
    private static final class Column {
        final CuttingSupport.Sheet plan;
        final BitSet items = new BitSet();
        final double sheetArea;
        final double usedArea;

        Column(CuttingSupport.Sheet plan, CuttingSupport.CuttingProblem problem) {
            this.plan = plan;
            double used = 0.0;
            for (CuttingSupport.Placement cut : plan.assignments) {
                items.set(cut.demand.index);
                // Each placement adds unitValue times quantity of its demand, so usedArea stays in
                // raw units while sheetArea below is divided by 1,000,000. Efficiency ratios
                // elsewhere multiply sheetArea back by 1e6 to compare the two.
                used += cut.demand.unitValue * cut.demand.quantity;
            }
            this.usedArea = used;
            // plan.index selects the stock row, so the column's cost is the area of that stock
            // type.
            CuttingSupport.Stock stock = problem.stocks.get(plan.index);
            this.sheetArea = stock.width * stock.length / 1_000_000.0;
        }

        /**
         * Two plans on the same stock that place the same demand set share a key, so the pool
         * holds only one of them even if their layouts differ. For example, stock 2 with items 0
         * and 5 gives "2:{0, 5}".
         */
        String key() {
            return plan.index + ":" + items;
        }
    }

    /**
     * Per-run counters reported as metric lines; restrictedDual holds the price sum from the
     * latest master solve.
     */
    private static final class Stats {
        int rounds;
        int pivots;
        int priced;
        int added;
        int integerAttempts;
        int improvements;
        int limits;
        double restrictedDual;
    }

    // Simplex on the restricted master problem; returns the dual value of each item.
    private static double[] solveRestrictedMaster(
            List<Column> columns,
            int itemCount,
            Stats stats,
            BooleanSupplier cancel
    ) {
        // The tableau has one row per column, stating that the sum of the prices of its items is
        // at most its sheet area. Tableau columns 0..n-1 are item prices, n..n+c-1 are slacks and
        // the last is the right-hand side. Row c is the objective, which maximises the sum of all
        // item prices.
        int c = columns.size();
        int n = itemCount;
        int width = n + c;
        double[][] table = new double[c + 1][width + 1];
        int[] basic = new int[c];

        for (int j = 0; j < c; j++) {
            Column col = columns.get(j);
            for (int i = col.items.nextSetBit(0);
                 i >= 0;
                 i = col.items.nextSetBit(i + 1)) {
                table[j][i] = 1.0;
            }
            table[j][n + j] = 1.0;
            table[j][width] = col.sheetArea;
            // Slacks start as the basis, so the starting point is feasible while the sheet areas
            // are non-negative.
            basic[j] = n + j;
        }
        // An objective coefficient of -1 on every item price lets any price that is not yet basic
        // enter.
        Arrays.fill(table[c], 0, n, -1.0);

        // Hard cap of 1200 pivots. A solve that still pivots on the last allowed iteration counts
        // one limit.
        int iterations = 1200;
        for (int iter = 0; iter < iterations; iter++) {
            CuttingSupport.checkCancelled(cancel);
            // Dantzig rule: the most negative reduced cost enters. The strict comparison keeps the
            // lowest index on ties, and values above -1e-8 count as optimal.
            int entering = -1;
            for (int j = 0; j < width; j++) {
                if (table[c][j] < -1e-8
                        && (entering < 0
                        || table[c][j] < table[c][entering])) {
                    entering = j;
                }
            }
            if (entering < 0) break;

            // Ratio test over rows with a positive entering coefficient. Ties within 1e-9 go to
            // the row whose basic variable has the smaller index, which steers away from cycling
            // on degenerate pivots.
            int leaving = -1;
            double min = Double.POSITIVE_INFINITY;
            for (int i = 0; i < c; i++) {
                if (table[i][entering] <= 1e-9) continue;
                double ratio = table[i][width] / table[i][entering];
                if (ratio < min - 1e-9
                        || (Math.abs(ratio - min) <= 1e-9
                        && (leaving < 0
                        || basic[i] < basic[leaving]))) {
                    min = ratio;
                    leaving = i;
                }
            }
            // No positive coefficient means the objective can grow without bound in this
            // direction. The solve then stops, counts a limit and returns the prices reached so
            // far.
            if (leaving < 0) {
                stats.limits += 1;
                break;
            }

            // Gauss-Jordan pivot: normalise the leaving row, then eliminate the entering column
            // from every other row, including the objective.
            double pivot = table[leaving][entering];
            for (int j = 0; j <= width; j++) {
                table[leaving][j] /= pivot;
            }
            for (int i = 0; i <= c; i++) {
                if (i == leaving) continue;
                double factor = table[i][entering];
                if (Math.abs(factor) <= 1e-12) continue;
                for (int j = 0; j <= width; j++) {
                    table[i][j] -= factor * table[leaving][j];
                }
                // Forcing an exact zero drops the rounding residue left by the subtraction.
                table[i][entering] = 0.0;
            }
            basic[leaving] = entering;
            stats.pivots += 1;
            if (iter == iterations - 1) {
                stats.limits += 1;
            }
        }

        // Only item prices that ended basic get a value, read from their row's right-hand side and
        // clamped at zero; non-basic prices stay 0. Example: a single column holding items 0 and 1
        // with area 2.0. Item 0 enters, the only row leaves with ratio 2 and no negative cost
        // remains, so the prices are [2.0, 0.0] and restrictedDual is 2.0.
        double[] duals = new double[n];
        for (int i = 0; i < c; i++) {
            if (basic[i] < n) {
                duals[basic[i]] = Math.max(0.0, table[i][width]);
            }
        }
        stats.restrictedDual = Arrays.stream(duals).sum();
        return duals;
    }

    /**
     * Priced value of a column: the sum of the prices of the items it holds, which the pass
     * compares against sheetArea as the column's cost.
     */
    private static double columnValue(Column column, double[] duals) {
        double value = 0.0;
        for (int i = column.items.nextSetBit(0);
             i >= 0;
             i = column.items.nextSetBit(i + 1)) {
            value += duals[i];
        }
        return value;
    }

    /**
     * Turns a pricing sheet into a column. Returns null when the sheet places nothing or cannot be
     * made to satisfy the head-cut rules.
     */
    private static Column buildColumn(
            CuttingSupport.Sheet sheet,
            CuttingSupport.CuttingProblem problem,
            BooleanSupplier cancel
    ) {
        if (sheet.assignments.isEmpty()) return null;
        // With head cuts on, a sheet whose cuts break the rules is rebuilt on a fresh stock
        // outline with the same placements. A failed rebuild, or one still outside the rules,
        // drops the sheet.
        if (problem.options.headCut
                && !sheet.cuts.isEmpty()
                && !CuttingSupport.fitsRules(sheet, problem.options)) {
            CuttingSupport.Stock stock = problem.stocks.get(sheet.index);
            CuttingSupport.Arc arc =
                    CuttingSupport.stockArc(stock, problem.options);
            CuttingSupport.Sheet repaired =
                    new CuttingSupport.Sheet(sheet.index, arc);
            // The new sheet's constructor-made leaves are cleared before buildSheet fills it from
            // the arc.
            repaired.leaves.clear();
            repaired.assignments.addAll(sheet.assignments);
            if (!CuttingSupport.buildSheet(arc, sheet.assignments, problem.options,
                    repaired, true, new int[]{2000}, cancel)
                    || !CuttingSupport.fitsRules(repaired, problem.options)) {
                return null;
            }
            sheet = repaired;
        }
        // The arc is recomputed from the sheet's stock so that updateSheet refreshes the possibly
        // rebuilt sheet before the Column captures its areas.
        CuttingSupport.Arc arc =
                CuttingSupport.stockArc(problem.stocks.get(sheet.index),
                        problem.options);
        CuttingSupport.updateSheet(sheet, arc, problem.options, cancel);
        return new Column(sheet, problem);
    }

    /**
     * Builds one integer layout from the pool. A seeded greedy pass picks non-overlapping columns,
     * then a fresh packing places the uncovered demands on the unused stock. Returns null unless
     * every demand ends up placed in a valid layout.
     */
    private static CuttingSupport.Layout selectPatterns(
            List<Column> columns,
            CuttingSupport.CuttingProblem problem,
            double[] duals,
            int seed,
            BooleanSupplier cancel
    ) {
        BitSet covered = new BitSet();
        int[] used = new int[problem.stocks.size()];
        CuttingSupport.Layout layout = new CuttingSupport.Layout();
        List<Column> ordered = new ArrayList<>(columns);
        // The seed fixes both the noise and the scoring mode, so each trial draws a different but
        // repeatable order.
        Random rnd = new Random(314159L + seed);
        Map<Column, Double> score = new IdentityHashMap<>();
        // Score is fill efficiency plus noise, with seed mod 3 choosing the mix. Example:
        // efficiency 0.80 and price density 1.5 with seed 4 (mode 1) scores 0.64 + 0.30 plus up to
        // 0.06 of noise; mode 0 adds up to 0.08 and mode 2 up to 0.18 to the bare efficiency. The
        // identity map keys by column object, since Column does not override equals.
        for (Column col : ordered) {
            double eff = col.usedArea / (col.sheetArea * 1e6);
            double dual = columnValue(col, duals) / col.sheetArea;
            score.put(col,
                    seed % 3 == 0
                            ? eff + rnd.nextDouble() * 0.08
                            : seed % 3 == 1
                            ? eff * 0.8
                            + Math.min(2.0, dual) * 0.2
                            + rnd.nextDouble() * 0.06
                            : eff + rnd.nextDouble() * 0.18);
        }
        ordered.sort((a, b) -> Double.compare(score.get(b), score.get(a)));

        // Greedy pass in score order. A column is taken only if it shares no item with those
        // already taken, its stock type still has copies left, and its efficiency is at least
        // 0.65.
        for (Column col : ordered) {
            CuttingSupport.checkCancelled(cancel);
            if (covered.intersects(col.items)) continue;
            if (used[col.plan.index]
                    >= problem.stocks.get(col.plan.index).count) continue;
            if (col.usedArea / (col.sheetArea * 1e6) < 0.65) continue;
            layout.sheets.add(col.plan);
            covered.or(col.items);
            used[col.plan.index] += 1;
        }

        List<CuttingSupport.Demand> missing = new ArrayList<>();
        for (CuttingSupport.Demand demand : problem.demands) {
            if (!covered.get(demand.index)) missing.add(demand);
        }
        if (!missing.isEmpty()) {
            // Remaining stock is rebuilt with counts reduced by the copies already used. map
            // records each entry's index in problem.stocks, because the packers number sheets by
            // position in the list they receive.
            List<CuttingSupport.Stock> remainingStocks = new ArrayList<>();
            List<Integer> map = new ArrayList<>();
            for (int i = 0; i < used.length; i++) {
                CuttingSupport.Stock stock = problem.stocks.get(i);
                if (stock.count <= used[i]) continue;
                remainingStocks.add(new CuttingSupport.Stock(stock.id,
                        stock.width, stock.length, stock.count - used[i]));
                map.add(i);
            }
            // If demands are uncovered and no stock is left, this selection fails.
            if (remainingStocks.isEmpty()) return null;
            // Largest total area first is the order the packers receive.
            missing.sort((a, b) ->
                    Double.compare(b.unitValue * b.quantity,
                            a.unitValue * a.quantity));
            // Head-cut problems use packPieces with a variant from seed mod 12. Otherwise
            // packSearch runs with seed mod 3 and a flag from the seed's parity.
            CuttingSupport.Layout fill = problem.options.headCut
                    ? CuttingSupport.packPieces(missing, remainingStocks,
                    problem.options, seed % 12, cancel)
                    : CuttingSupport.packSearch(missing, remainingStocks,
                    problem.options, seed % 3, cancel, 0,
                    new BitSet(), seed % 2 == 0);
            if (!CuttingSupport.isLayoutValid(fill, problem.options)) {
                return null;
            }
            // Each filled sheet is copied onto a new Sheet with the original stock index, and its
            // leaves, placements and cuts are transferred, so the merged layout indexes
            // problem.stocks consistently.
            for (CuttingSupport.Sheet sheet : fill.sheets) {
                int stockIndex = map.get(sheet.index);
                CuttingSupport.Stock stock = remainingStocks.get(sheet.index);
                CuttingSupport.Arc arc =
                        CuttingSupport.stockArc(stock, problem.options);
                CuttingSupport.Sheet copied =
                        new CuttingSupport.Sheet(stockIndex, arc);
                copied.leaves.clear();
                copied.leaves.addAll(sheet.leaves);
                copied.assignments.addAll(sheet.assignments);
                copied.cuts.addAll(sheet.cuts);
                layout.sheets.add(copied);
            }
        }
        // Overflow is copied from the current layout before refreshLayout runs, and the placed
        // count must then equal the number of demands.
        layout.overflow = problem.layout.overflow;
        CuttingSupport.refreshLayout(layout, problem.stocks, problem.options);
        if (layout.placed != problem.demands.size()
                || !CuttingSupport.isLayoutValid(layout, problem.options)) {
            return null;
        }
        // Only a complete, valid selection reaches improve and is returned; the caller decides
        // whether it beats the current layout.
        CuttingSupport.improve(layout, problem.stocks,
                problem.demands.size(), problem.options, cancel);
        return layout;
    }

    public static List<String> solveColumnGeneration(
            List<String> rawLines,
            BooleanSupplier cancel,
            int maxAttempts,
            int workers,
            OptronProgressListener progress
    ) {
        // Public entry: builds the model, then hands the result to finish.
        return buildColumnModel(rawLines, cancel, maxAttempts,
                workers, progress)
                .finish(cancel, progress);
    }

    static CuttingPlanner.EngineResult buildColumnModel(
            List<String> rawLines,
            BooleanSupplier cancel,
            int maxAttempts,
            int workers,
            OptronProgressListener progress
    ) {
        // Parses the input into a problem. A tree optimisation runs first when the initial layout
        // is valid and no limit is hit, and its metrics go to the column pass, which may later
        // replace them.
        CuttingSupport.CuttingProblem problem = CuttingSupport.buildInstance(rawLines,
                cancel, maxAttempts, workers, progress);
        List<String> metrics = new ArrayList<>();
        if (CuttingSupport.isLayoutValid(problem.layout, problem.options)
                && !CuttingSupport.limitReached(progress, problem.layout,
                problem.options)) {
            metrics.addAll(TreeEngine.optimizeTrees(problem, cancel,
                    progress));
        }
        return runColumnGeneration(problem, cancel, maxAttempts,
                progress, metrics);
    }

    static CuttingPlanner.EngineResult runColumnGeneration(
            CuttingSupport.CuttingProblem problem,
            BooleanSupplier cancel,
            int maxAttempts,
            OptronProgressListener progress,
            List<String> metrics
    ) {
        // Main loop: alternates pricing rounds and integer selections on the shared pool, updating
        // problem.layout in place.
        Stats stats = new Stats();
        long started = System.nanoTime();
        Map<String, Column> columns = new LinkedHashMap<>();
        // The pass is skipped, counting one limit, when the layout is invalid, there are more than
        // 1000 demands, the layout already fills the column cap, or a limit is reached. The
        // metrics are still emitted, with the other counters at zero.
        if (!CuttingSupport.isLayoutValid(problem.layout, problem.options)
                || problem.demands.size() > 1000
                || problem.layout.sheets.size() >= MAX_COLUMNS
                || CuttingSupport.limitReached(progress, problem.layout,
                problem.options)) {
            stats.limits += 1;
        } else {
            // Each sheet of the current layout seeds the pool; the LinkedHashMap keeps insertion
            // order and holds one column per key.
            for (CuttingSupport.Sheet base : problem.layout.sheets) {
                Column column = new Column(base, problem);
                columns.put(column.key(), column);
            }
            // Between 3 and 8 rounds: maxAttempts of 40 gives 5, 10 gives 3 and 100 gives 8.
            int rounds = Math.min(8, Math.max(3, maxAttempts / 8));
            double[] duals = new double[problem.demands.size()];
            for (int round = 0; round < rounds
                    && columns.size() < MAX_COLUMNS
                    && !CuttingSupport.limitReached(progress, problem.layout,
                    problem.options); round++) {
                CuttingSupport.checkCancelled(cancel);
                stats.rounds += 1;
                // Prices come from the current pool, and the list copy fixes the column order used
                // in the tableau.
                double[] prices = solveRestrictedMaster(
                        new ArrayList<>(columns.values()),
                        problem.demands.size(), stats, cancel);
                List<CuttingSupport.Demand> ordered =
                        new ArrayList<>(problem.demands);
                // Demand ranking rotates with round mod 3: price plus weighted area, price divided
                // by the root of the area plus area, or area plus weighted price with seeded
                // noise. Example: a price of 1.2 and an area of 0.25 give 1.2875 in mode 0 and
                // 2.45 in mode 1.
                Random rnd = new Random(1214L + round);
                Map<CuttingSupport.Demand, Double> rank =
                        new IdentityHashMap<>();
                for (CuttingSupport.Demand demand : ordered) {
                    double area = demand.unitValue * demand.quantity / 1e6;
                    double dual = prices[demand.index];
                    rank.put(demand, round % 3 == 0
                            ? dual + area * 0.35
                            : round % 3 == 1
                            ? dual / Math.sqrt(area) + area * 0.2
                            : area + dual * 0.6 + rnd.nextDouble() * 0.1);
                }
                ordered.sort((a, b) ->
                        Double.compare(rank.get(b), rank.get(a)));
                // Pricing step: packing all demands in ranked order produces new sheets, and each
                // sheet that buildColumn accepts becomes a candidate column.
                CuttingSupport.Layout pricing = CuttingSupport.packSearch(
                        ordered, problem.stocks, problem.options,
                        round % 3, cancel, 0, new BitSet(), round % 2 == 0);
                List<Column> generated = new ArrayList<>();
                for (CuttingSupport.Sheet patternPlan : pricing.sheets) {
                    CuttingSupport.checkCancelled(cancel);
                    Column column = buildColumn(patternPlan,
                            problem, cancel);
                    if (column == null) continue;
                    stats.priced += 1;
                    generated.add(column);
                }
                // Candidates are sorted by reduced profit, priced value minus sheet area, so the
                // most attractive ones enter before the cap is hit.
                generated.sort((a, b) -> Double.compare(
                        columnValue(b, prices) - b.sheetArea,
                        columnValue(a, prices) - a.sheetArea));
                for (Column col : generated) {
                    if (columns.size() >= MAX_COLUMNS) break;
                    // Only a column with reduced profit above 1e-7 and an unseen key joins the
                    // pool. Example: prices 0.7 and 0.6 on a sheet of area 1.2 give 1.3 > 1.2, so
                    // that column is added.
                    if (columnValue(col, prices) > col.sheetArea + 1e-7
                            && !columns.containsKey(col.key())) {
                        columns.put(col.key(), col);
                        stats.added += 1;
                    }
                }

                // Up to six integer selections per round, each seeded with round*6+trial; round 2,
                // trial 3 uses seed 15 and so scoring mode 0. An accepted candidate immediately
                // becomes the layout that later trials and limit checks compare against.
                for (int trial = 0; trial < 6
                        && !CuttingSupport.limitReached(progress, problem.layout,
                        problem.options); trial++) {
                    CuttingSupport.checkCancelled(cancel);
                    stats.integerAttempts += 1;
                    CuttingSupport.Layout candidate = selectPatterns(
                            new ArrayList<>(columns.values()), problem,
                            prices, round * 6 + trial, cancel);
                    if (candidate != null && candidate.isBetterThan(
                            problem.layout, problem.options)) {
                        problem.layout = candidate;
                        stats.improvements += 1;
                    }
                }
                // Progress runs from 0.95 towards 0.98. With 4 rounds, round 0 reports 0.9575 and
                // the last round reports 0.98.
                double fraction = 0.95 + 0.03 * (round + 1) / rounds;
                CuttingSupport.reportProgress(progress, fraction,
                        "Column Generation - patrones",
                        problem.layout, problem.demands.size(),
                        problem.options);
                if (progress != null) {
                    progress.attempts(round + 1, rounds,
                            "Column Generation", 1);
                }
            }
        }

        long elapsedMs = (System.nanoTime() - started) / 1_000_000L;
        // Tree optimisation is rerun only when a new layout was adopted, and its metrics replace
        // the earlier ones instead of being added to them.
        if (stats.improvements > 0
                && !CuttingSupport.limitReached(progress, problem.layout,
                problem.options)) {
            metrics.clear();
            metrics.addAll(TreeEngine.optimizeTrees(problem, cancel,
                    progress));
        }
        // Metric lines use a NAME|value form; the round count appears both under the technique tag
        // and under its own name.
        metrics.addAll(Arrays.asList(
                "OPTRON_TECHNIQUE|TEC-15|" + stats.rounds,
                "OPTRON_CG_COLUMNS|" + columns.size(),
                "OPTRON_CG_ADDED|" + stats.added,
                "OPTRON_CG_PRICED|" + stats.priced,
                "OPTRON_CG_ROUNDS|" + stats.rounds,
                "OPTRON_CG_LP_PIVOTS|" + stats.pivots,
                "OPTRON_CG_RESTRICTED_DUAL_M2|"
                        + stats.restrictedDual,
                "OPTRON_CG_INTEGER_ATTEMPTS|"
                        + stats.integerAttempts,
                "OPTRON_CG_IMPROVEMENTS|" + stats.improvements,
                "OPTRON_CG_LIMITS|" + stats.limits,
                "OPTRON_STAGE_MS_CG|" + elapsedMs
        ));
        return new CuttingPlanner.EngineResult(problem,
                "0.5.14", "COLUMN_GENERATION",
                "0.5.14 Column Generation",
                metrics);
    }
}
