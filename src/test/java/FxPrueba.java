/*
 * Starts the JavaFX toolkit at most once per JVM and runs a callable on its application thread.
 * The result or failure is handed back to the waiting test thread, which waits up to two minutes.
 */
import javafx.application.Platform;

import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/** Ejecuta código de prueba en el hilo de JavaFX (bajo Xvfb en CI). */
final class FxPrueba {
    private static boolean iniciado;

    private FxPrueba() {
    }

    static synchronized void iniciar() {
        if (iniciado) return;
        try {
            // Platform.startup throws IllegalStateException when the toolkit is already running,
            // which is tolerated here.
            Platform.startup(() -> { });
        } catch (IllegalStateException yaIniciado) {
            // el toolkit ya estaba en marcha
        }
        // Implicit exit is turned off so the toolkit survives the last window closing and later
        // calls still have an FX thread.
        Platform.setImplicitExit(false);
        iniciado = true;
    }

    static <T> T enFx(Callable<T> accion) throws Exception {
        iniciar();
        CompletableFuture<T> f = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                f.complete(accion.call());
            } catch (Throwable e) {
                f.completeExceptionally(e);
            }
        });
        try {
            return f.get(120, TimeUnit.SECONDS);
        } catch (java.util.concurrent.ExecutionException e) {
            // An Exception thrown by the callable is rethrown unwrapped; an Error, such as a
            // failed assertion, stays wrapped in the ExecutionException.
            if (e.getCause() instanceof Exception) throw (Exception) e.getCause();
            throw e;
        }
    }
}
