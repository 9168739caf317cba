/*
 * Stores each format as a properties-style text file named after its code with the .fmt extension,
 * in one folder that the constructor creates. Every path comes from ruta, which accepts only F
 * followed by five digits, so other .fmt files in the folder are skipped when listing. listar
 * reads each valid file with leer and sorts the results by code, and listarPorMaterial filters
 * that list. guardar writes to a temporary file in the same folder and moves it into place.
 * siguienteCodigo and guardar are synchronized on the instance.
 */
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

public class FormatoManager {
    private final Path carpeta;

    public FormatoManager(Path carpeta) throws IOException {
        this.carpeta = carpeta.toAbsolutePath().normalize();
        Files.createDirectories(this.carpeta);
    }

    private Path ruta(String codigo) {
        if (codigo == null || !codigo.matches("F[0-9]{5}")) throw new IllegalArgumentException("Codigo invalido.");
        return carpeta.resolve(codigo + ".fmt");
    }

    /**
     * Scans upward from F00001 and returns the first code without a file, so gaps are reused. With
     * F00001 and F00003 present it returns F00002. It throws after F99999.
     */
    public synchronized String siguienteCodigo() throws IOException {
        for (int i = 1; i <= 99999; i++) {
            String codigo = String.format(Locale.ROOT, "F%05d", i);
            if (!Files.exists(ruta(codigo))) return codigo;
        }
        throw new IOException("No quedan codigos de formato.");
    }

    public List<Formato> listar() throws IOException {
        List<Formato> formatos = new ArrayList<Formato>();
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(carpeta, "*.fmt")) {
            for (Path archivo : stream) {
                String nombre = archivo.getFileName().toString();
                // Drops the four-character ".fmt" suffix. A name that fails ruta is skipped, but
                // an IOException from leer aborts the whole listing.
                String codigo = nombre.substring(0, nombre.length() - 4);
                try { ruta(codigo); } catch (IllegalArgumentException ajeno) { continue; }
                formatos.add(leer(codigo));
            }
        }
        Collections.sort(formatos, new Comparator<Formato>() { public int compare(Formato a, Formato b) { return a.codigo.compareTo(b.codigo); } });
        return formatos;
    }

    public List<Formato> listarPorMaterial(String codigoMaterial) throws IOException {
        List<Formato> salida = new ArrayList<Formato>();
        // A null or empty code returns an empty list without reading the folder, so formats with a
        // blank material are never returned.
        if (codigoMaterial == null || codigoMaterial.isEmpty()) return salida;
        for (Formato formato : listar()) {
            if (codigoMaterial.equals(formato.codigoMaterial)) salida.add(formato);
        }
        return salida;
    }

    public Formato leer(String codigo) throws IOException {
        Path archivo = ruta(codigo);
        if (!Files.isRegularFile(archivo)) throw new FileNotFoundException(archivo.toString());
        Properties valores = new Properties();
        try (Reader reader = Files.newBufferedReader(archivo, StandardCharsets.UTF_8)) { valores.load(reader); }
        Formato formato = new Formato();
        // Missing keys fall back to defaults: CODIGO to the file's code, TIPO to PLANCHA, the
        // dimensions to 0 and ACTIVO to SI. Only SI, in any case, counts as active.
        formato.codigo = valores.getProperty("CODIGO", codigo);
        formato.descripcion = valores.getProperty("DESCRIPCION", "");
        formato.codigoMaterial = valores.getProperty("CODMATERIAL", "").trim();
        formato.tipo = valores.getProperty("TIPO", "PLANCHA").trim().toUpperCase(Locale.ROOT);
        try {
            formato.anchoMm = Double.parseDouble(valores.getProperty("ANCHO_MM", "0"));
            formato.largoMm = Double.parseDouble(valores.getProperty("LARGO_MM", "0"));
        } catch (NumberFormatException ex) {
            throw new IOException("Dimensiones incorrectas en " + archivo, ex);
        }
        formato.activo = "SI".equalsIgnoreCase(valores.getProperty("ACTIVO", "SI"));
        // The CODIGO stored inside the file must equal the code taken from its name.
        if (!codigo.equals(formato.codigo)) throw new IOException("Codigo interno y archivo distintos: " + archivo);
        return formato;
    }

    public synchronized void guardar(Formato formato, boolean editar) throws IOException {
        formato.validar();
        Path archivo = ruta(formato.codigo);
        // A new record refuses to replace an existing file, while an edit overwrites it.
        if (!editar && Files.exists(archivo)) throw new FileAlreadyExistsException(archivo.toString());
        List<String> lineas = Arrays.asList(
            "# OptiPlac formato v1 - UTF-8",
            "VERSION=1",
            "CODIGO=" + formato.codigo,
            "CODMATERIAL=" + formato.codigoMaterial,
            "DESCRIPCION=" + formato.descripcion.replace("\\", "\\\\").replace("=", "\\="),
            "TIPO=" + formato.tipo,
            "ANCHO_MM=" + formato.anchoMm,
            "LARGO_MM=" + formato.largoMm,
            "ACTIVO=" + (formato.activo ? "SI" : "NO")
        );
        // The temporary file sits in the same folder, so the move stays on one file system. The
        // finally block removes it if writing or moving fails, and does nothing after a successful
        // move.
        Path temporal = Files.createTempFile(carpeta, "fmt-", ".tmp");
        try {
            Files.write(temporal, lineas, StandardCharsets.UTF_8);
            if (editar) Files.move(temporal, archivo, StandardCopyOption.REPLACE_EXISTING);
            else Files.move(temporal, archivo);
        } finally {
            Files.deleteIfExists(temporal);
        }
    }
}
