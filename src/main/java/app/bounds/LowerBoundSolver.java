/*
 * Computes a sheet-count lower bound by scaling the usable sheet and the pieces onto a grid and
 * asking how much weighted demand one sheet can hold. computeBound builds the grid from the
 * largest stocked format, scales every piece, then tries weight patterns drawn from area and
 * longest-side quantiles. For each distinct pattern, solveKnapsack gives the best weight per
 * sheet, and demand divided by that weight, rounded up, is a candidate. The largest candidate is
 * reported with its grid and pattern label.
 */
package app.bounds;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.function.BooleanSupplier;

/** LB5: piece-count capacity bound on a scaled grid. */
public final class LowerBoundSolver {
  /**
   * The longer usable side is divided into this many cells.
   */
  private static final int GRID_SIZE = 132;
  private static final double EPSILON = 1e-5;

  private LowerBoundSolver() {}

  private static final class ScaledPiece {
    int widthCells;
    int heightCells;
    boolean rotatable;
    double area;
    double longestSide;

    ScaledPiece(SheetBounds.Piece piece, double margin, double cellSize) {
      // Pieces round down to whole cells after kerf is added, while the sheet rounds up. With cell
      // 20 and a margin near 3, a 600 mm side becomes floor(602.99998 / 20) = 30 cells.
      widthCells = (int) Math.floor(Math.max(0, piece.width + margin - EPSILON) / cellSize);
      heightCells = (int) Math.floor(Math.max(0, piece.height + margin - EPSILON) / cellSize);
      rotatable = piece.rotatable;
      area = piece.width * piece.height;
      longestSide = Math.max(piece.width, piece.height);
    }
  }

  /** Outcome of the capacity bound. */
  public static final class BoundResult {
    public final int sheets;
    public final int candidates;
    public final int gridCols;
    public final int gridRows;
    public final int maxPerSheet;
    public final long elapsedMs;
    public final long usage;
    public final String bestLabel;
    public final String status;
    public final double cellSize;

    BoundResult(int sheets, int candidates, int gridCols, int gridRows, int maxPerSheet,
        long usage, String bestLabel, String status, double cellSize, long started) {
      this.sheets = sheets;
      this.candidates = candidates;
      this.gridCols = gridCols;
      this.gridRows = gridRows;
      this.maxPerSheet = maxPerSheet;
      this.usage = usage;
      this.bestLabel = bestLabel;
      this.status = status;
      this.cellSize = cellSize;
      // Timing is taken at construction, so early skip results also report elapsed time.
      this.elapsedMs = (System.nanoTime() - started) / 1_000_000L;
    }
  }

  private static void checkCancelled(BooleanSupplier cancel) {
    if (Thread.currentThread().isInterrupted() || cancel != null && cancel.getAsBoolean())
      throw new CancellationException("TEC-19 LB5 cancelado");
  }

  /** Unbounded guillotine knapsack on the grid; returns the best total weight that fits. */
  private static int solveKnapsack(List<ScaledPiece> pieces, int[] counts, int cols, int rows,
      BooleanSupplier cancel) {
    int[][] dp = new int[cols + 1][rows + 1];
    for (int i = 0; i < pieces.size(); i++) {
      ScaledPiece piece = pieces.get(i);
      int count = counts[i];
      // Seeds each piece's exact rectangle, and its swapped rectangle when the piece is rotatable,
      // with the piece's weight, keeping the larger weight where two pieces share a size.
      if (piece.widthCells <= cols && piece.heightCells <= rows) dp[piece.widthCells][piece.heightCells] = Math.max(dp[piece.widthCells][piece.heightCells], count);
      if (piece.rotatable && piece.heightCells <= cols && piece.widthCells <= rows) dp[piece.heightCells][piece.widthCells] = Math.max(dp[piece.heightCells][piece.widthCells], count);
    }
    for (int w = 1; w <= cols; w++) {
      checkCancelled(cancel);
      for (int h = 1; h <= rows; h++) {
        // In this loop order every smaller or split rectangle is already filled. Each cell
        // therefore takes the best of its seed, a shrunk rectangle, or the two halves of a
        // vertical or horizontal cut. Splits past the midpoint are mirror images and are skipped.
        int best = Math.max(dp[w][h], Math.max(dp[w - 1][h], dp[w][h - 1]));
        for (int i = 1; i <= w / 2; i++) best = Math.max(best, dp[i][h] + dp[w - i][h]);
        for (int i = 1; i <= h / 2; i++) best = Math.max(best, dp[w][i] + dp[w][h - i]);
        dp[w][h] = best;
      }
    }
    return dp[cols][rows];
  }

