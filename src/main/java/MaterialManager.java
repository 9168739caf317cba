/*
 * Stores materials as one UTF-8 text file per code in a single folder, using a sectioned KEY=value
 * format. The constructor fixes the folder and checks whether its last name is "1D" in any case;
 * that choice sets both the code rule enforced by ruta and the optimization type stamped on each
 * material read or saved. leer parses a file into a map keyed by section and key, then fills a
 * Material from it with a default per key; listar runs each well-named file through leer. guardar
 * writes a complete file through a temporary file that is then moved into place. Code allocation,
 * saving and create-if-absent are synchronized on the instance, so calls on one manager don't
 * interleave.
 */
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class MaterialManager{

    /**
     * Absolute, normalized folder; every material path is resolved directly inside it.
     */
    private final Path carpeta;
    /**
     * True when the folder's last name is "1D" (any case). It selects free-form codes and the 1D
     * type; otherwise codes are six digits and the type is 2D.
     */
    private final boolean lineal;

    public MaterialManager(Path carpeta)throws IOException{
        this.carpeta=carpeta.toAbsolutePath().normalize();
        lineal="1D".equalsIgnoreCase(this.carpeta.getFileName().toString());
        // Creates the folder and any missing parents; an existing folder is left as is.
        Files.createDirectories(this.carpeta);
    }

    public Path ruta(String codigo){
        // Linear codes start with a letter or digit, followed by up to 39 letters, digits,
        // underscores or hyphens, so "PERFIL-20x40" passes. Otherwise a code must be exactly six
        // digits, so "012345" passes and "12345" fails. Neither rule admits path separators or
        // dots, so the resolved file sits directly in the folder.
        if(codigo==null||!(lineal?codigo.matches("[A-Za-z0-9][A-Za-z0-9_-]{0,39}"):codigo.matches("[0-9]{6}")))
            throw new IllegalArgumentException("Codigo invalido.");
        return carpeta.resolve(codigo+".mat");
    }

    public boolean existe(String codigo){
        // An invalid code throws IllegalArgumentException from ruta rather than returning false.
        return Files.isRegularFile(ruta(codigo));
    }

    public synchronized String siguienteCodigo()throws IOException{
        // Returns the first number from 10000 upward that has no file, padded to six digits (10000
        // becomes "010000"), so lower codes are never handed out. The code is not reserved; it
        // only becomes taken once a file is saved under it.
        for(int i=10000;i<=999999;i++){
            String codigo=String.format(Locale.ROOT,"%06d",i);
            if(!existe(codigo))return codigo;
        }
        throw new IOException("Sin codigos disponibles en rango 010000-999999.");
    }

    public List<Material> listar()throws IOException{
        List<Material> resultado=new ArrayList<Material>();
        try(DirectoryStream<Path> archivos=Files.newDirectoryStream(carpeta,"*.mat")){
            for(Path archivo:archivos){
                String codigo=archivo.getFileName().toString().replaceFirst("\\.mat$","");
                // A name that fails the folder's code rule, such as "notas.mat" in a 2D folder, is
                // skipped silently; a read or parse failure in leer still aborts the whole
                // listing.
                try{ruta(codigo);}catch(IllegalArgumentException ajeno){continue;}
                resultado.add(leer(codigo));
            }
        }
        // Sorted as strings; for fixed-width six-digit codes this matches numeric order.
        resultado.sort(Comparator.comparing(material->material.codigo));
        return resultado;
    }

    public Material leer(String codigo)throws IOException{
        Path path=ruta(codigo);
        if(!Files.isRegularFile(path))throw new FileNotFoundException(path.toString());
        Map<String,String> datos=new LinkedHashMap<String,String>();
        // Keys that appear before any header get an empty section and are stored as ".KEY", so
        // none of the lookups below ever match them.
        String seccion="";
        for(String renglon:Files.readAllLines(path,StandardCharsets.UTF_8)){
            String valor=renglon.trim();
            if(valor.isEmpty()||valor.startsWith("#")||valor.startsWith(";"))continue;
            if(valor.startsWith("[")&&valor.endsWith("]")){
                // A header such as "[corte]" becomes section "CORTE".
                seccion=valor.substring(1,valor.length()-1).toUpperCase(Locale.ROOT);
                continue;
            }
            // Only the first '=' splits the line, so values may contain '='. Lines without '=' or
            // starting with it are ignored, and a repeated key keeps its last value. For example,
            // "kerf_mm = 3.2" under [Corte] stores "CORTE.KERF_MM" -> "3.2".
            int separador=valor.indexOf('=');
            if(separador>0)datos.put(seccion+"."+valor.substring(0,separador).trim().toUpperCase(Locale.ROOT),valor.substring(separador+1).trim());
        }
        Material material=new Material();
        // A missing CODIGO defaults to the file's own code, so the check below fails only when the
        // file names a different code, e.g. 012345.mat containing CODIGO=012346.
        material.codigo=valor(datos,"GENERAL.CODIGO",codigo);
        // The type comes from the folder; TIPO_OPTIMIZACION and VERSION in the file are never
        // read.
        material.tipoOptimizacion=lineal?"1D":"2D";
        if(!codigo.equals(material.codigo))
            throw new IOException("El codigo interno difiere del archivo: "+path);
        material.descripcion=valor(datos,"GENERAL.DESCRIPCION","");
        material.familia=valor(datos,"GENERAL.FAMILIA","");
        material.subtipo=valor(datos,"GENERAL.SUBTIPO","");
        material.origen=valor(datos,"GENERAL.ORIGEN","OPTIPLAC");
        material.activo=si(datos,"GENERAL.ACTIVO",true);

        // Missing or blank numeric keys become 0, and text that won't parse throws an IOException
        // naming the key.
        material.espesorMm=num(datos,"FISICAS.ESPESOR_MM",0);
        material.pesoKgM2=num(datos,"FISICAS.PESO_KG_M2",0);

        material.seccionAnchoMm=num(datos,"LINEAL.SECCION_ANCHO_MM",0);
        material.seccionAltoMm=num(datos,"LINEAL.SECCION_ALTO_MM",0);
        material.espesorParedMm=num(datos,"LINEAL.ESPESOR_PARED_MM",0);
        material.pesoKgMetro=num(datos,"LINEAL.PESO_KG_METRO",0);
        material.retazoMinimo1DMm=num(datos,"LINEAL.RETAZO_MINIMO_MM",0);

        material.tieneVeta=si(datos,"ORIENTACION.TIENE_VETA",false);
        material.direccionVeta=valor(datos,"ORIENTACION.DIRECCION_VETA","NINGUNA");
        material.permiteRotacion=si(datos,"ORIENTACION.PERMITE_ROTACION",true);
        material.tieneBeta=si(datos,"ORIENTACION.TIENE_BETA",false);

        material.kerfMm=num(datos,"CORTE.KERF_MM",0);
        material.margenIzquierdoMm=num(datos,"CORTE.MARGEN_IZQUIERDO_MM",0);
        material.margenDerechoMm=num(datos,"CORTE.MARGEN_DERECHO_MM",0);
        material.margenSuperiorMm=num(datos,"CORTE.MARGEN_SUPERIOR_MM",0);
        material.margenInferiorMm=num(datos,"CORTE.MARGEN_INFERIOR_MM",0);
        material.desperdicioMinimoMm=num(datos,"CORTE.DESPERDICIO_MINIMO_MM",0);

        material.generarRetazos=si(datos,"RETAZOS.GENERAR",true);
        material.retazoAnchoMinimoMm=num(datos,"RETAZOS.ANCHO_MINIMO_MM",0);
        material.retazoLargoMinimoMm=num(datos,"RETAZOS.LARGO_MINIMO_MM",0);
        material.retazoAreaMinimaM2=num(datos,"RETAZOS.AREA_MINIMA_M2",0);

        material.observaciones=valor(datos,"OTROS.OBSERVACIONES","");
        material.validar();
        return material;
    }

    private static String valor(Map<String,String> datos,String clave,String defecto){
        // containsKey keeps an explicit empty value, so "ORIGEN=" yields "" rather than the
        // default.
        return datos.containsKey(clave)?datos.get(clave):defecto;
    }

    private static boolean si(Map<String,String> datos,String clave,boolean defecto){
        String valor=datos.get(clave);
        // Only SI or TRUE (any case) or exactly "1" mean true; any other present value, such as
        // "YES", is false. Only an absent key gives the default.
        return valor==null?defecto:"SI".equalsIgnoreCase(valor)||"TRUE".equalsIgnoreCase(valor)||"1".equals(valor);
    }

    private static double num(Map<String,String> datos,String clave,double defecto)throws IOException{
        String valor=datos.get(clave);
        if(valor==null||valor.trim().isEmpty())return defecto;
        // Double.parseDouble needs a dot decimal, so "3,5" is rejected while "3.5" and "1e3"
        // parse.
        try{return Double.parseDouble(valor.trim());}
        catch(NumberFormatException error){throw new IOException("Valor numerico invalido en "+clave+": "+valor,error);}
    }

    public synchronized void guardar(Material material,boolean reemplazar)throws IOException{
        // The type is stamped before validation so the stored file always matches the folder.
        material.tipoOptimizacion=lineal?"1D":"2D";
        material.validar();
        Path destino=ruta(material.codigo);
        if(!reemplazar&&Files.exists(destino))
            throw new FileAlreadyExistsException(destino.toString());
        // Doubles are written with Double.toString (3 becomes "3.0"), which leer parses back. Free
        // text goes through linea so an embedded newline cannot start a new key line.
        List<String> lineas=Arrays.asList(
            "# OptiPlac material; formato MAT version 1",
            "[GENERAL]",
            "VERSION=1",
            "CODIGO="+material.codigo,
            "TIPO_OPTIMIZACION="+(lineal?"1D":"2D"),
            "DESCRIPCION="+linea(material.descripcion),
            "FAMILIA="+linea(material.familia),
            "SUBTIPO="+linea(material.subtipo),
            "ORIGEN="+linea(material.origen),
            "ACTIVO="+yn(material.activo),
            "",
            "[FISICAS]",
            "ESPESOR_MM="+material.espesorMm,
            "PESO_KG_M2="+material.pesoKgM2,
            "",
            "[LINEAL]",
            "SECCION_ANCHO_MM="+material.seccionAnchoMm,
            "SECCION_ALTO_MM="+material.seccionAltoMm,
            "ESPESOR_PARED_MM="+material.espesorParedMm,
            "PESO_KG_METRO="+material.pesoKgMetro,
            "RETAZO_MINIMO_MM="+material.retazoMinimo1DMm,
            "",
            "[ORIENTACION]",
            "TIENE_VETA="+yn(material.tieneVeta),
            "DIRECCION_VETA="+material.direccionVeta,
            "PERMITE_ROTACION="+yn(material.permiteRotacion),
            "TIENE_BETA="+yn(material.tieneBeta),
            "",
            "[CORTE]",
            "KERF_MM="+material.kerfMm,
            "MARGEN_IZQUIERDO_MM="+material.margenIzquierdoMm,
            "MARGEN_DERECHO_MM="+material.margenDerechoMm,
            "MARGEN_SUPERIOR_MM="+material.margenSuperiorMm,
            "MARGEN_INFERIOR_MM="+material.margenInferiorMm,
            "DESPERDICIO_MINIMO_MM="+material.desperdicioMinimoMm,
            "",
            "[RETAZOS]",
            "GENERAR="+yn(material.generarRetazos),
            "ANCHO_MINIMO_MM="+material.retazoAnchoMinimoMm,
            "LARGO_MINIMO_MM="+material.retazoLargoMinimoMm,
            "AREA_MINIMA_M2="+material.retazoAreaMinimaM2,
            "",
            "[OTROS]",
            "OBSERVACIONES="+linea(material.observaciones));
        // The temporary file lives in the same folder so the move can be atomic; its .tmp suffix
        // keeps it out of listar's *.mat pattern.
        Path temporal=Files.createTempFile(carpeta,"mat-",".tmp");
        try{
            Files.write(temporal,lineas,StandardCharsets.UTF_8);
            try{
                // An atomic replace means a reader sees either the old file or the new one; if
                // that is unsupported, a plain replacing move is used instead.
                Files.move(temporal,destino,StandardCopyOption.REPLACE_EXISTING,StandardCopyOption.ATOMIC_MOVE);
            }catch(AtomicMoveNotSupportedException noAtomico){
                Files.move(temporal,destino,StandardCopyOption.REPLACE_EXISTING);
            }
        }finally{
            // After a successful move the temporary file is gone, so this only removes it when the
            // write or move failed.
            Files.deleteIfExists(temporal);
        }
    }

    /**
     * Returns false without writing when the file exists. Validation runs first, so an invalid
     * material throws even if its code is taken. The nested guardar call re-enters the same lock.
     */
    public synchronized boolean crearSiNoExiste(Material material)throws IOException{
        material.tipoOptimizacion=lineal?"1D":"2D";
        material.validar();
        if(existe(material.codigo))return false;
        guardar(material,false);
        return true;
    }

    private static String linea(String texto){
        // Null becomes "", and CR and LF become spaces before trimming.
        return (texto==null?"":texto).replace('\n',' ').replace('\r',' ').trim();
    }

    private static String yn(boolean valor){
        // SI/NO are values that si reads back as true and false.
        return valor?"SI":"NO";
    }
}
