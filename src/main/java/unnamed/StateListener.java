/*
 * Callback told the new enabled value when a state turns on or off.
 */
package unnamed;

public interface StateListener {

	void onStateChanged(boolean enabled);
	
}
