/*
 * Copies the stubs/OPTron.exe script into bridge/v3 and bridge/v5 of a temporary folder, then runs
 * this class's main in a child JVM whose working folder is that directory. Each test only looks
 * for an "OK <step>" line in the captured output. The steps share static state. laboratorio fills
 * mejores with each engine's first-ranked result folder, and ventana replays those folders into
 * the window, so the step order given in main matters. cancelar uses the laboratory that main
 * builds.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.prefs.Preferences;
import javafx.animation.Timeline;
import javafx.concurrent.Task;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Labeled;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.Pane;
import javafx.stage.Stage;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * "Motor Old" / "Motor Actual" con stubs/OPTron.exe en bridge/v3 y bridge/v5 de una carpeta de trabajo temporal, en
 * la ventana que OptiPlacTest arma (JVM hija). execute() y construirSolicitud() exigen licencia, que aquí no hay: el
 * laboratorio recibe la solicitud escrita abajo y la ventana, el resultado del puente en onEjecucionTerminada.
 */
class PuenteOPTronTest {
    @TempDir
    static Path dir;
    static String salida;

    @BeforeAll
    static void correr() throws Exception {
        // The stub's first line holds a relative path to the classes folder, which does not
        // resolve from the temporary copies, so it is replaced with the absolute location OptiPlac
        // was loaded from.
        List<String> exe = Files.readAllLines(Paths.get("stubs", "OPTron.exe"));
        exe.set(0, exe.get(0).replace("../../target/classes",
                Paths.get(OptiPlac.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString()));
        for (String v : new String[]{"v3", "v5"}) {
            Path p = Files.createDirectories(dir.resolve("bridge").resolve(v)).resolve("OPTron.exe");
            Files.write(p, exe);
            // The stub must be executable or the bridge cannot launch it, so a false return fails
            // setup at once.
            assertTrue(p.toFile().setExecutable(true));
        }
        // Blocks until the child JVM ends and keeps its whole output for the three tests below.
        salida = OptiPlacTest.hija(PuenteOPTronTest.class, dir);
    }

    /**
     * The full child output is the failure message, so a failed step shows its own trace.
     */
    @Test void laboratorioClasificaSerie() { assertTrue(salida.contains("OK laboratorio"), salida); }
    @Test void ventanaMuestraResultadoDelPuente() { assertTrue(salida.contains("OK ventana"), salida); }
    @Test void laboratorioCancelaConBandera() { assertTrue(salida.contains("OK cancelar"), salida); }

    // ── JVM hija: carpeta de trabajo = dir ──
    static final List<String> SOLICITUD = List.of("MODE=2D", "SAW=4", "TRIM_LEFT=0", "TRIM_RIGHT=0", "TRIM_TOP=0",
            "TRIM_BOTTOM=0", "STOCK|F00001|3210|2250|10|0", "LAYOUT_MIN=0", "ROTATION_MIN=0", "CUT_DIRECTION=AUTO",
            "P|1200|800|3|1|A", "P|600|500|4|1|B");
    /**
     * Engine label to the folder of the scenario ranked first for that engine; written by
     * laboratorio and read by ventana.
     */
    static final Map<String, Path> mejores = new HashMap<>();
    static LaboratorioPruebas lab;
    /**
     * Set by the dialog responder on the FX thread and polled from the test thread, hence
     * volatile; null means no report yet.
     */
    static volatile String informe;

    /**
     * Saves one material whose kerf of 4 equals the request's SAW=4, builds the window on the FX
     * thread and creates the laboratory there. The laboratory gets the fixed request, reads the
     * executable path from the window's "exe" field on each call, and discards results.
     */
    public static void main(String[] a) throws Exception {
        Preferences.userNodeForPackage(OptiPlac.class).putBoolean("optron.soloNexus", false);
        Material m = new Material();
        m.codigo = "010000"; m.descripcion = "Float incoloro 6 mm"; m.familia = "VIDRIO"; m.espesorMm = 6; m.kerfMm = 4;
        new MaterialManager(Paths.get("materiales")).guardar(m, false);
        FxPrueba.enFx(OptiPlacTest::ventana);
        TextField exe = (TextField) OptiPlacTest.campo(OptiPlacTest.v, "exe");
        lab = FxPrueba.enFx(() -> new LaboratorioPruebas(() -> SOLICITUD, exe::getText, lista -> { }));
        OptiPlacTest.pasos(PuenteOPTronTest.class, "laboratorio", "ventana", "cancelar");
    }

    /** Serie original y 2 en automático con cada motor: puestos 1.º y 2.º, archivos en bridge/resultados/laboratorio. */
    static void laboratorio() throws Exception {
        for (String motor : new String[]{"Motor Old", "Motor Actual"}) {
            // Each engine is paired with the bridge folder holding its stub copy.
            String v = motor.equals("Motor Old") ? "v3" : "v5";
            serie(motor, "original,2");
            // Waits, up to 60 s, until a Finalizado, Cancelado or Interrumpido label appears.
            esperar(() -> !estado().isEmpty());
            String fin = FxPrueba.enFx(PuenteOPTronTest::estado);
            assertTrue(fin.startsWith("Finalizado: 2 de 2"), fin);
            // The session folder is the text after "· " in the final status.
            Path sesion = Paths.get(fin.substring(fin.indexOf("· ") + 2));
            assertTrue(sesion.startsWith(Paths.get("bridge", "resultados", "laboratorio").toAbsolutePath()));
            String texto = Files.readString(sesion.resolve("comparativa.txt"));
            String registros = texto.substring(texto.indexOf("REGISTROS:"), texto.indexOf("DATOS DETALLADOS"));
            System.out.println(registros);
            // Both rank 1 and rank 2 rows must exist.
            assertTrue(registros.contains("\n1\t") && registros.contains("\n2\t"), registros);
            // The 7 equals the 3 + 4 pieces in SOLICITUD.
            assertTrue(registros.contains("\tSustituto OPTron (" + v + ")\tOK\t1\t7\t"), registros);
            // The folder names map to the "original,2" levels run in AUTO, and each must record
            // the request unchanged.
            for (String e : new String[]{"E01_Nivel_original_AUTO", "E02_Nivel_2_AUTO"})
                assertEquals(Files.readString(sesion.resolve(e).resolve("solicitud.txt")),
                        Files.readString(sesion.resolve(e).resolve("parametros_utilizados.txt")));
            // The last tab-separated column of the rank-1 row is that scenario's result folder.
            for (String l : registros.split("\n")) if (l.startsWith("1\t")) mejores.put(motor, Paths.get(l.substring(l.lastIndexOf('\t') + 1)));
        }
    }

    /** Lo que la tarea de execute() entrega a onEjecucionTerminada: resultado.txt del puente y CARPETA_RESULTADOS. */
    static void ventana() throws Exception {
        for (String motor : mejores.keySet()) {
            // Rebuilds what execute()'s task returns: the bridge output plus the
            // CARPETA_RESULTADOS line pointing at the folder.
            List<String> lineas = new ArrayList<>(Files.readAllLines(mejores.get(motor).resolve("resultado.txt")));
            lineas.add("CARPETA_RESULTADOS|" + mejores.get(motor));
            Task<List<String>> tarea = new Task<>() { protected List<String> call() { return lineas; } };
            tarea.run(); // el valor llega por Platform.runLater, antes de la llamada siguiente
            FxPrueba.enFx(() -> {
                ((Pane) OptiPlacTest.campo(OptiPlacTest.v, "pictures")).getChildren().clear(); // como execute() al empezar
                // Queues a responder that captures the report text and closes the dialog, so
                // onEjecucionTerminada does not block the FX thread.
                OptiPlacTest.respuestas.add(r -> { informe = ((TextArea) r.lookup(".text-area")).getText(); r.getScene().getWindow().hide(); });
                // Called by reflection with a fresh timeline, stage and cancel flag, the fixed
                // request, the engine label, the current material and a start time.
                OptiPlacTest.llamar(OptiPlacTest.v, "onEjecucionTerminada", new Timeline(), new Stage(), tarea, new AtomicBoolean(),
                        SOLICITUD, motor, "Proyecto", ((ComboBox<?>) OptiPlacTest.campo(OptiPlacTest.v, "materialSelector")).getValue(),
                        System.nanoTime(), null);
                return null;
            });
            esperar(() -> informe != null);
            assertTrue(informe.contains("Motor: " + motor), informe);
            // The editor must hold the 7 placed pieces after loading the result.
            assertEquals(7, FxPrueba.enFx(() -> ((LayoutEditor) OptiPlacTest.campo(OptiPlacTest.v, "editor")).datosParaPdf().pieces.size()));
            assertEquals(lineas.stream().filter(l -> l.startsWith("STOCK_INFO|")).count(), // una tarjeta por plancha en "Imágenes Layouts"
                    (long) FxPrueba.enFx(() -> ((Pane) OptiPlacTest.campo(OptiPlacTest.v, "pictures")).getChildren().size()));
            // Cleared so the next engine waits for its own report.
            informe = null;
        }
        // Expects exactly two entries in bridge/benchmark after both engines' results are shown.
        assertEquals(2, Paths.get("bridge", "benchmark").toFile().list().length);
    }

    /** Cancelar con Motor Actual (v5): el laboratorio escribe cancelar.flag junto a la solicitud y descarta el escenario. */
    static void cancelar() throws Exception {
        serie("Motor Actual", "original");
        // Waiting for procesoActivo to be set makes the cancel hit a running process, not one that
        // has not started yet.
        esperar(() -> privado("procesoActivo") != null);
        // Read before cancelling, because the scenario folder is where the flag file must appear.
        Path escenario = (Path) FxPrueba.enFx(() -> privado("directorioActivo"));
        FxPrueba.enFx(() -> { OptiPlacTest.boton(lab, "Cancelar").fire(); return null; });
        esperar(() -> !estado().isEmpty());
        // None of the single scenario's runs may count as completed.
        assertEquals("Cancelado: 0 de 1 escenarios completados.", FxPrueba.enFx(PuenteOPTronTest::estado));
        assertEquals("1", Files.readString(escenario.resolve("cancelar.flag")));
    }

    /**
     * Runs on the FX thread. It selects the engine in the window and clears old results. It then
     * puts the level list in the text field whose text starts with "original", unticks every
     * "Lado" box and starts the series.
     */
    static void serie(String motor, String niveles) throws Exception {
        FxPrueba.enFx(() -> {
            ((ComboBox<String>) OptiPlacTest.campo(OptiPlacTest.v, "engine")).setValue(motor);
            OptiPlacTest.boton(lab, "Limpiar resultados").fire();
            lab.lookupAll(".text-field").stream().map(n -> (TextField) n)
                    .filter(t -> t.getText().startsWith("original")).findFirst().orElseThrow().setText(niveles);
            lab.lookupAll(".check-box").stream().map(n -> (CheckBox) n)
                    .filter(c -> c.getText().startsWith("Lado")).forEach(c -> c.setSelected(false));
            OptiPlacTest.boton(lab, "Ejecutar escenarios").fire();
            return null;
        });
    }

    /**
     * Returns an empty string while no final status label exists, which is what esperar polls
     * against.
     */
    static String estado() {
        return lab.lookupAll(".label").stream().map(n -> ((Labeled) n).getText())
                .filter(t -> t.matches("(Finalizado|Cancelado|Interrumpido).*")).findFirst().orElse("");
    }

    /**
     * Reads a private field of the laboratory that must be an AtomicReference; any other type
     * throws ClassCastException.
     */
    static Object privado(String nombre) throws Exception {
        Field f = LaboratorioPruebas.class.getDeclaredField(nombre);
        f.setAccessible(true);
        return ((java.util.concurrent.atomic.AtomicReference<?>) f.get(lab)).get();
    }

    /**
     * Evaluates the condition on the FX thread every 100 ms and fails after 60 s (60 000 000 000
     * ns).
     */
    static void esperar(Callable<Boolean> condicion) throws Exception {
        for (long fin = System.nanoTime() + 60_000_000_000L; !FxPrueba.enFx(condicion); Thread.sleep(100))
            assertTrue(System.nanoTime() < fin, "tiempo agotado");
    }
}
