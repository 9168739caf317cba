/*
 * Turns the solver's pipe-separated output lines into a summary, shows it as a status line and a
 * per-stock table, and keeps a list of runs for side-by-side comparison. calcular parses the lines
 * into a Resumen, cargar stores that as the current summary and fills the labels and table, and
 * the add button snapshots the current summary into the comparison table. The first run added sets
 * the reference signature, and every later run is marked comparable only if its signature matches
 * it.
 */
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Function;

import javafx.beans.property.SimpleStringProperty;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

public class MetricasOptimizacion extends VBox {
    private final Label statusLabel = new Label("Ejecuta la primera optimización.");
    private final TableView<Fila> materialsTable = new TableView<>();
    private final Label noteLabel = new Label("No ocupado = superficie comercial menos superficie útil. No equivale necesariamente a merma irrecuperable.");
    private final TableView<Comparacion> comparisonTable = new TableView<>();
    /**
     * Holds the same Comparacion objects as comparisonTable's items. Its size is used to number
     * both runs and alternatives.
     */
    private final List<Comparacion> comparisons = new ArrayList<>();
    private final Label hintLabel = new Label("Se comparan solo alternativas con igual material y piezas solicitadas.");

    /**
     * Locale.US keeps the decimal point a dot whatever the default locale is, and values are
     * rounded to two places.
     */
    private static String n(double v) { return String.format(Locale.US,"%.2f",v); }
    /**
     * Each cell is rebuilt from the row object through fn whenever the table asks for it. The
     * property is a fresh snapshot, so later edits to the row do not update the cell.
     */
    private static <T> TableColumn<T,String> col(String title, Function<T,String> fn) {
        TableColumn<T,String> c = new TableColumn<>(title);
        c.setCellValueFactory(cell -> new SimpleStringProperty(fn.apply(cell.getValue())));
        c.setPrefWidth(125); return c;
    }

    /**
     * Stays null until cargar runs, so the add button does nothing before the first load.
     */
    private Resumen summary;
    /**
     * Signature of the first run added since the last clear. Null means the next addition becomes
     * the reference.
     */
    private String baseSignature;

    public MetricasOptimizacion() {
        setSpacing(8); setPadding(new Insets(10));
        statusLabel.setStyle("-fx-font-size: 13px; -fx-font-weight: bold;"); statusLabel.setWrapText(true);
        noteLabel.setWrapText(true);
        materialsTable.getColumns().addAll(
                col("Plancha/barra", f -> f.material),
                col("Piezas", f -> String.valueOf(f.piezas)),
                col("Comercial", f -> n(f.superficie)),
                col("Útil", f -> n(f.ocupada)),
                col("No ocupado", f -> n(f.libre)),
                col("Rendimiento", f -> n(f.rendimiento)+" %"));
        materialsTable.setPrefHeight(235);
        comparisonTable.getColumns().addAll(
                col("Alternativa", c -> c.nombre),
                col("Usadas", c -> String.valueOf(c.planchas)),
                col("Piezas", c -> c.colocadas+"/"+c.solicitadas),
                col("Aprovechamiento", c -> n(c.rendimiento)+" %"),
                col("No ocupado", c -> n(c.noOcupado)),
                col("Tiempo (s)", c -> n(c.tiempo)),
                col("Estado", c -> c.estado));
        comparisonTable.setPrefHeight(180);
        Button add = new Button("Añadir ejecución al comparador"); add.setOnAction(e -> addComparison());
        // Resetting baseSignature here lets the next added run become the new reference.
        Button clear = new Button("Limpiar comparación"); clear.setOnAction(e -> { comparisons.clear(); comparisonTable.getItems().clear(); baseSignature=null; hintLabel.setText("Comparador vacío."); });
        HBox buttons = new HBox(8, add, clear);
        getChildren().addAll(new Label("Indicadores globales"), statusLabel, new Label("Rendimiento por plancha/barra"), materialsTable, noteLabel,
                new Separator(), new Label("Comparar optimizaciones"), hintLabel, buttons, comparisonTable);
    }

    public static class Resumen {
        public String nombre="", modo="", firma="";
        public int usadas, solicitadas, colocadas, faltantes, layouts;
        public double areaMaterial, areaPiezas, areaLibre, porcentaje, tiempo;
        public double ancho, alto; public boolean completo, consistente;
        public final Map<Integer,double[]> porStock = new TreeMap<>(); // cantidad, área útil
    }

    public static class Fila {
        public final String material; public final int piezas; public final double superficie, ocupada, libre, rendimiento;
        /**
         * libre and rendimiento are derived from s and o. For example, s=2.9768 and o=2.2326 give
         * libre 0.7442 and rendimiento 75.00. A non-positive s gives 0 % instead of dividing by
         * zero.
         */
        Fila(String m,int p,double s,double o){material=m;piezas=p;superficie=s;ocupada=o;libre=s-o;rendimiento=s>0?o/s*100:0;}
    }
    public static class Comparacion {
        public final String nombre, estado; public final int planchas, colocadas, solicitadas; public final double rendimiento,noOcupado,tiempo;
        /**
         * Status is chosen in order of precedence: a different order first, then missing pieces,
         * then failed consistency checks.
         */
        Comparacion(String nombre,Resumen r,boolean mismoPedido){this.nombre=nombre;planchas=r.usadas;colocadas=r.colocadas;solicitadas=r.solicitadas;rendimiento=r.porcentaje;noOcupado=r.areaLibre;tiempo=r.tiempo;estado=!mismoPedido?"No comparable":!r.completo?"Incompleto":!r.consistente?"Verificar datos":"Completo";}
    }

