import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.prefs.Preferences;
import javafx.application.Application;
import javafx.application.Platform;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Separator;
import javafx.scene.control.Skin;
import javafx.scene.control.SplitPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.stage.Stage;
import javafx.stage.Window;

public class OptiPlac extends Application {

    private final Preferences preferencias;
    private OptiPlac trabajoLineal;
    private OptiPlac raizProyecto;
    private boolean interfazListaParaGuardar = false;
    private SplitPane splitPrincipal;
    private TabPane pestañasResultados;
    private final ComboBox<String> engine = new ComboBox<>();
    private final ComboBox<Material> materialSelector = new ComboBox<>();
    private final TextField maxLevel = new TextField("");
    private final CheckBox layoutMin = new CheckBox("UseLayoutMinimization");
    private final CheckBox rotationMin = new CheckBox("MinimizeSheetRotation");
    private final ComboBox<String> firstCutDirection = new ComboBox<>();
    private final ComboBox<String> mode = new ComboBox<>();
    private final Label resumenProyecto = new Label("Trabajo manual \u2014 sin proyecto importado");
    private final Button run = new Button("Optimizar");
    private final LayoutEditor editor;
    private final MetricasOptimizacion metricas = new MetricasOptimizacion();

    private void restaurarOpciones() {
        mode.setValue(espacio2D() ? "2D - Planchas" : "1D - Barras");
        engine.setValue(motorBase());
        seleccionarDireccionGuardada(preferencias.get(claveDireccion(engine.getValue()), preferencias.get("main.direccion", "Automático")), true);
        layoutMin.setSelected(preferencias.getBoolean("main.layoutMin", layoutMin.isSelected()));
        rotationMin.setSelected(preferencias.getBoolean("main.rotationMin", rotationMin.isSelected()));
        maxLevel.setText(preferencias.get("main.maxLevel", maxLevel.getText()));
        String material = preferencias.get("main.material", "");
        for (Material item : materialSelector.getItems()) {
            if (material.equals(item.codigo)) {
                materialSelector.setValue(item);
                break;
            }
        }
        int pestaña = preferencias.getInt("main.pestana", 0);
        if (pestañasResultados != null && pestaña >= 0 && pestaña < pestañasResultados.getTabs().size() && !pestañasResultados.getTabs().get(pestaña).isDisable()) {
            pestañasResultados.getSelectionModel().select(pestaña);
        }
    }

    private void guardarOpciones() {
        preferencias.put("main.modo", mode.getValue());
        preferencias.put("main.motor", engine.getValue());
        preferencias.put("main.direccion", firstCutDirection.getValue());
        if (espacio2D()) {
            preferencias.put(claveDireccion(engine.getValue()), firstCutDirection.getValue());
        }
        preferencias.putBoolean("main.layoutMin", layoutMin.isSelected());
        preferencias.putBoolean("main.rotationMin", rotationMin.isSelected());
        preferencias.put("main.maxLevel", maxLevel.getText());
        Material material = materialSelector.getValue();
        if (material != null) {
            preferencias.put("main.material", material.codigo);
        }
        if (pestañasResultados != null) {
            preferencias.putInt("main.pestana", pestañasResultados.getSelectionModel().getSelectedIndex());
        }
        if (splitPrincipal != null) {
            preferencias.putDouble("main.divisor", splitPrincipal.getDividerPositions()[0]);
        }
        editor.guardarVista();
        editor.guardarSesion();
        guardarTrabajoVisible();
        try {
            preferencias.flush();
        } catch (Exception e) {
            System.err.println("Preferencias: " + e.getMessage());
        }
    }

    private void instalarIcono(Stage stage) {
        String[] rutasClasspath = {"/res/optiplac.png", "/optiplac.png"};
        for (String ruta : rutasClasspath) {
            try (InputStream entrada = OptiPlac.class.getResourceAsStream(ruta)) {
                if (entrada != null) {
                    Image icono = new Image(entrada);
                    if (!icono.isError()) {
                        stage.getIcons().add(icono);
                        return;
                    }
                }
            } catch (Exception e) {
                System.err.println("Icono " + ruta + ": " + e.getMessage());
            }
        }
        // Si no está en el classpath, se busca en el directorio de trabajo
        String[] rutasArchivo = {"src/res/optiplac.png", "res/optiplac.png"};
        for (String ruta : rutasArchivo) {
            Path archivo = Paths.get(ruta);
            if (Files.isRegularFile(archivo)) {
                try (InputStream entrada = Files.newInputStream(archivo)) {
                    Image icono = new Image(entrada);
                    if (!icono.isError()) {
                        stage.getIcons().add(icono);
                        return;
                    }
                } catch (Exception e) {
                    System.err.println("Icono " + ruta + ": " + e.getMessage());
                }
            }
        }
        System.err.println("Icono de OptiPlac no encontrado: src/res/optiplac.png");
    }

