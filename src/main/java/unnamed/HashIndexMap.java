/*
 * Implements Map with two parallel arrays instead of hash buckets: hashes holds each key's hash
 * sorted ascending, and table holds the key of entry i at slot 2i and its value at slot 2i+1.
 * Lookups binary-search hashes, then scan the run of equal hashes for an equal key; put and
 * removeAt shift both arrays to keep that order. Arrays of capacity 4 and 8 go to static free
 * lists shared by every instance through recycleArrays and come back through allocArrays. put,
 * putAll, removeAt and clear recheck size after swapping arrays and throw
 * ConcurrentModificationException when it changed.
 */
package unnamed;

import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public final class HashIndexMap implements Map {
    /**
     * Sorted ascending so binarySearch works; equal hashes sit side by side, and a null key is
     * stored with hash 0. Its length is the capacity.
     */
    public int[] hashes;
    /**
     * Twice as many slots as hashes: key then value for each entry.
     */
    public Object[] table;
    /**
     * Number of live entries, at most hashes.length.
     */
    public int size;
    /**
     * Head of a stack of spare capacity-4 tables: slot 0 links to the next spare, slot 1 holds
     * that table's hashes array. Guarded by the class lock along with smallPoolSize.
     */
    public static Object[] smallPool;
    public static int smallPoolSize;
    /**
     * The same stack for capacity-8 tables, also capped at ten.
     */
    public static Object[] largePool;
    public static int largePoolSize;
    /**
     * Built on the first call to entrySet, keySet or values and reused afterwards.
     */
    public MapCollections views;

    public HashIndexMap() {
        this.hashes = WebViewProviderLoader.EMPTY_INTS;
        this.table = WebViewProviderLoader.EMPTY_OBJECTS;
        this.size = 0;
    }

    // Keeps up to ten arrays of capacity 4 and 8 for reuse, chained through slot 0 of each table.
    public static void recycleArrays(int[] hashes, Object[] table, int size) {
        if (hashes.length == 8) {
            synchronized (HashIndexMap.class) {
                if (HashIndexMap.largePoolSize < 10) {
                    // Slot 0 links to the old head and slot 1 parks the hashes array, so
                    // allocArrays can restore the pair.
                    table[0] = HashIndexMap.largePool;
                    table[1] = hashes;
                    // Clears slots 2 up to 2*size-1 so the pooled table keeps no old keys or
                    // values; with size 8, slots 15 down to 2.
                    for (int i = (size << 1) - 1; i >= 2; --i) {
                        table[i] = null;
                    }
                    HashIndexMap.largePool = table;
                    ++HashIndexMap.largePoolSize;
                }
            }
        } else if (hashes.length == 4) {
            synchronized (HashIndexMap.class) {
                if (HashIndexMap.smallPoolSize < 10) {
                    table[0] = HashIndexMap.smallPool;
                    table[1] = hashes;
                    for (int i = (size << 1) - 1; i >= 2; --i) {
                        table[i] = null;
                    }
                    HashIndexMap.smallPool = table;
                    ++HashIndexMap.smallPoolSize;
                }
            }
        }
    }

    /**
     * Gives this map arrays for size entries. For 4 or 8 it pops a pooled pair when one exists;
     * other sizes or an empty pool get new arrays. Callers hold the old arrays and copy entries
     * over themselves.
     */
    public final void allocArrays(int size) {
        if (size == 8) {
            synchronized (HashIndexMap.class) {
                if (HashIndexMap.largePool != null) {
                    this.table = HashIndexMap.largePool;
                    HashIndexMap.largePool = (Object[]) this.table[0];
                    this.hashes = (int[]) this.table[1];
                    // Clear the link and the parked hashes reference before the table is used for
                    // entries.
                    this.table[1] = null;
                    this.table[0] = null;
                    --HashIndexMap.largePoolSize;
                    return;
                }
            }
        } else if (size == 4) {
            synchronized (HashIndexMap.class) {
                if (HashIndexMap.smallPool != null) {
                    this.table = HashIndexMap.smallPool;
                    HashIndexMap.smallPool = (Object[]) this.table[0];
                    this.hashes = (int[]) this.table[1];
                    this.table[1] = null;
                    this.table[0] = null;
                    --HashIndexMap.smallPoolSize;
                    return;
                }
            }
        }
        this.hashes = new int[size];
        this.table = new Object[size << 1];
    }

    /**
     * Returns the index of an entry with this hash, or ~insertionPoint when there is none.
     * Example: hashes {3, 7, 9}, hash 8: mid 1 holds 7 so low becomes 2, mid 2 holds 9 so high
     * becomes 1, result ~2 = -3. With duplicate hashes any of them may be hit, so callers scan
     * both ways.
     */
    public static int binarySearch(int[] hashes, int size, int hash) {
        int low = 0;
        int high = size - 1;
        while (low <= high) {
            final int mid = low + high >>> 1;
            int midVal;
            try {
                midVal = hashes[mid];
            } catch (ArrayIndexOutOfBoundsException unused) {
                throw new ConcurrentModificationException();
            }
            if (midVal < hash) {
                low = mid + 1;
            } else {
                if (midVal <= hash) {
                    return mid;
                }
                high = mid - 1;
            }
        }
        return ~low;
    }

    public final int indexOfKeyHashed(final Object key, final int hash) {
        final int size = this.size;
        if (size == 0) {
            return -1;
        }
        final int index = binarySearch(this.hashes, size, hash);
        // A search miss, or an equal key at the first hit, settles the result at once.
        if (index < 0 || key.equals(this.table[index << 1])) {
            return index;
        }
        int i;
        // Scan forward through the run of equal hashes; i ends just past that run.
        for (i = index + 1; i < size && this.hashes[i] == hash; ++i) {
            if (key.equals(this.table[i << 1])) {
                return i;
            }
        }
        for (int j = index - 1; j >= 0 && this.hashes[j] == hash; --j) {
            if (key.equals(this.table[j << 1])) {
                return j;
            }
        }
        // Absent: insert after the run. Example: hashes {5, 5, 9}, hash 5 hits index 1, forward
        // stops at i = 2, backward checks 0, result ~2.
        return ~i;
    }

    public final int indexOfKey(final Object key) {
        if (key == null) {
            // Null keys cannot call equals, so they take a separate search.
            return this.indexOfNull();
        }
        return this.indexOfKeyHashed(key, key.hashCode());
    }

    /**
     * Same search as indexOfKeyHashed, among hash-0 entries, matching a null key slot by identity
     * instead of equals.
     */
    public final int indexOfNull() {
        int size = this.size;
        if (size == 0) {
            return -1;
        }
        final int index = binarySearch(this.hashes, size, 0);
        if (index < 0 || this.table[index << 1] == null) {
            return index;
        }
        int index2;
        for (index2 = index + 1; index2 < size && this.hashes[index2] == 0; ++index2) {
            if (this.table[index2 << 1] == null) {
                return index2;
            }
        }
        int i = index - 1;
        while (i >= 0 && this.hashes[i] == 0) {
            if (this.table[i << 1] == null) {
                return i;
            }
            --i;
        }
        return ~index2;
    }

    /**
     * Scans only value slots (odd table indexes) in order, returning the entry of the first match
     * or -1; a null value matches only a null slot.
     */
    public final int indexOfValue(final Object value) {
        final int n = this.size << 1;
        final Object[] table = this.table;
        int i = 1;
        if (value == null) {
            while (i < n) {
                if (table[i] == null) {
                    // Slot 2k+1 maps back to entry k.
                    return i >> 1;
                }
                i += 2;
            }
        } else {
            while (i < n) {
                if (value.equals(table[i])) {
                    return i >> 1;
                }
                i += 2;
            }
        }
        return -1;
    }

    /**
     * Removes entry index, which must be below size, and returns its value. The last entry hands
     * both arrays to recycleArrays; otherwise later entries shift down one.
     */
    public final Object removeAt(int index) {
        final int n = index << 1;
        final Object[] table = this.table;
        final Object value = table[n + 1];
        final int mSize = this.size;
        final int[] hashes = this.hashes;
        int i;
        // Removing the only entry drops back to the shared empty arrays, with new size 0.
        if (mSize <= 1) {
            recycleArrays(hashes, table, this.size);
            this.hashes = WebViewProviderLoader.EMPTY_INTS;
            this.table = WebViewProviderLoader.EMPTY_OBJECTS;
            i = 0;
        } else {
            final int i2 = mSize - 1;
            // Shrink when capacity is over 8 and under a third is used: capacity 18 with 5 entries
            // gives 8; capacity 40 with 12 entries gives 12 + 6 = 18.
            if (hashes.length > 8 && mSize < hashes.length / 3) {
                int n2 = 8;
                if (mSize > 8) {
                    n2 = mSize + (mSize >> 1);
                }
                this.allocArrays(n2);
                if (mSize != this.size) {
                    throw new ConcurrentModificationException();
                }
                if (index > 0) {
                    System.arraycopy(hashes, 0, this.hashes, 0, index);
                    System.arraycopy(table, 0, this.table, 0, n);
                }
                i = i2;
                if (index < i2) {
                    System.arraycopy(hashes, index + 1, this.hashes, index, i2 - index);
                    System.arraycopy(table, n + 2, this.table, n, i2 - index << 1);
                    i = i2;
                }
            } else {
                i = i2;
                if (index < i2) {
                    System.arraycopy(hashes, index + 1, hashes, index, i2 - index);
                    System.arraycopy(table, n + 2, table, n, i2 - index << 1);
                    i = i2;
                }
                // Null the old last pair: after a shift it is a duplicate, and when index was last
                // it is the removed entry.
                table[i << 1] = null;
                table[(i << 1) + 1] = null;
            }
        }
        if (mSize != this.size) {
            throw new ConcurrentModificationException();
        }
        // i is mSize - 1, or 0 when the map emptied.
        this.size = i;
        return value;
    }

    /**
     * Installs the empty arrays and size 0 before recycling, so the map never points at arrays
     * already in the pool.
     */
    public final void clear() {
        if (this.size > 0) {
            final int[] hashes = this.hashes;
            final Object[] table = this.table;
            final int size = this.size;
            this.hashes = WebViewProviderLoader.EMPTY_INTS;
            this.table = WebViewProviderLoader.EMPTY_OBJECTS;
            this.size = 0;
            recycleArrays(hashes, table, size);
        }
        if (this.size > 0) {
            throw new ConcurrentModificationException();
        }
    }

    public final boolean containsKey(final Object o) {
        return this.indexOfKey(o) >= 0;
    }

    public final boolean containsValue(final Object o) {
        return this.indexOfValue(o) >= 0;
    }

    /**
     * Caches this view in the views object's keySet field, built with mode 0, so repeated calls
     * return one set.
     */
    public final Set entrySet() {
        MapCollections mapCollections = this.views;
        if (mapCollections == null) {
            mapCollections = new MapCollections(this);
            this.views = mapCollections;
        }
        MapViewSet mEntrySet = mapCollections.keySet;
        if (mEntrySet == null) {
            mEntrySet = new MapViewSet(mapCollections, (byte) 0);
            mapCollections.keySet = mEntrySet;
        }
        return mEntrySet;
    }

    /**
     * True when o is a Map of equal size and each key here maps to an equal value there. A null
     * value also needs containsKey, so an absent key differs from a null mapping. A
     * NullPointerException or ClassCastException from a lookup means unequal.
     */
    public final boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o instanceof HashIndexMap) {
            final HashIndexMap hashIndexMap = (HashIndexMap) o;
            if (this.size == hashIndexMap.size) {
                int i = 0;
                try {
                    while (i < this.size) {
                        final int n = i << 1;
                        final Object value = this.table[n];
                        final Object value2 = this.table[n + 1];
                        final Object value3 = hashIndexMap.get(value);
                        if (value2 == null) {
                            if (value3 != null || !hashIndexMap.containsKey(value)) {
                                return false;
                            }
                        } else if (!value2.equals(value3)) {
                            return false;
                        }
                        ++i;
                    }
                    return true;
                } catch (NullPointerException | ClassCastException ex) {
                    return false;
                }
            }
        } else if (o instanceof Map) {
            final Map map = (Map) o;
            if (this.size == map.size()) {
                int j = 0;
                try {
                    while (j < this.size) {
                        final int n2 = j << 1;
                        final Object value4 = this.table[n2];
                        final Object value5 = this.table[n2 + 1];
                        final Object value6 = map.get(value4);
                        if (value5 == null) {
                            if (value6 != null || !map.containsKey(value4)) {
                                return false;
                            }
                        } else if (!value5.equals(value6)) {
                            return false;
                        }
                        ++j;
                    }
                    return true;
                } catch (NullPointerException | ClassCastException ex2) {
                    return false;
                }
            }
        }
        return false;
    }

    public final Object get(final Object o) {
        final int index = this.indexOfKey(o);
        if (index >= 0) {
            return this.table[(index << 1) + 1];
        }
        return null;
    }

    /**
     * Sums key hash XOR value hash over entries, as Map.hashCode requires, reusing stored key
     * hashes; null values add 0 on their side.
     */
    public final int hashCode() {
        final int[] hashes = this.hashes;
        final Object[] table = this.table;
        final int mSize = this.size;
        int i = 1;
        int n = 0;
        int n2 = 0;
        while (i < mSize << 1) {
            final Object value = table[i];
            n2 += hashes[n] ^ ((value == null) ? 0 : value.hashCode());
            ++i;
            ++i;
            ++n;
        }
        return n2;
    }

    public final boolean isEmpty() {
        return this.size <= 0;
    }

    /**
     * Caches this view in the views object's valueSet field, built with mode 1.
     */
    public final Set keySet() {
        MapCollections mapCollections = this.views;
        if (mapCollections == null) {
            mapCollections = new MapCollections(this);
            this.views = mapCollections;
        }
        MapViewSet mEntrySet = mapCollections.valueSet;
        if (mEntrySet == null) {
            mEntrySet = new MapViewSet(mapCollections, (byte) 1);
            mapCollections.valueSet = mEntrySet;
        }
        return mEntrySet;
    }

    /**
     * Replaces and returns the old value when the key exists; otherwise inserts at the searched
     * position, growing first when full, and returns null.
     */
    public final Object put(final Object key, final Object value) {
        final int size = this.size;
        int hash;
        int index;
        if (key == null) {
            index = this.indexOfNull();
            hash = 0;
        } else {
            hash = key.hashCode();
            index = this.indexOfKeyHashed(key, hash);
        }
        if (index >= 0) {
            final Object[] table = this.table;
            final int n3 = (index << 1) + 1;
            final Object o = table[n3];
            table[n3] = value;
            return o;
        }
        index = ~index;
        final int[] hashes = this.hashes;
        if (size >= hashes.length) {
            // New capacity when full: 4 below 4 entries, 8 below 8, else size plus half, e.g. 8
            // becomes 12 and 12 becomes 18.
            int n4 = 4;
            if (size >= 8) {
                n4 = (size >> 1) + size;
            } else if (size >= 4) {
                n4 = 8;
            }
            final Object[] table2 = this.table;
            this.allocArrays(n4);
            if (size != this.size) {
                throw new ConcurrentModificationException();
            }
            // Copy old entries before recycleArrays, which pools only capacities 4 and 8.
            if (this.hashes.length > 0) {
                System.arraycopy(hashes, 0, this.hashes, 0, hashes.length);
                System.arraycopy(table2, 0, this.table, 0, table2.length);
            }
            recycleArrays(hashes, table2, size);
        }
        // Open a gap: later hashes move one place, later key/value pairs two slots.
        if (index < size) {
            final int[] hashes2 = this.hashes;
            System.arraycopy(hashes2, index, hashes2, index + 1, size - index);
            final Object[] table3 = this.table;
            System.arraycopy(table3, index << 1, table3, index + 1 << 1, this.size - index << 1);
        }
        final int size2 = this.size;
        if (size == size2) {
            final int[] hashes3 = this.hashes;
            // A changed size or a gap outside the arrays throws instead of writing.
            if (index < hashes3.length) {
                hashes3[index] = hash;
                final Object[] table4 = this.table;
                final int n5 = index << 1;
                table4[n5] = key;
                table4[n5 + 1] = value;
                this.size = size2 + 1;
                return null;
            }
        }
        throw new ConcurrentModificationException();
    }

    /**
     * Grows once to size plus map.size(), then puts each entry, replacing existing keys in place.
     * Example: 3 entries at capacity 4 plus a 5-entry map allocate capacity 8.
     */
    public final void putAll(final Map map) {
        final int size = this.size;
        final int n = size + map.size();
        final int size2 = this.size;
        final int[] hashes = this.hashes;
        if (hashes.length < n) {
            final Object[] table = this.table;
            this.allocArrays(n);
            if (this.size > 0) {
                System.arraycopy(hashes, 0, this.hashes, 0, size2);
                System.arraycopy(table, 0, this.table, 0, size2 << 1);
            }
            recycleArrays(hashes, table, size2);
        }
        if (this.size != size2) {
            throw new ConcurrentModificationException();
        }
        final Iterator iterator = map.entrySet().iterator();
        while (iterator.hasNext()) {
            final Map.Entry entry = (Map.Entry) iterator.next();
            this.put(entry.getKey(), entry.getValue());
        }
    }

    public final Object remove(final Object o) {
        final int index = this.indexOfKey(o);
        Object removeAt;
        if (index >= 0) {
            removeAt = this.removeAt(index);
        } else {
            removeAt = null;
        }
        return removeAt;
    }

    public final int size() {
        return this.size;
    }

    /**
     * Builds {k=v, ...} in stored hash order, printing "(this Map)" for the map itself so a
     * self-containing map does not recurse forever; the builder reserves 28 characters per entry.
     */
    public final String toString() {
        if (this.isEmpty()) {
            return "{}";
        }
        final StringBuilder sb = new StringBuilder(this.size * 28);
        sb.append('{');
        for (int i = 0; i < this.size; ++i) {
            if (i > 0) {
                sb.append(", ");
            }
            final Object value = this.table[i << 1];
            Object s;
            if (value != this) {
                s = value;
            } else {
                s = "(this Map)";
            }
            sb.append(s);
            sb.append('=');
            final Object value2 = this.table[(i << 1) + 1];
            Object s2;
            if (value2 != this) {
                s2 = value2;
            } else {
                s2 = "(this Map)";
            }
            sb.append(s2);
        }
        sb.append('}');
        return sb.toString();
    }

    /**
     * Caches one values collection in views on first call.
     */
    public final Collection values() {
        MapCollections mapCollections = this.views;
        if (mapCollections == null) {
            mapCollections = new MapCollections(this);
            this.views = mapCollections;
        }
        ValuesCollection mValuesCollection = mapCollections.valuesCollection;
        if (mValuesCollection == null) {
            mValuesCollection = new ValuesCollection(mapCollections);
            mapCollections.valuesCollection = mValuesCollection;
        }
        return mValuesCollection;
    }
}
