/*
 * Shares an ObjectToShare, read from the launching intent's "message_object" extra, by email,
 * Twitter, LinkedIn, Facebook or WhatsApp. onCreate sends email straight away for a quick share,
 * goes straight to Twitter for a retweet, or otherwise opens a ShareDialog whose select callbacks
 * route into one method per network. When an image is shared, the chosen network is stored in the
 * social field: email, Twitter and WhatsApp first run PrepareImageToShareTask, whose listener
 * hands the resulting Uri to shareImage, while Facebook and LinkedIn call shareImage with null and
 * use an image URL built from ApiUrls. TwitterModel gets the shared WebView, Handler and this
 * activity, and results come back through setResponseCode, showWebView and hideWebView. Each
 * method that opens a SQLiteDataHelper releases it in a finally block.
 */
package com.zalsano.vanoord.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.zalsano.vanoord.R;
import com.zalsano.vanoord.db.SQLiteDataHelper;
import com.zalsano.vanoord.network.Network;
import com.zalsano.vanoord.sharing.FacebookModel;
import com.zalsano.vanoord.sharing.LinkedInLoginActivity;
import com.zalsano.vanoord.sharing.ObjectToShare;
import com.zalsano.vanoord.sharing.ShareCallbackInterface;
import com.zalsano.vanoord.sharing.ShareModel;
import com.zalsano.vanoord.sharing.TwitterModel;
import com.zalsano.vanoord.tasks.PrepareImageToShareTask;
import com.zalsano.vanoord.utils.ApiUrls;
import com.zalsano.vanoord.utils.ConfigUnits;
import com.zalsano.vanoord.utils.ViewUtils;
import com.zalsano.vanoord.widgets.dialogs.CancelableSnackBar;
import com.zalsano.vanoord.widgets.dialogs.ShareDialog;
import com.facebook.FacebookSdk;
import com.facebook.share.model.ShareLinkContent;

import java.util.ArrayList;

public class ShareActivity extends BaseActivity implements ShareCallbackInterface,ShareDialog.SelectListener {

    /**
     * Only the presence of these extras matters: ARG_SHARE_EVENT picks the event email layout, and
     * ARG_SHARE_IMAGE turns on image sharing whatever its value.
     */
    public static final String ARG_SHARE_EVENT = "share_event";
    public static final String ARG_SHARE_IMAGE = "share_image";

    /**
     * The MODE extra is compared with SHARE_SPONSOR and SHARE_NOVELTY; when it is absent, the
     * default -1 matches neither.
     */
    public static final String MODE = "mode";
    public static final String QUICK_SHARE = "quickshare";
    public static final int SHARE_SPONSOR = 101;
    public static final int SHARE_NOVELTY = 102;

    public static final String WHATS_APP_PACKAGE = "com.whatsapp";

    private WebView webView;
    private Handler handler;
    private ObjectToShare data;
    /**
     * Request code for both email intents; onActivityResult finishes the activity only when this
     * code comes back.
     */
    private final int SHARE_EMAIL = 100;
    private PrepareImageToShareTask prepareImageToShare;
    /**
     * Set just before the image is prepared or shareImage is called, and read by the switch in
     * shareImage, so it must be assigned before either runs.
     */
    private Social social;

    public static final String RE_TWEET = "reTweet";

    public static final String TWITTER_MODE = "twitter_mode";

    private boolean shareImage;

    private enum Social {
        FACEBOOK,
        LINKED_IN,
        TWITTER,
        EMAIL,
        WHATS_APP
    }

    /**
     * Runs when PrepareImageToShareTask is done and passes its Uri on, which makes shareImage
     * depend on social having been set before the task started.
     */
    private PrepareImageToShareTask.PrepareListener prepareImageToShareListener = new PrepareImageToShareTask.PrepareListener() {
        @Override
        public void processFinish(Uri uri) {
            shareImage(uri);
        }
    };

    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // getExtras() must not be null, because every share path reads this object.
        data = (ObjectToShare) getIntent().getExtras().getSerializable("message_object");

        shareImage = getIntent().hasExtra(ARG_SHARE_IMAGE);

        // A quick share runs only the email path and finishes before the WebView and Handler are
        // created, so those fields stay null on this path.
        if (getIntent().hasExtra(QUICK_SHARE)) {
            email();
            finish();
            return;
        }

        handler = new Handler();

        webView = new WebView(this);

