/*
 * Derives three lower bounds on the sheet count and reports their maximum. computeBoundsWith
 * converts sheets and pieces to BigDecimal rectangles, growing sheets and shrinking pieces. It
 * then takes an area bound, a count of pieces above half the largest sheet area, and, through
 * greedyCount and canShareSheet, a pairwise incompatible set of pieces. computeBounds uses zero
 * kerf, while boundsFor first subtracts margins from stocked formats and passes the problem's
 * kerf.
 */
package app.bounds;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.function.BooleanSupplier;

/**
 * Cotas inferiores del numero de planchas necesarias.
 *
 * <p>Combina la cota por area, la cantidad de piezas que ocupan mas de la mitad del mayor formato
 * util y una cuenta voraz de piezas que no pueden compartir plancha entre si. Las piezas se
 * reducen y los formatos se amplian en una tolerancia para que un error de coma flotante no eleve
 * la cota. */
public final class SheetBounds {
  public static final class Piece {
    public final double width;
    public final double height;
    public final boolean rotatable;

    public Piece(double width, double height, boolean rotatable) {
      // Non-finite, zero or negative sides throw IllegalArgumentException before any bound is
      // computed.
      validateDimensions(width, height);
      this.width = width;
      this.height = height;
      this.rotatable = rotatable;
    }
  }

  public static final class Dimensions {
    public final double width;
    public final double height;

    public Dimensions(double width, double height) {
      validateDimensions(width, height);
      this.width = width;
      this.height = height;
    }
  }

  public static final class Result {
    public final int minSheets;
    public final int largePieces;
    public final int greedySheets;
    public final int bestSheets;
    public final int consideredPieces;
    public final int totalPieces;

    Result(
        int minSheets,
        int largePieces,
        int greedySheets,
        int consideredPieces,
        int totalPieces) {
      this.minSheets = minSheets;
      this.largePieces = largePieces;
      this.greedySheets = greedySheets;
      // Each of the three bounds holds on its own, so their maximum is also a valid bound.
      this.bestSheets = Math.max(minSheets, Math.max(largePieces, greedySheets));
      this.consideredPieces = consideredPieces;
      this.totalPieces = totalPieces;
    }
  }

  /**
   * Sheet rectangles are built with rotatable false; only piece orientations are varied.
   */
  private static final class Rect {
    final BigDecimal width;
    final BigDecimal height;
    final boolean rotatable;

    Rect(BigDecimal width, BigDecimal height, boolean rotatable) {
      this.width = width;
      this.height = height;
      this.rotatable = rotatable;
    }

    BigDecimal area() {
      return width.multiply(height);
    }
  }

  private static final BigDecimal TOLERANCE = BigDecimal.valueOf(1e-5);
  private static final BigDecimal ZERO = BigDecimal.ZERO;
  private static final int MAX_CANDIDATES = 512;

  private SheetBounds() {
  }

  private static void validateDimensions(double width, double height) {
    if (!Double.isFinite(width) || !Double.isFinite(height) || width <= 0 || height <= 0) {
      throw new IllegalArgumentException("TEC-19: dimensiones invalidas");
    }
  }

  private static void checkCancelled(BooleanSupplier isCancelled) {
    if (Thread.currentThread().isInterrupted() || isCancelled != null && isCancelled.getAsBoolean()) {
      throw new CancellationException("TEC-19 cancelado");
    }
  }

  private static BigDecimal toDecimal(double value) {
    // BigDecimal.valueOf goes through the double's shortest decimal string, so 0.1 stays 0.1
    // rather than its binary expansion.
    return BigDecimal.valueOf(value);
  }

  private static BigDecimal shrink(double value) {
    // Floored at zero, so a side below TOLERANCE becomes empty rather than negative.
    return toDecimal(value).subtract(TOLERANCE).max(ZERO);
  }

  private static BigDecimal grow(double value) {
    return toDecimal(value).add(TOLERANCE);
  }

  private static boolean fitsWithin(BigDecimal width, BigDecimal height, Rect sheet) {
    return width.compareTo(sheet.width) <= 0 && height.compareTo(sheet.height) <= 0;
  }

  private static boolean canShareSheet(
      Rect a,
      Rect b,
      List<Rect> sheets,
      BigDecimal kerf) {
    // Two non-overlapping axis-aligned rectangles can always be split by a vertical or horizontal
    // line. Testing both pieces side by side or stacked, with one kerf between them, in every
    // allowed orientation and on every sheet, therefore covers all placements. The method returns
    // true on the first layout that fits.
    for (final Rect sheet : sheets) {
      for (int i = 0; i < (a.rotatable ? 2 : 1); i++) {
        for (int j = 0; j < (b.rotatable ? 2 : 1); j++) {
          final BigDecimal aWidth = i == 0 ? a.width : a.height;
          final BigDecimal aHeight = i == 0 ? a.height : a.width;
          final BigDecimal bWidth = j == 0 ? b.width : b.height;
          final BigDecimal bHeight = j == 0 ? b.height : b.width;
          // Each piece must first fit on the sheet alone in the chosen orientation.
          if (!fitsWithin(aWidth, aHeight, sheet) || !fitsWithin(bWidth, bHeight, sheet)) {
            continue;
          }
          if (aWidth.add(bWidth).add(kerf).compareTo(sheet.width) <= 0
              || aHeight.add(bHeight).add(kerf).compareTo(sheet.height) <= 0) {
            return true;
          }
        }
      }
    }
    return false;
  }