    private HBox crearBarraComun(TabPane tabs, Tab tab2D) {
        Label etiquetaCorte = new Label();
        etiquetaCorte.setStyle("-fx-font-weight: bold; -fx-text-fill: #194C7E;");
        Label etiquetaMotor = new Label("MOTOR DE OPTIMIZACIÓN");
        ComboBox<String> motorUnificado = new ComboBox<>();
        motorUnificado.getItems().setAll(motoresDisponibles());
        motorUnificado.setPrefWidth(205);
        // Evita que la sincronización programática del combo dispare su acción
        final boolean[] sincronizando = {false};
        motorUnificado.setOnAction(_event -> {
            if (sincronizando[0]) return;
            OptiPlac actual = tabs.getSelectionModel().getSelectedItem() == tab2D ? this : trabajoLineal;
            String seleccion = motorUnificado.getValue();
            if (actual != null && seleccion != null && actual.engine.getItems().contains(seleccion) && !seleccion.equals(actual.engine.getValue())) {
                actual.engine.setValue(seleccion);
            }
        });

        Button btnOptron = new Button("Optron");
        decorar(btnOptron, "settings", "");
        btnOptron.setTooltip(new Tooltip("Configurar rendimiento de Optron"));

        Button btnNuevo = new Button("Nuevo");
        decorar(btnNuevo, "new", "");
        btnNuevo.setTooltip(new Tooltip("Crear nuevo proyecto (ambos espacios)"));
        btnNuevo.setOnAction(_event -> nuevoProyectoCompleto());

        Button btnGuardarProyecto = new Button("Guardar");
        decorar(btnGuardarProyecto, "save", "");
        btnGuardarProyecto.setTooltip(new Tooltip("Guardar proyecto actual (*.opl)"));
        btnGuardarProyecto.setOnAction(_event -> guardarProyectoCompleto());

        Button btnAbrirProyecto = new Button("Proyectos");
        decorar(btnAbrirProyecto, "open", "");
        btnAbrirProyecto.setOnAction(_event -> cargarProyectoCompleto());

        Button btnImportar = new Button("Importar proyecto");
        decorar(btnImportar, "import", "opt-accent");
        btnImportar.setOnAction(_event -> (tabs.getSelectionModel().getSelectedItem() == tab2D ? this : trabajoLineal).abrirImportacion());

        Button btnPdf = new Button("PDF");
        decorar(btnPdf, "formats", "");
        btnPdf.setTooltip(new Tooltip("Exportar layout del espacio activo"));
        btnPdf.setOnAction(_event -> {
            OptiPlac activa = tabs.getSelectionModel().getSelectedItem() == tab2D ? this : trabajoLineal;
            Window propietario = btnPdf.getScene().getWindow();
            if (activa.espacio2D()) {
                LayoutPDFExport.mostrar(propietario, activa.editor, activa.resumenProyecto.getText());
            } else {
                LayoutPDFExport1D.mostrar(propietario, activa.editor, activa.resumenProyecto.getText());
            }
        });

        MenuButton btnLicencia = new MenuButton("Licencia");
        btnLicencia.setTooltip(new Tooltip("Consultar o actualizar la licencia del equipo"));
        MenuItem itemLicencia = new MenuItem("Ver licencia / Activar equipo...");
        itemLicencia.setOnAction(_event -> OptiLicenciaDialog.mostrar(btnLicencia.getScene() == null ? null : btnLicencia.getScene().getWindow()));
        btnLicencia.getItems().add(itemLicencia);
        btnLicencia.setMinHeight(37);

        Button btnOptimizar = new Button("Optimizar");
        decorar(btnOptimizar, "play", "opt-primary");
        btnOptimizar.setMinWidth(154);
        btnOptimizar.setMinHeight(37);
        btnOptimizar.setOnAction(_event -> (tabs.getSelectionModel().getSelectedItem() == tab2D ? this : trabajoLineal).run.fire());

        for (Button boton : new Button[]{btnNuevo, btnGuardarProyecto, btnAbrirProyecto, btnImportar, btnPdf}) {
            boton.setMinHeight(37);
        }

        Region escudo = new Region();
        HBox.setHgrow(escudo, Priority.ALWAYS);
        Node logo = InformeOptimizacion.logo(164, 38);
        HBox barra = new HBox(9, logo, new Separator(Orientation.VERTICAL), etiquetaCorte, etiquetaMotor, motorUnificado, btnOptron,
                escudo, btnNuevo, btnGuardarProyecto, btnAbrirProyecto, btnImportar, btnPdf, btnOptimizar, btnLicencia);
        barra.setAlignment(Pos.CENTER_LEFT);
        barra.setPadding(new Insets(5, 12, 5, 12));
        barra.getStyleClass().add("opt-toolbar");
        barra.setStyle("-fx-background-color: linear-gradient(to bottom, #cfe6ff 0%, #eaf4ff 55%, #ffffff 100%); "
                + "-fx-border-color: #b7cfe8; -fx-border-width: 0 0 1 0;");

        // Ajusta la barra común al espacio (2D o 1D) de la pestaña activa
        Runnable sincronizarBarra = () -> {
            OptiPlac activa = tabs.getSelectionModel().getSelectedItem() == tab2D ? this : trabajoLineal;
            etiquetaCorte.setText(activa.espacio2D() ? "CORTE 2D · PLANCHAS" : "CORTE 1D · LINEALES");
            if (btnOptimizar.disableProperty().isBound()) btnOptimizar.disableProperty().unbind();
            btnOptimizar.disableProperty().bind(activa.run.disableProperty());
            sincronizando[0] = true;
            try {
                if (!motorUnificado.getItems().equals(activa.motoresDisponibles())) {
                    motorUnificado.getItems().setAll(activa.motoresDisponibles());
                }
                motorUnificado.setValue(activa.engine.getValue());
            } finally { sincronizando[0] = false; }
            motorUnificado.setTooltip(new Tooltip(activa.descripcionMotor()));
            btnOptron.setVisible(activa.espacio2D() || esOptron(activa.engine.getValue()));
            btnOptron.setManaged(btnOptron.isVisible());
            btnOptron.disableProperty().unbind();
            btnOptron.disableProperty().bind(activa.run.disableProperty());
        };
        btnOptron.setOnAction(_event -> {
            (tabs.getSelectionModel().getSelectedItem() == tab2D ? this : trabajoLineal).configurarOptron(btnOptron.getScene().getWindow());
            sincronizarBarra.run();
        });
        engine.valueProperty().addListener((observado, anterior, nuevo) -> {
            if (tabs.getSelectionModel().getSelectedItem() == tab2D) sincronizarBarra.run();
        });
        trabajoLineal.engine.valueProperty().addListener((observado, anterior, nuevo) -> {
            if (tabs.getSelectionModel().getSelectedItem() != tab2D) sincronizarBarra.run();
        });
        tabs.getSelectionModel().selectedItemProperty().addListener((observado, anterior, nuevo) -> sincronizarBarra.run());
        sincronizarBarra.run();
        return barra;
    }

