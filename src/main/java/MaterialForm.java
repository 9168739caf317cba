/*
 * Runs a JavaFX window for editing material records stored as .mat files, with two tabs that
 * switch between a sheet catalog in the materiales folder and a linear catalog in materiales/1D.
 * Each tab change builds a new MaterialManager for the matching folder, reloads the list and
 * resets the form. The left list is loaded with manager.listar() and narrowed by the search text.
 * Selecting an item copies that Material into both the 2D and the 1D field sets. Saving reads the
 * fields of the active tab into a new Material, asks for confirmation when a loaded record is
 * being updated, writes it through the manager and selects the saved code again.
 */
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javafx.application.Application;
import javafx.collections.FXCollections;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

/** Editor independiente para maestro .mat usado por OptiPlac independiente. */
public class MaterialForm extends Application {

    /**
     * Replaced on every catalog change; listing, code generation and saving all go through the
     * instance that matches the selected tab.
     */
    private MaterialManager manager;

    /**
     * Shows only the subset of materiales that passes the search filter; filtrar replaces its
     * whole item list each time.
     */
    private final ListView<Material> lista = new ListView<Material>();
    /**
     * Each text change runs filtrar through the listener added in start.
     */
    private final TextField buscar = new TextField();
    /**
     * A new 2D record gets its code from manager.siguienteCodigo() and this field stays read-only;
     * cargar locks it for loaded records too.
     */
    private final TextField codigo = new TextField();
    private final TextField descripcion = new TextField();
    private final TextField familia = new TextField();
    private final TextField subtipo = new TextField();
    /**
     * Read-only; limpiar fills it with a fixed value and cargar with the stored origin.
     */
    private final TextField origen = new TextField();

    // Datos tecnicos que el motor actual aun no modela geometricamente.
    private final TextField espesor = new TextField();
    /**
     * Weight per square metre for sheets; guardar writes 0 to the record in the 1D catalog.
     */
    private final TextField peso = new TextField();

    // Parametros de corte, margenes y retazos.
    private final TextField kerf = new TextField();
    private final TextField izquierda = new TextField();
    private final TextField derecha = new TextField();
    private final TextField arriba = new TextField();
    private final TextField abajo = new TextField();
    private final TextField desperdicio = new TextField();
    private final TextField retazoAncho = new TextField();
    private final TextField retazoLargo = new TextField();
    /**
     * Minimum area in square metres, unlike the other three retazo fields, which are in
     * millimetres.
     */
    private final TextField retazoArea = new TextField();

    private final CheckBox activo = new CheckBox("Activo");
    private final CheckBox veta = new CheckBox("Tiene veta");
    private final CheckBox rotacion = new CheckBox("Permite rotacion de 90°");
    /**
     * Stored with the record like the other flags; rotulo and configurarCheck mark it as pending.
     */
    private final CheckBox beta = new CheckBox("Tiene beta");
    private final CheckBox retazos = new CheckBox("Generar retazos");
    /**
     * Limited to three fixed values; the veta listener in start disables it and resets it to
     * NINGUNA whenever veta is unchecked.
     */
    private final ComboBox<String> direccion = new ComboBox<String>(
            FXCollections.observableArrayList("NINGUNA", "HORIZONTAL", "VERTICAL"));
    private final TextArea observaciones = new TextArea();
    /**
     * Status text such as "Nuevo material", "Editando X", "Guardado: X" or the name of the active
     * catalog.
     */
    private final Label estado = new Label();

    /**
     * Full unfiltered result of the last manager.listar(); filtrar reads it and guardar searches
     * it to select the saved record again.
     */
    private List<Material> materiales = new ArrayList<Material>();
    /**
     * True after limpiar, false after cargar or a save; guardar uses it to decide whether to ask
     * for confirmation and what flag to pass to manager.guardar.
     */
    private boolean nuevo = true;
    /**
     * Trimmed; empty when the constructor receives null, and then start selects nothing at launch.
     */
    private final String codigoInicial;
    /**
     * Normalized to exactly "1D" or "2D"; any other value, including null, selects the 2D tab.
     */
    private final String tipoInicial;

    // Selector principal: 2D planchas y 1D lineales usan carpetas .mat independientes.
    private TabPane catalogos;
    /**
     * es1D compares the selected tab to tab1D by identity, so these two references must be the Tab
     * objects added to catalogos.
     */
    private Tab tab2D;
    private Tab tab1D;
    /**
     * Set while cambiarCatalogo runs, so selection events caused by refrescar do not call cargar
     * on a record from the previous catalog.
     */
    private boolean cambiandoCatalogo;
    /**
     * Same BorderPane as the scene root; its center is swapped between the two editor panels.
     */
    private BorderPane contenedorPrincipal;
    private Node panelEdicion2D;
    private Node panelEdicion1D;

    // Campos del editor 1D.
    private final TextField cod1D = new TextField();
    private final TextField desc1D = new TextField();
    private final TextField fam1D = new TextField();
    private final TextField subt1D = new TextField();
    private final TextField origen1D = new TextField();
    private final TextField secAncho1D = new TextField();
    private final TextField secAlto1D = new TextField();
    private final TextField pared1D = new TextField();
    private final TextField pesoMetro1D = new TextField();
    private final TextField kerf1D = new TextField();
    private final TextField retazoMin1D = new TextField();
    private final TextArea obs1D = new TextArea();
    private final CheckBox activo1D = new CheckBox("Activo");
    /**
     * Mapped to the same generarRetazos property as the 2D retazos box.
     */
    private final CheckBox recuperar1D = new CheckBox("Recuperar retazos");

