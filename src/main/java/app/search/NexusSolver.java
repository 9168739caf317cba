/*
 * Runs several cutting engines on one input, keeps every validated result as a labelled candidate,
 * and returns the rendered best layout together with report lines. Each of three base engines that
 * succeeds seeds a chain of eight follow-up stages. Each stage works on its own copy built by
 * withStart, and a per-chain cache replays a stage already run on an identical layout. NexusRun
 * holds the shared state: the candidate list, the running best, counters and progress that never
 * moves backwards. Its finish method compacts each distinct layout once, picks the winner again
 * with isBetter, archives every candidate through NexusArchive and renders the winner.
 */
package app.search;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import optron.OptronProgressListener;

public final class NexusSolver {
    /**
     * Three bases, each giving 1 base candidate plus 8 chain candidates, make 3 × 9 = 27.
     */
    public static final int PLANNED_RUNS = 27;

    private NexusSolver() {
    }

    /**
     * Progress is split as exchange 0–0.23, pattern 0.23–0.46, beam 0.46–0.55, then 0.09 per chain
     * up to 0.82. Compaction follows at 0.82–0.97 and the final render at 0.97–1.0. A base engine
     * failing with its known message becomes a note; any other IllegalStateException propagates.
     */
    static List<String> solve(
            List<String> input,
            BooleanSupplier stop,
            int attempts,
            int workers,
            OptronProgressListener progressListener,
            boolean additionalCompact,
            int compactSheets,
            int compactTries) {

        NexusRun run = new NexusRun(stop, progressListener, workers,
                additionalCompact, compactSheets, compactTries);
        try {
            // The counter rises before the engine runs, so a base that fails still counts as a
            // run.
            run.baseRuns++;
            run.addCandidate("INTERCAMBIO", CuttingSupport.buildInstance(input, stop, attempts,
                    workers, run.scopedProgress("Intercambio", 0.00, 0.23)), List.of());
        } catch (IllegalStateException ex) {
            if (ex.getMessage() == null || !ex.getMessage().startsWith(
                    "No se encontró una distribución completa con primer corte productivo")) {
                throw ex;
            }
            // No candidate is added here, so no chain is built on this base.
            run.notes.add("OPTRON_NEXUS_UNAVAILABLE|INTERCAMBIO_AND_DERIVATIVES|HEADCUT");
        }
        if (!run.shouldStop()) {
            try {
                run.baseRuns++;
                CuttingPlanner.EngineResult pattern = PatternSolver.solvePattern(
                        input, stop, attempts, workers,
                        run.scopedProgress("Pattern", 0.23, 0.46));
                run.addCandidate("PATTERN", pattern.solution, pattern.extraLines);
            } catch (IllegalStateException ex) {
                if (ex.getMessage() == null || !ex.getMessage().startsWith(
                        "Pattern no encontró una distribución válida")) {
                    throw ex;
                }
                run.notes.add("OPTRON_NEXUS_UNAVAILABLE|PATTERN_AND_DERIVATIVES|NO_VALID_SEED");
            }
        }
        if (!run.shouldStop()) {
            try {
                run.baseRuns++;
                CuttingPlanner.EngineResult beam = BeamSearch.search(
                        input, stop, attempts, workers,
                        run.scopedProgress("Beam Search", 0.46, 0.55));
                run.addCandidate("BEAM", beam.solution, beam.extraLines);
            } catch (IllegalStateException ex) {
                if (ex.getMessage() == null || !ex.getMessage().startsWith(
                        "Beam Search no encontró una distribución válida")) {
                    throw ex;
                }
                run.notes.add("OPTRON_NEXUS_UNAVAILABLE|BEAM_AND_DERIVATIVES|NO_VALID_SEED");
            }
        }

        // A snapshot is taken because runChain appends to run.candidates; walking the live list
        // would also start chains from derived candidates. The index picks the progress slice, so
        // if exchange fails, pattern takes index 0 and the slice 0.55–0.64.
        List<Candidate> bases = new ArrayList<>(run.candidates);
        for (int index = 0; index < bases.size() && !run.shouldStop(); index++) {
            // A fresh cache per chain means stage results are reused only within one base's chain.
            runChain(run, bases.get(index), attempts, index, new HashMap<>());
        }
        return run.finish();
    }

