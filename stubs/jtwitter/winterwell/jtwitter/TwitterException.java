// Stand-in for JTwitter (winterwell.jtwitter, not on any registry): TwitterException.
// Written from the app's caller (sharing/TwitterModel).
package winterwell.jtwitter;

/**
 * A refused or failed Twitter call (unchecked).
 */
public class TwitterException extends RuntimeException {

    public TwitterException(String message) {
        super(message);
    }
}
