import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;
import javafx.application.Application;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.FlowPane;
import javafx.scene.paint.Color;

public class OptiPlac extends Application {
    // Piezas cuyo color fue asignado manualmente.
    private final Set<PiezaDef> coloresManuales = Collections.newSetFromMap(new WeakHashMap<>());

    private OptiPlac trabajoLineal; // espacio paralelo 1D.
    private OptiPlac raizProyecto;  // ventana raíz desde la que se guarda/carga el trabajo completo.

    private final ComboBox<String> engine = new ComboBox<>();
    private final ComboBox<Material> materialSelector = new ComboBox<>();
    private FormatoManager formatoManager;              // formatos disponibles
    // Configuración elegida para cada formato, por código.
    private final Map<String, FormatoElegido> configuracionFormatos = new HashMap<>();
    private final TextField saw = new TextField("3");
    private final TextField maxLevel = new TextField("");
    private final CheckBox layoutMin = new CheckBox("UseLayoutMinimization");
    private final CheckBox rotationMin = new CheckBox("MinimizeSheetRotation");

    private final TableView<PiezaDef> piezasTable = new TableView<>();
    private final ObservableList<PiezaDef> rows = FXCollections.observableArrayList();
    private int serial = 1;

    private ProyectoEntrada proyectoCargado;
    // Piezas de cada material.
    private final Map<String, List<PiezaDef>> piezasPorMaterial = new LinkedHashMap<>();

    private final Label resumenProyecto = new Label("Trabajo manual — sin proyecto importado");
    private boolean cargandoProyecto = false;
    private boolean proyectoLocalCargado = false; // proyecto .opl cargado.
    private Path ultimoArchivoProyecto; // último .opl del espacio; permite guardar sin diálogo.
    private String idProyecto = "";           // persiste al guardar el mismo proyecto.
    private String nombreProyecto = "";       // nombre elegido al guardar.
    private String descripcionProyecto = "";  // descripción breve editable.
    private String creadoProyecto = "";       // fecha/hora de la primera creación.

    private final TextArea log = new TextArea();
    private final FlowPane pictures = new FlowPane(10, 10);
    private final LayoutEditor editor;

    // Copia del estado de un espacio para volcarlo de/hacia el proyecto .opl.
    private static final class DatosEspacio {
        String material, motor, saw, maxLevel, direccion, resumen, log;
        boolean layoutMin, rotationMin;
        Map<String, List<PiezaDef>> grupos = new LinkedHashMap<>();
        Set<PiezaDef> manuales = Collections.newSetFromMap(new IdentityHashMap<>());
        Map<String, String[]> formatos = new LinkedHashMap<>(); // "material/codigo" -> {usar,sinLimite,cantidad}
    }

    /** Formato de placa elegido por el usuario para optimizar. */
    public static class FormatoElegido {
        public final Formato formato;
        public final BooleanProperty marcado = new SimpleBooleanProperty(false);
        public final BooleanProperty sinLimite = new SimpleBooleanProperty(true);
        public final IntegerProperty cantidad = new SimpleIntegerProperty(1);
        public FormatoElegido(Formato formato) { this.formato = formato; }
    }

