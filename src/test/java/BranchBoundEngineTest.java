/*
 * Checks BranchBoundEngine's license handling with user.home pointed at a per-test temporary
 * folder, so any license file the engine resolves from the home folder lands inside it. One test
 * covers the empty case, with no license installed and no public key. The other covers a malformed
 * file passed to installLicense, then a hand-written license lacking the equipment code. Each
 * check asserts on the exception's message text.
 */
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** El producto no trae clave pública ni licencia: toda comprobación se rechaza con un motivo legible. */
class BranchBoundEngineTest {
    @TempDir Path home;
    String homeReal;

    /**
     * The real user.home is saved before being overridden; restaurar puts it back so later tests
     * in the same JVM see the real folder again.
     */
    @BeforeEach void carpetaPersonal() { homeReal = System.getProperty("user.home"); System.setProperty("user.home", home.toString()); }
    @AfterEach void restaurar() { System.setProperty("user.home", homeReal); }

    @Test void sinLicencia() {
        assertTrue(assertThrows(Exception.class, () -> BranchBoundEngine.validarLicencia(BranchBoundEngine.leerLicencia()))
                .getMessage().contains("no hay ninguna licencia instalada"));
        assertTrue(assertThrows(Exception.class, BranchBoundEngine::loadPublicKey).getMessage().contains("falta la clave pública del fabricante"));
    }

    @Test void licenciaMalFormada() throws Exception {
        Path archivo = Files.writeString(home.resolve("x.oplic"), "esto no es una licencia\n");
        assertTrue(assertThrows(Exception.class, () -> BranchBoundEngine.installLicense(archivo, null)).getMessage().startsWith("licencia mal formada"));
        // The rejected install must leave nothing at the license location.
        assertFalse(Files.exists(BranchBoundEngine.archivoLicencia()));
        // The license is written by hand, bypassing installLicense, so validarLicencia sees a
        // type, holder and signature but no equipment code.
        Files.createDirectories(BranchBoundEngine.archivoLicencia().getParent());
        Files.writeString(BranchBoundEngine.archivoLicencia(), "tipo=COMERCIAL\ntitular=Taller\nfirma=AAAA\n");
        assertTrue(assertThrows(Exception.class, () -> BranchBoundEngine.validarLicencia(BranchBoundEngine.leerLicencia()))
                .getMessage().contains("no indica el código de equipo"));
    }
}
