/*
 * Shared core of the two-dimensional guillotine engines. parseProblem turns request lines into
 * demands, stocks and Options. buildInstance runs many deterministic greedy constructions in
 * parallel and keeps the best by Layout.isBetterThan. It then repairs head-cut failures and moves
 * sheets to smaller formats. Each sheet stores its cuts in preorder of its guillotine tree,
 * starting from the usable area. replay, subtreeStart, collect and applyAttempt all read or splice
 * that one list, so any new cut must go at the position of the rectangle it divides. render
 * validates the final layout again before writing the result lines.
 */
package app.search;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.function.BooleanSupplier;

import optron.OptronExecutor;
import optron.OptronProgressListener;

/**
 * Núcleo de los motores 2D: modelo de la solución, motor base INTERCAMBIO,
 * validación de las reglas de corte guillotina y salida de resultados.
 */
final class CuttingSupport {
    private CuttingSupport() {}

    /** Solicitud leída: opciones, atributos de análisis, una demanda por pieza física y los formatos. */
    static final class Problem {
        final Options options = new Options();
        /**
         * Every key=value line lands here, including MODE; parseProblem reads the options from it
         * after all lines are seen.
         */
        final Map<String, String> attributes = new HashMap<>();
        /**
         * Each demand's index equals its position in this list; validateLayout and packSearch rely
         * on that index.
         */
        final List<Demand> demands = new ArrayList<>();
        final List<Stock> stocks = new ArrayList<>();
    }

    /** Reglas de corte de la solicitud. */
    static final class Options {
        /**
         * The four margins are trims removed from the stock edges; sheetWidth and sheetLength copy
         * the first format and only feed the output header.
         */
        double bladeWidth, minWaste, sheetWidth, sheetLength, marginLeft, marginRight, marginTop, marginBottom;
        double remnantWidth, remnantLength, remnantArea;
        boolean remnants, headCut, optimizeTrees = true, minimizeRotations;
        /**
         * After parsing this holds AUTO, SHORT or LONG; SHORT_PRODUCTIVE becomes SHORT with
         * headCut set.
         */
        String direction = "AUTO";
        /**
         * Maximum depth of nested cuts; Integer.MAX_VALUE means no limit.
         */
        int maxCuts = Integer.MAX_VALUE;
    }

    /** Una pieza física pedida. */
    static final class Demand {
        final int index; final String id; final double width, height; final boolean rotatable;
        final double unitValue, quantity;
        Demand(int index, String id, double width, double height, boolean rotatable) {
            this.index = index; this.id = id; this.width = width; this.height = height; this.rotatable = rotatable;
            // unitValue is the piece area, and quantity is 1 because each physical piece is its
            // own demand.
            this.unitValue = width * height; this.quantity = 1;
        }
    }

    /** Formato de plancha con la cantidad disponible. */
    static final class Stock {
        final String id; final double width, length; final int count;
        Stock(String id, double width, double length, int count) {
            this.id = id; this.width = width; this.length = length; this.count = count;
        }
    }

    /** Rectángulo con su nivel de corte (0 en el área útil). */
    static final class Arc {
        /**
         * depth counts the cuts between this rectangle and the usable area, which has depth 0.
         */
        final double x, y, width, height; final int depth;
        Arc(double x, double y, double width, double height, int depth) {
            this.x = x; this.y = y; this.width = width; this.height = height; this.depth = depth;
        }
        double area() { return width * height; }
    }

    /** Corte guillotina de borde a borde del rectángulo que divide. */
    static final class Cut {
        /**
         * A cut is vertical when x1 equals x2; its end points span the rectangle it divides.
         */
        final double x1, y1, x2, y2;
        Cut(double x1, double y1, double x2, double y2) { this.x1 = x1; this.y1 = y1; this.x2 = x2; this.y2 = y2; }
    }

    /** Pieza colocada: rectángulo ocupado (ya girado) y si va girada. */
    static final class Placement {
        final Demand demand; final Arc arc; final boolean rotated;
        Placement(Demand demand, Arc arc, boolean rotated) { this.demand = demand; this.arc = arc; this.rotated = rotated; }
    }

    /** Plancha usada: índice del formato, cortes en preorden (el primero es el de cabeza), sobrantes y piezas. */
    static final class Sheet {
        /**
         * index points into the stock list and may be changed; usable is the stock area inside the
         * trims, and a new sheet starts with it as its only leaf.
         */
        int index; final Arc usable;
        final List<Cut> cuts = new ArrayList<>();
        final List<Arc> leaves = new ArrayList<>();
        final List<Placement> assignments = new ArrayList<>();
        Sheet(int index, Arc usable) { this.index = index; this.usable = usable; leaves.add(usable); }
    }

    /** Distribución completa con sus agregados (los recalcula refreshLayout). */
    static final class Layout {
        final List<Sheet> sheets = new ArrayList<>();
        final List<Demand> unplaced = new ArrayList<>();
        List<Demand> overflow;
        int placed, cutCount;
        /**
         * refreshLayout fills these; usedArea and sheetArea stay in the square units of the input,
         * while both remnant figures are divided by 1e6.
         */
        double usedArea, sheetArea, usableRemnantArea, largestUsableRemnant;

        /** Orden lexicográfico: piezas, área neta, área bruta, planchas, retazo recuperado, retazo mayor, cortes, longitud de corte. */
        boolean isBetterThan(Layout other, Options options) {
            // A null rival loses, so the first candidate always becomes the best.
            if (other == null) return true;
            if (placed != other.placed) return placed > other.placed;
            if (!approxEqual(usedArea, other.usedArea)) return usedArea > other.usedArea;
            if (!approxEqual(sheetArea, other.sheetArea)) return sheetArea < other.sheetArea;
            if (sheets.size() != other.sheets.size()) return sheets.size() < other.sheets.size();
            if (!approxEqual(usableRemnantArea, other.usableRemnantArea)) return usableRemnantArea > other.usableRemnantArea;
            if (!approxEqual(largestUsableRemnant, other.largestUsableRemnant)) return largestUsableRemnant > other.largestUsableRemnant;
            if (cutCount != other.cutCount) return cutCount < other.cutCount;
            // Cut length is the last tie-break, with EPS so that rounding noise does not count; a
            // full tie returns false and keeps the earlier layout.
            return cutLength(this) < cutLength(other) - EPS;
        }
    }

    /** Solución en curso de un motor con los datos de la solicitud. */
    static final class CuttingProblem {
        Layout layout;
        final List<Stock> stocks; final List<Demand> demands; final Options options;
        /**
         * buildInstance sets every tuning number, flag and array here to zero or false; the engine
         * result sits in layout, stocks, demands, options, startNanos and workers.
         */
        final long startNanos, tolerance, maxIterations;
        final int workers, threshold, bounds, limit, flags, budget, depth, repeats, gap, scale;
        final boolean weights, extra, flag;
        final int[] pieceCounts, stockCounts; final long[] lengths;
        CuttingProblem(Layout layout, List<Stock> stocks, List<Demand> demands, Options options, long startNanos,
                       long tolerance, long maxIterations, int workers, int threshold, int bounds, int limit, int flags,
                       int budget, int depth, int repeats, int gap, int scale, boolean weights, boolean extra, boolean flag,
                       int[] pieceCounts, int[] stockCounts, long[] lengths) {
            this.layout = layout; this.stocks = stocks; this.demands = demands; this.options = options;
            this.startNanos = startNanos; this.tolerance = tolerance; this.maxIterations = maxIterations;
            this.workers = workers; this.threshold = threshold; this.bounds = bounds; this.limit = limit; this.flags = flags;
            this.budget = budget; this.depth = depth; this.repeats = repeats; this.gap = gap; this.scale = scale;
            this.weights = weights; this.extra = extra; this.flag = flag;
            this.pieceCounts = pieceCounts; this.stockCounts = stockCounts; this.lengths = lengths;
        }
    }

    /**
     * Tolerance for every coordinate and size comparison in the geometry and validation code.
     */
    private static final double EPS = 1e-7;

    // --- lectura de la solicitud ---

