package unnamed;

/**
 * A unit of work run by an AsyncQueue.
 */
public interface Task {
    /**
     * Does the whole unit of work; it takes and returns nothing.
     */
    void execute();
}
