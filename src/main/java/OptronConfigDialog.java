/*
 * Shows a modal settings dialog for the optimizer and offers static readers that turn stored
 * Preferences values into bounded numbers. The readers clamp raw integers, so callers get a usable
 * count even when a stored value is out of range. mostrar builds its controls from the stored
 * values and wires listeners so that the level combo drives the attempts spinner, and both feed a
 * live summary. It checks the spinner text before OK may close the dialog and writes values back
 * only on OK. The two-dimension controls and keys are shown and saved only when dosDimensiones is
 * true.
 */
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextFormatter;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.SVGPath;
import javafx.scene.shape.StrokeLineCap;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * Configuración propia de Optron con íconos discreto tipo gear/settings.
 */
public final class OptronConfigDialog {
    /**
     * Key shared by the soloNexus reader and the save step, so both always use the same entry.
     */
    private static final String SOLO_NEXUS = "optron.soloNexus";
    private static final String CHECK_STYLE = "-fx-text-fill: #25364A; -fx-font-size: 13px;";

    private OptronConfigDialog() {}

    /**
     * An absent key counts as selected.
     */
    public static boolean soloNexus(Preferences p) {
        return p.getBoolean(SOLO_NEXUS, true);
    }

    public static int intentos(Preferences p) {
        // Clamps the stored count to 1..1020 with 12 as default; for example a stored 5000 gives
        // 1020 and a stored 0 gives 1.
        return Math.max(1, Math.min(1020, p.getInt("optron.attempts", 12)));
    }

    /**
     * The percentage is clamped to 25..100 (default 50) and applied to the processor count with
     * integer division, then clamped to 1..8. For example, 6 processors at 50 gives 3, 2
     * processors at 25 gives 0 and then 1, and 32 processors at 100 gives 8.
     */
    public static int trabajadores(Preferences p) {
        return Math.min(
                8,
                Math.max(
                        1,
                        Runtime.getRuntime().availableProcessors() * Math.max(25, Math.min(100, p.getInt("optron.cpu", 50))) / 100));
    }

    /**
     * Shared text style and wrapping for every row label in the dialog.
     */
    private static Label label(String t) {
        Label l = new Label(t);
        l.setStyle(CHECK_STYLE);
        l.setWrapText(true);
        return l;
    }

    private static Tooltip ayuda(String t) {
        Tooltip tp = new Tooltip(t);
        tp.setWrapText(true);
        tp.setMaxWidth(360);
        return tp;
    }

    private static Label label(String t, String tip) {
        Label l = label(t);
        l.setTooltip(ayuda(tip));
        return l;
    }

    /**
     * Owned by the dialog's own window so the alert stays on top of it rather than the main
     * window.
     */
    private static void error(Dialog<?> owner) {
        Alert a = new Alert(Alert.AlertType.ERROR, "Ingrese un número entre 1 y 1020.", ButtonType.OK);
        a.initOwner(owner.getDialogPane().getScene().getWindow());
        a.showAndWait();
    }

    public static void mostrar(Window owner, Preferences p, String versión, boolean dosDimensiones) {
        Dialog<ButtonType> dialogo = new Dialog<>();
        // A null owner is allowed; the dialog then has no parent window.
        if (owner != null) dialogo.initOwner(owner);
        dialogo.setTitle("OptiPlac NT - " + versión + " - Configuración");
        dialogo.setResizable(true);
        dialogo.setHeaderText("Configuración de optimización");

        // Drawn as a stroked outline with a transparent fill, so only the lines show.
        SVGPath engranaje = new SVGPath();
        engranaje.setContent("M12 2 V6 M12 18 V22 M2 12 H6 M18 12 H22 M5 5 L8 8 M16 16 L19 19 M19 5 L16 8 M8 16 L5 19 M12 6 A6 6 0 1 0 12 18 A6 6 0 1 0 12 6 M12 9 A3 3 0 1 0 12 15 A3 3 0 1 0 12 9");
        engranaje.setStroke(Color.web("#194C7E"));
        engranaje.setStrokeWidth(1.8);
        engranaje.setStrokeLineCap(StrokeLineCap.ROUND);
        engranaje.setFill(Color.TRANSPARENT);
        StackPane icono = new StackPane(engranaje);
        icono.setPadding(new Insets(8));
        dialogo.setGraphic(icono);
        // The dialog's window only exists once it is shown, so the icon snapshot is set as the
        // window icon here; only a Stage has an icon list.
        dialogo.setOnShown(e -> {
            Window w = dialogo.getDialogPane().getScene().getWindow();
            if (w instanceof Stage) ((Stage) w).getIcons().setAll(icono.snapshot(null, null));
        });
        dialogo.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);