    static Problem parseProblem(List<String> raw, BooleanSupplier cancelled) {
        Problem problem = new Problem();
        Map<String, String> a = problem.attributes;
        for (String line : raw) {
            checkCancelled(cancelled);
            // The limit -1 keeps empty trailing fields, so an empty piece id reaches the check and
            // is rejected.
            String[] p = line.split("\\|", -1);
            if (line.startsWith("STOCK|") && p.length >= 5) {
                // STOCK fields are id, width, length and count; the count is truncated, so 2.7
                // becomes 2.
                Stock stock = new Stock(p[1], number(p[2]), number(p[3]), (int) number(p[4]));
                if (stock.width <= 0 || stock.length <= 0 || stock.count < 1) throw new IllegalArgumentException("Formato inválido: " + p[1]);
                problem.stocks.add(stock);
            } else if (line.startsWith("P|") && p.length >= 6) {
                double width = number(p[1]), height = number(p[2]);
                // Piece fields are width, height, quantity, rotation flag and id; quantity is
                // expanded into that many demands sharing the id.
                int quantity = (int) number(p[3]);
                if (width <= 0 || height <= 0 || quantity < 1 || p[5].isEmpty()) throw new IllegalArgumentException("Pieza inválida: " + line);
                for (int i = 0; i < quantity; i++)
                    problem.demands.add(new Demand(problem.demands.size(), p[5], width, height, "1".equals(p[4])));
            } else if (line.indexOf('=') > 0) {
                // Any line with '=' after its first character becomes a trimmed key and value; a
                // repeated key keeps the last value.
                a.put(line.substring(0, line.indexOf('=')).trim(), line.substring(line.indexOf('=') + 1).trim());
            } else if (!line.trim().isEmpty()) throw new IllegalArgumentException("Línea no reconocida: " + line);
        }
        // A missing MODE counts as 2D.
        if (!"2D".equals(a.getOrDefault("MODE", "2D"))) throw new IllegalArgumentException("El motor Optron 2D no admite MODE=" + a.get("MODE"));
        if (problem.stocks.isEmpty() || problem.demands.isEmpty()) throw new IllegalArgumentException("La solicitud no tiene formatos o piezas");
        Options o = problem.options;
        o.bladeWidth = number(a.getOrDefault("SAW", "0"));
        o.minWaste = number(a.getOrDefault("WASTE_SIZE_MIN", "0"));
        o.marginLeft = number(a.getOrDefault("TRIM_LEFT", "0"));
        o.marginRight = number(a.getOrDefault("TRIM_RIGHT", "0"));
        o.marginTop = number(a.getOrDefault("TRIM_TOP", "0"));
        o.marginBottom = number(a.getOrDefault("TRIM_BOTTOM", "0"));
        o.remnants = "1".equals(a.get("REMNANT_ENABLE"));
        o.remnantWidth = number(a.getOrDefault("REMNANT_MIN_WIDTH", "0"));
        o.remnantLength = number(a.getOrDefault("REMNANT_MIN_LENGTH", "0"));
        o.remnantArea = number(a.getOrDefault("REMNANT_MIN_AREA_M2", "0"));
        o.minimizeRotations = "1".equals(a.get("ROTATION_MIN"));
        String direction = a.getOrDefault("CUT_DIRECTION", "AUTO");
        if (!List.of("AUTO", "SHORT", "LONG", "SHORT_PRODUCTIVE").contains(direction))
            throw new IllegalArgumentException("Dirección de primer corte inválida: " + direction);
        o.headCut = "SHORT_PRODUCTIVE".equals(direction);
        // SHORT_PRODUCTIVE is SHORT plus the rule that the first cut must have pieces on both
        // sides.
        o.direction = o.headCut ? "SHORT" : direction;
        if (a.containsKey("MAX_CUT_LEVEL")) o.maxCuts = (int) number(a.get("MAX_CUT_LEVEL"));
        o.sheetWidth = problem.stocks.get(0).width;
        o.sheetLength = problem.stocks.get(0).length;
        // Every format must keep a positive usable area after trims: a 1000-wide stock with left
        // and right trims of 500 is rejected.
        for (Stock stock : problem.stocks) {
            Arc usable = stockArc(stock, o);
            if (usable.width <= 0 || usable.height <= 0) throw new IllegalArgumentException("Márgenes exceden formato " + stock.id);
        }
        return problem;
    }

    private static double number(String text) {
        try {
            // Accepts only finite values of zero or more; negatives, NaN, infinities and text all
            // end in the same IllegalArgumentException.
            double value = Double.parseDouble(text.trim());
            if (Double.isFinite(value) && value >= 0) return value;
        } catch (NumberFormatException ignored) {
        }
        throw new IllegalArgumentException("Valor numérico inválido: " + text);
    }

    // --- motor base INTERCAMBIO ---

    /** Construcción guillotina multiarranque: cada intento usa otro orden de piezas y otras reglas de encaje y de corte. */
    static CuttingProblem buildInstance(List<String> raw, BooleanSupplier cancelled, int attempts, int workers,
                                        OptronProgressListener listener) {
        long start = System.nanoTime();
        if (attempts < 1 || workers < 1) throw new IllegalArgumentException("Intentos y trabajadores deben ser positivos");
        Problem problem = parseProblem(raw, cancelled);
        Options options = problem.options;
        // No more threads are started than there are attempts.
        int total = problem.demands.size(), threads = Math.min(workers, attempts), done = 0;
        Layout best = null;
        ExecutorService executor = new OptronExecutor(threads, listener);
        try {
            List<Future<Layout>> jobs = new ArrayList<>();
            for (int i = 0; i < attempts; i++) {
                int attempt = i;
                // Each attempt is deterministic in its index, so the same request and attempt
                // count give the same candidates.
                jobs.add(executor.submit(() -> construct(problem.demands, problem.stocks, options, attempt, cancelled)));
            }
            for (Future<Layout> job : jobs) {
                checkCancelled(cancelled);
                // Checked before awaiting each job: once the listener asks to stop and the best so
                // far is valid, the remaining jobs are cancelled.
                if (limitReached(listener, best, options)) { cancelAll(jobs); break; }
                Layout candidate = await(job);
                if (candidate.isBetterThan(best, options)) best = candidate;
                // Construction reports up to 90% of progress; later stages report 95% and 100%.
                reportProgress(listener, 0.9 * ++done / attempts, "Intercambio", best, total, options);
                if (listener != null) listener.attempts(done, attempts, "Intercambio", threads);
            }
        } finally {
            shutdownExecutor(executor);
        }
        // With a productive head cut, a layout that leaves pieces out raises an error instead of
        // being returned.
        if (options.headCut && !best.unplaced.isEmpty())
            throw new IllegalStateException("No se encontró una distribución completa con primer corte productivo; no se relajaron las restricciones");
        // The move to smaller formats is skipped when the search stopped early with a valid
        // layout.
        if (!limitReached(listener, best, options)) improve(best, problem.stocks, total, options, cancelled);
        reportProgress(listener, 0.95, "Concentración de retazos", best, total, options);
        return new CuttingProblem(best, problem.stocks, problem.demands, options, start, 0L, 0L, workers,
                0, 0, 0, 0, 0, 0, 0, 0, 0, false, false, false, new int[2], new int[2], new long[8]);
    }

    private static Layout construct(List<Demand> demands, List<Stock> stocks, Options options, int attempt, BooleanSupplier cancelled) {
        List<Demand> ordered = new ArrayList<>(demands);
        // The seed depends only on the attempt, so the random key noise is reproducible.
        Random random = new Random(7919L * attempt + 17);
        Map<Demand, Double> key = new HashMap<>();
        for (Demand d : ordered) {
            // attempt % 5 picks the key: area, longer side, width, height or width plus height;
            // from attempt 5 on, each key is scaled by a random factor in [1, 1.3).
            double value = attempt % 5 == 0 ? d.width * d.height : attempt % 5 == 1 ? Math.max(d.width, d.height)
                    : attempt % 5 == 2 ? d.width : attempt % 5 == 3 ? d.height : d.width + d.height;
            key.put(d, attempt < 5 ? value : value * (1 + 0.3 * random.nextDouble()));
        }
        ordered.sort((x, y) -> Double.compare(key.get(y), key.get(x)));
        // attempt also chooses the fit and split rules: attempt 4 uses semi-perimeter without
        // noise, fit 1 and split (4 + 1) % 3 = 2.
        return pack(ordered, stocks, options, attempt % 3, (attempt + attempt / 3) % 3, cancelled);
    }

    /** Llena plancha tras plancha; para cada plancha elige el formato disponible que mejor se aprovecha. */
    private static Layout pack(List<Demand> ordered, List<Stock> stocks, Options options, int fit, int split, BooleanSupplier cancelled) {
        Layout layout = new Layout();
        int[] used = new int[stocks.size()];
        List<Demand> remaining = packSheets(layout.sheets, ordered, used, stocks, options, fit, split, cancelled);
        // With a productive head cut, leftovers trigger repair on sheets from the last to the
        // first, until nothing remains or every sheet was tried.
        for (int s = layout.sheets.size() - 1; options.headCut && !remaining.isEmpty() && s >= 0; s--)
            remaining = repair(layout.sheets, s, remaining, used, stocks, options, fit, split, cancelled);
        layout.unplaced.addAll(remaining);
        refreshLayout(layout, stocks, options);
        return layout;
    }

