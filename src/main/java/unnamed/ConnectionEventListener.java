package unnamed;

/**
 * Receives the result of a connection operation.
 */
public interface ConnectionEventListener  {
	/**
	 * Notify listeners about the status of an operation.
	 * 
	 * @param eventType
	 *            the type of the event
	 * @param results
	 *            the {@link ErrorInfo} of the event
	 */
	void onStateChanged(int eventType, ErrorInfo results);
}
