/*
 * Holds one tweet for the Twitter list in immutable fields set by the constructor and turns them
 * into display text: the handle with an "@" prefix, the body as HTML, and a header line that
 * TwitterUtils builds from the tweet and its age.
 */
package com.zalsano.vanoord.models.mainmodels;

import android.text.TextUtils;

import com.zalsano.vanoord.utils.TwitterUtils;

import java.util.Date;

/**
 * A tweet as the Twitter list shows it (not stored).
 */
public class TwitterModel {

    private final String statusId;
    private final String username;
    private final String screenName;
    private final String pictureUrl;
    private final String message;
    private final Date createdAt;

    public TwitterModel(String statusId, String username, String screenName, String pictureUrl, String message, Date createdAt) {
        this.statusId = statusId;
        this.username = username;
        this.screenName = screenName;
        this.pictureUrl = pictureUrl;
        this.message = message;
        this.createdAt = createdAt;
    }

    /** Id of the tweet, for a retweet. */
    public String getStatusId() {
        return statusId;
    }

    public String getUsername() {
        return username;
    }

    public String getAtUsername() {
        // Plain concatenation, so a null screenName gives "@null".
        return "@" + screenName;
    }

    public String getPictureUrl() {
        return pictureUrl;
    }

    /**
     * The text as HTML: markup characters escaped, line breaks kept.
     */
    public String getPreparedMessage() {
        // Escaping comes first so the inserted <br/> tags stay markup; "a<b\nc" becomes
        // "a&lt;b<br/>c". A null message gives an empty string.
        return message == null ? "" : TextUtils.htmlEncode(message).replace("\n", "<br/>");
    }

    /**
     * The header line: name, age of the tweet and account.
     */
    public CharSequence getPreparedTweetInfo(TwitterUtils twitterUtils) {
        // The given TwitterUtils computes the age from createdAt, then gets it back together with
        // this tweet to build the line.
        return twitterUtils.makeTweetInfo(this, twitterUtils.getTweetAge(createdAt));
    }
}