    /**
     * Con primer corte productivo una pieza sola no llena una plancha: se rehace la plancha s junto con las piezas
     * que sobran, o se le quita una pieza para ellas. Devuelve lo que sigue sin colocar.
     */
    private static List<Demand> repair(List<Sheet> sheets, int s, List<Demand> remaining, int[] used, List<Stock> stocks,
                                       Options options, int fit, int split, BooleanSupplier cancelled) {
        // Option -1 repacks the whole sheet with the leftovers; option i keeps the sheet without
        // its i-th piece and repacks that piece with the leftovers.
        Sheet sheet = sheets.get(s);
        List<Demand> own = new ArrayList<>();
        for (Placement item : sheet.assignments) own.add(item.demand);
        for (int skip = -1; skip < own.size(); skip++) {
            // Counts are changed on a copy and copied back only when an option places everything.
            int[] trial = used.clone();
            List<Sheet> added = new ArrayList<>();
            List<Demand> pool = new ArrayList<>(remaining), keep = new ArrayList<>(own);
            if (skip < 0) {
                // Dropping the whole sheet frees its format slot for the repack.
                trial[sheet.index]--;
                pool.addAll(keep);
            } else {
                pool.add(keep.remove(skip));
                // The rebuilt sheet reuses the slot already counted in used, so trial is not
                // incremented for it; the option is skipped unless it takes every kept piece.
                Sheet kept = fillSheet(sheet.index, stocks.get(sheet.index), keep, options, fit, split, cancelled);
                if (kept == null || !keep.isEmpty()) continue;
                added.add(kept);
            }
            // The pool is packed largest area first.
            pool.sort((a, b) -> Double.compare(b.width * b.height, a.width * a.height));
            if (!packSheets(added, pool, trial, stocks, options, fit, split, cancelled).isEmpty()) continue;
            // Sheet s is replaced by all sheets the successful option built, in place, so later
            // indexes shift when more than one is added.
            sheets.remove(s);
            sheets.addAll(s, added);
            System.arraycopy(trial, 0, used, 0, used.length);
            return new ArrayList<>();
        }
        return remaining;
    }

    private static List<Demand> packSheets(List<Sheet> sheets, List<Demand> pending, int[] used, List<Stock> stocks,
                                           Options options, int fit, int split, BooleanSupplier cancelled) {
        // Each round builds one trial sheet per format that still has stock and keeps the best
        // according to betterSheet.
        List<Demand> remaining = new ArrayList<>(pending);
        while (!remaining.isEmpty()) {
            Sheet chosen = null;
            List<Demand> chosenRest = null;
            for (int s = 0; s < stocks.size(); s++) {
                if (used[s] >= stocks.get(s).count) continue;
                List<Demand> rest = new ArrayList<>(remaining);
                Sheet sheet = fillSheet(s, stocks.get(s), rest, options, fit, split, cancelled);
                if (sheet != null && (chosen == null || betterSheet(sheet, rest, chosen, chosenRest, stocks))) {
                    chosen = sheet;
                    chosenRest = rest;
                }
            }
            // fillSheet returns null when it places nothing, so each added sheet holds at least
            // one piece and the loop ends.
            if (chosen == null) break;
            used[chosen.index]++;
            sheets.add(chosen);
            remaining = chosenRest;
        }
        return remaining;
    }

    private static boolean betterSheet(Sheet a, List<Demand> restA, Sheet b, List<Demand> restB, List<Stock> stocks) {
        // When both trial sheets place every remaining piece, the smaller stock wins. Otherwise
        // the higher ratio of piece area to stock area wins, and a near tie goes to fewer
        // leftovers: 1.5e6 on 2e6 (0.75) loses to 0.8e6 on 1e6 (0.8).
        double areaA = stocks.get(a.index).width * stocks.get(a.index).length, areaB = stocks.get(b.index).width * stocks.get(b.index).length;
        if (restA.isEmpty() && restB.isEmpty()) return areaA < areaB;
        double ratioA = pieceArea(a) / areaA, ratioB = pieceArea(b) / areaB;
        return approxEqual(ratioA, ratioB) ? restA.size() < restB.size() : ratioA > ratioB;
    }

    private static double pieceArea(Sheet sheet) {
        double area = 0;
        for (Placement item : sheet.assignments) area += item.arc.area();
        return area;
    }

    /** Nodo del árbol guillotina que se construye: corte con dos hijos, pieza o sobrante libre. */
    private static final class Node {
        /**
         * side is 0 at the root, 1 for everything before the first cut and 2 for everything after
         * it; fillSheet uses it to put pieces on both sides of the head cut.
         */
        final Arc rect; final int side;
        Cut cut; Node first, second; Placement piece;
        Node(Arc rect, int side) { this.rect = rect; this.side = side; }

        /**
         * The first child ends at the cut and the second starts one kerf later: width 1000,
         * vertical at 400 and kerf 4 give 0..400 and 404..1000.
         */
        void split(boolean vertical, double at, double kerf) {
            Arc r = rect;
            cut = vertical ? new Cut(at, r.y, at, r.y + r.height) : new Cut(r.x, at, r.x + r.width, at);
            first = new Node(vertical ? new Arc(r.x, r.y, at - r.x, r.height, r.depth + 1)
                    : new Arc(r.x, r.y, r.width, at - r.y, r.depth + 1), side == 0 ? 1 : side);
            second = new Node(vertical ? new Arc(at + kerf, r.y, r.x + r.width - at - kerf, r.height, r.depth + 1)
                    : new Arc(r.x, at + kerf, r.width, r.y + r.height - at - kerf, r.depth + 1), side == 0 ? 2 : side);
        }

        /**
         * Emits the node's cut, then the first subtree, then the second: the same preorder replay
         * consumes. Leaves without a piece become free rectangles.
         */
        void collect(Sheet target) {
            if (cut != null) { target.cuts.add(cut); first.collect(target); second.collect(target); }
            else if (piece != null) target.assignments.add(piece);
            else target.leaves.add(rect);
        }
    }

    private static boolean requiredVertical(Arc usable, Options options) {
        // SHORT makes the first cut run along the shorter side: a usable area 2800 wide and 2070
        // high gets a vertical cut 2070 long; LONG does the opposite.
        return "SHORT".equals(options.direction) ? usable.height <= usable.width : usable.height > usable.width;
    }

    /** Comprueba nivel, sentido del primer corte y desperdicio mínimo de colocar w×h en la esquina del nodo libre. */
    private static boolean canSplit(Arc f, double w, double h, boolean vertical, Options o) {
        // A leftover counts as needing a cut only when it is wider than the kerf; a slimmer one
        // stays inside the piece's leaf.
        double k = o.bladeWidth, dw = f.width - w, dh = f.height - h;
        boolean cw = dw > k + EPS, ch = dh > k + EPS;
        int cuts = (cw ? 1 : 0) + (ch ? 1 : 0);
        // With fewer than two cuts, the orientation must match the one cut that exists. When no
        // cut is needed, only the vertical variant is accepted, so that placement is counted once.
        if (cuts < 2 && vertical != cw) return cuts == 0 && vertical;
        // The long sum keeps depth plus cuts from overflowing when maxCuts is Integer.MAX_VALUE.
        if ((long) f.depth + cuts > o.maxCuts) return false;
        // At depth 0 the first cut must follow the requested direction unless it is AUTO.
        if (f.depth == 0 && !"AUTO".equals(o.direction) && vertical != requiredVertical(f, o)) return false;
        double m = o.minWaste - EPS;
        // Each offcut after the kerf must reach minWaste in both sides. The side strip spans the
        // full free height when it is cut first, and only the piece height otherwise: minWaste 50,
        // kerf 4 and a 950 piece in width 1000 leave 46, so it is rejected.
        if (cw && (dw - k < m || (vertical || !ch ? f.height : h) < m)) return false;
        return !ch || dh - k >= m && (!vertical || !cw ? f.width : w) >= m;
    }

