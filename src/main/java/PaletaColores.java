/*
 * Keeps the palette choice (type, base color, intensity) in Preferences and maps piece indexes to
 * colors. The constructor reads the stored values with fallbacks, and configurar validates them
 * and writes them back. The static color method does the mapping, so callers can preview settings
 * without saving them.
 */
import java.util.Arrays;
import java.util.prefs.Preferences;

import javafx.scene.paint.Color;

/** Paleta de colores configurable, guardada en las preferencias. */
public final class PaletaColores {
    public static final String[] TIPOS = {
        "Suave", "Intermedia", "Media-fuerte", "Intensa", "Monocromática"
    };
    private static final String[] BASE = {
        "#7FC2E3", "#E59E7D", "#7FD39B", "#A894E3", "#E6D66A",
        "#74CFC7", "#DE97BB", "#9FBFD2", "#92B3E5", "#E7B377",
        "#A8D67B", "#C091D9", "#C2D57A", "#88D8BD", "#E29299",
        "#B8C3D4", "#89CCED", "#EBAB87", "#92C96E", "#B7A8E8",
        "#E7CB86", "#78C0D2", "#E7AFC9", "#BFB7A7", "#7EA6D6",
        "#E7BE8D", "#78D1AE", "#C99CD9", "#CFD57B", "#95D0D0",
        "#D690AF", "#B8CAB9", "#98D6EA", "#E59D72", "#B0D99A",
        "#A5A9D8", "#ECDD87", "#82C5B6", "#E8AAA5", "#BFAFD0",
        "#96B8EC", "#E8C19B", "#8FCDB7", "#C4A3CF", "#B7C86F",
        "#8FD2E0", "#D4A0BC", "#CDBCA9"
    };

    private final Preferences prefs;
    private String tipo;
    private Color base;
    private double intensidad;

    public PaletaColores(Preferences prefs) {
        this.prefs = prefs;
        tipo = prefs.get("paleta.tipo", TIPOS[2]);
        // An unknown stored type falls back to "Media-fuerte".
        if (!Arrays.asList(TIPOS).contains(tipo)) tipo = TIPOS[2];
        try {
            base = Color.web(prefs.get("paleta.base", "#8FC9E3"));
        } catch (IllegalArgumentException invalido) {
            base = Color.web("#8FC9E3");
        }
        intensidad = limitar(prefs.getDouble("paleta.intensidad", 65));
    }

    public String tipo() { return tipo; }
    public Color base() { return base; }
    public double intensidad() { return intensidad; }

    /**
     * Clamps intensity to the range 20 to 80 and replaces NaN or infinite values with 65, so 95
     * becomes 80.
     */
    private static double limitar(double v) {
        return Double.isFinite(v) ? Math.max(20, Math.min(80, v)) : 65;
    }

    /** Valida, aplica y guarda la configuración en las preferencias. */
    public void configurar(String tipo, Color base, double intensidad) {
        if (!Arrays.asList(TIPOS).contains(tipo) || base == null)
            throw new IllegalArgumentException("Paleta inválida");
        this.tipo = tipo;
        this.base = base;
        this.intensidad = limitar(intensidad);
        prefs.put("paleta.tipo", tipo);
        // Color.toString produces a hex form that Color.web parses when the constructor reads it
        // back.
        prefs.put("paleta.base", base.toString());
        prefs.putDouble("paleta.intensidad", this.intensidad);
    }

    public Color color(int indice) { return color(tipo, base, intensidad, indice); }

    public static Color color(String tipo, Color base, double intensidad, int indice) {
        if (TIPOS[4].equals(tipo)) {
            // Monochrome ignores the index and tints the base toward white. At intensity 65, p =
            // 0.22 + 0.36 × 0.65 = 0.454, so each channel becomes 1 − (1 − c) × 0.454.
            double p = 0.22 + 0.36 * (limitar(intensidad) / 100);
            return Color.color(1 - (1 - base.getRed()) * p, 1 - (1 - base.getGreen()) * p,
                    1 - (1 - base.getBlue()) * p);
        }
        // floorMod wraps any index, including negatives, so -1 picks the last listed color.
        Color b = Color.web(BASE[Math.floorMod(indice, BASE.length)]);
        // "Suave" moves the listed color 46% toward white, and "Intermedia" below moves it 18%.
        if (TIPOS[0].equals(tipo)) return b.interpolate(Color.WHITE, .46);
        if (TIPOS[1].equals(tipo)) return b.interpolate(Color.WHITE, .18);
        if (TIPOS[3].equals(tipo))
            return Color.hsb(b.getHue(), Math.min(.65, b.getSaturation() * 1.24),
                    Math.max(.76, b.getBrightness() * 0.97));
        // "Media-fuerte", and any unrecognized type passed to this static method, use the listed
        // color unchanged.
        return b;
    }
}
