/*
 * Packs a list of report lines into one tagged text line (UTF-8 text, gzip, then Base64) and
 * unpacks it again, so that alternative results can travel inside another line list. archive
 * builds the line as the archive prefix, the label, a '|' and the payload. containsArchive and
 * restoreArchive look for the first line that starts with that exact prefix. restoreArchive also
 * checks the validity markers in the decoded lines and carries over the outer list's Nexus
 * bookkeeping lines. readField is a general lookup of "key|value" lines.
 */
package app.search;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class NexusArchive {
    public static final String ARCHIVE_PREFIX = "OPTRON_NEXUS_ARCHIVE|";

    private NexusArchive() {
    }

    /**
     * Each line is written followed by '\n'. The gzip stream is closed by the inner try before the
     * bytes are read, so its trailer is already in the buffer when it is encoded.
     */
    static String archive(String label, List<String> lines) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (GZIPOutputStream gzip = new GZIPOutputStream(bytes)) {
                for (String line : lines) {
                    gzip.write(line.getBytes(StandardCharsets.UTF_8));
                    gzip.write('\n');
                }
            }
            // Label "PATTERN", for example, gives "OPTRON_NEXUS_ARCHIVE|PATTERN|" followed by the
            // Base64 payload.
            return ARCHIVE_PREFIX + label + "|"
                    + Base64.getEncoder().encodeToString(bytes.toByteArray());
        } catch (IOException ex) {
            // Writing to an in-memory buffer is declared to throw IOException, so any such failure
            // is rethrown unchecked.
            throw new IllegalStateException("Nexus: no se pudo guardar alternativa", ex);
        }
    }

    /**
     * The prefix includes the '|' after the label, so label "BEAM" does not match the archive of
     * "BEAM_ARBOLES".
     */
    public static boolean containsArchive(List<String> lines, String label) {
        String prefix = ARCHIVE_PREFIX + label + "|";
        for (String line : lines) {
            if (line.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only the first matching line is decoded. If no line matches, the IllegalArgumentException at
     * the end is thrown rather than an empty list being returned.
     */
    public static List<String> restoreArchive(List<String> lines, String label) {
        String prefix = ARCHIVE_PREFIX + label + "|";
        for (String line : lines) {
            if (line.startsWith(prefix)) {
                try {
                    byte[] compressed = Base64.getDecoder()
                            .decode(line.substring(prefix.length()));
                    ByteArrayOutputStream restored = new ByteArrayOutputStream();
                    try (GZIPInputStream gzip = new GZIPInputStream(
                            new ByteArrayInputStream(compressed))) {
                        byte[] buffer = new byte[8192];
                        int read;
                        while ((read = gzip.read(buffer)) != -1) {
                            // The size cap is 64 × 1024 × 1024 = 67,108,864 bytes. It is checked
                            // before each chunk is written, so the chunk that would cross the cap
                            // aborts the restore.
                            if (restored.size() + read > 64 * 1024 * 1024) {
                                throw new IOException("Alternativa demasiado grande");
                            }
                            restored.write(buffer, 0, read);
                        }
                    }
                    // split drops trailing empty strings, so the final '\n' written by archive
                    // adds no empty last element; empty lines in the middle are kept.
                    List<String> result = new ArrayList<>(Arrays.asList(
                            new String(restored.toByteArray(), StandardCharsets.UTF_8).split("\\n")));
                    // Both marker lines must be present exactly as written, or the archive is
                    // rejected.
                    if (!result.contains("STATUS|OK")
                            || !result.contains("OPTRON_GUILLOTINE_VALIDATED|1")) {
                        throw new IOException("Alternativa no validada");
                    }
                    // Copies from the outer list every OPTRON_NEXUS_ line except the old active
                    // marker, plus CARPETA_RESULTADOS lines. Because the archive lines themselves
                    // are copied, the returned list can be restored again under another label.
                    for (String extra : lines) {
                        if ((extra.startsWith("OPTRON_NEXUS_")
                                && !extra.startsWith("OPTRON_NEXUS_ACTIVE|"))
                                || extra.startsWith("CARPETA_RESULTADOS|")) {
                            result.add(extra);
                        }
                    }
                    // The new active marker goes last, replacing the one filtered out above.
                    result.add("OPTRON_NEXUS_ACTIVE|" + label);
                    return result;
                } catch (IOException | IllegalArgumentException ex) {
                    throw new IllegalStateException(
                            "No se pudo recuperar la alternativa Nexus", ex);
                }
            }
        }
        throw new IllegalArgumentException("Alternativa no disponible: " + label);
    }

    /**
     * Returns the first match. A missing key and an empty value both give "".
     */
    public static String readField(List<String> lines, String key) {
        String prefix = key + "|";
        for (String line : lines) {
            if (line.startsWith(prefix)) {
                return line.substring(prefix.length());
            }
        }
        return "";
    }
}
