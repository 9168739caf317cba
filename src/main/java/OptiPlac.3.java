import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.prefs.Preferences;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javafx.application.Application;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TablePosition;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.layout.FlowPane;
import javafx.scene.paint.Color;
import javafx.stage.Modality;
import javafx.stage.Stage;

/** Interfaz principal de OptiPlac. */
public class OptiPlac extends Application {

    private final Preferences preferencias;
    private final PaletaColores paleta;

    // Maestro de materiales
    private final ComboBox<Material> materialSelector = new ComboBox<>();
    private MaterialManager materialManager;

    // Formatos del material seleccionado
    private FormatoManager formatoManager;
    private final TableView<FormatoElegido> tablaFormatos = new TableView<>();
    private final ObservableList<FormatoElegido> formatosElegidos = FXCollections.observableArrayList();
    private final Map<String, FormatoElegido> configuracionFormatos = new HashMap<>();

    private final TextField h = new TextField("2140");
    private final TextField saw = new TextField("3");
    private final TextField maxLevel = new TextField("");
    private final CheckBox layoutMin = new CheckBox("UseLayoutMinimization");
    private final CheckBox rotationMin = new CheckBox("MinimizeSheetRotation");
    private final ComboBox<String> firstCutDirection = new ComboBox<>();
    private final TableView<PiezaDef> piezasTable = new TableView<>();
    private final ObservableList<PiezaDef> rows = FXCollections.observableArrayList();
    private int serial = 1;
    private ProyectoEntrada proyectoCargado;
    private final Map<String, List<PiezaDef>> piezasPorMaterial = new LinkedHashMap<>();
    private final Label resumenProyecto = new Label("Trabajo manual \u2014 sin proyecto importado");
    private boolean cargandoProyecto = false;
    private boolean proyectoLocalCargado = false;
    private final TextArea log = new TextArea();
    private final FlowPane pictures = new FlowPane(10.0, 10.0);
    private final LayoutEditor editor;
    private final Label hLabel = new Label("Alto (mm)");
    private TableColumn<PiezaDef, Double> widthColumn;
    private TableColumn<PiezaDef, Double> heightColumn;
    private TableColumn<PiezaDef, Double> angleStartColumn;
    private TableColumn<PiezaDef, Double> angleEndColumn;
    private TableColumn<PiezaDef, Boolean> rotationColumn;
    private TableColumn<PiezaDef, Color> colorColumn;

    public static class FormatoElegido {
        public final Formato formato;
        public final BooleanProperty marcado = new SimpleBooleanProperty(false);
        public final BooleanProperty sinLimite = new SimpleBooleanProperty(true);
        public final IntegerProperty cantidad = new SimpleIntegerProperty(1);
        public FormatoElegido(Formato f) { this.formato = f; }
    }

    private void iniciarMateriales() {
        try {
            materialManager = new MaterialManager(rutaMaterialesActiva());
            recargarMateriales(null);
        } catch (IOException e) {
            alert("No se pudo abrir el catalogo de materiales: " + e.getMessage());
        }
    }

    private static String firmaFabricacion(Material m) {
        if (m == null) return "";
        return m.activo + "|" + m.kerfMm + "|" + m.margenIzquierdoMm + "|" + m.margenDerechoMm + "|"
            + m.margenSuperiorMm + "|" + m.margenInferiorMm + "|" + m.desperdicioMinimoMm + "|"
            + m.generarRetazos + "|" + m.retazoAnchoMinimoMm + "|" + m.retazoLargoMinimoMm + "|"
            + m.retazoAreaMinimaM2 + "|" + m.permiteRotacion + "|" + m.tieneVeta;
    }

    private void avisarCambioFabricacion(Material anterior, Material actual) {
        if (anterior == null || actual == null || !anterior.codigo.equals(actual.codigo)) return;
        if (!firmaFabricacion(anterior).equals(firmaFabricacion(actual))) {
            log.appendText("\nMaterial " + actual.codigo
                + " actualizado. Recalcule cualquier distribucion anterior antes de fabricar.\n");
        }
    }