    /**
     * Later stages build on earlier results: treesOnly feeds LNS_B, branch and bound and column
     * generation, treeBeforeLns feeds LNS_C, and finalTrees feeds the hybrid. The stop check runs
     * after each candidate, so once it holds, the rest of the chain is skipped.
     */
    private static void runChain(NexusRun run, Candidate start, int attempts,
            int baseIndex, Map<String, CacheEntry> cache) {
        String baseLabel = start.label;
        CuttingSupport.CuttingProblem base = start.model;
        BooleanSupplier stop = run.stopSignal;
        // Each base candidate owns a 0.09 progress slice split into eight steps.
        double span = 0.55 + baseIndex * 0.09;
        // step is 0.01125. For base index 1, span is 0.64 and the tree stage reports within
        // 0.64–0.65125.
        double step = 0.09 / 8.0;
        if (run.shouldStop()) {
            return;
        }

        // The tree engine changes this copy's layout in place through runStep. Later stages read
        // that improved layout.
        CuttingSupport.CuttingProblem treesOnly = withStart(base, run.startNanos);
        List<String> treeExtra = runStep(
                run, cache, treesOnly, "TREE",
                run.scopedProgress(baseLabel + " / Árboles",
                        span, span + step),
                (model, progress) -> TreeEngine.optimizeTrees(
                        model, stop, progress));
        // addCandidate stores its own copy, so later stages cannot change this candidate.
        run.addCandidate(joinLabel(baseLabel, "ARBOLES"), treesOnly,
                concat(start.lines, treeExtra));
        if (run.shouldStop()) {
            return;
        }

        CuttingSupport.CuttingProblem resetProblem = withStart(base, run.startNanos);
        // Both steps share resetProblem, so the tree pass refines the LNS result, which started
        // from the untouched base.
        List<String> resetSteps = concat(
                runStep(run, cache, resetProblem, "LNS",
                        run.scopedProgress(baseLabel + " / LNS A",
                                span + step, span + 1.5 * step),
                        (model, progress) -> LnsSolver.runLns(
                                model, false, stop, progress)),
                runStep(run, cache, resetProblem, "TREE",
                        run.scopedProgress(baseLabel + " / LNS A árboles",
                                span + 1.5 * step, span + 2.0 * step),
                        (model, progress) -> TreeEngine.optimizeTrees(
                                model, stop, progress)));
        run.addCandidate(joinLabel(baseLabel, "LNS_A"), resetProblem,
                concat(start.lines, resetSteps));
        if (run.shouldStop()) {
            return;
        }

        CuttingSupport.CuttingProblem treeBeforeLns = withStart(treesOnly, run.startNanos);
        // Tree lines are renamed with PRE_, so "OPTRON_TREE_CHECKED|…" becomes
        // "OPTRON_PRE_TREE_CHECKED|…" and does not clash with this chain's later tree lines.
        List<String> treeThenLns = concat(prefixOptron(treeExtra, "PRE_"),
                runStep(run, cache, treeBeforeLns, "LNS",
                        run.scopedProgress(baseLabel + " / LNS B/C",
                                span + 2.0 * step, span + 3.0 * step),
                        (model, progress) -> LnsSolver.runLns(
                                model, false, stop, progress)));
        run.addCandidate(joinLabel(baseLabel, "LNS_B"), treeBeforeLns,
                concat(start.lines, treeThenLns));
        if (run.shouldStop()) {
            return;
        }

        CuttingSupport.CuttingProblem finalTrees = withStart(treeBeforeLns, run.startNanos);
        // LNS_C continues from the LNS_B layout and keeps all of its lines, adding one more tree
        // pass.
        List<String> finalTreeSteps = concat(treeThenLns,
                runStep(run, cache, finalTrees, "TREE",
                        run.scopedProgress(baseLabel + " / LNS C árboles",
                                span + 3.0 * step, span + 4.0 * step),
                        (model, progress) -> TreeEngine.optimizeTrees(
                                model, stop, progress)));
        run.addCandidate(joinLabel(baseLabel, "LNS_C"), finalTrees,
                concat(start.lines, finalTreeSteps));
        if (run.shouldStop()) {
            return;
        }

        CuttingSupport.CuttingProblem periodicProblem = withStart(base, run.startNanos);
        // Same as LNS_A but with the LNS flag set to true.
        List<String> periodicSteps = concat(
                runStep(run, cache, periodicProblem, "LNS_PERIODIC",
                        run.scopedProgress(baseLabel + " / LNS D",
                                span + 4.0 * step, span + 4.5 * step),
                        (model, progress) -> LnsSolver.runLns(
                                model, true, stop, progress)),
                runStep(run, cache, periodicProblem, "TREE",
                        run.scopedProgress(baseLabel + " / LNS D árboles",
                                span + 4.5 * step, span + 5.0 * step),
                        (model, progress) -> TreeEngine.optimizeTrees(
                                model, stop, progress)));
        run.addCandidate(joinLabel(baseLabel, "LNS_D"), periodicProblem,
                concat(start.lines, periodicSteps));
        if (run.shouldStop()) {
            return;
        }

        CuttingSupport.CuttingProblem bbProblem = withStart(treesOnly, run.startNanos);
        List<String> bbSteps = runStep(run, cache, bbProblem, "BB",
                run.scopedProgress(baseLabel + " / Branch and Bound",
                        span + 5.0 * step, span + 6.0 * step),
                (model, progress) -> BranchBound.explore(
                        model, stop, attempts, progress));
        // If branch and bound already reports a tree check, its lines stand alone. Otherwise the
        // first stage's tree lines are prepended, since bbProblem started from the tree layout.
        boolean bbHasTree = bbSteps.stream().anyMatch(
                line -> line.startsWith("OPTRON_TREE_CHECKED|"));
        run.addCandidate(joinLabel(baseLabel, "BRANCH_BOUND"), bbProblem,
                concat(start.lines, bbHasTree ? bbSteps : concat(treeExtra, bbSteps)));
        if (run.shouldStop()) {
            return;
        }

        CuttingSupport.CuttingProblem cgProblem = withStart(treesOnly, run.startNanos);
        // Column generation bypasses runStep, so it is neither cached nor validated at this point.
        // addCandidate validates its solution. It receives its own copy of treeExtra.
        CuttingPlanner.EngineResult cgResult =
                ColumnGeneration.runColumnGeneration(
                        cgProblem, stop, attempts,
                        run.scopedProgress(baseLabel + " / Column Generation",
                                span + 6.0 * step, span + 7.0 * step),
                        new ArrayList<>(treeExtra));
        run.addCandidate(joinLabel(baseLabel, "COLUMN_GENERATION"), cgResult.solution,
                concat(start.lines, cgResult.extraLines));
        if (run.shouldStop()) {
            return;
        }

        CuttingSupport.CuttingProblem hybrid = withStart(finalTrees, run.startNanos);
        // The branch-and-bound lines get the HYBRID_ prefix, so they stay apart from those of the
        // BRANCH_BOUND candidate.
        List<String> hybridSteps = concat(finalTreeSteps, prefixOptron(
                runStep(run, cache, hybrid, "BB",
                        run.scopedProgress(baseLabel + " / Híbrido",
                                span + 7.0 * step, span + 7.5 * step),
                        (model, progress) -> BranchBound.explore(
                                model, stop, attempts, progress)),
                "HYBRID_"));
        hybridSteps = concat(hybridSteps, runStep(run, cache, hybrid, "TREE",
                run.scopedProgress(baseLabel + " / Híbrido árboles",
                        span + 7.5 * step, span + 8.0 * step),
                (model, progress) -> TreeEngine.optimizeTrees(
                        model, stop, progress)));
        // concat returns a new ArrayList, so hybridSteps can be appended to directly.
        hybridSteps.add("OPTRON_TECHNIQUE|TEC-17|1");
        run.addCandidate(joinLabel(baseLabel, "HYBRID"), hybrid,
                concat(start.lines, hybridSteps));
    }

