/*
 * Records each optimisation run as a benchmark entry and reads stored entries back. record parses
 * the result lines through Metrics. It writes the request, the result and a properties file of
 * metadata and metrics into a dot-prefixed temporary folder under the root, then moves that folder
 * to a random UUID name, so readers see a whole entry or none. find and history load entries from
 * those folders, and Entry exposes the stored properties and files; value, option, num and fmt are
 * the shared parsing and formatting helpers.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringJoiner;
import java.util.TreeMap;
import java.util.UUID;

public final class OptronBenchmark {
    public static final String VERSION = "0.6.2", ID = "BENCHMARK_ID";
    /**
     * Relative path, so entries are stored under the process working directory.
     */
    private static final Path ROOT = Paths.get("bridge", "benchmark");
    private OptronBenchmark(){}

    /**
     * Derives run metrics from pipe-separated result lines; any value that cannot be computed or
     * cross-checked becomes NaN, which fmt prints as N/D.
     */
    public static final class Metrics {
        public final boolean twoD; public final String status, formats;
        public final double requested, placed, used, gross, net, recovered, largest, utilization,
                cuts, cutM, trimCount, remnants, recoverableCount, seconds;
        public Metrics(List<String> lines) {
            // A missing MODE line gives an empty value, so anything but exactly 1D counts as 2D,
            // where sizes are areas in mm² rather than lengths in mm.
            twoD = !"1D".equals(value(lines, "MODE")); status = value(lines, "STATUS");
            requested = num(value(lines, "REQUESTED")); placed = num(value(lines, "PLACED"));
            used = num(value(lines, "USED"));
            seconds = num(value(lines, "TIME"));
            Map<String, Double> stock = new LinkedHashMap<>(); // una entrada por identificador de stock
            Map<String, Integer> formatUsage = new TreeMap<>();
            Set<String> partIds = new HashSet<>(); Map<String, Double> remnantAreas = new HashMap<>();
            Set<String> recoveredRemnantIds = new HashSet<>();
            double partArea = 0, cutLength = 0; int parts = 0, cutCount = 0, trims = 0;
            boolean malformedGeometry = false;
            for (String line : lines) {
                if (line.startsWith("OPTRON_NEXUS_ARCHIVE|")) continue;
                // The -1 limit keeps trailing empty fields, so a line ending in | still yields its
                // full field count.
                String[] p = line.split("\\|", -1);
                // Only a too-short line throws here, as an index out of range; num turns
                // non-numeric fields into NaN, which flows into the sums instead of setting
                // malformedGeometry.
                try {
                    switch (p[0]) {
                        // Fields are id, width, height and format name:
                        // STOCK_INFO|S1|2440|1220|Board gives area 2976800 in 2D and the key Board
                        // (2440 × 1220 mm); a repeated id replaces its area but still adds one to
                        // the format count.
                        case "STOCK_INFO": { double w = num(p[2]), h = num(p[3]);
                            stock.put(p[1], twoD ? w * h : w);
                            String key = p[4] + " (" + fmt(w, 0) + (twoD ? " × " + fmt(h, 0) : "") + " mm)";
                            formatUsage.put(key, formatUsage.getOrDefault(key, 0) + 1); break; }
                        // Field 2 is the stock id the part sits on, checked below against the
                        // STOCK_INFO ids; field 3 is the length, multiplied by field 4 in 2D.
                        case "PART2D": case "PART1D": partIds.add(p[2]); partArea += num(p[3]) * (twoD ? num(p[4]) : 1); parts++; break;
                        // Straight distance between (p3,p4) and (p5,p6): a cut from 0,0 to 300,400
                        // adds 500 mm.
                        case "CUT": cutLength += Math.hypot(num(p[5]) - num(p[3]), num(p[6]) - num(p[4])); cutCount++; break;
                        case "TRIM": trims++; break;
                        // REMNANT stores its size by id from fields 3 and 4; REMNANT_STATUS flags
                        // an id as recovered only when field 2 is exactly 1.
                        case "REMNANT": remnantAreas.put(p[1], num(p[3]) * (twoD ? num(p[4]) : 1)); break;
                        case "REMNANT_STATUS": if ("1".equals(p[2])) recoveredRemnantIds.add(p[1]); break;
                        default: break;
                    }
                } catch (RuntimeException malformedValue) { malformedGeometry = true; }
            }
            double stockArea = 0; for (double area : stock.values()) stockArea += area;
            // With USED|3, STOCK_W|2440 and STOCK_H|1220 in 2D this gives 3 × 2976800 = 8930400
            // mm², so gross is 8.93 m².
            if (stock.isEmpty() && Double.isFinite(used)) // sin STOCK_INFO: se asumen barras idénticas de STOCK_W × STOCK_H
                stockArea = used * num(value(lines, "STOCK_W")) * (twoD ? num(value(lines, "STOCK_H")) : 1);
            else if (!stock.keySet().containsAll(partIds) || (Double.isFinite(used) && stock.size() != used))
                stockArea = Double.NaN;
            // mm² divided by 1e6 gives m²; mm divided by 1000 gives m.
            gross = malformedGeometry ? Double.NaN : stockArea / (twoD ? 1e6 : 1000);
            // Net is also dropped when the part line count disagrees with PLACED, such as 11 part
            // lines against PLACED|12.
            net = malformedGeometry || (Double.isFinite(placed) && parts != placed)
                    ? Double.NaN : partArea / (twoD ? 1e6 : 1000);
            // gross > 0 is false for NaN, so an unknown gross yields NaN; net 6.5 over gross 8.93
            // gives 72.79 %.
            utilization = gross > 0 && Double.isFinite(net) ? 100 * net / gross : Double.NaN;
            double auditedCuts = num(value(lines, "CUTS_COUNT"));
            // A reported CUTS_COUNT wins over counted CUT lines; with neither, the result is NaN
            // rather than 0.
            cuts = Double.isFinite(auditedCuts) ? auditedCuts : cutCount > 0 ? cutCount : Double.NaN;
            cutM = twoD && cutCount > 0 && !malformedGeometry ? cutLength / 1000 : Double.NaN;
            trimCount = twoD ? trims : Double.NaN;
            double reportedRecoverable = num(value(lines, "REMNANTS_RECUPERABLES"));
            double reportedRecoveredArea = num(value(lines, "REMNANTS_RECUPERABLES_M2"));
            double recoveredArea = 0, recoveredLargest = 0;
            // Only recovered ids that also have a REMNANT line add area; flagged ids without one
            // still count toward recoverableCount below.
            for (String id : recoveredRemnantIds) { Double area = remnantAreas.get(id);
                if (area != null) { double converted = area / (twoD ? 1e6 : 1000); recoveredArea += converted;
                    recoveredLargest = Math.max(recoveredLargest, converted); } }
            // Remnant figures exist only in 2D; each prefers the reported total and falls back to
            // the REMNANT and REMNANT_STATUS lines.
            recoverableCount = twoD ? Double.isFinite(reportedRecoverable) ? reportedRecoverable :
                    remnantAreas.isEmpty() || recoveredRemnantIds.isEmpty() ? Double.NaN : recoveredRemnantIds.size() : Double.NaN;
            recovered = twoD ? Double.isFinite(reportedRecoveredArea) ? reportedRecoveredArea :
                    recoveredRemnantIds.isEmpty() ? Double.NaN : recoveredArea : Double.NaN;
            // largest has no reported source: it is the largest computed recovered area, 0 when
            // the recovered total is exactly 0, otherwise NaN.
            largest = twoD ? !recoveredRemnantIds.isEmpty() ? recoveredLargest :
                    Double.isFinite(recovered) && recovered == 0 ? 0 : Double.NaN : Double.NaN;
            double reportedRemnants = num(value(lines, "REMNANTS_COUNT"));
            remnants = twoD ? Double.isFinite(reportedRemnants) ? reportedRemnants : remnantAreas.isEmpty() ? Double.NaN : remnantAreas.size() : Double.NaN;
            // Joins the format counts in key order, giving text like A (2440 × 1220 mm): 2; B
            // (3050 × 1530 mm): 1.
            StringJoiner sj = new StringJoiner("; ");
            for (Map.Entry<String, Integer> e : formatUsage.entrySet()) sj.add(e.getKey() + ": " + e.getValue());
            formats = sj.toString();
        }
        /**
         * free is gross minus net, NaN if either is NaN.
         */
        public String unit(){ return twoD ? "m²" : "m"; } public double free(){ return gross - net; }
    }

    /**
     * Returns the text after KEY| on the first matching line, keeping any later | separators; no
     * match gives an empty string, which num reads as NaN.
     */
    public static String value(List<String> lines, String key) {
        for (String line : lines) if (line.startsWith(key + "|")) return line.substring(key.length() + 1);
        return "";
    }
    /**
     * Same first-match lookup as value, but for KEY= lines.
     */
    public static String option(List<String> lines, String key) { // líneas clave=valor de la solicitud
        for (String line : lines) if (line.startsWith(key + "=")) return line.substring(key.length() + 1);
        return "";
    }
    /**
     * SHA-256 over the UTF-8 lines, each followed by a newline, as 64 lowercase hex digits; with
     * skipRuntime, lines starting with OPTRON_ are left out, so requests differing only in those
     * lines share a caseHash.
     */
    static String hash(List<String> lines, boolean skipRuntime) {
        try { MessageDigest digest = MessageDigest.getInstance("SHA-256");
            for (String line : lines) { if (skipRuntime && line.startsWith("OPTRON_")) continue;
                digest.update(line.getBytes(StandardCharsets.UTF_8)); digest.update((byte) '\n'); }
            // b & 255 maps the signed byte to 0..255, so %02x always prints two digits.
            StringBuilder out = new StringBuilder(); for (byte b : digest.digest()) out.append(String.format(Locale.ROOT, "%02x", b & 255));
            return out.toString();
        } catch (Exception e) { throw new IllegalStateException(e); }
    }
    /**
     * Never throws: unparsable, empty, null and infinite input all become NaN.
     */
    static double num(String s){ try { double v = Double.parseDouble(s); return Double.isFinite(v) ? v : Double.NaN; } catch(Exception e){ return Double.NaN; } }
    /**
     * Locale.ROOT keeps a dot as decimal separator; fmt(72.789, 3) gives 72.789, fmt(2.6, 0) gives
     * 3 and NaN gives N/D.
     */
    static String fmt(double v,int d){ return Double.isFinite(v) ? String.format(Locale.ROOT,"%."+d+"f",v) : "N/D"; }

    public static Entry record(List<String> request, List<String> result, String engine, String project,
                        String material, int effortOrIterations, int workers, double seconds) throws IOException {
        return record(ROOT, request, result, engine, project, material, effortOrIterations, workers, seconds);
    }

    static Entry record(Path root, List<String> request, List<String> result, String engine, String project,
                        String material, int effortOrIterations, int workers, double seconds) throws IOException {
        Files.createDirectories(root); String id = UUID.randomUUID().toString();
        // The dot prefix makes history skip this folder until the move gives it its UUID name.
        Path tmp = Files.createTempDirectory(root, ".tmp-"), dir = root.resolve(id);
        Properties meta = new Properties(); Metrics m = new Metrics(result);
        // date is the ISO-8601 text of Instant, and history sorts on that text.
        meta.setProperty("id", id); meta.setProperty("date", Instant.now().toString());
        meta.setProperty("appVersion", VERSION); meta.setProperty("engine", engine);
        meta.setProperty("engineVersion", value(result, "OPTRON_VERSION"));
        meta.setProperty("message", value(result, "MESSAGE"));
        meta.setProperty("project", project); meta.setProperty("material", material);
        meta.setProperty("mode", m.twoD ? "2D" : "1D"); meta.setProperty("status", m.status);
        meta.setProperty("winner", value(result, "OPTRON_NEXUS_WINNER"));
        meta.setProperty("requestHash", hash(request, false));
        meta.setProperty("caseHash", hash(request, true));
        meta.setProperty("direction", option(request, "CUT_DIRECTION"));
        meta.setProperty("compact", option(request, "OPTRON_FINAL_COMPACT"));
        // Negative counts mean not reported and are stored as N/D.
        meta.setProperty("attempts", effortOrIterations < 0 ? "N/D" : Integer.toString(effortOrIterations));
        meta.setProperty("workers", workers < 0 ? "N/D" : Integer.toString(workers));
        meta.setProperty("logicalCpu", Integer.toString(Runtime.getRuntime().availableProcessors()));
        // Uses the PROCESSOR_IDENTIFIER environment variable when set, otherwise the architecture
        // name.
        meta.setProperty("cpu", System.getenv("PROCESSOR_IDENTIFIER") == null ? System.getProperty("os.arch","") : System.getenv("PROCESSOR_IDENTIFIER"));
        meta.setProperty("os", System.getProperty("os.name", "") + " " + System.getProperty("os.arch", ""));
        // elapsed is the caller's timing, while seconds below comes from the TIME line of the
        // result.
        meta.setProperty("elapsed", fmt(seconds, 3));
        meta.setProperty("requested", fmt(m.requested, 0)); meta.setProperty("placed", fmt(m.placed, 0));
        meta.setProperty("used", fmt(m.used, 0)); meta.setProperty("gross", fmt(m.gross, 3));
        meta.setProperty("utilization", fmt(m.utilization, 3)); meta.setProperty("cuts", fmt(m.cuts, 0));
        meta.setProperty("recovered", fmt(m.recovered, 3)); meta.setProperty("seconds", fmt(m.seconds, 3));
        try { Files.write(tmp.resolve("solicitud.txt"), request, StandardCharsets.UTF_8);
            Files.write(tmp.resolve("resultado.txt"), result, StandardCharsets.UTF_8);
            try (OutputStream out = Files.newOutputStream(tmp.resolve("registro.properties"))) {
                meta.store(out, "OptiPlac Benchmark " + VERSION); }
            // Atomic where the file system supports it, otherwise a plain move.
            try { Files.move(tmp, dir, StandardCopyOption.ATOMIC_MOVE); }
            catch (AtomicMoveNotSupportedException unsupported) { Files.move(tmp, dir); }
            return new Entry(dir, meta);
        } finally {
            // Runs on every exit; after a successful move tmp no longer exists, so this only
            // clears the files of a failed write before deleting tmp itself.
            if (Files.isDirectory(tmp)) { try (DirectoryStream<Path> leftovers = Files.newDirectoryStream(tmp)) {
                for (Path leftover : leftovers) Files.deleteIfExists(leftover); } Files.deleteIfExists(tmp); }
        }
    }

    public static Entry find(String id) throws IOException {
        // Only 36 hex digits or hyphens, the shape of UUID.toString, pass, so the id has no
        // separators or dots and resolves to a direct child of the root; a malformed id or missing
        // entry yields null.
        if (id == null || !id.matches("[0-9a-fA-F-]{36}")) return null;
        Path dir = ROOT.resolve(id);
        return Files.isRegularFile(dir.resolve("registro.properties")) ? read(dir) : null;
    }
    static Entry read(Path dir) throws IOException {
        Properties props = new Properties();
        try (InputStream input = Files.newInputStream(dir.resolve("registro.properties"))) { props.load(input); }
        return new Entry(dir, props);
    }
    public static List<Entry> history() throws IOException { return history(ROOT); }
    static List<Entry> history(Path root) throws IOException {
        List<Entry> result = new ArrayList<Entry>();
        // A missing root gives an empty list.
        if (!Files.isDirectory(root)) return result;
        try (DirectoryStream<Path> children = Files.newDirectoryStream(root)) {
            // Dot-prefixed children, such as unfinished .tmp- folders, and folders without
            // registro.properties are skipped.
            for (Path child : children) if (!child.getFileName().toString().startsWith(".")
                    && Files.isRegularFile(child.resolve("registro.properties"))) result.add(read(child)); }
        // Sorted by the stored date text in descending order; an entry without date compares as an
        // empty string.
        result.sort((a, b) -> b.get("date").compareTo(a.get("date"))); return result;
    }

    /**
     * Wraps one stored folder; result and request re-read their files on each call.
     */
    public static final class Entry {
        public final Path dir; public final Properties meta;
        Entry(Path dir, Properties meta){ this.dir = dir; this.meta = meta; }
        /**
         * A missing key reads as an empty string, never null.
         */
        public String get(String key){ return meta.getProperty(key, ""); }
        public List<String> result() throws IOException { return Files.readAllLines(dir.resolve("resultado.txt"), StandardCharsets.UTF_8); }
        public List<String> request() throws IOException { return Files.readAllLines(dir.resolve("solicitud.txt"), StandardCharsets.UTF_8); }
    }
}
