/*
 * Holds a cutting problem's settings, stock formats and pieces after rejecting invalid values at
 * construction. Numeric inputs must be finite and non-negative, and the direction must be one of
 * four fixed words. Each stock format must keep a positive usable size after margins. Pieces and
 * stock are copied into unmodifiable lists.
 */
package app.bounds;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/** Validated input of a cutting problem. */
public final class CuttingProblem {
  public final String label;
  public final String materialCode;
  public final double sheetWidth;
  public final double kerf;
  public final double minWaste;
  public final double marginLeft;
  public final double marginRight;
  public final double marginTop;
  public final double marginBottom;
  public final boolean rotationAllowed;
  public final boolean grainFixed;
  public final boolean productive;
  public final boolean allowNested;
  public final boolean hasHead;
  public final boolean validated;
  public final int level;
  public final double bladeWidth;
  public final double edgeTrim;
  public final double maxOffcut;
  /**
   * Each piece is rebuilt so that rotatable already combines its own flag with rotationAllowed and
   * the absence of fixed grain; consumers need not check those settings again.
   */
  public final List<SheetBounds.Piece> pieces;
  public final List<StockItem> stockItems;
  public final String direction;

  /**
   * Rejects NaN, infinities and negatives; zero passes.
   */
  private static double requireNonNegative(double value) {
    if (!Double.isFinite(value) || value < 0) {
      throw new IllegalArgumentException("Parametro invalido");
    }
    return value;
  }

  /**
   * Adds the rejection of zero on top of the non-negative check.
   */
  private static double requirePositive(double value) {
    if (requireNonNegative(value) == 0) {
      throw new IllegalArgumentException("Dimension cero");
    }
    return value;
  }

  /** Validates and stores the problem parameters. */
  public CuttingProblem(String label, String materialCode, double sheetWidth, double kerf, double minWaste,
      double marginLeft, double marginRight, double marginTop, double marginBottom, boolean rotationAllowed,
      boolean grainFixed, String direction, boolean productive, int level, boolean allowNested, double bladeWidth,
      double edgeTrim, double maxOffcut, boolean hasHead, boolean validated, List<SheetBounds.Piece> pieces,
      List<StockItem> stockItems) {
    this.label = Objects.requireNonNull(label);
    this.materialCode = Objects.requireNonNull(materialCode);
    this.sheetWidth = requireNonNegative(sheetWidth);
    this.kerf = requireNonNegative(kerf);
    this.minWaste = requireNonNegative(minWaste);
    this.marginLeft = requireNonNegative(marginLeft);
    this.marginRight = requireNonNegative(marginRight);
    this.marginTop = requireNonNegative(marginTop);
    this.marginBottom = requireNonNegative(marginBottom);
    this.rotationAllowed = rotationAllowed;
    this.grainFixed = grainFixed;
    // A null direction is not in the list, so it fails here as an invalid direction.
    if (!Arrays.asList("AUTO", "SHORT", "LONG", "SHORT_PRODUCTIVE").contains(direction)) throw new IllegalArgumentException("Direccion invalida");
    this.direction = direction;
    // SHORT_PRODUCTIVE turns productive on even when the flag is false.
    this.productive = productive || "SHORT_PRODUCTIVE".equals(direction);
    if (level < 0) throw new IllegalArgumentException("Nivel invalido");
    this.level = level;
    this.allowNested = allowNested;
    this.bladeWidth = requireNonNegative(bladeWidth);
    this.edgeTrim = requireNonNegative(edgeTrim);
    this.maxOffcut = requireNonNegative(maxOffcut);
    this.hasHead = hasHead;
    this.validated = validated;
    // A null pieces or stockItems list throws NullPointerException while being copied.
    List<SheetBounds.Piece> pieceCopy = new ArrayList<>();
    for (SheetBounds.Piece piece : pieces) pieceCopy.add(new SheetBounds.Piece(piece.width, piece.height,
        piece.rotatable && rotationAllowed && !grainFixed));
    this.pieces = Collections.unmodifiableList(pieceCopy);
    this.stockItems = Collections.unmodifiableList(new ArrayList<>(stockItems));
    // Every stock item is checked, including those with zero count. Width 100 with margins 60 and
    // 40 leaves 0 and throws, and the message names the item's label.
    for (StockItem item : this.stockItems) if (item.width - marginLeft - marginRight <= 0
        || item.length - marginTop - marginBottom <= 0) throw new IllegalArgumentException("Margenes exceden formato " + item.label);
  }

  public static final class StockItem {
    public final String label;
    public final double width;
    public final double length;
    public final int count;

    public StockItem(String label, double width, double length, int count) {
      this.label = Objects.requireNonNull(label);
      this.width = requirePositive(width);
      this.length = requirePositive(length);
      // A zero count is allowed; LowerBoundSolver skips such formats.
      if (count < 0) throw new IllegalArgumentException("Stock negativo");
      this.count = count;
    }
  }
}