    // Runs one stage, reusing a cached result when the same stage already ran on an identical layout.
    private static List<String> runStep(NexusRun run,
            Map<String, CacheEntry> cache,
            CuttingSupport.CuttingProblem model,
            String step,
            OptronProgressListener progress,
            StepRunner runner) {
        CuttingSupport.checkCancelled(run.stopSignal);
        // The key combines the step name, the worker count and the layout signature including
        // overflow ids, e.g. "TREE:4:S0:P…O:". The same stage on an identical layout, such as LNS
        // on the untouched base in LNS_A and LNS_D, hits the cache only when the step names also
        // match.
        String key = step + ":" + model.workers + ":" + fullSignature(model);
        CacheEntry cached = cache.get(key);
        if (cached != null) {
            // The cached layout is rebuilt sheet by sheet against this model's stocks and options,
            // so later stages that change model.layout do not alter the cache entry.
            CuttingSupport.Layout restored = new CuttingSupport.Layout();
            restored.overflow = cached.solution.overflow == null
                    ? null : new ArrayList<>(cached.solution.overflow);
            restored.unplaced.addAll(cached.solution.unplaced);
            for (CuttingSupport.Sheet source : cached.solution.sheets) {
                restored.sheets.add(CuttingSupport.copySheet(
                        source, model.stocks.get(source.index), model.options));
            }
            CuttingSupport.refreshLayout(restored, model.stocks, model.options);
            model.layout = restored;
            run.stageReuses++;
            return new ArrayList<>(cached.outputLines);
        }
        // The runner changes model.layout in place and returns its report lines.
        List<String> output = runner.apply(model, progress);
        CuttingSupport.validateLayout(model.layout, model.stocks,
                model.demands.size(), model.options, run.stopSignal);
        // Once stop is requested, the result is not cached.
        if (!run.shouldStop()) {
            // A copy is stored so that later changes to model do not reach the cache.
            cache.put(key, new CacheEntry(withStart(model, run.startNanos), output));
        }
        return output;
    }

