package unnamed;

/**
 * One stored line, as LineStore saves it: its generated id, display name, share link and the id of
 * the subscription it came from (empty for a line of the user's own).
 */
public final class Line {
    public String id;
    public String name;
    public String link;
    public String sub;
}