    private void recargarMateriales(String codigoPreferido) {
        if (materialManager == null) return;
        boolean cargandoAnterior = cargandoProyecto;
        Material anterior = materialSelector.getValue();
        try {
            finalizarIngreso();
            String codigoDeseado = codigoPreferido != null ? codigoPreferido
                : anterior == null ? null : anterior.codigo;
            MaterialManager recargado = new MaterialManager(rutaMaterialesActiva());
            java.util.List<Material> materiales = recargado.listar();
            Material seleccion = null;
            if (codigoDeseado != null) {
                for (Material material : materiales) {
                    if (codigoDeseado.equals(material.codigo)) {
                        seleccion = material;
                        break;
                    }
                }
            }
            if (seleccion == null && anterior == null && !materiales.isEmpty()) {
                seleccion = materiales.get(0);
            }
            materialManager = recargado;
            cargandoProyecto = true;
            materialSelector.setItems(FXCollections.observableArrayList(materiales));
            materialSelector.setValue(seleccion);
            cargandoProyecto = cargandoAnterior;
            if (!cargandoAnterior) {
                if (seleccion != null) {
                    saw.setText(Double.toString(seleccion.kerfMm));
                    piezasTable.refresh();
                }
                recargarFormatos(null);
                avisarCambioFabricacion(anterior, seleccion);
            }
        } catch (Exception e) {
            alert("No se pudieron cargar los materiales: " + e.getMessage());
        } finally {
            cargandoProyecto = cargandoAnterior;
        }
    }

    private void abrirMateriales() {
        try {
            Stage dialogo = new Stage();
            dialogo.initOwner(materialSelector.getScene().getWindow());
            dialogo.initModality(Modality.APPLICATION_MODAL);
            Material actual = materialSelector.getValue();
            new MaterialForm(actual == null ? null : actual.codigo,
                             espacio2D() ? "2D" : "1D").start(dialogo);
            dialogo.setOnHidden(e -> recargarMateriales(null));
        } catch (Exception e) {
            alert("No se pudo abrir el mantenimiento: " + e.getMessage());
        }
    }

    /** Carga los formatos del material activo. */
    private void iniciarFormatos() {
        try {
            formatoManager = new FormatoManager(rutaFormatosActiva());
            recargarFormatos(null);
        } catch (Exception e) {
            alert("No se pudo cargar formatos: " + e.getMessage());
        }
    }

    /** Recarga la tabla de formatos según el material activo y el modo. */
    private void recargarFormatos(String codigoPreferido) {
        if (formatoManager == null) return;
        Material material = materialSelector.getValue();
        String codMaterial = (material == null) ? null : material.codigo;
        formatosElegidos.clear();
        if (codMaterial == null) return;
        try {
            for (Formato f : formatoManager.listar()) {
                if (!f.activo || !codMaterial.equals(f.codigoMaterial)) continue;
                boolean esBarra = "BARRA".equals(f.tipo);
                if (is2d() && esBarra) continue;     // 2D: no muestra barras
                if (!is2d() && !esBarra) continue;   // 1D: solo muestra barras
                FormatoElegido previo = configuracionFormatos.get(f.codigo);
                if (previo == null) {
                    previo = new FormatoElegido(f);
                    restaurarFormatoElegido(previo);
                    configuracionFormatos.put(f.codigo, previo);
                } else if (previo.formato.anchoMm != f.anchoMm
                        || previo.formato.largoMm != f.largoMm
                        || !codMaterial.equals(previo.formato.codigoMaterial)) {
                    FormatoElegido nuevo = new FormatoElegido(f);
                    nuevo.marcado.set(previo.marcado.get());
                    nuevo.sinLimite.set(previo.sinLimite.get());
                    nuevo.cantidad.set(previo.cantidad.get());
                    previo = nuevo;
                    configuracionFormatos.put(f.codigo, previo);
                }
                formatosElegidos.add(previo);
            }
        } catch (Exception e) {
            alert("Error al leer formatos: " + e.getMessage());
        }
    }

