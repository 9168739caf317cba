import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Application;
import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.SVGPath;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.util.Duration;

public class OptiPlac extends Application {

    private final TextField exe = new TextField("");
    private final ComboBox<String> engine = new ComboBox<>();
    private final ComboBox<Material> materialSelector = new ComboBox<>();
    private final LayoutEditor editor;
    private ProyectoEntrada proyectoCargado;
    private final Label resumenProyecto = new Label("Trabajo manual — sin proyecto importado");
    private final TextArea log = new TextArea();
    private final FlowPane pictures = new FlowPane(10.0, 10.0);
    private final MetricasOptimizacion metricas = new MetricasOptimizacion();
    private final Button run = new Button("Optimizar");

    private void execute() {
        if (!exigirLicencia(materialSelector.getScene() == null ? null : materialSelector.getScene().getWindow())) return;
        if (soloNexus()) actualizarMotoresDisponibles();
        if (esOptron(engine.getValue())) { ejecutarOptron(); return; }
        File exeFile=new File(exe.getText().trim());
        if(!exeFile.isFile()){alert("No se encuentra OPTron.exe en: "+exeFile);return;}
        List<String> requestLines;
        try{requestLines=construirSolicitud();}catch(Exception e){alert(e.getMessage());return;}
        Material planchaSeleccionada=materialSelector.getValue();
        String motorSeleccionado=engine.getValue();
        String nombreProyecto=resumenProyecto.getText();
        boolean eachBarUsesExactBackend = !"Motor Old".equals(motorSeleccionado);
        AtomicReference<Process> running=new AtomicReference<>();
        AtomicReference<Path> cancelFile=new AtomicReference<>();
        AtomicBoolean canceled=new AtomicBoolean(false);
        AtomicInteger activitySignals=new AtomicInteger();
        AtomicLong lastActivityAt=new AtomicLong(0);
        long startedNanos=System.nanoTime();
        Stage progressStage=new Stage();
        var owner=materialSelector.getScene()==null?null:materialSelector.getScene().getWindow();
        if(owner!=null)progressStage.initOwner(owner);
        progressStage.initModality(Modality.NONE);
        progressStage.setTitle("OptiPlac NT - Optimización en curso");
        progressStage.setResizable(false);
        ProgressIndicator spinner=new ProgressIndicator(-1.0);spinner.setPrefSize(55,55);
        Label activity=new Label(eachBarUsesExactBackend?"Iniciando motor CutGLib...":"Ejecutando motor Old (sin callback de actividad verificado)");
        Label elapsedTime=new Label("Tiempo transcurrido: 0 s");
        Label signalCount=new Label("Señales reales recibidas: 0");
        signalCount.setVisible(eachBarUsesExactBackend);
        signalCount.setManaged(eachBarUsesExactBackend);
        Button cancelButton=new Button("Cancelar optimización");
        cancelButton.setOnAction(ev -> cancelOptimization(canceled,lastActivityAt,cancelButton,activity,cancelFile,eachBarUsesExactBackend,running,ev));
        progressStage.setOnCloseRequest(ev -> onStageClose(cancelButton,ev));
	VBox progressLayout=new VBox(12,new HBox(15,spinner,new VBox(7, activity, elapsedTime, signalCount)),cancelButton);progressLayout.setPadding(new Insets(20));
        progressStage.setScene(new Scene(progressLayout,490,150));
        Timeline progressTimeline=new Timeline(new KeyFrame(Duration.seconds(1),ev -> onTimelineTick(startedNanos,elapsedTime,canceled,lastActivityAt,running,ev)));
        progressTimeline.setCycleCount(Timeline.INDEFINITE);
        run.setDisable(true); log.setText("Ejecutando CutGLib...\n"); pictures.getChildren().clear();
        progressStage.show(); progressTimeline.play();
        Task<List<String>> task=new Task<>(){
            protected List<String> call() throws Exception{
                Path resultsRoot=exeFile.getAbsoluteFile().getParentFile().toPath().getParent().resolve("resultados");
                Files.createDirectories(resultsRoot);
                String resultId=LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss_SSS"));
                Path dir=Files.createTempDirectory(resultsRoot,"Optimizacion_"+resultId+"_");
                Path req=dir.resolve("solicitud.txt");
                Path out=dir.resolve("resultado.txt");
                cancelFile.set(dir.resolve("cancelar.flag"));
                Files.write(req,requestLines,StandardCharsets.UTF_8);
                if(canceled.get())return Collections.singletonList("STATUS|CANCELLED");
                ProcessBuilder pb=new ProcessBuilder(exeFile.getAbsolutePath(),req.toString(),out.toString());
                pb.directory(exeFile.getParentFile());
                pb.redirectErrorStream(true);
                Process p=pb.start(); running.set(p);if(canceled.get()){if(eachBarUsesExactBackend)Files.write(cancelFile.get(), new byte[]{'1'});else p.destroy();}
                StringBuilder diag=new StringBuilder();
                try(BufferedReader br=new BufferedReader(new InputStreamReader(p.getInputStream(),StandardCharsets.UTF_8))){
                    String s;
                    while((s=br.readLine())!=null){
                        if(s.startsWith("ACTIVIDAD|")){final int tick=activitySignals.incrementAndGet();Platform.runLater(()->{if(!canceled.get()){activity.setText("Motor Actual está calculando (actividad confirmada)");signalCount.setText("Señales reales recibidas: "+tick);}});}
                        else if(diag.length()<8192)diag.append(s).append('\n');
                    }
                } finally { running.set(null); }
                int code=p.waitFor();if(canceled.get())return Collections.singletonList("STATUS|CANCELLED");
                if(!Files.isRegularFile(out))throw new IOException("El puente no generó resultado.txt (código "+code+") "+diag);
                List<String> result=Files.readAllLines(out,StandardCharsets.UTF_8);
                if(result.isEmpty())throw new IOException("Sin respuesta del puente (código "+code+") "+diag);
                if(result.get(0).equals("STATUS|CANCELLED"))return result;
                result.add("CARPETA_RESULTADOS|"+dir.toAbsolutePath().toString());
                return result;
            }
        };
        task.setOnSucceeded(ev -> onTaskSucceeded(progressTimeline,progressStage,task,canceled,requestLines,motorSeleccionado,nombreProyecto,planchaSeleccionada,startedNanos,ev));
        task.setOnFailed(ev -> onTaskFailed(progressTimeline,progressStage,canceled,task,ev));
        Thread t=new Thread(task,"CutGLib-Worker"); t.setDaemon(true); t.start();
    }
    private List<String> registrarBenchmark(List<String> requestLines, List<String> result, String engine, String projectName,Material material, int trimLeft, int trimRight, double trimUnit){
        List<String> completed=new ArrayList<>(result);
        if(!"OK".equals(OptronBenchmark.value(result,"STATUS")))return completed;
        try{ var entry=OptronBenchmark.record(requestLines,result,engine,projectName,material==null?"":material.codigo+" - "+nombreMaterial(material),trimLeft,trimRight,trimUnit);completed.add("BENCHMARK_ID|"+entry.get("id")); }
        catch(Exception ex){log.appendText("\nNo se pudo registrar Benchmark: "+ex.getMessage()+"\n");new Alert(Alert.AlertType.WARNING,"La optimización terminó, pero no pudo guardarse el historial: "+ex.getMessage(),ButtonType.OK).showAndWait();}
        return completed;
    }
    private void registrarMaterialResultado(Material m){if(m!=null)editor.setMaterialResultado(m.codigo,nombreMaterial(m),m.espesorMm);else editor.setMaterialResultado("","",0);}
    private void showResult(List<String> lines){Map<String,LayoutEditor.EtiquetaInfo> etiquetas=new HashMap<>();if(proyectoCargado!=null)for(ProyectoEntrada.Pieza p:proyectoCargado.piezas)etiquetas.put(p.idInterno(),new LayoutEditor.EtiquetaInfo(p.codigo,p.codigoPedido,p.descripcion,""));editor.setEtiquetas(etiquetas);editor.load(lines);registrarMaterialResultado(materialSelector.getValue());updateEditorColors();actualizarResumenResultado(lines);}
    private void actualizarResumenResultado(List<String> lines){List<String> lista=new ArrayList<>();for(String línea:lines)if(!línea.startsWith("OPTRON_NEXUS_ARCHIVE|"))lista.add(línea);metricas.cargar(lista);StringBuilder texto=new StringBuilder();StringBuilder detalle=new StringBuilder();for(String línea:lista){String[]p=línea.split("\\|",-1);if(p.length==0)continue;if(p[0].equals("IMAGE")&&p.length>2&&new File(p[2]).isFile()){try{ImageView view=new ImageView(new Image(new File(p[2]).toURI().toString(),520,520,true,true));VBox tarjeta=new VBox(5,new Label("Plancha "+(Integer.parseInt(p[1])+1)),view);tarjeta.setStyle("-fx-border-color: #b9c2cc; -fx-padding: 9;");pictures.getChildren().add(tarjeta);}catch(Exception ex){texto.append("Imagen no legible: ").append(p[2]).append('\n');}}else if(p[0].equals("CUT")&&p.length>=7)detalle.append("CORTE ").append(p[1]).append(" | Plancha ").append(p[2]).append(" | (").append(p[3]).append(",").append(p[4]).append(") -> (").append(p[5]).append(",").append(p[6]).append(")\n");else if(p[0].equals("TRIM")&&p.length>=7)detalle.append("DESPUNTE ").append(p[2]).append(" | Plancha ").append(p[1]).append(" | (").append(p[3]).append(",").append(p[4]).append(") -> (").append(p[5]).append(",").append(p[6]).append(")\n");else if(p[0].equals("PART1D")&&p.length>=9)detalle.append("ID ").append(p[8]).append(" | Barra ").append(p[2]).append(" | Longitud ").append(p[3]).append(" | Angulos ").append(p[4]).append("/").append(p[5]).append(" | Posición ").append(p[6]).append(" | Invertida ").append(p[7]).append('\n');else if(p[0].equals("PART2D")&&p.length>=9)detalle.append("ID ").append(p[8]).append(" | Plancha ").append(p[2]).append(" | ").append(p[3]).append(" x ").append(p[4]).append(" | X/Y ").append(p[5]).append("/").append(p[6]).append(" | Rotada ").append(p[7]).append('\n');else texto.append(línea).append('\n');}
        String cota=valorAnalisis(lista,"OPTRON_LB_VALUE");if(cota!=null&&!cota.isEmpty()){String estado=valorAnalisis(lista,"OPTRON_LB_STATUS");String texto_estado="OPTIMAL_SHEET_COUNT".equals(estado)?"Optimo en cantidad de planchas":"WASTE_VIOLATION".equals(estado)?"Incidencias de desperdicio minimo; no certificado":"BOUND_CONFLICT".equals(estado)?"Conflicto de cota: revisar":"INCOMPLETE".equals(estado)?"Solucion incompleta":"Optimalidad no demostrada";texto.insert(0,"ANÁLISIS MATEMÁTICO TEC-19\nCota inferior: "+cota+" planchas\nBrecha (planchas): "+valorAnalisis(lista,"OPTRON_LB_GAP_SHEETS")+"\nKerf (mm): "+valorAnalisis(lista,"OPTRON_ANALYSIS_KERF")+"\nDesperdicio minimo (mm): "+valorAnalisis(lista,"OPTRON_ANALYSIS_MIN_WASTE")+"\nSobrantes no conformes: "+valorAnalisis(lista,"OPTRON_WASTE_VIOLATIONS")+"\nPlanchas afectadas: "+valorAnalisis(lista,"OPTRON_WASTE_AFFECTED_SHEETS")+"\nEstado: "+texto_estado+"\n\n");}else if(!valorAnalisis(lista,"OPTRON_NEXUS_ACTIVE").isEmpty()||!valorAnalisis(lista,"OPTRON_NEXUS_WINNER").isEmpty()){texto.insert(0,"ANÁLISIS MATEMÁTICO TEC-19\nNo se recibieron indicadores de análisis. Verifique la versión de Nexus y ejecute nuevamente.\n\n");}if(detalle.length()>0)texto.append("\nPIEZAS RECUPERADAS\n").append(detalle);log.setText(texto.toString());
    }
    private static String valorAnalisis(List<String> lines, String codigo){String prefijo=codigo+"|";for(String línea:lines)if(línea.startsWith(prefijo))return línea.substring(prefijo.length()).trim();return"";}
    private void alert(String text){new Alert(Alert.AlertType.ERROR,text,ButtonType.OK).showAndWait();}
    private static SVGPath icono(String nombre){String ruta;switch(nombre){case"new":ruta="M5 3 H15 L20 8 V21 H5 Z M15 3 V8 H20";break;case"save":ruta="M4 3 H18 L21 6 V21 H3 V3 Z M7 3 V10 H17 V3 M7 21 V14 H17 V21";break;case"open":ruta="M3 7 V4 H10 L13 7 H21 V20 H3 Z M8 14 H16 M13 11 L16 14 L13 17";break;case"clear":ruta="M3 6 H21 M8 6 V4 H16 V6 M6 6 L7 21 H17 L18 6 M10 10 V18 M14 10 V18";break;case"import":ruta="M12 2 V15 M7 10 L12 15 L17 10 M4 17 V21 H20 V17";break;case"play":ruta="M6 3 L20 12 L6 21 Z";break;case"plus":ruta="M12 3 V21 M3 12 H21";break;case"delete":ruta="M4 7 H20 M9 7 V5 H15 V7 M6 7 L7 21 H17 L18 7 M10 10 V18 M14 10 V18";break;case"materials":ruta="M3 7 L12 2 L21 7 L12 12 Z M3 7 V17 L12 22 V12 M21 7 V17 L12 22";break;case"formats":ruta="M3 3 H21 V21 H3 Z M3 10 H21 M10 3 V21";break;case"refresh":ruta="M20 7 V3 L16 7 M20 7 A8 8 0 1 0 20 17 M4 17 V21 L8 17";break;case"settings":ruta="M12 3 V6 M12 18 V21 M3 12 H6 M18 12 H21 M5 5 L7 7 M17 17 L19 19 M19 5 L17 7 M7 17 L5 19 M12 8 A4 4 0 1 0 12 16 A4 4 0 1 0 12 8";break;default:ruta="M4 12 H20";}SVGPath s=new SVGPath();s.setContent(ruta);s.getStyleClass().add("opt-icon");s.setStroke(Color.web("#50627a"));s.setFill(Color.TRANSPARENT);s.setStrokeWidth(1.9);s.setScaleX(.72);s.setScaleY(.72);return s;}
    private static void decorar(Button b,String icono,String clasePrincipal){b.setGraphic(icono(icono));b.getStyleClass().add("opt-button");if(clasePrincipal!=null&&!clasePrincipal.isEmpty())b.getStyleClass().add(clasePrincipal);b.setGraphicTextGap(7);}