    private static DatosEspacio leerDatosProyecto(Properties p, String pre) throws IOException {
        DatosEspacio d = new DatosEspacio();
        d.material = prop(p, pre + "material", "");
        d.motor = prop(p, pre + "motor", "Optron");
        d.saw = prop(p, pre + "saw", "3");
        d.maxLevel = prop(p, pre + "maxLevel", "");
        d.direccion = prop(p, pre + "direccion", "Automático");
        d.resumen = prop(p, pre + "resumen", "Proyecto cargado");
        d.log = prop(p, pre + "log", "");
        d.layoutMin = Boolean.parseBoolean(prop(p, pre + "layoutMin", "false"));
        d.rotationMin = Boolean.parseBoolean(prop(p, pre + "rotationMin", "false"));
        final int MAX_TOTAL_PIEZAS = 100000;
        int grupos = numSeguro(prop(p, pre + "grupos", "0"), 10000);
        int totalPiezas = 0;
        for (int g = 0; g < grupos; g++) {
            String gp = pre + "grupo." + g + ".";
            String material = prop(p, gp + "material", "");
            int filas = numSeguro(prop(p, gp + "filas", "0"), MAX_TOTAL_PIEZAS);
            totalPiezas += filas;
            if (totalPiezas > MAX_TOTAL_PIEZAS)
                throw new IOException("El proyecto supera " + MAX_TOTAL_PIEZAS + " piezas por espacio");
            List<PiezaDef> lista = new ArrayList<>();
            for (int f = 0; f < filas; f++) {
                String fp = gp + "pieza." + f + ".";
                try {
                    PiezaDef pieza = new PiezaDef(prop(p, fp + "id", ""),
                            Double.parseDouble(prop(p, fp + "ancho", "1")),
                            Double.parseDouble(prop(p, fp + "alto", "1")),
                            Integer.parseInt(prop(p, fp + "cantidad", "1")),
                            Boolean.parseBoolean(prop(p, fp + "rotacion", "true")),
                            Color.web(prop(p, fp + "color", "#7FC7E4")));
                    pieza.anguloInicioProperty().set(Double.parseDouble(prop(p, fp + "anguloInicial", "0")));
                    pieza.anguloFinProperty().set(Double.parseDouble(prop(p, fp + "anguloFinal", "0")));
                    if (pieza.getAncho() <= 0 || pieza.getCantidad() <= 0)
                        throw new IllegalArgumentException("Medidas inválidas");
                    lista.add(pieza);
                    if (Boolean.parseBoolean(prop(p, fp + "colorManual", "true")))
                        d.manuales.add(pieza);
                } catch (RuntimeException ex) {
                    throw new IOException("Pieza inválida: " + fp, ex);
                }
            }
            if (d.grupos.put(material, lista) != null)
                throw new IOException("Material repetido: " + material);
        }
        int formatos = numSeguro(prop(p, pre + "formatos", "0"), 10000);
        for (int f = 0; f < formatos; f++) {
            String fp = pre + "formato." + f + ".";
            String codigo = prop(p, fp + "codigo", "");
            String matFmt = prop(p, fp + "material", "");
            d.formatos.put(matFmt + "/" + codigo, new String[]{
                    prop(p, fp + "usar", "false"),
                    prop(p, fp + "sinLimite", "true"),
                    prop(p, fp + "cantidad", "1")});
        }
        return d;
    }

    /** Vuelca al estado actual de la ventana unos datos leídos de un proyecto. */
    private void aplicarDatosProyecto(DatosEspacio d) {
        cargandoProyecto = true;
        try {
            proyectoCargado = null;
            proyectoLocalCargado = true;
            piezasPorMaterial.clear();
            piezasPorMaterial.putAll(d.grupos);
            coloresManuales.clear();
            coloresManuales.addAll(d.manuales);
            configuracionFormatos.clear();
            if (formatoManager != null) {
                try {
                    for (Formato f : formatoManager.listar()) {
                        String[] v = d.formatos.get(f.codigoMaterial + "/" + f.codigo);
                        if (v == null) continue;
                        FormatoElegido fe = new FormatoElegido(f);
                        restaurarFormatoElegido(fe);
                        fe.marcado.set(Boolean.parseBoolean(v[0]));
                        fe.sinLimite.set(Boolean.parseBoolean(v[1]));
                        try { fe.cantidad.set(Math.max(1, Integer.parseInt(v[2]))); } catch (Exception ignored) {}
                        configuracionFormatos.put(f.codigo, fe);
                    }
                } catch (IOException ex) {
                    System.err.println("Formatos del proyecto: " + ex.getMessage());
                }
            }
            String motor = d.motor;
            if ("CutGLib 3.5.2".equals(motor))
                motor = "Motor Old";
            else if ("CutGLib 5.3.8".equals(motor))
                motor = "Motor Actual";
            String motorNorm = normalizarMotor(motor);
            engine.setValue(engine.getItems().contains(motorNorm) ? motorNorm : motorBase());
            maxLevel.setText(d.maxLevel);
            seleccionarDireccionGuardada(d.direccion, true);
            layoutMin.setSelected(d.layoutMin);
            rotationMin.setSelected(d.rotationMin);
            Material mat = null;
            for (Material m : materialSelector.getItems())
                if (m.codigo.equals(d.material)) { mat = m; break; }
            if (mat != null) {
                materialSelector.setValue(mat);
                saw.setText(Double.toString(mat.kerfMm));
            }
            rows.setAll(d.grupos.containsKey(d.material) ? d.grupos.get(d.material)
                    : d.grupos.containsKey("") ? d.grupos.get("") : Collections.emptyList());
            serial = Math.max(1, rows.size() + 1);
            piezasTable.getSelectionModel().clearSelection();
            recargarFormatos(null);
            updateEditorColors();
            resumenProyecto.setText(d.resumen);
            log.setText(d.log);
            pictures.getChildren().clear();
        } finally {
            cargandoProyecto = false;
        }
    }

