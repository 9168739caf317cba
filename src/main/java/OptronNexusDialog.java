/*
 * Builds and shows a results dialog for an Optron Nexus run, reading everything from a list of
 * text lines. Summary values are looked up by key, and each candidate line becomes one table row
 * per strategy. The winner is starred and the active strategy is preselected. The load button is
 * enabled only while the selected strategy has an archive in the same lines. The dialog returns
 * the chosen strategy key, or nothing.
 */
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import app.search.NexusArchive;
import javafx.beans.property.ReadOnlyDoubleWrapper;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.collections.FXCollections;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Window;

public final class OptronNexusDialog {
    private OptronNexusDialog() {}

    /**
     * Peels off PATTERN_ and BEAM_ prefixes recursively (8 and 5 are their lengths), so
     * "PATTERN_BEAM_HYBRID" becomes "Pattern + Beam Search + Híbrido". A bare "PATTERN" reaches
     * the switch because it has no underscore. Unknown keys only get underscores turned into
     * spaces, so "FOO_BAR" shows as "FOO BAR".
     */
    public static String name(String key) {
        if (key.startsWith("PATTERN_")) {
            return "Pattern + " + name(key.substring(8));
        }
        if (key.startsWith("BEAM_")) {
            return "Beam Search + " + name(key.substring(5));
        }
        return switch (key) {
            case "PATTERN" -> "Pattern";
            case "INTERCAMBIO" -> "Intercambio";
            case "ARBOLES" -> "Árboles";
            case "BRANCH_BOUND" -> "Branch and Bound";
            case "COLUMN_GENERATION" -> "Column Generation";
            case "HYBRID" -> "Híbrido";
            case "BEAM" -> "Beam Search";
            default -> key.replace('_', ' ');
        };
    }

    /**
     * Summary fields live under keys prefixed with "OPTRON_NEXUS_", so value(r, "WINNER") reads
     * OPTRON_NEXUS_WINNER.
     */
    private static String value(List<String> r, String key) { return NexusArchive.readField(r, "OPTRON_NEXUS_" + key); }

    private static Label label(String text) {
        Label l = new Label(text);
        l.setStyle("-fx-text-fill: #25364A;");
        l.setWrapText(true);
        return l;
    }

    private static TableColumn<String[], String> textCol(String title, int i) {
        TableColumn<String[], String> c = new TableColumn<>(title);
        c.setCellValueFactory(cd -> new ReadOnlyStringWrapper(cd.getValue()[i]));
        return c;
    }

    /**
     * The value is parsed from field i of the row, so every field in this column must be a valid
     * double or the cell value factory throws.
     */
    private static TableColumn<String[], Number> numCol(String title, int i) {
        TableColumn<String[], Number> c = new TableColumn<>(title);
        c.setCellValueFactory(cd -> new ReadOnlyDoubleWrapper(Double.parseDouble(cd.getValue()[i])));
        c.setCellFactory(tc -> new TableCell<>() {
            @Override protected void updateItem(Number item, boolean empty) {
                super.updateItem(item, empty);
                // Fields 2, 3 and 7 (pieces, sheets, cuts) are counts shown without decimals, and
                // the rest get three, so 4.5 shows as "4.500". Locale.US keeps the decimal point
                // whatever the system locale is.
                setText(empty || item == null ? null : String.format(Locale.US,
                        (i == 2 || i == 3 || i == 7) ? "%.0f" : "%.3f", item.doubleValue()));
            }
        });
        return c;
    }

