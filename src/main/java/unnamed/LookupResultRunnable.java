package unnamed;

/**
 * Hands a LookupTask's result to its callback, on the thread the task posted it to.
 */
final class LookupResultRunnable implements Runnable
{
    final LookupTask task;
    final Object result;

    LookupResultRunnable (LookupTask task, Object result)
    {
        this.task = task;
        this.result = result;
    }

    public final void run ()
    {
        // The key and callback are read from the task when this runs, not when it is built.
        this.task.callback.onLookupResult (this.task.key, this.result);
    }
}
