// Stand-in for Minecraft's BlockableEventLoop: the task queue of the server and client threads; the
// game runs queued tasks between events.
package net.minecraft.util.thread;

import java.util.ArrayDeque;
import java.util.Deque;

public abstract class BlockableEventLoop {
    private final Deque<Runnable> tasks = new ArrayDeque<>();

    public void execute(Runnable task) {
        tasks.add(task);
    }

    /**
     * Returns false when nothing was queued.
     */
    public boolean runPendingTasks() {
        boolean ran = false;
        Runnable task;
        while ((task = tasks.poll()) != null) {
            task.run();
            ran = true;
        }
        return ran;
    }
}
