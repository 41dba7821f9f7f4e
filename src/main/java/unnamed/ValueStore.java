/*
 * Looks up a value by string key, returning it as Object.
 */
package unnamed;

public interface ValueStore {
    Object lookup(String key);
}
