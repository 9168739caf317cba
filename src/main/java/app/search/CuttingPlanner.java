/*
 * Runs one selected 2D cutting engine on raw input lines and returns the rendered output lines,
 * optionally followed by timing and lower-bound analysis lines. runEngine reads the KEY=VALUE
 * option lines, checks the final compaction settings and dispatches on OPTRON_ENGINE to one
 * engine. It then runs final compaction when requested and renders through EngineResult.finish.
 * solveTimed and solveWithAnalysis wrap runEngine with elapsed-time lines. solveWithAnalysis also
 * parses the input a second time into a bounds model and passes the engine output to the archive
 * analysis.
 */
package app.search;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.function.BooleanSupplier;

import app.bounds.CuttingAnalysis;
import app.bounds.CuttingProblem;
import app.bounds.LowerBounds;
import app.bounds.SheetBounds;
import optron.OptronProgressListener;

/**
 * Punto de entrada de optimización. Selecciona el motor 2D y produce la salida trazable.
 */
public final class CuttingPlanner {
    private CuttingPlanner() {}

    /**
     * Forwards every callback unchanged except update, whose fraction is multiplied by max; for
     * example, engine progress 0.5 with max .98 is reported as 0.49. A null base yields null, so
     * callers can pass the result wherever a null listener is accepted.
     */
    private static OptronProgressListener scaleListener(OptronProgressListener base, double max) {
        if (base == null) return null;
        return new OptronProgressListener() {
            @Override public void update(double fraction, String stage, int placed, int total, int sheets, double utilization, int cuts, boolean bestAvailable) {
                base.update(fraction * max, stage, placed, total, sheets, utilization, cuts, bestAvailable);
            }
            @Override public void attempts(int done, int total, String stage, int workers) { base.attempts(done, total, stage, workers); }
            @Override public void activeWorkers(int active) { base.activeWorkers(active); }
            @Override public boolean stopAfterBest() { return base.stopAfterBest(); }
        };
    }


    /**
     * The elapsed time covers the engine run and its rendering. The engine output is copied into a
     * new ArrayList so the timing line can always be appended.
     */
    public static List<String> solveTimed(List<String> rawInput, BooleanSupplier cancelled, int attempts,
                                          int workers, OptronProgressListener progressListener) {
        long started = System.nanoTime();
        List<String> lines = new ArrayList<>(runEngine(rawInput, cancelled, attempts, workers, progressListener));
        lines.add("OPTRON_OPTIMIZATION_MS|" + ((System.nanoTime() - started) / 1_000_000L));
        return lines;
    }
    public static List<String> solveWithAnalysis(List<String> rawInput, BooleanSupplier cancelled,
                                                 int attempts, int workers, OptronProgressListener progressListener) {
        // optimizationNs includes the time of solveTimed. started then measures only the analysis,
        // which is reported separately.
        long workflowStarted = System.nanoTime();
        List<String> result = solveTimed(rawInput, cancelled, attempts, workers, progressListener);
        long optimizationNs = System.nanoTime() - workflowStarted;
        long started = System.nanoTime();
        // The raw input is parsed again here because the engine output lines carry no parsed
        // model.
        try {
            CuttingSupport.Problem problem = CuttingSupport.parseProblem(rawInput, cancelled);
            CuttingProblem model = buildProblem(problem);
            LowerBounds bounds = CuttingAnalysis.analyze(model, cancelled);
            result = CuttingAnalysis.analyzeArchives(model, bounds, result, System.nanoTime() - started, optimizationNs, cancelled);
        } catch (CancellationException e) {
            throw e;
        } catch (RuntimeException e) {
            // On failure the engine output is kept, and the error is appended as status lines
            // instead of aborting the whole workflow.
            result = new ArrayList<>(result);
            result.add("OPTRON_ANALYSIS_STATUS|ERROR");
            // String.valueOf turns a null message into "null". Line breaks become spaces and '|'
            // becomes '/', so the message stays one field of one pipe-separated line.
            result.add("OPTRON_ANALYSIS_ERROR|" + String.valueOf(e.getMessage()).replace('\n', ' ').replace('\r', ' ').replace('|', '/'));
            result.add("OPTRON_ANALYSIS_TOTAL_MS|" + ((System.nanoTime() - started) / 1_000_000L));
        }
        result.add("OPTRON_WORKFLOW_MS|" + ((System.nanoTime() - workflowStarted) / 1_000_000L));
        return result;
    }