    public static Optional<String> mostrar(Window owner, List<String> r) {
        String ganador = value(r, "WINNER"), activa = value(r, "ACTIVE");
        // When no active distribution is recorded, the winner serves as active for the header and
        // for the initial selection.
        if (activa.isEmpty()) activa = ganador;
        Dialog<String> d = new Dialog<>();
        if (owner != null) d.initOwner(owner);
        d.setTitle("Optron Nexus — Resultados");
        d.setResizable(true);
        Label cabecera = label("Ganador: " + name(ganador) + "   |   Distribución activa: " + name(activa));
        cabecera.setStyle("-fx-font-size: 17px; -fx-font-weight: bold; -fx-text-fill: #194C7E;");
        String tiempo = value(r, "TOTAL_SECONDS"), planificadas = value(r, "PLANNED");
        if (planificadas.isEmpty()) planificadas = "10";
        // The time segment is dropped when TOTAL_SECONDS is empty, and otherwise it is printed
        // with two decimals, so "3.5" becomes "3.50 s".
        Label resumen = label((tiempo.isEmpty() ? "" : "Tiempo total: "
                + String.format(Locale.US, "%.2f s", Double.parseDouble(tiempo)) + "  |  ")
                + "Evaluados: " + value(r, "EVALUATED") + "/" + planificadas
                + "  |  Bases ejecutadas: " + value(r, "BASE_RUNS")
                + "  |  Soluciones únicas antes de compactar: " + value(r, "UNIQUE")
                + "  |  Compactaciones: " + value(r, "COMPACT_RUNS"));
        List<String[]> filas = new ArrayList<>();
        for (String l : r) if (l.startsWith("OPTRON_NEXUS_CANDIDATE|")) {
            // The -1 limit keeps trailing empty fields, so blank last fields still count toward
            // the ten-field minimum.
            String[] p = l.split("\\|", -1);
            // Skipping shorter lines guarantees that indexes 1 to 9 used by the columns exist.
            // Field 1 is the strategy key.
            if (p.length >= 10) filas.add(p);
        }
        TableView<String[]> tabla = new TableView<>(FXCollections.observableArrayList(filas));
        tabla.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        TableColumn<String[], String> estrategia = new TableColumn<>("Estrategia");
        estrategia.setCellValueFactory(cd -> new ReadOnlyStringWrapper(
                (cd.getValue()[1].equals(ganador) ? "★ " : "") + name(cd.getValue()[1])));
        estrategia.setPrefWidth(250);
        tabla.getColumns().addAll(estrategia,
                numCol("Piezas", 2), numCol("Planchas", 3), numCol("Bruto m²", 4),
                numCol("Rec. m²", 5), numCol("Mayor rec.", 6), numCol("Cortes", 7),
                numCol("Corte m", 8), textCol("Reutiliza", 9));
        tabla.setPrefHeight(460);
        // If several rows share the active key, each select replaces the previous one under the
        // default single selection mode, so the last row stays selected.
        for (String[] fila : filas) if (fila[1].equals(activa)) tabla.getSelectionModel().select(fila);
        Label prioridad = label("Prioridad: restricciones, piezas y área neta, menor consumo bruto y planchas, mayor recuperación y retazo principal, menos cortes y longitud de corte. ★ Ganador automático. Reutiliza: geometría idéntica antes de compactar.");
        Label estado = label("1".equals(value(r, "COMPLETE")) ? "Evaluación completa."
                : "Evaluación parcial: no se completaron todas las estrategias.");
        // Each OPTRON_NEXUS_UNAVAILABLE line adds its text after the prefix on a new status line.
        for (String l : r) if (l.startsWith("OPTRON_NEXUS_UNAVAILABLE|")) estado.setText(estado.getText()
                + "\nNo disponible: " + l.substring("OPTRON_NEXUS_UNAVAILABLE|".length()));
        VBox c = new VBox(12, cabecera, resumen, tabla, prioridad, estado);
        c.setPadding(new Insets(15));
        VBox.setVgrow(tabla, Priority.ALWAYS);
        d.getDialogPane().setContent(c);
        d.getDialogPane().setPrefSize(1150, 670);
        ButtonType cargar = new ButtonType("Cargar distribución", ButtonBar.ButtonData.OK_DONE);
        d.getDialogPane().getButtonTypes().addAll(cargar, ButtonType.CLOSE);
        Node cargarButton = d.getDialogPane().lookupButton(cargar);
        // Runs on every selection change and once right away, so the preselected row decides the
        // button's initial state.
        Runnable actualizar = () -> {
            String[] s = tabla.getSelectionModel().getSelectedItem();
            cargarButton.setDisable(s == null || !NexusArchive.containsArchive(r, s[1]));
        };
        tabla.getSelectionModel().selectedItemProperty().addListener((obs, ov, nv) -> actualizar.run());
        actualizar.run();
        // Load returns the selected row's strategy key. Close, or load with no selection, gives
        // null, which showAndWait turns into an empty Optional.
        d.setResultConverter(b -> b == cargar && tabla.getSelectionModel().getSelectedItem() != null
                ? tabla.getSelectionModel().getSelectedItem()[1] : null);
        return d.showAndWait();
    }
}
