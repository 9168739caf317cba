/*
 * A JavaFX panel that runs a series of optimisation scenarios and compares their results in a
 * table. Each scenario is one combination of cut level and first-cut direction, and each one
 * launches an external executable. iniciar checks the form and the base request from
 * solicitudActual, then starts a background Task. For each scenario the Task writes a request file
 * into its own folder, runs the process, reads the pipe-delimited result file, turns it into an
 * Ensayo through evaluar, and hands that to the FX thread to update historial and the ranking.
 * Cancellation state is shared between the FX thread and the worker through cancelacion,
 * procesoActivo and directorioActivo. finalizarEjecucion restores the controls and writes
 * comparativa.txt.
 */
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Control;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

public class LaboratorioPruebas extends BorderPane {
    /**
     * Reads one column's display string from an Ensayo; texto uses it to fill a column's cells.
     */
    private interface Extractor { String get(Ensayo e); }
    /**
     * Holds one scenario's outcome, mostly as ready-to-show strings, plus the result file path and
     * a copy of its lines. puesto is 0 when unranked and is set to 1 or 2 only by
     * recalcularRanking.
     */
    private static class Ensayo {
        String fecha, nombre, nivel, orientacion, motor, estado,
               usadas, colocadas, aprovechamiento, noOcupada,
               cortes, longitud, tiempo, ruta, retazos, areaRetazos, mayorRetazo;
        int puesto;
        Path resultado; List<String> lines;
        Ensayo(){puesto=0;}
        /**
         * Builds one tab-separated report row in the same column order as the REGISTROS header
         * that escribirInforme writes. tiempo comes after mayorRetazo here, and unranked rows get
         * an empty first field.
         */
        String registro(){return String.join("\t",puesto==1?"1":puesto==2?"2":"",fecha,nombre,nivel,orientacion,motor,estado,usadas,
                colocadas,aprovechamiento,noOcupada,cortes,longitud,retazos,areaRetazos,mayorRetazo,tiempo,ruta);}
    }

    /**
     * Supplies the base request as KEY=value lines; iniciar, guardarConfiguracion and
     * escribirInforme read it at the moment of the call.
     */
    private final Supplier<List<String>> solicitudActual;
    /**
     * Path of the executable. Its parent folder name (v3 or v5) picks the engine label and how
     * cancellation is done, and the folder above that holds resultados/laboratorio.
     */
    private final Supplier<String> rutaExe;
    /**
     * Receives the result lines of an OK scenario, plus an extra CARPETA_RESULTADOS line, when the
     * user opens a selection.
     */
    private final Consumer<List<String>> abrirResultado;
    private final TextField nombre=new TextField("Prueba de niveles");
    /**
     * Comma-separated cut levels; each is either "original" or a non-negative integer, as iniciar
     * checks.
     */
    private final TextField niveles=new TextField("original,2,3,4,5,6");
    private final TextField waste=new TextField("0");
    private final TextField maxLayout=new TextField("0");
    private final TextField trimT=new TextField("0");
    private final TextField trimB=new TextField("0");
    private final TextField trimL=new TextField("0");
    private final TextField trimR=new TextField("0");
    private final CheckBox minLayouts=new CheckBox("UseLayoutMinimization");
    private final CheckBox minRotation=new CheckBox("MinimizeSheetRotation");
    private final CheckBox complete=new CheckBox("CompleteMode");
    private final CheckBox dirAuto=new CheckBox("Automático");
    private final CheckBox dirShort=new CheckBox("Lado corto");
    private final CheckBox dirLong=new CheckBox("Lado largo");
    private final Button ejecutar=new Button("Ejecutar escenarios");
    private final Button limpiar=new Button("Limpiar resultados");
    private final Button abrir=new Button("Abrir resultado seleccionado en editor");
    private final Button exportar=new Button("Exportar informe TXT");
    private final Button guardarConfig=new Button("Guardar configuración TXT");
    private final Label estado=new Label("Listo para iniciar pruebas");
    private final Button cancelar=new Button("Cancelar");
    private final ProgressIndicator actividad=new ProgressIndicator();
    private final ProgressBar avance=new ProgressBar(0);
    private final Label contador=new Label("0 / 0 escenarios completados");
    /**
     * Set by solicitarCancelacion and reset at the start of each run; the worker polls it between
     * steps and stops at the next check.
     */
    private final AtomicBoolean cancelacion=new AtomicBoolean(false);
    /**
     * The running process and its scenario folder, published by the worker so the FX thread can
     * cancel them. The worker clears them with compareAndSet so it only removes its own entries.
     */
    private final AtomicReference<Process> procesoActivo=new AtomicReference<>();
    private final AtomicReference<Path> directorioActivo=new AtomicReference<>();
    /**
     * Read and written only on the FX thread; solicitarCancelacion ignores clicks while this is
     * false.
     */
    private boolean ejecutando=false;
    /**
     * Text fields registered by entrada, plus the check boxes added in construirVista; all of them
     * are disabled together during a run.
     */
    private final List<Control> controlesConfiguracion=new ArrayList<>();
    private final TableView<Ensayo> tabla=new TableView<>();
    private final ObservableList<Ensayo> historial=FXCollections.observableArrayList();
    /**
     * Includes milliseconds, so two sessions, configurations or exports saved in the same second
     * still get different names.
     */
    private final DateTimeFormatter formatter=DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss_SSS");
    /**
     * Written by the worker once the session folder exists and read on the FX thread by
     * finalizarEjecucion. It stays null if the run stops before the folder is created.
     */
    private volatile Path carpetaSesion;