  /** Tries weighted piece counts and keeps the largest sheet count implied by the grid capacity. */
  public static BoundResult computeBound(CuttingProblem problem, BooleanSupplier cancel) {
    long started = System.nanoTime();
    double maxWidth = 0;
    double maxHeight = 0;
    double margin = Math.max(0, problem.kerf - EPSILON);
    for (CuttingProblem.StockItem stock : problem.stockItems) {
      checkCancelled(cancel);
      // Formats with zero count are ignored; if none remain, the result is SKIPPED_FORMAT.
      if (stock.count <= 0) continue;
      maxWidth = Math.max(maxWidth, stock.width - problem.marginLeft - problem.marginRight + margin + EPSILON);
      maxHeight = Math.max(maxHeight, stock.length - problem.marginTop - problem.marginBottom + margin + EPSILON);
    }
    if (maxWidth <= 0 || maxHeight <= 0 || !Double.isFinite(maxWidth) || !Double.isFinite(maxHeight))
      return new BoundResult(0, 0, 0, 0, 0, 0, "-", "SKIPPED_FORMAT", 0, started);
    // Adjusted sizes of 2000 by 2640 give a cell of 20, hence 100 columns and 132 rows.
    double cell = Math.max(maxWidth, maxHeight) / GRID_SIZE;
    int cols = (int) Math.ceil(maxWidth / cell);
    int rows = (int) Math.ceil(maxHeight / cell);
    List<ScaledPiece> pieces = new ArrayList<>();
    for (SheetBounds.Piece piece : problem.pieces) {
      checkCancelled(cancel);
      ScaledPiece scaled = new ScaledPiece(piece, margin, cell);
      // A single piece that rounds to zero cells skips the whole bound.
      if (scaled.widthCells <= 0 || scaled.heightCells <= 0)
        return new BoundResult(0, 0, cols, rows, 0, 0, "-", "SKIPPED_SMALL_PIECE", cell, started);
      pieces.add(scaled);
    }
    if (pieces.isEmpty()) return new BoundResult(0, 0, cols, rows, 0, 0, "-", "EMPTY", cell, started);
    double[] areaValues = new double[pieces.size()];
    double[] longValues = new double[pieces.size()];
    for (int i = 0; i < pieces.size(); i++) {
      areaValues[i] = pieces.get(i).area;
      longValues[i] = pieces.get(i).longestSide;
    }
    Arrays.sort(areaValues);
    Arrays.sort(longValues);
    int best = 0;
    int bestCapacity = 0;
    long bestUsage = 0;
    int candidates = 0;
    String bestLabel = "-";
    Set<String> seen = new HashSet<>();
    for (int basis = 0; basis < 2; basis++)
      for (int quantileId = 0; quantileId < 12; quantileId++)
        for (int weight = 0; weight <= 4; weight++) {
          checkCancelled(cancel);
          double[] values = basis == 0 ? areaValues : longValues;
          // Sorted values give quantile thresholds. With 5 pieces and quantileId 7, index 35 / 12
          // = 2 picks the third smallest value. The long cast keeps the product from overflowing
          // int.
          double threshold = values[(int) ((long) quantileId * values.length / 12)];
          int[] pattern = new int[pieces.size()];
          long usage = 0;
          for (int i = 0; i < pattern.length; i++) {
            ScaledPiece piece = pieces.get(i);
            double value = basis == 0 ? piece.area : piece.longestSide;
            // Pieces at or above the threshold weigh max(1, weight). Smaller pieces weigh 0 when
            // weight is 0 and 1 otherwise. Weight 1 always gives the all-ones pattern, so its
            // repeats are skipped by the seen set.
            pattern[i] = value >= threshold ? Math.max(1, weight) : weight == 0 ? 0 : 1;
            usage += pattern[i];
          }
          String key = Arrays.toString(pattern);
          if (!seen.add(key)) continue;
          int capacity = solveKnapsack(pieces, pattern, cols, rows, cancel);
          candidates++;
          // Zero capacity is skipped before the division.
          if (capacity == 0) continue;
          // Ceiling division: demand 25 with capacity 7 gives (25 + 6) / 7 = 4 sheets. Ties keep
          // the earlier label.
          int sheets = (int) ((usage + capacity - 1) / capacity);
          if (sheets > best) {
            best = sheets;
            bestCapacity = capacity;
            bestUsage = usage;
            bestLabel = (basis == 0 ? "AREA" : "LONG") + "_Q" + quantileId + "_W" + weight;
          }
        }
    return new BoundResult(best, candidates, cols, rows, bestCapacity, bestUsage, bestLabel, "OK", cell, started);
  }
}
