/*
 * Declares a single-method contract that produces a LoginConfig when executed.
 */
package unnamed;

public interface Request {
    public abstract LoginConfig execute();
}
