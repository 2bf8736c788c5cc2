// Stand-in Minecraft server: the scheduler, running tasks on the main thread tick by tick and async tasks on other threads.
package standin.server;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

final class Scheduler implements BukkitScheduler {
    private final StandInServer server;
    private final List<Task> tasks = new ArrayList<>();
    private final ExecutorService async = Executors.newCachedThreadPool(job -> {
        Thread thread = new Thread(job, "Async task");
        thread.setDaemon(true);
        return thread;
    });
    private long tick;
    private long doneTick;
    private int ids;

    Scheduler(StandInServer server) { this.server = server; }

    final class Task implements BukkitTask {
        final int id = ++ids;
        final Plugin plugin;
        final Runnable job;
        final long period;
        long next;
        volatile boolean cancelled;

        Task(Plugin plugin, Runnable job, long next, long period) {
            this.plugin = plugin;
            this.job = job;
            this.next = next;
            this.period = period;
        }

        @Override
        public void cancel() {
            cancelled = true;
            synchronized (Scheduler.this) { tasks.remove(this); }
        }

        void run() {
            try {
                job.run();
            } catch (Throwable e) {
                server.logger.log(Level.WARNING, "Task #" + id + " for " + Events.id(plugin) + " generated an exception", e);
            }
        }
    }

    // A delay below one tick still waits for the next tick.
    private synchronized Task add(Plugin plugin, Runnable job, long delay, long period) {
        if (!plugin.isEnabled()) throw new IllegalStateException("Plugin attempted to register task while disabled");
        Task task = new Task(plugin, job, tick + Math.max(1, delay), period);
        tasks.add(task);
        return task;
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable job) { return add(plugin, job, 1, 0); }
    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable job, long delay) { return add(plugin, job, delay, 0); }
    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable job, long delay, long period) { return add(plugin, job, delay, Math.max(1, period)); }

    @Override
    public synchronized BukkitTask runTaskAsynchronously(Plugin plugin, Runnable job) {
        if (!plugin.isEnabled()) throw new IllegalStateException("Plugin attempted to register task while disabled");
        Task task = new Task(plugin, job, 0, 0);
        // Unlike Bukkit's scheduler, which hands async tasks to its pool only on its next tick,
        // the job is queued here at once and may start before any tick. Cancelling stops it only
        // if it has not begun. Because it never enters the task list, cancelTasks does not reach
        // it.
        async.execute(() -> { if (!task.cancelled) task.run(); });
        return task;
    }

    // Runs a job off the main thread and waits for it, as chat events are called.
    void runAsyncAndWait(Runnable job) throws Exception { async.submit(job).get(); }

    // One tick of the main thread: runs the due tasks in order, then wakes whoever waits for ticks.
    void heartbeat() {
        List<Task> due;
        synchronized (this) {
            tick++;
            due = tasks.stream().filter(task -> task.next <= tick)
                .sorted(Comparator.comparingLong((Task task) -> task.next).thenComparingInt(task -> task.id)).toList();
        }
        for (Task task : due) {
            if (task.cancelled) continue;
            task.run();
            synchronized (this) {
                if (task.period > 0 && !task.cancelled) task.next = tick + task.period;
                else tasks.remove(task);
            }
        }
        synchronized (this) {
            doneTick = tick;
            notifyAll();
        }
    }

    synchronized void cancelTasks(Plugin plugin) {
        for (Task task : List.copyOf(tasks)) if (task.plugin == plugin) task.cancel();
    }

    synchronized void awaitTicks(long count) throws InterruptedException {
        long target = doneTick + count;
        while (doneTick < target && server.isRunning()) wait(100);
    }
}