    public LaboratorioPruebas(Supplier<List<String>> solicitudActual,Supplier<String> rutaExe,
            Consumer<List<String>> abrirResultado){this.solicitudActual=solicitudActual;this.rutaExe=rutaExe;this.abrirResultado=abrirResultado;
        setPadding(new Insets(8));construirVista();}

    /**
     * Copies the field's tooltip to its label, so instalarAyudas must run before this;
     * construirVista calls it first.
     */
    private HBox entrada(String t,TextField f,double w){f.setPrefWidth(w);Label etiqueta=new Label(t);
        if(f.getTooltip()!=null)etiqueta.setTooltip(f.getTooltip());controlesConfiguracion.add(f);return new HBox(6,etiqueta,f);}

    private static Tooltip ayuda(String texto){Tooltip t=new Tooltip(texto);
        t.setWrapText(true);t.setMaxWidth(390);t.setStyle("-fx-font-size: 13px; -fx-background-color: #f8fafc; -fx-text-fill: #172b4d; "
                +"-fx-border-color: #cbd5e1; -fx-padding: 9px;");return t;}

    private void instalarAyudas(){
        nombre.setTooltip(ayuda("Nombre que identifica la serie de pruebas en los resultados."));
        niveles.setTooltip(ayuda("Niveles de corte a comparar, separados por comas. 'original' conserva el valor predeterminado "
                +"del motor. Ejemplo: original,2,3,4,5,6."));
        waste.setTooltip(ayuda("WasteSizeMin: tamaño mínimo de desperdicio utilizado por el motor (mm). Permanece constante durante esta serie."));
        maxLayout.setTooltip(ayuda("MaxLayoutSize: límite de tamaño de layout que se solicita al motor. Valor 0 se envía explícitamente."));
        trimT.setTooltip(ayuda("TrimTop: margen de despunte superior, en mm."));
        trimB.setTooltip(ayuda("TrimBottom: margen de despunte inferior, en mm."));
        trimL.setTooltip(ayuda("TrimLeft: margen de despunte izquierdo, en mm."));
        trimR.setTooltip(ayuda("TrimRight: margen de despunte derecho, en mm."));
        minLayouts.setTooltip(ayuda("Solicita UseLayoutMinimization al motor. Puede modificar la distribución y el tiempo de cálculo."));
        minRotation.setTooltip(ayuda("Solicita MinimizeSheetRotation. Intenta reducir los giros de las planchas."));
        complete.setTooltip(ayuda("Solicita CompleteMode: modo de cálculo más exhaustivo si el motor seleccionado lo admite."));
        dirAuto.setTooltip(ayuda("Incluye escenarios con dirección inicial de corte automática."));
        dirShort.setTooltip(ayuda("Incluye escenarios comenzando por el lado corto de la plancha."));
        dirLong.setTooltip(ayuda("Incluye escenarios comenzando por el lado largo de la plancha."));
        ejecutar.setTooltip(ayuda("Ejecuta las combinaciones de nivel y orientación seleccionadas, una por una."));
        cancelar.setTooltip(ayuda("Detiene la serie y solicita cancelar el motor activo. Conserva los escenarios ya terminados."));
        limpiar.setTooltip(ayuda("Borra la tabla visible, pero conserva los archivos generados en disco."));
        guardarConfig.setTooltip(ayuda("Guarda parámetros y solicitud de piezas/formatos en un archivo TXT."));
        exportar.setTooltip(ayuda("Exporta la tabla comparativa y los detalles de las pruebas a TXT."));
        abrir.setTooltip(ayuda("Carga el escenario seleccionado en el editor gráfico si terminó correctamente."));
        actividad.setTooltip(ayuda("Indica que el motor de optimización está trabajando. No representa un porcentaje de cálculo interno."));
        avance.setTooltip(ayuda("Porcentaje real de escenarios terminados sobre el total de escenarios programados."));}

    /**
     * Looks up help text by the exact column title; an unknown title falls back to the title
     * itself.
     */
    private static String ayudaColumna(String c){switch(c){
        case "Puesto":return "Clasificación: primero menos planchas, después menos cortes y menor longitud de corte; solo "
                +"pruebas completas y correctas.";case "Fecha":return "Fecha y hora de finalización de la prueba.";
        case "Configuración":return "Nombre asignado a la serie de pruebas.";case "Nivel":return "Valor de MaxCutLevel utilizado (original = predeterminado del motor).";
        case "Primer corte":return "Dirección inicial de corte solicitada al motor.";case "Motor":return "Versión del motor CutGLib que ejecutó este escenario.";
        case "Estado":return "Resultado de la ejecución: OK, ERROR o cancelado.";case "Usadas":return "Número de planchas comerciales utilizadas.";
        case "Colocadas":return "Cantidad de piezas que el motor consiguió colocar.";case "Aprov. %":return "Porcentaje de superficie útil de piezas respecto de la superficie comercial utilizada.";
        case "No ocupado":return "Superficie comercial menos superficie útil, incluyendo retazos recuperables; no equivale a merma definitiva.";
        case "Cortes":return "Cantidad de registros CUT devueltos por el motor.";case "Long. corte":return "Suma de las longitudes de registros CUT, en metros.";
        case "Retazos":return "Cantidad de retazos físicos reportados por el motor.";
        case "Área retazos":return "Superficie total de retazos físicos reportados, en m².";
        case "Mayor retazo":return "Área del retazo individual más grande, en m².";case "Tiempo":return "Tiempo de optimización comunicado por el motor.";
        case "Carpeta":return "Directorio donde se guardaron la solicitud, el resultado y los archivos de esta prueba.";default:return c;}}

