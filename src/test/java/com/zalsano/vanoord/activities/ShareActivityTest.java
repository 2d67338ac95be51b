/*
 * Shares a news item or an exhibitor from its details screen through the share dialog, and shares
 * an image directly. Each channel is checked at its end. E-mail is checked by its intent. Twitter
 * is checked through Twitter.getPosted after the web view's OAuth callback is driven by hand.
 * LinkedIn is checked by posts and members in the backend store after a real HTTP sign-in to the
 * authorisation page. WhatsApp and Facebook are checked through intents to packages installed in
 * the shadow package manager. The `home` field must be set by each test before the helpers use it
 * as the intent's context.
 */
package com.zalsano.vanoord.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.zalsano.vanoord.AppStart;
import com.zalsano.vanoord.R;
import com.zalsano.vanoord.models.mainmodels.ImageModel;
import com.zalsano.vanoord.sharing.LinkedInLoginActivity;
import com.zalsano.vanoord.sharing.ObjectToShare;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.List;

import backend.LinkedInHandlers;
import winterwell.jtwitter.OAuthSignpostClient;
import winterwell.jtwitter.Status;
import winterwell.jtwitter.Twitter;

/** Sharing a news item from its details screen, and sharing its image (news 401, logo 10). */
@RunWith(RobolectricTestRunner.class)
public class ShareActivityTest {
    private AppStart app;
    /**
     * Assigned by each test from app.toHome() and used by shareNewsBy as the context of the
     * details intent.
     */
    private MainActivity home;

    @Before
    public void startBackend() {
        app = AppStart.withBackend();
    }

    @After
    public void stopBackend() {
        app.stop();
    }

    /** Opens news 401 as the news list does, taps its share button and picks the channel. */
    private ShareActivity shareNewsBy(int channel) {
        // The details screen is opened by intent with id 401, as the news list would open it.
        return shareBy(AppStart.open(new Intent(home, NewsDetailsActivity.class).putExtra("id", 401)), channel);
    }

    /** Taps the details screen's share button and picks the channel in the share dialog. */
    private ShareActivity shareBy(Activity details, int channel) {
        details.findViewById(R.id.share).performClick();
        ShareActivity share = AppStart.openNext(ShareActivity.class);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The news share dialog offers e-mail, Twitter and LinkedIn, but hides the WhatsApp
        // option.
        for (int id : new int[]{R.id.email, R.id.twitter, R.id.linkedin}) {
            assertEquals(View.VISIBLE, dialog.findViewById(id).getVisibility());
        }
        assertEquals(View.GONE, dialog.findViewById(R.id.whats_app).getVisibility());
        dialog.findViewById(channel).performClick();
        // Settling for 300 ms lets delayed work after the channel choice run before the caller
        // checks what was started.
        AppStart.settle(Duration.ofMillis(300));
        return share;
    }

    @Test
    public void newsGoesByEmailAndByTwitterOnceTheUserGrantsAccess() {
        home = app.toHome();
        shareNewsBy(R.id.email);
        Intent email = AppStart.nextStarted();
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        String mailto = email.getData().toString();
        // The subject arrives URL-encoded, with spaces as %20, at the front of the mailto URI.
        assertTrue(mailto, mailto.startsWith("mailto:?subject=Registration%20is%20open"));
        assertTrue(mailto, mailto.contains(Uri.encode("Registration for the event is open.")));

        // The number of tweets so far is the baseline, so the checks below count only this test's
        // tweets.
        int posted = Twitter.getPosted().size();
        ShareActivity share = shareNewsBy(R.id.twitter);
        WebView web = AppStart.findFirst(share.getWindow().getDecorView(), WebView.class);
        // Starting to load the callback URL with denied=1 is how the user refusing access reaches
        // the app.
        shadowOf(web).getWebViewClient().onPageStarted(web, app.backend.getBaseUrl() + "twitter/callback?denied=1", null);
        AppStart.settle();
        assertEquals("posted without access", posted, Twitter.getPosted().size());

        share = shareNewsBy(R.id.twitter);
        web = AppStart.findFirst(share.getWindow().getDecorView(), WebView.class);
        // grantAccess builds the callback for the authorisation page the web view last loaded, as
        // the screen name "fan". That callback is then handed to the web view.
        String granted = OAuthSignpostClient.grantAccess(URI.create(shadowOf(web).getLastLoadedUrl()), "fan");
        shadowOf(web).getWebViewClient().onPageStarted(web, granted, null);
        AppStart.settle();
        List<Status> timeline = Twitter.getPosted();
        assertEquals(posted + 1, timeline.size());
        Status tweet = timeline.get(timeline.size() - 1);
        assertEquals("fan", tweet.getScreenName());
        // The tweet starts with the news title and ends with the hashtag appended by the share.
        assertTrue(tweet.getText(), tweet.getText().startsWith("Registration is open") && tweet.getText().endsWith(" #vanoord"));
    }

