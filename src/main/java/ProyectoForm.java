/*
 * Builds a modal window that lists the project files a ProyectoManager reports, filters them by a
 * search text, and lets the user open, rename, delete or reload them. The full listing from
 * manager.listar() is kept in one observable list. Any change to that list or to the search field
 * rebuilds a filtered copy that the table shows. Rename and delete call the manager and then
 * reload the listing, and failures are shown in an error alert. Opening closes the window and
 * hands the chosen file path to the caller's consumer afterwards.
 */
import java.nio.file.Path;
import java.util.Locale;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;

public final class ProyectoForm {
    private ProyectoForm() {
    }

    /**
     * The window is application-modal and shown with showAndWait, so this method returns only
     * after the window closes; like any Stage creation it must run on the JavaFX application
     * thread.
     */
    public static void mostrar(Window owner, ProyectoManager manager, Consumer<Path> aperturaSegura) {
        Stage stage = new Stage();
        stage.initOwner(owner);
        stage.initModality(Modality.APPLICATION_MODAL);
        stage.setTitle("OptiPlac - Administrador de proyectos");
        TextField buscar = new TextField();
        buscar.setPromptText("Buscar por nombre, descripcion o archivo...");
        TableView<ProyectoManager.Registro> tabla = new TableView<>();
        tabla.setPlaceholder(new Label("No hay proyectos en la carpeta proyectos."));
        TableColumn<ProyectoManager.Registro, String> nombre = col("Nombre del proyecto", r -> r.nombre, 250);
        TableColumn<ProyectoManager.Registro, String> tipo = col("Tipo", r -> r.tipo, 75);
        TableColumn<ProyectoManager.Registro, String> piezas = col("Piezas 2D / 1D", r -> r.piezas2D + " / " + r.piezas1D, 125);
        // The timestamp's 'T' separator between date and time is shown as a space.
        TableColumn<ProyectoManager.Registro, String> modificado = col("Modificado", r -> r.modificado.replace('T', ' '), 165);
        TableColumn<ProyectoManager.Registro, String> archivo = col("Archivo", r -> r.archivo.getFileName().toString(), 170);
        tabla.getColumns().addAll(nombre, tipo, piezas, modificado, archivo);
        ObservableList<ProyectoManager.Registro> base = FXCollections.observableArrayList();
        // Replaces the contents of base with a fresh listing; on failure base keeps its previous
        // contents and an alert explains why.
        Runnable refrescar = () -> {
            try {
                base.setAll(manager.listar());
            } catch (Exception ex) {
                error("No se pudieron listar los proyectos: " + ex.getMessage());
            }
        };
        Runnable filtrar = () -> {
            // Locale.ROOT keeps the case folding independent of the user's default locale; a blank
            // or whitespace-only search keeps every record.
            String filtro = buscar.getText().trim().toLowerCase(Locale.ROOT);
            ObservableList<ProyectoManager.Registro> filtrados = FXCollections.observableArrayList();
            for (ProyectoManager.Registro r : base) {
                // Name, description and file name are joined with spaces and searched together, so
                // typing "mesa" matches a file named "MESA.opl" even when the name and description
                // differ.
                if (filtro.isEmpty() || (r.nombre + " " + r.descripcion + " " + r.archivo.getFileName()).toLowerCase(Locale.ROOT).contains(filtro)) {
                    filtrados.add(r);
                }
            }
            // A new list is set on each run, so any table selection is dropped whenever the filter
            // is reapplied.
            tabla.setItems(filtrados);
        };
        // Without this listener, refreshing base would not reach the table; it also fills the
        // table on the first refresh.
        base.addListener((ListChangeListener<ProyectoManager.Registro>) c -> filtrar.run());
        buscar.textProperty().addListener((obs, old, val) -> filtrar.run());
        Button abrir = new Button("Abrir proyecto");
        Runnable abrirSeleccionado = () -> {
            ProyectoManager.Registro r = tabla.getSelectionModel().getSelectedItem();
            if (r == null) {
                return;
            }
            stage.close();
            // The consumer is deferred with runLater so it runs after this event handler returns,
            // by which time the modal window has already been closed.
            Platform.runLater(() -> aperturaSegura.accept(r.archivo));
        };
        abrir.setOnAction(e -> abrirSeleccionado.run());
        // A double click anywhere in the table opens the selected row; nothing happens if no row
        // is selected.
        tabla.setOnMouseClicked(e -> {
            if (e.getClickCount() == 2) {
                abrirSeleccionado.run();
            }
        });
        Button editar = new Button("Editar nombre...");
        editar.setOnAction(e -> {
            ProyectoManager.Registro r = tabla.getSelectionModel().getSelectedItem();
            if (r == null) {
                return;
            }
            // An empty result means the user cancelled; otherwise index 0 is the trimmed name and
            // index 1 the trimmed description.
            Optional<String[]> datos = editarDatos(stage, r.nombre, r.descripcion);
            if (!datos.isPresent()) {
                return;
            }
            try {
                manager.renombrar(r, datos.get()[0], datos.get()[1]);
                // Reloading picks up the new name and modification time, which can also move the
                // row because the listing is sorted by modification time.
                refrescar.run();
            } catch (Exception ex) {
                error("No se pudo editar: " + ex.getMessage());
            }
        });
        Button eliminar = new Button("Eliminar...");
        eliminar.setOnAction(e -> {
            ProyectoManager.Registro r = tabla.getSelectionModel().getSelectedItem();
            if (r == null) {
                return;
            }
            Alert confirmacion = new Alert(Alert.AlertType.CONFIRMATION, "Eliminar definitivamente el proyecto '" + r.nombre + "'?", ButtonType.YES, ButtonType.NO);
            confirmacion.initOwner(stage);
            confirmacion.setHeaderText("Eliminar proyecto local");
            // Closing the confirmation without pressing a button counts as NO, so only an explicit
            // YES deletes the file.
            if (confirmacion.showAndWait().orElse(ButtonType.NO) == ButtonType.YES) {
                try {
                    manager.eliminar(r);
                    refrescar.run();
                } catch (Exception ex) {
                    error("No se pudo eliminar: " + ex.getMessage());
                }
            }
        });
        Button actualizar = new Button("Actualizar");
        actualizar.setOnAction(e -> refrescar.run());
        Button cerrar = new Button("Cerrar");
        cerrar.setOnAction(e -> stage.close());
        HBox botones = new HBox(8, abrir, editar, eliminar, actualizar, new Region(), cerrar);
        // Child 4 is the empty Region; letting it grow pushes Cerrar to the right edge, so this
        // index must change if the children are reordered.
        HBox.setHgrow(botones.getChildren().get(4), Priority.ALWAYS);
        Label carpeta = new Label("Carpeta: " + manager.directorio());
        carpeta.setStyle("-fx-text-fill:#52657a");
        VBox root = new VBox(10, new Label("PROYECTOS GUARDADOS"), buscar, tabla, carpeta, botones);
        root.setPadding(new Insets(14));
        VBox.setVgrow(tabla, Priority.ALWAYS);
        // The initial load runs before the scene is shown; the base listener then fills the table.
        refrescar.run();
        stage.setScene(new Scene(root, 930, 535));
        stage.showAndWait();
    }

