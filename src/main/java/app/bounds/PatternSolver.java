/*
 * Computes a lower bound on the number of sheets by column generation on a discretized grid. solve
 * pads the largest usable stock format and every piece by the kerf, maps them onto a grid whose
 * longer side has about GRID_SIZE cells, and groups the pieces into types. Each round,
 * solveRelaxation prices the types against the patterns found so far. solvePattern then finds the
 * most valuable guillotine pattern at those prices, backtrack recovers its piece counts, and the
 * pattern joins the list for the next round. Any round's prices give a bound of total priced
 * demand divided by the best pattern value, and the largest such bound is kept.
 */
package app.bounds;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.function.BooleanSupplier;

/**
 * Cota inferior por generacion de columnas: relajacion lineal sobre los patrones de corte y
 * mochila guillotina sobre una rejilla de GRID_SIZE celdas como problema de precios.
 */
public final class PatternSolver {
  /**
   * Pieces with the same grid size and rotation flag share one type, and quantity counts how many
   * input pieces mapped to it.
   */
  private static final class PieceType {
    int width;
    int height;
    int quantity;
    boolean rotatable;

    PieceType(int width, int height, boolean rotatable) {
      this.width = width;
      this.height = height;
      this.rotatable = rotatable;
    }
  }

  /**
   * Skipped runs carry zeros and a SKIPPED_ status. Otherwise bestValue is the best certified
   * sheet count, while usage and bestCount are the scaled price total and the pattern value from
   * the round that produced it.
   */
  public static final class SolverResult {
    public final int bestValue;
    public final int typeCount;
    public final int rounds;
    public final int patternCount;
    public final long elapsedMillis;
    public final long usage;
    public final int bestCount;
    public final String status;

    SolverResult(
        int bestValue,
        int typeCount,
        int rounds,
        int patternCount,
        long usage,
        int bestCount,
        String status,
        long startedNanos) {
      this.bestValue = bestValue;
      this.typeCount = typeCount;
      this.rounds = rounds;
      this.patternCount = patternCount;
      this.usage = usage;
      this.bestCount = bestCount;
      this.status = status;
      // Elapsed time is taken when the result is built, so it covers everything since solve began.
      this.elapsedMillis = (System.nanoTime() - startedNanos) / 1_000_000L;
    }
  }

  /**
   * counts[i] is how many pieces of type i the pattern places, and value is the sum of their
   * scaled prices.
   */
  private static final class PatternResult {
    int value;
    int[] counts;

    PatternResult(int value, int[] counts) {
      this.value = value;
      this.counts = counts;
    }
  }

  /**
   * Number of cells along the longer side of the largest usable format.
   */
  private static final int GRID_SIZE = 132;
  /**
   * Prices in [0, 1] are multiplied by SCALE and rounded, so the knapsack works in integers and a
   * pattern worth exactly SCALE equals one sheet's worth of price.
   */
  private static final int SCALE = 10000;
  private static final int MAX_TYPES = 48;
  private static final int MAX_ROUNDS = 128;
  private static final double EPSILON = 1e-5;

  private PatternSolver() {
  }

  /**
   * Checks the interrupt flag without clearing it; a null supplier leaves only the interrupt
   * check.
   */
  private static void checkCancelled(BooleanSupplier isCancelled) {
    if (Thread.currentThread().isInterrupted() || isCancelled != null && isCancelled.getAsBoolean()) {
      throw new CancellationException("LB6 cancelado");
    }
  }

