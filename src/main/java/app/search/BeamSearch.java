/*
 * Builds a guillotine cutting layout with a beam search and returns it as an engine result. The
 * method `search` parses the problem and submits up to four `runBeam` runs to a worker pool, one
 * per piece-ordering variant. Each run places pieces one at a time, keeping the best `width`
 * distinct partial layouts after every piece, and returns its best finished layout. The best
 * layout over all runs wins. If no run succeeds in head-cut mode, twelve packing modes are tried
 * instead. The winner is then passed to tree optimisation and tagged with beam statistics lines.
 */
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
import optron.OptronExecutor;

public final class BeamSearch {
    private BeamSearch() {
    }

    /**
     * The new layout gets new `sheets` and `unplaced` lists holding the same object references, so
     * replacing a list entry in the copy leaves the source unchanged. Changing a shared sheet in
     * place would affect both layouts.
     */
    private static CuttingSupport.Layout copyState(CuttingSupport.Layout source) {
        CuttingSupport.Layout copy = new CuttingSupport.Layout();
        copy.sheets.addAll(source.sheets);
        copy.unplaced.addAll(source.unplaced);
        return copy;
    }

    /**
     * A layout counts as valid in head-cut mode only if `isLayoutValid` accepts it; with `headCut`
     * off, every layout passes.
     */
    private static boolean isValid(CuttingSupport.Layout solution, CuttingSupport.Problem problem) {
        return !problem.options.headCut || CuttingSupport.isLayoutValid(solution, problem.options);
    }