    /**
     * Guarda el trabajo 1D/2D en su último archivo; solo pide datos y destino si nunca se guardó.
     * Siempre sobrescribe sin confirmación.
     */
    private void guardarProyectoCompleto() {
        if (raizProyecto != null) {
            raizProyecto.guardarProyectoCompleto();
            return;
        }

        // Nombre y descripción solo se piden si el proyecto aún no tiene nombre.
        if (nombreProyecto.trim().isEmpty()) {
            Optional<String[]> datos =
                    ProyectoForm.editarDatos(materialSelector.getScene().getWindow(),
                            nombreProyecto, descripcionProyecto);
            if (!datos.isPresent()) return;
            nombreProyecto = datos.get()[0];
            descripcionProyecto = datos.get()[1];
        }
        if (idProyecto.isEmpty()) idProyecto = UUID.randomUUID().toString();
        if (creadoProyecto.isEmpty()) creadoProyecto = LocalDateTime.now().toString();

        Path destino = ultimoArchivoProyecto;
        try {
            if (destino == null) {
                // Primer guardado: el nombre del archivo sale del nombre del proyecto.
                Path srcDir = gestor().directorio();
                String base = nombreProyecto.replaceAll("[^\\p{L}\\p{N} _-]", "").trim().replace(' ', '_');
                if (base.isEmpty()) base = "Proyecto";
                if (base.length() > 65) base = base.substring(0, 65);
                destino = srcDir.resolve(base + ".opl");
                // Si nombre.opl ya existe, busca un nombre libre.
                for (int n = 2; Files.exists(destino); n++)
                    destino = srcDir.resolve(base + "_" + n + ".opl");
            }
            guardarProyectoEn(destino);
        } catch (Exception ex) {
            alert("No se pudo guardar el proyecto: " + ex.getMessage());
        }
    }

    /** Escribe directamente el proyecto completo sin abrir ningún selector adicional. */
    private void guardarProyectoEn(Path destino) throws Exception {
        Properties p = new Properties();
        p.setProperty("version", "1");
        p.setProperty("proyecto.id", idProyecto);
        p.setProperty("proyecto.nombre", nombreProyecto);
        p.setProperty("proyecto.descripcion", descripcionProyecto);
        p.setProperty("proyecto.creado", creadoProyecto);
        p.setProperty("proyecto.modificado", LocalDateTime.now().toString());
        escribirDatosProyecto(p, "2d.");
        if (trabajoLineal != null) trabajoLineal.escribirDatosProyecto(p, "1d.");

        // La escritura se completa en carpeta temporal y el destino final se crea de golpe.
        Path tmpDir = Files.createTempDirectory("optiplac-guardar-");
        try {
            Path props = tmpDir.resolve("proyecto.properties");
            try (OutputStream os = Files.newOutputStream(props)) {
                p.store(os, "OptiPlac proyecto 1D + 2D");
            }
            Path layout2d = tmpDir.resolve("layout2d.properties");
            Path layout1d = tmpDir.resolve("layout1d.properties");
            editor.guardarSesionEn(layout2d);
            if (trabajoLineal != null) trabajoLineal.editor.guardarSesionEn(layout1d);

            Path parcial = destino.resolveSibling(destino.getFileName() + ".tmp");
            try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(parcial))) {
                for (Path e : new Path[]{props, layout2d, layout1d}) {
                    if (!Files.isRegularFile(e)) continue;
                    zip.putNextEntry(new ZipEntry(e.getFileName().toString()));
                    Files.copy(e, zip);
                    zip.closeEntry();
                }
            }
            // Reemplazo atómico cuando el sistema lo admite; evita dejar un .opl truncado.
            try {
                Files.move(parcial, destino, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException ignored) {
                Files.move(parcial, destino, StandardCopyOption.REPLACE_EXISTING);
            }
        } finally {
            try (Stream<Path> files = Files.list(tmpDir)) {
                files.forEach(f -> { try { Files.deleteIfExists(f); } catch (IOException ignored) {} });
            }
            Files.deleteIfExists(tmpDir);
        }

