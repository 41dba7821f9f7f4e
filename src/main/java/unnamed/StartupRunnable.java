/*
 * Startup task for HomeActivity: initializes and refreshes it, then schedules a delayed refresh
 * and starts sync as its flags allow.
 */
package unnamed;

import android.content.Context;

final class StartupRunnable implements Runnable {

	final HomeActivity owner;
	private boolean skipDelay;
	final Context context;
	
	StartupRunnable(HomeActivity owner, boolean skipDelay, Context context)
	{
		this.owner = owner;
		this.skipDelay = skipDelay;
		this.context = context;
	}

	@Override
	public final void run()
	{
		// initialize has to run before refresh; DelayedRefresh is skipped when skipDelay is set.
		this.owner.initialize();
		this.owner.refresh();
		if (!skipDelay)
			this.owner.handler.postDelayed(new DelayedRefresh(this), HomeActivity.refreshDelay);
		if (HomeActivity.syncEnabled)
			this.owner.syncManager.start();
	}

	
}
