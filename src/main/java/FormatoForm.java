/*
 * A JavaFX window for browsing and editing the format catalog, organised around one parent
 * material picked in a combo box. start opens the FormatoManager and MaterialManager folders (the
 * 1D subfolders for the 1D catalog), fills the material list, wires the listeners, builds the
 * layout and then calls limpiar and refrescar. Changing the material, the legacy checkbox or the
 * search text reruns refrescar, which re-reads the formats from disk and filters them. Selecting a
 * row loads it into the form and sets editando. guardar builds a Formato from the form, validates
 * it, and saves it as a new record or as an edit according to editando, then resets the form and
 * reloads the table.
 */
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javafx.application.Application;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Control;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

/**
 * Ventana propia del catalogo de formatos. Se requiere seleccionar el material
 * padre antes de crear o modificar un formato.
 */
public class FormatoForm extends Application {

    private FormatoManager manager;
    private MaterialManager materialesManager;

    private final TableView<Formato> tabla = new TableView<Formato>();
    private final TextField codigo = new TextField();
    private final TextField descripcion = new TextField();
    private final TextField ancho = new TextField();
    private final TextField largo = new TextField();
    private final ComboBox<String> tipo = new ComboBox<String>();
    private final ComboBox<Material> material = new ComboBox<Material>();
    private final CheckBox sinAsignar = new CheckBox("Mostrar formatos antiguos sin material");
    private final CheckBox activo = new CheckBox("Activo");
    private final TextField filtro = new TextField();
    private final Label estado = new Label();
    /**
     * True after a table row is loaded into the form and false after limpiar. It is passed to
     * manager.guardar, where false makes saving fail if a file for that code already exists.
     */
    private boolean editando = false;
    /**
     * refrescar returns at once while this is true. start sets it only around filling the material
     * list.
     */
    private boolean cargando = false;
    private String materialInicial;
    /**
     * Always "1D" or "2D". 1D selects the 1D folders and locks tipo to BARRA.
     */
    private final String tipoCatalogo;
    private boolean es1D() { return "1D".equals(tipoCatalogo); }


    public FormatoForm() { this(null, "2D"); }
    public FormatoForm(String materialInicial) { this(materialInicial, "2D"); }
    /**
     * Any value other than "1D" in any case, including null, becomes 2D. For example, "1d" becomes
     * "1D" and "3D" becomes "2D".
     */
    public FormatoForm(String materialInicial, String tipoCatalogo) {
        this.materialInicial = materialInicial;
        this.tipoCatalogo = "1D".equalsIgnoreCase(tipoCatalogo) ? "1D" : "2D";
    }

    private static void error(String mensaje) {
        new Alert(Alert.AlertType.ERROR, mensaje, ButtonType.OK).showAndWait();
    }

    /**
     * Returns "" when no material is chosen, and refrescar and guardar treat that as "no
     * material".
     */
    private String codigoSeleccionado() {
        Material mat = material.getValue();
        return mat == null ? "" : mat.codigo;
    }

    /**
     * Matches by exact code against the loaded items. A blank or unknown code leaves the selection
     * unchanged, so start then falls back to the first material.
     */
    private void seleccionarMaterial(String codigoMaterial) {
        if (codigoMaterial == null || codigoMaterial.trim().isEmpty()) return;
        for (Material mat : material.getItems()) {
            if (codigoMaterial.equals(mat.codigo)) {
                material.setValue(mat);
                return;
            }
        }
    }

    /**
     * Puts the form in new-record mode with the lowest code that has no file at this moment. If
     * siguienteCodigo throws, for example when all codes are used, the remaining resets are
     * skipped and only the alert is shown.
     */
    private void limpiar() {
        try {
            editando = false;
            codigo.setText(manager.siguienteCodigo());
            descripcion.clear();
            tipo.setValue(es1D() ? "BARRA" : "PLANCHA");
            ancho.clear();
            largo.clear();
            activo.setSelected(true);
            // Clearing the selection fires the selection listener with null, which seleccionar
            // ignores.
            tabla.getSelectionModel().clearSelection();
            descripcion.requestFocus();
        } catch (Exception ex) { error(ex.getMessage()); }
    }

    /**
     * Called from the table selection listener. It switches to edit mode so that guardar
     * overwrites this code's file. For BARRA the largo field stays empty because the stored length
     * is 0.
     */
    private void seleccionar(Formato formato) {
        if (formato == null) return;
        editando = true;
        codigo.setText(formato.codigo);
        descripcion.setText(formato.descripcion);
        tipo.setValue(formato.tipo);
        ancho.setText(Double.toString(formato.anchoMm));
        largo.setText("BARRA".equals(formato.tipo) ? "" : Double.toString(formato.largoMm));
        activo.setSelected(formato.activo);
    }

