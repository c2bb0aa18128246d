/*
 * Runs JsonAsyncTasks strictly one after another in the order they were enqueued. enqueue makes
 * itself each task's listener and starts the queue if nothing is active; each finish callback
 * clears activeTask and starts the next, so activeTask is null only while the queue is idle.
 */
package pelvarix;

import java.util.ArrayDeque;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class SerialTaskExecutor implements JsonAsyncTask.TaskListener {
    public final ArrayDeque<JsonAsyncTask> pendingTasks = new ArrayDeque<>();
    public final ThreadPoolExecutor executor;
    public JsonAsyncTask activeTask = null;

    public SerialTaskExecutor(){
        super();
        final LinkedBlockingQueue<Runnable> workerQueue = new LinkedBlockingQueue<>();
        // One core and one maximum thread behind an unbounded queue.
        executor = new ThreadPoolExecutor(1, 1, 1, TimeUnit.SECONDS, workerQueue);
    }

    public void enqueue(final JsonAsyncTask task){
        task.setListener(this);
        pendingTasks.add(task);
        if(activeTask == null){
            startNext();
        }
    }

    @Override
    public void onTaskFinished(final JsonAsyncTask task){
        activeTask = null;
        startNext();
    }

    public final void startNext(){
        activeTask = pendingTasks.poll();
        if(activeTask != null) {
            activeTask.executeOn(executor);
        }
    }
}