        // The WebView runs JavaScript but keeps no cache, passwords or form data between uses.
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setSavePassword(false);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setAppCacheEnabled(false);
        settings.setSaveFormData(false);
        // Request focus on touch so that inputs inside the web view can bring up the keyboard
        webView.requestFocus(View.FOCUS_DOWN);
        webView.setOnTouchListener(new View.OnTouchListener()
        {

            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                // Returning false means the WebView still handles every touch itself; the listener
                // only adds the focus request.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_UP:
                        if (!v.hasFocus()) {
                            v.requestFocus();
                        }
                        break;
                }
                return false;
            }
        });

        // A retweet skips the dialog and starts the Twitter flow at once.
        if (getIntent().hasExtra(RE_TWEET)) {

            twitter();

        } else {
            // Image shares pick a narrower mode: SHOW_FACEBOOK_AND_WHATS_APP when the WhatsApp
            // package is installed, SHOW_FACEBOOK when it is not, and DEFAULT when no image is
            // shared.
            ShareDialog.Mode mode = ShareDialog.Mode.DEFAULT;

            if (shareImage) {
                if (ViewUtils.isPackageInstalled(WHATS_APP_PACKAGE,this)) {
                    mode = ShareDialog.Mode.SHOW_FACEBOOK_AND_WHATS_APP;
                } else {
                    mode = ShareDialog.Mode.SHOW_FACEBOOK;
                }
            }

            // No reference is kept; the activity implements ShareDialog.SelectListener and
            // receives the user's choice through the select methods below.
            new ShareDialog(this, R.style.ShareDialog, mode);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // An updated or removed result is passed on for any request code, before the email check.
        if (isResultUpdated(data) || isResultRemoved(data)) {
            setResultUpdated();
        }
        // Only the email request closes the activity here; the LinkedIn login is started with
        // request code 0, which is ignored.
        if (requestCode == SHARE_EMAIL) {
            finish();
        }
    }

    private void email() {
        if (shareImage) {
            social = Social.EMAIL;
            startPrepareImageToShareTask();
        } else {
            String message = "";

            if (getIntent().hasExtra(ARG_SHARE_EVENT)){
                message = getEventEmailMessage();
            }else {
                //adding data besides the title to the message body
                message = getDefaultEmailMessage();
            }

            // Novelty mode sends plain text through ACTION_SEND, using only the full info and not
            // the HTML message built above. For example, full info "Text" with a PDF URL becomes
            // "Text", a newline, then the share_download_pdf string formatted with that URL.
            if (getIntent().getIntExtra(MODE, -1) == SHARE_NOVELTY) {

                String myMessage = data.getFullInfo();

                if (!TextUtils.isEmpty(data.getPdfUrl())) {
                    myMessage += "\n" +
                            getString(R.string.share_download_pdf, data.getPdfUrl());
                }

                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.setType("text/plain");
                emailIntent.putExtra(Intent.EXTRA_EMAIL, "");
                String subject = "";
                if (!TextUtils.isEmpty(data.getTitle())) {
                    subject = data.getTitle();
                }
                emailIntent.putExtra(Intent.EXTRA_SUBJECT,subject);
                emailIntent.putExtra(Intent.EXTRA_TEXT, myMessage);

                startActivityForResult(emailIntent, SHARE_EMAIL);

            } else {
                // Every other mode opens a mailto URI, so only mail apps can handle it.
                String subject = "";
                if (!TextUtils.isEmpty(data.getTitle())){
                    subject = data.getTitle();
                }
                // The HTML body is turned into plain text by Html.fromHtml and then encoded into
                // the URI, like the subject. For example "<p>A</p><p>B</p>" becomes
                // the paragraphs "A" and "B" separated by blank lines.
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO).setData(Uri.parse(String.format("mailto:%s?subject=%s &body=%s",
                        Uri.encode(""), // no "to" address
                        Uri.encode(subject), //add title as subject
                        Uri.encode(Html.fromHtml(message).toString()))));
                startActivityForResult(emailIntent,SHARE_EMAIL);
            }
        }
    }


    /**
     * Builds the HTML body in a fixed order: location, contact person, date, time, price, info
     * text, three websites, email, phone, address, PDF, LinkedIn, Twitter, Facebook. Each
     * non-empty field becomes one paragraph, and an empty object gives an empty string.
     */
    private String getDefaultEmailMessage() {
        StringBuilder sb = new StringBuilder();

        // "Where" header
        if (!TextUtils.isEmpty(data.getLocation())) {
            addDataToMessageWithDescription(sb,data.getLocation(),getString(R.string.mb_user_location));
        }

        // Contact person header
        if (!TextUtils.isEmpty(data.getContactPerson())) {
            addDataToMessageWithDescription(sb, data.getContactPerson(),getString(R.string.key_contact_person));
        }

        // Date
        if (!TextUtils.isEmpty(data.getDate())) {
            addDataToMessage(sb, data.getDate());
        }

        // Time
        if (!TextUtils.isEmpty(data.getTime())) {
            addDataToMessage(sb, data.getTime());
        }

        // Price
        if (!TextUtils.isEmpty(data.getPrice())) {
            addDataToMessageWithDescription(sb, data.getPrice(),getString(R.string.key_price));
        }

        // Full info wins; the brief info is used only in sponsor mode and only when the full info
        // is empty. The extra <br> adds one more line break after that paragraph.
        String fullInfo = data.getFullInfo();
        if (!TextUtils.isEmpty(fullInfo)) {
            sb.append("<p>");
            // "&" is stripped from this text before it goes into the mailto body.
            sb.append(fullInfo.replaceAll("&", ""));
            sb.append("</p>");
            sb.append("<br>");
        } else if (getIntent().getIntExtra(MODE, -1) == SHARE_SPONSOR && !TextUtils.isEmpty(data.getBriefInfo())) {
            sb.append("<p>");
            sb.append(data.getBriefInfo().replaceAll("&", ""));
            sb.append("</p>");
            sb.append("<br>");
        }
            // link url 1
            if(!TextUtils.isEmpty(data.getLinkUrl())) {
                addDataToMessageWithDescription(sb, data.getLinkUrl(), getString(R.string.key_website));
            }

            // link url 2
            if(!TextUtils.isEmpty(data.getWebSite2())) {
                addDataToMessageWithDescription(sb, data.getWebSite2(), getString(R.string.key_website));
            }

            // link url 3
            if(!TextUtils.isEmpty(data.getWebSite3())) {
                addDataToMessageWithDescription(sb, data.getWebSite3(), getString(R.string.key_website));
            }

        // Email
        if(!TextUtils.isEmpty(data.getEmail())) {
            addDataToMessageWithDescription(sb, data.getEmail(),getString(R.string.key_email));
        }

        // Phone
        if(!TextUtils.isEmpty(data.getPhone())) {
            addDataToMessageWithDescription(sb, data.getPhone(),getString(R.string.key_phone));
        }

        // Address
        if (!TextUtils.isEmpty(data.getAddress())) {
            addDataToMessageWithDescription(sb, data.getAddress(),getString(R.string.key_address));
        }


        // Pdf url
        if(!TextUtils.isEmpty(data.getPdfUrl())) {
            addDataToMessage(sb, data.getPdfUrl());
        }

        // LinkedIn
        if(!TextUtils.isEmpty(data.getLinkedId())) {
            addDataToMessageWithDescription(sb, data.getLinkedId(),getString(R.string.key_linkedin));
        }

        // Twitter
        if(!TextUtils.isEmpty(data.getTwitter())) {
            addDataToMessageWithDescription(sb, data.getTwitter(),getString(R.string.key_twitter));
        }

        // Facebook
        if(!TextUtils.isEmpty(data.getFacebook())) {
            addDataToMessageWithDescription(sb, data.getFacebook(),getString(R.string.key_facebook));
        }

        return sb.toString();
    }

    /**
     * Same shape as the default message, but the info text comes first, with no time field and
     * only the first website.
     */
    private String getEventEmailMessage(){
        StringBuilder sb = new StringBuilder();

        String fullInfo = data.getFullInfo();
        if (!TextUtils.isEmpty(fullInfo)) {
            addDataToMessage(sb,fullInfo.replaceAll("&", ""));
        }

        // "Where" header
        if (!TextUtils.isEmpty(data.getLocation())) {
            addDataToMessageWithDescription(sb,data.getLocation(),getString(R.string.mb_user_location));
        }

        // Contact person header
        if (!TextUtils.isEmpty(data.getContactPerson())) {
            addDataToMessageWithDescription(sb, data.getContactPerson(),getString(R.string.key_contact_person));
        }

        // Date
        if (!TextUtils.isEmpty(data.getDate())) {
            addDataToMessage(sb, data.getDate());
        }

        // Price
        if (!TextUtils.isEmpty(data.getPrice())) {
            addDataToMessageWithDescription(sb, data.getPrice(),getString(R.string.key_price));
        }

        // link url 1
        if(!TextUtils.isEmpty(data.getLinkUrl())) {
           addDataToMessageWithDescription(sb, data.getLinkUrl(), getString(R.string.key_website));
        }

        // Email
        if(!TextUtils.isEmpty(data.getEmail())) {
            addDataToMessageWithDescription(sb, data.getEmail(),getString(R.string.key_email));
        }

        // Phone
        if(!TextUtils.isEmpty(data.getPhone())) {
            addDataToMessageWithDescription(sb, data.getPhone(),getString(R.string.key_phone));
        }

        // Address
        if (!TextUtils.isEmpty(data.getAddress())) {
            addDataToMessageWithDescription(sb, data.getAddress(),getString(R.string.key_address));
        }


        // Pdf url
        if(!TextUtils.isEmpty(data.getPdfUrl())) {
            addDataToMessage(sb, data.getPdfUrl());
        }

        // LinkedIn
        if(!TextUtils.isEmpty(data.getLinkedId())) {
            addDataToMessageWithDescription(sb, data.getLinkedId(),getString(R.string.key_linkedin));
        }

        // Twitter
        if(!TextUtils.isEmpty(data.getTwitter())) {
            addDataToMessageWithDescription(sb, data.getTwitter(),getString(R.string.key_twitter));
        }

        // Facebook
        if(!TextUtils.isEmpty(data.getFacebook())) {
            addDataToMessageWithDescription(sb, data.getFacebook(),getString(R.string.key_facebook));
        }

        return sb.toString();
    }

    /**
     * The parameter named data hides the ObjectToShare field of the same name inside this method.
     * Empty or null text adds nothing.
     */
    private void addDataToMessage(StringBuilder sb, String data) {
        if (!TextUtils.isEmpty(data)) {
            sb.append("<p>");
            sb.append(data);
            sb.append("</p>");
        }
    }

    /**
     * Writes the label, a space, then the value, so a label "Label" and a value "5" become
     * "<p>Label 5</p>".
     */
    private void addDataToMessageWithDescription(StringBuilder sb, String data,String description) {
        if (!TextUtils.isEmpty(data)) {
            sb.append("<p>");
            sb.append(String.format("%s %s", description, data));
            sb.append("</p>");
        }
    }

    /**
     * When offline, shows the message and finishes two seconds later. When online, an image share
     * first prepares the image, and text goes straight to shareTwitter.
     */
    private void twitter() {

        if (Network.isNetworkAvailable(ShareActivity.this)) {

            if (shareImage) {
                social = Social.TWITTER;
                startPrepareImageToShareTask();

            } else {
                shareTwitter();
            }

        } else {
            makeToastInUI(R.string.network_unavailable);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            }, 2000);
        }
    }

    /**
     * The helper is released once post() returns or throws.
     */
    private void shareTwitter() {
        SQLiteDataHelper helper = getHelperInternal(ShareActivity.this);

        try {
            // TWITTER_MODE falls back to -1 when the intent lacks it.
            TwitterModel twitterModel = new TwitterModel(helper, data, webView, handler, this, getIntent().getIntExtra(TWITTER_MODE,-1));

            twitterModel.post();

        } finally {
            if (helper != null) {
                releaseHelperInternal();
            }
        }

    }

    /**
     * Same offline handling as twitter; for an image, social is set before shareImage reads it.
     */
    private void linkedin() {

        if (Network.isNetworkAvailable(ShareActivity.this)) {
            if (shareImage) {
                social = Social.LINKED_IN;
                // LinkedIn shares the image by its URL, so the image is not prepared
                shareImage(null);
            } else {
                shareLinkedIn();
            }
        } else {
            makeToastInUI(R.string.network_unavailable);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            }, 2000);
        }
    }

        /**
         * For an image share the message stays empty and only the image URL set by shareImage is
         * sent. Otherwise title "T", info "I" and a "hashTag" config value "#h" give "T: I #h".
         * onBackPressed runs right after the login activity is started, without waiting for its
         * result.
         */
        private void shareLinkedIn() {

            SQLiteDataHelper helper = getHelperInternal(ShareActivity.this);

            try {
                String message = "";
                if (data  != null && !shareImage) {
                    message = String.format("%s: %s", data.getTitle(), data.getFullInfo());
                    message += " " + ConfigUnits.getString(helper, "hashTag");
                }

                startActivityForResult(new Intent(ShareActivity.this, LinkedInLoginActivity.class)
                        .putExtra("message", message)
                        .putExtra("imageUrl", data.getImageUrl()
                        ), 0);

                onBackPressed();

            } finally {
                if (helper != null) {
                    releaseHelperInternal();
                }
            }

    }

    /**
     * Only image sharing does anything when online, which matches the dialog offering WhatsApp
     * only in an image mode.
     */
    private void whatsApp() {


        if (Network.isNetworkAvailable(ShareActivity.this)) {
            if (shareImage) {
                social = Social.WHATS_APP;
                startPrepareImageToShareTask();
            }
        } else {
            makeToastInUI(R.string.network_unavailable);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            }, 2000);
        }
    }

    /**
     * As with whatsApp, an online call only acts when an image is shared.
     */
    private void facebook() {

        if (Network.isNetworkAvailable(ShareActivity.this)) {
            if (shareImage) {
                social = Social.FACEBOOK;
                // Facebook shares the image by its URL, so the image is not prepared
                shareImage(null);
            }
        } else {
            makeToastInUI(R.string.network_unavailable);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            }, 2000);
        }
    }

    /**
     * Posts through FacebookModel with the same WebView, Handler and callback as Twitter,
     * releasing the helper when post() returns.
     */
    private void shareFaceBook() {

        SQLiteDataHelper helper = getHelperInternal(ShareActivity.this);
        try {
            FacebookModel facebookModel = new FacebookModel(helper, data, webView, handler, this);
            facebookModel.post();

        } finally {
            if (helper != null) {
                releaseHelperInternal();
            }
        }

    }

    /**
     * The resource is turned into text on the calling thread before the UI-thread overload is
     * used.
     */
    private void makeToastInUI(final int message) {
        makeToastInUI(getString(message));
    }

    /**
     * Posting through runOnUiThread lets this be called from any thread.
     */
    private void makeToastInUI(final String message) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // -1: short duration
                CancelableSnackBar.show(getView(),ShareActivity.this,message, -1).show();
            }
        });
    }

    /**
     * Every outcome, success included, finishes the activity after a snackbar; codes other than OK
     * and DUPLICATE show the generic error.
     */
    @Override
    public void setResponseCode(int response, String slug) {

        switch (response)
        {
            case ShareModel.SHARE_RESULT_OK: // posted
                makeToastInUI(R.string.share_message_posted);
                break;

            case ShareModel.SHARE_RESULT_DUPLICATE: // already posted
                makeToastInUI(R.string.share_message_error_dub);
                break;

            default:
                makeToastInUI(R.string.share_message_error);
        }

        // The two-second delay leaves the snackbar visible before the screen closes.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run()
            {
                finish();
            }
        }, 2000);
    }

    /**
     * Adds the WebView to fill the container. hideWebView does not remove it, so calling this a
     * second time would add a view that already has a parent, which ViewGroup rejects.
     */
    @Override
    public void showWebView() {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ViewGroup container = (ViewGroup) findViewById(R.id.top_content_container);
                container.addView(webView, new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
        });
    }

    /**
     * Hides the whole container, not just the WebView, and leaves the view attached.
     */
    @Override
    public void hideWebView() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ViewGroup container = (ViewGroup) findViewById(R.id.top_content_container);
                container.setVisibility(View.INVISIBLE);
            }
        });
    }
    /**
     * Callbacks from ShareDialog; each one starts the matching network flow.
     */
    @Override
    public void selectEmail() {
        email();
    }

    @Override
    public void selectTwitter() {
        twitter();
    }

    @Override
    public void selectLinkedIn() {
        linkedin();
    }

    @Override
    public void selectFacebook() {
        facebook();
    }

    @Override
    public void selectWhatsApp() {
        whatsApp();
    }

    /**
     * Cancelling the dialog closes the activity through the normal back handling.
     */
    @Override
    public void cancel() {
        onBackPressed();
    }

    /**
     * Each call makes a new task for the object's image id. The listener is set before execute so
     * that the result reaches shareImage.
     */
    private void startPrepareImageToShareTask() {
        prepareImageToShare = new PrepareImageToShareTask(this, data.getImageId());
        prepareImageToShare.result = prepareImageToShareListener;
        prepareImageToShare.execute();
    }

    /**
     * The Uri is null for Facebook and LinkedIn, which use the URL instead. The URL comes from the
     * IMAGE_PROVIDER_EX template with "{0}" replaced by the image id, so a template ending in
     * "{0}" and id 42 gives a URL ending in "42".
     */
    private void shareImage(Uri imageUri) {

        SQLiteDataHelper helper = getHelperInternal(this);
        try {
            data.setImageUri(imageUri);
            data.setImageUrl(ApiUrls.get(helper, ApiUrls.IMAGE_PROVIDER_EX).replace("{0}", String.valueOf(data.getImageId())));
            switch (social){

                case FACEBOOK:

                    // The activity is closed first. If the Facebook app is installed, it gets the
                    // URL as text; if starting it throws, or the app is missing, the Facebook SDK
                    // share dialog shows the URL as a link.
                    onBackPressed();
                    if (ViewUtils.isPackageInstalled("com.facebook.katana",this)) {
                        try {
                            Intent facebookIntent = new Intent(Intent.ACTION_SEND);
                            facebookIntent.setPackage("com.facebook.katana");
                            facebookIntent.setType("text/plain");
                            facebookIntent.putExtra(Intent.EXTRA_TEXT, data.getImageUrl());
                            startActivity(facebookIntent);
                        } catch (Exception e) {
                            FacebookSdk.sdkInitialize(this);
                            com.facebook.share.widget.ShareDialog shareDialog = new com.facebook.share.widget.ShareDialog(this);
                            ShareLinkContent content = new ShareLinkContent.Builder()
                                    .setContentUrl(Uri.parse(data.getImageUrl()))
                                    .build();

                            shareDialog.show(content);

                        }
                    }else {
                        FacebookSdk.sdkInitialize(this);
                        com.facebook.share.widget.ShareDialog shareDialog = new com.facebook.share.widget.ShareDialog(this);
                        ShareLinkContent content = new ShareLinkContent.Builder()
                                .setContentUrl(Uri.parse(data.getImageUrl()))
                                .build();

                        shareDialog.show(content);
                    }
                    break;

                case LINKED_IN:
                    shareLinkedIn();
                    break;

                case TWITTER:
                    // The action is set on the shared object so that TwitterModel posts the image
                    // and not plain text.
                    data.setTwitterAction(TwitterModel.TwitterAction.SHARE_IMAGE);
                    shareTwitter();
                    break;

                case EMAIL:
                    // The activity finishes before the send intent starts; it remains usable to
                    // start one activity.
                    finish();
                    shareImageViaEmail(imageUri);
                    break;

                case WHATS_APP:
                    finish();
                    shareImageViaWhatsApp(imageUri);
            }
        } finally {
            if (helper != null) {
                releaseHelperInternal();
            }
        }
    }

    /**
     * The list holds a single Uri. setType replaces the earlier value, so the intent goes out as
     * image/jpeg, and the recipient array contains one empty address.
     */
    private void shareImageViaEmail(Uri uriForImage) {
        ArrayList<Uri> uris = new ArrayList<>();
        uris.add(0, uriForImage);

        Intent sendIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        sendIntent.setType("text/html");
        sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{""});
        sendIntent.setType("image/jpeg");
        sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        startActivity(sendIntent);
    }

    /**
     * The package restriction lets only WhatsApp receive the intent, and the read-permission flag
     * lets it open the content Uri from the task.
     */
    private void shareImageViaWhatsApp(Uri imageUri) {
        Intent share = new Intent();
        share.setAction(Intent.ACTION_SEND);
        share.setPackage(WHATS_APP_PACKAGE);
        share.putExtra(Intent.EXTRA_TEXT, "");
        share.putExtra(Intent.EXTRA_STREAM, imageUri);
        share.setType("image/jpeg");
        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            startActivity(share);
        } catch (ActivityNotFoundException e) {
            // WhatsApp is not installed on the device
            e.printStackTrace();
        }
    }

    /**
     * Settings for BaseActivity: not a details screen, no action bar hiding or image animation
     * height, and cross navigation blocked.
     */
    @Override
    public boolean isSomeDetailsActivity() {
        return false;
    }

    @Override
    public boolean isHidingActionBar() {
        return false;
    }

    @Override
    public int getTopImageHeightForAbAnimation() {
        return 0;
    }

    /**
     * showWebView and hideWebView look up top_content_container in this screen's view.
     */
    @Override
    public int getContentViewId() {
        return R.layout.frame_container_layout;
    }

    @Override
    public boolean isCrossNavigationProhibited() {
        return true;
    }

    @Override
    protected boolean shouldAddActionBar() {
        return false;
    }

}