    /**
     * JavaFX launch creates the Application through a public no-argument constructor, which opens
     * the 2D tab with nothing preselected.
     */
    public MaterialForm() { this(null, "2D"); }
    public MaterialForm(String codigoBusqueda) { this(codigoBusqueda, "2D"); }
    /**
     * Null search codes become empty; the type comparison ignores case, so "1d" also opens the
     * linear catalog.
     */
    public MaterialForm(String codigoBusqueda, String tipoCatalogo) {
        codigoInicial = codigoBusqueda == null ? "" : codigoBusqueda.trim();
        tipoInicial = "1D".equalsIgnoreCase(tipoCatalogo) ? "1D" : "2D";
    }

    /**
     * Returns false until start creates the tabs, so rutaActiva points to the 2D folder before
     * then.
     */
    private boolean es1D() {
        return catalogos != null && catalogos.getSelectionModel().getSelectedItem() == tab1D;
    }

    /**
     * Relative paths, resolved against the process working directory; the 1D catalog is a
     * subfolder of the 2D one.
     */
    private Path rutaActiva() { return es1D() ? Paths.get("materiales", "1D") : Paths.get("materiales"); }

    /**
     * Order matters here: the flag is raised first, the manager is replaced before refrescar and
     * limpiar because both use it, and limpiar runs last so the form ends up empty with a fresh
     * code. The finally block lowers the flag even when loading fails.
     */
    private void cambiarCatalogo() {
        try {
            cambiandoCatalogo = true;
            manager = new MaterialManager(rutaActiva());
            codigo.setEditable(es1D());
            if (contenedorPrincipal != null && panelEdicion1D != null) contenedorPrincipal.setCenter(es1D() ? panelEdicion1D : panelEdicion2D);
            codigo.setPromptText(es1D() ? "Ej.: ALN2001" : "Generado automaticamente");
            // Clearing fires the search listener, which filters the old list once before refrescar
            // loads the new catalog.
            buscar.clear();
            lista.getSelectionModel().clearSelection();
            refrescar();
            limpiar();
            estado.setText(es1D() ? "Catalogo 1D - perfiles y barras" : "Catalogo 2D - planchas");
        } catch (Exception exception) { error(exception); } finally { cambiandoCatalogo = false; }
    }

