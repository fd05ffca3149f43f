// Stand-in for Paper's scheduler: a main-thread queue and one thread per async task.
package standin;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/**
 * Queues main-thread tasks until the server settles, and runs each async task on a thread of
 * its own that settling waits for.
 */
final class StandInScheduler implements BukkitScheduler {

    /** How long one settle waits for async tasks in all. */
    private static final long ASYNC_WAIT_NANOS = TimeUnit.SECONDS.toNanos(10);

    private record Task(Plugin plugin, Runnable runnable) implements BukkitTask {

        void run() {
            try {
                runnable.run();
            } catch (Throwable e) {
                plugin.getLogger().log(Level.WARNING, "A task of " + plugin.getName() + " threw an exception", e);
            }
        }
    }

    private final Queue<Task> queue = new ConcurrentLinkedQueue<>();
    private final Queue<Thread> async = new ConcurrentLinkedQueue<>();

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable runnable) {
        Task task = new Task(plugin, runnable);
        queue.add(task);
        return task;
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable runnable) {
        Task task = new Task(plugin, runnable);
        Thread thread = new Thread(task::run, plugin.getName() + " async task");
        // Daemon, so a task stuck on the network doesn't keep the JVM alive after stop.
        thread.setDaemon(true);
        async.add(thread);
        thread.start();
        return task;
    }

    @Override
    public void cancelTasks(Plugin plugin) {
        queue.removeIf(task -> task.plugin() == plugin);
    }

    /**
     * Waits for the async tasks, then runs the queued tasks in order, until a wait leaves none
     * queued. A thread still running when the time is up is no longer waited for.
     */
    void settle() {
        long deadline = System.nanoTime() + ASYNC_WAIT_NANOS;
        while (true) {
            for (Thread thread = async.poll(); thread != null; thread = async.poll()) {
                try {
                    thread.join(Math.max(1, TimeUnit.NANOSECONDS.toMillis(deadline - System.nanoTime())));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
            Task task = queue.poll();
            if (task == null) {
                return;
            }
            for (; task != null; task = queue.poll()) {
                task.run();
            }
        }
    }
}
