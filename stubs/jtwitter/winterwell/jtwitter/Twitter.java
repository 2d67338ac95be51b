// Stand-in for JTwitter (winterwell.jtwitter, not on any registry): Twitter.
// Written from the app's caller (sharing/TwitterModel).
package winterwell.jtwitter;

import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

/**
 * A Twitter client acting for the account its {@link IHttpClient} logged in. No Twitter server
 * is reached: what it posts is kept in one timeline for the process (read it with
 * {@link #getPosted()}), and every call is refused without an access token.
 */
public class Twitter {

    /** The connection a client signs its calls with. */
    public interface IHttpClient {
        /** Whether there is an access token to sign calls with. */
        boolean canAuthenticate();
    }

    private static final List<Status> TIMELINE = new ArrayList<>();
    /**
     * Ids here count up from 1 in each process, unlike JTwitter, whose status ids are assigned by
     * Twitter's servers.
     */
    private static long lastId;

    private final String name;
    private final IHttpClient client;

    /**
     * @param name the account's screen name, or null to take it from the client's login
     */
    public Twitter(String name, IHttpClient client) {
        this.name = name;
        this.client = client;
    }

    public String getScreenName() {
        checkAuthenticated();
        if (name != null) {
            return name;
        }
        return client instanceof OAuthSignpostClient ? ((OAuthSignpostClient) client).getScreenName() : null;
    }

    public Status updateStatus(String text) {
        checkAuthenticated();
        if (text == null || text.trim().isEmpty()) {
            throw new TwitterException("Empty status");
        }
        return post(text, null, null, null);
    }

    /**
     * @throws TwitterException when no status has that id
     */
    public Status getStatus(Number id) {
        checkAuthenticated();
        BigInteger wanted = new BigInteger(id.toString());
        // Only statuses posted in this process are found here, unlike JTwitter, which fetches the
        // status from Twitter.
        synchronized (TIMELINE) {
            for (Status status : TIMELINE) {
                if (status.getId().equals(wanted)) {
                    return status;
                }
            }
        }
        throw new TwitterException("No status " + id);
    }

    public Status retweet(Status tweet) {
        checkAuthenticated();
        return post("RT @" + tweet.getScreenName() + ": " + tweet.getText(), null, null, tweet);
    }

    /**
     * @throws TwitterException when the media file can't be read
     */
    public Status updateStatusWithMedia(String text, BigInteger inReplyToStatusId, File media) {
        checkAuthenticated();
        if (media == null || !media.isFile() || !media.canRead()) {
            throw new TwitterException("Can't read media " + media);
        }
        return post(text, inReplyToStatusId, media, null);
    }

    /**
     * Everything posted so far, oldest first (not part of the real API).
     */
    public static List<Status> getPosted() {
        synchronized (TIMELINE) {
            return new ArrayList<>(TIMELINE);
        }
    }

    private Status post(String text, BigInteger inReplyTo, File media, Status retweeted) {
        synchronized (TIMELINE) {
            Status status = new Status(BigInteger.valueOf(++lastId), getScreenName(), text, inReplyTo, media, retweeted);
            TIMELINE.add(status);
            return status;
        }
    }

    private void checkAuthenticated() {
        if (client == null || !client.canAuthenticate()) {
            throw new TwitterException("No access token");
        }
    }
}