    @Override
    public void start(Stage stage) {
        stage.setTitle("OptiPlac NT - Optimizador de corte");
        instalarIcono(stage);
        if (!exigirLicencia(null)) {
            stage.close();
            Platform.exit();
            return;
        }
        migrarSesionAnterior();

        trabajoLineal = new OptiPlac("1d");
        trabajoLineal.raizProyecto = this;
        TabPane tabs = new TabPane();
        Tab tab2D = new Tab("2D · PLANCHAS", createView());
        Tab tab1D = new Tab("1D · LINEALES", trabajoLineal.createView());
        tab2D.setClosable(false);
        tab1D.setClosable(false);
        tabs.getTabs().addAll(tab2D, tab1D);
        tabs.getSelectionModel().select(preferencias.getInt("main.espacioActivo", 0) == 1 ? tab1D : tab2D);
        tabs.getSelectionModel().selectedIndexProperty().addListener((observado, anterior, nuevo)
                -> preferencias.putInt("main.espacioActivo", nuevo.intValue()));
        HBox barraComun = crearBarraComun(tabs, tab2D);
        BorderPane contenedor = new BorderPane();
        contenedor.setTop(barraComun);
        contenedor.setCenter(tabs);
        Scene scene = new Scene(contenedor,
                Math.max(900, preferencias.getDouble("main.ancho", 1100)),
                Math.max(650, preferencias.getDouble("main.alto", 770)));
        try {
            URL recurso = OptiPlac.class.getResource("/res/optiplac-theme.css");
            if (recurso == null) recurso = OptiPlac.class.getResource("/optiplac-theme.css");
            if (recurso != null) {
                scene.getStylesheets().add(recurso.toExternalForm());
            } else {
                File css = new File("src/res/optiplac-theme.css");
                if (css.isFile()) scene.getStylesheets().add(css.toURI().toString());
                else System.err.println("Falta src/res/optiplac-theme.css: se usará tema JavaFX predeterminado");
            }
        } catch (Exception e) {
            System.err.println("CSS OptiPlac: " + e.getMessage());
        }
        stage.setScene(scene);
        stage.setMaximized(preferencias.getBoolean("main.maximizado", false));
        stage.setOnCloseRequest(_event -> {
            guardarOpciones();
            if (trabajoLineal != null) trabajoLineal.guardarOpciones();
            preferencias.putBoolean("main.maximizado", stage.isMaximized());
            if (!stage.isMaximized()) {
                preferencias.putDouble("main.ancho", stage.getWidth());
                preferencias.putDouble("main.alto", stage.getHeight());
            }
        });
        stage.show();
        interfazListaParaGuardar = true;
        restaurarTrabajoVisible();
        trabajoLineal.restaurarTrabajoVisible();
        if (editor.restaurarSesion()) {
            resumenProyecto.setText("Ultimo layout 2D recuperado (copia local). Optimiza nuevamente para sustituirlo.");
        }
        if (trabajoLineal.editor.restaurarSesion()) {
            trabajoLineal.resumenProyecto.setText("Ultimo layout 1D recuperado (copia local). Optimiza nuevamente para sustituirlo.");
        }
        Platform.runLater(() -> {
            if (splitPrincipal != null) {
                splitPrincipal.setDividerPositions(Math.max(.15, Math.min(.70, preferencias.getDouble("main.divisor", .36))));
            }
            if (trabajoLineal.splitPrincipal != null) {
                trabajoLineal.splitPrincipal.setDividerPositions(Math.max(.15, Math.min(.70, trabajoLineal.preferencias.getDouble("main.divisor", .36))));
            }
        });

        List<String> parametros = getParameters().getRaw();
        for (int i = 0; i < parametros.size(); i++) {
            if (!"--input".equals(parametros.get(i))) {
                continue;
            }
            if (i + 1 >= parametros.size()) {
                alert("Falta la ruta despues de --input");
            } else {
                importarProyecto(Paths.get(parametros.get(i + 1)));
            }
            break;
        }
    }

