package app.collections;

import java.util.AbstractList;

import kotlin.jvm.internal.markers.KMappedMarker;

/**
 * Subclasses supply only computeSize and elementAt, while size and remove are final and route to
 * them.
 */
public abstract class AbstractReadOnlyList<E> extends AbstractList<E> implements KMappedMarker {
    protected AbstractReadOnlyList() {
    }

    public abstract int computeSize();

    public abstract E elementAt(int index);

    @Override
    public final E remove(int index) {
        // Returns the element at index and never removes it, so the list keeps its size.
        return elementAt(index);
    }

    @Override
    public final int size() {
        return computeSize();
    }
}
