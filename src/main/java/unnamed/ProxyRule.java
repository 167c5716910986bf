package unnamed;

/**
 * One proxy override rule: the proxy URL that the WebView sends its traffic to.
 */
public final class ProxyRule {
    /**
     * Stored as given, with no check for null or empty.
     */
    public final String url;

    public ProxyRule(String url) {
        this.url = url;
    }
}