        int disponibles = Runtime.getRuntime().availableProcessors();
        ComboBox<Integer> cpu = new ComboBox<>();
        cpu.getItems().addAll(25, 50, 75, 100);
        cpu.setValue(p.getInt("optron.cpu", 50));
        // A stored percentage outside the four offered values, such as 30, falls back to 50.
        if (!cpu.getItems().contains(cpu.getValue())) cpu.setValue(50);

        ComboBox<String> nivel = new ComboBox<>();
        nivel.getItems().addAll("Rápida", "Normal", "Avanzada", "Intensiva", "Personalizada");
        // The spinner range matches the clamp in intentos(), so the stored value always fits.
        Spinner<Integer> intentos = new Spinner<>(1, 1020, intentos(p));
        intentos.setEditable(true);
        // Sin decimales, signos, NaN ni Infinity: solo hasta cuatro dígitos.
        intentos.getEditor().setTextFormatter(new TextFormatter<String>(c -> c.getControlNewText().matches("[0-9]{0,4}") ? c : null));
        // Parses the editor text itself, not the spinner value. Empty text passes the formatter
        // but makes parseInt throw NumberFormatException, which is an IllegalArgumentException, so
        // every caller's catch also covers it. Writing the text back normalises it: "0012" becomes
        // 12 and then "12".
        Runnable aplicarIntentos = () -> {
            // A disabled spinner holds a preset value, so there is nothing typed to check.
            if (intentos.isDisabled()) return;
            int valor = Integer.parseInt(intentos.getEditor().getText().trim());
            if (valor < 1 || valor > 1020)
                throw new IllegalArgumentException("Ingrese un número entre 1 y 1020.");
            intentos.getValueFactory().setValue(valor);
            intentos.getEditor().setText(Integer.toString(valor));
        };
        intentos.getEditor().setOnAction(e -> {
            // Enter valida el dato del cuadro; no confirma el cuadro de diálogo completo.
            try { aplicarIntentos.run(); } catch (IllegalArgumentException ex) { error(dialogo); }
            e.consume();
        });
        // When focus leaves, a bad entry is dropped silently and the spinner keeps its previous
        // value; the OK filter runs the same check again.
        intentos.getEditor().focusedProperty().addListener((o, a, b) -> {
            if (!b && !intentos.isDisabled()) try { aplicarIntentos.run(); } catch (IllegalArgumentException ignored) {}
        });
        // A stored count of 6, 12, 60 or 252 selects its preset and any other count selects
        // Personalizada. This runs before the level listener is attached, so it does not fire.
        int guardados = intentos(p);
        nivel.setValue(guardados == 6 ? "Rápida" : guardados == 12 ? "Normal" : guardados == 60 ? "Avanzada" :
                guardados == 252 ? "Intensiva" : "Personalizada");
        Label resumen = new Label();
        resumen.setWrapText(true);
        Runnable actualizarResumen = () -> {
            // Uses the same formula as trabajadores(); the combo can only hold 25..100, so no
            // percentage clamp is needed.
            int base = intentos.getValue();
            int trabajadores = Math.min(8, Math.max(1, disponibles * cpu.getValue() / 100));
            resumen.setText("Trabajadores máximos: " + trabajadores + " / " + disponibles
                    + "\n" + (dosDimensiones
                            ? "Intentos iniciales máximos: " + (base + Math.min(base, 1000)
                                    + (base == 6 ? 4 : Math.min(8, base)))
                                    + " (según tamaño y restricciones)"
                            : "Intentos 1D: " + Math.max(6, base))
                    + "\nMáximo 8 trabajadores por seguridad de memoria. Las etapas independientes se ejecutan en paralelo.");
        };
        // Each preset forces its count into the spinner. Personalizada keeps the current value and
        // only unlocks the spinner for editing.
        nivel.valueProperty().addListener((o, a, s) -> {
            int valor = "Rápida".equals(s) ? 6 : "Normal".equals(s) ? 12 : "Avanzada".equals(s) ? 60 :
                    "Intensiva".equals(s) ? 252 : intentos.getValue();
            intentos.getValueFactory().setValue(valor);
            intentos.setDisable(!"Personalizada".equals(s));
            actualizarResumen.run();
        });
        // Needed because the initial level was set before the listener existed, so the listener
        // never ran for it.
        intentos.setDisable(!"Personalizada".equals(nivel.getValue()));
        cpu.valueProperty().addListener((o, a, b) -> actualizarResumen.run());
        intentos.valueProperty().addListener((o, a, b) -> actualizarResumen.run());
        // Fills the summary once, since no listener has fired yet.
        actualizarResumen.run();
        CheckBox soloNexus = new CheckBox("Mostrar únicamente Nexus");
        // Outside 2D this box stays unchecked and is never added to the layout.
        soloNexus.setSelected(dosDimensiones && soloNexus(p));
        soloNexus.setStyle(CHECK_STYLE);
        soloNexus.setTooltip(ayuda("Oculta los demás motores 2D del selector. Nexus conserva todas sus estrategias internas. Desmarque para recuperar los motores individuales y los externos."));
        // Shown checked and locked; the save step always stores true for it.
        CheckBox adaptiva = new CheckBox("Optimización adaptativa (solo 2D)");
        adaptiva.setSelected(true);
        adaptiva.setDisable(true);
        CheckBox compactarFinal = new CheckBox("Aplicar compactación final");
        compactarFinal.setSelected(dosDimensiones && p.getBoolean("optron.finalCompact", false));
        // In 1D the box is disabled, which through the binding below also disables both compaction
        // combos.
        compactarFinal.setDisable(!dosDimensiones);
        ComboBox<String> planchasFinal = new ComboBox<>();
        planchasFinal.getItems().addAll("Todas las planchas", "12 menos aprovechadas", "25 menos aprovechadas");
        int planchas = p.getInt("optron.finalCompactSheets", 0);
        // A stored 12 or 25 selects the matching entry; any other value, including the default 0,
        // selects all sheets.
        planchasFinal.getSelectionModel().select(planchas == 12 ? 1 : planchas == 25 ? 2 : 0);
        ComboBox<Integer> intentosFinal = new ComboBox<>();
        intentosFinal.getItems().addAll(24, 64, 128, 256);
        intentosFinal.setValue(p.getInt("optron.finalCompactTries", 64));
        if (!intentosFinal.getItems().contains(intentosFinal.getValue())) intentosFinal.setValue(64);
        // The sheet combo is enabled only when compaction is checked and its box is enabled; the
        // tries combo follows the same state.
        planchasFinal.disableProperty().bind(compactarFinal.selectedProperty().not().or(compactarFinal.disableProperty()));
        intentosFinal.disableProperty().bind(planchasFinal.disableProperty());
        String tipAdaptiva = "Siempre activa en Optron 2D. Permite terminar anticipadamente las búsquedas que dejan de mejorar y conserva las etapas de concentración de retazos e intercambio del motor base. No es configurable.";
        adaptiva.setTooltip(ayuda(tipAdaptiva));
        // A disabled node receives no mouse events, so its own tooltip would not appear. The
        // wrapping pane, picked over its whole bounds, carries the same tooltip instead.
        StackPane cajaAdaptiva = new StackPane(adaptiva);
        cajaAdaptiva.setAlignment(Pos.CENTER_LEFT);
        cajaAdaptiva.setPickOnBounds(true);
        Tooltip.install(cajaAdaptiva, ayuda(tipAdaptiva));

