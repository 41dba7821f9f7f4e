/*
 * Callback for status changes, with overloads taking no argument, a code, or a code with an extra
 * value.
 */
package unnamed;

public interface StatusListener {
    void onStatusChanged();

    void onStatusChanged(int code);

    void onStatusChanged(int code, int extra);
}