    /**
     * Builds the form and the table and wires the buttons. actividad with progress -1 is
     * indeterminate.
     */
    private void construirVista(){
        instalarAyudas();
        actividad.setPrefSize(22,22);actividad.setMaxSize(22,22);actividad.setProgress(-1);avance.setPrefWidth(170);
        // The run-only widgets are both invisible and unmanaged, so they take no layout space
        // until configurarEjecucion(true) shows them.
        cancelar.setDisable(true);actividad.setVisible(false);actividad.setManaged(false);
        avance.setVisible(false);avance.setManaged(false);cancelar.setVisible(false);cancelar.setManaged(false);
        contador.setVisible(false);contador.setManaged(false);
        niveles.setPrefWidth(205); dirAuto.setSelected(true); dirShort.setSelected(true); dirLong.setSelected(true);
        VBox cfg=new VBox(7,new Label("Escenarios de prueba — usa las piezas y el material definidos en la grilla principal"),
                new HBox(12,entrada("Nombre:",nombre,200),entrada("MaxCutLevel:",niveles,220)),
                new HBox(12,entrada("WasteSizeMin:",waste,75),entrada("MaxLayoutSize:",maxLayout,65),entrada("TrimTop:",trimT,55),
                        entrada("TrimBottom:",trimB,55)),
                new HBox(12,entrada("TrimLeft:",trimL,55),entrada("TrimRight:",trimR,55)),
                new HBox(14,minLayouts,minRotation,complete),new HBox(12,new Label("Primer corte (comparar):"),dirAuto,dirShort,dirLong),
                new Label("'original' deja MaxCutLevel sin establecer. Los otros parámetros son constantes para la serie."),
                new HBox(8,ejecutar,cancelar,limpiar,guardarConfig,exportar,abrir),new HBox(10,actividad,avance,contador),estado);
        cfg.setPadding(new Insets(8));cfg.setStyle("-fx-background-color: #f4f6f9; -fx-border-color: #d0d5df;");
        setTop(cfg);
        // The table is bound to historial, so adding or clearing Ensayo objects updates the rows
        // directly.
        tabla.setItems(historial);
        tabla.getColumns().addAll(texto("Puesto",e->e.puesto==1?"1.º":e.puesto==2?"2.º":"",60),texto("Fecha",e->e.fecha,145),texto("Configuración",e->e.nombre,125),
                texto("Nivel",e->e.nivel,80),texto("Primer corte",e->e.orientacion,120),texto("Motor",e->e.motor,80),
                texto("Estado",e->e.estado,75),texto("Usadas",e->e.usadas,65),texto("Colocadas",e->e.colocadas,75),
                texto("Aprov. %",e->e.aprovechamiento,78),texto("No ocupado",e->e.noOcupada,92),
                texto("Cortes",e->e.cortes,62),texto("Long. corte",e->e.longitud,91),texto("Retazos",e->e.retazos,64),
                texto("Área retazos",e->e.areaRetazos,96),texto("Mayor retazo",e->e.mayorRetazo,98),
                texto("Tiempo",e->e.tiempo,65),texto("Carpeta",e->e.ruta,240));
        tabla.setPlaceholder(new Label("Ejecuta una serie para comparar resultados"));
        // Highlights ranks 1 and 2. Every branch sets a style, including "" for empty rows,
        // because row objects are reused when scrolling and would otherwise keep a stale
        // highlight.
        tabla.setRowFactory(table->new TableRow<Ensayo>(){@Override protected void updateItem(Ensayo item,boolean empty){
            super.updateItem(item,empty); setStyle(empty||item==null?"":item.puesto==1?"-fx-background-color: #d7f4e1; -fx-font-weight: bold;":
            item.puesto==2?"-fx-background-color: #fff0c2; -fx-font-weight: bold;":"");}});
        setCenter(tabla);
        // Only the check boxes are added here; the text fields were already registered by entrada.
        controlesConfiguracion.addAll(java.util.Arrays.asList(minLayouts,minRotation,complete,dirAuto,dirShort,dirLong));
        cancelar.setOnAction(e->solicitarCancelacion());
        ejecutar.setOnAction(e->iniciar());
        limpiar.setOnAction(e->{historial.clear();tabla.getSelectionModel().clearSelection();
            estado.setText("Tabla limpia. Los archivos y resultados anteriores permanecen en disco.");});
        guardarConfig.setOnAction(e->guardarConfiguracion());
        exportar.setOnAction(e->exportarInforme());
        abrir.setOnAction(e->abrirSeleccion());
    }

    /**
     * The header is a Label graphic with an empty column text, which is how each header gets a
     * tooltip. Cell values are read-only snapshots of the Ensayo field, so changes such as puesto
     * only appear after tabla.refresh().
     */
    private TableColumn<Ensayo,String> texto(String title,Extractor f,int w){
        TableColumn<Ensayo,String> c=new TableColumn<>(title);c.setPrefWidth(w);
        Label encabezado=new Label(title);encabezado.setTooltip(ayuda(ayudaColumna(title)));
        c.setGraphic(encabezado);c.setText("");
        c.setCellValueFactory(d->new ReadOnlyStringWrapper(f.get(d.getValue())));return c;}