    /** Coloca las piezas de rest (en su orden) en una plancha nueva y las quita de rest; null si la plancha no sirve. */
    private static Sheet fillSheet(int stockIndex, Stock stock, List<Demand> rest, Options o, int fit, int split, BooleanSupplier cancelled) {
        Arc usable = stockArc(stock, o);
        Node root = new Node(usable, 0);
        List<Node> free = new ArrayList<>();
        free.add(root);
        // Becomes true once a piece lands after the head cut.
        boolean secondSide = false;
        for (int i = 0; i < rest.size(); i++) {
            checkCancelled(cancelled);
            Demand d = rest.get(i);
            Node bestNode = null;
            double bestScore = 0, bestW = 0, bestH = 0;
            boolean bestVertical = false;
            for (Node node : free) {
                Arc f = node.rect;
                // A second orientation is tried only for rotatable pieces that are not square.
                for (int r = 0; r < (d.rotatable && !approxEqual(d.width, d.height) ? 2 : 1); r++) {
                    double w = r == 0 ? d.width : d.height, h = r == 0 ? d.height : d.width;
                    if (w > f.width + EPS || h > f.height + EPS) continue;
                    double dw = f.width - w, dh = f.height - h;
                    // split 0 cuts first across the larger leftover, split 1 does the reverse, and
                    // split 2 always tries vertical first.
                    boolean prefer = split == 0 ? dw * f.height >= dh * f.width : split == 1 ? dw * f.height < dh * f.width : true;
                    // fit 0 minimises leftover area, fit 1 the shorter leftover side with the
                    // longer side as a tie-break, and fit 2 takes the top-most, then left-most
                    // node.
                    double score = fit == 0 ? f.area() - w * h : fit == 1 ? Math.min(dw, dh) + 1e-6 * Math.max(dw, dh) : f.y * 1e7 + f.x;
                    // Until a piece sits after the head cut, nodes on that side get a huge bonus,
                    // so the next piece that fits there goes there.
                    if (o.headCut && !secondSide && node.side == 2) score -= 1e18;
                    for (int v = 0; v < 2; v++) {
                        boolean vertical = (v == 0) == prefer;
                        // Only a strictly lower score replaces the choice, so on ties the earlier
                        // node, orientation and preferred cut win.
                        if (!canSplit(f, w, h, vertical, o) || bestNode != null && score >= bestScore) continue;
                        bestNode = node; bestScore = score; bestW = w; bestH = h; bestVertical = vertical;
                    }
                }
            }
            // A piece that fits nowhere stays in rest for the next sheet.
            if (bestNode == null) continue;
            place(bestNode, d, bestW, bestH, bestVertical, free, o);
            secondSide |= bestNode.side == 2;
            // Placed demands leave rest, and i steps back so the next demand is not skipped.
            rest.remove(i--);
        }
        // No sheet comes back when nothing was placed, or when a productive head cut is required
        // and no piece lies past it.
        if (root.cut == null && root.piece == null || o.headCut && !secondSide) return null;
        Sheet sheet = new Sheet(stockIndex, usable);
        // collect re-adds every free leaf, including the whole area if it stayed untouched.
        sheet.leaves.clear();
        root.collect(sheet);
        return sheet;
    }

    private static void place(Node node, Demand d, double w, double h, boolean vertical, List<Node> free, Options o) {
        Arc f = node.rect;
        double k = o.bladeWidth;
        boolean cw = f.width - w > k + EPS, ch = f.height - h > k + EPS;
        free.remove(node);
        Node target = node;
        // Two cuts: the first separates the piece's column or row, and the second cuts that part
        // across. For a 300×200 piece in 1000×600 with vertical first, the cuts are x = 300 and
        // then y = 200.
        if (cw && ch) {
            node.split(vertical, vertical ? f.x + w : f.y + h, k);
            node.first.split(!vertical, vertical ? f.y + h : f.x + w, k);
            target = node.first.first;
            free.add(node.first.second);
            free.add(node.second);
        } else if (cw || ch) {
            node.split(cw, cw ? f.x + w : f.y + h, k);
            target = node.first;
            free.add(node.second);
        }
        // rotated is derived from the occupied size; square rotatable pieces are only tried
        // unrotated, so they never count as rotated.
        target.piece = new Placement(d, new Arc(f.x, f.y, w, h, target.rect.depth), !approxEqual(w, d.width) || !approxEqual(h, d.height));
    }

    // --- salida ---

    /** Líneas de resultado del motor, tras validar de nuevo la distribución. */
    static List<String> render(CuttingProblem problem, BooleanSupplier cancelled, OptronProgressListener listener,
                               String version, String engine, String display, List<String> extra) {
        Layout layout = problem.layout;
        Options o = problem.options;
        // An invalid layout throws here, before any line is written.
        validateLayout(layout, problem.stocks, problem.demands.size(), o, cancelled);
        refreshLayout(layout, problem.stocks, o);
        int violations = 0, part = 0, remnant = 0, recovered = 0, cuts = 0;
        double recoveredArea = 0;
        // Sheets whose head cut is not productive are counted only when that rule was requested.
        for (Sheet sheet : layout.sheets) if (o.headCut && !fitsRules(sheet, o)) violations++;
        List<String> out = new ArrayList<>(List.of("STATUS|OK", "MODE|2D",
                "MESSAGE|Optron " + display + ": " + layout.placed + " de " + problem.demands.size() + " piezas en "
                        + layout.sheets.size() + " planchas",
                "OPTRON_VERSION|" + version, "OPTRON_ENGINE|" + engine, "REQUESTED|" + problem.demands.size(),
                "PLACED|" + layout.placed, "USED|" + layout.sheets.size(),
                "TIME|" + (System.nanoTime() - problem.startNanos) / 1e9,
                "STOCK_W|" + o.sheetWidth, "STOCK_H|" + o.sheetLength, "SAW|" + o.bladeWidth));
        List<String> status = new ArrayList<>();
        Set<String> patterns = new HashSet<>();
        for (int i = 0; i < layout.sheets.size(); i++) {
            checkCancelled(cancelled);
            Sheet sheet = layout.sheets.get(i);
            Stock stock = problem.stocks.get(sheet.index);
            out.add("STOCK_INFO|" + i + "|" + stock.width + "|" + stock.length + "|" + stock.id + "|0");
            // The pattern key is the format index plus each piece's size and position, so
            // identical sheets add one to LAYOUTS.
            StringBuilder pattern = new StringBuilder(sheet.index + ":");
            for (Placement item : sheet.assignments) {
                out.add("PART2D|" + part++ + "|" + i + "|" + item.demand.width + "|" + item.demand.height + "|" + item.arc.x
                        + "|" + item.arc.y + "|" + (item.rotated ? 1 : 0) + "|" + item.demand.id + "|" + (item.demand.rotatable ? 1 : 0));
                pattern.append(item.arc.width).append('x').append(item.arc.height).append('@').append(item.arc.x).append(',').append(item.arc.y).append(';');
            }
            patterns.add(pattern.toString());
            // Cut numbers run from 1 across all sheets, not per sheet.
            for (Cut cut : sheet.cuts) out.add("CUT|" + ++cuts + "|" + i + "|" + cut.x1 + "|" + cut.y1 + "|" + cut.x2 + "|" + cut.y2);
            // Each row is a margin size followed by the trim line's end points; only positive
            // margins are written.
            double[][] trims = {{o.marginLeft, o.marginLeft, 0, o.marginLeft, stock.length},
                    {o.marginRight, stock.width - o.marginRight, 0, stock.width - o.marginRight, stock.length},
                    {o.marginTop, 0, o.marginTop, stock.width, o.marginTop},
                    {o.marginBottom, 0, stock.length - o.marginBottom, stock.width, stock.length - o.marginBottom}};
            int trim = 0;
            for (double[] t : trims) if (t[0] > 0) out.add("TRIM|" + i + "|" + ++trim + "|" + t[1] + "|" + t[2] + "|" + t[3] + "|" + t[4]);
            List<Arc> free = new ArrayList<>();
            // Remnants are recomputed from the cuts, not taken from sheet.leaves; validation
            // already passed, so the walk has no error.
            checkSheet(sheet, stockArc(stock, o), o, free);
            for (Arc leaf : free) {
                boolean usable = isUsable(leaf, o);
                out.add("REMNANT|" + remnant + "|" + i + "|" + leaf.width + "|" + leaf.height + "|" + leaf.x + "|" + leaf.y);
                // Remnant statuses are held back and written after all missing pieces.
                status.add("REMNANT_STATUS|" + remnant++ + "|" + (usable ? 1 : 0));
                if (usable) { recovered++; recoveredArea += leaf.area(); }
            }
        }
        for (Demand d : layout.unplaced) out.add("PART_MISSING|" + d.id + "|" + d.width + "|" + d.height);
        out.addAll(status);
        // The recoverable area is divided by 1e6, matching the m² used by the remnant minimum.
        Collections.addAll(out, "REMNANTS_COUNT|" + remnant, "REMNANTS_RECUPERABLES|" + recovered,
                "REMNANTS_RECUPERABLES_M2|" + recoveredArea / 1e6, "CUTS_COUNT|" + cuts, "LAYOUTS|" + patterns.size(),
                "OPTRON_GUILLOTINE_VALIDATED|1", "OPTRON_HEAD_VIOLATIONS|" + violations);
        out.addAll(extra);
        reportProgress(listener, 1.0, "Resultado", layout, problem.demands.size(), o);
        return out;
    }

    // --- hilos, cancelación y progreso ---

    static void checkCancelled(BooleanSupplier cancelled) {
        // A null supplier is allowed, and an interrupted thread counts as cancelled.
        if (Thread.currentThread().isInterrupted() || cancelled != null && cancelled.getAsBoolean())
            throw new CancellationException();
    }

    /**
     * Interruption restores the thread flag before becoming a cancellation; runtime errors from a
     * job are rethrown unchanged.
     */
    static <T> T await(Future<T> future) {
        try {
            return future.get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new CancellationException();
        } catch (ExecutionException e) {
            if (e.getCause() instanceof RuntimeException) throw (RuntimeException) e.getCause();
            throw new IllegalStateException(e.getCause());
        }
    }

    static void cancelAll(List<? extends Future<?>> futures) {
        for (Future<?> f : futures) f.cancel(true);
    }

    static void shutdownExecutor(ExecutorService executor) {
        executor.shutdownNow();
    }