  /** Simplex denso sobre los patrones actuales; devuelve un precio por tipo de pieza acotado a [0, 1]. */
  private static double[] solveRelaxation(
      List<int[]> patterns,
      List<PieceType> types,
      BooleanSupplier isCancelled) {
    // Maximizes the sum of quantity times price, subject to each pattern's counts times prices
    // summing to at most 1. This is the dual of covering demand with patterns. Each pattern is a
    // row with its own slack column (the columns from firstArtificial on) and right side 1, so the
    // slack basis is a feasible start at zero prices.
    final int patternCount = patterns.size();
    final int typeCount = types.size();
    final int firstArtificial = typeCount;
    final int columns = typeCount + patternCount;
    final double[][] tableau = new double[patternCount + 1][columns + 1];
    final int[] basis = new int[patternCount];

    for (int constraint = 0; constraint < patternCount; constraint++) {
      for (int piece = 0; piece < typeCount; piece++) {
        tableau[constraint][piece] = patterns.get(constraint)[piece];
      }
      tableau[constraint][firstArtificial + constraint] = 1;
      tableau[constraint][columns] = 1;
      basis[constraint] = firstArtificial + constraint;
    }
    // Fila objetivo: maximiza la suma de precio por cantidad de cada tipo.
    for (int piece = 0; piece < typeCount; piece++) {
      // Negative entries in the objective row mark columns that can still raise the objective.
      tableau[patternCount][piece] = -types.get(piece).quantity;
    }

    // Entering on the first negative column and breaking ratio ties toward the smallest basic
    // index is Bland's rule, which prevents cycling on degenerate pivots. The 2000-iteration cap
    // is a further stop.
    for (int iteration = 0; iteration < 2000; iteration++) {
      checkCancelled(isCancelled);
      int entering = -1;
      for (int column = 0; column < columns; column++) {
        if (tableau[patternCount][column] < -1e-9) {
          entering = column;
          break;
        }
      }
      if (entering < 0) {
        break;
      }
      int leaving = -1;
      double bestRatio = Double.POSITIVE_INFINITY;
      for (int row = 0; row < patternCount; row++) {
        if (tableau[row][entering] > 1e-9) {
          final double ratio = tableau[row][columns] / tableau[row][entering];
          if (ratio < bestRatio - 1e-10
              || Math.abs(ratio - bestRatio) < 1e-10
              && (leaving < 0 || basis[row] < basis[leaving])) {
            bestRatio = ratio;
            leaving = row;
          }
        }
      }
      // No positive entry means no row limits the entering column, so the loop stops with the
      // current basis.
      if (leaving < 0) {
        break;
      }
      // Normalizes the leaving row, then eliminates the entering column from every other row, the
      // objective row included.
      final double pivot = tableau[leaving][entering];
      for (int column = 0; column <= columns; column++) {
        tableau[leaving][column] /= pivot;
      }
      for (int row = 0; row <= patternCount; row++) {
        if (row != leaving) {
          final double factor = tableau[row][entering];
          if (factor != 0) {
            for (int column = 0; column <= columns; column++) {
              tableau[row][column] -= factor * tableau[leaving][column];
            }
          }
        }
      }
      basis[leaving] = entering;
    }

    // Nonbasic prices stay zero. Basic prices are read from the right side and clamped to [0, 1]
    // to absorb floating drift.
    final double[] solution = new double[typeCount];
    for (int row = 0; row < patternCount; row++) {
      if (basis[row] < firstArtificial) {
        solution[basis[row]] = Math.max(0, Math.min(1, tableau[row][columns]));
      }
    }
    return solution;
  }