    /**
     * Builds a new layout from copied sheets and the overflow and unplaced lists, then recomputes
     * its totals with refreshLayout. The new problem gets the given start time and clones of the
     * three arrays. Stocks, demands, options and the other settings are passed to the constructor
     * as the same objects.
     */
    private static CuttingSupport.CuttingProblem withStart(
            CuttingSupport.CuttingProblem source, long start) {
        CuttingSupport.Layout layout = new CuttingSupport.Layout();
        layout.overflow = source.layout.overflow == null
                ? null : new ArrayList<>(source.layout.overflow);
        layout.unplaced.addAll(source.layout.unplaced);
        for (CuttingSupport.Sheet sheet : source.layout.sheets) {
            layout.sheets.add(CuttingSupport.copySheet(
                    sheet, source.stocks.get(sheet.index), source.options));
        }
        CuttingSupport.refreshLayout(layout, source.stocks, source.options);
        return new CuttingSupport.CuttingProblem(layout, source.stocks,
                source.demands, source.options, start, source.tolerance,
                source.maxIterations, source.workers, source.threshold,
                source.bounds, source.limit, source.flags, source.budget,
                source.depth, source.repeats, source.gap, source.scale,
                source.weights, source.extra, source.flag,
                source.pieceCounts.clone(), source.stockCounts.clone(),
                source.lengths.clone());
    }

