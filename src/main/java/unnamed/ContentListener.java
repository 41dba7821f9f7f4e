package unnamed;

/**
 * Callbacks for contacts added to or removed from bookmarks.
 */
public interface ContentListener {
	/**
	 * Contact added bookmark event.
	 * @param item
	 */
    public void onContentAdded(Contact item);
    
    
    /**
	 * Contact removed from bookmark event.
	 * @param contact
	 */
    public void onContentRemoved(Contact contact);
}