    /**
     * Result lines use KEY|value. The first line with that prefix wins and everything after the
     * first bar is returned: "USED|3" gives "3". def is returned when no line matches.
     * valorEntrada does the same for request lines in KEY=value form.
     */
    private static String valor(List<String> src,String key,String def){
        for(String l:src) if(l.startsWith(key+"|")) return l.substring(key.length()+1); return def;}
    private static String valorEntrada(List<String> src,String key,String def){
        for(String l:src) if(l.startsWith(key+"=")) return l.substring(key.length()+1); return def;}
    /**
     * Accepts a decimal comma: " 12,5 " parses as 12.5. Text that does not parse throws
     * NumberFormatException.
     */
    private static double numero(String s){return Double.parseDouble(s.trim().replace(',','.'));}
    /**
     * Always uses a dot and two decimals, whatever the default locale: 1.19072 becomes "1.19".
     */
    private static String fmt(double v){return String.format(java.util.Locale.US,"%.2f",v);}
    private static String safe(String s){return s.replace('\t',' ').replace('\n',' ').replace('\r',' ');}
    /**
     * The -1 limit keeps trailing empty fields, so "A|B||" yields 4 fields and index checks stay
     * stable.
     */
    private static String[] cortar(String linea){return linea.split("\\|",-1);}
    /**
     * Sums the straight length of each CUT line, taking fields 3 to 6 as x1, y1, x2, y2. A cut
     * from (0,0) to (3000,0) adds 3000. Lines with fewer than 7 fields or bad numbers are skipped.
     */
    private static double largoCortes(List<String> src){double p=0;for(String l:src){
        if(!l.startsWith("CUT|"))continue;String[] f=cortar(l);if(f.length<7)continue;
        try{double x1=numero(f[3]),y1=numero(f[4]),x2=numero(f[5]),y2=numero(f[6]);p+=Math.hypot(x2-x1,y2-y1);}
        catch(NumberFormatException ignored){}}return p;}
    /**
     * In 2D it adds width times height from fields 3 and 4 of each PART2D line; in 1D it adds the
     * length in field 3 of each PART1D line. In both cases the line needs at least 9 fields.
     */
    private static double areaUtil(List<String> src,boolean mode2D){double a=0;for(String l:src){
        String[] f=cortar(l);try{if(mode2D&&f.length>=9&&"PART2D".equals(f[0]))a+=numero(f[3])*numero(f[4]);
        if(!mode2D&&f.length>=9&&"PART1D".equals(f[0]))a+=numero(f[3]);}catch(NumberFormatException ignored){}}
        return a;}
    /**
     * Turns one result file into an Ensayo. Missing keys become "-" (STATUS becomes ERROR), and
     * derived figures are computed only when their inputs parse.
     */
    private static Ensayo evaluar(String confName,String nivel,Path resultado,List<String> lines,String motorSeleccionado){
        Ensayo e=new Ensayo();e.fecha=LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
        e.nombre=safe(confName);e.nivel=nivel;e.resultado=resultado;e.lines=new ArrayList<>(lines);
        e.ruta=resultado.getParent().toAbsolutePath().toString();
        // Prefers the version reported in the result and falls back to the label guessed from the
        // executable's folder.
        String versionMotor=valor(lines,"ENGINE_VERSION","");e.motor=versionMotor.trim().isEmpty()?motorSeleccionado:versionMotor;
        e.retazos=valor(lines,"REMNANTS_COUNT","-");e.areaRetazos=valor(lines,"REMNANTS_AREA_M2","-");
        e.mayorRetazo=valor(lines,"LARGEST_REMNANT_M2","-");
        // Runs only when at least one remnant summary key is absent, and fills only those that are
        // missing. Areas in mm² are divided by 1,000,000, so a 500 x 400 remnant counts 0.20 m².
        // With no valid REMNANT lines the "-" values stay.
        if("-".equals(e.retazos)||"-".equals(e.areaRetazos)||"-".equals(e.mayorRetazo)){
            int count=0;double total=0,largest=0;
            for(String l:lines){if(!l.startsWith("REMNANT|"))continue;String[] f=cortar(l);if(f.length<7)continue;
                try{double w=numero(f[3]),h=numero(f[4]);if(w<=0||h<=0)continue;double a=w*h/1_000_000;
                    count++;total+=a;largest=Math.max(largest,a);}catch(NumberFormatException ignored){}}
            if(count>0){if("-".equals(e.retazos))e.retazos=String.valueOf(count);
                if("-".equals(e.areaRetazos))e.areaRetazos=fmt(total);
                if("-".equals(e.mayorRetazo))e.mayorRetazo=fmt(largest);}}
        e.estado=valor(lines,"STATUS","ERROR");e.usadas=valor(lines,"USED","-");e.colocadas=valor(lines,"PLACED","-");
        e.cortes=valor(lines,"CUTS_COUNT","-");e.tiempo=valor(lines,"TIME","-");e.aprovechamiento="-";e.noOcupada="-";e.longitud="-";
        // Commercial area is USED × STOCK_W × STOCK_H in 2D, or USED × STOCK_W in 1D. For 2 sheets
        // of 2440 × 1220 that is 5,953,600 mm²; with 4,762,880 mm² of parts the yield is 80.00%
        // and the free area is "1.19 m2". Any parse failure, such as usadas "-", leaves the fields
        // not yet set at "-".
        try{boolean twoD="2D".equals(valor(lines,"MODE","2D"));
            double comercial=Integer.parseInt(e.usadas)*(numero(valor(lines,"STOCK_W","0"))*(twoD?numero(valor(lines,"STOCK_H","0")):1));
            double util=areaUtil(lines,twoD);
            if(comercial>0){e.aprovechamiento=fmt(100*util/comercial);
                e.noOcupada=fmt((comercial-util)/(twoD?1e6:1000))+(twoD?" m2":" m");}
            if(twoD)e.longitud=fmt(largoCortes(lines)/1000.0)+" m";}catch(Exception ignored){}
        return e;}

