package unnamed;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Recorder listener that hands its work to one worker thread, so tasks run one at a time in the
 * order they were queued and the recording thread is never held up.
 */
public abstract class AsyncQueue implements AudioRecorder.Listener {
    /**
     * A single thread, so tasks run one at a time in the order they were queued.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    protected void enqueue(final Task task) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                // If a task throws, only that task ends; the executor starts a new thread for the
                // tasks after it.
                task.execute();
            }
        });
    }
}