    @Override
    public void start(Stage stage) throws Exception {
        // The tabs are built before any manager exists, because rutaActiva reads the selected tab
        // to choose the folder.
        catalogos = new TabPane();
        tab2D = new Tab("2D · PLANCHAS");
        tab1D = new Tab("1D · LINEALES");
        tab2D.setClosable(false);
        tab1D.setClosable(false);
        catalogos.getTabs().addAll(tab2D, tab1D);
        // The initial tab is selected before the listener is attached, so this selection does not
        // run cambiarCatalogo; the manager is created by hand on the next line.
        catalogos.getSelectionModel().select("1D".equals(tipoInicial) ? tab1D : tab2D);
        manager = new MaterialManager(rutaActiva());
        catalogos.getSelectionModel().selectedItemProperty().addListener((obs, anterior, actual) -> cambiarCatalogo());

        BorderPane raiz = new BorderPane();
        raiz.setPadding(new Insets(12));
        contenedorPrincipal = raiz;

        VBox panelIzquierdo = new VBox(7,
                rotulo("MATERIALES", "familia", "Catálogo local de archivos .mat; selecciona uno para editarlo."),
                buscar,
                lista);
        panelIzquierdo.setPrefWidth(300);
        lista.setPrefHeight(700);
        buscar.setPromptText("Buscar codigo / nombre / familia");
        ayuda(buscar, "Buscar", "Filtra la lista de materiales por código, descripción o familia. No modifica los archivos .mat.");
        buscar.textProperty().addListener((obs, anterior, actual) -> filtrar());
        ayuda(lista, "Lista de materiales", "Selecciona un material existente para ver y editar su ficha. Su archivo .mat se guarda individualmente.");
        // A cleared selection arrives as null and is ignored, as are events during a catalog
        // change; any other selection loads the record into the form.
        lista.getSelectionModel().selectedItemProperty().addListener((obs, anterior, actual) -> { if (actual != null && !cambiandoCatalogo) cargar(actual); });

        raiz.setTop(catalogos);
        raiz.setLeft(panelIzquierdo);
        BorderPane.setMargin(panelIzquierdo, new Insets(0, 12, 0, 0));
        raiz.setStyle("-fx-font-family: 'Segoe UI'; -fx-font-size: 14px;");
        lista.setFixedCellSize(28);
        buscar.setPrefHeight(31);

        GridPane formulario = new GridPane();
        formulario.setHgap(14);
        formulario.setVgap(12);
        // Same height and minimum width for every 2D text field, so the two columns of label and
        // field pairs line up.
        for (TextField campo : Arrays.asList(codigo, descripcion, familia, subtipo, origen, espesor, peso, kerf,
                izquierda, derecha, arriba, abajo, desperdicio, retazoAncho, retazoLargo, retazoArea)) {
            campo.setPrefHeight(31);
            campo.setMinWidth(150);
        }
        direccion.setPrefHeight(31);

        // Grid row counter; each campo call uses the current row and then moves to the next one.
        int fila = 0;
        campo(formulario, fila++, "Codigo", codigo, "Descripcion", descripcion);
        campo(formulario, fila++, "Familia", familia, "Subtipo", subtipo);
        campo(formulario, fila++, "Origen", origen, "Espesor (mm)", espesor);
        campo(formulario, fila++, "Peso kg/m²", peso, "Kerf (mm)", kerf);
        // The label passed here is only used to look up markers and to title the tooltip; the text
        // of the check box stays as built.
        configurarCheck(activo, "activo", "Material habilitado", "Indica si el material está disponible para optimizar. Con la integración v17, un material inactivo bloquea la optimización.");
        configurarCheck(veta, "veta", "Tiene veta", "Indica que existe orientación de veta. Actualmente OptiPlac impide el giro de 90° de estas piezas por seguridad; no realiza una validación geométrica completa de veta.");
        configurarCheck(rotacion, "rotacion", "Permitir giro de 90°", "Autoriza rotar piezas 90° si la pieza también permite giro y no existen restricciones por veta. el motor de optimización recibe la autorización por pieza.");
        configurarCheck(beta, "beta", "Tiene beta", "Opción registrada en el material, pero pendiente de definir e implementar en las reglas de optimización. Actualmente no modifica ángulos ni cortes.");
        configurarCheck(retazos, "retazos", "Generar retazos", "Permite clasificar sobrantes como retazos recuperables. El motor sigue devolviendo los sobrantes físicos y el área libre real.");
        // Three check boxes share one row, in columns 0 to 2.
        formulario.add(activo, 0, fila);
        formulario.add(veta, 1, fila);
        formulario.add(rotacion, 2, fila);
        fila++;
        beta.setStyle("-fx-text-fill: #95610A; -fx-font-weight: bold;");
        formulario.add(beta, 0, fila++);
        // "Dirección de veta" matches esPendiente, so rotulo colors this label and appends the
        // pending dot.
        formulario.add(rotulo("Dirección de veta", "direccion", "Orientación declarada: NINGUNA, HORIZONTAL o VERTICAL. Por ahora se guarda, pero todavía no determina la orientación individual de cada pieza."), 0, fila);
        formulario.add(direccion, 1, fila);
        direccion.getStyleClass().add("opt-material-pendiente");
        direccion.setStyle("-fx-border-color: #DBA239; -fx-border-radius: 4px; -fx-background-radius: 4px;");
        ayuda(direccion, "Dirección de veta", "Configuración pendiente de conexión con la orientación específica de cada pieza. Por ahora, cuando el material tiene veta se bloquea el giro de 90 grados.");
        fila++;
        campo(formulario, fila++, "Margen izquierdo", izquierda, "Margen derecho", derecha);
        campo(formulario, fila++, "Margen superior", arriba, "Margen inferior", abajo);
        campo(formulario, fila++, "Desperdicio minimo (mm)", desperdicio, "Retazo ancho min. (mm)", retazoAncho);
        campo(formulario, fila++, "Retazo largo min. (mm)", retazoLargo, "Retazo area min. (m²)", retazoArea);
        // The check box spans two grid columns.
        formulario.add(retazos, 0, fila++, 2, 1);
        formulario.add(rotulo("Observaciones", "observaciones", "Notas del material; no se envían a el motor de optimización ni modifican el cálculo."), 0, fila);
        // The notes area spans three columns, from column 1 to the end of the grid.
        formulario.add(observaciones, 1, fila++, 3, 1);
        ayuda(observaciones, "Observaciones", "Texto libre para identificar restricciones u observaciones. No interviene en el cálculo de corte.");
        observaciones.setPrefRowCount(2);
        observaciones.setWrapText(true);

        // En 1D el codigo es el maestro del perfil y debe poder ingresarse manualmente.
        codigo.setEditable(es1D());
        origen.setEditable(false);
        // The listener fires only when the value changes, so it does not apply to the state the
        // box has before its first toggle.
        veta.selectedProperty().addListener((obs, anterior, activa) -> {
            direccion.setDisable(!activa);
            if (!activa) direccion.setValue("NINGUNA");
        });
        ScrollPane scroll = new ScrollPane(formulario);
        scroll.setFitToWidth(true);
        // The legend repeats the styling of asterisco() and pendiente() so it explains the markers
        // next to the fields.
        Label simboloImpacto = new Label("*");
        simboloImpacto.setStyle("-fx-text-fill: #C62828; -fx-font-weight: bold; -fx-font-size: 17px;");
        Label textoImpacto = new Label("Afecta directamente al cálculo de optimización");
        Label puntoPendiente = new Label("●  Configuración pendiente de implementación");
        puntoPendiente.setStyle("-fx-text-fill: #95610A; -fx-font-weight: bold;");
        HBox leyenda = new HBox(8, simboloImpacto, textoImpacto, new Label("     "), puntoPendiente);
        leyenda.setAlignment(Pos.CENTER_LEFT);
        leyenda.setPadding(new Insets(3, 2, 11, 2));
        VBox editor2D = new VBox(0, leyenda, scroll);
        VBox.setVgrow(scroll, Priority.ALWAYS);
        panelEdicion2D = editor2D;
        panelEdicion1D = crearEditor1D();
        // Shows the editor that matches the tab chosen at launch; later changes are made by
        // cambiarCatalogo.
        raiz.setCenter(es1D() ? panelEdicion1D : panelEdicion2D);

        Button btnNuevo = new Button("Nuevo");
        Button btnGuardar = new Button("Guardar");
        Button btnRecargar = new Button("Recargar");
        iconoBoton(btnNuevo, "nuevo", "Prepara una ficha nueva con un código generado. No escribe un archivo hasta pulsar Guardar.");
        iconoBoton(btnGuardar, "guardar", "Guarda los datos del material en su archivo .mat. Si ya existe, solicita confirmación antes de actualizar.");
        iconoBoton(btnRecargar, "recargar", "Vuelve a leer el catálogo de materiales desde la carpeta materiales. No guarda cambios pendientes.");
        // Each button handler catches its own exception and shows it in an error dialog, so a bad
        // number or a failed write does not close the window.
        btnNuevo.setOnAction(e -> { try { limpiar(); } catch (Exception ex) { error(ex); } });
        btnGuardar.setOnAction(e -> { try { guardar(); } catch (Exception ex) { error(ex); } });
        btnRecargar.setOnAction(e -> { try { refrescar(); } catch (Exception ex) { error(ex); } });

        HBox acciones = new HBox(9, btnNuevo, btnGuardar, btnRecargar, estado);
        acciones.setPadding(new Insets(12, 0, 0, 0));
        btnNuevo.setMinHeight(34); btnGuardar.setMinHeight(34); btnRecargar.setMinHeight(34);
        raiz.setBottom(acciones);

        stage.setTitle("OptiPlac - Materiales 2D / 1D (.mat)");
        stage.setScene(new Scene(raiz, 1240, 760));
        stage.setMinWidth(1160);
        stage.setMinHeight(700);
        stage.show();
        // Loads the list only after the window is shown; the initial search code is then matched
        // against the unfiltered items.
        refrescar();
        boolean seleccionado = false;
        if (!codigoInicial.isEmpty()) {
            buscar.clear();
            for (Material material : lista.getItems()) {
                // The match is exact and case-sensitive on the code; selecting the item fires the
                // list listener, which calls cargar.
                if (codigoInicial.equals(material.codigo)) {
                    lista.getSelectionModel().select(material);
                    lista.scrollTo(material);
                    seleccionado = true;
                    break;
                }
            }
        }
        // With no match the form starts as a new record, which in the 2D catalog also asks the
        // manager for a code.
        if (!seleccionado) limpiar();
    }

