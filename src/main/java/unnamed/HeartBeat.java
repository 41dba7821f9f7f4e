package unnamed;

public interface HeartBeat {
    public interface Callback {
        public boolean isCancelled();
    }

    public void addCallback(Callback callback);

    /**
     * Byte counts for one callback's transfer, uploaded so far against total.
     */
    public void notifyProgress(Callback callback, long uploadedBytes, long totalBytes);
}
