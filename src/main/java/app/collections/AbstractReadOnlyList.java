package app.collections;

import java.util.AbstractList;

import kotlin.jvm.internal.markers.KMappedMarker;

/**
 * Subclasses supply only computeSize and elementAt, while size is final and routes to computeSize;
 * remove is final and refuses, as the list is read-only.
 */
public abstract class AbstractReadOnlyList<E> extends AbstractList<E> implements KMappedMarker {
    protected AbstractReadOnlyList() {
    }

    public abstract int computeSize();

    public abstract E elementAt(int index);

    @Override
    public final E remove(int index) {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }

    @Override
    public final int size() {
        return computeSize();
    }
}