    /**
     * Uses only the first whitespace token, so "1.19 m2" reads as 1.19 and "12,5 m" as 12.5. Null,
     * "-", NaN and infinity all return fallback.
     */
    private static double rankNumber(String s,double fallback){
        try{if(s==null)return fallback;String token=s.trim().split("\\s+")[0];double v=numero(token);
            return Double.isFinite(v)?v:fallback;}catch(Exception ignored){return fallback;}}

    /**
     * Recomputes ranks from scratch each time. A row is eligible only if it is OK, REQUESTED is
     * positive and equals colocadas, usadas is positive, and cortes and longitud parse as
     * non-negative. The (int) casts truncate.
     */
    private void recalcularRanking(){
        for(Ensayo e:historial)e.puesto=0;
        List<Ensayo> validos=new ArrayList<>();
        for(Ensayo e:historial){
            if(!"OK".equals(e.estado))continue;
            int requerida=(int)rankNumber(valor(e.lines,"REQUESTED","-"),-1);
            int colocadas=(int)rankNumber(e.colocadas,-1);
            if(requerida>0&&colocadas==requerida&&rankNumber(e.usadas,-1)>0
                    &&rankNumber(e.cortes,-1)>=0&&rankNumber(e.longitud,-1)>=0)validos.add(e);}
        // Ordering: fewer sheets, then fewer cuts, then shorter cut length, then the larger
        // biggest remnant (a and b are swapped on purpose). Example: two rows with 3 sheets each
        // and 40 versus 38 cuts put the 38-cut row first.
        validos.sort((a,b)->{int x=Double.compare(rankNumber(a.usadas,Double.POSITIVE_INFINITY),
                rankNumber(b.usadas,Double.POSITIVE_INFINITY));if(x!=0)return x;
                x=Double.compare(rankNumber(a.cortes,Double.POSITIVE_INFINITY),
                rankNumber(b.cortes,Double.POSITIVE_INFINITY));if(x!=0)return x;
                x=Double.compare(rankNumber(a.longitud,Double.POSITIVE_INFINITY),
                rankNumber(b.longitud,Double.POSITIVE_INFINITY));if(x!=0)return x;
                return Double.compare(rankNumber(b.mayorRetazo,0),rankNumber(a.mayorRetazo,0));});
        // Only the top two eligible rows get a rank; every other row stays at 0.
        if(validos.size()>0)validos.get(0).puesto=1;
        if(validos.size()>1)validos.get(1).puesto=2;
        // puesto is a plain field, not a property, so the refresh is needed to redraw cell text
        // and row colours.
        tabla.refresh();}

    /**
     * Removes every line starting with key= and then appends a single key=value at the end. A null
     * or blank value leaves the key out entirely, which is how "original" drops MAX_CUT_LEVEL.
     */
    private static void reemplazar(List<String> lista,String key,String value){
        Iterator<String> it=lista.iterator();
        while(it.hasNext()) if(it.next().startsWith(key+"=")) it.remove();
        if(value!=null&&!value.trim().isEmpty()) lista.add(key+"="+value);}

