/*
 * Computes lower bounds on the sheet count of a cutting problem and writes them, with waste checks
 * on reported offcuts, as pipe-separated report lines. analyze runs the bound computations once.
 * analyzeArchives strips earlier analysis lines from solver output, rewrites each embedded Base64
 * gzip archive with its own report, then reports on the outer layout and appends timings. All
 * steps poll one cancel supplier plus the thread interrupt flag.
 */
package app.bounds;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.function.BooleanSupplier;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/** Builds the TEC-19 analysis lines for solver output. */
public final class CuttingAnalysis {
  private CuttingAnalysis() {}

  /** Computes all lower bounds for the problem. */
  public static LowerBounds analyze(CuttingProblem problem, BooleanSupplier cancel) {
    checkCancelled(cancel);
    SheetBounds.Result geometric = SheetBounds.boundsFor(problem, cancel);
    Lb4Bounds.Lb4Result packing = Lb4Bounds.evaluate(problem, cancel);
    LowerBoundSolver.BoundResult capacity = LowerBoundSolver.computeBound(problem, cancel);
    PatternSolver.SolverResult pattern = PatternSolver.solve(problem, cancel);
    Lb7Bounds.Lb7Result guillotine = Lb7Bounds.evaluate(problem, cancel);
    CuttingSolver.Result waste = CuttingSolver.solve(problem, cancel);
    // The geometric result fills area, large, geometry, sampled and total, in that order.
    return new LowerBounds(geometric.minSheets, geometric.largePieces, geometric.greedySheets,
        geometric.consideredPieces, geometric.totalPieces, packing, capacity, pattern, guillotine, waste);
  }

  /**
   * A null supplier leaves only the interrupt flag to stop work.
   */
  private static void checkCancelled(BooleanSupplier cancel) {
    if (Thread.currentThread().isInterrupted() || cancel != null && cancel.getAsBoolean()) throw new CancellationException();
  }

  /**
   * Returns the text after the first line that starts with name and a pipe, or an empty string if
   * no line matches.
   */
  public static String findValue(List<String> lines, String name) {
    String prefix = name + "|";
    for (String line : lines) if (line.startsWith(prefix)) return line.substring(prefix.length());
    return "";
  }

  /**
   * A missing key gives an empty string, so parseInt throws NumberFormatException.
   */
  private static int findInt(List<String> lines, String name) {
    return Integer.parseInt(findValue(lines, name));
  }

  /**
   * Covers every line added here and by LowerBounds.toReportLines, so a rerun does not duplicate
   * earlier reports.
   */
  private static boolean isAnalysisLine(String line) {
    return line.startsWith("OPTRON_ANALYSIS_") || line.startsWith("OPTRON_LB_")
        || line.startsWith("OPTRON_WASTE_") || line.startsWith("OPTRON_OPTIMIZATION_MS|")
        || line.startsWith("OPTRON_WORKFLOW_MS|");
  }

  public static List<String> buildLayoutReport(CuttingProblem problem, LowerBounds bounds,
      List<String> lines, BooleanSupplier cancel) {
    long started = System.nanoTime();
    List<WasteAnalyzer.Offcut> offcuts = new ArrayList<>();
    for (String line : lines) {
      checkCancelled(cancel);
      if (line.startsWith("REMNANT|")) {
        // The -1 limit keeps trailing empty fields, so REMNANT|a|3|10.5|20|| still has seven
        // parts. Fields 2 to 4 become one int and two doubles.
        String[] parts = line.split("\\|", -1);
        if (parts.length != 7) throw new IllegalArgumentException("REMNANT invalido");
        offcuts.add(new WasteAnalyzer.Offcut(Integer.parseInt(parts[2]), Double.parseDouble(parts[3]),
            Double.parseDouble(parts[4])));
      }
    }
    if (offcuts.size() != findInt(lines, "REMNANTS_COUNT"))
      throw new IllegalArgumentException("Conteo de sobrantes inconsistente");
    WasteAnalyzer.WasteReport waste = WasteAnalyzer.analyzeWaste(problem, offcuts, cancel);
    // The result counts as complete only if status is OK, guillotine validation is 1, and
    // requested and placed both equal the piece total held in the bounds.
    boolean optimal = "OK".equals(findValue(lines, "STATUS"))
        && "1".equals(findValue(lines, "OPTRON_GUILLOTINE_VALIDATED"))
        && findInt(lines, "REQUESTED") == bounds.total && findInt(lines, "PLACED") == bounds.total;
    // Head violations are read only for productive problems, so other outputs may omit that line.
    if (problem.productive && findInt(lines, "OPTRON_HEAD_VIOLATIONS") != 0) optimal = false;
    List<String> report = bounds.toReportLines(findInt(lines, "USED"), optimal);
    // Relies on toReportLines writing a status line; a complete result that breaks waste rules is
    // relabelled rather than dropped.
    if (optimal && !waste.violations.isEmpty())
      for (int i = 0; i < report.size(); i++)
        if (report.get(i).startsWith("OPTRON_LB_STATUS|")) report.set(i, "OPTRON_LB_STATUS|WASTE_VIOLATION");
    report.addAll(waste.toLines());
    report.add("OPTRON_ANALYSIS_KERF|" + problem.kerf);
    report.add("OPTRON_ANALYSIS_MIN_WASTE|" + problem.minWaste);
    report.add("OPTRON_ANALYSIS_VERSION|TEC19_RC5_LB8");
    report.add("OPTRON_ANALYSIS_STATUS|OK");
    report.add("OPTRON_ANALYSIS_LAYOUT_MS|" + ((System.nanoTime() - started) / 1_000_000L));
    return report;
  }

