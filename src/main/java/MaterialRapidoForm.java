/*
 * Shows a modal dialog that creates one material from an imported code and description, and
 * reports whether it was saved. Type and thickness are guessed from the description, and each type
 * change reapplies a small template to kerf and the orientation checkboxes. Pressing save builds a
 * Material from the fields and passes it to the manager's crearSiNoExiste. Any failure is shown
 * inside the dialog, and the event is consumed so the dialog stays open for another try.
 */
import java.io.IOException;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.stage.Modality;
import javafx.stage.Window;

public final class MaterialRapidoForm{

    private MaterialRapidoForm(){}

    /**
     * Returns true only if a material was written. A null manager returns false without showing
     * anything, and showAndWait requires the JavaFX application thread.
     */
    public static boolean crear(Window owner,MaterialManager manager,String codigo,String descripcionOriginal){
        if(manager==null)return false;
        Dialog<Void> dialogo=new Dialog<Void>();
        dialogo.setTitle("Crear material desde importacion");
        if(owner!=null)dialogo.initOwner(owner);
        dialogo.initModality(Modality.WINDOW_MODAL);
        // The save button is added first; the lookup further down depends on it staying at index
        // 0.
        dialogo.getDialogPane().getButtonTypes().addAll(new ButtonType("Guardar material",ButtonBar.ButtonData.OK_DONE),ButtonType.CANCEL);

        TextField txCodigo=new TextField(codigo==null?"":codigo.trim());
        // The code stays read-only because it becomes the material's file name.
        txCodigo.setEditable(false);
        TextField txDescripcion=new TextField(descripcionOriginal==null?"":descripcionOriginal.trim());
        ComboBox<String> cbTipo=new ComboBox<String>();
        cbTipo.getItems().addAll("VIDRIO","MELAMINA","MADERA","METAL","OTRO");
        cbTipo.setMaxWidth(Double.MAX_VALUE);
        String descripcionNorm=descripcionOriginal==null?"":descripcionOriginal.toUpperCase(Locale.ROOT);
        // MELAMINA is tested first, so a description containing both words picks it. VIDRIO or
        // CRISTAL picks VIDRIO, and anything else is OTRO, so MADERA and METAL are never
        // preselected.
        cbTipo.setValue(descripcionNorm.contains("MELAMINA")?"MELAMINA":(descripcionNorm.contains("VIDRIO")||descripcionNorm.contains("CRISTAL")?"VIDRIO":"OTRO"));

        TextField txEspesor=new TextField("0");
        // Takes the first number followed by optional spaces and MM at a word end, accepting dot
        // or comma decimals. "VIDRIO 5,5 MM" gives "5.5" and "4MM" gives "4"; with no match the
        // thickness stays "0".
        Matcher medida=Pattern.compile("(?i)(\\d+(?:[.,]\\d+)?)\\s*MM\\b").matcher(descripcionNorm);
        if(medida.find())txEspesor.setText(medida.group(1).replace(',','.'));

        TextField txKerf=new TextField("0");
        CheckBox chkGiro=new CheckBox("Permitir giro de piezas 90\u00b0");
        CheckBox chkVeta=new CheckBox("Tiene veta / direccion de corte");
        CheckBox chkBeta=new CheckBox("Tiene beta");
        ComboBox<String> cbVeta=new ComboBox<String>();
        cbVeta.getItems().addAll("HORIZONTAL","VERTICAL");
        cbVeta.setValue("HORIZONTAL");
        // The grain-direction choice is enabled only while the grain box is checked.
        cbVeta.disableProperty().bind(chkVeta.selectedProperty().not());
        cbVeta.setMaxWidth(Double.MAX_VALUE);

        // The template overwrites kerf (3 for melamine, 0 otherwise), allows rotation only for
        // glass, and clears both grain boxes. It leaves thickness alone, but it discards manual
        // edits to these fields on every type change.
        Runnable aplicarPlantilla=()->{
            boolean vidrio="VIDRIO".equals(cbTipo.getValue());
            txKerf.setText("MELAMINA".equals(cbTipo.getValue())?"3":"0");
            chkGiro.setSelected(vidrio);
            chkVeta.setSelected(false);
            chkBeta.setSelected(false);
        };
        cbTipo.valueProperty().addListener((obs,anterior,actual)->aplicarPlantilla.run());
        // Runs once so the fields match the guessed type.
        aplicarPlantilla.run();

        GridPane grid=new GridPane();
        grid.setHgap(10);
        grid.setVgap(9);
        grid.setPadding(new Insets(12));
        ColumnConstraints columna1=new ColumnConstraints();
        columna1.setMinWidth(145);
        ColumnConstraints columna2=new ColumnConstraints();
        columna2.setHgrow(Priority.ALWAYS);
        grid.getColumnConstraints().addAll(columna1,columna2);
        int fila=0;
        grid.add(new Label("Codigo SICAN:"),0,fila);grid.add(txCodigo,1,fila++);
        grid.add(new Label("Descripcion:"),0,fila);grid.add(txDescripcion,1,fila++);
        grid.add(new Label("Tipo de material:"),0,fila);grid.add(cbTipo,1,fila++);
        grid.add(new Label("Espesor (mm):"),0,fila);grid.add(txEspesor,1,fila++);
        grid.add(new Label("Kerf (mm):"),0,fila);grid.add(txKerf,1,fila++);
        grid.add(chkGiro,1,fila++);grid.add(chkVeta,1,fila++);
        grid.add(new Label("Direccion de veta:"),0,fila);grid.add(cbVeta,1,fila++);
        grid.add(chkBeta,1,fila++);
        Label ayuda=new Label("Valores iniciales sugeridos: vidrio, kerf 0 mm; melamina, kerf 3 mm. Puede corregirlos ahora y modificar todas las propiedades despues en Materiales.");
        ayuda.setWrapText(true);
        grid.add(ayuda,0,fila++,2,1);
        Label error=new Label();
        error.setStyle("-fx-text-fill: #b42318;");
        error.setWrapText(true);
        grid.add(error,0,fila,2,1);
        dialogo.getDialogPane().setContent(grid);
        dialogo.getDialogPane().setPrefWidth(510);

        // A one-element array lets the handler report success, because lambdas can only capture
        // effectively final locals.
        boolean[] guardado=new boolean[]{false};
        Button btnGuardar=(Button)dialogo.getDialogPane().lookupButton(dialogo.getDialogPane().getButtonTypes().get(0));
        // An event filter runs before the dialog's own close handling, so consuming the event
        // keeps the dialog open. Cancel closes it with guardado still false.
        btnGuardar.addEventFilter(ActionEvent.ACTION,evento->{
            try{
                Material nuevo=new Material();
                nuevo.codigo=txCodigo.getText().trim();
                nuevo.descripcion=txDescripcion.getText().trim();
                nuevo.familia=cbTipo.getValue();
                nuevo.origen="LISEC-TRF";
                // A comma is accepted as the decimal separator; non-numeric text throws
                // NumberFormatException, which the catch below reports.
                nuevo.espesorMm=Double.parseDouble(txEspesor.getText().trim().replace(',','.'));
                nuevo.kerfMm=Double.parseDouble(txKerf.getText().trim().replace(',','.'));
                nuevo.permiteRotacion=chkGiro.isSelected();
                nuevo.tieneVeta=chkVeta.isSelected();
                // Without grain the direction is stored as NINGUNA, whatever the disabled combo
                // shows.
                nuevo.direccionVeta=nuevo.tieneVeta?cbVeta.getValue():"NINGUNA";
                nuevo.tieneBeta=chkBeta.isSelected();
                nuevo.validar();
                // False means a file already exists for this code, possibly created after the
                // preview was built.
                if(!manager.crearSiNoExiste(nuevo))
                    throw new IOException("Este codigo ya existe en el catalogo. Recargue la vista previa.");
                guardado[0]=true;
            }catch(Exception exception){
                // Shows the exception's own message; for example, a non-six-digit code in a 2D
                // folder reports "Codigo invalido." from ruta.
                error.setText("No se pudo guardar: "+exception.getMessage());
                evento.consume();
            }
        });
        dialogo.showAndWait();
        // Read after the dialog closes, whether through save or cancel.
        return guardado[0];
    }
}