    @Override
    public void stop() {
        if (!interfazListaParaGuardar) {
            return;
        }
        guardarOpciones();
        if (trabajoLineal != null) {
            trabajoLineal.guardarOpciones();
        }
    }

    public static void main(String[] args) {
        launch(args);
    }

    private void guardarPestana(ObservableValue<? extends Number> observado, Number anterior, Number nuevo) {preferencias.putInt("main.pestana", nuevo.intValue());}

    private void guardarDivisor(ObservableValue<? extends Number> observado, Number anterior, Number nuevo) {preferencias.putDouble("main.divisor", nuevo.doubleValue());}

    private void guardarRotacionMin(ObservableValue<? extends Boolean> obs, Boolean ant, Boolean nv) {
        preferencias.putBoolean("main.rotationMin", nv);
        try {
            preferencias.flush();
        } catch (Exception e) {
            System.err.println("No se pudo guardar MinimizeSheetRotation: " + e.getMessage());
        }
    }

    private void guardarLayoutMin(ObservableValue<? extends Boolean> obs, Boolean ant, Boolean nv) {
        preferencias.putBoolean("main.layoutMin", nv);
        try {
            preferencias.flush();
        } catch (Exception e) {
            System.err.println("No se pudo guardar UseLayoutMinimization: " + e.getMessage());
        }
    }

    private static void sincronizarOptron(TabPane tabs, Tab tab2D, Tab tab1D, ObservableValue<? extends String> obs, String anterior, String nuevo) {
        if (esOptron(nuevo) && tabs.getSelectionModel().getSelectedItem() == tab2D) {
            tabs.getSelectionModel().select(tab1D);
        }
    }

    private void cargarMetricas(ActionEvent _event) {
        metricas.cargar(editor.exportarPiezasEditadas());
    }

    private void guardarAvanzadoExpandido(ObservableValue<? extends Boolean> obs, Boolean ant, Boolean nv) {
        preferencias.putBoolean("main.advancedExpanded", nv);
    }

    private static void estilizarAlCambiarSkin(TitledPane titulo, ObservableValue<? extends Skin<?>> obs, Skin<?> ant, Skin<?> nv) {
        if (nv != null) {
            Platform.runLater(() -> estilizarTituloAvanzado(titulo));
        }
    }

    private static void estilizarAlCambiarScene(TitledPane titulo, ObservableValue<? extends Scene> obs, Scene ant, Scene nv) {
        if (nv != null) {
            Platform.runLater(() -> estilizarTituloAvanzado(titulo));
        }
    }

    private void recargarFormatosAccion(ActionEvent _event) {
        recargarFormatos(null);
    }

    private void abrirFormatosAccion(ActionEvent _event) {
        abrirFormatos();
    }

    private void buscarMaterialAccion(ActionEvent _event) {
        buscarMaterial();
    }

}
