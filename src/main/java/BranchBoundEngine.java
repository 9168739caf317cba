/*
 * Checks and installs signed licence files, each a properties text with tipo, titular, equipo and
 * firma. verificar parses that text and rebuilds the signed message from the fields. It then
 * checks the Base64 RSA/SHA-256 signature against either a given key or the key bundled as a
 * resource. For COMERCIAL licences it also compares equipo with machineId(). validarLicencia
 * checks text in memory, verifyLicense checks the installed file, and installLicense copies a file
 * to the fixed per-user location only after the same check passes.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Collections;
import java.util.Locale;
import java.util.Properties;
import java.util.TreeSet;

/**
 * Licencia OptiPlac NT: un archivo *.oplic (tipo, titular, equipo, firma) firmado por el fabricante con RSA/SHA-256
 * y verificado con su clave pública, que se distribuye dentro del programa (/res/optiplac_licencia.pub).
 * La DEMO no está ligada al equipo; la COMERCIAL solo vale en el equipo cuyo machineId() lleva.
 */
public final class BranchBoundEngine {
    private static final String CLAVE = "/res/optiplac_licencia.pub";
    private BranchBoundEngine(){}

    public static final class License {
        final String tipo, titular, equipo;
        License(String tipo, String titular, String equipo){ this.tipo = tipo; this.titular = titular; this.equipo = equipo; }
        /**
         * Any tipo other than DEMO is shown as commercial with its machine code, but verificar
         * only ever builds DEMO or COMERCIAL.
         */
        public String describe(){ return "DEMO".equals(tipo) ? "DEMO — " + titular : "Comercial — " + titular + " — equipo " + equipo; }
    }

    public static String loadPublicKey() throws IOException {
        // getResourceAsStream yields null when the resource is absent, so an absent file and an
        // empty one end in the same IOException.
        try (InputStream in = BranchBoundEngine.class.getResourceAsStream(CLAVE)) {
            // The regex removes the PEM marker lines and all whitespace, leaving only the Base64
            // body that verificar decodes as an X.509 key.
            String clave = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.US_ASCII).replaceAll("-----[A-Z ]+-----|\\s", "");
            if (clave.isEmpty()) throw new IOException("falta la clave pública del fabricante (" + CLAVE + ") en esta instalación");
            return clave;
        }
    }

    public static String machineId() throws Exception {
        // A sorted set drops duplicate addresses and keeps the ID the same whatever order the
        // interfaces are listed in.
        TreeSet<String> macs = new TreeSet<String>();
        for (NetworkInterface n : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            byte[] mac = n.getHardwareAddress();
            // Only 6-byte addresses of interfaces that are neither loopback nor virtual count, so
            // a machine without such a card gets no ID.
            if (mac != null && mac.length == 6 && !n.isLoopback() && !n.isVirtual()) macs.add(Base64.getEncoder().encodeToString(mac)); }
        if (macs.isEmpty()) throw new IllegalStateException("no se encontró ninguna tarjeta de red con dirección física");
        byte[] h = MessageDigest.getInstance("SHA-256").digest(String.join("|", macs).getBytes(StandardCharsets.US_ASCII));
        StringBuilder id = new StringBuilder();
        // Formats the first 8 digest bytes as uppercase hex with a dash before bytes 2, 4 and 6,
        // giving four groups like XXXX-XXXX-XXXX-XXXX.
        for (int i = 0; i < 8; i++) id.append(i > 0 && i % 2 == 0 ? "-" : "").append(String.format(Locale.ROOT, "%02X", h[i] & 255));
        return id.toString();
    }

    /**
     * Single location read by leerLicencia and written by installLicense.
     */
    static Path archivoLicencia() { return Paths.get(System.getProperty("user.home"), ".optiplac", "licencia.oplic"); }

    public static String leerLicencia() throws IOException {
        Path archivo = archivoLicencia();
        if (!Files.isRegularFile(archivo)) throw new IOException("no hay ninguna licencia instalada en este equipo");
        return new String(Files.readAllBytes(archivo), StandardCharsets.UTF_8);
    }

    public static License validarLicencia(String contenido) throws Exception { return verificar(contenido, null); }

    /**
     * If publicKey is null, verificar falls back to the bundled key.
     */
    public static License verifyLicense(String publicKey) throws Exception { return verificar(leerLicencia(), publicKey); }

    /** Instala la licencia solo si su firma es válida para este equipo. */
    public static void installLicense(Path archivo, String publicKey) throws Exception {
        // Verification runs first and throws on any problem, so an invalid file is never copied,
        // while a valid one replaces any licence already installed.
        verificar(new String(Files.readAllBytes(archivo), StandardCharsets.UTF_8), publicKey);
        Path destino = archivoLicencia(); Files.createDirectories(destino.getParent());
        Files.copy(archivo, destino, StandardCopyOption.REPLACE_EXISTING);
    }

    /** Comprueba forma, firma y equipo; sin clave explícita usa la del fabricante. */
    private static License verificar(String contenido, String clave) throws Exception {
        Properties p = new Properties();
        // Properties.load throws IllegalArgumentException on a malformed Unicode escape, which is
        // rethrown with a readable message.
        try { p.load(new StringReader(contenido)); } catch (IllegalArgumentException e) { throw new IllegalArgumentException("licencia mal formada: el archivo no es legible"); }
        String tipo = p.getProperty("tipo", "").trim(), titular = p.getProperty("titular", "").trim(),
                equipo = p.getProperty("equipo", "").trim(), firma = p.getProperty("firma", "").trim();
        // Because && binds tighter than ||, this rejects a tipo other than DEMO or COMERCIAL, or
        // an empty titular or firma.
        if (!tipo.equals("DEMO") && !tipo.equals("COMERCIAL") || titular.isEmpty() || firma.isEmpty())
            throw new IllegalArgumentException("licencia mal formada: faltan tipo (DEMO o COMERCIAL), titular o firma");
        if (tipo.equals("COMERCIAL") && equipo.isEmpty()) throw new IllegalArgumentException("licencia mal formada: la licencia comercial no indica el código de equipo");
        byte[] bytesFirma;
        try { bytesFirma = Base64.getDecoder().decode(firma); } catch (IllegalArgumentException e) { throw new IllegalArgumentException("licencia mal formada: la firma no está en Base64"); }
        if (clave == null) clave = loadPublicKey();
        Signature s = Signature.getInstance("SHA256withRSA");
        try { s.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(clave)))); }
        catch (Exception e) { throw new IllegalStateException("la clave pública del fabricante no es válida"); }
        // The fields are joined with '|' and a DEMO leaves the machine part empty, so DEMO with
        // titular X signs the bytes DEMO|X| and its equipo is not covered.
        s.update((tipo + "|" + titular + "|" + (tipo.equals("DEMO") ? "" : equipo)).getBytes(StandardCharsets.UTF_8));
        // Errors raised while verifying, such as a malformed signature, count as a failed
        // signature.
        boolean firmada; try { firmada = s.verify(bytesFirma); } catch (Exception e) { firmada = false; }
        if (!firmada) throw new SecurityException("la firma de la licencia no corresponde al fabricante");
        // The comparison ignores case, so a machine code written in lowercase still matches the
        // uppercase machineId().
        if (tipo.equals("COMERCIAL") && !equipo.equalsIgnoreCase(machineId())) throw new SecurityException("la licencia pertenece a otro equipo (" + equipo + ")");
        return new License(tipo, titular, equipo);
    }
}
