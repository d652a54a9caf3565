// Stand-in for the hosting platform: a named pool of worker threads.
package kd.bos.threads;

public interface ThreadPool {

    void execute(Runnable task);
}