    /** "Usar mejor resultado": detiene la búsqueda cuando ya hay una distribución válida. */
    static boolean limitReached(OptronProgressListener listener, Layout layout, Options options) {
        // A layout is valid only when it is complete and every sheet passes the direction,
        // head-cut and geometry checks.
        return listener != null && listener.stopAfterBest() && layout != null && isLayoutValid(layout, options);
    }

    static void reportProgress(OptronProgressListener listener, double fraction, String stage, Layout layout,
                               int total, Options options) {
        if (listener == null) return;
        if (layout == null) { listener.update(fraction, stage, 0, total, 0, 0, 0, false); return; }
        // The percentage is used area over sheet area; with no sheets it is 0.
        listener.update(fraction, stage, layout.placed, total, layout.sheets.size(),
                layout.sheetArea <= 0 ? 0 : 100 * layout.usedArea / layout.sheetArea, layout.cutCount, isLayoutValid(layout, options));
    }

    static boolean approxEqual(double a, double b) {
        return Math.abs(a - b) <= EPS;
    }

    // --- geometría y validación ---

    static Arc stockArc(Stock stock, Options options) {
        // The usable rectangle starts at the left and top trims; its y grows from the top edge,
        // and its depth is 0.
        return new Arc(options.marginLeft, options.marginTop, stock.width - options.marginLeft - options.marginRight,
                stock.length - options.marginTop - options.marginBottom, 0);
    }

    /** Sobrante recuperable según REMNANT_ENABLE y sus mínimos (en cualquier orientación; área 0 no filtra). */
    static boolean isUsable(Arc arc, Options o) {
        double small = Math.min(arc.width, arc.height), large = Math.max(arc.width, arc.height);
        // Remnant sides are matched without regard to orientation: with minimums 300 and 600, a
        // 700×350 leaf passes. The area limit is in m², so the leaf area is divided by 1e6.
        return o.remnants && small > 0 && small + EPS >= Math.min(o.remnantWidth, o.remnantLength)
                && large + EPS >= Math.max(o.remnantWidth, o.remnantLength) && arc.area() / 1e6 + EPS >= o.remnantArea;
    }

    static boolean covers(Arc a, Arc b) {
        // Equality within EPS in position and size, not containment.
        return approxEqual(a.x, b.x) && approxEqual(a.y, b.y) && approxEqual(a.width, b.width) && approxEqual(a.height, b.height);
    }

    private static boolean directionOk(Sheet sheet, Options o) {
        return "AUTO".equals(o.direction) || sheet.cuts.isEmpty()
                || approxEqual(sheet.cuts.get(0).x1, sheet.cuts.get(0).x2) == requiredVertical(sheet.usable, o);
    }

    /** Primer corte en el sentido pedido y productivo: de borde a borde del área útil con piezas a ambos lados. */
    static boolean fitsRules(Sheet sheet, Options o) {
        if (sheet.cuts.isEmpty() || !directionOk(sheet, o)) return false;
        Cut head = sheet.cuts.get(0);
        Arc u = sheet.usable;
        boolean vertical = approxEqual(head.x1, head.x2);
        // The head cut must run across the whole usable area, and at least one piece must end
        // before it and one start after it plus the kerf.
        if (vertical ? !approxEqual(Math.abs(head.y2 - head.y1), u.height) : !approxEqual(Math.abs(head.x2 - head.x1), u.width)) return false;
        double at = vertical ? head.x1 : head.y1;
        boolean before = false, after = false;
        for (Placement item : sheet.assignments) {
            double s = vertical ? item.arc.x : item.arc.y, e = s + (vertical ? item.arc.width : item.arc.height);
            before |= e <= at + EPS;
            after |= s >= at + o.bladeWidth - EPS;
        }
        return before && after;
    }

    private static boolean rulesOk(Sheet sheet, Options o) {
        return o.headCut ? fitsRules(sheet, o) : directionOk(sheet, o);
    }

    /** Distribución completa que cumple todas las reglas. */
    static boolean isLayoutValid(Layout layout, Options options) {
        if (!layout.unplaced.isEmpty()) return false;
        for (Sheet sheet : layout.sheets)
            if (!rulesOk(sheet, options) || checkSheet(sheet, sheet.usable, options, new ArrayList<>()) != null) return false;
        return true;
    }

    /** Lanza IllegalStateException si una plancha rompe una regla, si se excede un formato o si las piezas no cuadran. */
    static void validateLayout(Layout layout, List<Stock> stocks, int demandCount, Options options, BooleanSupplier cancelled) {
        int[] used = new int[stocks.size()];
        Set<Integer> seen = new HashSet<>();
        String error = null;
        for (Sheet sheet : layout.sheets) {
            checkCancelled(cancelled);
            // Stops at the first sheet that breaks a rule. A demand index seen twice, across
            // sheets or in the unplaced list, is also an error.
            if (sheet.index < 0 || sheet.index >= stocks.size()) error = "formato inexistente";
            else if (++used[sheet.index] > stocks.get(sheet.index).count) error = "se excede la cantidad del formato " + stocks.get(sheet.index).id;
            else if (!directionOk(sheet, options)) error = "sentido del primer corte";
            else error = checkSheet(sheet, stockArc(stocks.get(sheet.index), options), options, new ArrayList<>());
            for (Placement item : sheet.assignments) if (!seen.add(item.demand.index)) error = "pieza repetida";
            if (error != null) break;
        }
        for (Demand d : layout.unplaced) if (!seen.add(d.index)) error = "pieza repetida";
        // Placed plus unplaced must account for each demand exactly once.
        if (error == null && seen.size() != demandCount) error = "faltan o sobran piezas";
        if (error != null) throw new IllegalStateException("Distribución inválida: " + error);
    }

    /** Recorre los cortes en preorden sobre el área útil; devuelve la regla rota o null y deja los sobrantes en free. */
    private static String checkSheet(Sheet sheet, Arc usable, Options o, List<Arc> free) {
        for (Placement item : sheet.assignments) {
            Demand d = item.demand;
            // Each placement must have the demand's size, swapped only when rotation is allowed.
            if (item.rotated && !d.rotatable) return "pieza girada sin permiso";
            if (!approxEqual(item.arc.width, item.rotated ? d.height : d.width) || !approxEqual(item.arc.height, item.rotated ? d.width : d.height))
                return "medidas de pieza";
        }
        int[] next = {0};
        String error = replay(usable, sheet.assignments, sheet.cuts, next, o, free);
        // The walk must consume every cut; unused cuts mean the list does not form one tree over
        // the usable area.
        return error == null && next[0] != sheet.cuts.size() ? "cortes fuera del árbol guillotina" : error;
    }

    private static String replay(Arc rect, List<Placement> items, List<Cut> cuts, int[] next, Options o, List<Arc> free) {
        // next is the shared cursor into the preorder list; the recursion advances it as it
        // consumes cuts.
        Cut cut = next[0] < cuts.size() ? cuts.get(next[0]) : null;
        boolean vertical = cut != null && approxEqual(cut.x1, cut.x2);
        // The next cut belongs to this rectangle only if it lies strictly inside and runs edge to
        // edge; otherwise it is left for a later sibling and this rectangle is a leaf.
        boolean spans = cut != null && (vertical
                ? cut.x1 > rect.x + EPS && cut.x1 < rect.x + rect.width - EPS && approxEqual(Math.min(cut.y1, cut.y2), rect.y)
                  && approxEqual(Math.max(cut.y1, cut.y2), rect.y + rect.height)
                : approxEqual(cut.y1, cut.y2) && cut.y1 > rect.y + EPS && cut.y1 < rect.y + rect.height - EPS
                  && approxEqual(Math.min(cut.x1, cut.x2), rect.x) && approxEqual(Math.max(cut.x1, cut.x2), rect.x + rect.width));
        if (!spans) {
            if (items.isEmpty()) {
                // A zero-size empty leaf is ignored; any other empty leaf must reach minWaste on
                // both sides and is reported as a remnant.
                if (rect.width <= EPS || rect.height <= EPS) return null;
                if (rect.width + EPS < o.minWaste || rect.height + EPS < o.minWaste) return "sobrante menor que el desperdicio mínimo";
                free.add(rect);
                return null;
            }
            if (items.size() > 1) return "piezas sin separar por cortes";
            return fitsLeaf(rect, items.get(0).arc, o) ? null : "pieza fuera de su rectángulo o sin cortar a medida";
        }
        // depth is checked before the cut is consumed, so a cut at maxCuts depth is an error.
        if (rect.depth >= o.maxCuts) return "nivel de corte excedido";
        next[0]++;
        double k = o.bladeWidth, at = vertical ? cut.x1 : cut.y1, end = vertical ? rect.x + rect.width : rect.y + rect.height;
        if (at + k > end + EPS) return "corte sin espacio para la sierra";
        List<Placement> first = new ArrayList<>(), second = new ArrayList<>();
        for (Placement item : items) {
            double s = vertical ? item.arc.x : item.arc.y, e = s + (vertical ? item.arc.width : item.arc.height);
            // Pieces are split by the cut: they must end before it or start one kerf after it.
            // With a cut at 400 and kerf 4, a piece from 402 to 412 crosses it.
            if (e <= at + EPS) first.add(item);
            else if (s >= at + k - EPS) second.add(item);
            else return "corte que atraviesa una pieza";
        }
        String error = replay(vertical ? new Arc(rect.x, rect.y, at - rect.x, rect.height, rect.depth + 1)
                : new Arc(rect.x, rect.y, rect.width, at - rect.y, rect.depth + 1), first, cuts, next, o, free);
        return error != null ? error : replay(vertical ? new Arc(at + k, rect.y, end - at - k, rect.height, rect.depth + 1)
                : new Arc(rect.x, at + k, rect.width, end - at - k, rect.depth + 1), second, cuts, next, o, free);
    }

