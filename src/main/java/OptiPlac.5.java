import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.prefs.Preferences;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Application;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.Separator;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.util.Duration;

import optron.OptronProgressListener;

import app.lineal.OptronSolver1D;
import app.search.CuttingPlanner;

public class OptiPlac extends Application {
    private final Preferences preferencias;
    private final ComboBox<String> engine = new ComboBox<>();
    private final ComboBox<Material> materialSelector = new ComboBox<>();
    private MaterialManager materialManager;

    public static class FormatoElegido {
        public final Formato formato;
        public final BooleanProperty marcado = new SimpleBooleanProperty(false);
        public final BooleanProperty sinLimite = new SimpleBooleanProperty(true);
        public final IntegerProperty cantidad = new SimpleIntegerProperty(1);
        public FormatoElegido(Formato formato) { this.formato = formato; }
    }
    private final ObservableList<FormatoElegido> formatosElegidos = FXCollections.observableArrayList();

    // ── Opciones comunes ──
    private final TextField saw = new TextField("3");
    private final TextField maxLevel = new TextField(""); // vacío = sin límite
    private final CheckBox layoutMin = new CheckBox("UseLayoutMinimization");
    private final CheckBox rotationMin = new CheckBox("MinimizeSheetRotation");


    private final ComboBox<String> firstCutDirection = new ComboBox<>();
    // ── Tabla de piezas ──
    private final TableView<PiezaDef> piezasTable = new TableView<>();
    private final ObservableList<PiezaDef> rows = FXCollections.observableArrayList();
    private final Label resumenProyecto = new Label("Trabajo manual \u2014 sin proyecto importado");
    private boolean cargandoProyecto = false;

    private final Button run = new Button("Optimizar");

    private static int readInt(TextField field) {
        return Integer.parseInt(field.getText().trim());
    }