    /**
     * Each line is expected to start with the 7 characters "OPTRON_", which are replaced by
     * "OPTRON_" plus the prefix.
     */
    private static List<String> prefixOptron(List<String> lines, String prefix) {
        List<String> output = new ArrayList<>();
        for (String line : lines) {
            output.add("OPTRON_" + prefix + line.substring(7));
        }
        return output;
    }

    /**
     * Always returns a new mutable list, leaving both inputs unchanged.
     */
    private static List<String> concat(List<String> first, List<String> second) {
        List<String> values = new ArrayList<>(first);
        values.addAll(second);
        return values;
    }

    /**
     * Overflow ids are appended only here. The stage cache uses this key, while finish
     * deduplicates by signature alone, so candidates that differ only in overflow count as
     * duplicates there.
     */
    private static String fullSignature(CuttingSupport.CuttingProblem model) {
        StringBuilder out = new StringBuilder(signature(model));
        out.append("O:");
        if (model.layout.overflow != null) {
            for (CuttingSupport.Demand demand : model.layout.overflow) {
                out.append(demand.id).append(',');
            }
        }
        return out.toString();
    }

    /**
     * The key follows sheet order and assignment order, so the same pieces listed in another order
     * give a different key. It ends with 'M' and the unplaced demand ids.
     */
    private static String signature(CuttingSupport.CuttingProblem model) {
        StringBuilder out = new StringBuilder();
        for (CuttingSupport.Sheet sheet : model.layout.sheets) {
            out.append('S').append(sheet.index).append(':');
            for (CuttingSupport.Placement piece : sheet.assignments) {
                out.append('P').append(piece.demand.id).append(',')
                        .append(piece.rotated).append(',');
                appendKey(out, piece.arc);
            }
            for (CuttingSupport.Arc arc : sheet.leaves) {
                out.append('R');
                appendKey(out, arc);
            }
            for (CuttingSupport.Cut cut : sheet.cuts) {
                out.append('C').append(cut.x1).append(',').append(cut.y1)
                        .append(',').append(cut.x2).append(',')
                        .append(cut.y2).append(';');
            }
        }
        out.append('M');
        for (CuttingSupport.Demand demand : model.layout.unplaced) {
            out.append(demand.id).append(',');
        }
        return out.toString();
    }

    private static void appendKey(StringBuilder out, CuttingSupport.Arc arc) {
        out.append(arc.x).append(',').append(arc.y).append(',')
                .append(arc.width).append(',').append(arc.height)
                .append(',').append(arc.depth).append(';');
    }

    /**
     * Exchange-based candidates get the bare suffix, e.g. "ARBOLES", while pattern-based ones get
     * "PATTERN_ARBOLES".
     */
    private static String joinLabel(String base, String suffix) {
        return "INTERCAMBIO".equals(base) ? suffix : base + "_" + suffix;
    }

    /**
     * Compares criteria in order: more pieces placed, more used area, less sheet area, fewer
     * sheets, more usable remnant area, a larger largest remnant, fewer cuts, then lower cost.
     * Doubles differ only beyond 1e-7. On a full tie it returns false, so the earlier candidate
     * stays best.
     */
    private static boolean isBetter(CuttingSupport.CuttingProblem a,
            CuttingSupport.CuttingProblem b) {
        if (b == null) {
            return true;
        }
        CuttingSupport.Layout la = a.layout;
        CuttingSupport.Layout lb = b.layout;
        if (la.placed != lb.placed) {
            return la.placed > lb.placed;
        }
        if (Math.abs(la.usedArea - lb.usedArea) > 1e-7) {
            return la.usedArea > lb.usedArea;
        }
        if (Math.abs(la.sheetArea - lb.sheetArea) > 1e-7) {
            return la.sheetArea < lb.sheetArea;
        }
        if (la.sheets.size() != lb.sheets.size()) {
            return la.sheets.size() < lb.sheets.size();
        }
        if (Math.abs(la.usableRemnantArea - lb.usableRemnantArea) > 1e-7) {
            return la.usableRemnantArea > lb.usableRemnantArea;
        }
        if (Math.abs(la.largestUsableRemnant - lb.largestUsableRemnant) > 1e-7) {
            return la.largestUsableRemnant > lb.largestUsableRemnant;
        }
        if (la.cutCount != lb.cutCount) {
            return la.cutCount < lb.cutCount;
        }
        return totalCost(la) < totalCost(lb) - 1e-7;
    }