    /**
     * Looks for the icon on the classpath under /res/material-icons, then under /material-icons,
     * then in the src/res/material-icons and res/material-icons folders relative to the working
     * directory. Returns null when nothing is found, the image fails to decode or any exception
     * occurs; every caller then leaves the icon out.
     */
    private static ImageView png(String nombre) {
        String ruta = "/res/material-icons/" + nombre + ".png";
        try {
            InputStream entrada = MaterialForm.class.getResourceAsStream(ruta);
            if (entrada == null) entrada = MaterialForm.class.getResourceAsStream("/material-icons/" + nombre + ".png");
            if (entrada == null) {
                for (String base : new String[] {"src/res/material-icons/", "res/material-icons/"}) {
                    Path archivo = Paths.get(base + nombre + ".png");
                    if (Files.isRegularFile(archivo)) { entrada = Files.newInputStream(archivo); break; }
                }
            }
            if (entrada == null) { return null; }
            // Try-with-resources closes the stream whether it came from the classpath or from a
            // file.
            try (InputStream stream = entrada) {
                Image imagen = new Image(stream);
                if (imagen.isError()) return null;
                ImageView vista = new ImageView(imagen);
                // Fits the image into a 17 by 17 box while keeping its proportions.
                vista.setFitWidth(17);
                vista.setFitHeight(17);
                vista.setPreserveRatio(true);
                vista.setSmooth(true);
                return vista;
            }
        } catch (Exception exception) {
            System.err.println("Icono de material " + nombre + ": " + exception.getMessage());
            return null;
        }
    }

    /**
     * The tooltip text is the title, a blank line, then the explanation; the width limits make
     * long texts wrap.
     */
    private static void ayuda(Node control, String titulo, String texto) {
        Tooltip tooltip = new Tooltip(titulo + "\n\n" + texto);
        tooltip.setWrapText(true);
        tooltip.setPrefWidth(520);
        tooltip.setMaxWidth(560);
        tooltip.setStyle("-fx-font-family: 'Segoe UI';"
                + "-fx-font-size: 16px;"
                + "-fx-text-fill: #172B40;"
                + "-fx-background-color: #F3F8FF;"
                + "-fx-border-color: #9BBADB;"
                + "-fx-border-width: 1px;"
                + "-fx-background-radius: 7px;"
                + "-fx-border-radius: 7px;"
                + "-fx-padding: 16px 19px 16px 19px;");
        Tooltip.install(control, tooltip);
    }

