/*
 * Base for items exposing a name and an integer id.
 */
package unnamed;

public abstract class NamedItem {
	
	protected int itemId;
	
	public abstract String getName();
	public abstract int getItemId();
	

}
