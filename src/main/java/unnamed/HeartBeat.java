/*
 * Contract for scheduling a Callback by a delay and an interval in milliseconds, and for
 * cancelling it.
 */
package unnamed;

public interface HeartBeat {
    public interface Callback {
        public boolean onHeartbeat();
    }

    public void cancel(Callback callback);

    public void schedule(Callback callback, long delayMillis, long intervalMillis);
}
