package unnamed;

/**
 * Base of ParcelWriter: the three maps shared with nested writers, and the field operations.
 */
public abstract class ParcelEncoderBase {
    public final HashIndexMap keys;
    public final HashIndexMap values;
    public final HashIndexMap entries;

    public ParcelEncoderBase(HashIndexMap keys, HashIndexMap values, HashIndexMap entries) {
        this.keys = keys;
        this.values = values;
        this.entries = entries;
    }

    public abstract ParcelEncoderBase nested();

    public abstract boolean seekField(int key);

    public abstract void beginField(int key);
}
