/*
 * Shows a modal dialog with this machine's identifier and the current license status, and lets the
 * user install a license file. All identification, key loading and verification are delegated to
 * BranchBoundEngine. Each failure is turned into a status message rather than propagated.
 */
import java.io.File;

import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Window;

public final class OptiLicenciaDialog {
    private OptiLicenciaDialog() {}
    /**
     * Blocks until the dialog is closed, then re-verifies the license and reports whether it is
     * valid.
     */
    public static boolean mostrar(Window owner) {
        Dialog<Void> d=new Dialog<>(); d.setTitle("OptiPlac - Registro y licencia");
        if(owner!=null)d.initOwner(owner); d.getDialogPane().getButtonTypes().add(ButtonType.CLOSE);
        TextField id=new TextField();id.setEditable(false); Label estado=new Label("Sin comprobar");estado.setWrapText(true);
        // Verification is attempted only if the public key loads, so the status shows whichever
        // step failed first.
        try{id.setText(BranchBoundEngine.machineId());}catch(Exception e){id.setText("ID de equipo no disponible");} String publicKey=null; try{publicKey=BranchBoundEngine.loadPublicKey(); try{estado.setText("Activado: "+BranchBoundEngine.verifyLicense(publicKey).describe());}catch(Exception e){estado.setText("Sin licencia válida: "+e.getMessage());}}catch(Exception e){estado.setText("No se pudo cargar la clave pública: "+e.getMessage());}
        // publicKey is reassigned, so it is copied into a final local that the lambdas below can
        // capture.
        String key=publicKey; Button copy=new Button("Seleccionar código"); copy.setOnAction(e->{id.requestFocus();id.selectAll();});
        // A cancelled chooser returns null and leaves the status unchanged.
        Button install=new Button("Instalar licencia..."); install.setDisable(key==null); install.setOnAction(e->{FileChooser fc=new FileChooser(); fc.setTitle("Seleccionar licencia OptiPlac"); fc.getExtensionFilters().add(new FileChooser.ExtensionFilter("Licencias OptiPlac","*.oplic")); File file=fc.showOpenDialog(owner); if(file==null)return; try{BranchBoundEngine.installLicense(file.toPath(),key);estado.setText("Activado: "+BranchBoundEngine.verifyLicense(key).describe());}catch(Exception ex){estado.setText("Error de activación: "+ex.getMessage());}});
        VBox box=new VBox(10,new Label("Código de este equipo:"),id,copy,new Label("Para licencia comercial, envíe el código al administrador. La DEMO no requiere código de equipo."),install,estado); box.setPadding(new Insets(18)); box.setPrefWidth(520); d.getDialogPane().setContent(box); d.showAndWait();
        // Checks again after closing, so a license installed during the dialog counts. Without a
        // key the result is false.
        try{return key!=null&&BranchBoundEngine.verifyLicense(key)!=null;}catch(Exception e){return false;}
    }
}