  private static List<String> stripAnalysisLines(List<String> source) {
    List<String> result = new ArrayList<>();
    for (String line : source) if (!isAnalysisLine(line)) result.add(line);
    return result;
  }

  private static List<String> decompressLines(String encoded, BooleanSupplier cancel) throws IOException {
    List<String> lines = new ArrayList<>();
    try (BufferedReader reader = new BufferedReader(new InputStreamReader(new GZIPInputStream(
        new ByteArrayInputStream(Base64.getDecoder().decode(encoded))), StandardCharsets.UTF_8))) {
      String line;
      while ((line = reader.readLine()) != null) {
        checkCancelled(cancel);
        if (!line.isEmpty()) lines.add(line);
      }
    }
    return lines;
  }

  private static String compressLines(List<String> lines, BooleanSupplier cancel) throws IOException {
    ByteArrayOutputStream binary = new ByteArrayOutputStream();
    try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new GZIPOutputStream(binary),
        StandardCharsets.UTF_8))) {
      for (String line : lines) {
        checkCancelled(cancel);
        writer.write(line);
        writer.write('\n');
      }
    }
    // Encoding waits until the writer is closed, because closing finishes the gzip stream and
    // bytes read earlier would be incomplete.
    return Base64.getEncoder().encodeToString(binary.toByteArray());
  }

  /** Replaces old analysis lines, analyzes each embedded archive and the outer layout, and appends timings. */
  public static List<String> analyzeArchives(CuttingProblem problem, LowerBounds bounds,
      List<String> lines, long lb1Nanos, long optimizationNanos, BooleanSupplier cancel) {
    long postStarted = System.nanoTime();
    List<String> result = stripAnalysisLines(lines);
    int ok = 0;
    int failed = 0;
    for (int i = 0; i < result.size(); i++) {
      checkCancelled(cancel);
      String line = result.get(i);
      if (!line.startsWith("OPTRON_NEXUS_ARCHIVE|")) continue;
      // A limit of 3 keeps everything after the second pipe as the payload. A line with fewer
      // fields throws ArrayIndexOutOfBoundsException, which is counted as a failure and leaves the
      // line unchanged.
      String[] parts = line.split("\\|", 3);
      try {
        List<String> inner = stripAnalysisLines(decompressLines(parts[2], cancel));
        inner.addAll(buildLayoutReport(problem, bounds, inner, cancel));
        inner.add("OPTRON_ANALYSIS_LB_MS|" + (lb1Nanos / 1_000_000L));
        inner.add("OPTRON_OPTIMIZATION_MS|" + (optimizationNanos / 1_000_000L));
        result.set(i, parts[0] + "|" + parts[1] + "|" + compressLines(inner, cancel));
        ok++;
      } catch (CancellationException cancelled) {
        throw cancelled;
      } catch (IOException | RuntimeException error) {
        failed++;
      }
    }
    // This call sits outside the try, so malformed outer output propagates instead of being
    // counted as a failure.
    result.addAll(buildLayoutReport(problem, bounds, result, cancel));
    long postNanos = System.nanoTime() - postStarted;
    // Each figure is truncated on its own, so 1.6 ms of bound time and 1.6 ms of post time report
    // as 1 and 1 with a total of 3.
    Collections.addAll(result,
        "OPTRON_ANALYSIS_LB_MS|" + (lb1Nanos / 1_000_000L),
        "OPTRON_ANALYSIS_POST_MS|" + (postNanos / 1_000_000L),
        "OPTRON_ANALYSIS_TOTAL_MS|" + ((lb1Nanos + postNanos) / 1_000_000L),
        "OPTRON_OPTIMIZATION_MS|" + (optimizationNanos / 1_000_000L),
        "OPTRON_ANALYSIS_ARCHIVES_OK|" + ok,
        "OPTRON_ANALYSIS_ARCHIVES_FAILED|" + failed);
    return result;
  }
}