    private void restaurarFormatoElegido(FormatoElegido elegido) {
        String prefijo = "formato." + UUID.nameUUIDFromBytes(
            (elegido.formato.codigoMaterial + "/" + elegido.formato.codigo)
                .getBytes(StandardCharsets.UTF_8)).toString();
        elegido.marcado.set(preferencias.getBoolean(prefijo + ".usar", elegido.marcado.get()));
        elegido.sinLimite.set(preferencias.getBoolean(prefijo + ".libre", elegido.sinLimite.get()));
        elegido.cantidad.set(Math.max(1, preferencias.getInt(prefijo + ".cant", elegido.cantidad.get())));
        elegido.marcado.addListener((obs, viejo, nuevo) -> preferencias.putBoolean(prefijo + ".usar", nuevo));
        elegido.sinLimite.addListener((obs, viejo, nuevo) -> preferencias.putBoolean(prefijo + ".libre", nuevo));
        elegido.cantidad.addListener((obs, viejo, nuevo) ->
            preferencias.putInt(prefijo + ".cant", Math.max(1, nuevo.intValue())));
    }

    /** Abre el mantenimiento de formatos del material activo. */
    private void abrirFormatos() {
        try {
            Stage dialogo = new Stage();
            dialogo.initOwner(tablaFormatos.getScene().getWindow());
            Material material = materialSelector.getValue();
            new FormatoForm(material == null ? null : material.codigo,
                            espacio2D() ? "2D" : "1D").start(dialogo);
            dialogo.setOnHidden(e -> {
                Material actual = materialSelector.getValue();
                recargarFormatos(actual == null ? null : actual.codigo);
            });
        } catch (Exception e) {
            alert("No se pudo abrir Formatos: " + e.getMessage());
        }
    }

    private void configurarTablaFormatos() {
        tablaFormatos.setEditable(true);
        tablaFormatos.setItems(formatosElegidos);
        tablaFormatos.setPrefHeight(124);
        tablaFormatos.setMinHeight(90);
        tablaFormatos.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);

        TableColumn<FormatoElegido, Boolean> cUsar = new TableColumn<>("Usar");
        cUsar.setPrefWidth(55);
        cUsar.setCellValueFactory(d -> d.getValue().marcado);
        cUsar.setCellFactory(CheckBoxTableCell.forTableColumn(cUsar));

        TableColumn<FormatoElegido, String> cDim = new TableColumn<>("Formato / dimensiones");
        cDim.setPrefWidth(240);
        cDim.setCellValueFactory(d -> new SimpleStringProperty(d.getValue().formato.descripcion));

        TableColumn<FormatoElegido, Boolean> cLibre = new TableColumn<>("Sin limite");
        cLibre.setPrefWidth(78);
        cLibre.setCellValueFactory(d -> d.getValue().sinLimite);
        cLibre.setCellFactory(CheckBoxTableCell.forTableColumn(cLibre));

        TableColumn<FormatoElegido, Integer> cCant = new TableColumn<>("Cant.");
        cCant.setPrefWidth(72);
        cCant.setCellValueFactory(d -> d.getValue().cantidad.asObject());
        cCant.setCellFactory(col -> new TableCell<FormatoElegido, Integer>() {
            private final Spinner<Integer> spinner = new Spinner<>(1, Integer.MAX_VALUE, 1);
            {
                spinner.setEditable(true);
                spinner.valueProperty().addListener((obs, viejo, nuevo) -> {
                    FormatoElegido fila = getTableRow() == null ? null : getTableRow().getItem();
                    if (fila != null && nuevo != null) {
                        fila.cantidad.set(Math.max(1, nuevo));
                    }
                });
            }
            @Override
            protected void updateItem(Integer item, boolean empty) {
                super.updateItem(item, empty);
                if (empty) {
                    setGraphic(null);
                } else {
                    spinner.getValueFactory().setValue(item == null ? 1 : item);
                    setGraphic(spinner);
                }
            }
        });

