/*
 * Shows a modal dialog where the user picks a file type and a file, previews its contents, and
 * passes the resulting ProyectoEntrada to the alImportar callback. The button handlers share state
 * through one-element arrays (archivo, proyecto, resultadoTrf) captured by the lambdas. Choosing a
 * file clears that state and fires the preview. The preview parses TRF or JSON, fills the text
 * area, and enables import only when it built a project; the CSV and TXT options never build one.
 * A successful import stores the file path and its folder in user preferences, and the file
 * chooser starts from them next time.
 */
import java.io.File;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;
import java.util.prefs.Preferences;

import javafx.collections.FXCollections;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;

public final class ImportarDatosForm {
  /**
   * The preferences node is per user and tied to the package of the given class, so the stored
   * paths persist across runs.
   */
  private static final Preferences preferencias =
      Preferences.userNodeForPackage(OptiPlac.class);
  private static final String ULTIMA_IMPORTACION =
      "import.ultimoArchivo";
  private static final String ULTIMA_CARPETA =
      "import.ultimaCarpeta";
  /**
   * The private constructor blocks instances; only the static mostrar is meant to be called.
   */
  private ImportarDatosForm() {}

  /**
   * Blocks until the dialog closes because of showAndWait at the end. alImportar runs at most
   * once, since a successful import closes the stage. If materiales is null, every TRF material
   * counts as missing and the create-material button does nothing.
   */
  public static void mostrar(Window owner,
      MaterialManager materiales,
      Consumer<ProyectoEntrada> alImportar) {
    Stage stage = new Stage();
    stage.initOwner(owner); stage.initModality(Modality.WINDOW_MODAL);
    stage.setTitle("OptiPlac - Importar datos");

    // Handlers pick their behaviour by substring checks on these labels ("Lisec", "json", "trf",
    // "csv", "CSV", "plano"), so rewording an entry changes which branch runs.
    ComboBox<String> tipo = new ComboBox<>(FXCollections.observableArrayList(
        "Archivo de datos Lisec (*.trf)",
        "Proyecto OptiPlac (*.json)",
        "Archivo CSV (*.csv)",
        "Archivo plano (*.txt)"));
    // The selection is made before the listener is attached, so it does not fire for the default
    // and aviso keeps its initial TRF text.
    tipo.getSelectionModel().selectFirst(); tipo.setMaxWidth(Double.MAX_VALUE);

    TextField ruta = new TextField(); ruta.setEditable(false);
    ruta.setPromptText("Seleccione un archivo");
    // An empty default means no import has been saved yet.
    String archivoGuardado = preferencias.get(ULTIMA_IMPORTACION, "");
    Label rutaGuardada = new Label(archivoGuardado.isEmpty()
        ? "Ultima importacion: ninguna"
        : "Ultima importacion: " + archivoGuardado);
    rutaGuardada.setWrapText(true);
    rutaGuardada.setStyle("-fx-text-fill: #64748b;");
    Button examinar = new Button("Examinar..."), vista = new Button("Vista previa"),
        importar = new Button("Importar al proyecto");
    // Import stays disabled until a preview produces a project.
    importar.setDisable(true);
    Button crearMaterial = new Button("Crear material faltante...");
    crearMaterial.setDisable(true);
    // Captured locals must be effectively final, so one-element arrays let the handlers replace
    // shared values.
    ImportadorTRF.Resultado[] resultadoTrf = new ImportadorTRF.Resultado[] { null };

    TextArea resultado = new TextArea(); resultado.setEditable(false);
    resultado.setWrapText(true); resultado.setPrefRowCount(14);
    Label aviso = new Label("El TRF debe contener el codigo de material en el primer adicional ORD.");
    aviso.setWrapText(true);

    Path[] archivo = new Path[] { null };
    ProyectoEntrada[] proyecto = new ProyectoEntrada[] { null };
    // Resets every per-file value and the related buttons, so a preview made under another type or
    // file can never be imported.
    Runnable limpiar = () -> { archivo[0] = null; proyecto[0] = null; ruta.clear(); resultado.clear(); importar.setDisable(true); crearMaterial.setDisable(true); resultadoTrf[0] = null; };
    tipo.valueProperty().addListener((source, oldValue, newValue) -> {
      limpiar.run();
      // The checks are case sensitive: "CSV" matches the CSV label and "plano" matches the TXT
      // label.
      if (newValue.contains("CSV") || newValue.contains("plano")) aviso.setText("Formato disponible en la lista. El mapeo de columnas CSV/TXT se incorporara en una siguiente etapa.");
      else if (newValue.contains("Lisec")) aviso.setText("TRF: codigo de material en el primer adicional ORD; dimensiones en decimas de mm.");
      else aviso.setText("JSON: se utilizaran los pedidos y materiales definidos en el proyecto.");
    });
    examinar.setOnAction(e -> {
      FileChooser selector = new FileChooser(); selector.setTitle("Seleccionar archivo de entrada");
      String seleccionado = tipo.getValue();
      // Lowercase substrings match the extensions inside the labels, e.g. "Archivo CSV (*.csv)"
      // contains "csv" and gives "*.csv"; any label not matched falls through to "*.txt".
      String extension = seleccionado.contains("trf") ? "*.trf"
          : seleccionado.contains("json") ? "*.json"
          : seleccionado.contains("csv") ? "*.csv" : "*.txt";
      selector.getExtensionFilters().add(new FileChooser.ExtensionFilter(
          seleccionado, extension));
      String guardado = preferencias.get(
          ULTIMA_IMPORTACION, "");
      String carpetaGuardada = preferencias.get(
          ULTIMA_CARPETA, "");
      // The saved path may point to a file or a folder, so the start folder is either the path
      // itself or its parent.
      File ultimoArchivo = guardado.isEmpty()
          ? null : new File(guardado);
      File carpeta = null;
      if (ultimoArchivo != null) {
        carpeta = ultimoArchivo.isDirectory()
            ? ultimoArchivo
            : ultimoArchivo.getParentFile();
      }
      // Falls back to the saved folder when the last file's folder is missing or no longer exists.
      if ((carpeta == null || !carpeta.isDirectory())
          && !carpetaGuardada.isEmpty()) {
        File carpetaPreferida = new File(carpetaGuardada);
        if (carpetaPreferida.isDirectory()) carpeta = carpetaPreferida;
      }
      if (carpeta != null && carpeta.isDirectory()) {
        // Errors are only logged, so the chooser still opens in its default folder.
        try { selector.setInitialDirectory(carpeta); }
        catch (IllegalArgumentException ignored) {
          System.err.println(
              "Carpeta de importacion no disponible: "
                  + carpeta);
        }
      }
      if (ultimoArchivo != null
          && ultimoArchivo.isFile()) {
        String nombreUltimo = ultimoArchivo.getName();
        // substring(1) drops the leading '*', turning "*.trf" into ".trf". The last file name is
        // prefilled only when it matches the current type, case-insensitively: "LOTE.TRF" matches
        // ".trf".
        String extensionSinComodin =
            extension.substring(1);
        if (nombreUltimo.toLowerCase(Locale.ROOT)
            .endsWith(extensionSinComodin.toLowerCase(Locale.ROOT))) {
          try { selector.setInitialFileName(nombreUltimo); }
          catch (IllegalArgumentException ignored) {
            System.err.println(
                "No se pudo seleccionar ultimo archivo: "
                    + nombreUltimo);
          }
        }
      }
      File elegido = selector.showOpenDialog(stage);
      // Cancelling the chooser leaves the previous file and preview untouched.
      if (elegido == null) return;
      // State is cleared before the new path is set, then the preview runs automatically.
      limpiar.run(); archivo[0] = elegido.toPath(); ruta.setText(elegido.getAbsolutePath());
      vista.fire();
    });
    vista.setOnAction(e -> {
      // Resets first, so a failed or unsupported preview never leaves an older project importable.
      importar.setDisable(true); crearMaterial.setDisable(true); proyecto[0] = null; resultadoTrf[0] = null;
      if (archivo[0] == null) return;
      // Any exception from reading or converting is shown as a validation error with its message,
      // and all preview state and both buttons are reset.
      try {
        String seleccion = tipo.getValue();
        if (seleccion.contains("Lisec")) {
          ImportadorTRF.Resultado lectura = ImportadorTRF.leer(archivo[0]);
          resultadoTrf[0] = lectura;
          StringBuilder texto = new StringBuilder();
          texto.append("Archivo Lisec | Batch: ").append(lectura.batch)
              .append("\nPedidos/OP: ").append(lectura.pedidos.size())
              .append(" | Posiciones: ").append(lectura.piezas.size())
              .append(" | Cantidad total: ").append(lectura.cantidadTotal())
              .append("\n");
          // Special-shape positions are listed with their outer width and height, since they are
          // imported as bounding rectangles.
          if (lectura.posicionesSHP() > 0) {
            texto.append("Formas SHP: ").append(lectura.posicionesSHP())
                .append(" posiciones | ").append(lectura.cantidadSHP())
                .append(" piezas\nSe importaran como rectangulos exteriores")
                .append(" (medidas POS).\n");
            for (ImportadorTRF.Registro figura : lectura.piezas)
              if (figura.formaEspecial)
                texto.append("  ").append(figura.codItem)
                    .append(" | OP ").append(figura.pedido)
                    .append(" | ").append(figura.anchoMm)
                    .append(" x ").append(figura.altoMm)
                    .append(" mm | Cant. ")
                    .append(figura.cantidad).append('\n');
          }
          texto.append("\nPEDIDOS\n");
          for (String pedido : lectura.pedidos) texto.append("OP ").append(pedido).append('\n');
          texto.append("\nMATERIALES\n"); boolean faltantes = false;
          for (Map.Entry<String,String> material : lectura.materiales.entrySet()) {
            // With no material manager, every material is reported as missing.
            boolean existe = materiales != null && materiales.existe(material.getKey());
            texto.append(material.getKey()).append(" - ").append(material.getValue()).append(existe ? "  [catalogo OK]" : "  [FALTA .mat]").append('\n');
            // Any single missing material sets the flag and blocks conversion below.
            faltantes |= !existe;
          }
          texto.append("\nPRIMERAS PIEZAS (mm)\n");
          // Lists at most the first 12 pieces.
          for (int i = 0; i < Math.min(12, lectura.piezas.size()); i++) {
            ImportadorTRF.Registro pieza = lectura.piezas.get(i);
            texto.append(pieza.codItem).append(" | OP ").append(pieza.pedido).append(" | ")
                .append(pieza.anchoMm).append(" x ").append(pieza.altoMm).append(" | ")
                .append(pieza.material).append('\n');
          }
          if (faltantes) {
            texto.append("\nHay materiales faltantes. Use Crear material faltante para registrarlos sin salir de esta ventana.\n");
            crearMaterial.setDisable(false);
          }
          resultado.setText(texto.toString());
          // Converts only when every material exists. The project code is "TRF-" + batch + "-" +
          // file name; for example, batch 42 and lote.trf give "TRF-42-lote.trf".
          if (!faltantes) proyecto[0] = ImportadorTRF.convertir(
              lectura, materiales,
              "TRF-" + lectura.batch + "-"
                  + archivo[0].getFileName().toString());
        } else if (seleccion.contains("json")) {
          proyecto[0] = ImportadorProyectoJSON.leer(archivo[0]);
          resultado.setText("Proyecto: " + proyecto[0].codigo + "\nPedidos: " + proyecto[0].pedidos.size() + "\nMateriales: " + proyecto[0].materiales.size() + "\nPosiciones: " + proyecto[0].piezas.size());
        }
        else resultado.setText("El importador de CSV/TXT aun requiere el asistente de asignacion de columnas. No se importaran datos de un formato desconocido.");
        importar.setDisable(proyecto[0] == null);
      } catch (Exception error) { proyecto[0] = null; resultadoTrf[0] = null; importar.setDisable(true); crearMaterial.setDisable(true); resultado.setText("ERROR DE VALIDACION\n" + error.getMessage()); }
    });
    crearMaterial.setOnAction(e -> {
      // resultadoTrf is set only by a TRF preview, so this does nothing for other types.
      if (resultadoTrf[0] == null || materiales == null) return;
      // Handles only the first missing material per click. If the quick form creates it, the
      // preview runs again and re-enables this button while others are still missing.
      for (Map.Entry<String,String> material : resultadoTrf[0].materiales.entrySet()) {
        if (!materiales.existe(material.getKey())) {
          if (MaterialRapidoForm.crear(stage, materiales, material.getKey(), material.getValue())) vista.fire();
          return;
        }
      }
      // No material is missing any more, so refresh the preview, which can now build the project.
      vista.fire();
    });
    importar.setOnAction(e -> {
      if (proyecto[0] != null) {
        // The callback runs before the preferences are saved; if it throws, nothing is stored and
        // the dialog stays open.
        alImportar.accept(proyecto[0]);
        if (archivo[0] != null) {
          // Stored as a normalized absolute path, so the next session does not depend on the
          // working directory.
          String rutaAbsoluta =
              archivo[0].toAbsolutePath().normalize()
                  .toString();
          preferencias.put(ULTIMA_IMPORTACION, rutaAbsoluta);
          // The parent is null for a root path, in which case the saved folder is left unchanged.
          File carpetaGuardada = archivo[0]
              .toAbsolutePath().normalize().toFile()
              .getParentFile();
          if (carpetaGuardada != null) {
            preferencias.put(ULTIMA_CARPETA,
                carpetaGuardada.getAbsolutePath());
          }
          rutaGuardada.setText(
              "Ultima importacion: " + rutaAbsoluta);
          // A failed flush is only logged; the import itself has already happened.
          try { preferencias.flush(); } catch (Exception ex) {
            System.err.println(
                "No se pudo guardar la ruta de importacion: "
                    + ex.getMessage());
          }
        }
        stage.close();
      }
    });
    Button cancelar = new Button("Cerrar"); cancelar.setOnAction(e -> stage.close());
    // The path field takes all the extra width so the browse button keeps its size.
    HBox search = new HBox(8, ruta, examinar); HBox.setHgrow(ruta, Priority.ALWAYS);
    HBox buttons = new HBox(8, vista, crearMaterial, importar, cancelar);
    VBox root = new VBox(10, new Label("Tipo de archivo"), tipo, search,
        rutaGuardada, aviso, resultado, buttons);
    root.setPadding(new Insets(16));
    stage.setScene(new Scene(root, 650, 510)); stage.showAndWait();
  }
}
