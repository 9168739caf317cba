package app.bounds;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import org.junit.jupiter.api.Test;

class CuttingAnalysisTest {
  /**
   * Plancha 1000 x 1000 con margen 10 por lado (util 980 x 980) y tres piezas de 600 x 600: por area
   * caben en ceil(3 * 0.36 / 0.9604) = 2 planchas, pero dos de ellas nunca comparten plancha
   * (600 + 600 > 980 en ambos sentidos), asi que hacen falta 3.
   */
  @Test
  void tresPiezasQueNoCompartenPlanchaExigenTres() {
    SheetBounds.Piece pieza = new SheetBounds.Piece(600, 600, true);
    // Kerf and minimum waste are 0, and the four 10 values are the margins; the 5 sheets in stock
    // leave room for the 3 needed.
    CuttingProblem problema = new CuttingProblem("010000", "Vidrio", 6, 0, 0, 10, 10, 10, 10, true, false,
        "AUTO", false, 0, false, 0, 0, 0, false, false, List.of(pieza, pieza, pieza),
        List.of(new CuttingProblem.StockItem("F00001", 1000, 1000, 5)));
    LowerBounds cota = CuttingAnalysis.analyze(problema, () -> false);
    assertEquals(2, cota.area);
    assertEquals(0, cota.large);
    assertEquals(3, cota.geometry);
    assertEquals(3, cota.value);
    assertEquals(3, cota.total);
  }
}
