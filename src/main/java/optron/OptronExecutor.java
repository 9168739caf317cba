package optron;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Ejecutor de los motores Optron: hilos daemon, cola sin límite para las tareas
 * que exceden los hilos, y el número de tareas en curso comunicado al listener.
 */
public class OptronExecutor extends ThreadPoolExecutor {
    private final OptronProgressListener listener;
    private final AtomicInteger activas = new AtomicInteger();

    public OptronExecutor(int threads, OptronProgressListener listener) {
        super(Math.max(1, threads), Math.max(1, threads), 0L, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<Runnable>(), r -> {
                    Thread t = new Thread(r, "Optron-Worker");
                    t.setDaemon(true);
                    return t;
                });
        this.listener = listener;
    }

    @Override
    protected void beforeExecute(Thread t, Runnable r) {
        super.beforeExecute(t, r);
        if (listener != null) listener.activeWorkers(activas.incrementAndGet());
    }

    @Override
    protected void afterExecute(Runnable r, Throwable t) {
        super.afterExecute(r, t);
        if (listener != null) listener.activeWorkers(activas.decrementAndGet());
    }
}