    /**
     * Sums sheetCost over every sheet; an empty layout costs 0.
     */
    private static double totalCost(CuttingSupport.Layout layout) {
        double total = 0;
        for (CuttingSupport.Sheet sheet : layout.sheets) {
            total += CuttingSupport.sheetCost(sheet);
        }
        return total;
    }

    private interface StepRunner {
        List<String> apply(CuttingSupport.CuttingProblem model,
                OptronProgressListener progress);
    }

    /**
     * Holds the layout of a private copy made by withStart, plus a copy of the stage's lines.
     */
    private static final class CacheEntry {
        final CuttingSupport.Layout solution;
        final List<String> outputLines;

        CacheEntry(CuttingSupport.CuttingProblem model, List<String> lines) {
            this.solution = model.layout;
            this.outputLines = new ArrayList<>(lines);
        }
    }

    /**
     * Copies the line list, so later changes to the caller's list do not reach the candidate.
     */
    private static final class Candidate {
        final String label;
        final CuttingSupport.CuttingProblem model;
        final List<String> lines;

        Candidate(String label, CuttingSupport.CuttingProblem model,
                List<String> lines) {
            this.label = label;
            this.model = model;
            this.lines = new ArrayList<>(lines);
        }
    }

    /**
     * Shared by every stage of one solve call. Candidates are added only through addCandidate,
     * which also keeps best current.
     */
    private static final class NexusRun {
        final long startNanos = System.nanoTime();
        final BooleanSupplier stopSignal;
        final OptronProgressListener listener;
        final int workers;
        final int compactSheets;
        final int compactTries;
        final boolean compactEnabled;
        final List<Candidate> candidates = new ArrayList<>();
        final List<String> notes = new ArrayList<>();
        Candidate best;
        int compactRuns;
        int duplicates;
        int baseRuns;
        int stageReuses;
        /**
         * Only ever raised, through Math.max, so progress reported to the listener does not move
         * backwards between stages.
         */
        double progress;

        NexusRun(BooleanSupplier stopSignal,
                OptronProgressListener listener, int workers,
                boolean compactEnabled, int compactSheets, int compactTries) {
            this.stopSignal = stopSignal;
            this.listener = listener;
            this.workers = workers;
            this.compactEnabled = compactEnabled;
            this.compactSheets = compactSheets;
            this.compactTries = compactTries;
        }

        /**
         * Early stop is requested only when a best exists, its layout is valid, a listener exists
         * and the listener asks to stop after the best. With a null listener this never returns
         * true.
         */
        boolean shouldStop() {
            CuttingSupport.checkCancelled(stopSignal);
            return best != null
                    && CuttingSupport.isLayoutValid(best.model.layout, best.model.options)
                    && listener != null && listener.stopAfterBest();
        }

