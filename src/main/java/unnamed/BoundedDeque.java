package unnamed;

import java.util.LinkedList;

/**
 * Deque holding at most a fixed number of entries. addFirst on a full deque drops the oldest
 * entry, the one at the end.
 */
public class BoundedDeque<E> extends LinkedList<E> {
    private final int capacity;

    public BoundedDeque(int capacity) {
        this.capacity = capacity;
    }

    @Override
    public void addFirst(E e) {
        // Only addFirst checks capacity (push also, as it calls addFirst); add and addLast can
        // grow past it. With capacity 0 the first addFirst throws.
        if (size() >= capacity) {
            removeLast();
        }
        super.addFirst(e);
    }
}
