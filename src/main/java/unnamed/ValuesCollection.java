/*
 * Presents the values of a HashIndexMap, through MapCollections, as a Collection. Reads and
 * removals use the value offset 1 of the interleaved table, and removing a value deletes its whole
 * entry. Adding is rejected, while clear empties the whole map.
 */
package unnamed;

import java.util.Collection;
import java.util.Iterator;

public final class ValuesCollection implements Collection {
    public final MapCollections map;

    public ValuesCollection(MapCollections mapCollections) {
        this.map = mapCollections;
    }

    @Override // java.util.Collection
    public final boolean addAll(Collection collection) {
        throw new UnsupportedOperationException();
    }

    @Override // java.util.Collection
    public final boolean add(Object element) {
        throw new UnsupportedOperationException();
    }

    @Override // java.util.Collection
    public final void clear() {
        // Clearing the values view removes keys too, because it clears the backing map.
        this.map.map.clear();
    }

    @Override // java.util.Collection
    public final boolean contains(Object needle) {
        // Membership is whatever indexOfValue reports for the needle. Any non-negative index
        // counts as present.
        return this.map.map.indexOfValue(needle) >= 0;
    }

    @Override // java.util.Collection
    public final boolean containsAll(Collection collection) {
        Iterator it = collection.iterator();
        while (it.hasNext()) {
            if (!contains(it.next())) {
                return false;
            }
        }
        // An empty argument collection gives true.
        return true;
    }

    @Override // java.util.Collection
    public final boolean isEmpty() {
        return this.map.map.size == 0;
    }

    @Override // java.util.Collection
    public final Iterator iterator() {
        // Offset 1 is the same value offset that elementAt uses elsewhere in this view.
        return new ItemIterator(this.map, 1);
    }

    @Override // java.util.Collection
    public final boolean remove(Object element) {
        MapCollections mapCollections = this.map;
        // Only the entry at the index indexOfValue reports is removed, so other entries with an
        // equal value stay.
        int indexOfValue = mapCollections.map.indexOfValue(element);
        if (indexOfValue < 0) {
            return false;
        }
        mapCollections.removeAt(indexOfValue);
        return true;
    }

    @Override // java.util.Collection
    public final boolean removeAll(Collection collection) {
        MapCollections mapCollections = this.map;
        int count = mapCollections.map.size;
        boolean changed = false;
        int index = 0;
        // The removal test runs against the values at offset 1. The entries themselves, with their
        // keys, are removed when a value matches.
        while (index < count) {
            if (collection.contains(mapCollections.elementAt(index, 1))) {
                mapCollections.removeAt(index);
                count--;
                // Count and index both step back, so the same index is checked again after a
                // removal. For example, removing entry 1 of 3 leaves count 2 and index 1.
                index--;
                changed = true;
            }
            index++;
        }
        return changed;
    }

    @Override // java.util.Collection
    public final boolean retainAll(Collection collection) {
        MapCollections mapCollections = this.map;
        int count = mapCollections.map.size;
        boolean changed = false;
        int index = 0;
        while (index < count) {
            if (!collection.contains(mapCollections.elementAt(index, 1))) {
                mapCollections.removeAt(index);
                count--;
                // Same stepping as removeAll, but entries are removed when their value is not in
                // the argument collection.
                index--;
                changed = true;
            }
            index++;
        }
        return changed;
    }

    @Override // java.util.Collection
    public final int size() {
        return this.map.map.size;
    }

    @Override // java.util.Collection
    public final Object[] toArray() {
        MapCollections mapCollections = this.map;
        int count = mapCollections.map.size;
        // A fresh array sized to the current entry count is filled in entry order.
        Object[] values = new Object[count];
        int index = 0;
        while (index < count) {
            values[index] = mapCollections.elementAt(index, 1);
            index++;
        }
        return values;
    }

    @Override // java.util.Collection
    public final Object[] toArray(Object[] array) {
        // Delegates to toArrayImpl, which reuses the array when it is big enough and marks the end
        // with null.
        return this.map.toArrayImpl(array, 1);
    }
}
