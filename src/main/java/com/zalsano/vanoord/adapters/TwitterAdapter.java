/*
 * Lists tweets from an in-memory list, showing each tweet's picture, author and date line, and
 * HTML message with web links. The constructor reads six colors for one screen part from the
 * database. Two of those colors style the message text, and the other four go to a TwitterUtils
 * used to format the info line. Each row's retweet button carries the tweet's status id and opens
 * ShareActivity set up for a retweet.
 */
package com.zalsano.vanoord.adapters;

import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalsano.vanoord.R;
import com.zalsano.vanoord.activities.BaseActivity;
import com.zalsano.vanoord.activities.ShareActivity;
import com.zalsano.vanoord.db.SQLiteDataHelper;
import com.zalsano.vanoord.models.mainmodels.ImageModel;
import com.zalsano.vanoord.sharing.ObjectToShare;
import com.zalsano.vanoord.sharing.TwitterModel;
import com.zalsano.vanoord.utils.TwitterUtils;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * Responsible for showing Twitter feed via ListView. Takes a list of tweets in constructor.
 */
public class TwitterAdapter extends BaseAdapter {

    /**
     * One ImageLoader instance is shared by all adapters of this class.
     */
    private static ImageLoader imageLoader = ImageLoader.getInstance();
    private TwitterUtils tUtils;
    private Context context;
    private List<com.zalsano.vanoord.models.mainmodels.TwitterModel> tweets;
    private int contentColor;
    private int linkColor;

    public TwitterAdapter(List<com.zalsano.vanoord.models.mainmodels.TwitterModel> tweets, Context context) {
        this.tweets = tweets;
        this.context = context;
        // Every color lookup below uses this one screen part id.
        final String screenPartId = String.valueOf(107);
        // get colors for widgets
        int dateColor;
        int usernameColor;
        int dividerColor;
        int secondaryColor;

        //initialize dao
        SQLiteDataHelper dataHelper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
        try {
            //get colors from db
            contentColor = dataHelper.getPreparedQueries().getLooknFeelColor(screenPartId, 4);
            linkColor = dataHelper.getPreparedQueries().getLooknFeelColor(screenPartId, 6);
            dateColor = dataHelper.getPreparedQueries().getLooknFeelColor(screenPartId, 7);
            usernameColor = dataHelper.getPreparedQueries().getLooknFeelColor(screenPartId, 8);
            dividerColor = dataHelper.getPreparedQueries().getLooknFeelColor(screenPartId, 9);
            secondaryColor = dataHelper.getPreparedQueries().getLooknFeelColor(screenPartId, 3);
        } finally {
            if (dataHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
        // Date, username, divider and secondary colors are used when tweet info is prepared for a
        // row.
        tUtils = new TwitterUtils(context, usernameColor, dateColor, dividerColor, secondaryColor);
    }

    @Override
    public int getCount() {
        return tweets.size();
    }

    @Override
    public Object getItem(int position) {
        return tweets.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is simply the position, so ids shift when the list changes.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // A row is inflated and its holder built only when no recycled view is offered. Text and
        // link colors are set once here, since they are the same for every tweet.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(R.layout.twitter_list_row, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.picture = (ImageView) convertView.findViewById(R.id.picture);
            viewHolder.reTweet = (ImageView) convertView.findViewById(R.id.re_tweet);
            viewHolder.text = (TextView) convertView.findViewById(R.id.message);
            viewHolder.text.setLinkTextColor(linkColor);
            viewHolder.text.setTextColor(contentColor);
            viewHolder.info = (TextView) convertView.findViewById(R.id.info);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // Rows are filled from the tweet at this position. The picture is cleared first so a
        // recycled row does not show the previous tweet's image while the new one loads. An empty
        // picture URL falls back to a bundled drawable.
        final com.zalsano.vanoord.models.mainmodels.TwitterModel tweet = tweets.get(position);
        //erase previous picture
        viewHolder.picture.setImageBitmap(null);
        //set retweet listener
        viewHolder.reTweet.setOnClickListener(onClickListener);
        //set status id to re-tweet
        viewHolder.reTweet.setTag(tweet.getStatusId());
        //display picture
        imageLoader.displayImage(!TextUtils.isEmpty(tweet.getPictureUrl()) ? tweet.getPictureUrl() : "drawable://" + R.drawable.twitter_default_img, viewHolder.picture);
        //set user info
        viewHolder.info.setText(tweet.getPreparedTweetInfo(tUtils));
        //display message
        viewHolder.text.setText(Html.fromHtml(tweet.getPreparedMessage()));
        // Html.fromHtml is applied first, and then Linkify turns any plain web addresses left in
        // the text into clickable links.
        Linkify.addLinks(viewHolder.text, Linkify.WEB_URLS);
        return convertView;
    }


    /**
     * For each item in listView save data from ui elements into the holder.
     */
    public class ViewHolder {
        public ImageView picture;
        public TextView info;
        public TextView text;
        public ImageView reTweet;
    }

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            //start share activity
            ObjectToShare objectToShare = new ObjectToShare(null, null, null, null, new ImageModel());
            objectToShare.setTwitterAction(TwitterModel.TwitterAction.RETWEET);
            // The tag set in getView becomes the status id string. The context is cast to
            // BaseActivity to start ShareActivity for a result with request code 0, so this
            // adapter needs a BaseActivity context.
            objectToShare.setTwitterStatusId(String.valueOf(v.getTag()));
            ((BaseActivity) context).startActivityForResult(new Intent(context, ShareActivity.class).putExtra("message_object", objectToShare).putExtra("reTweet", true), 0);
        }
    };

}