        String tipCPU = "Porcentaje de procesadores lógicos asignados a tareas paralelas. Máximo 8 trabajadores; no es un límite estricto de uso del CPU.";
        String tipNivel = "Selecciona el presupuesto de búsqueda: Rápida, Normal, Avanzada o Intensiva. Personalizada permite indicar los intentos. Más intentos pueden aumentar el tiempo sin garantizar una mejora.";
        String tipIntentos = "Máximo de intentos por familia de búsqueda (1 a 1020). Editable en el nivel Personalizada. El motor puede terminar antes según su estrategia y restricciones.";
        String tipFinal = "Después de optimizar, intenta mejorar la distribución dentro de cada plancha seleccionada. Es opcional, aumenta el trabajo de cálculo y solo conserva mejoras aceptadas por el motor de compactación.";
        String tipPlanchas = "Evalúa todas las planchas o solo las 12 o 25 de menor aprovechamiento. Limitar el alcance reduce el trabajo adicional. Disponible al activar la compactación final.";
        String tipIntentosFinal = "Cantidad de alternativas de compactación por plancha: 24, 64, 128 o 256. Un valor mayor permite explorar más alternativas, sin garantizar mejoras.";
        cpu.setTooltip(ayuda(tipCPU)); nivel.setTooltip(ayuda(tipNivel)); intentos.setTooltip(ayuda(tipIntentos));
        compactarFinal.setTooltip(ayuda(tipFinal)); planchasFinal.setTooltip(ayuda(tipPlanchas)); intentosFinal.setTooltip(ayuda(tipIntentosFinal));
        // Full opacity stops the disabled checkbox from looking dimmed.
        adaptiva.setStyle(CHECK_STYLE + " -fx-opacity: 1;");
        compactarFinal.setStyle(CHECK_STYLE);

