/*
 * Manages a folder of .opl project files, which are zip archives holding a proyecto.properties
 * metadata entry and optionally layout1d and layout2d entries. listar reads each file's metadata
 * into a Registro and returns the records newest first. renombrar writes an updated copy of the
 * archive to a temporary file in the same folder and then moves it over the original. eliminar
 * deletes the file. Reads are capped at 16 MiB for metadata and 32 MiB for each copied layout
 * entry.
 */
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public final class ProyectoManager {
    /**
     * 16 * 1024 * 1024 = 16,777,216 bytes, used both against the entry's declared size and as the
     * read budget for the stream.
     */
    private static final int MAX_PROPERTIES = 16 * 1024 * 1024;
    /**
     * 32 * 1024 * 1024 = 33,554,432 bytes allowed for each layout entry copied during a rename.
     */
    private static final long MAX_COPY = 32L * 1024L * 1024L;

    /**
     * Stored absolute and normalized; temporary files for renames are also created here.
     */
    private final Path directorio;

    /**
     * Creates the folder and any missing parents, so an unusable path fails at construction.
     */
    public ProyectoManager(Path directorio) throws IOException {
        this.directorio = directorio.toAbsolutePath().normalize();
        Files.createDirectories(this.directorio);
    }

    public Path directorio() {
        return directorio;
    }

    public List<Registro> listar() throws IOException {
        List<Registro> salida = new ArrayList<>();
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(directorio, "*.opl")) {
            for (Path archivo : stream) {
                // Entries that match *.opl but are not regular files, such as directories, are
                // skipped.
                if (!Files.isRegularFile(archivo)) {
                    continue;
                }
                try {
                    salida.add(new Registro(archivo, leerPropiedades(archivo)));
                } catch (Exception ex) {
                    // Un proyecto corrupto no bloquea la gestion del resto de la carpeta.
                    System.err.println("Proyecto omitido: " + archivo + ": " + ex.getMessage());
                }
            }
        }
        // Sorts in descending order of the modificado strings; LocalDateTime.toString text orders
        // the same way as the times it encodes, and records with an empty value sort last.
        salida.sort((a, b) -> b.modificado.compareTo(a.modificado));
        return salida;
    }

    /**
     * Opens the archive, checks for proyecto.properties, loads it through a 16 MiB bound and
     * requires version to be exactly "1"; any failure is an IOException.
     */
    public Properties leerPropiedades(Path archivo) throws IOException {
        try (ZipFile zip = new ZipFile(archivo.toFile())) {
            ZipEntry entry = zip.getEntry("proyecto.properties");
            // getSize returns -1 when the size is unknown, which passes this check, so the bounded
            // stream below enforces the limit in that case.
            if (entry == null || entry.getSize() > MAX_PROPERTIES) {
                throw new IOException("Proyecto sin metadatos validos");
            }
            Properties properties = new Properties();
            try (InputStream input = zip.getInputStream(entry)) {
                properties.load(new BoundedInputStream(input, MAX_PROPERTIES));
            }
            if (!"1".equals(properties.getProperty("version"))) {
                throw new IOException("Version .opl no compatible");
            }
            return properties;
        }
    }

    /**
     * Rejects a blank name, then re-reads the metadata from disk rather than from the Registro so
     * that every other key is kept unchanged.
     */
    public void renombrar(Registro registro, String nombre, String descripcion) throws IOException {
        String nombreLimpio = nombre == null ? "" : nombre.trim();
        if (nombreLimpio.isEmpty()) {
            throw new IOException("Ingrese el nombre del proyecto");
        }
        Properties actualizado = leerPropiedades(registro.archivo);
        // A missing or empty id or creation time is filled in; the modification time is always set
        // to now.
        if (actualizado.getProperty("proyecto.id", "").isEmpty()) {
            actualizado.setProperty("proyecto.id", UUID.randomUUID().toString());
        }
        actualizado.setProperty("proyecto.nombre", nombreLimpio);
        actualizado.setProperty("proyecto.descripcion", descripcion == null ? "" : descripcion.trim());
        if (actualizado.getProperty("proyecto.creado", "").isEmpty()) {
            actualizado.setProperty("proyecto.creado", LocalDateTime.now().toString());
        }
        actualizado.setProperty("proyecto.modificado", LocalDateTime.now().toString());

        // The temporary file sits in the same folder as the target, which lets the final move be a
        // rename on one file system.
        Path temporal = Files.createTempFile(directorio, "optiplac-editar-", ".tmp");
        boolean completado = false;
        try {
            try (ZipFile origen = new ZipFile(registro.archivo.toFile());
                 ZipOutputStream salida = new ZipOutputStream(Files.newOutputStream(temporal))) {
                Enumeration<? extends ZipEntry> entradas = origen.entries();
                while (entradas.hasMoreElements()) {
                    ZipEntry original = entradas.nextElement();
                    if (original.isDirectory()) {
                        continue;
                    }
                    // Only these three entry names are accepted; any other file entry aborts the
                    // rename before the original is touched, and the temporary file is deleted.
                    if (!Arrays.asList("proyecto.properties", "layout1d.properties", "layout2d.properties")
                            .contains(original.getName())) {
                        throw new IOException("Contenido inesperado en .opl");
                    }
                    // A fresh entry with only the name is written, so it uses the stream's default
                    // compression instead of the original entry's size and method.
                    salida.putNextEntry(new ZipEntry(original.getName()));
                    if ("proyecto.properties".equals(original.getName())) {
                        // Properties.store leaves the stream open, so later entries can still be
                        // written to the same archive.
                        actualizado.store(salida, "OptiPlac proyecto");
                    } else {
                        try (InputStream in = origen.getInputStream(original)) {
                            copyLimit(in, salida, MAX_COPY);
                        }
                    }
                    salida.closeEntry();
                }
                // Set only after every entry is written; any exception before this point leaves
                // the flag false and the temporary file is deleted.
                completado = true;
            }
        } finally {
            if (!completado) {
                Files.deleteIfExists(temporal);
            }
        }
        try {
            // Uses an atomic replace where the file system supports it, and otherwise falls back
            // to a plain replacing move.
            Files.move(temporal, registro.archivo, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException ignored) {
            Files.move(temporal, registro.archivo, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    public void eliminar(Registro registro) throws IOException {
        // Files.delete throws if the file no longer exists, and that exception reaches the caller.
        Files.delete(registro.archivo);
    }

    /**
     * Counts each chunk before writing it, so the chunk that crosses the limit is never written;
     * exactly limit bytes is still allowed.
     */
    private static void copyLimit(InputStream in, OutputStream out, long limit) throws IOException {
        byte[] buffer = new byte[8192];
        long total = 0;
        int read;
        while ((read = in.read(buffer)) != -1) {
            total += read;
            if (total > limit) {
                throw new IOException("Archivo demasiado grande");
            }
            out.write(buffer, 0, read);
        }
    }

    /**
     * Caps the total bytes read through it; once the budget reaches zero, any further read throws,
     * even one that would otherwise have returned end of stream.
     */
    private static class BoundedInputStream extends FilterInputStream {
        long restante;

        BoundedInputStream(InputStream input, long restante) {
            super(input);
            this.restante = restante;
        }

        @Override
        public int read() throws IOException {
            if (restante <= 0) {
                throw new IOException("Metadatos demasiado grandes");
            }
            int value = super.read();
            if (value != -1) {
                restante--;
            }
            return value;
        }

        @Override
        public int read(byte[] data, int off, int len) throws IOException {
            if (restante <= 0) {
                throw new IOException("Metadatos demasiado grandes");
            }
            // The request is clamped to the remaining budget, so a single read never exceeds it.
            int read = super.read(data, off, (int) Math.min(len, restante));
            if (read > 0) {
                restante -= read;
            }
            return read;
        }
    }

    /**
     * An unchangeable snapshot of one project file's path and metadata, as shown in the projects
     * table.
     */
    public static final class Registro {
        public final Path archivo;
        public final String id;
        public final String nombre;
        public final String descripcion;
        public final String creado;
        public final String modificado;
        public final String tipo;
        public final int piezas2D;
        public final int piezas1D;

        Registro(Path archivo, Properties properties) {
            this.archivo = archivo;
            this.id = properties.getProperty("proyecto.id", "");
            // With no proyecto.nombre, the file name without a case-insensitive .opl suffix is
            // used, so "Mesa.OPL" gives "Mesa".
            this.nombre = properties.getProperty("proyecto.nombre", archivo.getFileName().toString()
                    .replaceFirst("(?i)\\.opl$", "")).trim();
            this.descripcion = properties.getProperty("proyecto.descripcion", "");
            this.creado = properties.getProperty("proyecto.creado", "");
            this.modificado = properties.getProperty("proyecto.modificado", "");
            this.piezas2D = contar(properties, "2d.");
            this.piezas1D = contar(properties, "1d.");
            // Both counts above zero give Mixto, only 1D pieces give 1D, and anything else,
            // including no pieces at all, gives 2D.
            this.tipo = piezas2D > 0 && piezas1D > 0 ? "Mixto" : (piezas1D > 0 ? "1D" : "2D");
        }

        /**
         * Sums the filas values of the declared groups, counting negatives as 0; for example,
         * 2d.grupos=2 with filas 3 and -1 gives 3. A group count outside 0 to 10000 or any
         * unparsable number makes the whole result 0.
         */
        private static int contar(Properties properties, String seccion) {
            try {
                int grupos = Integer.parseInt(properties.getProperty(seccion + "grupos", "0"));
                if (grupos < 0 || grupos > 10000) {
                    return 0;
                }
                int total = 0;
                for (int i = 0; i < grupos; i++) {
                    total += Math.max(0, Integer.parseInt(properties.getProperty(seccion + "grupo." + i + ".filas", "0")));
                }
                return total;
            } catch (Exception ignored) {
                return 0;
            }
        }
    }
}
