package com.zenvarix.util;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runs queued work, such as background recalculation and pattern loading, on daemon threads:
 * minThreads start at once, up to maxThreads run at once, and a thread ends after a minute without
 * work.
 */
public class ThreadPool {
  private final ThreadPoolExecutor executor;

  public ThreadPool(int minThreads, int maxThreads) {
    // Core and maximum are both maxThreads. With an unbounded queue the pool never grows past its
    // core size, so the core size must be the limit.
    executor = new ThreadPoolExecutor(maxThreads, maxThreads, 60, TimeUnit.SECONDS,
        new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
          public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "ThreadPool");
            t.setDaemon(true);
            return t;
          }
        });
    // Core threads also end after 60 idle seconds, so a pool left idle ends up with no threads.
    executor.allowCoreThreadTimeOut(true);
    // Starts no more than maxThreads threads, even when minThreads is larger.
    for (int i = 0; i < minThreads && i < maxThreads; i++) {
      executor.prestartCoreThread();
    }
  }

  public void invokeLater(Runnable work) {
    executor.execute(work);
  }
}
