/*
 * Reads and writes key-tagged fields in a Parcel, where each field starts with an int size
 * covering the header and payload, followed by an int key. seekField walks these headers forward
 * from position toward end. beginField writes a header with a zero size and patches the previous
 * field's size once the next field begins. Child cursors from nested share the parcel and the
 * parent's three maps.
 */
package unnamed;

import android.os.Parcel;
import android.util.SparseIntArray;

public final class ParcelWriter extends ParcelEncoderBase {

    public final Parcel parcel;

    public final int start;

    public final int end;

    public final String prefix;

    public int position;

    public int currentKey = -1;

    public int currentField = -1;

    public final SparseIntArray offsets = new SparseIntArray();

    public ParcelWriter(Parcel parcel) {
        this(parcel, parcel.dataPosition(), parcel.dataSize(), "", new HashIndexMap(), new HashIndexMap(), new HashIndexMap());
    }

    public ParcelWriter(Parcel parcel, int start, int end, String prefix, HashIndexMap fieldSchema, HashIndexMap keyOrder, HashIndexMap keyTypes) {
        super(fieldSchema, keyOrder, keyTypes);
        this.parcel = parcel;
        this.start = start;
        this.end = end;
        this.position = start;
        this.prefix = prefix;
    }

    @Override
    public final ParcelWriter nested() {
        Parcel parcel = this.parcel;
        int start = parcel.dataPosition();
        // A child is bounded by the parent's current position once the parent has scanned ahead;
        // otherwise it inherits the parent's end.
        int end = this.position == this.start ? this.end : this.position;
        return new ParcelWriter(parcel, start, end, this.prefix + "  ", this.keys, this.values, this.entries);
    }

    @Override
    public final boolean seekField(int key) {
        while (this.position < this.end) {
            if (this.currentField == key) {
                return true;
            }
            // Keys compare as decimal strings, so fields are expected in that order: current 12
            // against key 9 compares "12" with "9", which is less, so scanning goes on.
            if (String.valueOf(this.currentField).compareTo(String.valueOf(key)) > 0) {
                break;
            }

            int position = this.position;
            Parcel parcel = this.parcel;
            parcel.setDataPosition(position);
            int size = parcel.readInt();
            this.currentField = parcel.readInt();
            this.position += size;
        }

        return this.currentField == key;
    }

    @Override
    public final void beginField(int key) {
        int previousKey = this.currentKey;
        SparseIntArray offsets = this.offsets;
        Parcel parcel = this.parcel;
        if (previousKey >= 0) {
            // The size patched in is the distance from the previous field's size slot to the write
            // position, e.g. a header at 100 with the position now at 132 gives 32.
            int fieldStart = offsets.get(previousKey);
            int fieldEnd = parcel.dataPosition();
            parcel.setDataPosition(fieldStart);
            parcel.writeInt(fieldEnd - fieldStart);
            parcel.setDataPosition(fieldEnd);
        }

        this.currentKey = key;
        offsets.put(key, parcel.dataPosition());
        parcel.writeInt(0);
        parcel.writeInt(key);
    }
}
