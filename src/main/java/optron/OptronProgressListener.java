package optron;

/**
 * Progreso de los motores Optron: la ventana de progreso y los motores que
 * reparten el avance entre etapas implementan esta interfaz.
 */
public interface OptronProgressListener {
    void update(double fraction, String message, int placed, int total,
                int sheets, double utilizationPercent, int cuts, boolean bestAvailable);

    void attempts(int done, int total, String phase, int workers);

    void activeWorkers(int active);

    boolean stopAfterBest();

    default void nexusCandidate(String strategy, String bestSoFar, int evaluated) {
    }
}
