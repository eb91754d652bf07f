// Stand-in for the Bukkit API (no registry serves it): runs tasks on the main thread by ticks, 20 a
// second. Whoever owns the main thread calls tick(); tasks may be scheduled from any thread.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.Plugin;

public class BukkitScheduler {
    private final List<Task> tasks = new ArrayList<>();
    private long currentTick;

    public BukkitTask runTask(Plugin plugin, Runnable runnable) {
        return schedule(runnable, 1, 0);
    }

    /** Runs after delay ticks (at least the next tick), then every period ticks when period is above 0. */
    public synchronized BukkitTask schedule(Runnable runnable, long delay, long period) {
        Task task = new Task(runnable, currentTick + Math.max(1, delay), period);
        tasks.add(task);
        return task;
    }

    /** One tick: runs the tasks that are due, in the order they were scheduled. */
    public void tick() {
        List<Task> due = new ArrayList<>();
        synchronized (this) {
            currentTick++;
            for (Task task : tasks) {
                if (task.nextRun <= currentTick) {
                    due.add(task);
                }
            }
        }
        for (Task task : due) {
            synchronized (this) {
                if (task.cancelled) {
                    continue;
                }
                if (task.period > 0) {
                    task.nextRun = currentTick + task.period;
                } else {
                    tasks.remove(task);
                }
            }
            try {
                task.runnable.run();
            } catch (RuntimeException e) {
                System.err.println("Task failed: " + e);
                e.printStackTrace();
            }
        }
    }

    public synchronized void cancelAll() {
        for (Task task : new ArrayList<>(tasks)) {
            task.cancel();
        }
    }

    private final class Task implements BukkitTask {
        private final Runnable runnable;
        private final long period;
        private long nextRun;
        private boolean cancelled;

        private Task(Runnable runnable, long nextRun, long period) {
            this.runnable = runnable;
            this.nextRun = nextRun;
            this.period = period;
        }

        @Override
        public void cancel() {
            synchronized (BukkitScheduler.this) {
                cancelled = true;
                tasks.remove(this);
            }
        }
    }
}
