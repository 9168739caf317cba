/*
 * Drives the main window end to end in a child JVM. main seeds one material and one format in the
 * working folder and builds the 2D and 1D workspaces as the application's start does. It then runs
 * espacios, filas, resultado, opl and json in that order against the same window. Each step prints
 * OK or FALLO with a stack trace, and each JUnit test in the parent only looks for its own OK line
 * in the captured output. Dialogs are answered by queued callbacks matched to new stages; private
 * OptiPlac members are reached through reflection.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import javafx.application.Platform;
import javafx.collections.ListChangeListener;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Labeled;
import javafx.scene.control.Tab;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;
import javafx.stage.Window;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * La ventana principal armada como start() la arma tras exigirLicencia (que no se llama). Corre en una JVM hija
 * cuya carpeta de trabajo (materiales/, formatos/, proyectos/, bridge/) y user.home son temporales; los pasos
 * se ejecutan en orden sobre la misma ventana.
 */
class OptiPlacTest {
    @TempDir
    static Path dir;
    static String salida;

    @BeforeAll
    static void correr() throws Exception {
        // Runs once for the class; every test below only inspects this captured output.
        salida = hija(OptiPlacTest.class, dir);
    }

    /** Corre main de la clase en una JVM hija con carpeta de trabajo y user.home = dir; devuelve su salida. */
    static String hija(Class<?> clase, Path dir) throws Exception {
        // The child gets the parent's class path, extended with the URLs of a URLClassLoader when
        // the tests are loaded through one, so it can load this class and the application.
        String cp = System.getProperty("java.class.path");
        if (OptiPlacTest.class.getClassLoader() instanceof URLClassLoader u) // lanzador de consola con -cp
            for (URL url : u.getURLs()) cp += File.pathSeparator + Paths.get(url.toURI());
        Path log = dir.resolve("salida.txt");
        // The temporary folder is both working directory and user.home of the child, so relative
        // paths such as materiales and proyectos resolve inside it; stderr is merged into the same
        // log.
        Process p = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-Duser.home=" + dir, "-cp", cp, clase.getName()).directory(dir.toFile())
                .redirectErrorStream(true).redirectOutput(log.toFile()).start();
        // A child still alive after 100 seconds is killed, and whatever it wrote so far is
        // returned; any missing OK lines then fail their tests.
        if (!p.waitFor(100, TimeUnit.SECONDS)) p.destroyForcibly().waitFor();
        return Files.readString(log);
    }

    @Test void construyeAmbosEspacios() { assertTrue(salida.contains("OK espacios"), salida); }
    @Test void agregaYEditaFila() { assertTrue(salida.contains("OK filas"), salida); }
    @Test void muestraResultadoEnEditor() { assertTrue(salida.contains("OK resultado"), salida); }
    @Test void guardaYCargaProyectoOpl() { assertTrue(salida.contains("OK opl"), salida); }
    @Test void importaProyectoJson() { assertTrue(salida.contains("OK json"), salida); }

    // ── JVM hija: carpeta de trabajo = dir ──
    static final Deque<Consumer<Parent>> respuestas = new ArrayDeque<>();
    /**
     * Titles of stages that opened with no queued answer; pasos requires this list to be empty
     * after each step.
     */
    static final List<String> inesperados = new ArrayList<>();
    /**
     * Default answer: fires every button whose type is marked as the dialog pane's default button,
     * which accepts the dialog.
     */
    static final Consumer<Parent> ACEPTAR = r -> {
        DialogPane d = (DialogPane) r.lookup(".dialog-pane");
        for (ButtonType t : d.getButtonTypes())
            if (t.getButtonData().isDefaultButton()) ((ButtonBase) d.lookupButton(t)).fire();
    };
    static OptiPlac v;
    static Parent vista, raiz;

    public static void main(String[] a) throws Exception {
        Material m = new Material();
        // The 4 mm kerf is what espacios later expects to see as 4.0 in the saw field.
        m.codigo = "010000"; m.descripcion = "Float incoloro 6 mm"; m.familia = "VIDRIO"; m.espesorMm = 6; m.kerfMm = 4;
        new MaterialManager(Paths.get("materiales")).guardar(m, false);
        Formato f = new Formato();
        f.codigo = "F00001"; f.codigoMaterial = "010000"; f.descripcion = "Plancha 3210 x 2250"; f.anchoMm = 3210; f.largoMm = 2250;
        new FormatoManager(Paths.get("formatos")).guardar(f, false);
        FxPrueba.enFx(OptiPlacTest::ventana);
        // Order matters: filas adds the fourth row that opl saves and reloads, and json replaces
        // the rows last.
        pasos(OptiPlacTest.class, "espacios", "filas", "resultado", "opl", "json");
    }

