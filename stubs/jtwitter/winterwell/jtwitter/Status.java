// Stand-in for JTwitter (winterwell.jtwitter, not on any registry): Status.
// Written from the app's caller (sharing/TwitterModel).
package winterwell.jtwitter;

import java.io.File;
import java.math.BigInteger;

/**
 * A posted tweet.
 */
public final class Status {

    private final BigInteger id;
    private final String screenName;
    private final String text;
    private final BigInteger inReplyToStatusId;
    private final File media;
    private final Status retweeted;

    Status(BigInteger id, String screenName, String text, BigInteger inReplyToStatusId, File media, Status retweeted) {
        this.id = id;
        this.screenName = screenName;
        this.text = text;
        this.inReplyToStatusId = inReplyToStatusId;
        this.media = media;
        this.retweeted = retweeted;
    }

    public BigInteger getId() {
        return id;
    }

    /** The screen name of the account that posted it. */
    public String getScreenName() {
        return screenName;
    }

    public String getText() {
        return text;
    }

    public BigInteger getInReplyToStatusId() {
        return inReplyToStatusId;
    }

    /** The attached image, or null. */
    public File getMedia() {
        return media;
    }

    /** The status this one retweets, or null. */
    public Status getRetweeted() {
        return retweeted;
    }

    @Override
    public String toString() {
        return "@" + screenName + ": " + text;
    }
}