        ultimoArchivoProyecto = destino;
        if (trabajoLineal != null) trabajoLineal.ultimoArchivoProyecto = destino;
        mostrarNombreProyecto();
    }

    /** Abre el administrador de proyectos guardados y, al elegir uno, lo carga por completo. */
    private void cargarProyectoCompleto() {
        if (raizProyecto != null) {
            raizProyecto.cargarProyectoCompleto();
            return;
        }
        try {
            ProyectoForm.mostrar(materialSelector.getScene().getWindow(), gestor(),
                    this::cargarProyectoDesde);
        } catch (Exception ex) {
            alert("No se pudo abrir el administrador: " + ex.getMessage());
        }
    }

    /**
     * Carga un .opl por completo: datos, piezas y layouts de ambos espacios (1D y 2D).
     * Lo anterior se reemplaza tras la confirmación del usuario.
     */
    private void cargarProyectoDesde(Path rutaOpl) {
        if (!confirmar("Cargar proyecto", "El proyecto reemplazará las piezas y layouts actuales de ambos espacios. ¿Continuar?")) return;
        Path carga = null;
        try {
            carga = Files.createTempDirectory("optiplac-cargar-");
            Set<String> esperados = new HashSet<>(Arrays.asList(
                    "proyecto.properties", "layout2d.properties", "layout1d.properties"));
            try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(rutaOpl))) {
                ZipEntry entrada;
                while ((entrada = zip.getNextEntry()) != null) {
                    if (!esperados.contains(entrada.getName()))
                        throw new IOException("Entrada desconocida en el proyecto");
                    try (OutputStream os = Files.newOutputStream(carga.resolve(entrada.getName()))) {
                        byte[] buf = new byte[8192];
                        long total = 0;
                        for (int n; (n = zip.read(buf)) != -1; ) {
                            total += n;
                            if (total > 32L * 1024 * 1024)
                                throw new IOException("Archivo de proyecto demasiado grande");
                            os.write(buf, 0, n);
                        }
                    }
                    zip.closeEntry();
                }
            }
            Properties p = new Properties();
            try (InputStream is = Files.newInputStream(carga.resolve("proyecto.properties"))) { p.load(is); }
            if (!"1".equals(p.getProperty("version")))
                throw new IOException("Versión de proyecto incompatible");
            DatosEspacio d2 = leerDatosProyecto(p, "2d.");
            DatosEspacio d1 = leerDatosProyecto(p, "1d.");
            reiniciarEspacio();
            if (trabajoLineal != null) trabajoLineal.reiniciarEspacio();
            aplicarDatosProyecto(d2);
            if (trabajoLineal != null) trabajoLineal.aplicarDatosProyecto(d1);
            // Los layouts se restauran después de aplicar los datos.
            Path l2 = carga.resolve("layout2d.properties");
            if (Files.isRegularFile(l2)) editor.restaurarSesionDesde(l2);
            Path l1 = carga.resolve("layout1d.properties");
            if (trabajoLineal != null && Files.isRegularFile(l1)) trabajoLineal.editor.restaurarSesionDesde(l1);
            updateEditorColors();
            if (trabajoLineal != null) trabajoLineal.updateEditorColors();
            // El proyecto cargado queda abierto: guardar lo reescribe sin abrir diálogos.
            ultimoArchivoProyecto = rutaOpl;
            if (trabajoLineal != null) trabajoLineal.ultimoArchivoProyecto = ultimoArchivoProyecto;
            nombreProyecto = p.getProperty("proyecto.nombre",
                    rutaOpl.getFileName().toString().replaceFirst("(?i)\\.opl$", ""));
            descripcionProyecto = p.getProperty("proyecto.descripcion", "");
            idProyecto = p.getProperty("proyecto.id", UUID.randomUUID().toString());
            creadoProyecto = p.getProperty("proyecto.creado", LocalDateTime.now().toString());
            mostrarNombreProyecto();
        } catch (Exception ex) {
            alert("No se pudo cargar el proyecto: " + ex.getMessage());
        } finally {
            if (carga != null) {
                try (Stream<Path> files = Files.list(carga)) {
                    files.forEach(f -> { try { Files.deleteIfExists(f); } catch (IOException ignored) {} });
                } catch (IOException ignored) {}
                try { Files.deleteIfExists(carga); } catch (IOException ignored) {}
            }
        }
    }

    // ===== Carpetas de materiales y formatos del espacio activo =====

    private Path rutaMaterialesActiva() {
        return espacio2D()
                ? Paths.get("materiales")
                : Paths.get("materiales", "1D");
    }

    private Path rutaFormatosActiva() {
        return espacio2D()
                ? Paths.get("formatos")
                : Paths.get("formatos", "1D");
    }

}