    /** La pieza queda dentro del rectángulo y lo que sobra en cada lado no pasa del ancho de sierra. */
    private static boolean fitsLeaf(Arc rect, Arc p, Options o) {
        // A leaf may exceed its piece by at most the kerf on each side, so every larger leftover
        // needs its own cut.
        return p.x >= rect.x - EPS && p.y >= rect.y - EPS && p.x + p.width <= rect.x + rect.width + EPS
                && p.y + p.height <= rect.y + rect.height + EPS
                && rect.width - p.width <= o.bladeWidth + EPS && rect.height - p.height <= o.bladeWidth + EPS;
    }

    static Sheet copySheet(Sheet sheet, Stock stock, Options options) {
        // The lists are new, but they hold the same Cut, Arc and Placement objects, whose fields
        // are final.
        Sheet copy = new Sheet(sheet.index, stockArc(stock, options));
        copy.leaves.clear();
        copy.leaves.addAll(sheet.leaves);
        copy.cuts.addAll(sheet.cuts);
        copy.assignments.addAll(sheet.assignments);
        return copy;
    }

    /** Valida la plancha sobre su área útil y recalcula sus sobrantes; IllegalStateException si rompe una regla. */
    static void updateSheet(Sheet sheet, Arc usable, Options options, BooleanSupplier cancelled) {
        checkCancelled(cancelled);
        List<Arc> free = new ArrayList<>();
        // Direction is checked first; only a passing sheet gets its leaves replaced by the
        // remnants that checkSheet found.
        String error = directionOk(sheet, options) ? checkSheet(sheet, usable, options, free) : "sentido del primer corte";
        if (error != null) throw new IllegalStateException("Plancha inválida: " + error);
        sheet.leaves.clear();
        sheet.leaves.addAll(free);
    }

    /** Rehace cortes y sobrantes de target para las piezas fijas; strict exige primer corte productivo. */
    static boolean buildSheet(Arc usable, List<Placement> items, Options options, Sheet target, boolean strict, int[] budget,
                              BooleanSupplier cancelled) {
        List<Cut> cuts = new ArrayList<>();
        List<Arc> free = new ArrayList<>();
        // budget is a shared counter that every tree node spends; target is changed only when a
        // full tree is found.
        if (!rebuild(usable, items, options, strict, true, cuts, free, budget, cancelled)) return false;
        target.cuts.clear();
        target.cuts.addAll(cuts);
        target.leaves.clear();
        target.leaves.addAll(free);
        return true;
    }

    private static boolean rebuild(Arc rect, List<Placement> items, Options o, boolean strict, boolean top, List<Cut> cuts,
                                   List<Arc> free, int[] budget, BooleanSupplier cancelled) {
        checkCancelled(cancelled);
        if (items.isEmpty()) {
            if (rect.width <= EPS || rect.height <= EPS) return true;
            if (rect.width + EPS < o.minWaste || rect.height + EPS < o.minWaste) return false;
            free.add(rect);
            return true;
        }
        // Below the top, a single piece that fits its rectangle needs no cut; at the top, cuts are
        // tried first.
        if (items.size() == 1 && !top && fitsLeaf(rect, items.get(0).arc, o)) return true;
        // A node past maxCuts depth or past the budget fails, which undoes this branch in the
        // caller.
        if (rect.depth >= o.maxCuts || --budget[0] < 0) return false;
        double k = o.bladeWidth;
        for (int v = 0; v < 2; v++) {
            boolean vertical = v == 0;
            // Only the top cut is held to the requested direction.
            if (top && !"AUTO".equals(o.direction) && vertical != requiredVertical(rect, o)) continue;
            double start = vertical ? rect.x : rect.y, end = start + (vertical ? rect.width : rect.height);
            TreeSet<Double> positions = new TreeSet<>();
            for (Placement item : items) {
                double s = vertical ? item.arc.x : item.arc.y;
                // Candidate cuts lie at each piece's far edge and one kerf before its start, in
                // ascending order.
                positions.add(s + (vertical ? item.arc.width : item.arc.height));
                positions.add(s - k);
            }
            for (double at : positions) {
                if (at <= start + EPS || at >= end - EPS || at + k > end + EPS) continue;
                List<Placement> first = new ArrayList<>(), second = new ArrayList<>();
                boolean possible = true;
                for (Placement item : items) {
                    double s = vertical ? item.arc.x : item.arc.y, e = s + (vertical ? item.arc.width : item.arc.height);
                    if (e <= at + EPS) first.add(item);
                    else if (s >= at + k - EPS) second.add(item);
                    else possible = false;
                }
                // A strict top cut must have pieces on both sides.
                if (!possible || top && strict && (first.isEmpty() || second.isEmpty())) continue;
                int cutMark = cuts.size(), freeMark = free.size();
                cuts.add(vertical ? new Cut(at, rect.y, at, rect.y + rect.height) : new Cut(rect.x, at, rect.x + rect.width, at));
                if (rebuild(vertical ? new Arc(rect.x, rect.y, at - rect.x, rect.height, rect.depth + 1)
                        : new Arc(rect.x, rect.y, rect.width, at - rect.y, rect.depth + 1), first, o, strict, false, cuts, free, budget, cancelled)
                        && rebuild(vertical ? new Arc(at + k, rect.y, end - at - k, rect.height, rect.depth + 1)
                        : new Arc(rect.x, at + k, rect.width, end - at - k, rect.depth + 1), second, o, strict, false, cuts, free, budget, cancelled))
                    return true;
                // A failed candidate removes the cuts and remnants its subtrees added before the
                // next position is tried.
                cuts.subList(cutMark, cuts.size()).clear();
                free.subList(freeMark, free.size()).clear();
                if (budget[0] < 0) return false;
            }
        }
        // With no separating cut, a lone piece may still fill the whole rectangle, except when
        // strict.
        return items.size() == 1 && !strict && fitsLeaf(rect, items.get(0).arc, o);
    }

    /** Área de los sobrantes recuperables de la plancha. */
    static double usableRemnantArea(Sheet sheet, Options options) {
        double area = 0;
        // Kept in the square units of the input; refreshLayout converts it to m².
        for (Arc leaf : sheet.leaves) if (isUsable(leaf, options)) area += leaf.area();
        return area;
    }

    /** Área del mayor sobrante recuperable de la plancha. */
    static double largestUsableRemnant(Sheet sheet, Options options) {
        double area = 0;
        for (Arc leaf : sheet.leaves) if (isUsable(leaf, options)) area = Math.max(area, leaf.area());
        return area;
    }

    /** Longitud de corte de la plancha. */
    static double sheetCost(Sheet sheet) {
        double length = 0;
        // Cuts are axis-aligned, so summing both coordinate differences gives each cut's length.
        for (Cut cut : sheet.cuts) length += Math.abs(cut.x2 - cut.x1) + Math.abs(cut.y2 - cut.y1);
        return length;
    }

    private static double cutLength(Layout layout) {
        double total = 0;
        for (Sheet sheet : layout.sheets) total += sheetCost(sheet);
        return total;
    }

    /** Recalcula los agregados de la distribución; retazos en m². */
    static void refreshLayout(Layout layout, List<Stock> stocks, Options options) {
        layout.placed = layout.cutCount = 0;
        layout.usedArea = layout.sheetArea = layout.usableRemnantArea = layout.largestUsableRemnant = 0;
        for (Sheet sheet : layout.sheets) {
            Stock stock = stocks.get(sheet.index);
            layout.placed += sheet.assignments.size();
            layout.cutCount += sheet.cuts.size();
            layout.usedArea += pieceArea(sheet);
            layout.sheetArea += stock.width * stock.length;
            // Remnant figures are divided by 1e6 here, unlike usedArea and sheetArea.
            layout.usableRemnantArea += usableRemnantArea(sheet, options) / 1e6;
            layout.largestUsableRemnant = Math.max(layout.largestUsableRemnant, largestUsableRemnant(sheet, options) / 1e6);
        }
    }

