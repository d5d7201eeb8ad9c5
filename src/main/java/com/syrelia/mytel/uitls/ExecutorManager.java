/*
 * Runs tasks on one shared cached thread pool, which reuses idle threads and creates new ones when
 * all are busy.
 */
package com.syrelia.mytel.uitls;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ExecutorManager {

    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    /**
     * 在后台线程执行，不占主线程
     */
    public static void run(Runnable runnable) {
        EXECUTOR.execute(runnable);
    }
}
