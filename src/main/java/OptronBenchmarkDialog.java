/*
 * Shows the stored benchmark history in a modal table that can be filtered by search text and by
 * the input of the current run, and opens the report of a chosen run. Rows come from
 * OptronBenchmark.history, each column reads one property key of an Entry, and one shared filter
 * action rebuilds the table items whenever the search text or the checkbox changes.
 */
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javafx.beans.property.ReadOnlyDoubleWrapper;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.collections.FXCollections;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Window;

public final class OptronBenchmarkDialog {
    private OptronBenchmarkDialog(){}
    /**
     * Shows the raw stored text; a missing key shows empty.
     */
    static TableColumn<OptronBenchmark.Entry, String> col(String title, String key) {
        TableColumn<OptronBenchmark.Entry, String> c = new TableColumn<OptronBenchmark.Entry, String>(title);
        c.setCellValueFactory(d -> new ReadOnlyStringWrapper(d.getValue().get(key))); return c;
    }
    static TableColumn<OptronBenchmark.Entry, Number> number(String title, String key) {
        TableColumn<OptronBenchmark.Entry, Number> c = new TableColumn<OptronBenchmark.Entry, Number>(title);
        // Stored N/D or empty text parses to NaN, which the cell prints back as N/D, while column
        // sorting still compares numbers.
        c.setCellValueFactory(d -> new ReadOnlyDoubleWrapper(OptronBenchmark.num(d.getValue().get(key))));
        c.setCellFactory(x -> new TableCell<OptronBenchmark.Entry, Number>() {
            @Override protected void updateItem(Number item, boolean empty) {
                super.updateItem(item, empty);
                // Count columns used, cuts and placed show no decimals; every other number column
                // shows three.
                setText(empty || item == null ? null : OptronBenchmark.fmt(item.doubleValue(),
                        key.equals("used") || key.equals("cuts") || key.equals("placed") ? 0 : 3)); }
        }); return c;
    }
    public static void mostrar(Window owner, String currentId) {
        // Any failure while loading the history or building the dialog ends in one error message
        // rather than a thrown exception.
        try {
            List<OptronBenchmark.Entry> all = OptronBenchmark.history();
            // find gives null for a missing or malformed id, which keeps the same-input checkbox
            // disabled.
            OptronBenchmark.Entry current = OptronBenchmark.find(currentId);
            Dialog<ButtonType> dlg = new Dialog<ButtonType>();
            if (owner != null) dlg.initOwner(owner);
            dlg.setTitle("OptiPlac — Historial Benchmark"); dlg.setResizable(true);
            TableView<OptronBenchmark.Entry> table = new TableView<OptronBenchmark.Entry>();
            table.getColumns().addAll(Arrays.asList(col("Fecha UTC", "date"), col("Motor", "engine"),
                    col("Versión", "engineVersion"), col("Ganador", "winner"), col("Modo", "mode"),
                    number("Piezas", "placed"), number("Stock", "used"), number("Bruto", "gross"),
                    number("Uso %", "utilization"), number("Cortes", "cuts"),
                    number("Rec. m²", "recovered"), number("Tiempo s", "seconds")));
            table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
            CheckBox same = new CheckBox("Solo misma entrada física que el resultado actual");
            same.setStyle("-fx-text-fill: #25364A;"); same.setDisable(current == null);
            TextField filter = new TextField(); filter.setPromptText("Buscar proyecto, motor, versión o material");
            Label count = new Label();
            // Rebuilds from all entries each time: the checkbox keeps only entries whose caseHash
            // equals the current run's, and the query must be a substring of project, engine,
            // engine version and material joined by spaces, so an empty query matches every entry.
            Runnable apply = () -> { List<OptronBenchmark.Entry> filtered = new ArrayList<OptronBenchmark.Entry>();
                String query = filter.getText().trim().toLowerCase(Locale.ROOT);
                for (OptronBenchmark.Entry e : all) {
                    if (same.isSelected() && current != null && !current.get("caseHash").equals(e.get("caseHash"))) continue;
                    String blob = (e.get("project") + " " + e.get("engine") + " " + e.get("engineVersion") + " " + e.get("material")).toLowerCase(Locale.ROOT);
                    if (blob.contains(query)) filtered.add(e); }
                table.setItems(FXCollections.observableArrayList(filtered)); count.setText(filtered.size() + " ejecuciones registradas"); };
            // The first run fills the table before any edit.
            filter.textProperty().addListener((a, b, c) -> apply.run()); same.selectedProperty().addListener((a,b,c) -> apply.run()); apply.run();
            // Stays disabled while no row is selected.
            Button open = new Button("Ver informe seleccionado"); open.disableProperty().bind(table.getSelectionModel().selectedItemProperty().isNull());
            Runnable openReport = () -> { OptronBenchmark.Entry selected = table.getSelectionModel().getSelectedItem();
                // Errors reading the stored result or showing the report go to
                // InformeOptimizacion.error instead of leaving the handler.
                if (selected != null) try { InformeOptimizacion.mostrar(InformeOptimizacion.owner(table),
                        selected.result(), selected, false); } catch (Exception ex) { InformeOptimizacion.error(ex.getMessage()); } };
            open.setOnAction(e -> openReport.run());
            // A double click opens the same report; with no selection openReport does nothing.
            table.setOnMouseClicked(e -> { if (e.getClickCount() == 2) openReport.run(); });
            Label note = new Label("Bruto: m² en 2D, m en 1D. Comparar misma entrada, restricciones, recursos y configuración. N/D: no reportado.");
            note.setWrapText(true);
            VBox body = new VBox(9, filter, same, count, table, note, open); body.setPadding(new Insets(12));
            VBox.setVgrow(table, Priority.ALWAYS); dlg.getDialogPane().setContent(body); dlg.getDialogPane().setPrefSize(1200, 560);
            // showAndWait blocks until the dialog is closed.
            dlg.getDialogPane().getButtonTypes().add(ButtonType.CLOSE); dlg.showAndWait();
        } catch (Exception e) { InformeOptimizacion.error("No se pudo abrir el historial: " + e.getMessage()); }
    }
}
