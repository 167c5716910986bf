package unnamed;

/**
 * One user script. It is never changed in place: toggling stores a new instance.
 */
public final class UserScript {
    public final String id;
    public final String name;
    public final String source;
    public final boolean enabled;

    public UserScript(String id, String name, String source, boolean enabled) {
        this.id = id;
        this.name = name;
        this.source = source;
        this.enabled = enabled;
    }
}
