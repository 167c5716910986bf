/*
 * Iterates over a MapCollections by position, reading slot 1 of each element when mode is
 * nonzero and slot 0 otherwise. The bound is taken from the backing size at construction and
 * lowered on each remove, so removing through the iterator keeps position and bound in step.
 */
package unnamed;

import java.util.Iterator;
import java.util.NoSuchElementException;

public final class ItemIterator implements Iterator {

    public int index;

    public final MapCollections collection;

    public boolean canRemove;

    public final boolean secondary;

    public int end;

    public ItemIterator(MapCollections collection, int mode) {
        this.collection = collection;
        canRemove = false;
        this.secondary = mode != 0;
        end = collection.map.size;
    }

    @Override
    public final boolean hasNext() {
        return this.index < this.end;
    }

    @Override
    public final Object next() {
        if (this.hasNext()) {
            Object item = this.collection.elementAt(this.index, this.secondary ? 1 : 0);
            ++this.index;
            this.canRemove = true;
            return item;
        } else {
            throw new NoSuchElementException();
        }
    }

    @Override
    public final void remove() {
        // Only one remove is allowed per next. Stepping index back makes the same position be read
        // again next time, and end shrinks to match the one fewer element.
        if (this.canRemove) {
            --this.index;
            --this.end;
            this.canRemove = false;
            this.collection.removeAt(this.index);
        } else {
            throw new IllegalStateException();
        }
    }
}