    /** Concentración: pasa cada plancha a un formato disponible más chico si todas sus piezas caben en él. */
    static void improve(Layout layout, List<Stock> stocks, int demandCount, Options options, BooleanSupplier cancelled) {
        int[] used = new int[stocks.size()];
        for (Sheet sheet : layout.sheets) used[sheet.index]++;
        for (int i = 0; i < layout.sheets.size(); i++) {
            Sheet sheet = layout.sheets.get(i);
            List<Demand> pieces = new ArrayList<>();
            for (Placement item : sheet.assignments) pieces.add(item.demand);
            for (int s = 0; s < stocks.size(); s++) {
                Stock current = stocks.get(sheet.index), other = stocks.get(s);
                // Only formats with stock left and strictly smaller area are tried.
                if (used[s] >= other.count || other.width * other.length >= current.width * current.length) continue;
                // All nine fit and split combinations are tried; the first that places every piece
                // of the sheet wins.
                for (int rule = 0; rule < 9; rule++) {
                    List<Demand> rest = new ArrayList<>(pieces);
                    Sheet moved = fillSheet(s, other, rest, options, rule % 3, rule / 3, cancelled);
                    if (moved == null || !rest.isEmpty()) continue;
                    used[sheet.index]--;
                    used[s]++;
                    layout.sheets.set(i, moved);
                    // The sheet is replaced, so later formats are compared with the new, smaller
                    // one.
                    sheet = moved;
                    break;
                }
            }
        }
        refreshLayout(layout, stocks, options);
    }

    // --- construcción guillotina para los demás motores ---

    /** Respeta el orden dado; mode elige la regla de encaje y la de corte. */
    static Layout packPieces(List<Demand> demands, List<Stock> stocks, Options options, int mode, BooleanSupplier cancelled) {
        // mode 7 gives fit 1 and split 2.
        return pack(demands, stocks, options, mode % 3, mode / 3 % 3, cancelled);
    }

    /** Desde la posición start, salta las piezas marcadas en used y marca las colocadas. */
    static Layout packSearch(List<Demand> demands, List<Stock> stocks, Options options, int rule, BooleanSupplier cancelled,
                             int start, BitSet used, boolean flag) {
        List<Demand> pending = new ArrayList<>();
        // start is clamped to the list size; demands already marked in used are skipped.
        for (Demand d : demands.subList(Math.min(start, demands.size()), demands.size())) if (!used.get(d.index)) pending.add(d);
        // flag selects split rule 0, otherwise rule 1; the sheets placed here mark their demands
        // in used.
        Layout layout = pack(pending, stocks, options, rule % 3, flag ? 0 : 1, cancelled);
        for (Sheet sheet : layout.sheets) for (Placement item : sheet.assignments) used.set(item.demand.index);
        return layout;
    }

    static Layout packRandom(List<Demand> demands, List<Stock> stocks, Options options, BooleanSupplier cancelled,
                             Random random, int variant) {
        List<Demand> shuffled = new ArrayList<>(demands);
        Collections.shuffle(shuffled, random);
        // The split rule is drawn after the shuffle, so both depend on the same Random sequence.
        return pack(shuffled, stocks, options, variant % 3, random.nextInt(3), cancelled);
    }

    // --- funciones de PatternSolver, LnsSolver, BranchBound y BeamSearch ---

    /** Colocación tentativa de una pieza en un sobrante: posición, sobrantes que quita y añade, y cortes nuevos. */
    static final class Attempt {
        /**
         * position is where the new cuts go in route.cuts; added and removed are the leaves to
         * swap in and out.
         */
        Sheet route; Arc rect; boolean rotated; double score; int position;
        final List<Arc> added = new ArrayList<>(), removed = new ArrayList<>();
        final List<Cut> cuts = new ArrayList<>();
    }

    /** Separa de r la parte de tamaño size (vertical: corte en x) y anota el corte y el sobrante del otro lado. */
    private static Arc cutOff(Attempt attempt, Arc r, boolean vertical, double size, double k) {
        // The kept part is size long from r's start; the far side starts one kerf after the cut.
        double at = (vertical ? r.x : r.y) + size, end = vertical ? r.x + r.width : r.y + r.height;
        attempt.cuts.add(vertical ? new Cut(at, r.y, at, r.y + r.height) : new Cut(r.x, at, r.x + r.width, at));
        attempt.added.add(vertical ? new Arc(at + k, r.y, end - at - k, r.height, r.depth + 1)
                : new Arc(r.x, at + k, r.width, end - at - k, r.depth + 1));
        return vertical ? new Arc(r.x, r.y, size, r.height, r.depth + 1) : new Arc(r.x, r.y, r.width, size, r.depth + 1);
    }

    /** Posición en cuts (preorden desde rect) donde empieza el subárbol del sobrante leaf; -1 si no es una hoja. */
    private static int subtreeStart(Arc rect, Arc leaf, List<Cut> cuts, int[] next, double k) {
        // Walks the cut list like replay; arriving at the leaf's rectangle, the cursor is where a
        // cut inside it must be inserted. With one vertical cut at 400 and kerf 4, the leaf
        // 404..1000 gives position 1.
        if (covers(rect, leaf)) return next[0];
        Cut cut = next[0] < cuts.size() ? cuts.get(next[0]) : null;
        if (cut == null) return -1;
        boolean vertical = approxEqual(cut.x1, cut.x2);
        double at = vertical ? cut.x1 : cut.y1, end = vertical ? rect.x + rect.width : rect.y + rect.height;
        if (at <= (vertical ? rect.x : rect.y) + EPS || at >= end - EPS
                || !approxEqual(vertical ? Math.min(cut.y1, cut.y2) : Math.min(cut.x1, cut.x2), vertical ? rect.y : rect.x)
                || !approxEqual(vertical ? Math.max(cut.y1, cut.y2) : Math.max(cut.x1, cut.x2),
                        vertical ? rect.y + rect.height : rect.x + rect.width)) return -1;
        next[0]++;
        int found = subtreeStart(vertical ? new Arc(rect.x, rect.y, at - rect.x, rect.height, 0)
                : new Arc(rect.x, rect.y, rect.width, at - rect.y, 0), leaf, cuts, next, k);
        return found >= 0 ? found : subtreeStart(vertical ? new Arc(at + k, rect.y, end - at - k, rect.height, 0)
                : new Arc(rect.x, at + k, rect.width, end - at - k, 0), leaf, cuts, next, k);
    }

    /**
     * Coloca la pieza en la esquina del sobrante free de la plancha (first: primero el corte vertical).
     * Puntaje según rule (menor es mejor): 0 área sobrante, 1 lado corto sobrante, 2 lado largo sobrante.
     * Devuelve null si no cabe o si rompe el nivel de corte, el sentido del primer corte o el desperdicio mínimo.
     */
    static Attempt tryPlace(Sheet sheet, Arc free, Demand piece, boolean rotate, boolean first, Options options, int rule) {
        if (rotate && !piece.rotatable) return null;
        double w = rotate ? piece.height : piece.width, h = rotate ? piece.width : piece.height, k = options.bladeWidth;
        if (w > free.width + EPS || h > free.height + EPS || !canSplit(free, w, h, first, options)) return null;
        boolean cw = free.width - w > k + EPS, ch = free.height - h > k + EPS;
        Attempt attempt = new Attempt();
        Arc part = free;
        // With two cuts, the outer one comes first in attempt.cuts and the inner one second, which
        // is their preorder.
        if (cw && ch) part = cutOff(attempt, cutOff(attempt, free, first, first ? w : h, k), !first, first ? h : w, k);
        else if (cw || ch) part = cutOff(attempt, free, cw, cw ? w : h, k);
        // The leaf must lie in the sheet's cut tree; otherwise there is nowhere to splice the
        // cuts.
        attempt.position = subtreeStart(sheet.usable, free, sheet.cuts, new int[1], k);
        if (attempt.position < 0) return null;
        double restW = free.width - w, restH = free.height - h;
        attempt.route = sheet; attempt.rotated = rotate;
        attempt.rect = new Arc(free.x, free.y, w, h, part.depth);
        // Lower is better; rule 0 and any unknown rule use leftover area.
        attempt.score = rule == 1 ? Math.min(restW, restH) : rule == 2 ? Math.max(restW, restH) : free.area() - w * h;
        attempt.removed.add(free);
        return attempt;
    }

    /** Aplica el intento sobre attempt.route: cambia el sobrante usado por los nuevos y añade los cortes y la pieza. */
    static void applyAttempt(Attempt attempt, Demand piece) {
        // The used leaf is found by equal geometry, and the new cuts are inserted as one block at
        // its preorder position.
        for (Arc used : attempt.removed) attempt.route.leaves.removeIf(leaf -> covers(leaf, used));
        attempt.route.leaves.addAll(attempt.added);
        attempt.route.cuts.addAll(attempt.position, attempt.cuts);
        attempt.route.assignments.add(new Placement(piece, attempt.rect, attempt.rotated));
    }