    private static Label tituloSeccion(String text){Label label=new Label(text);label.getStyleClass().add("opt-section-title");label.setStyle("-fx-background-color: #194C7E; -fx-text-fill: #FFFFFF; -fx-font-family: 'Segoe UI', Arial, sans-serif; -fx-font-size: 12px; -fx-font-weight: bold; -fx-padding: 9 12 9 12; -fx-background-radius: 5 5 0 0; -fx-alignment: CENTER_LEFT;");label.setMaxWidth(Double.MAX_VALUE);label.setMinHeight(32);return label;}

    private static VBox seccion(Node... children){VBox section=new VBox(7);section.getChildren().addAll(children);section.setFillWidth(true);section.getStyleClass().add("opt-section");section.setStyle("-fx-background-color: #EAF4FF; -fx-background-radius: 5; -fx-border-color: #B9D4EC; -fx-border-radius: 5; -fx-border-width: 1; -fx-padding: 0 7 9 7;");if(children.length>0&&children[0]instanceof Label){Label label=(Label)children[0];label.setMaxWidth(Double.MAX_VALUE);VBox.setVgrow(label,Priority.NEVER);}return section;}

    private static void estilizarTituloAvanzado(TitledPane parametros){var titulo=parametros.lookup(".title");if(titulo!=null)titulo.setStyle("-fx-background-color: #194C7E; -fx-background-radius: 5 5 0 0; -fx-padding: 9 12 9 12; -fx-border-color: transparent;");var texto=parametros.lookup(".title .text");if(texto!=null)texto.setStyle("-fx-fill: white; -fx-font-weight: bold;");var flecha=parametros.lookup(".arrow");if(flecha!=null)flecha.setStyle("-fx-background-color: white;");}

    private String descripcionMotor(){String variante=varianteLNS(engine.getValue());if(variante!=null)return"A".equals(variante)?"LNS A: Intercambio → LNS → Árboles":"B".equals(variante)?"LNS B: Intercambio → Árboles → LNS":"C".equals(variante)?"LNS C: Intercambio → Árboles → LNS → Árboles":"LNS D: Intercambio → LNS con Árboles periódicos → Árboles";return esOptron(engine.getValue())?engine.getValue()+" - motor propio Java":exe.getText();}
}
