/*
 * Provides collection views over a HashIndexMap whose table holds keys and values interleaved.
 * elementAt reads a key (offset 0) or a value (offset 1) by entry index, while removeAt and
 * toArrayImpl give views a shared way to delete entries and fill arrays. setEquals compares any
 * Set with another object by size and containment.
 */
package unnamed;

import java.lang.reflect.Array;
import java.util.Set;

public final class MapCollections {
    public MapViewSet keySet;
    public MapViewSet valueSet;
    public ValuesCollection valuesCollection;
    public final HashIndexMap map;

    public MapCollections(HashIndexMap hashIndexMap) {
        this.map = hashIndexMap;
    }

    /**
     * Equal sizes plus containsAll means equal. A ClassCastException or NullPointerException from
     * the other set counts as not equal instead of propagating.
     */
    public static boolean setEquals(Set set, Object other) {
        if (set == other) {
            return true;
        }
        if (!(other instanceof Set)) {
            return false;
        }
        Set otherSet = (Set) other;
        try {
            if (set.size() == otherSet.size()) {
                if (set.containsAll(otherSet)) {
                    return true;
                }
            }
        } catch (ClassCastException | NullPointerException e) {
        }
        return false;
    }

    public final Object elementAt(int index, int offset) {
        // Entry i sits at table[2i] for the key and table[2i + 1] for the value. For example, the
        // value of entry 2 is table[5].
        return this.map.table[(index << 1) + offset];
    }

    public final void removeAt(int index) {
        this.map.removeAt(index);
    }

    public final Object[] toArrayImpl(Object[] array, int offset) {
        int count = this.map.size;
        // A too-small array is replaced by a new one with the same component type, sized to the
        // entry count.
        Object[] result = array.length < count ? (Object[]) Array.newInstance(array.getClass().getComponentType(), count) : array;
        for (int index = 0; index < count; index++) {
            result[index] = elementAt(index, offset);
        }
        if (result.length > count) {
            // A larger array gets null right after the last element, marking where the copied
            // values end.
            result[count] = null;
        }
        return result;
    }
}