    /**
     * One beam run: `variant` picks the piece ordering and the score weights, and `width` caps how
     * many states survive each step. Returns null when no surviving state passes the final checks.
     * Calls `checkCancelled` once per piece and once per final state.
     */
    private static CuttingSupport.Layout runBeam(CuttingSupport.Problem problem, int width, int variant,
            BooleanSupplier cancel) {
        List<CuttingSupport.Demand> pieces = new ArrayList<>(problem.demands);
        // Sorts pieces in descending order of the variant's measure, so the largest pieces are
        // placed first.
        pieces.sort((a, b) -> Double.compare(score(b, variant), score(a, variant)));
        List<State> beam = new ArrayList<>();
        // The run starts from one empty layout with a zero usage count per stock.
        beam.add(new State(new CuttingSupport.Layout(), new int[problem.stocks.size()], problem, variant));
        for (CuttingSupport.Demand piece : pieces) {
            CuttingSupport.checkCancelled(cancel);
            List<State> next = new ArrayList<>();
            for (State state : beam) {
                List<Candidate> candidates = new ArrayList<>();
                for (int i = 0; i < state.state.sheets.size(); i++) {
                    // Candidates on sheets already in the layout keep the sheet's list position,
                    // so the chosen move can replace that entry later.
                    expand(candidates, state.state.sheets.get(i), i, piece, problem, variant, 0D, cancel);
                }
                // Opening a new sheet is considered only for stocks whose usage count in this
                // state is below the stock's `count`. Such candidates get index -1 and carry the
                // stock area as `newBinCost`.
                for (int b = 0; b < problem.stocks.size(); b++) {
                    CuttingSupport.Stock bin = problem.stocks.get(b);
                    if (state.counts[b] < bin.count) {
                        expand(candidates,
                                new CuttingSupport.Sheet(b, CuttingSupport.stockArc(bin, problem.options)), -1,
                                piece, problem, variant, bin.width * bin.length, cancel);
                    }
                }
                candidates.sort(Comparator.comparingDouble(c -> c.score));
                // When the piece fits nowhere, it is recorded as unplaced and the state survives.
                // Sharing `state.counts` here leaves both states unchanged, because children only
                // increment a clone.
                if (candidates.isEmpty()) {
                    CuttingSupport.Layout ns = copyState(state.state);
                    ns.unplaced.add(piece);
                    CuttingSupport.refreshLayout(ns, problem.stocks, problem.options);
                    next.add(new State(ns, state.counts, problem, variant));
                    continue;
                }
                // Each state expands into at most its six cheapest candidates.
                for (int i = 0; i < Math.min(6, candidates.size()); i++) {
                    Candidate candidate = candidates.get(i);
                    CuttingSupport.Layout ns = copyState(state.state);
                    int[] counts = state.counts.clone();
                    CuttingSupport.Attempt move = candidate.move;
                    // The move is applied to the sheet returned by `copySheet` for the move's own
                    // stock, and `move.route` is pointed at that sheet first. The `Attempt` object
                    // is altered here, and each candidate is consumed once.
                    CuttingSupport.Sheet route = CuttingSupport.copySheet(move.route,
                            problem.stocks.get(move.route.index), problem.options);
                    move.route = route;
                    CuttingSupport.applyAttempt(move, piece);
                    // A negative index means a new sheet, which is appended to the layout and
                    // charged to its stock's count.
                    if (candidate.index < 0) {
                        ns.sheets.add(route);
                        counts[route.index]++;
                    } else {
                        ns.sheets.set(candidate.index, route);
                    }
                    CuttingSupport.refreshLayout(ns, problem.stocks, problem.options);
                    next.add(new State(ns, counts, problem, variant));
                }
            }
            // Children are ranked by ascending `State.score` and deduplicated by `State.key`. The
            // first `width` distinct children become the next beam.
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
        // Picks the run's result from the last beam in score order, comparing with `isBetterThan`.
        CuttingSupport.Layout best = null;
        for (State state : beam) {
            CuttingSupport.checkCancelled(cancel);
            CuttingSupport.Layout candidate = state.state;
            if (problem.options.headCut) {
                // In head-cut mode, only states that placed every piece are considered.
                if (!candidate.unplaced.isEmpty()) {
                    continue;
                }
                candidate = copyState(candidate);
                boolean ok = true;
                for (int i = 0; i < candidate.sheets.size(); i++) {
                    CuttingSupport.Sheet route = candidate.sheets.get(i);
                    // A sheet that fails the cut rules is rebuilt from its assignments on a fresh
                    // stock-sized sheet. If that rebuild fails, or still breaks the rules, the
                    // whole state is dropped.
                    if (!route.cuts.isEmpty() && !CuttingSupport.fitsRules(route, problem.options)) {
                        CuttingSupport.Arc bounds = CuttingSupport.stockArc(
                                problem.stocks.get(route.index), problem.options);
                        CuttingSupport.Sheet repaired = new CuttingSupport.Sheet(route.index, bounds);
                        repaired.leaves.clear();
                        repaired.assignments.addAll(route.assignments);
                        if (!CuttingSupport.buildSheet(bounds, route.assignments, problem.options, repaired,
                                true, new int[] { 3000 }, cancel) || !CuttingSupport.fitsRules(repaired, problem.options)) {
                            ok = false;
                            break;
                        }
                        candidate.sheets.set(i, repaired);
                    }
                }
                if (!ok) {
                    continue;
                }
                CuttingSupport.refreshLayout(candidate, problem.stocks, problem.options);
            }
            // `improve` runs only on a layout that already beats the current best, and only after
            // that comparison.
            if (isValid(candidate, problem) && candidate.isBetterThan(best, problem.options)) {
                CuttingSupport.improve(candidate, problem.stocks, problem.demands.size(), problem.options, cancel);
                best = candidate;
            }
        }
        return best;
    }

    /**
     * Appends one `Candidate` for each feasible `tryPlace` result. It tries every free leaf of
     * `route`, one or two orientations, and both values of the boolean passed as `first == 0`.
     * `index` is the sheet's position in the layout, or -1 for a new sheet.
     */
    private static void expand(List<Candidate> candidates, CuttingSupport.Sheet route, int index,
            CuttingSupport.Demand piece, CuttingSupport.Problem problem, int variant, double newBinCost,
            BooleanSupplier cancel) {
        for (CuttingSupport.Arc rect : route.leaves) {
            CuttingSupport.checkCancelled(cancel);
            // A second orientation is tried only for rotatable pieces that are not square.
            for (int rotate = 0; rotate < (piece.rotatable
                    && !CuttingSupport.approxEqual(piece.width, piece.height) ? 2 : 1); rotate++) {
                for (int first = 0; first < 2; first++) {
                    CuttingSupport.Attempt move = CuttingSupport.tryPlace(route, rect, piece, rotate == 1,
                            first == 0, problem.options, 0);
                    if (move == null) {
                        continue;
                    }
                    double maxAdded = 0D;
                    for (CuttingSupport.Arc added : move.added) {
                        maxAdded = Math.max(maxAdded, added.area());
                    }
                    // Lower cost is better. Opening a sheet costs twice the stock area, and
                    // leftover leaf area counts against the move. The largest new leaf earns back
                    // 35 percent of its area, and each removed leaf adds 100. Example on an
                    // existing sheet: a 1000x500 leaf, a 400x500 piece and a largest added leaf of
                    // 600x500 give 500000 - 200000 - 105000 = 195000, plus 100 per removed leaf.
                    double cost = newBinCost * 2D + rect.area()
                            - piece.width * piece.height - maxAdded * 0.35D + move.removed.size() * 100;
                    // In strict mode, favour moves that push an invalid route past its first constraint edge
                    if (problem.options.headCut && !route.cuts.isEmpty()
                            && !CuttingSupport.fitsRules(route, problem.options)) {
                        CuttingSupport.Cut constraint = route.cuts.get(0);
                        // The first cut counts as vertical when its x coordinates match. The
                        // move's x is then compared with that cut plus one blade width; otherwise
                        // its y is compared with the cut's y1.
                        boolean firstEdge = CuttingSupport.approxEqual(constraint.x1, constraint.x2);
                        if ((firstEdge ? move.rect.x : move.rect.y)
                                >= (firstEdge ? constraint.x1 : constraint.y1) + problem.options.bladeWidth
                                        - 1e-7D) {
                            cost -= 500000D;
                        }
                    }
                    candidates.add(new Candidate(index, move, cost));
                }
            }
        }
    }

    /**
     * Sort key for piece ordering, chosen by `variant % 4`: 0 uses area, 1 the longer side, 2 the
     * shorter side, 3 width plus height. Runs 0 to 3 therefore each use a different ordering.
     */
    private static double score(CuttingSupport.Demand piece, int variant) {
        return switch (variant % 4) {
            case 1 -> Math.max(piece.width, piece.height);
            case 2 -> Math.min(piece.width, piece.height);
            case 3 -> piece.width + piece.height;
            default -> piece.width * piece.height;
        };
    }

    /**
     * A beam entry with the layout, per-stock usage counts, a score computed once at construction
     * and a key for deduplication.
     */
    private static final class State {
        final CuttingSupport.Layout state;
        final int[] counts;
        final double score;
        final String key;

        State(CuttingSupport.Layout state, int[] counts, CuttingSupport.Problem problem, int variant) {
            this.state = state;
            this.counts = counts;
            // Free leaves whose shorter side is at least 150 count as usable and earn a small
            // bonus in the score. Narrower leaves count as waste, weighted 0.4 for even variants
            // and 0.8 for odd ones. In head-cut mode, each sheet that breaks the rules adds
            // 300000.
            double usable = 0D;
            double largestUsable = 0D;
            double useless = 0D;
            int invalidRoutes = 0;
            for (CuttingSupport.Sheet route : state.sheets) {
                if (problem.options.headCut && !route.cuts.isEmpty()
                        && !CuttingSupport.fitsRules(route, problem.options)) {
                    invalidRoutes++;
                }
                for (CuttingSupport.Arc rect : route.leaves) {
                    double area = rect.area();
                    if (Math.min(rect.width, rect.height) >= 150D) {
                        usable += area;
                        largestUsable = Math.max(largestUsable, area);
                    } else {
                        useless += area;
                    }
                }
            }
            // Lower is better; unplaced pieces outweigh everything else
            score = state.unplaced.size() * 1000000000000000D + state.sheetArea + useless * (variant % 2 == 0 ? 0.4D : 0.8D)
                    - usable * 0.025D - largestUsable * 0.025D + invalidRoutes * 300000
                    + state.cutCount * 100;
            // The key lists each sheet's stock index, its sorted leaf geometry and its rule check,
            // with the sheets themselves sorted. Layouts that differ only in sheet order or leaf
            // order therefore share one key.
            List<String> routes = new ArrayList<>();
            for (CuttingSupport.Sheet route : state.sheets) {
                List<String> rects = new ArrayList<>();
                for (CuttingSupport.Arc rect : route.leaves) {
                    rects.add(rect.x + ":" + rect.y + ":" + rect.width + ":" + rect.height + ":" + rect.depth);
                }
                Collections.sort(rects);
                routes.add(route.index + ":" + rects + ":" + CuttingSupport.fitsRules(route, problem.options));
            }
            Collections.sort(routes);
            key = routes.toString();
        }
    }

    /**
     * A possible placement with the target sheet's index (-1 for a new sheet), the `Attempt` from
     * `tryPlace` and its cost.
     */
    private static final class Candidate {
        final int index;
        final CuttingSupport.Attempt move;
        final double score;

        Candidate(int index, CuttingSupport.Attempt move, double score) {
            this.index = index;
            this.move = move;
            this.score = score;
        }
    }

    public static List<String> solve(List<String> lines, BooleanSupplier cancel, int attempts, int workers,
            OptronProgressListener progress) {
        return search(lines, cancel, attempts, workers, progress).finish(cancel, progress);
    }

    static CuttingPlanner.EngineResult search(List<String> lines, BooleanSupplier cancel, int attempts,
            int workers, OptronProgressListener progress) {
        long start = System.nanoTime();
        // At least one attempt is required, and the worker count must lie between one and the
        // number of available processors.
        if (attempts < 1 || workers < 1 || workers > Runtime.getRuntime().availableProcessors()) {
            throw new IllegalArgumentException("Configuración inválida");
        }
        CuttingSupport.Problem problem = CuttingSupport.parseProblem(lines, cancel);
        // Beam width is half the attempts, clamped to 4..16 (1 attempt gives 4, 10 give 5, 40 give
        // 16). The run count is attempts capped at four.
        int width = Math.min(16, Math.max(4, attempts / 2));
        int runs = Math.min(4, attempts);
        int done = 0;
        int fallback = 0;
        CuttingSupport.Layout best = null;
        CuttingSupport.reportProgress(progress, 0D, "Beam Search", null, problem.demands.size(), problem.options);
        ExecutorService executor = new OptronExecutor(Math.min(workers, runs), progress);
        try {
            List<Future<CuttingSupport.Layout>> futures = new ArrayList<>();
            for (int run = 0; run < runs; run++) {
                final int seed = run;
                futures.add(executor.submit(() -> runBeam(problem, width, seed, cancel)));
            }
            // Results are awaited in submission order. Progress covers 0 to 80 percent, one equal
            // share per awaited run.
            for (Future<CuttingSupport.Layout> future : futures) {
                CuttingSupport.checkCancelled(cancel);
                CuttingSupport.Layout candidate = CuttingSupport.await(future);
                done++;
                if (candidate != null && candidate.isBetterThan(best, problem.options)) {
                    best = candidate;
                }
                CuttingSupport.reportProgress(progress, 0.80D * done / runs, "Beam Search - fronteras",
                        best, problem.demands.size(), problem.options);
                if (progress != null) {
                    progress.attempts(done, runs, "Beam Search", Math.min(workers, runs));
                }
                // Once the progress listener's limit is reached, the remaining runs are cancelled
                // and no more results are read.
                if (CuttingSupport.limitReached(progress, best, problem.options)) {
                    CuttingSupport.cancelAll(futures);
                    break;
                }
            }
        } finally {
            CuttingSupport.shutdownExecutor(executor);
        }
        // Fallback packing runs only in head-cut mode when no beam run produced a layout; up to
        // twelve packing modes are tried.
        if (best == null && problem.options.headCut) {
            for (int mode = 0; mode < 12; mode++) {
                CuttingSupport.checkCancelled(cancel);
                CuttingSupport.Layout candidate = CuttingSupport.packPieces(problem.demands, problem.stocks,
                        problem.options, mode, cancel);
                fallback++;
                if (isValid(candidate, problem) && candidate.isBetterThan(best, problem.options)) {
                    CuttingSupport.improve(candidate, problem.stocks, problem.demands.size(),
                            problem.options, cancel);
                    best = candidate;
                }
                if (CuttingSupport.limitReached(progress, best, problem.options)) {
                    break;
                }
            }
        }
        if (best == null) {
            throw new IllegalStateException("Beam Search no encontró una distribución válida. No se relajaron las restricciones.");
        }
        // Wraps the winning layout with the stocks, demands, options, start time and worker count;
        // the other numeric and flag arguments are zero or false.
        CuttingSupport.CuttingProblem instance = new CuttingSupport.CuttingProblem(best, problem.stocks, problem.demands,
                problem.options, start, 0L, 0L, Math.min(workers, runs), 0, 0, 0, 0, 0, 0, 0, 0, 0,
                false, false, false, new int[2], new int[2], new long[8]);
        // `done` counts runs whose result was awaited, which can be fewer than `runs` when the
        // limit stopped the loop early.
        List<String> extra = new ArrayList<>(List.of(
                "OPTRON_TECHNIQUE|TEC-13|" + done,
                "OPTRON_BEAM_WIDTH|" + width,
                "OPTRON_BEAM_RUNS|" + done,
                "OPTRON_BEAM_FALLBACK|" + fallback
        ));
        // Tree optimisation output is added unless the limit is already reached, minus any
        // `OPTRON_BASE_VERSION|` lines.
        if (!CuttingSupport.limitReached(progress, best, problem.options)) {
            for (String line : TreeEngine.optimizeTrees(instance, cancel, progress)) {
                if (!line.startsWith("OPTRON_BASE_VERSION|")) {
                    extra.add(line);
                }
            }
        }
        return new CuttingPlanner.EngineResult(instance, "0.5.12", "BEAM",
                "0.5.12 Beam Search", extra);
    }
}
