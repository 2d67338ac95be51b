/*
 * Posts to Twitter through an OAuth login shown in a WebView. The constructor reads the consumer
 * key, secret, callback URL and hashtag from config and builds the status text. Both post and
 * getToken end in getLoginUrl, which makes a signpost client, watches page loads for the callback
 * URL and, 10 ms later, fetches the authorization URL off the main thread and loads it. When the
 * callback URL arrives with an oauth_verifier, the access token is fetched in the background and
 * onSuccess either reports the screen name or runs the share, retweet or image upload chosen by
 * action. Every outcome reaches activityCallback.setResponseCode as SHARE_RESULT_OK or
 * SHARE_RESULT_ERROR.
 */
package com.zalsano.vanoord.sharing;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zalsano.vanoord.db.SQLiteDataHelper;
import com.zalsano.vanoord.tasks.AsyncTaskCompat;
import com.zalsano.vanoord.utils.ConfigUnits;

import java.io.File;
import java.net.URI;

import winterwell.jtwitter.OAuthSignpostClient;
import winterwell.jtwitter.Twitter;

public class TwitterModel extends ShareModel
{
	public static final int SHARE_NEWS = 1001;

	private String message = "";
	private TwitterAction action = TwitterAction.SHARE;
	/**
	 * Set on the first callback page that carries a verifier and never reset, so the token
	 * exchange runs at most once per instance even if the callback URL starts loading again.
	 */
	private boolean loginStarted = false;

	public static enum TwitterAction
	{
		SHARE, RETWEET, SHARE_IMAGE
	};

	private String twitterKey, twitterSecret, statusId;

	public TwitterModel(SQLiteDataHelper helper, ObjectToShare data, WebView m_web_view, Handler handler, ShareCallbackInterface activityCallback, int useCase)
	{
		super(data, m_web_view, handler, activityCallback);

		twitterKey = ConfigUnits.getString(helper, "twitterKey");
		twitterSecret = ConfigUnits.getString(helper, "twitterSecret");
		callbackUrl = ConfigUnits.getString(helper, "twitterSharingCallback");
		String hashtag = ConfigUnits.getString(helper, "hashTag");

		if (!TextUtils.isEmpty(callbackUrl)) callbackUrl = callbackUrl.trim();

		if (data != null)
		{
			if (useCase == SHARE_NEWS)
			{
				message = data.getTitle();
				// The link and the hashtag are each added only while the result stays under 114
				// characters. A 60-character title and a 40-character link give 60+40+1=101, so
				// the link goes in. A 10-character hashtag then gives 101+10+1=112, still under
				// 114, so it is appended too.
				if (message.length() + data.getLinkUrl().length() + 1 < 114)
					message += " " + data.getLinkUrl();
				if (message.length() + hashtag.length() + 1 < 114)
					message += " " + hashtag;
			}
			else
			{
				// Nothing is length-checked here; the text is cut to 114 characters only when the
				// status is posted.
				message = hashtag+" "+String.format("%s: %s", data.getTitle(), data.getFullInfo());
			}

			// Without an action on the data, the default SHARE is kept and statusId stays null.
			if (data.getTwitterAction() != null)
			{
				action = data.getTwitterAction();
				statusId = data.getTwitterStatusId();
			}
		}
	}

	@Override
	public void post()
	{
		super.post();
		loadUrl("about::blank");//clear web data
		getLoginUrl();
	}

	@Override
	public void getToken()
	{
		super.getToken();
		getLoginUrl();
	}

	private OAuthSignpostClient client;