    /**
     * LinkedIn's sign-in page (the stand-in, over https) as the web view would show it: the member
     * signs in, or cancels with a null name; the page's redirect is then handed to the web view.
     */
    private LinkedInLoginActivity signInAtLinkedIn(String member, String codeInstead) throws Exception {
        // The web view does not fetch pages here; the sign-in is instead made with a real HTTP
        // request to the URL the web view was given.
        LinkedInLoginActivity login = AppStart.openNext(LinkedInLoginActivity.class);
        WebView web = AppStart.findFirst(login.getWindow().getDecorView(), WebView.class);
        String page = shadowOf(web).getLastLoadedUrl();
        assertTrue(page, page.startsWith("https://www.linkedin.com/oauth/v2/authorization?"));
        HttpURLConnection signIn = (HttpURLConnection) new URL(page + (member == null ? "&cancel=Cancel"
                : "&member=" + URLEncoder.encode(member, "UTF-8"))).openConnection();
        // Redirects are not followed, so the 302 and its Location header, which carries the code,
        // can be read.
        signIn.setInstanceFollowRedirects(false);
        assertEquals(302, signIn.getResponseCode());
        String redirect = signIn.getHeaderField("Location");
        if (codeInstead != null) {
            // The regex replaces only the first code value, up to the next & or the end. For
            // example, code=abc&state=x becomes code=made-up-code&state=x.
            redirect = redirect.replaceFirst("code=[^&]+", "code=" + codeInstead);
        }
        // The redirect is passed to shouldOverrideUrlLoading, which is where the app reads the
        // code from.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, redirect);
        return login;
    }

