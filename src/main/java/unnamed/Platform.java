/*
 * getInstance returns ServiceManager.getInstance2(); subclasses supply the HeartBeat.
 */
package unnamed;

public abstract class Platform {

	public static Platform getInstance() {
		return ServiceManager.getInstance2();
	}

	public abstract HeartBeat getHeartBeat();

}
