package unnamed;

public final class SubscriptionLink {
    /**
     * Stored as given, with no check for null or empty.
     */
    public final String link;

    public SubscriptionLink(String link) {
        this.link = link;
    }
}