    /**
     * Builds a label box holding an optional icon, the text and at most one marker, an asterisk or
     * a pending dot, where the asterisk wins if both rules matched. The tooltip goes on the box,
     * the label and the icon, so hovering any part shows it.
     */
    private static Node rotulo(String texto, String iconoNombre, String significado) {
        Label etiqueta = new Label(texto);
        HBox cuadro = new HBox(5);
        cuadro.setAlignment(Pos.CENTER_LEFT);
        ImageView icono = png(iconoNombre);
        if (icono != null) cuadro.getChildren().add(icono);
        if (esPendiente(texto)) etiqueta.setStyle("-fx-text-fill: #95610A; -fx-font-weight: bold;");
        cuadro.getChildren().add(etiqueta);
        if (afectaCalculo(texto)) cuadro.getChildren().add(asterisco());
        else if (esPendiente(texto)) cuadro.getChildren().add(pendiente());
        ayuda(cuadro, texto, significado);
        ayuda(etiqueta, texto, significado);
        if (icono != null) ayuda(icono, texto, significado);
        return cuadro;
    }

    /**
     * Adds a graphic only when it has content; for example "Tiene veta" gets the asterisk, "Tiene
     * beta" the pending dot, and "Material habilitado" only its icon if one loads.
     */
    private static void configurarCheck(CheckBox checkBox, String iconoNombre, String etiqueta, String significado) {
        ImageView icono = png(iconoNombre);
        HBox grafico = new HBox(4);
        grafico.setAlignment(Pos.CENTER_LEFT);
        if (icono != null) grafico.getChildren().add(icono);
        if (afectaCalculo(etiqueta)) grafico.getChildren().add(asterisco());
        else if (esPendiente(etiqueta)) grafico.getChildren().add(pendiente());
        if (!grafico.getChildren().isEmpty()) checkBox.setGraphic(grafico);
        checkBox.setGraphicTextGap(5);
        ayuda(checkBox, etiqueta, significado);
    }

    /**
     * Matches exact label texts, so a renamed label loses its asterisk; the 1D label "Ancho de
     * corte / Kerf (mm)" does not match "Kerf (mm)" and gets none.
     */
    private static boolean afectaCalculo(String etiqueta) {
        switch (etiqueta) {
            case "Kerf (mm)":
            case "Permitir giro de 90°":
            case "Tiene veta":
            case "Margen izquierdo":
            case "Margen derecho":
            case "Margen superior":
            case "Margen inferior":
            case "Desperdicio minimo (mm)":
                return true;
            default:
                return false;
        }
    }

    private static boolean esPendiente(String etiqueta) {
        return "Tiene beta".equals(etiqueta) || "Dirección de veta".equals(etiqueta);
    }

    /**
     * A new Label on each call because a JavaFX node can belong to only one parent.
     */
    private static Label asterisco() {
        Label asterisco = new Label("*");
        asterisco.setStyle("-fx-text-fill: #C62828; -fx-font-weight: bold; -fx-font-size: 17px;");
        return asterisco;
    }

    private static Label pendiente() {
        Label marca = new Label("●");
        marca.setStyle("-fx-text-fill: #C58A17; -fx-font-size: 12px;");
        return marca;
    }

    /**
     * The tooltip title is the text of the button.
     */
    private static void iconoBoton(Button boton, String iconoNombre, String significado) {
        ImageView icono = png(iconoNombre);
        if (icono != null) boton.setGraphic(icono);
        ayuda(boton, boton.getText(), significado);
    }

    /**
     * Puts two label and field pairs in one row, in columns 0-1 and 2-3.
     */
    private void campo(GridPane formulario, int fila, String textoIzquierdo, TextField campoIzquierdo, String textoDerecho, TextField campoDerecho) {
        agregarCampo(formulario, fila, 0, textoIzquierdo, campoIzquierdo);
        agregarCampo(formulario, fila, 2, textoDerecho, campoDerecho);
    }

    /**
     * The icon name and the help text are both looked up by the label text, and the same help goes
     * on the field and on its label.
     */
    private void agregarCampo(GridPane formulario, int fila, int columna, String texto, TextField campo) {
        String icono = iconoCampo(texto);
        String significado = descripcionCampo(texto);
        formulario.add(rotulo(texto, icono, significado), columna, fila);
        formulario.add(campo, columna + 1, fila);
        ayuda(campo, texto, significado);
    }

    /**
     * Labels not listed fall back to the "descripcion" icon; this covers all labels used only in
     * the 1D editor, such as "Seccion ancho (mm)" or "Serie / subtipo".
     */
    private static String iconoCampo(String texto) {
        switch (texto) {
            case "Codigo": return "codigo";
            case "Descripcion": return "descripcion";
            case "Familia": return "familia";
            case "Subtipo": return "subtipo";
            case "Origen": return "origen";
            case "Espesor (mm)": return "espesor";
            case "Peso kg/m²": return "peso";
            case "Kerf (mm)": return "kerf";
            case "Margen izquierdo": return "izquierda";
            case "Margen derecho": return "derecha";
            case "Margen superior": return "superior";
            case "Margen inferior": return "inferior";
            case "Desperdicio minimo (mm)": return "desperdicio";
            case "Retazo ancho min. (mm)": return "retazo-ancho";
            case "Retazo largo min. (mm)": return "retazo-largo";
            case "Retazo area min. (m²)": return "retazo-area";
            default: return "descripcion";
        }
    }

