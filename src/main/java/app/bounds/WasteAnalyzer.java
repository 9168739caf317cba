/*
 * Classifies how a piece fits into a free length given the problem's kerf and minimum waste, and
 * flags produced offcuts with a side below the minimum waste. classifyFit checks a single
 * dimension and changes no state. analyzeWaste walks the offcut list once and returns a
 * WasteReport counting violations and the distinct sheets they fall on. Comparisons allow EPSILON
 * of tolerance.
 */
package app.bounds;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.function.BooleanSupplier;

/**
 * Clasificacion de holguras y retazos segun el kerf y el desperdicio minimo.
 */
public final class WasteAnalyzer {
  public enum FitResult {
    EXACT,
    KERF_ONLY,
    VALID_WASTE,
    DOES_NOT_FIT,
    INSUFFICIENT_KERF,
    WASTE_BELOW_MINIMUM
  }

  public static final class Offcut {
    public final int sheetIndex;
    public final double width;
    public final double height;

    public Offcut(int sheetIndex, double width, double height) {
      if (sheetIndex < 0) {
        throw new IllegalArgumentException("Indice de plancha invalido");
      }
      validateDimension(width);
      validateDimension(height);
      this.sheetIndex = sheetIndex;
      this.width = width;
      this.height = height;
    }
  }

  public static final class WasteReport {
    public final int sheetCount;
    public final List<Offcut> violations;
    public final int affectedSheets;

    private WasteReport(int sheetCount, List<Offcut> violations, int affectedSheets) {
      this.sheetCount = sheetCount;
      // The report keeps an unmodifiable copy, so later changes to the caller's list do not show
      // in it.
      this.violations = Collections.unmodifiableList(new ArrayList<>(violations));
      this.affectedSheets = affectedSheets;
    }

    /**
     * Each line is a prefixed key, a pipe, then the count.
     */
    public List<String> toLines() {
      return Arrays.asList(
          "OPTRON_WASTE_INSPECTED|" + sheetCount,
          "OPTRON_WASTE_VIOLATIONS|" + violations.size(),
          "OPTRON_WASTE_AFFECTED_SHEETS|" + affectedSheets);
    }
  }

  private static final double EPSILON = 1e-7;

  private WasteAnalyzer() {
  }

  private static void checkCancelled(BooleanSupplier isCancelled) {
    if (Thread.currentThread().isInterrupted() || isCancelled != null && isCancelled.getAsBoolean()) {
      throw new CancellationException();
    }
  }

  private static void validateDimension(double value) {
    if (!Double.isFinite(value) || value <= 0) {
      throw new IllegalArgumentException("Dimension invalida");
    }
  }

  public static FitResult classifyFit(
      double freeDimension,
      double pieceDimension,
      CuttingProblem problem) {
    Objects.requireNonNull(problem);
    validateDimension(freeDimension);
    validateDimension(pieceDimension);
    // Checks run in this order: overlap beyond tolerance, a gap within tolerance, a gap thinner
    // than the kerf, then the waste left after one kerf against minWaste. Example: free 100, piece
    // 96, kerf 3 and minWaste 5 leave 4, waste 1, giving WASTE_BELOW_MINIMUM. With piece 98, the
    // gap of 2 is below the kerf, giving INSUFFICIENT_KERF.
    final double remaining = freeDimension - pieceDimension;
    if (remaining < -EPSILON) {
      return FitResult.DOES_NOT_FIT;
    }
    // Una diferencia dentro de la tolerancia cuenta como ajuste exacto.
    if (remaining <= EPSILON) {
      return FitResult.EXACT;
    }
    if (remaining + EPSILON < problem.kerf) {
      return FitResult.INSUFFICIENT_KERF;
    }
    // Floored at zero because remaining may sit up to EPSILON under the kerf at this point.
    final double waste = Math.max(0, remaining - problem.kerf);
    if (waste <= EPSILON) {
      return FitResult.KERF_ONLY;
    }
    return waste + EPSILON < problem.minWaste
        ? FitResult.WASTE_BELOW_MINIMUM
        : FitResult.VALID_WASTE;
  }

  public static WasteReport analyzeWaste(
      CuttingProblem problem,
      List<Offcut> producedOffcuts,
      BooleanSupplier isCancelled) {
    Objects.requireNonNull(problem);
    Objects.requireNonNull(producedOffcuts);
    final List<Offcut> violations = new ArrayList<>();
    final Set<Integer> affected = new HashSet<>();
    for (final Offcut offcut : producedOffcuts) {
      checkCancelled(isCancelled);
      // An offcut violates when either side falls short of minWaste by more than EPSILON. affected
      // is a set, so several violations on one sheet count once.
      if (offcut.width + EPSILON < problem.minWaste
          || offcut.height + EPSILON < problem.minWaste) {
        violations.add(offcut);
        affected.add(offcut.sheetIndex);
      }
    }
    return new WasteReport(producedOffcuts.size(), violations, affected.size());
  }
}
