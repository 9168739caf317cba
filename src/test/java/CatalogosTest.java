/*
 * Exercises the file-based catalogs and importers inside a temporary folder. MaterialManager and
 * FormatoManager save and read records back and hand out the next sequential code. The JSON and
 * TRF importers produce a ProyectoEntrada, and ProyectoManager lists, renames and deletes .opl zip
 * archives. Each test builds its own subfolder, so code sequences start from empty. The TRF test
 * also shows that conversion depends on the material catalog: it fails until the referenced
 * material has been saved.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Catalogos .mat/.fmt, importadores JSON y TRF, y la carpeta de proyectos .opl. */
class CatalogosTest {
    @TempDir
    Path dir;

    /**
     * Builds a material with a fixed description and family, 6 mm thickness and rotation disabled;
     * callers set the code and any grain fields.
     */
    private static Material material(String codigo) {
        Material m = new Material();
        m.codigo = codigo;
        m.descripcion = "Vidrio float incoloro 6 mm";
        m.familia = "VIDRIO";
        m.espesorMm = 6;
        m.permiteRotacion = false;
        return m;
    }

    @Test
    void materialGuardadoYLeido() throws Exception {
        MaterialManager mm = new MaterialManager(dir.resolve("materiales"));
        // On an empty folder siguienteCodigo yields 010000, which is why the record is read back
        // by that literal code and the next call returns 010001.
        Material m = material(mm.siguienteCodigo());
        m.tieneVeta = true;
        m.direccionVeta = "VERTICAL";
        mm.guardar(m, false);
        Material leido = mm.leer("010000");
        assertEquals("Vidrio float incoloro 6 mm", leido.descripcion);
        assertEquals(6.0, leido.espesorMm);
        assertTrue(leido.tieneVeta);
        assertEquals("VERTICAL", leido.direccionVeta);
        assertFalse(leido.permiteRotacion);
        assertEquals("010001", mm.siguienteCodigo());
        assertEquals(1, mm.listar().size());
    }

    @Test
    void materialConCodigoInternoDistintoSeRechaza() throws Exception {
        MaterialManager mm = new MaterialManager(dir.resolve("materiales"));
        // A file named 010001 whose [GENERAL] section claims CODIGO=010002 is written by hand;
        // leer compares the two and fails with an IOException.
        Files.write(mm.ruta("010001"), List.of("[GENERAL]", "CODIGO=010002", "DESCRIPCION=X", "FAMILIA=Y"));
        IOException e = assertThrows(IOException.class, () -> mm.leer("010001"));
        assertTrue(e.getMessage().startsWith("El codigo interno difiere del archivo"));
    }

    @Test
    void formatoGuardadoYListado() throws Exception {
        FormatoManager fm = new FormatoManager(dir.resolve("formatos"));
        Formato f = new Formato();
        f.codigo = fm.siguienteCodigo();
        f.codigoMaterial = "010000";
        f.descripcion = "Plancha 3210 x 2250 = A";
        f.anchoMm = 3210;
        f.largoMm = 2250;
        fm.guardar(f, false);
        // Format codes follow their own sequence: the first is F00001, stored as F00001.fmt.
        assertTrue(Files.isRegularFile(dir.resolve("formatos/F00001.fmt")));
        List<Formato> lista = fm.listarPorMaterial("010000");
        assertEquals(1, lista.size());
        assertEquals("Plancha 3210 x 2250 = A", lista.get(0).descripcion);
        assertEquals(2250.0, lista.get(0).largoMm);
        assertEquals("F00002", fm.siguienteCodigo());
    }