    /**
     * Runs on the FX thread. Each validation failure shows an alert and returns before any run
     * state changes.
     */
    private void iniciar(){
        File exe=new File(rutaExe.get().trim()).getAbsoluteFile();
        if(!exe.isFile()){error("No existe: "+exe);return;}
        final ArrayList<String> base;
        try{base=new ArrayList<>(solicitudActual.get());}
        catch(Exception ex){error(ex.getMessage());return;}
        // MODE is read from the request's MODE= line, and only 2D requests go on.
        if(!"2D".equals(valorEntrada(base,"MODE","")))
        {error("El laboratorio de parámetros está habilitado inicialmente para 2D.");return;}
        List<String> levels=new ArrayList<>();
        // Tokens are trimmed and lowercased, so "ORIGINAL" is accepted, and empty tokens from ",,"
        // are skipped. Repeated levels are kept and run again under a new sequence number.
        for(String token:niveles.getText().split(",")){String nivel=token.trim().toLowerCase(Locale.ROOT);
            if(nivel.isEmpty())continue;
            if(!"original".equals(nivel)){try{if(Integer.parseInt(nivel)<0)throw new Exception();}
                catch(Exception ex){error("Nivel no válido: "+nivel);return;}}
            levels.add(nivel);}
        if(levels.isEmpty()){error("Indica al menos un nivel");return;}
        List<String> dirs=new ArrayList<>();
        if(dirAuto.isSelected())dirs.add("AUTO");if(dirShort.isSelected())dirs.add("SHORT");if(dirLong.isSelected())dirs.add("LONG");
        // For example, 6 levels × 3 directions gives 18 scenarios.
        if(dirs.isEmpty()){error("Selecciona al menos una orientación del primer corte");return;}int total=levels.size()*dirs.size();
        String carpetaMotor=exe.getParentFile()==null?"":exe.getParentFile().getName();
        final String motorSeleccionado="v3".equalsIgnoreCase(carpetaMotor)?"CutGLib 3.5.2":
                "v5".equalsIgnoreCase(carpetaMotor)?"CutGLib 5.3.8":"No identificado";
        // Values are captured on the FX thread so the worker never reads controls. They are
        // checked as numbers, but the trimmed text is what goes into the request, so "2,5" is
        // written as typed. MaxLayoutSize must be an integer.
        final String waste0=waste.getText().trim(),max0=maxLayout.getText().trim(),
                t0=trimT.getText().trim(),b0=trimB.getText().trim(),l0=trimL.getText().trim(),r0=trimR.getText().trim();
        try{if(numero(waste0)<0||Integer.parseInt(max0)<0||numero(t0)<0||numero(b0)<0||numero(l0)<0||numero(r0)<0)
            throw new Exception("No se permiten valores negativos");}catch(Exception ex){error("Parámetros no válidos: "+ex.getMessage());return;}
        final boolean ml=minLayouts.isSelected(),mr=minRotation.isSelected(),cm=complete.isSelected();
        final String confName=nombre.getText().trim().isEmpty()?"Prueba":nombre.getText().trim();
        // Clears the previous session folder and cancel flag and locks the form before the worker
        // starts.
        carpetaSesion=null;cancelacion.set(false);ejecutando=true;configurarEjecucion(true);
        contador.setText("0 / "+total+" escenarios completados");avance.setProgress(0);
        estado.setText("Iniciando "+total+" escenarios...");
        final AtomicInteger completados=new AtomicInteger(0);
        Task<Void> task=new Task<Void>(){@Override protected Void call() throws Exception{
            // Same folder as dirPersistente: resultados/laboratorio next to the executable's
            // version folder.
            Path root=exe.getParentFile().toPath().getParent().resolve("resultados").resolve("laboratorio");
            Files.createDirectories(root);if(cancelacion.get())return null;
            // The random suffix that createTempDirectory adds keeps sessions started at the same
            // moment from colliding.
            Path sesion=Files.createTempDirectory(root,"Sesion_"+LocalDateTime.now().format(formatter)+"_");
            carpetaSesion=sesion;int seq=0;
            // Levels form the outer loop and directions the inner one, so levels original,2 with
            // all directions give E01_Nivel_original_AUTO, E02_..._SHORT, E03_..._LONG,
            // E04_Nivel_2_AUTO, and so on.
            for(String nivel:levels)for(String direccion:dirs){if(cancelacion.get())return null;seq++;final int actual=seq;
                final String dirNombre="AUTO".equals(direccion)?"Automático":"SHORT".equals(direccion)?"Lado corto":"Lado largo";
                // Controls may only be changed on the FX thread, so status updates from the worker
                // go through runLater.
                Platform.runLater(()->estado.setText("Ejecutando escenario "+actual+" / "+total+" · MaxCutLevel: "+nivel
                        +" · "+dirNombre+" · "+motorSeleccionado));
                Path directorio=Files.createDirectory(sesion.resolve(String.format(Locale.ROOT,"E%02d_Nivel_%s_%s",actual,nivel,direccion)));
                // Each scenario starts from a fresh copy of base, so replacements never carry over
                // from the previous scenario.
                ArrayList<String> solicitud=new ArrayList<>(base);
                reemplazar(solicitud,"CUT_DIRECTION",direccion);
                reemplazar(solicitud,"MAX_CUT_LEVEL","original".equals(nivel)?null:nivel);
                reemplazar(solicitud,"WASTE_SIZE_MIN",waste0);reemplazar(solicitud,"MAX_LAYOUT_SIZE",max0);
                reemplazar(solicitud,"LAYOUT_MIN",ml?"1":"0");reemplazar(solicitud,"ROTATION_MIN",mr?"1":"0");
                reemplazar(solicitud,"COMPLETE_MODE",cm?"1":"0");reemplazar(solicitud,"TRIM_TOP",t0);
                reemplazar(solicitud,"TRIM_BOTTOM",b0);reemplazar(solicitud,"TRIM_LEFT",l0);reemplazar(solicitud,"TRIM_RIGHT",r0);
                Path in=directorio.resolve("solicitud.txt");Path out=directorio.resolve("resultado.txt");
                // The same request is written twice; solicitud.txt is the file passed to the
                // process and that escribirInforme reads back.
                Files.write(in,solicitud,StandardCharsets.UTF_8);
                Files.write(directorio.resolve("parametros_utilizados.txt"),solicitud,StandardCharsets.UTF_8);
                if(cancelacion.get())return null;
                // The executable gets the input and output paths as arguments and runs inside its
                // own folder; stderr is merged into stdout so one stream drains both.
                ProcessBuilder pb=new ProcessBuilder(exe.getAbsolutePath(),in.toString(),out.toString());
                pb.directory(exe.getParentFile());pb.redirectErrorStream(true);
                // A cancel clicked between the last check and publishing the process would have
                // found no process, so the flag is checked again here.
                Process p=pb.start();directorioActivo.set(directorio);procesoActivo.set(p);
                if(cancelacion.get())cancelarProceso(p,directorio);
                // The output is read to the end so the child never blocks on a full pipe, but only
                // the first 8192 bytes are kept for the error message.
                ByteArrayOutputStream bo=new ByteArrayOutputStream();int exit;
                try{try(InputStream in2=p.getInputStream()){byte[] b=new byte[4096];int n;
                        while((n=in2.read(b))!=-1)if(bo.size()<8192)bo.write(b,0,Math.min(n,8192-bo.size()));}
                    catch(IOException ioe){if(!cancelacion.get())throw ioe;}
                    exit=p.waitFor();
                }finally{procesoActivo.compareAndSet(p,null);directorioActivo.compareAndSet(directorio,null);}
                if(cancelacion.get())return null;
                List<String> lines=Files.exists(out)?Files.readAllLines(out,StandardCharsets.UTF_8):new ArrayList<>();
                // A missing or empty result file becomes a synthetic ERROR result carrying the
                // exit code and captured output, so the scenario still shows in the table.
                if(lines.isEmpty())lines=java.util.Arrays.asList("STATUS|ERROR","MESSAGE|Puente finalizó con código "+exit+" "+bo.toString());
                Ensayo ensayo=evaluar(confName,nivel,out,lines,motorSeleccionado);
                ensayo.orientacion=dirNombre;
                // The counter advances only after a scenario has been evaluated, so a cancelled
                // scenario is never counted.
                int hechos=completados.incrementAndGet();
                // The table and ranking change on the FX thread; the ranking is recomputed after
                // each addition.
                Platform.runLater(()->{historial.add(ensayo);
                    recalcularRanking();
                    contador.setText(hechos+" / "+total+" escenarios completados");
                    avance.setProgress((double)hechos/total);});
            }
            return null;
        }};
        // A cancelled task returns null normally and lands in onSucceeded; finalizarEjecucion
        // tells the cases apart by reading cancelacion.
        task.setOnSucceeded(e->finalizarEjecucion(completados.get(),total,false,null));
        task.setOnFailed(e->finalizarEjecucion(completados.get(),total,true,task.getException()));
        // A daemon thread does not keep the application alive if the window closes mid-series.
        Thread worker=new Thread(task,"CutGLib-Laboratorio");worker.setDaemon(true);worker.start();
    }