    /**
     * The run is named from the comparison count, so two loads without an addition in between get
     * the same number.
     */
    public void cargar(List<String> out) {
        summary = calcular(out); summary.nombre = "Ejecución "+(comparisons.size()+1);
        String unidad = "2D".equals(summary.modo)?"m²":"m";
        statusLabel.setText("Materiales usados: "+summary.usadas+"   |   Piezas: "+summary.colocadas+"/"+summary.solicitadas+"   |   Aprovechamiento: "+n(summary.porcentaje)+" %\nSuperficie/longitud útil: "+n(summary.areaPiezas)+" "+unidad+"   |   No ocupada: "+n(summary.areaLibre)+" "+unidad+"   |   Tiempo: "+n(summary.tiempo)+" s"+(summary.consistente?"":"\nATENCIÓN: revisar conteo de materiales/posiciones; indicadores provisionales."));
        materialsTable.getItems().clear();
        // superficie is the area or length of one stock unit, while ocupada is the total for
        // pieces on that index, even when the count covers several units.
        for(Map.Entry<Integer,double[]> e:summary.porStock.entrySet()) materialsTable.getItems().add(new Fila("Índice "+e.getKey(),(int)e.getValue()[0],summary.areaMaterial,e.getValue()[1]));
        // Adds an empty marker row when the USED count differs from the number of distinct stock
        // indices seen.
        if(summary.usadas!=summary.porStock.size()) materialsTable.getItems().add(new Fila("Sin índice identificado",0,0,0));
    }
    private void addComparison(){
        // The first addition compares against itself, so it is always marked comparable.
        if(summary==null) return; if(baseSignature==null) baseSignature=summary.firma;
        boolean ok=baseSignature.equals(summary.firma);
        Comparacion c=new Comparacion("Alternativa "+(comparisons.size()+1),summary,ok); comparisons.add(c); comparisonTable.getItems().add(c);
        hintLabel.setText(ok?"Alternativa añadida. Comparar primero cantidad/costo de material consumido.":"ADVERTENCIA: pedido/material diferente. Esta alternativa NO es comparable con la primera.");
    }

    public static Resumen calcular(List<String> out){
        Resumen r=new Resumen(); List<String> partes=new ArrayList<>();
        // split with -1 keeps trailing empty fields. Any parse error or too-short line is
        // swallowed, and the line's remaining effects are dropped. In PART lines the counters are
        // updated before field 8 is read, so a short line still counts toward the totals. For
        // example, 500 by 400 in 2D adds 0.2 to the area, and 1500 in 1D adds 1.5.
        for(String l:out){String[] p=l.split("\\|",-1); try{switch(p[0]){case "MODE"->r.modo=p[1];case "STOCK_W"->r.ancho=Double.parseDouble(p[1]);case "STOCK_H"->r.alto=Double.parseDouble(p[1]);case "USED"->r.usadas=Integer.parseInt(p[1]);case "REQUESTED"->r.solicitadas=Integer.parseInt(p[1]);case "TIME"->r.tiempo=Double.parseDouble(p[1]);case "LAYOUTS"->r.layouts=Integer.parseInt(p[1]);case "PART_MISSING"->r.faltantes++;case "PART2D"->{int s=Integer.parseInt(p[2]);double a=Double.parseDouble(p[3])*Double.parseDouble(p[4])/1_000_000.0;var arr=r.porStock.computeIfAbsent(s,x->new double[2]);arr[0]++;arr[1]+=a;r.areaPiezas+=a;r.colocadas++;partes.add(p[8]+":"+p[3]+"x"+p[4]);}case "PART1D"->{int b=Integer.parseInt(p[2]);double l1=Double.parseDouble(p[3])/1000.0;var arr=r.porStock.computeIfAbsent(b,x->new double[2]);arr[0]++;arr[1]+=l1;r.areaPiezas+=l1;r.colocadas++;partes.add(p[8]+":"+p[3]+":"+p[4]+":"+p[5]);}}}catch(RuntimeException ignored){}}
        // One stock unit's size: for example, 2440 by 1220 gives 2.9768 in 2D, and 6000 gives 6.0
        // in 1D.
        r.areaMaterial = "2D".equals(r.modo)? r.ancho*r.alto/1_000_000.0 : r.ancho/1000.0;
        // For example, 2 units of 2.9768 with 4.5 placed give a free area of 1.4536 and 75.58 %.
        // Zero units or zero size give 0 %.
        r.areaLibre = r.usadas*r.areaMaterial-r.areaPiezas; r.porcentaje = r.usadas>0&&r.areaMaterial>0? r.areaPiezas/(r.usadas*r.areaMaterial)*100 : 0;
        // An empty request is never complete.
        r.completo = r.solicitadas>0 && r.colocadas==r.solicitadas && r.faltantes==0;
        // The small tolerance absorbs rounding, so only a clearly negative free area fails.
        r.consistente = r.usadas==r.porStock.size() && r.areaLibre>=-0.00001;
        // Sorting the piece descriptors makes the signature independent of placement order, so two
        // layouts of the same order and stock match.
        Collections.sort(partes); r.firma=r.modo+"/"+r.ancho+"/"+r.alto+"/"+r.solicitadas+"/"+partes.toString();
        return r;
    }
    private static class Item{String id;double area,length;int stock;}
}
