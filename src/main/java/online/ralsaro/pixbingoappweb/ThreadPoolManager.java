/*
 * An eager singleton that owns one single-thread executor, so tasks given to executeTask run one
 * at a time, in the order submitted, on a background thread.
 */
package online.ralsaro.pixbingoappweb;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadPoolManager {
    private ExecutorService service;
    private static final ThreadPoolManager manager = new ThreadPoolManager();

    private ThreadPoolManager() {
        service = Executors.newSingleThreadExecutor();
    }

    public static ThreadPoolManager getInstance(){
        return manager;
    }

    public void executeTask(Runnable task){
        service.submit(task);
    }
}