    /**
     * Computes only the lower bounds, without running any engine.
     */
    public static LowerBounds analyze(List<String> rawInput, BooleanSupplier cancelled) {
        CuttingSupport.Problem problem = CuttingSupport.parseProblem(rawInput, cancelled);
        return CuttingAnalysis.analyze(buildProblem(problem), cancelled);
    }


    /**
     * Maps the parsed demands and stocks into the bounds model. Rotation is on unless
     * ANALYSIS_ROTATION is exactly "0", so an absent key counts as enabled. Grain and LAYOUT_MIN
     * are on only when their value is "1".
     */
    private static CuttingProblem buildProblem(CuttingSupport.Problem problem) {
                CuttingSupport.Options options = problem.options;
        Map<String, String> attrs = problem.attributes;
        List<SheetBounds.Piece> pieces = new ArrayList<>();
        for (CuttingSupport.Demand d : problem.demands) pieces.add(new SheetBounds.Piece(d.width, d.height, d.rotatable));
        List<CuttingProblem.StockItem> stocks = new ArrayList<>();
        for (CuttingSupport.Stock s : problem.stocks) stocks.add(new CuttingProblem.StockItem(s.id, s.width, s.length, s.count));
        return new CuttingProblem(attrs.getOrDefault("ANALYSIS_MATERIAL_DESCRIPTION", ""), attrs.getOrDefault("ANALYSIS_MATERIAL_CODE", ""),
                options.sheetWidth, options.bladeWidth, options.minWaste,
                options.marginLeft, options.marginRight, options.marginTop, options.marginBottom,
                !"0".equals(attrs.get("ANALYSIS_ROTATION")), "1".equals(attrs.get("ANALYSIS_GRAIN")),
                options.direction, options.headCut, options.maxCuts,
                options.optimizeTrees, options.bladeWidth, 0, 0,
                options.headCut, "1".equals(attrs.get("LAYOUT_MIN")), pieces, stocks);
    }