    private static TableColumn<ProyectoManager.Registro, String> col(String titulo, Function<ProyectoManager.Registro, String> valor, double ancho) {
        TableColumn<ProyectoManager.Registro, String> c = new TableColumn<>(titulo);
        // Each cell value is computed from the record into a new property that is not linked to
        // the record, so the table shows changes only after its items are replaced.
        c.setCellValueFactory(v -> new SimpleStringProperty(valor.apply(v.getValue())));
        c.setPrefWidth(ancho);
        return c;
    }

    /**
     * Accepts a null owner and null initial values, which become empty fields; returns the trimmed
     * name and description when Aceptar is pressed, or an empty Optional otherwise.
     */
    public static Optional<String[]> editarDatos(Window owner, String nombre, String descripcion) {
        Dialog<String[]> dialog = new Dialog<>();
        dialog.setTitle("Datos del proyecto");
        if (owner != null) {
            dialog.initOwner(owner);
        }
        dialog.setHeaderText("Ingrese el nombre descriptivo del proyecto");
        ButtonType guardar = new ButtonType("Aceptar", ButtonBar.ButtonData.OK_DONE);
        dialog.getDialogPane().getButtonTypes().addAll(guardar, ButtonType.CANCEL);
        TextField nombreCampo = new TextField(nombre == null ? "" : nombre);
        nombreCampo.setPromptText("Nombre del proyecto (obligatorio)");
        TextArea descripcionCampo = new TextArea(descripcion == null ? "" : descripcion);
        descripcionCampo.setPrefRowCount(3);
        descripcionCampo.setWrapText(true);
        VBox root = new VBox(8,
                new Label("Nombre del proyecto *"), nombreCampo,
                new Label("Descripcion / observaciones"), descripcionCampo);
        root.setPadding(new Insets(8));
        dialog.getDialogPane().setContent(root);
        dialog.getDialogPane().setPrefWidth(490);
        Node okButton = dialog.getDialogPane().lookupButton(guardar);
        // Aceptar stays disabled while the name is blank or only whitespace, so an accepted result
        // always carries a non-empty name.
        okButton.disableProperty().bind(Bindings.createBooleanBinding(() -> nombreCampo.getText().trim().isEmpty(), nombreCampo.textProperty()));
        // Returning null for Cancel or for closing the dialog makes showAndWait return an empty
        // Optional.
        dialog.setResultConverter(button -> button == guardar ? new String[]{nombreCampo.getText().trim(), descripcionCampo.getText().trim()} : null);
        // The focus request is deferred so it happens after the dialog is on screen rather than
        // before it is shown.
        Platform.runLater(nombreCampo::requestFocus);
        return dialog.showAndWait();
    }

    /**
     * Shows a blocking error alert without an owner window.
     */
    private static void error(String message) {
        new Alert(Alert.AlertType.ERROR, message, ButtonType.OK).showAndWait();
    }
}