    /**
     * Labels not listed, including every label used only in the 1D editor, get the generic default
     * text.
     */
    private static String descripcionCampo(String texto) {
        switch (texto) {
            case "Codigo": return "Identificador único del material en SICAN y OptiPlac. Determina el nombre del archivo .mat; no altera el algoritmo.";
            case "Descripcion": return "Nombre legible del material, mostrado en los selectores y reportes. No modifica el cálculo.";
            case "Familia": return "Agrupación del catálogo, por ejemplo VIDRIO, MELAMINA o CARTÓN. Es descriptiva.";
            case "Subtipo": return "Clasificación adicional del catálogo. No se envía como parámetro al motor.";
            case "Origen": return "Procedencia del registro (por ejemplo OPTIPLAC o SICAN). Campo informativo de solo lectura.";
            case "Espesor (mm)": return "Espesor físico del material en milímetros. Se conserva en el .mat; no interviene en la geometría de corte 2D actual.";
            case "Peso kg/m²": return "Peso por metro cuadrado. Permite futuras estimaciones logísticas; por ahora no altera la optimización.";
            case "Kerf (mm)": return "Ancho real consumido por el corte. OptiPlac lo envía como SAW a el motor de optimización y afecta separación y geometría. Para vidrio suele utilizarse 0 mm.";
            case "Margen izquierdo": return "Reserva este ancho desde el borde izquierdo de la plancha. Se envía a el motor de optimización como TRIM_LEFT (2D).";
            case "Margen derecho": return "Reserva este ancho desde el borde derecho. Se envía a el motor de optimización como TRIM_RIGHT (2D).";
            case "Margen superior": return "Reserva este ancho desde el borde superior. Se envía a el motor de optimización como TRIM_TOP (2D).";
            case "Margen inferior": return "Reserva este ancho desde el borde inferior. Se envía a el motor de optimización como TRIM_BOTTOM (2D).";
            case "Desperdicio minimo (mm)": return "Parámetro WasteSizeMin de el motor de optimización en modo 2D. No debe confundirse con el área o dimensiones mínimas del retazo recuperable.";
            case "Retazo ancho min. (mm)": return "Ancho mínimo de un sobrante para clasificarlo como recuperable; no cambia la geometría física de la plancha.";
            case "Retazo largo min. (mm)": return "Largo mínimo de un sobrante recuperable. Si no se cumple, sigue siendo sobrante pero no retazo aprovechable.";
            case "Retazo area min. (m²)": return "Superficie mínima en metros cuadrados para clasificar un retazo recuperable. El valor 0 desactiva el filtro por área.";
            default: return "Información del material.";
        }
    }

    /**
     * Reuses campo and agregarCampo, so 1D labels get icons, markers and tooltips through the same
     * text lookups; the grid uses rows 0 to 7 with four columns.
     */
    private Node crearEditor1D() {
        GridPane formulario = new GridPane();
        formulario.setHgap(14); formulario.setVgap(13); formulario.setPadding(new Insets(12, 8, 12, 8));
        for (TextField campo : Arrays.asList(cod1D, desc1D, fam1D, subt1D, origen1D, secAncho1D, secAlto1D,
                pared1D, pesoMetro1D, kerf1D, retazoMin1D)) {
            campo.setPrefHeight(32);
            campo.setMinWidth(165);
        }
        origen1D.setEditable(false);
        campo(formulario, 0, "Codigo", cod1D, "Descripcion", desc1D);
        campo(formulario, 1, "Familia", fam1D, "Serie / subtipo", subt1D);
        campo(formulario, 2, "Origen", origen1D, "Seccion ancho (mm)", secAncho1D);
        campo(formulario, 3, "Seccion alto (mm)", secAlto1D, "Espesor pared (mm)", pared1D);
        campo(formulario, 4, "Peso (kg/m)", pesoMetro1D, "Ancho de corte / Kerf (mm)", kerf1D);
        // The only single-field row, in columns 0 and 1.
        agregarCampo(formulario, 5, 0, "Retazo recuperable min. (mm)", retazoMin1D);
        formulario.add(activo1D, 0, 6, 2, 1);
        formulario.add(recuperar1D, 2, 6, 2, 1);
        formulario.add(rotulo("Observaciones", "observaciones", "Notas del perfil o barra."), 0, 7);
        formulario.add(obs1D, 1, 7, 3, 1);
        obs1D.setPrefRowCount(3); obs1D.setWrapText(true);
        Label aclaracion = new Label("Seccion y espesor: datos tecnicos. Kerf: se utiliza en el corte. Retazo minimo: pendiente de conectarse al resultado 1D del puente.");
        aclaracion.setWrapText(true);
        aclaracion.setStyle("-fx-text-fill: #946400;");
        VBox caja = new VBox(12, aclaracion, new ScrollPane(formulario));
        caja.setPadding(new Insets(10));
        // Takes the scroll pane back by child index 1, which depends on the order of the VBox
        // constructor arguments above.
        ScrollPane scroll = (ScrollPane) caja.getChildren().get(1); scroll.setFitToWidth(true); VBox.setVgrow(scroll, Priority.ALWAYS);
        return caja;
    }