  /** Mochila guillotina sobre la rejilla: valor maximo de precios y piezas usadas de cada tipo. */
  private static PatternResult solvePattern(
      List<PieceType> types,
      int[] prices,
      int width,
      int height,
      BooleanSupplier isCancelled) {
    // best[x][y] is the highest price total that fits on an x by y board, and via[x][y] records
    // how it was reached. Row and column 0 stay zero as empty boards.
    final int[][] best = new int[width + 1][height + 1];
    final int[][] via = new int[width + 1][height + 1];
    for (int item = 0; item < types.size(); item++) {
      final PieceType piece = types.get(item);
      // A piece is seeded only at its exact cell size, in both orientations when rotatable. When
      // several types share a size, the strictly higher price wins and ties keep the earlier type.
      if (piece.width <= width && piece.height <= height && prices[item] > best[piece.width][piece.height]) {
        best[piece.width][piece.height] = prices[item];
        via[piece.width][piece.height] = item + 1;
      }
      if (piece.rotatable && piece.height <= width && piece.width <= height
          && prices[item] > best[piece.height][piece.width]) {
        best[piece.height][piece.width] = prices[item];
        via[piece.height][piece.width] = item + 1;
      }
    }
    // Los bordes sobrantes dominan a tableros menores, por eso se arrastra el maximo acumulado.
    for (int x = 1; x <= width; x++) {
      checkCancelled(isCancelled);
      for (int y = 1; y <= height; y++) {
        int value = best[x][y];
        int origin = via[x][y];
        if (best[x - 1][y] > value) {
          value = best[x - 1][y];
          origin = -1;
        }
        if (best[x][y - 1] > value) {
          value = best[x][y - 1];
          origin = -2;
        }
        for (int cut = 1; cut <= x / 2; cut++) {
          final int inherited = best[cut][y] + best[x - cut][y];
          if (inherited > value) {
            value = inherited;
            origin = -1000 - cut;
          }
        }
        for (int cut = 1; cut <= y / 2; cut++) {
          final int inherited = best[x][cut] + best[x][y - cut];
          if (inherited > value) {
            value = inherited;
            origin = -2000 - cut;
          }
        }
        best[x][y] = value;
        via[x][y] = origin;
      }
    }
    // The knapsack places any number of each type, so counts may exceed a type's quantity.
    final int[] counts = new int[types.size()];
    backtrack(via, width, height, counts);
    return new PatternResult(best[width][height], counts);
  }

  /** Origen > 0: tipo colocado; -1 y -2: tablero reducido; -1000-c y -2000-c: corte en c. */
  private static void backtrack(int[][] via, int width, int height, int[] counts) {
    if (width == 0 || height == 0) {
      return;
    }
    // Origin 0, meaning nothing fits, matches no branch and adds nothing.
    final int origin = via[width][height];
    if (origin > 0) {
      counts[origin - 1]++;
    } else if (origin == -1) {
      backtrack(via, width - 1, height, counts);
    } else if (origin == -2) {
      backtrack(via, width, height - 1, counts);
    } else if (origin < -2000) {
      final int cut = -origin - 2000;
      backtrack(via, width, cut, counts);
      backtrack(via, width, height - cut, counts);
    } else if (origin < -1000) {
      final int cut = -origin - 1000;
      backtrack(via, cut, height, counts);
      backtrack(via, width - cut, height, counts);
    }
  }