        /**
         * Maps a stage's own 0–1 fraction onto [start, end] of the overall bar. It returns null
         * when there is no listener.
         */
        OptronProgressListener scopedProgress(
                String label, double start, double end) {
            if (listener == null) {
                return null;
            }
            return new OptronProgressListener() {
                @Override
                public synchronized void update(double fraction, String msg,
                        int placed, int total, int sheets, double utilizationPercent,
                        int cuts, boolean bestAvailable) {
                    // The fraction is clamped to 0–1. With start 0.23, end 0.46 and fraction 0.5,
                    // this gives 0.345.
                    NexusRun.this.progress = Math.max(NexusRun.this.progress,
                            start + (end - start) * Math.max(0, Math.min(1, fraction)));
                    // Once a valid best exists, report its figures instead of the running engine's.
                    if (best != null
                            && CuttingSupport.isLayoutValid(best.model.layout, best.model.options)
                            && !"Resultado".equals(label)) {
                        CuttingSupport.Layout layout = best.model.layout;
                        listener.update(NexusRun.this.progress,
                                "Nexus / " + label + " / " + msg,
                                layout.placed, total, layout.sheets.size(),
                                layout.sheetArea == 0 ? 0
                                        : 100 * layout.usedArea / layout.sheetArea,
                                layout.cutCount, true);
                    } else {
                        listener.update(NexusRun.this.progress,
                                "Nexus / " + label + " / " + msg, placed, total,
                                sheets, utilizationPercent, cuts, bestAvailable);
                    }
                }

                @Override
                public void attempts(int current, int max,
                        String msg, int pending) {
                    listener.attempts(current, max,
                            "Nexus / " + label + " / " + msg, pending);
                }

                @Override
                public void activeWorkers(int count) {
                    listener.activeWorkers(count);
                }

                @Override
                public boolean stopAfterBest() {
                    return listener.stopAfterBest();
                }
            };
        }

        /**
         * Validation runs before storing, so every candidate in the list has passed
         * validateLayout. With headCut set, an invalid layout is an error, not a skipped
         * candidate.
         */
        void addCandidate(String label, CuttingSupport.CuttingProblem model,
                List<String> extra) {
            CuttingSupport.checkCancelled(stopSignal);
            CuttingSupport.validateLayout(model.layout, model.stocks,
                    model.demands.size(), model.options, stopSignal);
            if (model.options.headCut
                    && !CuttingSupport.isLayoutValid(model.layout, model.options)) {
                throw new IllegalStateException(
                        "Nexus: HeadCut inválido en " + label);
            }
            Candidate candidate = new Candidate(
                    label, withStart(model, startNanos), extra);
            candidates.add(candidate);
            if (best == null || isBetter(candidate.model, best.model)) {
                best = candidate;
            }
            if (listener != null) {
                listener.nexusCandidate(label, best.label, candidates.size());
                // A zero-width range keeps the reported fraction at the current progress.
                CuttingSupport.reportProgress(
                        scopedProgress(label, progress, progress), 0,
                        "Candidato validado", best.model.layout,
                        best.model.demands.size(), best.model.options);
            }
        }

