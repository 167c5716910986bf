/*
 * Mutable record of a subscription with its title, URL, update time and line count.
 */
package unnamed;

public final class Subscription {
   public String key;
   public String title;
   public String url;
   public long updatedAt;
   public int lineCount;
}