    /**
     * Mejor colocación de la pieza en los sobrantes de la plancha según rule (ver tryPlace), mirando los sobrantes
     * desde start y sin los marcados en used; flag prueba primero el corte horizontal. Null si no cabe.
     */
    static Attempt tryInsert(Sheet sheet, Demand piece, Options options, int rule, BooleanSupplier cancelled, int start,
                             BitSet used, boolean flag) {
        Attempt best = null;
        for (int i = start; i < sheet.leaves.size(); i++) {
            checkCancelled(cancelled);
            if (used.get(i)) continue;
            // k = 0 and 1 try the piece unrotated and k = 2 and 3 rotated, each with both cut
            // orders; flag swaps which order goes first.
            for (int k = 0; k < 4; k++) {
                Attempt attempt = tryPlace(sheet, sheet.leaves.get(i), piece, k >= 2, (k % 2 == 0) != flag, options, rule);
                // An attempt must beat the best by EPS, so earlier leaves and variants win near
                // ties.
                if (attempt != null && (best == null || attempt.score < best.score - EPS)) best = attempt;
            }
        }
        return best;
    }

    /**
     * Construcción entera por franjas (datos enteros): cada plancha se llena con franjas abiertas por la primera pieza
     * pendiente que cabe, y el resto de cada franja con la mochila exacta de los largos enteros de las pendientes.
     * variant elige el orden de las piezas (área, lado mayor, ancho, alto) y, en AUTO, el sentido de las franjas.
     */
    static Layout packInteger(List<Demand> demands, List<Stock> stocks, Options options, BooleanSupplier cancelled,
                              Random random, int variant) {
        List<Demand> pending = new ArrayList<>(demands);
        // Shuffling before the stable sort orders pieces with equal keys at random.
        Collections.shuffle(pending, random);
        int order = variant % 4;
        pending.sort((a, b) -> Double.compare(order == 0 ? b.width * b.height : order == 1 ? Math.max(b.width, b.height)
                : order == 2 ? b.width : b.height, order == 0 ? a.width * a.height : order == 1 ? Math.max(a.width, a.height)
                : order == 2 ? a.width : a.height));
        Layout layout = new Layout();
        int[] left = new int[stocks.size()];
        for (int i = 0; i < left.length; i++) left[i] = stocks.get(i).count;
        while (!pending.isEmpty()) {
            Sheet best = null;
            double bestRatio = 0;
            for (int s = 0; s < stocks.size(); s++) {
                if (left[s] <= 0) continue;
                // Every format with stock left builds a candidate sheet, and the highest ratio of
                // piece area to stock area is kept.
                Sheet sheet = fillStrips(pending, s, stocks.get(s), options, cancelled, variant >= 4);
                double area = 0;
                for (Placement c : sheet.assignments) area += c.arc.area();
                double ratio = area / (stocks.get(s).width * stocks.get(s).length);
                if (ratio > bestRatio + 1e-9) { best = sheet; bestRatio = ratio; }
            }
            // Stops when no format places any piece, because a ratio must exceed 0.
            if (best == null) break;
            left[best.index]--;
            layout.sheets.add(best);
            for (Placement c : best.assignments) pending.remove(c.demand);
        }
        layout.unplaced.addAll(pending);
        refreshLayout(layout, stocks, options);
        return layout;
    }

    /** Coloca la pieza con el corte preferido primero o, si así no cabe, con el otro. */
    private static Attempt placeStrip(Sheet sheet, Arc free, Demand piece, boolean rotate, boolean first, Options o) {
        Attempt attempt = tryPlace(sheet, free, piece, rotate, first, o, 0);
        return attempt != null ? attempt : tryPlace(sheet, free, piece, rotate, !first, o, 0);
    }

    /** Llena una plancha del formato index con franjas; las piezas colocadas no se quitan de pending. */
    private static Sheet fillStrips(List<Demand> pending, int index, Stock stock, Options o, BooleanSupplier cancelled,
                                    boolean rows) {
        Arc usable = stockArc(stock, o);
        Sheet sheet = new Sheet(index, usable);
        // In AUTO, variants 0 to 3 cut vertical strips and variants from 4 up cut rows; otherwise
        // the requested direction decides.
        boolean vertical = "AUTO".equals(o.direction) ? !rows : requiredVertical(usable, o);
        List<Demand> free = new ArrayList<>(pending);
        Arc rest = usable;
        while (rest != null) {
            checkCancelled(cancelled);
            Attempt lead = null;
            int i = 0;
            for (; i < free.size() && lead == null; i++)
                for (int r = 0; r < 2 && lead == null; r++) lead = placeStrip(sheet, rest, free.get(i), r == 1, vertical, o);
            if (lead == null) break;
            // i was incremented once past the piece found, so the piece is at i - 1.
            applyAttempt(lead, free.remove(i - 1));
            Arc tail = null;
            rest = null;
            for (Arc a : lead.added) {
                // The leaf beyond the piece across the strips becomes the rest of the sheet, and
                // the one along the strip is its tail. A piece filling the whole rest leaves rest
                // null, and that ends the sheet.
                if (vertical ? a.x > lead.rect.x + EPS : a.y > lead.rect.y + EPS) rest = a;
                else tail = a;
            }
            if (tail != null) fillTail(sheet, tail, free, vertical, o, cancelled);
        }
        return sheet;
    }

    /** Llena el resto de una franja con la mochila exacta de los largos enteros (pieza más hoja de sierra). */
    private static void fillTail(Sheet sheet, Arc tail, List<Demand> free, boolean vertical, Options o,
                                 BooleanSupplier cancelled) {
        double across = vertical ? tail.width : tail.height, length = vertical ? tail.height : tail.width, k = o.bladeWidth;
        // Each piece uses its length plus one kerf, and the last piece needs none, so one kerf is
        // added to the capacity: length 1000 and kerf 4 give 1004.
        int capacity = (int) Math.round(length + k);
        List<Demand> items = new ArrayList<>();
        List<Boolean> turns = new ArrayList<>();
        List<Integer> weights = new ArrayList<>();
        for (Demand d : free) {
            int best = -1;
            double widest = -1;
            for (int r = 0; r < (d.rotatable ? 2 : 1); r++) {
                // For each piece, the orientation with the widest side across the strip is kept,
                // as long as it leaves no sliver below minWaste.
                double a = (r == 1) == vertical ? d.height : d.width, along = (r == 1) == vertical ? d.width : d.height;
                double gap = across - a;
                if (gap < -EPS || along > length + EPS
                        || gap > k + EPS && (gap - k + EPS < o.minWaste || along + EPS < o.minWaste)) continue;
                if (a > widest) { widest = a; best = r; }
            }
            if (best < 0) continue;
            items.add(d);
            turns.add(best == 1);
            // Weights are the piece length along the strip plus one kerf, rounded to whole units.
            weights.add((int) Math.round(((best == 1) == vertical ? d.width : d.height) + k));
        }
        double[] value = new double[capacity + 1];
        // A value of -1 marks a capacity no subset fills exactly; only capacity 0 starts at 0.
        for (int c = 1; c <= capacity; c++) value[c] = -1;
        boolean[][] take = new boolean[items.size()][capacity + 1];
        for (int i = 0; i < items.size(); i++) {
            checkCancelled(cancelled);
            int w = weights.get(i);
            double v = items.get(i).width * items.get(i).height;
            // Capacity runs downward, so each piece is counted at most once; take records where
            // piece i improved a total.
            for (int c = capacity; c >= w; c--)
                if (value[c - w] >= 0 && value[c - w] + v > value[c] + 1e-9) { value[c] = value[c - w] + v; take[i][c] = true; }
        }
        int target = 0;
        for (int c = 1; c <= capacity; c++) {
            int r = capacity - c;
            // A total is accepted only if what stays of the strip is at most one kerf, or leaves a
            // remnant of at least minWaste both ways. Two pieces of weight 500 in capacity 1004
            // leave 4, which is within the kerf.
            boolean fits = r <= k + EPS || r - k + EPS >= o.minWaste && across + EPS >= o.minWaste;
            if (fits && value[c] > value[target] + 1e-9) target = c;
        }
        List<Integer> chosen = new ArrayList<>();
        // Walking from the last piece back, take rebuilds the chosen set for the target total.
        for (int i = items.size() - 1, c = target; i >= 0 && c > 0; i--)
            if (take[i][c]) { chosen.add(i); c -= weights.get(i); }
        chosen.sort((a, b) -> Integer.compare(weights.get(b), weights.get(a)));
        for (int i : chosen) {
            if (tail == null) break;
            // Pieces are placed longest first, cut across the strip; after each, the leaf beyond
            // it becomes the new tail.
            Attempt attempt = placeStrip(sheet, tail, items.get(i), turns.get(i), !vertical, o);
            if (attempt == null) continue;
            applyAttempt(attempt, items.get(i));
            free.remove(items.get(i));
            tail = null;
            for (Arc a : attempt.added) if (vertical ? a.y > attempt.rect.y + EPS : a.x > attempt.rect.x + EPS) tail = a;
        }
    }
}