    /**
     * Reads every format from disk through manager.listar on each call, instead of keeping a
     * cached list.
     */
    private void refrescar() {
        if (manager == null || cargando) return;
        try {
            String criterio = filtro.getText().trim().toLowerCase(Locale.ROOT);
            String mat = codigoSeleccionado();
            List<Formato> mostrados = new ArrayList<Formato>();
            for (Formato formato : manager.listar()) {
                // A format is shown when its material equals the selected non-empty code, or when
                // the checkbox is ticked and its material is null or blank. With M1 selected and
                // the box ticked, formats of M1 and formats without a material both appear, but
                // formats of M2 do not.
                boolean porMaterial = mat.equals(formato.codigoMaterial) && !mat.isEmpty();
                boolean antiguo = sinAsignar.isSelected() && (formato.codigoMaterial == null || formato.codigoMaterial.trim().isEmpty());
                if (!porMaterial && !antiguo) continue;
                // The search is a case-insensitive substring match using Locale.ROOT, and an empty
                // filter matches everything. For example, "tab" matches the type TABLERO.
                boolean coincide = criterio.isEmpty() || formato.codigo.toLowerCase(Locale.ROOT).contains(criterio)
                    || formato.descripcion.toLowerCase(Locale.ROOT).contains(criterio)
                    || formato.tipo.toLowerCase(Locale.ROOT).contains(criterio);
                if (coincide) mostrados.add(formato);
            }
            tabla.setItems(FXCollections.observableArrayList(mostrados));
            estado.setText(mostrados.size() + " formatos para el material seleccionado");
        } catch (Exception ex) { error("Error al leer formatos: " + ex.getMessage()); }
    }

    private void guardar() {
        try {
            String materialPadre = codigoSeleccionado();
            if (materialPadre.isEmpty()) throw new IllegalArgumentException("Selecciona primero el material al que pertenece el formato.");
            Formato formato = new Formato();
            formato.codigo = codigo.getText().trim();
            formato.codigoMaterial = materialPadre;
            formato.descripcion = descripcion.getText().trim();
            // In the 1D catalog the type is forced to BARRA whatever the combo holds.
            formato.tipo = es1D() ? "BARRA" : tipo.getValue();
            // The comma is replaced by a dot, so "12,5" parses as 12.5. Blank or non-numeric text
            // throws NumberFormatException, which the same alert reports.
            formato.anchoMm = Double.parseDouble(ancho.getText().trim().replace(',', '.'));
            // For BARRA the largo field is ignored and 0 is stored, which matches the rule in
            // validar.
            formato.largoMm = "BARRA".equals(formato.tipo) ? 0 : Double.parseDouble(largo.getText().trim().replace(',', '.'));
            formato.activo = activo.isSelected();
            // A failure here or in manager.guardar leaves the form as typed, so the user can
            // correct it.
            formato.validar();
            manager.guardar(formato, editando);
            // The status message is set after refrescar because refrescar writes the format count
            // into the same label.
            limpiar();
            refrescar();
            estado.setText("Formato " + formato.codigo + " guardado para material " + formato.codigoMaterial);
        } catch (Exception ex) {
            error("No se pudo guardar: " + ex.getMessage());
        }
    }

