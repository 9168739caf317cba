/*
 * Collects the results of the separate bound computations, keeps their maximum as the overall
 * bound, and renders everything as report lines. The int fields come straight from the geometric
 * bound. Each result object may be null; a null result adds 0 to the maximum, and its report
 * section is left out.
 */
package app.bounds;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class LowerBounds {
  public final int area;
  public final int large;
  public final int geometry;
  public final int value;
  public final int sampled;
  public final int total;
  public final Lb4Bounds.Lb4Result dffBound;
  public final LowerBoundSolver.BoundResult capacityBound;
  public final PatternSolver.SolverResult pattern;
  public final Lb7Bounds.Lb7Result guillotine;
  public final CuttingSolver.Result waste;

  LowerBounds(int area, int large, int geometry, int sampled, int total,
      Lb4Bounds.Lb4Result dffBound, LowerBoundSolver.BoundResult capacityBound,
      PatternSolver.SolverResult pattern, Lb7Bounds.Lb7Result guillotine, CuttingSolver.Result waste) {
    this.waste = waste;
    this.guillotine = guillotine;
    this.pattern = pattern;
    this.capacityBound = capacityBound;
    this.area = area;
    this.large = large;
    this.geometry = geometry;
    this.dffBound = dffBound;
    // The maximum covers area, large, geometry, dffBound, capacityBound, pattern and guillotine.
    // The waste result is reported but never raises value, and sampled and total are not bounds.
    this.value = Math.max(guillotine == null ? 0 : guillotine.sheets,
        Math.max(Math.max(Math.max(Math.max(area, Math.max(large, geometry)),
        dffBound == null ? 0 : dffBound.maxCount), capacityBound == null ? 0 : capacityBound.sheets),
        pattern == null ? 0 : pattern.bestValue));
    this.sampled = sampled;
    this.total = total;
  }

  /** Returns the lower-bound report lines for a result that used the given number of sheets. */
  public List<String> toReportLines(int used, boolean resultOptimal) {
    // A result that is not complete is always INCOMPLETE. Otherwise, using fewer sheets than value
    // is BOUND_CONFLICT, using exactly value is OPTIMAL_SHEET_COUNT, and using more is OPEN.
    String status = !resultOptimal ? "INCOMPLETE" : used < value ? "BOUND_CONFLICT"
        : used == value ? "OPTIMAL_SHEET_COUNT" : "OPEN";
    // Gaps are NA unless the result is complete and used is at least value. Used 12 against value
    // 10 gives 2 sheets and 20.0 percent. A value of 0 leaves the percent NA, avoiding a division
    // by zero.
    ArrayList<String> lines = new ArrayList<>(Arrays.asList("OPTRON_ANALYSIS_TECHNIQUE|TEC-19|1",
        "OPTRON_LB_AREA|" + area, "OPTRON_LB_LARGE|" + large,
        "OPTRON_LB_GEOMETRY|" + geometry, "OPTRON_LB_VALUE|" + value,
        "OPTRON_LB_SAMPLED|" + this.sampled, "OPTRON_LB_TOTAL|" + total,
        "OPTRON_LB_STATUS|" + status,
        "OPTRON_LB_GAP_SHEETS|" + (resultOptimal && used >= value ? Integer.toString(used - value) : "NA"),
        "OPTRON_LB_GAP_PCT|" + (resultOptimal && used >= value && value > 0 ? Double.toString(100.0 * (used - value) / value) : "NA")));
    // Optional sections follow the fixed block in a set order. Every line here starts with
    // OPTRON_ANALYSIS_ or OPTRON_LB_, so CuttingAnalysis strips them all before a rerun.
    if (dffBound != null) Collections.addAll(lines, "OPTRON_LB_DFF|" + dffBound.maxCount,
        "OPTRON_LB_DFF_TYPES|" + dffBound.distinctTypes,
        "OPTRON_LB_DFF_PAIRS|" + dffBound.combinations,
        "OPTRON_LB_DFF_MS|" + dffBound.elapsedMillis,
        "OPTRON_LB_DFF_FUNCTIONS|" + dffBound.bestPair);
    // STEP_MM is the grid cell size, DEMAND is the best pattern's total weight, and MAX is its
    // per-sheet capacity.
    if (capacityBound != null) Collections.addAll(lines, "OPTRON_LB_CAPACITY|" + capacityBound.sheets,
        "OPTRON_LB_CAPACITY_STATUS|" + capacityBound.status,
        "OPTRON_LB_CAPACITY_OBJECTIVES|" + capacityBound.candidates,
        "OPTRON_LB_CAPACITY_GRID|" + capacityBound.gridCols + "x" + capacityBound.gridRows,
        "OPTRON_LB_CAPACITY_MS|" + capacityBound.elapsedMs,
        "OPTRON_LB_CAPACITY_STEP_MM|" + capacityBound.cellSize,
        "OPTRON_LB_CAPACITY_DEMAND|" + capacityBound.usage,
        "OPTRON_LB_CAPACITY_MAX|" + capacityBound.maxPerSheet,
        "OPTRON_LB_CAPACITY_FUNCTION|" + capacityBound.bestLabel);
    if (pattern != null) Collections.addAll(lines, "OPTRON_LB_PATTERN|" + pattern.bestValue,
        "OPTRON_LB_PATTERN_STATUS|" + pattern.status,
        "OPTRON_LB_PATTERN_TYPES|" + pattern.typeCount,
        "OPTRON_LB_PATTERN_ROUNDS|" + pattern.rounds,
        "OPTRON_LB_PATTERN_COLUMNS|" + pattern.patternCount,
        "OPTRON_LB_PATTERN_MS|" + pattern.elapsedMillis,
        "OPTRON_LB_PATTERN_DEMAND|" + pattern.usage,
        "OPTRON_LB_PATTERN_MAX|" + pattern.bestCount);
    // widthSums and heightSums form the GRID entry, and bestPrice fills the MAX entry.
    if (guillotine != null) Collections.addAll(lines, "OPTRON_LB_GUILLOTINE|" + guillotine.sheets,
        "OPTRON_LB_GUILLOTINE_STATUS|" + guillotine.status,
        "OPTRON_LB_GUILLOTINE_TYPES|" + guillotine.typeCount,
        "OPTRON_LB_GUILLOTINE_ROUNDS|" + guillotine.rounds,
        "OPTRON_LB_GUILLOTINE_COLUMNS|" + guillotine.patternCount,
        "OPTRON_LB_GUILLOTINE_MS|" + guillotine.elapsedMillis,
        "OPTRON_LB_GUILLOTINE_GRID|" + guillotine.widthSums + "x" + guillotine.heightSums,
        "OPTRON_LB_GUILLOTINE_DEMAND|" + guillotine.usage,
        "OPTRON_LB_GUILLOTINE_MAX|" + guillotine.bestPrice);
    // Labels differ from field names: scoreSum is written as EXCLUDED, bestNumerator as DEMAND and
    // bestDenominator as MAX.
    if (waste != null) Collections.addAll(lines, "OPTRON_LB_WASTE_CONDITIONAL|" + waste.sheetCount,
        "OPTRON_LB_WASTE_STATUS|" + waste.status, "OPTRON_LB_WASTE_METHOD|" + waste.method,
        "OPTRON_LB_WASTE_TYPES|" + waste.typeCount,
        "OPTRON_LB_WASTE_OBJECTIVES|" + waste.candidateCount,
        "OPTRON_LB_WASTE_EXCLUDED|" + waste.scoreSum,
        "OPTRON_LB_WASTE_MS|" + waste.elapsedMillis,
        "OPTRON_LB_WASTE_DEMAND|" + waste.bestNumerator,
        "OPTRON_LB_WASTE_MAX|" + waste.bestDenominator,
        "OPTRON_LB_WASTE_UNIT_MM|" + waste.unitMm);
    return lines;
  }
}