    /**
     * Declared to throw because manager.siguienteCodigo may fail. Resets both field sets to a new
     * record: the 2D code comes from the manager, the 1D code starts empty and editable, and every
     * numeric field is set to "0". Clearing the selection gives the list listener null, which it
     * ignores.
     */
    private void limpiar() throws Exception {
        nuevo = true; lista.getSelectionModel().clearSelection(); codigo.setEditable(es1D()); codigo.setText(es1D() ? "" : manager.siguienteCodigo());
        cod1D.setEditable(true); cod1D.clear(); desc1D.clear(); fam1D.clear(); subt1D.clear(); origen1D.setText("OPTIPLAC");
        for (TextField campo : Arrays.asList(secAncho1D, secAlto1D, pared1D, pesoMetro1D, kerf1D, retazoMin1D)) campo.setText("0");
        activo1D.setSelected(true); recuperar1D.setSelected(true); obs1D.clear();
        descripcion.clear(); familia.clear(); subtipo.clear(); origen.setText("OPTIPLAC");
        for (TextField campo : Arrays.asList(espesor, peso, kerf, izquierda, derecha, arriba, abajo, desperdicio,
                retazoAncho, retazoLargo, retazoArea)) {
            campo.setText("0");
        }
        // Unchecking veta may fire its listener, which disables direccion; the next line sets
        // NINGUNA in any case.
        activo.setSelected(true); veta.setSelected(false); rotacion.setSelected(true);
        beta.setSelected(false); retazos.setSelected(true); direccion.setValue("NINGUNA");
        observaciones.clear(); estado.setText("Nuevo material");
    }

    /**
     * Fills both field sets whatever the active tab is, and locks both code fields because an
     * existing record keeps its code. Numbers are shown with Double.toString, so a stored 3
     * appears as "3.0".
     */
    private void cargar(Material material) {
        nuevo = false; codigo.setEditable(false);
        cod1D.setEditable(false); cod1D.setText(material.codigo); desc1D.setText(material.descripcion);
        fam1D.setText(material.familia); subt1D.setText(material.subtipo); origen1D.setText(material.origen);
        secAncho1D.setText(Double.toString(material.seccionAnchoMm)); secAlto1D.setText(Double.toString(material.seccionAltoMm));
        pared1D.setText(Double.toString(material.espesorParedMm)); pesoMetro1D.setText(Double.toString(material.pesoKgMetro));
        kerf1D.setText(Double.toString(material.kerfMm)); retazoMin1D.setText(Double.toString(material.retazoMinimo1DMm));
        activo1D.setSelected(material.activo); recuperar1D.setSelected(material.generarRetazos); obs1D.setText(material.observaciones);
        codigo.setText(material.codigo); descripcion.setText(material.descripcion); familia.setText(material.familia);
        subtipo.setText(material.subtipo); origen.setText(material.origen); espesor.setText(Double.toString(material.espesorMm));
        peso.setText(Double.toString(material.pesoKgM2)); kerf.setText(Double.toString(material.kerfMm));
        izquierda.setText(Double.toString(material.margenIzquierdoMm)); derecha.setText(Double.toString(material.margenDerechoMm));
        arriba.setText(Double.toString(material.margenSuperiorMm)); abajo.setText(Double.toString(material.margenInferiorMm));
        desperdicio.setText(Double.toString(material.desperdicioMinimoMm));
        retazoAncho.setText(Double.toString(material.retazoAnchoMinimoMm));
        retazoLargo.setText(Double.toString(material.retazoLargoMinimoMm));
        retazoArea.setText(Double.toString(material.retazoAreaMinimaM2));
        activo.setSelected(material.activo); veta.setSelected(material.tieneVeta);
        rotacion.setSelected(material.permiteRotacion); beta.setSelected(material.tieneBeta);
        // direccion is set after veta, so the stored direction replaces the NINGUNA that the veta
        // listener may have just written.
        retazos.setSelected(material.generarRetazos); direccion.setValue(material.direccionVeta);
        observaciones.setText(material.observaciones); estado.setText("Editando " + material.codigo);
    }

    /**
     * Trims and accepts a comma as the decimal separator, so " 3,5 " gives 3.5; empty or
     * non-numeric text raises IllegalArgumentException with the raw text, which the button handler
     * shows.
     */
    private static double decimal(TextField campo) {
        try { return Double.parseDouble(campo.getText().trim().replace(',', '.')); }
        catch (Exception exception) { throw new IllegalArgumentException("Numero invalido: " + campo.getText()); }
    }