    private List<String> construirSolicitud() {
        finalizarIngreso();
        try {
            licenciaActual();
        } catch (Exception invalida) {
            throw new IllegalStateException("Licencia OptiPlac NT no valida: "
                    + invalida.getMessage() + ". Abra Licencia para registrar este equipo.",
                    invalida);
        }
        if (soloNexus() && !"Optron - Nexus".equals(engine.getValue())) {
            actualizarMotoresDisponibles();
        }
        boolean dosD = is2d();
        List<String> lineas = new ArrayList<>();

        try {
            Material material = materialSelector.getValue();
            if (material == null) {
                throw new Exception("Seleccione un material.");
            }

            MaterialManager gestor = new MaterialManager(
                    rutaMaterialesActiva()
            );

            Material matActual = gestor.leer(material.codigo);

            if (matActual == null) {
                throw new java.io.IOException(
                        "Material no encontrado: "
                                + material.codigo
                );
            }

            if (!matActual.activo) {
                throw new Exception(
                        "El material esta inactivo: "
                                + matActual.codigo
                );
            }

            matActual.validar();

            double sierraMm = matActual.kerfMm;

            if (sierraMm < 0) {
                throw new Exception("Ancho de corte invalido");
            }
            saw.setText(Double.toString(sierraMm));
            boolean cargaAnterior = cargandoProyecto;
            cargandoProyecto = true;
            try {
                materialSelector.setValue(matActual);
                materialManager = gestor;
            } finally {
                cargandoProyecto = cargaAnterior;
            }
            piezasTable.refresh();
            avisarCambioFabricacion(material, matActual);

            lineas.add("MODE=" + (dosD ? "2D" : "1D"));
            lineas.add("SAW=" + sierraMm);

            if (dosD) {
                lineas.add("ANALYSIS_MATERIAL_CODE="
                        + matActual.codigo);
                lineas.add("ANALYSIS_MATERIAL_DESCRIPTION="
                        + matActual.descripcion
                        .replace('\r', ' ')
                        .replace('\n', ' '));
                lineas.add("ANALYSIS_THICKNESS="
                        + matActual.espesorMm);
                lineas.add("ANALYSIS_ROTATION="
                        + (matActual.permiteRotacion ? "1" : "0"));
                lineas.add("ANALYSIS_GRAIN="
                        + (matActual.tieneVeta ? "1" : "0"));
            }

            if (dosD) {
                lineas.add("TRIM_LEFT="
                        + matActual.margenIzquierdoMm);
                lineas.add("TRIM_RIGHT="
                        + matActual.margenDerechoMm);
                lineas.add("TRIM_TOP="
                        + matActual.margenSuperiorMm);
                lineas.add("TRIM_BOTTOM="
                        + matActual.margenInferiorMm);
                lineas.add("WASTE_SIZE_MIN="
                        + matActual.desperdicioMinimoMm);

                lineas.add("REMNANT_ENABLE="
                        + (matActual.generarRetazos ? 1 : 0));
                lineas.add("REMNANT_MIN_WIDTH="
                        + matActual.retazoAnchoMinimoMm);
                lineas.add("REMNANT_MIN_LENGTH="
                        + matActual.retazoLargoMinimoMm);
                lineas.add("REMNANT_MIN_AREA_M2="
                        + matActual.retazoAreaMinimaM2);
            } else if (matActual.margenIzquierdoMm > 0 || matActual.margenDerechoMm > 0 || matActual.margenSuperiorMm > 0 || matActual.margenInferiorMm > 0 || matActual.desperdicioMinimoMm > 0) {
                throw new Exception("Margenes y desperdicio minimo del material solo se admiten en 2D.");
            }


            if (formatosElegidos.isEmpty()) {
                throw new Exception(
                        "No hay formatos para este material. Registra uno primero.");
            }

            int totalPiezas = 0;

            for (PiezaDef p : rows) {
                if (p.getCantidad() > 0 && totalPiezas <= Integer.MAX_VALUE
                        - p.getCantidad()) {
                    totalPiezas += p.getCantidad();
                } else {
                    throw new Exception(
                            "Cantidad de piezas invalida");
                }
            }

            int formatosAgregados = 0;

            for (FormatoElegido elegido : formatosElegidos) {
                if (!elegido.marcado.get()) {
                    continue;
                }

                formatosAgregados++;

                Formato f = elegido.formato;

                int cantidad = elegido.sinLimite.get()
                        ? Math.max(1, totalPiezas)
                        : elegido.cantidad.get();

                if (cantidad <= 0) {
                    throw new Exception(
                            "Cantidad invalida para formato "
                                    + f.codigo);
                }

                if (f.anchoMm <= 0
                        || (dosD && f.largoMm <= 0)) {
                    throw new Exception(
                            "Dimensiones invalidas para formato "
                                    + f.codigo);
                }

                lineas.add("STOCK|"
                        + f.codigo
                        + "|" + f.anchoMm
                        + "|" + (dosD ? f.largoMm : 0)
                        + "|" + cantidad
                        + "|" + 0);
            }

            if (formatosAgregados == 0) {
                throw new Exception(
                        "Marca al menos un formato antes de optimizar.");
            }

            lineas.add("LAYOUT_MIN="
                    + (layoutMin.isSelected() ? 1 : 0));
            lineas.add("ROTATION_MIN="
                    + (rotationMin.isSelected() ? 1 : 0));

            if (dosD) {
                String direccion = firstCutDirection.getValue();
                String direccionNucleo = "Lado corto flexible".equals(direccion)
                        && esOptron(engine.getValue()) ? "SHORT" : "Lado corto".equals(direccion)
                        ? (esOptron(engine.getValue()) ? "SHORT_PRODUCTIVE" : "SHORT")
                        : "Lado largo".equals(direccion) ? "LONG" : "AUTO";
                lineas.add("CUT_DIRECTION=" + direccionNucleo);
            }
            if (dosD && "Optron - Pattern".equals(engine.getValue())) {
                lineas.add("OPTRON_ENGINE=PATTERN");
            }
            if (dosD && "Optron - Nexus".equals(engine.getValue())) {
                lineas.add("OPTRON_ENGINE=NEXUS");
            }
            if (dosD && "Optron - H\u00edbrido".equals(engine.getValue())) {
                lineas.add("OPTRON_ENGINE=HYBRID");
            }
            if (dosD && "Optron - Column Generation".equals(engine.getValue())) {
                lineas.add("OPTRON_ENGINE=COLUMN_GENERATION");
            }
            if (dosD && "Optron - Branch and Bound".equals(engine.getValue())) {
                lineas.add("OPTRON_ENGINE=BRANCH_BOUND");
            }
            if (dosD && "Optron - Beam Search".equals(engine.getValue())) {
                lineas.add("OPTRON_ENGINE=BEAM");
            }
            if (dosD && "Optron - \u00c1rboles".equals(engine.getValue())) {
                lineas.add("OPTRON_ENGINE=ARBOLES");
            }
            if (dosD && varianteLNS(engine.getValue()) != null) {
                lineas.add("OPTRON_ENGINE=LNS_" + varianteLNS(engine.getValue()));
                lineas.add("OPTRON_LNS_VARIANT=" + varianteLNS(engine.getValue()));
            }
            if (dosD && esOptron(engine.getValue())) {
                lineas.add("OPTRON_ADAPTIVE=1");
            }
            if (dosD && esOptron(engine.getValue())) {
                boolean finalCompacto = preferencias.getBoolean("optron.finalCompact", false);
                lineas.add("OPTRON_FINAL_COMPACT=" + (finalCompacto ? 1 : 0));
                if (finalCompacto) {
                    lineas.add("OPTRON_FINAL_COMPACT_SHEETS="
                            + preferencias.getInt("optron.finalCompactSheets", 0));
                    lineas.add("OPTRON_FINAL_COMPACT_TRIES="
                            + preferencias.getInt("optron.finalCompactTries", 64));
                }
            }
            if (dosD && !maxLevel.getText().trim().isEmpty()) {
                lineas.add("MAX_CUT_LEVEL=" + readInt(maxLevel));
            }

            if (rows.isEmpty()) {
                throw new Exception(
                        "Agrega al menos una pieza");
            }

            Set<String> ids = new HashSet<>();

            for (PiezaDef p : rows) {
                String id = p.getId().trim();

                if (id.isEmpty()
                        || id.contains("|")
                        || !ids.add(id)) {
                    throw new Exception(
                            "ID vacío, duplicado o con carácter |: "
                                    + id);
                }

                double ancho = p.getAncho();
                double alto = dosD ? p.getAlto() : 0;

                int cantidadPieza = p.getCantidad();

                if (ancho <= 0
                        || (dosD && alto <= 0)
                        || cantidadPieza <= 0) {
                    throw new Exception(
                            "Medidas de pieza inválidas");
                }

                if (dosD) {
                    boolean rotar = p.isRotar()
                            && matActual.permiteRotacion
                            && !matActual.tieneVeta;

                    lineas.add("P|"
                            + ancho
                            + "|" + alto
                            + "|" + cantidadPieza
                            + "|" + (rotar ? 1 : 0)
                            + "|" + id);
                } else {
                    lineas.add("P|"
                            + ancho
                            + "|" + cantidadPieza
                            + "|" + p.getAnguloInicio()
                            + "|" + p.getAnguloFin()
                            + "|" + id);

                }
            }


            return lineas;

        } catch (Exception ex) {
            throw new IllegalArgumentException(
                    "Revisa las medidas: "
                            + ex.getMessage(),
                    ex);
        }
    }