    /**
     * During a run only Cancelar stays enabled, and the progress widgets are visible and take
     * layout space only while running.
     */
    private void configurarEjecucion(boolean running){
        ejecutar.setDisable(running);limpiar.setDisable(running);abrir.setDisable(running);
        exportar.setDisable(running);guardarConfig.setDisable(running);
        for(Control c:controlesConfiguracion)c.setDisable(running);
        cancelar.setDisable(!running);
        for(Node n:java.util.Arrays.asList(cancelar,actividad,avance,contador)){n.setManaged(running);n.setVisible(running);}
    }

    /**
     * compareAndSet makes only the first click act. If no process is running yet, the worker sees
     * the flag at its next check.
     */
    private void solicitarCancelacion(){
        if(!ejecutando||!cancelacion.compareAndSet(false,true))return;
        cancelar.setDisable(true);estado.setText("Solicitando cancelación del escenario activo...");
        Process proceso=procesoActivo.get();
        if(proceso!=null)cancelarProceso(proceso,directorioActivo.get());
    }

    /**
     * May run on the FX thread or the worker. For an executable in a v5 folder with a known
     * scenario folder, it writes cancelar.flag into that folder and does not destroy the process
     * at once. Otherwise, or if writing the flag fails, it calls destroy immediately.
     */
    private void cancelarProceso(Process proceso,Path directorio){
        boolean solicitadoV5=false;
        try{File exe=new File(rutaExe.get().trim()).getAbsoluteFile();
            File carpetaVersion=exe.getParentFile();
            if(carpetaVersion!=null&&"v5".equalsIgnoreCase(carpetaVersion.getName())&&directorio!=null){
                Files.write(directorio.resolve("cancelar.flag"),new byte[]{'1'});
                solicitadoV5=true;}
        }catch(Exception ignored){}
        if(!solicitadoV5)proceso.destroy();
        // In every case a watcher escalates: it waits 1.5 s, then calls destroy, waits 1 s more,
        // then calls destroyForcibly, so a stuck process is ended within about 2.5 s.
        Thread killer=new Thread(()->{try{
            if(!proceso.waitFor(1500,TimeUnit.MILLISECONDS)){proceso.destroy();
                if(!proceso.waitFor(1000,TimeUnit.MILLISECONDS))proceso.destroyForcibly();}
        }catch(InterruptedException interrupted){Thread.currentThread().interrupt();
            proceso.destroyForcibly();}},"CutGLib-Cancelar");
        killer.setDaemon(true);killer.start();
    }

    /**
     * Runs on the FX thread. The status message gives cancellation priority over failure, and
     * failure priority over normal completion.
     */
    private void finalizarEjecucion(int completados,int total,boolean failed,Throwable cause){
        ejecutando=false;configurarEjecucion(false);recalcularRanking();
        boolean cancelado=cancelacion.get();
        contador.setText(completados+" / "+total+" escenarios completados");
        estado.setText(cancelado?"Cancelado: "+completados+" de "+total+" escenarios completados."
                :failed?"Interrumpido por error: "+completados+" de "+total+" escenarios completados."
                :"Finalizado: "+completados+" de "+total+" escenarios · "+carpetaSesion);
        // comparativa.txt covers all of historial, including rows from earlier runs that were not
        // cleared.
        if(carpetaSesion!=null){
            try{escribirInforme(carpetaSesion.resolve("comparativa.txt"));}
            catch(Exception ex){error("Pruebas conservadas, pero falló el informe TXT: "+ex.getMessage());}}
        // No error alert is shown after a cancel, since breaking off the process can itself raise
        // exceptions.
        if(failed&&!cancelado)error("Error ejecutando escenarios: "+cause);
    }