    @Override
    public void start(Stage stage) {
        try {
            // The folders are relative to the working directory. On failure an alert is shown and
            // start returns before the stage is shown, so no window opens.
            manager = new FormatoManager(es1D() ? Paths.get("formatos", "1D") : Paths.get("formatos"));
            materialesManager = new MaterialManager(es1D() ? Paths.get("materiales", "1D") : Paths.get("materiales"));
        } catch (Exception ex) {
            error("No se pudo abrir el catalogo: " + ex.getMessage());
            return;
        }

        codigo.setEditable(false); codigo.setPrefWidth(100);
        if (es1D()) { tipo.getItems().add("BARRA"); } else { tipo.getItems().addAll("PLANCHA", "TABLERO", "ROLLO"); }
        tipo.setValue(es1D() ? "BARRA" : "PLANCHA");
        tipo.setDisable(es1D()); largo.setDisable(es1D());
        // Choosing BARRA disables and clears largo, and any other type enables it. In 1D the combo
        // is disabled, so it stays on BARRA.
        tipo.valueProperty().addListener((obs,oldV,newV)->{ boolean barra="BARRA".equals(newV); largo.setDisable(barra); if(barra) largo.clear(); });
        activo.setSelected(true);

        try {
            cargando = true;
            material.setItems(FXCollections.observableArrayList(materialesManager.listar()));
            material.setPrefWidth(380);
            seleccionarMaterial(materialInicial);
            // If the initial code is not found, the first material is used. With an empty list the
            // value stays null, so the table shows only legacy formats (when ticked) and guardar
            // refuses to save.
            if (material.getValue() == null && !material.getItems().isEmpty()) material.setValue(material.getItems().get(0));
        } catch (Exception ex) {
            error("No se pudieron cargar los materiales: " + ex.getMessage());
        } finally { cargando = false; }
        // These listeners are attached only after the initial selection, so setting it does not
        // call limpiar or refrescar early. Changing the material discards any unsaved edits and
        // starts a new record.
        material.valueProperty().addListener((obs, oldValue, newValue) -> { tabla.getSelectionModel().clearSelection(); limpiar(); refrescar(); });
        sinAsignar.selectedProperty().addListener((obs, oldValue, newValue) -> refrescar());

        tabla.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        TableColumn<Formato, String> cCodigo = new TableColumn<Formato, String>("Codigo");
        cCodigo.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().codigo));
        TableColumn<Formato, String> cDesc = new TableColumn<Formato, String>("Descripcion");
        cDesc.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().descripcion));
        TableColumn<Formato, String> cTipo = new TableColumn<Formato, String>("Tipo");
        cTipo.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().tipo));
        TableColumn<Formato, String> cAncho = new TableColumn<Formato, String>("Ancho / longitud");
        // For BARRA this value is the bar length, which is why the column is titled for both
        // meanings.
        cAncho.setCellValueFactory(data -> new SimpleStringProperty(Double.toString(data.getValue().anchoMm)));
        TableColumn<Formato, String> cLargo = new TableColumn<Formato, String>("Largo");
        cLargo.setCellValueFactory(data -> new SimpleStringProperty("BARRA".equals(data.getValue().tipo) ? "-" : Double.toString(data.getValue().largoMm)));
        TableColumn<Formato, String> cMat = new TableColumn<Formato, String>("Material");
        cMat.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().codigoMaterial));
        TableColumn<Formato, String> cEstado = new TableColumn<Formato, String>("Estado");
        cEstado.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().activo ? "Activo" : "Inactivo"));
        tabla.getColumns().addAll(cCodigo, cDesc, cTipo, cAncho, cLargo, cMat, cEstado);
        // Each row selection copies that format into the form through seleccionar.
        tabla.getSelectionModel().selectedItemProperty().addListener((obs,o,n)->seleccionar(n));
        filtro.setPromptText("Buscar por codigo, descripcion o tipo");
        filtro.textProperty().addListener((obs, oldValue, newValue) -> refrescar());

        Button nuevo = new Button("Nuevo"); Button guardar = new Button("Guardar"); Button cerrar = new Button("Cerrar");
        nuevo.setOnAction(e->limpiar()); guardar.setOnAction(e->guardar()); cerrar.setOnAction(e->stage.close());
        GridPane form = new GridPane();
        form.setHgap(12); form.setVgap(9);
        form.add(campo("Codigo", codigo), 0, 0);
        form.add(campo("Descripcion", descripcion), 1, 0);
        form.add(campo("Tipo", tipo), 2, 0);
        form.add(campo("Ancho o longitud (mm)", ancho), 0, 1);
        form.add(campo("Largo (mm)", largo), 1, 1);
        form.add(activo, 2, 1);
        ColumnConstraints cc1 = new ColumnConstraints(); cc1.setHgrow(Priority.ALWAYS);
        form.getColumnConstraints().addAll(new ColumnConstraints(), cc1, new ColumnConstraints());
        HBox botones = new HBox(8, nuevo, guardar, cerrar);
        HBox superior = new HBox(12, new Label("Material:"), material, sinAsignar);
        superior.setPadding(new Insets(3,0,3,0));
        VBox root = new VBox(10, new Label("CATALOGO DE FORMATOS - asociados por material (sin inventario)"), superior, filtro, tabla, new Separator(), form, botones, estado);
        root.setPadding(new Insets(14));
        VBox.setVgrow(tabla, Priority.ALWAYS);
        stage.setTitle("OptiPlac - Formatos " + tipoCatalogo);
        stage.setScene(new Scene(root, 960, 650));
        // The form and table are filled only once every control and listener exists.
        limpiar(); refrescar(); stage.show();
    }

    /**
     * Stacks a caption label above a control for one grid cell.
     */
    private static VBox campo(String titulo, Control control) { return new VBox(3, new Label(titulo), control); }

    public static void main(String[] args) { launch(args); }
}