    /** Runs the screen's looper until it shows the text: the post runs on a thread of its own. */
    private static void waitFor(Activity screen, String text) throws InterruptedException {
        // Polls up to 200 times, with 50 ms between tries, for about 10 seconds in all. The main
        // looper is idled each time so the posting thread's UI update is shown.
        for (int i = 0; i < 200 && !AppStart.shows(screen, text); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // On timeout the failure message lists every text the screen shows.
        assertTrue(AppStart.texts(screen).toString(), AppStart.shows(screen, text));
    }

    @Test
    public void newsAndExhibitorsArePostedOnLinkedInAsTheMemberWhoSignsIn() throws Exception {
        home = app.toHome();
        shareNewsBy(R.id.linkedin);
        waitFor(signInAtLinkedIn("Iris Mulder", null), "Your message has been posted.");

        ExhibitorsListActivity exhibitors = (ExhibitorsListActivity) AppStart.openHomeButton(home, "Exhibitors");
        DirectoryScreens.clickRow(DirectoryScreens.list(exhibitors, 0), R.id.title, "DredgeCo");
        shareBy(AppStart.openNext(ExhibitorDetailsActivity.class), R.id.linkedin);
        LinkedInLoginActivity login = signInAtLinkedIn("Iris Mulder", null);
        waitFor(login, "Your message has been posted.");
        // Three more seconds let the login screen finish after showing its message.
        AppStart.settle(Duration.ofSeconds(3));
        assertTrue("screen still open", login.isFinishing());

        List<JSONObject> posts = app.backend.getStore().list(LinkedInHandlers.POSTS);
        List<JSONObject> members = app.backend.getStore().list(LinkedInHandlers.MEMBERS);
        // Two posts but one member: the second sign-in reuses the member created by the first.
        assertEquals(2, posts.size());
        assertEquals(1, members.size());
        // The author URN is built from the stored member's id, so the exhibitor post is tied to
        // the signed-in member.
        assertEquals("urn:li:person:" + members.get(0).getInt("id"), posts.get(1).getString("author"));
        assertEquals("Registration is open: Registration for the event is open. #vanoord", posts.get(0).getString("text"));
        String exhibitor = posts.get(1).getString("text");
        assertTrue(exhibitor, exhibitor.startsWith("DredgeCo: ") && exhibitor.contains("DredgeCo builds cutter suction dredgers.")
                && exhibitor.endsWith(" #vanoord"));
    }

    @Test
    public void aLinkedInSignInWithoutAValidCodePostsNothing() throws Exception {
        home = app.toHome();
        shareNewsBy(R.id.linkedin);
        // A cancelled sign-in gives no code, and a replaced code is rejected; both report failure
        // and store no post.
        waitFor(signInAtLinkedIn(null, null), "Your message could not be posted.");
        shareNewsBy(R.id.linkedin);
        waitFor(signInAtLinkedIn("Iris Mulder", "made-up-code"), "Your message could not be posted.");
        assertEquals(0, app.backend.getStore().list(LinkedInHandlers.POSTS).size());
    }

    /** Without the config's consumer key the authorisation page can't be had. */
    @Test
    public void aFailedTwitterAuthorisationIsReportedAndTheShareScreenCloses() {
        // The Twitter key in the backend config is blanked before the home screen loads the
        // config, so the share never gets an authorisation page.
        app.backend.getStore().setConfigValue("sn.twitter-android-key", "");
        home = app.toHome();
        ShareActivity share = shareNewsBy(R.id.twitter);
        assertTrue(AppStart.texts(share).toString(), AppStart.shows(share, "Your message could not be posted."));
        // The failure message shows first; the screen finishes only after the settle.
        AppStart.settle();
        assertTrue("share screen still open", share.isFinishing());
    }

    @Test
    public void imageGoesToWhatsAppAsFileAndToFacebookAsLink() {
        home = app.toHome();
        // Both packages are installed in the shadow package manager so the image dialog offers
        // their options.
        for (String pkg : new String[]{ShareActivity.WHATS_APP_PACKAGE, "com.facebook.katana"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = pkg;
            shadowOf(home.getPackageManager()).installPackage(info);
        }
        // The ShareActivity intent carries an ObjectToShare with only a title and image 10, and
        // ARG_SHARE_IMAGE set, so the image is shared instead of the text.
        Intent shareImage = new Intent(home, ShareActivity.class)
                .putExtra("message_object", new ObjectToShare("Registration is open", null, null, null, ImageModel.withId(10)))
                .putExtra(ShareActivity.ARG_SHARE_IMAGE, true);

        AppStart.open(shareImage);
        ShadowDialog.getLatestDialog().findViewById(R.id.whats_app).performClick();
        AppStart.settle();
        Intent whatsApp = AppStart.nextStarted();
        assertEquals(Intent.ACTION_SEND, whatsApp.getAction());
        assertEquals(ShareActivity.WHATS_APP_PACKAGE, whatsApp.getPackage());
        File image = new File(((Uri) whatsApp.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        // The stream URI points to a local file, which must already hold data when WhatsApp is
        // started.
        assertTrue(image + " not prepared", image.length() > 0);

        AppStart.open(shareImage);
        ShadowDialog.getLatestDialog().findViewById(R.id.facebook).performClick();
        AppStart.settle();
        Intent facebook = AppStart.nextStarted();
        assertEquals("com.facebook.katana", facebook.getPackage());
        // Facebook receives no file, only the image's link: the backend base URL plus
        // logos/10.png.
        assertEquals(app.backend.getBaseUrl() + "logos/10.png", facebook.getStringExtra(Intent.EXTRA_TEXT));
    }
}