    /**
     * Takes a snapshot of the raw form text. With only AUTO and SHORT selected,
     * CUT_DIRECTION_SERIE is "AUTO,SHORT," with a trailing comma.
     */
    private List<String> configActual(){
        return java.util.Arrays.asList("NOMBRE="+nombre.getText(),"MAX_CUT_LEVEL_SERIE="+niveles.getText(),
                "WASTE_SIZE_MIN="+waste.getText(),"MAX_LAYOUT_SIZE="+maxLayout.getText(),
                "USE_LAYOUT_MINIMIZATION="+(minLayouts.isSelected()?1:0),"MINIMIZE_SHEET_ROTATION="+(minRotation.isSelected()?1:0),
                "COMPLETE_MODE="+(complete.isSelected()?1:0),
                "CUT_DIRECTION_SERIE="+(dirAuto.isSelected()?"AUTO,":"")+(dirShort.isSelected()?"SHORT,":"")+(dirLong.isSelected()?"LONG":""),
                "TRIM_TOP="+trimT.getText(),"TRIM_BOTTOM="+trimB.getText(),"TRIM_LEFT="+trimL.getText(),"TRIM_RIGHT="+trimR.getText());}

    /**
     * Resolves the same folder as the run root and creates it if it does not exist.
     */
    private Path dirPersistente() throws IOException{
        File exe=new File(rutaExe.get().trim()).getAbsoluteFile();
        Path dir=exe.getParentFile().toPath().getParent().resolve("resultados").resolve("laboratorio");Files.createDirectories(dir);return dir;}

    /**
     * Writes the form values, a blank line, a heading and then the current request lines. Any
     * failure, including one from the supplier, is shown as an alert.
     */
    private void guardarConfiguracion(){try{Path out=dirPersistente().resolve("configuracion_"+
            LocalDateTime.now().format(formatter)+".txt");ArrayList<String> salida=new ArrayList<>(configActual());
            salida.add("");salida.add("# Piezas y stock de la grilla actual");salida.addAll(solicitudActual.get());
            Files.write(out,salida,StandardCharsets.UTF_8);estado.setText("Configuración guardada: "+out);}catch(Exception ex){error(ex.getMessage());}}

    /**
     * The report has a header, the current form values, one tab-separated row per Ensayo, then the
     * request and result files of each scenario, read back from disk. Files that no longer exist
     * are skipped.
     */
    private void escribirInforme(Path txt)throws IOException{
        List<String> salida=new ArrayList<>();salida.add("CUTGLIB LAB - COMPARATIVA DE PRUEBAS");
        salida.add("Fecha exportación: "+LocalDateTime.now());salida.add("Unidades: dimensiones mm; area libre m2, long. corte m (2D)");
        salida.add("El área no ocupada incluye retazos recuperables; NO equivale a merma definitiva.");
        salida.add("La cantidad de cortes NO implica validación del orden de fabricación.");salida.add("");
        salida.add("CONFIGURACION ACTUAL DE LA PESTAÑA:");salida.addAll(configActual());
        // The embedded newline puts the title and the column header on separate lines of the file.
        salida.add("");salida.add("REGISTROS:\nPuesto\tFecha\tConfiguración\tNivel\tPrimer corte\tMotor\tEstado\tUsadas\tColocadas\tAprov%\tNo ocupado\tCortes\tLongitud corte\tRetazos\tÁrea retazos m2\tMayor retazo m2\tTiempo\tRuta");
        for(Ensayo e:historial)salida.add(e.registro());
        salida.add("");salida.add("DATOS DETALLADOS POR ESCENARIO:");
        for(Ensayo e:historial){salida.add("");salida.add("---- "+e.fecha+" / "+e.nombre+" / "+e.nivel+" / "+e.orientacion+" ----");
            Path in=e.resultado.getParent().resolve("solicitud.txt");
            if(Files.exists(in)){salida.add("SOLICITUD:");salida.addAll(Files.readAllLines(in,StandardCharsets.UTF_8));}
            if(Files.exists(e.resultado)){salida.add("RESULTADO CUTGLIB:");salida.addAll(Files.readAllLines(e.resultado,StandardCharsets.UTF_8));}}
        Files.write(txt,salida,StandardCharsets.UTF_8);}

    /**
     * Refuses to export an empty table; the timestamp in the filename keeps earlier exports.
     */
    private void exportarInforme(){if(historial.isEmpty()){error("Todavía no hay pruebas realizadas");return;}
        try{Path out=dirPersistente().resolve("comparativa_"+LocalDateTime.now().format(formatter)+".txt");
            escribirInforme(out);estado.setText("TXT exportado: "+out);}catch(Exception ex){error(ex.getMessage());}}

    /**
     * Only OK scenarios can be opened. The copy gets an extra CARPETA_RESULTADOS|folder line in
     * the same pipe format as the result lines, so the receiver can find the files.
     */
    private void abrirSeleccion(){Ensayo e=tabla.getSelectionModel().getSelectedItem();if(e==null){error("Selecciona un escenario de la tabla");return;}
        if(!"OK".equals(e.estado)){error("El escenario terminó con error; revisa resultado.txt");return;}
        ArrayList<String> datos=new ArrayList<>(e.lines);datos.add("CARPETA_RESULTADOS|"+e.resultado.getParent());abrirResultado.accept(datos);}
    /**
     * showAndWait blocks until the alert is closed, so this must be called on the FX thread, as
     * every caller here does.
     */
    private void error(String m){new Alert(Alert.AlertType.ERROR,m,ButtonType.OK).showAndWait();}
}