    /** Corre en orden los pasos (métodos estáticos) de la clase, imprime OK o FALLO de cada uno y cierra la JVM hija. */
    static void pasos(Class<?> clase, String... nombres) {
        for (String paso : nombres) {
            try {
                // Each step is a static no-argument method looked up by name, so its assertion
                // failures land in the catch below.
                clase.getDeclaredMethod(paso).invoke(null);
                assertEquals(List.of(), inesperados, "diálogos sin respuesta");
                System.out.println("OK " + paso);
            } catch (Throwable e) {
                System.out.println("FALLO " + paso);
                e.printStackTrace(System.out);
            }
        }
        // The explicit exit ends the child even though the JavaFX toolkit is kept alive with
        // implicit exit off.
        System.exit(0);
    }

    /** Lo que start() hace después de exigirLicencia: los espacios 2D y 1D, la barra común y la escena. */
    static Object ventana() throws Exception {
        // The 2D OptiPlac uses the public constructor and the 1D one the private String
        // constructor. They are linked both ways through trabajoLineal and raizProyecto before
        // either view is created.
        v = new OptiPlac();
        Constructor<OptiPlac> c = OptiPlac.class.getDeclaredConstructor(String.class);
        c.setAccessible(true);
        OptiPlac lineal = c.newInstance("1d");
        poner(v, "trabajoLineal", lineal);
        poner(lineal, "raizProyecto", v);
        vista = v.createView();
        Tab tab2D = new Tab("2D · PLANCHAS", vista);
        TabPane tabs = new TabPane(tab2D, new Tab("1D · LINEALES", lineal.createView()));
        BorderPane contenedor = new BorderPane(tabs);
        // The shared toolbar is built from the tab pane and the 2D tab.
        contenedor.setTop((Node) llamar(v, "crearBarraComun", tabs, tab2D));
        Stage stage = new Stage();
        stage.setScene(new Scene(contenedor, 1100, 770));
        stage.show();
        raiz = contenedor;
        // Each newly added Stage takes the next queued answer, applied later through runLater. A
        // stage with no answer is closed and its title recorded. Windows that are not Stages are
        // ignored.
        Window.getWindows().addListener((ListChangeListener<Window>) cambio -> {
            while (cambio.next())
                for (Window w : cambio.getAddedSubList()) {
                    if (!(w instanceof Stage s)) continue;
                    Consumer<Parent> r = respuestas.poll();
                    if (r == null) { inesperados.add(s.getTitle()); Platform.runLater(s::close); }
                    else Platform.runLater(() -> r.accept(s.getScene().getRoot()));
                }
        });
        return null;
    }

    /**
     * Checks the startup state of both workspaces: the seeded material selected with its kerf in
     * the saw field, one chosen format and three default rows each. The 1D table has its length
     * column relabelled and its height column hidden.
     */
    static void espacios() throws Exception {
        FxPrueba.enFx(() -> {
            OptiPlac lineal = (OptiPlac) campo(v, "trabajoLineal");
            assertEquals("010000", ((ComboBox<Material>) campo(v, "materialSelector")).getValue().codigo);
            assertEquals("4.0", ((TextField) campo(v, "saw")).getText());
            assertEquals(1, ((List<?>) campo(v, "formatosElegidos")).size());
            assertEquals(3, filas(v).size());
            assertEquals(3, filas(lineal).size());
            assertEquals("Long.", ((TableColumn<?, ?>) campo(lineal, "widthColumn")).getText());
            assertFalse(((TableColumn<?, ?>) campo(lineal, "heightColumn")).isVisible());
            return null;
        });
    }