        tablaFormatos.getColumns().addAll(cUsar, cDim, cLibre, cCant);
    }

    /** Cambio de material desde el selector de trabajo: guarda la tabla del material
     *  anterior e intercambia lo que se muestra. Se salta mientras se carga un proyecto
     *  (cargandoProyecto), porque ahi el intercambio lo hace aplicarProyecto. */
    private void cambiarMaterial(Material anterior, Material nuevo) {
        if (cargandoProyecto) return;
        if (proyectoCargado != null || proyectoLocalCargado) {
            if (anterior != null && piezasPorMaterial.containsKey(anterior.codigo)) {
                piezasPorMaterial.put(anterior.codigo, new ArrayList<>(rows));
            }
            rows.setAll(nuevo == null ? Collections.emptyList()
                : (piezasPorMaterial.containsKey(nuevo.codigo)
                   ? piezasPorMaterial.get(nuevo.codigo) : Collections.emptyList()));
            piezasTable.refresh();
        }
        if (nuevo != null) aplicarMaterialPredeterminado(nuevo);
    }

    private void importarProyecto(Path archivo) {
        try {
            aplicarProyecto(ImportadorProyectoJSON.leer(archivo));
        } catch (Exception e) {
            alert("No se pudo importar proyecto: " + e.getMessage());
        }
    }

    /** Aplica un proyecto ya leido: reparte sus piezas por material y crea en el
     *  catalogo los materiales que falten. */
    private void aplicarProyecto(ProyectoEntrada proyecto) {
        try {
            if (materialManager == null) {
                throw new IOException("No se ha iniciado el catalogo de materiales");
            }
            Map<String, List<PiezaDef>> porMaterial = new LinkedHashMap<>();
            for (Material m : proyecto.materiales) porMaterial.put(m.codigo, new ArrayList<>());
            int colorIndex = 0;
            for (ProyectoEntrada.Pieza pieza : proyecto.piezas) {
                PiezaDef def = new PiezaDef(pieza.idInterno(), pieza.anchoMm,
                    pieza.altoMm, pieza.cantidad, pieza.permiteRotacion,
                    paleta.color(colorIndex++));
                porMaterial.get(pieza.codigoMaterial).add(def);
            }
            // Crear en el catalogo activo los materiales que aun no existen.
            // Un material existente con propiedades diferentes se informa
            // en lugar de reemplazarse.
            int nuevosMateriales = 0;
            List<String> conflictosMaterial = new ArrayList<>();
            for (Material m : proyecto.materiales) {
                if (materialManager.existe(m.codigo)) {
                    Material existente = materialManager.leer(m.codigo);
                    boolean compatible =
                        !(Math.abs(existente.espesorMm - m.espesorMm) > 0.0001)
                        && !(Math.abs(existente.kerfMm - m.kerfMm) > 0.0001)
                        && existente.permiteRotacion == m.permiteRotacion
                        && existente.tieneBeta == m.tieneBeta;
                    if (!compatible) conflictosMaterial.add(m.codigo);
                    continue;
                }
                if (materialManager.crearSiNoExiste(m)) nuevosMateriales++;
            }
            cargandoProyecto = true;
            try {
                this.proyectoCargado = proyecto;
                this.proyectoLocalCargado = false;
                piezasPorMaterial.clear();
                piezasPorMaterial.putAll(porMaterial);
                rows.clear();
                recargarMateriales(null);
                String codMateriaPrima = proyecto.piezas.get(0).codigoMaterial;
                Material materialPrimero = null;
                for (Material candidato : materialSelector.getItems()) {
                    if (codMateriaPrima.equals(candidato.codigo)) {
                        materialPrimero = candidato;
                        break;
                    }
                }
                if (materialPrimero == null) {
                    throw new IOException("No aparece material: " + codMateriaPrima);
                }
                materialSelector.setValue(materialPrimero);
                rows.setAll(porMaterial.get(codMateriaPrima));
                aplicarMaterialPredeterminado(materialPrimero);
            } finally {
                cargandoProyecto = false;
            }
            piezasTable.refresh();
            editor.limpiarResultado();
            pictures.getChildren().clear();
            log.clear();
            updateEditorColors();

            resumenProyecto.setText("Proyecto " + proyecto.codigo
                + " — " + proyecto.pedidos.size() + " pedidos | "
                + proyecto.materiales.size() + " materiales | "
                + proyecto.piezas.size() + " renglones");
            String resumen = "Proyecto recibido: " + proyecto.codigo
                + "\nPedidos: " + proyecto.pedidos.size()
                + "\nMateriales: " + proyecto.materiales.size()
                + "\nRenglones: " + proyecto.piezas.size()
                + "\nMateriales nuevos creados: " + nuevosMateriales
                + "\n\nSeleccione cada material, marque sus formatos y optimice. "
                + "La ejecucion automatica del proyecto completo esta pendiente.";
            if (!conflictosMaterial.isEmpty()) {
                resumen += "\n\nATENCION: diferencias tecnicas con el catalogo para: "
                    + conflictosMaterial + ". No se reemplazo ningun archivo .mat; "
                    + "el trabajo usa las propiedades vigentes del catalogo local.";
            }
            Alert ok = new Alert(Alert.AlertType.INFORMATION, resumen, ButtonType.OK);
            ok.showAndWait();
        } catch (Exception e) {
            alert("No se pudo importar proyecto: " + e.getMessage());
        }
    }

    /** Abre la pantalla de importacion de datos. */
    private void abrirImportacion() {
        ImportarDatosForm.mostrar(materialSelector.getScene().getWindow(),
            materialManager, this::aplicarProyecto);
    }

    /** Aplica el kerf y la rotacion predeterminados del material. */
    private void aplicarMaterialPredeterminado(Material m) {
        if (m == null) return;
        Material material = m;
        saw.setText(Double.toString(material.kerfMm));
        for (PiezaDef pieza : rows) {
            if (!material.permiteRotacion || material.tieneVeta) pieza.setRotar(false);
        }
        piezasTable.refresh();
        // Los formatos de un material pueden ser distintos: recargar la tabla.
        recargarFormatos(null);
    }

    private void updateMode() {
        boolean two = is2d();
        h.setDisable(!two);
        hLabel.setDisable(!two);
        maxLevel.setDisable(!two);
        layoutMin.setDisable(!two);
        rotationMin.setDisable(!two);
        firstCutDirection.setDisable(!two);
        if (heightColumn != null) heightColumn.setVisible(two);
        if (widthColumn != null) widthColumn.setText(two ? "Ancho" : "Long.");
        // 1D y 2D son conjuntos de datos distintos: al cambiar de modo cambia
        // el stock (barras 1D / placas 2D). Recargar la tabla de formatos.
        recargarFormatos(null);
        // La rotacion solo se muestra en 2D; los angulos, solo en 1D.
        if (rotationColumn != null) rotationColumn.setVisible(two);
        if (angleStartColumn != null) angleStartColumn.setVisible(!two);
        if (angleEndColumn != null) angleEndColumn.setVisible(!two);
    }

    private static String codigoVisible(String codigo) {
        if (codigo == null) return "";
        int posicion = codigo.lastIndexOf('/');
        return posicion >= 0 ? codigo.substring(posicion + 1) : codigo;
    }

    private static String sustituirCodigo(String original, String entrada) {
        String nuevo = entrada == null ? "" : entrada.trim();
        if (nuevo.isEmpty()) return original;
        if (nuevo.indexOf('/') >= 0) return nuevo;
        int posicion = original == null ? -1 : original.lastIndexOf('/');
        return posicion >= 0 ? original.substring(0, posicion + 1) + nuevo : nuevo;
    }

    private List<TableColumn<PiezaDef, ?>> columnasIngreso() {
        List<TableColumn<PiezaDef, ?>> columnas = new ArrayList<>();
        for (Object item : piezasTable.getColumns()) {
            TableColumn<PiezaDef, ?> columna = (TableColumn<PiezaDef, ?>) item;
            if (columna.isVisible() && columna != colorColumn) columnas.add(columna);
        }
        return columnas;
    }

    private PiezaDef duplicarParaIngreso(PiezaDef original) {
        String id = null;
        String origen = original.getId();
        if (origen != null) {
            Matcher m = Pattern.compile("^(.*?)(\\d+)$").matcher(origen);
            if (m.matches()) {
                try {
                    long numero = Long.parseLong(m.group(2));
                    String prefijo = m.group(1);
                    int anchoNumero = m.group(2).length();
                    for (int i = 0; i < 10000 && numero < Long.MAX_VALUE; i++) {
                        numero++;
                        String candidato = prefijo + String.format(Locale.ROOT,
                            "%0" + anchoNumero + "d", numero);
                        if (!existePieza(candidato)) { id = candidato; break; }
                    }
                } catch (NumberFormatException ignorado) { }
            }
        }
        if (id == null) {
            do { id = "ITEM-" + serial++; } while (existePieza(id));
        }
        PiezaDef copia = new PiezaDef(id, original.getAncho(), original.getAlto(),
            original.getCantidad(), original.isRotar(), paleta.color(rows.size()));
        copia.anguloInicioProperty().set(original.anguloInicioProperty().get());
        copia.anguloFinProperty().set(original.anguloFinProperty().get());
        return copia;
    }

    private boolean existePieza(String id) {
        for (PiezaDef pieza : rows) if (pieza.getId().equals(id)) return true;
        return false;
    }

    private boolean filaIngresoVisible(int fila) {
        if (piezasTable.getScene() == null) return true;
        Bounds tabla = piezasTable.localToScene(piezasTable.getBoundsInLocal());
        for (Node nodo : piezasTable.lookupAll(".table-row-cell")) {
            if (!(nodo instanceof TableRow<?> celda)) continue;
            if (celda.getIndex() != fila || celda.isEmpty() || !celda.isVisible()) continue;
            Bounds area = celda.localToScene(celda.getBoundsInLocal());
            return area.getMinY() >= tabla.getMinY() + 24
                && area.getMaxY() <= tabla.getMaxY() - 12;
        }
        return false;
    }

    private boolean columnaIngresoVisible(int fila, TableColumn<PiezaDef, ?> columna) {
        if (piezasTable.getScene() == null) return true;
        Bounds tabla = piezasTable.localToScene(piezasTable.getBoundsInLocal());
        for (Node nodo : piezasTable.lookupAll(".table-cell")) {
            if (!(nodo instanceof TableCell<?, ?> celda)) continue;
            if (celda.getIndex() != fila || celda.getTableColumn() != columna
                    || !celda.isVisible()) continue;
            Bounds area = celda.localToScene(celda.getBoundsInLocal());
            return area.getMinX() >= tabla.getMinX()
                && area.getMaxX() <= tabla.getMaxX() - 16;
        }
        return false;
    }

    private void activarTextoIngreso(int fila, TableColumn<PiezaDef, ?> columna) {
        TablePosition activo = piezasTable.getEditingCell();
        if (activo == null || activo.getRow() != fila || activo.getTableColumn() != columna) return;
        for (Node nodo : piezasTable.lookupAll(".table-cell")) {
            if (!(nodo instanceof TableCell<?, ?> celda)) continue;
            if (celda.getIndex() != fila || celda.getTableColumn() != columna
                    || !celda.isEditing()
                    || !(celda.getGraphic() instanceof TextField campo)) continue;
            if (campo.getScene() != null) { campo.requestFocus(); campo.selectAll(); }
            return;
        }
    }

}
