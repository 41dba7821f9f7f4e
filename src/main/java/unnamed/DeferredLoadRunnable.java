/*
 * Wraps a HomeActivity's load so it can run on any thread: it initializes the activity when its
 * initialized flag is false, then calls loadData with the stored context and progress-bar flag.
 */
package unnamed;

import android.content.Context;

/**
 * Background Runnable that does loading of data for this activity
 *
 */
final class DeferredLoadRunnable implements Runnable {
	private HomeActivity owner;
    private Context context;
    private boolean showProgressBar;

    DeferredLoadRunnable(HomeActivity activity, Context currentContext, boolean progressBar) {
    	owner = activity;
        context = currentContext;
        showProgressBar = progressBar;
    }

    @Override
    public final void run() {
        // The flag is checked on every run, but loadData is called either way.
        if (!owner.initialized) {
        	owner.initialize(context);
        }
        
        owner.loadData(context, showProgressBar);
    } 
}