    /**
     * Every 2D field is read first; in the 1D catalog the common properties are then overwritten
     * from the 1D fields and the sheet-only values are set to zero before saving.
     */
    private void guardar() throws Exception {
        Material material = new Material();
        material.tipoOptimizacion = es1D() ? "1D" : "2D";
        // Upper-cased with the root locale, so "aln2001" is saved as "ALN2001" whatever the system
        // language.
        material.codigo = codigo.getText().trim().toUpperCase(Locale.ROOT);
        material.descripcion = descripcion.getText().trim();
        material.familia = familia.getText().trim();
        material.subtipo = subtipo.getText().trim();
        material.origen = origen.getText().trim();
        material.espesorMm = decimal(espesor);
        material.pesoKgM2 = decimal(peso);
        material.kerfMm = decimal(kerf);
        material.margenIzquierdoMm = decimal(izquierda);
        material.margenDerechoMm = decimal(derecha);
        material.margenSuperiorMm = decimal(arriba);
        material.margenInferiorMm = decimal(abajo);
        material.desperdicioMinimoMm = decimal(desperdicio);
        material.retazoAnchoMinimoMm = decimal(retazoAncho);
        material.retazoLargoMinimoMm = decimal(retazoLargo);
        material.retazoAreaMinimaM2 = decimal(retazoArea);
        material.activo = activo.isSelected();
        material.tieneVeta = veta.isSelected();
        material.permiteRotacion = rotacion.isSelected();
        material.tieneBeta = beta.isSelected();
        material.generarRetazos = retazos.isSelected();
        material.direccionVeta = direccion.getValue();
        material.observaciones = observaciones.getText();
        if (es1D()) {
            material.codigo = cod1D.getText().trim().toUpperCase(Locale.ROOT); material.descripcion = desc1D.getText().trim();
            material.familia = fam1D.getText().trim(); material.subtipo = subt1D.getText().trim(); material.origen = origen1D.getText().trim();
            material.seccionAnchoMm = decimal(secAncho1D); material.seccionAltoMm = decimal(secAlto1D);
            material.espesorParedMm = decimal(pared1D); material.pesoKgMetro = decimal(pesoMetro1D);
            material.kerfMm = decimal(kerf1D); material.retazoMinimo1DMm = decimal(retazoMin1D);
            material.activo = activo1D.isSelected(); material.generarRetazos = recuperar1D.isSelected(); material.observaciones = obs1D.getText();
            material.espesorMm = 0; material.pesoKgM2 = 0; material.tieneVeta = false; material.tieneBeta = false;
            material.margenIzquierdoMm = 0; material.margenDerechoMm = 0; material.margenSuperiorMm = 0; material.margenInferiorMm = 0;
            material.desperdicioMinimoMm = 0; material.retazoAnchoMinimoMm = 0; material.retazoLargoMinimoMm = 0; material.retazoAreaMinimaM2 = 0;
        }

        // Closing the dialog without choosing gives an empty result, which orElse turns into NO,
        // so the update is cancelled.
        if (!nuevo) {
            ButtonType respuesta = new Alert(Alert.AlertType.CONFIRMATION,
                    "¿Actualizar material " + material.codigo + "?",
                    ButtonType.YES,
                    ButtonType.NO).showAndWait().orElse(ButtonType.NO);
            if (!respuesta.equals(ButtonType.YES)) return;
        }

        // Passes !nuevo, which is true only when a loaded record is being updated.
        manager.guardar(material, !nuevo);
        // Reloads before searching materiales, because the saved record is a new object in the
        // refreshed list.
        refrescar();
        estado.setText("Guardado: " + material.codigo);
        nuevo = false;
        for (Material existente : materiales) {
            if (existente.codigo.equals(material.codigo)) {
                // Selecting the saved record fires cargar, which reloads the form from the stored
                // data and locks the code fields.
                lista.getSelectionModel().select(existente);
                break;
            }
        }
    }

    /**
     * Remembers the selected code, reloads the catalog and filters it again, then selects by code
     * because the list now holds new objects. Selecting again fires cargar outside a catalog
     * change, so values typed but not saved are replaced by the stored ones.
     */
    private void refrescar() throws Exception {
        Material seleccionado = lista.getSelectionModel().getSelectedItem();
        String codigoSeleccionado = seleccionado == null ? "" : seleccionado.codigo;
        materiales = manager.listar();
        filtrar();
        if (!codigoSeleccionado.isEmpty()) {
            for (Material material : lista.getItems()) {
                if (codigoSeleccionado.equals(material.codigo)) {
                    lista.getSelectionModel().select(material);
                    lista.scrollTo(material);
                    break;
                }
            }
        }
    }

    /**
     * Case-insensitive substring match on code, description and family; an empty search matches
     * every record, and for example "mel" matches the family "MELAMINA".
     */
    private void filtrar() {
        String criterio = buscar.getText().toLowerCase(Locale.ROOT).trim();
        List<Material> filtrados = new ArrayList<Material>();
        for (Material material : materiales) {
            if (material.codigo.toLowerCase(Locale.ROOT).contains(criterio)
                    || material.descripcion.toLowerCase(Locale.ROOT).contains(criterio)
                    || material.familia.toLowerCase(Locale.ROOT).contains(criterio)) {
                filtrados.add(material);
            }
        }
        // A fresh observable list each time, which drops the current selection; refrescar selects
        // the item again when it still exists.
        lista.setItems(FXCollections.observableArrayList(filtrados));
    }

    /**
     * Modal dialog that shows only the message of the exception; callers resume after it is
     * closed.
     */
    private void error(Exception exception) {
        new Alert(Alert.AlertType.ERROR, exception.getMessage(), ButtonType.OK).showAndWait();
    }

    /**
     * Starts JavaFX, which builds the form with the no-argument constructor and then calls start.
     */
    public static void main(String[] args) { launch(args); }
}