	public void getLoginUrl()
	{
		// A new client replaces any earlier one. The verifier and token calls below read this
		// field when they run, so they use the latest client.
		client = new OAuthSignpostClient(twitterKey, twitterSecret, callbackUrl);

		activityCallback.showWebView();
		getWebView().setWebViewClient(new WebViewClient()
		{
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon)
			{
				if(!url.contains(callbackUrl)) return;
				final String verifier = Uri.parse(url).getQueryParameter("oauth_verifier");

				// The callback URL was reached without a verifier, so no token can be requested.
				if (verifier == null)
				{
					onFail();
					return;
				}
				if (!loginStarted)
				{
					loginStarted = true;

					new AsyncTaskCompat<Void, Void, String[]>()
					{
						@Override
						protected String[] doInBackground(Void... voids)
						{
							try
							{
								client.setAuthorizationCode(verifier);
								return client.getAccessToken();
							}
							catch (Exception e)
							{
								e.printStackTrace();
								return null;
							}
						}

						@Override
						protected void onPostExecute(String[] tokens)
						{
							// A failed token exchange is reported as failure code 222.
							if(tokens == null)
							{
								onFail();
								return;
							}

							activityCallback.hideWebView();
							// The authorized client is wrapped with no user name, and all later
							// calls go through it.
							onSuccess(new Twitter(null, client));
						}
					}.execute();
				}
			}

			@Override
			public void onPageFinished(WebView view, String url) {/*not need this*/}
		});
		// load the authorization page after a short delay
		(new Handler()).postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					new AsyncTaskCompat<Void, Void, URI>()
					{
						@Override
						protected URI doInBackground(Void... voids)
						{
							try
							{
								return client.authorizeUrl();
							}
							catch (Exception e)
							{
								// The failure is reported from onPostExecute, on the main thread.
								return null;
							}
						}

						@Override
						protected void onPostExecute(URI uri)
						{
							if(uri != null) getWebView().loadUrl(uri.toString());
							else onFail();
						}
					}.execute();
				}
				catch (Exception e)
				{
					onFail();
				}
			}
		}, 10);
	}

	private void onSuccess(final Twitter twitter)
	{
		try
		{
			// In token mode the screen name is reported with SHARE_RESULT_OK instead of posting
			// anything.
			if (getToken)
			{
				new AsyncTaskCompat<Void, Void, String>()
				{
					@Override
					protected String doInBackground(Void... voids) { return twitter.getScreenName(); }

					@Override
					protected void onPostExecute(String screen)
					{
						activityCallback.setResponseCode(SHARE_RESULT_OK, screen);
					}
				}.execute();
			}
			else switch (action)
			{
				case SHARE:
					new AsyncTaskCompat<Void, Void, Boolean>()
					{
						@Override
						protected Boolean doInBackground(Void... voids)
						{
							try
							{
								// A 150-character message is posted as its first 114 characters,
								// and shorter text is posted whole. Any exception turns into
								// SHARE_RESULT_ERROR.
								twitter.updateStatus(message.substring(0, Math.min(message.length(), 114)));
								return true;
							}
							catch (Exception ignored) {}
							return false;
						}

						@Override
						protected void onPostExecute(Boolean success)
						{
							activityCallback.setResponseCode(success ?
									SHARE_RESULT_OK :
									SHARE_RESULT_ERROR, null);
						}
					}.execute();
					break;
				case RETWEET:
					new AsyncTaskCompat<Void, Void, Boolean>()
					{
						@Override
						protected Boolean doInBackground(Void... voids)
						{
							try
							{
								// The stored statusId is parsed as a long and the status is
								// fetched before retweeting. A null or non-numeric id throws and
								// ends as SHARE_RESULT_ERROR.
								twitter.retweet(twitter.getStatus(Long.parseLong(statusId)));
								return true;
							}
							catch (Exception ignored) {}
							return false;
						}

						@Override
						protected void onPostExecute(Boolean success)
						{
							activityCallback.setResponseCode(success ?
									SHARE_RESULT_OK :
									SHARE_RESULT_ERROR, null);
						}
					}.execute();
					break;
				case SHARE_IMAGE:

					new AsyncTaskCompat<Void, Void, Boolean>()
					{
						@Override
						protected Boolean doInBackground(Void... voids)
						{
							try
							{
								// Uploads the file at the path of the shared image URI, with empty
								// status text.
								twitter.updateStatusWithMedia("", null,
										new File(data.getImageUri().getPath()));

								return true;
							}
							catch (Exception ignored) {}
							return false;
						}

						@Override
						protected void onPostExecute(Boolean success)
						{
							activityCallback.setResponseCode(success ?
									SHARE_RESULT_OK :
									SHARE_RESULT_ERROR, null);
						}
					}.execute();
					break;
			}
		}
		catch (Exception e)
		{
			// Reached only for exceptions thrown while choosing or starting a task. Failures
			// inside the background work are reported by each task itself.
			onFail();
		}
	}

	private void onFail()
	{
		activityCallback.setResponseCode(SHARE_RESULT_ERROR, null);
	}

	@Override
	void processWebViewUrl(String url) {}
}