    private static BranchBoundEngine.License licenciaActual() throws Exception {
        return BranchBoundEngine.validarLicencia(BranchBoundEngine.leerLicencia());
    }

    private static boolean exigirLicencia(Window owner) {
        try {
            licenciaActual();
            return true;
        } catch (Exception licenciaInvalida) {
            return OptiLicenciaDialog.mostrar(owner);
        }
    }

    private int optronWorkers() {
        return OptronConfigDialog.trabajadores(preferencias);
    }

    private int optronAttempts() {
        return OptronConfigDialog.intentos(preferencias);
    }

    private void configurarOptron(Window owner) {
        OptronConfigDialog.mostrar(owner, preferencias, engine.getValue(), espacio2D());
        if (espacio2D()) {
            actualizarMotoresDisponibles();
        }
    }

    private void ejecutarOptron() {

        boolean dosD = espacio2D();
        List<String> solicitud;

        try {
            solicitud =
                    construirSolicitud();
        } catch (Exception ex) {
            alert(ex.getMessage());

            return;
        }
        Material materialActivo = materialSelector.getValue();
        int trabajadores =
                optronWorkers();
        int iteraciones =
                optronAttempts();
        String motorOptron = engine.getValue();
        String proyectoActivo = resumenProyecto.getText();

        Stage avance =
                new Stage();
        Window owner = materialSelector.getScene() == null
                ? null
                : materialSelector.getScene().getWindow();
        if (owner != null) {
            avance.initOwner(owner);
        }

        avance.initModality(
                javafx.stage.Modality.APPLICATION_MODAL
        );

        avance.setTitle((String) engine.getValue()
                + " - Optimizaci"
                + "\u00f3n "
                + (dosD
                ? "2D"
                : "1D"));
        avance.setResizable(false);

        AtomicBoolean cancelado =
                new AtomicBoolean(false);

        AtomicBoolean usarMejorResultado =
                new AtomicBoolean(false);

        AtomicBoolean finDisponible =
                new AtomicBoolean(false);
        AtomicReference<Runnable> actualizacion =
                new AtomicReference<>();

        Label estado =
                new Label(
                        "Preparando datos...");
        boolean nexusActivo =
                solicitud.contains(
                        "OPTRON_ENGINE=NEXUS");

        Label avanceNexus =
                new Label(
                        "Nexus: 0/"
                                + 27
                                + " estrategias evaluadas");

        avanceNexus.setWrapText(true);

        avanceNexus.setStyle(
                "-fx-text-fill: #194C7E; -fx-font-weight: bold;");

        AtomicReference<String> ultimaEstrategiaNexus = new AtomicReference<>("");

        LinkedHashSet<String> estrategiasNexusEvaluadas = new LinkedHashSet<>();
        Label tiempoTranscurrido =
                new Label(
                        "Tiempo transcurrido: 0 s");

        Label eta =
                new Label(
                        "Tiempo restante estimado: —");

        Label porcentaje =
                new Label("0%");

        Label progreso =
                new Label(
                        "Piezas optimizadas: —"
                );

        Label planchas =
                new Label(
                        (dosD
                                ? "Planchas"
                                : "Barras")
                                + ": —"
                );

        Label aprovechamiento =
                new Label(
                        "Aprovechamiento: —"
                );

        Label cortes =
                new Label(
                        "Cortes: —"
                );

        Label intentos =
                new Label(
                        "Intentos: —"
                );

        Label trabajadoresLabel =
                new Label(
                        "Trabajadores m\u00e1x.: "
                                + trabajadores
                );

        Label cpu =
                new Label(
                        "CPU proceso: —"
                );

        Label memoria =
                new Label(
                        "Heap Java: —"
                );
        AtomicReference<String> mensajeBolaBanco =
                new AtomicReference<>("—");
        AtomicInteger trabajadoresActivos =
                new AtomicInteger(0);
        ProgressBar barra =
                new ProgressBar(0);

        barra.setMaxWidth(
                Double.MAX_VALUE
        );

        barra.setPrefHeight(24);

        barra.setStyle(
                "-fx-accent: #2585BC;"
        );

        HBox.setHgrow(
                barra,
                Priority.ALWAYS
        );

        Button cancelar =
                new Button("Cancelar");

        Button usarMejor =
                new Button(
                        "Usar mejor resultado");
        usarMejor.setDisable(true);

        cancelar.setOnAction(
                e -> onCancelar(
                        cancelado, cancelar,
                        usarMejor, estado, e));

        usarMejor.setOnAction(
                e -> onUsarMejor(
                        usarMejorResultado, usarMejor,
                        estado, e));

        avance.setOnCloseRequest(
                e -> onCerrarVentana(cancelar, e)
        );

        Label titulo =
                new Label(
                        "OPTRON — OPTIMIZACIÓN EN PROCESO");

        titulo.setMaxWidth(
                Double.MAX_VALUE
        );

        titulo.setStyle(
                "-fx-background-color: #194C7E; " +
                        "-fx-text-fill: white; " +
                        "-fx-font-weight: bold; " +
                        "-fx-padding: 12;"
        );

        HBox acciones =
                new HBox(
                        10,
                        usarMejor,
                        cancelar
                );

        acciones.setAlignment(
                Pos.CENTER_RIGHT
        );

        GridPane indicadores =
                new GridPane();

        indicadores.setHgap(25);
        indicadores.setVgap(12);

        indicadores.add(
                tiempoTranscurrido,
                0,
                0
        );

        indicadores.add(
                eta,
                1,
                0
        );

        indicadores.add(
                aprovechamiento,
                0,
                1
        );

        indicadores.add(
                planchas,
                1,
                1
        );

        indicadores.add(
                progreso,
                0,
                2
        );

        if (dosD) {
            indicadores.add(
                    cortes,
                    1,
                    2
            );
        }

        indicadores.add(
                intentos,
                0,
                3
        );

        indicadores.add(
                trabajadoresLabel,
                1,
                3
        );

        indicadores.add(
                cpu,
                0,
                4
        );

        indicadores.add(
                memoria,
                1,
                4
        );

        VBox contenido =
                new VBox(
                        14,
                        titulo,
                        estado,
                        new HBox(
                                12,
                                barra,
                                porcentaje
                        ),
                        new Separator(),
                        indicadores,
                        new Separator(),
                        acciones
                );

        if (nexusActivo) {
            contenido.getChildren()
                    .add(2, avanceNexus);
        }

        contenido.setPadding(
                new Insets(20)
        );

        avance.setResizable(true);
        avance.setScene(new Scene(contenido, 680, nexusActivo ? 490 : 390));
        avance.setMinWidth(620);
        avance.setMinHeight(420);
        long inicioMs =
                System.nanoTime();

        OptronProgressListener progresoOptron =
                new OptronProgressListener() {

                    @Override
                    public void nexusCandidate(
                            String estrategia,
                            String mejorActual,
                            int evaluadas) {

                        estrategiasNexusEvaluadas.add(OptronNexusDialog.name(estrategia));
                        ultimaEstrategiaNexus.set(
                                evaluadas
                                        + "/"
                                        + 27
                                        + " | Mejor provisional: "
                                        + OptronNexusDialog.name(mejorActual)
                                        + "\n"
                                        + "Última estrategia: "
                                        + OptronNexusDialog.name(estrategia));
                    }


                    @Override
                    public boolean stopAfterBest() {
                        return usarMejorResultado.get();
                    }

                    @Override
                    public void attempts(
                            int completados,
                            int total,
                            String fase,
                            int mejorPiezas) {

                        mensajeBolaBanco.set(
                                fase + ": " + completados + " / " + total);
                    }

                    @Override
                    public void activeWorkers(int activos) {
                        trabajadoresActivos.set(activos);
                    }

                    @Override
                    public void update(
                            double avanceReal,
                            String mensaje,
                            int piezasColocadas,
                            int piezasTotales,
                            int planchasUsadas,
                            double aprovechamientoActual,
                            int cortesActuales,
                            boolean finalizado) {

                        finDisponible.set(finalizado);
                        actualizacion.set(() -> {

                            barra.setProgress(
                                    Math.max(
                                            barra.getProgress(),
                                            avanceReal));

                            porcentaje.setText(
                                    String.format(
                                            Locale.US,
                                            "%.0f%%",
                                            barra.getProgress() * 100));

                            if (!cancelado.get() && !usarMejorResultado.get()) {
                                estado.setText(mensaje);
                            }

                            progreso.setText(
                                    "Piezas optimizadas: "
                                            + piezasColocadas
                                            + " / "
                                            + piezasTotales);

                            planchas.setText(
                                    (dosD
                                            ? "Planchas: "
                                            : "Barras: ")
                                            + planchasUsadas);

                            aprovechamiento.setText(
                                    String.format(
                                            Locale.US,
                                            "Aprovechamiento: %.2f%%",
                                            aprovechamientoActual));

                            cortes.setText(
                                    "Cortes: "
                                            + cortesActuales);
                        });
                    }
                };

        Timeline relojVista =
                new Timeline(
                        new KeyFrame(
                                Duration.millis(200),
                                e -> actualizarVista(
                                        actualizacion,
                                        nexusActivo,
                                        ultimaEstrategiaNexus,
                                        avanceNexus,
                                        intentos,
                                        mensajeBolaBanco,
                                        trabajadoresLabel,
                                        trabajadoresActivos,
                                        trabajadores,
                                        memoria,
                                        cpu,
                                        inicioMs,
                                        tiempoTranscurrido,
                                        barra,
                                        eta,
                                        usarMejorResultado,
                                        cancelado,
                                        usarMejor,
                                        finDisponible,
                                        e)
                        )
                );

        relojVista.setCycleCount(
                Timeline.INDEFINITE
        );

        Task<List<String>> tarea =
                new Task<>() {

                    @Override
                    protected List<String> call()
                            throws Exception {

                        List<String> resultado =
                                dosD
                                        ? CuttingPlanner.solveWithAnalysis(
                                        solicitud,
                                        cancelado::get,
                                        iteraciones,
                                        trabajadores,
                                        progresoOptron)
                                        : OptronSolver1D.solveTimed(
                                        solicitud,
                                        cancelado::get,
                                        Math.max(6, iteraciones),
                                        trabajadores,
                                        progresoOptron);

                        if (cancelado.get()) {
                            throw new CancellationException();
                        }

                        Path carpetaPadre =
                                Paths.get(
                                        "bridge",
                                        "resultados");

                        Files.createDirectories(
                                carpetaPadre);

                        Path carpetaRun =
                                Files.createTempDirectory(
                                        carpetaPadre,
                                        dosD
                                                ? "Optron_2D_"
                                                : "Optron_1D_");

                        Files.write(
                                carpetaRun.resolve(
                                        "solicitud.txt"),
                                solicitud,
                                StandardCharsets.UTF_8);

                        Files.write(
                                carpetaRun.resolve(
                                        "resultado.txt"),
                                resultado,
                                StandardCharsets.UTF_8);

                        resultado.add(
                                "CARPETA_RESULTADOS|"
                                        + carpetaRun.toAbsolutePath());

                        return resultado;
                    }
                };

        Runnable restaurar =
                () -> {

                    relojVista.stop();

                    avance.setOnCloseRequest(
                            null);

                    avance.hide();

                    run.setDisable(false);
                };

        tarea.setOnSucceeded(
                e -> onTareaExitosa(
                        restaurar, cancelado,
                        solicitud, tarea,
                        motorOptron,
                        proyectoActivo,
                        materialActivo,
                        dosD,
                        iteraciones,
                        trabajadores,
                        inicioMs, e));

        tarea.setOnFailed(
                e -> onTareaFallida(
                        restaurar,
                        cancelado,
                        tarea, e));

        tarea.setOnCancelled(
                e -> onTareaCancelada(
                        restaurar, e)
        );

        run.setDisable(true);

        avance.show();

        relojVista.play();

        Thread hilo =
                new Thread(
                        tarea,
                        dosD
                                ? "Optron-2D-Worker"
                                : "Optron-1D-Worker"
                );

        hilo.setDaemon(true);

        hilo.start();
    }
}