    static void filas() throws Exception {
        // The first FX call adds a row and starts editing its width cell; the second finds the
        // editing text field in the table and commits a value.
        TableView<PiezaDef> t = FxPrueba.enFx(() -> {
            boton(vista, "Agregar pieza").fire();
            TableView<PiezaDef> tabla = (TableView<PiezaDef>) campo(v, "piezasTable");
            tabla.layout();
            tabla.edit(3, (TableColumn<PiezaDef, ?>) campo(v, "widthColumn"));
            return tabla;
        });
        FxPrueba.enFx(() -> {
            TextField campo = (TextField) t.lookup(".text-field");
            // The value uses a comma decimal separator and is committed with Enter; the assertions
            // expect 1250.5 on a fourth row named ITEM-4.
            campo.setText("1250,5");
            campo.fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.ENTER, false, false, false, false));
            assertEquals(4, filas(v).size());
            assertEquals("ITEM-4", filas(v).get(3).getId());
            assertEquals(1250.5, filas(v).get(3).getAncho());
            return null;
        });
    }

    static void opl() throws Exception {
        FxPrueba.enFx(() -> {
            // Each answer is queued before its button fires, since the listener claims it when the
            // dialog's stage appears. The typed name Obra prueba is saved as Obra_prueba.opl.
            respuestas.add(r -> { ((TextField) r.lookup(".text-field")).setText("Obra prueba"); ACEPTAR.accept(r); });
            boton(raiz, "Guardar").fire();
            assertTrue(Files.isRegularFile(Paths.get("proyectos", "Obra_prueba.opl")));
            ((TableView<?>) campo(v, "piezasTable")).getSelectionModel().select(0);
            boton(vista, "Eliminar seleccionada").fire();
            assertEquals(3, filas(v).size());
            // Two answers are queued in the order the stages open: the projects list, where the
            // first project is selected and opened, then the confirmation.
            respuestas.add(r -> { ((TableView<?>) r.lookup(".table-view")).getSelectionModel().select(0); boton(r, "Abrir proyecto").fire(); });
            respuestas.add(ACEPTAR); // "Cargar proyecto … ¿Continuar?"
            boton(raiz, "Proyectos").fire();
            return null;
        });
        // The reload is awaited from the test thread until the row count is back to four, so the
        // deleted row has been restored from the saved file.
        PuenteOPTronTest.esperar(() -> filas(v).size() == 4);
        FxPrueba.enFx(() -> {
            assertEquals("ITEM-1", filas(v).get(0).getId());
            assertEquals(1250.5, filas(v).get(3).getAncho());
            assertEquals("Proyecto: Obra prueba", ((Labeled) campo(v, "resumenProyecto")).getText());
            return null;
        });
    }

    static void json() throws Exception {
        // The imported material 020000 does not exist in the catalog yet, so the import has to
        // create it.
        Files.writeString(Paths.get("p.json"), "{\"version\":1,\"origen\":\"SICAN\",\"cabecera\":{\"codigoProyecto\":\"PRJ-1\"},"
                + "\"pedidos\":[{\"codigo\":\"1001\"}],"
                + "\"materiales\":[{\"codigo\":\"020000\",\"descripcion\":\"Laminado\",\"familia\":\"VIDRIO\",\"espesorMm\":8}],"
                + "\"piezas\":[{\"codigo\":\"V1\",\"codigoPedido\":\"1001\",\"codigoMaterial\":\"020000\","
                + "\"anchoMm\":650.5,\"altoMm\":1450,\"cantidad\":2}]}");
        FxPrueba.enFx(() -> {
            // One accepting answer covers the dialog the import opens. Afterwards the new material
            // is saved and selected, and the rows are replaced by the single imported piece
            // 1001/V1 with quantity 2.
            respuestas.add(ACEPTAR);
            llamar(v, "importarProyecto", Paths.get("p.json"));
            assertEquals("020000", ((ComboBox<Material>) campo(v, "materialSelector")).getValue().codigo);
            assertTrue(new MaterialManager(Paths.get("materiales")).existe("020000"));
            assertEquals(1, filas(v).size());
            assertEquals("1001/V1", filas(v).get(0).getId());
            assertEquals(650.5, filas(v).get(0).getAncho());
            assertEquals(2, filas(v).get(0).getCantidad());
            assertTrue(((Labeled) campo(v, "resumenProyecto")).getText().startsWith("Proyecto PRJ-1 — 1 pedidos"));
            return null;
        });
    }

    static void resultado() throws Exception {
        FxPrueba.enFx(() -> {
            // The shared 2D sample is fed to showResult; the log must report the lower bound of 2
            // sheets given by OPTRON_LB_VALUE.
            llamar(v, "showResult", new ArrayList<>(LayoutEditorTest.LINEAS_2D));
            assertEquals(3, ((LayoutEditor) campo(v, "editor")).datosParaPdf().pieces.size());
            assertTrue(((TextArea) campo(v, "log")).getText().contains("Cota inferior: 2 planchas"));
            return null;
        });
    }

    @SuppressWarnings("unchecked")
    static List<PiezaDef> filas(OptiPlac o) throws Exception { return (List<PiezaDef>) campo(o, "rows"); }

    static ButtonBase boton(Parent r, String texto) {
        // Finds the first button under r whose text equals texto exactly; orElseThrow fails the
        // step when there is none.
        return (ButtonBase) r.lookupAll(".button").stream()
                .filter(n -> texto.equals(((Labeled) n).getText())).findFirst().orElseThrow();
    }

    static Object campo(Object o, String nombre) throws Exception {
        // Only fields declared on OptiPlac itself can be read this way.
        Field f = OptiPlac.class.getDeclaredField(nombre);
        f.setAccessible(true);
        return f.get(o);
    }

    static void poner(Object o, String nombre, Object valor) throws Exception {
        Field f = OptiPlac.class.getDeclaredField(nombre);
        f.setAccessible(true);
        f.set(o, valor);
    }

    static Object llamar(Object o, String metodo, Object... args) throws Exception {
        // Calls the first declared OptiPlac method with that name, whatever its parameter count,
        // so the arguments must fit that method's signature.
        for (Method m : OptiPlac.class.getDeclaredMethods())
            if (m.getName().equals(metodo)) { m.setAccessible(true); return m.invoke(o, args); }
        throw new NoSuchMethodException(metodo);
    }
}