        GridPane grilla = new GridPane();
        grilla.setHgap(16);
        grilla.setVgap(12);
        ColumnConstraints columnaEtiqueta = new ColumnConstraints();
        // The two columns take 61% and 39% of the grid width, so labels wrap instead of pushing
        // the controls out.
        columnaEtiqueta.setPercentWidth(61);
        ColumnConstraints columnaControl = new ColumnConstraints();
        columnaControl.setPercentWidth(39);
        grilla.getColumnConstraints().addAll(columnaEtiqueta, columnaControl);
        cpu.setMaxWidth(Double.MAX_VALUE);
        nivel.setMaxWidth(Double.MAX_VALUE);
        intentos.setMaxWidth(Double.MAX_VALUE);
        planchasFinal.setMaxWidth(Double.MAX_VALUE);
        intentosFinal.setMaxWidth(Double.MAX_VALUE);
        grilla.addRow(0, label("Asignación de trabajadores (%)", tipCPU), cpu);
        grilla.addRow(1, label("Nivel de optimización", tipNivel), nivel);
        grilla.addRow(2, label("Intentos por familia de búsqueda", tipIntentos), intentos);

        VBox contenido = new VBox(12, label("Procesadores lógicos detectados: " + disponibles,
                "Cantidad de procesadores lógicos que Java detecta en este equipo."), grilla);
        // Only 2D shows the Nexus filter and the adaptive note.
        if (dosDimensiones) contenido.getChildren().addAll(soloNexus, cajaAdaptiva);
        resumen.setStyle("-fx-text-fill: #25364A; -fx-font-size: 12px;");
        contenido.getChildren().addAll(new Separator(), resumen);
        if (dosDimensiones) {
            GridPane grillaFinal = new GridPane();
            grillaFinal.setHgap(16);
            grillaFinal.setVgap(12);
            ColumnConstraints a = new ColumnConstraints();
            a.setPercentWidth(50);
            ColumnConstraints b = new ColumnConstraints();
            b.setPercentWidth(50);
            grillaFinal.getColumnConstraints().addAll(a, b);
            grillaFinal.addRow(0, label("Planchas a evaluar", tipPlanchas), planchasFinal);
            grillaFinal.addRow(1, label("Intentos por plancha", tipIntentosFinal), intentosFinal);
            contenido.getChildren().addAll(new Separator(), compactarFinal, grillaFinal);
        }
        contenido.setPadding(new Insets(16));
        contenido.setStyle("-fx-background-color: #F2F5F9;");
        ScrollPane desplazable = new ScrollPane(contenido);
        desplazable.setFitToWidth(true);
        // A taller viewport for 2D because of the extra compaction section; the vertical scrollbar
        // covers anything taller.
        desplazable.setPrefViewportHeight(dosDimensiones ? 410 : 230);
        desplazable.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        dialogo.getDialogPane().setContent(desplazable);
        dialogo.getDialogPane().setPrefWidth(570);
        dialogo.getDialogPane().setStyle("-fx-background-color: #F2F5F9;");
        Tooltip.install(dialogo.getDialogPane().lookupButton(ButtonType.OK), ayuda("Guarda la configuración para las próximas optimizaciones."));
        Tooltip.install(dialogo.getDialogPane().lookupButton(ButtonType.CANCEL), ayuda("Cierra sin guardar los cambios de esta ventana."));
        resumen.setTooltip(ayuda("Presupuesto máximo estimado de búsqueda. Los intentos efectivos dependen del motor, las restricciones y la parada adaptativa."));
        // The OK button node exists because the button types were added earlier. Its event filter
        // runs before the dialog's own close handling, so consuming the event keeps the dialog
        // open.
        Node botonOK = dialogo.getDialogPane().lookupButton(ButtonType.OK);
        // Se valida antes de cerrar con OK.
        botonOK.addEventFilter(ActionEvent.ACTION, evento -> {
            try { aplicarIntentos.run(); } catch (IllegalArgumentException ex) {
                // Se cancela el cierre y el foco queda listo para corregir el dato.
                evento.consume();
                error(dialogo);
                intentos.getEditor().requestFocus();
                intentos.getEditor().selectAll();
            }
        });
        // Only OK saves. Cancel or closing the window leaves Preferences untouched.
        if (dialogo.showAndWait().filter(ButtonType.OK::equals).isPresent()) {
            p.putInt("optron.cpu", cpu.getValue());
            p.putInt("optron.attempts", intentos.getValue());
            // In 1D the 2D keys keep whatever values they already had.
            if (dosDimensiones) {
                p.putBoolean(SOLO_NEXUS, soloNexus.isSelected());
                p.putBoolean("optron.adaptive", true);
                p.putBoolean("optron.finalCompact", compactarFinal.isSelected());
                int m = planchasFinal.getSelectionModel().getSelectedIndex();
                // Reverses the mapping used when loading: index 1 is saved as 12, index 2 as 25,
                // and all sheets as 0.
                p.putInt("optron.finalCompactSheets", m == 1 ? 12 : m == 2 ? 25 : 0);
                p.putInt("optron.finalCompactTries", intentosFinal.getValue());
            }
            // If writing to the backing store fails, the dialog is already closed, so the warning
            // is owned by the outer window when there is one.
            try { p.flush(); }
            catch (BackingStoreException e) {
                Alert falla = new Alert(Alert.AlertType.WARNING,
                        "La configuración se aplicó en esta sesión, pero no pudo guardarse para el próximo inicio: " + e.getMessage(),
                        ButtonType.OK);
                if (owner != null) falla.initOwner(owner);
                falla.showAndWait();
            }
        }
    }
}
