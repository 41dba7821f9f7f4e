/*
 * Looks up a key in the value store on the thread that runs this task. It then posts the result,
 * together with this task, to a Handler made on that same thread.
 */
package unnamed;

import android.content.Context;
import android.os.Handler;

final class LookupTask implements Runnable
{
    final ValueStore store;
    final String key;
    final Context context;
    final LookupCallback callback;

    LookupTask (ValueStore store, String key, Context context, LookupCallback callback)
    {
        this.store = store;
        this.key = key;
        this.context = context;
        this.callback = callback;
    }

    public final void run ()
    {
        // new Handler() with no arguments binds to the current thread's Looper, so that thread
        // must have one.
        new Handler ().post (
            new LookupResultRunnable (this, this.store.lookup (this.key)));
    }
}