        // Compacts each distinct layout once, archives every candidate and renders the winner.
        List<String> finish() {
            if (best == null) {
                throw new IllegalStateException(
                        "Nexus: ningún motor produjo una solución válida");
            }
            // Keyed by signature in insertion order, so the first candidate with a given layout is
            // the one compacted.
            Map<String, Candidate> compacted = new LinkedHashMap<>();
            List<String> candidateLines = new ArrayList<>();
            List<String> recovery = new ArrayList<>();
            Candidate finalBest = null;
            // Picks the compaction progress slice: 0.82 + 0.15 × index / count. With 27
            // candidates, each gets about 0.0056.
            int index = 0;
            for (Candidate candidate : candidates) {
                CuttingSupport.checkCancelled(stopSignal);
                CuttingSupport.CuttingProblem model = withStart(
                        candidate.model, startNanos);
                List<String> outputLines = new ArrayList<>(candidate.lines);
                String signature = signature(model);
                Candidate duplicate = compacted.get(signature);
                String reused = "-";
                // A duplicate takes the already-compacted layout of the first candidate with the
                // same signature and copies its compaction lines. Its own stage lines are kept.
                if (duplicate != null) {
                    duplicates++;
                    reused = duplicate.label;
                    model.layout = withStart(duplicate.model, startNanos).layout;
                    for (String line : duplicate.lines) {
                        if (line.startsWith("OPTRON_ADDITIONAL_COMPACT")
                                || line.startsWith("OPTRON_STAGE_MS_ADDITIONAL_COMPACT")) {
                            outputLines.add(line);
                        }
                    }
                } else {
                    // Compaction runs only when enabled, not stopping and on a valid layout.
                    // Otherwise, if enabled, the skip is recorded.
                    if (compactEnabled && !shouldStop()
                            && CuttingSupport.isLayoutValid(model.layout, model.options)) {
                        outputLines.addAll(FinalCompaction.finalCompaction(
                                model, stopSignal,
                                scopedProgress(candidate.label + " compactación",
                                        0.82 + 0.15 * index / candidates.size(),
                                        0.82 + 0.15 * (index + 1) / candidates.size()),
                                compactSheets, compactTries, workers));
                        compactRuns++;
                    } else if (compactEnabled) {
                        outputLines.add("OPTRON_ADDITIONAL_COMPACT_SKIPPED|1");
                    }
                    // Stored as a copy, so the compacted layout reused by duplicates is not the
                    // one passed on below.
                    compacted.put(signature, new Candidate(
                            candidate.label, withStart(model, startNanos), outputLines));
                }
                CuttingSupport.validateLayout(model.layout, model.stocks,
                        model.demands.size(), model.options, stopSignal);
                Candidate complete = new Candidate(
                        candidate.label, model, outputLines);
                // The winner is chosen again after compaction, so it can differ from the best
                // found during the search.
                if (finalBest == null || isBetter(model, finalBest.model)) {
                    finalBest = complete;
                }
                // Every candidate, not just the winner, is rendered and stored as an archive line,
                // so restoreArchive can later switch to it.
                recovery.add(NexusArchive.archive(
                        candidate.label,
                        CuttingSupport.render(model, stopSignal, null,
                                "0.6.4", "NEXUS",
                                "Nexus / " + candidate.label, outputLines)));
                CuttingSupport.Layout layout = model.layout;
                // Sheet area is divided by 1,000,000 and cost by 1,000. The last field names the
                // candidate whose layout was reused, or "-".
                candidateLines.add("OPTRON_NEXUS_CANDIDATE|" + candidate.label
                        + "|" + layout.placed + "|" + layout.sheets.size()
                        + "|" + layout.sheetArea / 1_000_000.0
                        + "|" + layout.usableRemnantArea + "|" + layout.largestUsableRemnant
                        + "|" + layout.cutCount + "|"
                        + totalCost(layout) / 1000.0 + "|" + reused);
                index++;
            }
            // The output starts with the winner's own lines, followed by the candidate summaries,
            // notes, archives and totals.
            List<String> output = new ArrayList<>(finalBest.lines);
            output.addAll(candidateLines);
            output.addAll(notes);
            output.addAll(recovery);
            output.add("OPTRON_NEXUS_ACTIVE|" + finalBest.label);
            output.add("OPTRON_NEXUS_TOTAL_SECONDS|"
                    + (System.nanoTime() - startNanos) / 1_000_000_000.0);
            Collections.addAll(output,
                    "OPTRON_TECHNIQUE|TEC-18|1",
                    "OPTRON_NEXUS_WINNER|" + finalBest.label,
                    "OPTRON_NEXUS_EVALUATED|" + candidates.size(),
                    "OPTRON_NEXUS_PLANNED|" + NexusSolver.PLANNED_RUNS,
                    "OPTRON_NEXUS_STAGE_REUSES|" + stageReuses,
                    "OPTRON_NEXUS_BASE_RUNS|" + baseRuns,
                    "OPTRON_NEXUS_UNIQUE|" + compacted.size(),
                    "OPTRON_NEXUS_DUPLICATES|" + duplicates,
                    "OPTRON_NEXUS_COMPACT_RUNS|" + compactRuns,
                    "OPTRON_NEXUS_COMPLETE|"
                            + (candidates.size() == NexusSolver.PLANNED_RUNS ? 1 : 0));
            return CuttingSupport.render(finalBest.model, stopSignal,
                    scopedProgress("Resultado", 0.97, 1.0), "0.6.4",
                    "NEXUS", "0.6.4 Nexus / " + finalBest.label, output);
        }
    }
}