    private static List<String> runEngine(List<String> rawInput, BooleanSupplier cancelled, int attempts,
                                          int workers, OptronProgressListener progressListener) {
        Map<String, String> options = new HashMap<>();
        // A line counts as an option when it has '=' after its first character and is not a piece
        // (P|) or stock (STOCK|) line. For example, "OPTRON_ENGINE=BEAM" maps OPTRON_ENGINE to
        // BEAM, and a later duplicate key overwrites an earlier one. Cancellation is checked once
        // per line.
        for (String line : rawInput) {
            CuttingSupport.checkCancelled(cancelled);
            int eq = line.indexOf('=');
            if (eq > 0 && !line.startsWith("P|") && !line.startsWith("STOCK|")) options.put(line.substring(0, eq), line.substring(eq + 1));
        }
        // Any value other than "0" or "1" is rejected, and an absent key means no compaction.
        String compactMode = options.getOrDefault("OPTRON_FINAL_COMPACT", "0");
        if (!List.of("0", "1").contains(compactMode)) throw new IllegalArgumentException("Compactación final inválida");
        boolean finalCompaction = "1".equals(compactMode);
        // The defaults apply when compaction is off, and the two settings are validated only when
        // it is on. A non-numeric value throws NumberFormatException from parseInt.
        int compactSheets = 0, compactTries = 64;
        if (finalCompaction) {
            compactSheets = Integer.parseInt(options.getOrDefault("OPTRON_FINAL_COMPACT_SHEETS", "0"));
            compactTries = Integer.parseInt(options.getOrDefault("OPTRON_FINAL_COMPACT_TRIES", "64"));
            if (!List.of(0, 12, 25).contains(compactSheets) || !List.of(24, 64, 128, 256).contains(compactTries))
                throw new IllegalArgumentException("Configuración de compactación inválida");
        }
        String engineMode = options.getOrDefault("OPTRON_ENGINE", "INTERCAMBIO");
        // With compaction on, the engine's progress is capped at 98% so the compaction stage can
        // report the rest with the unscaled listener.
        OptronProgressListener scopedListener = finalCompaction ? scaleListener(progressListener, .98d) : progressListener;
        EngineResult engineResult;
        switch (engineMode) {
            case "ARBOLES": engineResult = TreeEngine.buildResult(rawInput, cancelled, attempts, workers, scopedListener); break;
            // substring(4) drops the "LNS_" prefix, so "LNS_C" passes "C" to the solver.
            case "LNS_A": case "LNS_B": case "LNS_C": case "LNS_D":
                engineResult = LnsSolver.buildResult(rawInput, cancelled, attempts, workers, scopedListener, engineMode.substring(4)); break;
            // NEXUS returns directly. It gets the unscaled listener and the compaction settings
            // itself, and so skips the compaction and rendering below.
            case "NEXUS": return NexusSolver.solve(rawInput, cancelled, attempts, workers, progressListener,
                    finalCompaction, compactSheets, compactTries);
            case "BRANCH_BOUND": engineResult = BranchBound.search(rawInput, cancelled, attempts, workers, scopedListener); break;
            case "BEAM": engineResult = BeamSearch.search(rawInput, cancelled, attempts, workers, scopedListener); break;
            case "COLUMN_GENERATION": engineResult = ColumnGeneration.buildColumnModel(rawInput, cancelled, attempts, workers, scopedListener); break;
            case "HYBRID": engineResult = HybridSolver.buildHybridModel(rawInput, cancelled, attempts, workers, scopedListener); break;
            case "PATTERN": engineResult = PatternSolver.solvePattern(rawInput, cancelled, attempts, workers, scopedListener); break;
            // The base builder's instance is used as is, with no extra output lines.
            case "INTERCAMBIO":
                engineResult = new EngineResult(CuttingSupport.buildInstance(rawInput, cancelled, attempts,
                        workers, scopedListener), "0.5.9", "INTERCAMBIO", "0.5.9", Collections.emptyList());
                break;
            default: throw new IllegalArgumentException("Motor 2D desconocido: " + engineMode);
        }
        CuttingSupport.checkCancelled(cancelled);
        // Compaction runs only on a valid layout whose limit is not yet reached. Otherwise a
        // requested compaction leaves a skip marker instead.
        if (finalCompaction && CuttingSupport.isLayoutValid(engineResult.solution.layout, engineResult.solution.options)
                && !CuttingSupport.limitReached(progressListener, engineResult.solution.layout, engineResult.solution.options)) {
            engineResult.extraLines.addAll(FinalCompaction.finalCompaction(engineResult.solution, cancelled,
                    progressListener, compactSheets, compactTries, workers));
        } else if (finalCompaction) engineResult.extraLines.add("OPTRON_ADDITIONAL_COMPACT_SKIPPED|1");
        return engineResult.finish(cancelled, progressListener);
    }

    /** Solución mutable con los datos de versión y las líneas adicionales que se añaden a la salida final. */
    static final class EngineResult {
        /**
         * Holds the engine's solution, its version labels and the extra lines that finish passes
         * to rendering.
         */
        final CuttingSupport.CuttingProblem solution; final String version, engineName, displayName;
        final List<String> extraLines;
        EngineResult(CuttingSupport.CuttingProblem solution, String version, String engineName,
                     String displayName, List<String> extraLines) {
            this.solution = solution; this.version = version; this.engineName = engineName;
            // The extra lines are copied into an ArrayList so addAll and add work even for
            // Collections.emptyList or Arrays.asList inputs.
            this.displayName = displayName; this.extraLines = new ArrayList<>(extraLines);
        }
        List<String> finish(BooleanSupplier cancelled, OptronProgressListener progressListener) {
            return CuttingSupport.render(solution, cancelled, progressListener, version, engineName, displayName, extraLines);
        }
    }


}