    @Test
    void importaProyectoJSON() throws Exception {
        Path json = dir.resolve("p.json");
        // The project code is padded with spaces and the material forbids rotation. The assertions
        // show that the importer trims the code, copies the top-level origin onto each material
        // and gives the piece its material's permiteRotacion.
        Files.writeString(json, "{\"version\":1,\"origen\":\"SICAN\",\"cabecera\":{\"codigoProyecto\":\" PRJ-1 \"},"
            + "\"pedidos\":[{\"codigo\":\"1001\"}],"
            + "\"materiales\":[{\"codigo\":\"010000\",\"descripcion\":\"Float\",\"familia\":\"VIDRIO\",\"permiteRotacion\":false}],"
            + "\"piezas\":[{\"codigo\":\"V1\",\"codigoPedido\":\"1001\",\"codigoMaterial\":\"010000\","
            + "\"anchoMm\":650.5,\"altoMm\":1450,\"cantidad\":2}]}");
        ProyectoEntrada p = ImportadorProyectoJSON.leer(json);
        assertEquals("PRJ-1", p.codigo);
        assertEquals("SICAN", p.materiales.get(0).origen);
        ProyectoEntrada.Pieza pieza = p.piezas.get(0);
        assertEquals("1001/V1", pieza.idInterno());
        assertEquals(650.5, pieza.anchoMm);
        assertEquals(2, pieza.cantidad);
        assertFalse(pieza.permiteRotacion);

        // A JSON object that repeats a key is rejected instead of letting the last value win.
        Files.writeString(json, "{\"version\":1,\"version\":1}");
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> ImportadorProyectoJSON.leer(json));
        assertTrue(e.getMessage().startsWith("Clave duplicada: version"));
    }

    @Test
    void importaTRF() throws Exception {
        Path trf = dir.resolve("ejemplo.trf");
        // Fixed-width TRF records, padded with String.format to place each column: an order header
        // with batch and material code, positions with quantity and dimensions, a glass
        // description, text lines with piece name and order number, and a shape marker.
        Files.write(trf, List.of(
            String.format("%-110s", "<ORD>  BATCH0042" + " ".repeat(54) + "010000"),
            "<POS> 00001                   4 12000 08000",
            String.format("%-47s", "<GL1>  FLOAT INCOLORO 6MM"),
            String.format("%-87s", "<TXT> V1" + " ".repeat(39) + "0001001"),
            "<POS> 00002                   2 06505 14500",
            "<SHP>",
            String.format("%-87s", "<TXT>" + " ".repeat(42) + "0001001")), StandardCharsets.ISO_8859_1);
        ImportadorTRF.Resultado r = ImportadorTRF.leer(trf);
        assertEquals("BATCH0042", r.batch);
        // Quantities 4 and 2 from the two POS records add up to 6, and one position follows the
        // SHP marker.
        assertEquals(6, r.cantidadTotal());
        assertEquals(1, r.posicionesSHP());
        MaterialManager mm = new MaterialManager(dir.resolve("materiales"));
        // Conversion throws while material 010000 is missing from the catalog; once it is saved,
        // the same result converts.
        assertThrows(IOException.class, () -> ImportadorTRF.convertir(r, mm, "TRF"));
        mm.guardar(material("010000"), false);
        ProyectoEntrada p = ImportadorTRF.convertir(r, mm, "TRF");
        assertEquals("OP 1001", p.pedidos.get(0).referencia);
        assertEquals("1001/V1", p.piezas.get(0).idInterno());
        // The second position has no piece name in its TXT record, so its id falls back to the
        // position number. Its 06505 and 14500 come out as 650.5 and 1450.0 mm.
        assertEquals("1001/00002", p.piezas.get(1).idInterno());
        assertEquals(650.5, p.piezas.get(1).anchoMm);
        assertEquals(1450.0, p.piezas.get(1).altoMm);
        assertFalse(p.piezas.get(1).permiteRotacion);
    }

    /**
     * Writes a minimal .opl: a zip whose single proyecto.properties entry holds the given
     * key=value lines in ISO-8859-1.
     */
    private Path opl(String nombre, String... propiedades) throws IOException {
        Path archivo = dir.resolve("proyectos").resolve(nombre);
        Files.createDirectories(archivo.getParent());
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(archivo))) {
            zip.putNextEntry(new ZipEntry("proyecto.properties"));
            zip.write(String.join("\n", propiedades).getBytes(StandardCharsets.ISO_8859_1));
        }
        return archivo;
    }

    @Test
    void proyectosListarRenombrarEliminar() throws Exception {
        opl("a.opl", "version=1", "proyecto.modificado=2024-05-02T09:30", "2d.grupos=1", "2d.grupo.0.filas=2",
            "1d.grupos=1", "1d.grupo.0.filas=1");
        opl("b.opl", "version=1", "proyecto.nombre=Obra B", "proyecto.modificado=2024-05-01T10:00");
        // c.opl declares version 2, and the count of 2 below shows that listar leaves it out.
        opl("c.opl", "version=2");
        ProyectoManager pm = new ProyectoManager(dir.resolve("proyectos"));
        List<ProyectoManager.Registro> lista = pm.listar();
        assertEquals(2, lista.size());
        assertEquals("a", lista.get(0).nombre);
        // a has both 2D and 1D groups, which makes its type Mixto; its 2D piece count comes from
        // the group's row count of 2.
        assertEquals("Mixto", lista.get(0).tipo);
        assertEquals(2, lista.get(0).piezas2D);
        // The new name and description are passed with surrounding spaces and read back trimmed,
        // and the renamed project moves to the top of the list.
        pm.renombrar(lista.get(1), " Obra C ", "Ventanas");
        lista = pm.listar();
        assertEquals("Obra C", lista.get(0).nombre);
        assertEquals("Ventanas", lista.get(0).descripcion);
        assertFalse(lista.get(0).id.isEmpty());
        // eliminar deletes the underlying b.opl file, leaving one project.
        pm.eliminar(lista.get(0));
        assertFalse(Files.exists(dir.resolve("proyectos/b.opl")));
        assertEquals(1, pm.listar().size());
    }
}