  public static SolverResult solve(CuttingProblem problem, BooleanSupplier isCancelled) {
    final long started = System.nanoTime();
    double maxWidth = 0;
    double maxHeight = 0;
    // Each piece is modeled as its size plus one kerf, and the sheet also gets one extra kerf.
    // This way n pieces in a row fit exactly when their sizes plus n-1 kerfs do.
    final double insertionOffset = Math.max(0, problem.kerf - EPSILON);
    for (final CuttingProblem.StockItem item : problem.stockItems) {
      if (item.count > 0) {
        // Keeps the largest width and the largest height across all stocked formats separately,
        // giving a board at least as large as each of them.
        maxWidth = Math.max(maxWidth,
            item.width - problem.marginLeft - problem.marginRight + insertionOffset + EPSILON);
        maxHeight = Math.max(maxHeight,
            item.length - problem.marginTop - problem.marginBottom + insertionOffset + EPSILON);
      }
    }
    // Nothing in stock, or margins that consume the format, leaves no board, so the run is
    // skipped.
    if (maxWidth <= 0 || maxHeight <= 0 || !Double.isFinite(maxWidth) || !Double.isFinite(maxHeight)) {
      return new SolverResult(0, 0, 0, 0, 0, 0, "SKIPPED_FORMAT", started);
    }
    // Example with zero kerf: a usable size of 1000 by 500 gives cells of about 7.58, so the grid
    // is 132 by 66. Rounding the sheet up and the pieces down means no real layout is lost on the
    // grid.
    final double cellSize = Math.max(maxWidth, maxHeight) / GRID_SIZE;
    final int gridWidth = (int) Math.ceil(maxWidth / cellSize);
    final int gridHeight = (int) Math.ceil(maxHeight / cellSize);

    final Map<String, PieceType> catalog = new LinkedHashMap<>();
    for (final SheetBounds.Piece piece : problem.pieces) {
      checkCancelled(isCancelled);
      final int width = (int) Math.floor(
          Math.max(0, piece.width + insertionOffset - EPSILON) / cellSize);
      final int height = (int) Math.floor(
          Math.max(0, piece.height + insertionOffset - EPSILON) / cellSize);
      // A piece rounding to zero cells cannot be priced meaningfully, so the whole run is skipped.
      if (width <= 0 || height <= 0) {
        return new SolverResult(0, catalog.size(), 0, 0, 0, 0, "SKIPPED_SMALL_PIECE", started);
      }
      // Rotatable pieces are keyed by their sorted sides, so both orientations merge into one
      // type.
      final int gridA = piece.rotatable ? Math.min(width, height) : width;
      final int gridB = piece.rotatable ? Math.max(width, height) : height;
      final String key = gridA + ":" + gridB + ":" + piece.rotatable;
      PieceType type = catalog.get(key);
      if (type == null) {
        type = new PieceType(gridA, gridB, piece.rotatable);
        catalog.put(key, type);
      }
      type.quantity++;
    }
    final List<PieceType> types = new ArrayList<>(catalog.values());
    if (types.isEmpty() || types.size() > MAX_TYPES) {
      return new SolverResult(0, types.size(), 0, 0, 0, 0, "SKIPPED_TYPES", started);
    }

    // One single-piece pattern per type caps every price at 1 from the first relaxation on. seen
    // holds each pattern's string form so repeats can be detected.
    final List<int[]> patterns = new ArrayList<>();
    final Set<String> seen = new HashSet<>();
    for (int item = 0; item < types.size(); item++) {
      final int[] pattern = new int[types.size()];
      pattern[item] = 1;
      patterns.add(pattern);
      seen.add(Arrays.toString(pattern));
    }

    int bestValue = 0;
    int bestCount = 0;
    long bestUsage = 0;
    int rounds = 0;
    String status = "ROUND_LIMIT";
    while (rounds < MAX_ROUNDS) {
      checkCancelled(isCancelled);
      final double[] dual = solveRelaxation(patterns, types, isCancelled);
      final int[] prices = new int[types.size()];
      long usage = 0;
      for (int item = 0; item < types.size(); item++) {
        // Rounding the prices before summing keeps usage and the knapsack value on the same
        // integer prices, so the division below is exact for them.
        prices[item] = (int) Math.round(dual[item] * SCALE);
        usage += (long) prices[item] * types.get(item).quantity;
      }
      final PatternResult optimal = solvePattern(types, prices, gridWidth, gridHeight, isCancelled);
      rounds++;
      // If every price rounds to zero, no bound can be divided out.
      if (optimal.value <= 0) {
        status = "NO_PRICE";
        break;
      }
      // No sheet holds more than optimal.value of price, so at least usage / optimal.value sheets
      // are needed, taken here as an integer ceiling. For example, usage 35000 against a best
      // pattern of 10000 gives 4.
      final int certified = (int) ((usage + optimal.value - 1) / optimal.value);
      if (certified > bestValue) {
        bestValue = certified;
        bestCount = optimal.value;
        bestUsage = usage;
      }
      // If no pattern is worth more than SCALE, no pattern violates a dual constraint, so the
      // rounded prices are optimal for the relaxation.
      if (optimal.value <= SCALE) {
        status = "PRICE_CERTIFIED";
        break;
      }
      // A pattern already present would not change the next relaxation.
      if (!seen.add(Arrays.toString(optimal.counts))) {
        status = "REPEATED_PATTERN";
        break;
      }
      patterns.add(optimal.counts);
    }
    return new SolverResult(
        bestValue,
        types.size(),
        rounds,
        patterns.size(),
        bestUsage,
        bestCount,
        status,
        started);
  }
}