  /** Reune piezas que de a pares no pueden compartir plancha; cada una exige su propia plancha. */
  private static int greedyCount(
      List<Rect> pieces,
      List<Rect> sheets,
      BigDecimal kerf,
      BooleanSupplier isCancelled) {
    // A piece joins only if it cannot share with any earlier representative, so the list stays
    // pairwise incompatible and each member needs its own sheet. The count depends on order. For
    // example, if A conflicts with C but shares with B, the order A, B, C keeps A and C, giving 2.
    final List<Rect> representatives = new ArrayList<>();
    for (final Rect piece : pieces) {
      checkCancelled(isCancelled);
      boolean sameSignature = false;
      for (final Rect representative : representatives) {
        checkCancelled(isCancelled);
        if (canShareSheet(piece, representative, sheets, kerf)) {
          sameSignature = true;
          break;
        }
      }
      if (!sameSignature) {
        representatives.add(piece);
      }
    }
    return representatives.size();
  }

  public static Result computeBounds(
      List<Piece> pieces,
      List<Dimensions> sheets,
      BooleanSupplier isCancelled) {
    return computeBoundsWith(pieces, sheets, ZERO, isCancelled);
  }

  public static Result boundsFor(CuttingProblem problem, BooleanSupplier isCancelled) {
    final List<Dimensions> usableSheets = new ArrayList<>();
    for (final CuttingProblem.StockItem item : problem.stockItems) {
      checkCancelled(isCancelled);
      if (item.count > 0) {
        // Margins that leave no positive size make the Dimensions constructor throw.
        usableSheets.add(new Dimensions(
            item.width - problem.marginLeft - problem.marginRight,
            item.length - problem.marginTop - problem.marginBottom));
      }
    }
    // The kerf is shrunk like the piece sides, so a rounding error cannot forbid a pairing.
    return computeBoundsWith(problem.pieces, usableSheets, shrink(problem.kerf), isCancelled);
  }

  private static Result computeBoundsWith(
      List<Piece> pieces,
      List<Dimensions> sheets,
      BigDecimal kerf,
      BooleanSupplier isCancelled) {
    final List<Rect> sheetRects = new ArrayList<>();
    final List<Rect> pieceRects = new ArrayList<>();
    BigDecimal largestSheetArea = ZERO;
    BigDecimal totalArea = ZERO;

    for (final Dimensions sheet : sheets) {
      checkCancelled(isCancelled);
      final Rect rect = new Rect(grow(sheet.width), grow(sheet.height), false);
      sheetRects.add(rect);
      largestSheetArea = largestSheetArea.max(rect.area());
    }
    // Grown sheets always have positive area, so this fires only when no sheets were given.
    if (largestSheetArea.signum() <= 0) {
      throw new IllegalArgumentException("TEC-19: formato util invalido");
    }

    int largePieces = 0;
    for (final Piece piece : pieces) {
      checkCancelled(isCancelled);
      final Rect rect = new Rect(shrink(piece.width), shrink(piece.height), piece.rotatable);
      pieceRects.add(rect);
      totalArea = totalArea.add(rect.area());
      // Two pieces each above half the largest sheet area cannot share any sheet, so each needs
      // its own.
      if (rect.area().multiply(BigDecimal.valueOf(2)).compareTo(largestSheetArea) > 0) {
        largePieces++;
      }
    }

    // Ceiling division: a total area 2.5 times the largest sheet gives 3. intValueExact throws
    // ArithmeticException if the quotient leaves the int range.
    final int volumeBound =
        totalArea.divide(largestSheetArea, 0, RoundingMode.CEILING).intValueExact();

    // Primer orden: area descendente, limitado a MAX_CANDIDATES piezas.
    pieceRects.sort((a, b) -> b.area().compareTo(a.area()));
    // The cap bounds the quadratic pair checks and keeps the largest pieces.
    final List<Rect> largeCandidates =
        new ArrayList<>(pieceRects.subList(0, Math.min(MAX_CANDIDATES, pieceRects.size())));
    int bestGreedy = greedyCount(largeCandidates, sheetRects, kerf, isCancelled);

    // Segundo orden: lado menor descendente.
    largeCandidates.sort(
        (a, b) -> b.width.min(b.height).compareTo(a.width.min(a.height)));
    // The second ordering reuses the same capped candidates, and the larger count wins.
    bestGreedy = Math.max(
        bestGreedy,
        greedyCount(largeCandidates, sheetRects, kerf, isCancelled));

    // A non-empty list needs at least one sheet even when shrunk areas round the area bound to
    // zero.
    return new Result(
        Math.max(pieces.isEmpty() ? 0 : 1, volumeBound),
        largePieces,
        bestGreedy,
        largeCandidates.size(),
        pieces.size());
  }
}
