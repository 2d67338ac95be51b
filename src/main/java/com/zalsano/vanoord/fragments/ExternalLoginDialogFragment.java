/*
 * Shows a login dialog that signs a user in by email and password, by a one-time code sent to the
 * email address, through an OAuth web screen for a social account, through Google Sign-In, or
 * through a registration screen. onCreateView reads flags from the local configuration database to
 * decide which of the two pages and which buttons are visible. One shared click listener sends
 * each button to a page switch, an AsyncTask or startActivityForResult. onActivityResult turns
 * each returned request code into a social login task, and that task's outcome flows into
 * processSuccessfulSocialOrRegisterLogin. Every success path reports to the OnLoginListener, hides
 * the keyboard and dismisses the fragment, while code login is a two-step flow tracked by
 * codeLoginVerified.
 */
package com.zalsano.vanoord.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalsano.vanoord.R;
import com.zalsano.vanoord.activities.NetworkingRegisterActivity;
import com.zalsano.vanoord.activities.WebViewOauthActivity;
import com.zalsano.vanoord.core.Global;
import com.zalsano.vanoord.core.Settings;
import com.zalsano.vanoord.db.SQLiteDataHelper;
import com.zalsano.vanoord.models.mainmodels.UserModel;
import com.zalsano.vanoord.network.Network;
import com.zalsano.vanoord.network.NetworkRequest;
import com.zalsano.vanoord.network.NetworkResponse;
import com.zalsano.vanoord.tasks.DiffUpdateTask;
import com.zalsano.vanoord.tasks.GetNetworkingUserQRCodeTask;
import com.zalsano.vanoord.tasks.NetworkingSocialLoginTask;
import com.zalsano.vanoord.tasks.UpdateEventsListTask;
import com.zalsano.vanoord.utils.ApiUrls;
import com.zalsano.vanoord.utils.ConfigUnits;
import com.zalsano.vanoord.utils.LFUtils;
import com.zalsano.vanoord.utils.LocalConfigUnits;
import com.zalsano.vanoord.utils.NetworkingUtils;
import com.zalsano.vanoord.utils.ViewUtils;
import com.zalsano.vanoord.widgets.CustomProgressDialog;
import com.zalsano.vanoord.widgets.dialogs.CancelableSnackBar;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class ExternalLoginDialogFragment extends DialogFragment {

	// request codes, also passed to the OAuth screen as the selected account
	private static final int LINKEDIN = 10111;
	private static final int TWITTER = 10222;
	private static final int FACEBOOK = 10333;
	private static final int GOOGLE = 10444;
	/**
	 * Each constant must stay distinct, because onActivityResult tells the returning screens apart
	 * only by these values.
	 */
	private static final int REGISTER = 10176;

	/**
	 * The flag is kept in the argument bundle under "skipWhenCancel", so it travels with the
	 * fragment when the framework recreates it.
	 */
	public static ExternalLoginDialogFragment newInstance(boolean skipWhenCancel) {
		ExternalLoginDialogFragment dialogFragment = new ExternalLoginDialogFragment();
		Bundle args = new Bundle();
		args.putBoolean("skipWhenCancel", skipWhenCancel);
		dialogFragment.setArguments(args);
		return dialogFragment;
	}

	private EditText mUsername;
	private EditText mPassword;
	private CheckBox mShowPassword;

	private String mErrorMessage;
	/**
	 * May stay null if setListener is never called, so every callback site checks it before use.
	 */
	private OnLoginListener mListener;
	private Button login;
	private Button btnCancel2;
	private Button skipPart2;
	private TextView messageView;
    private TextView lostPassword;
	private ViewGroup page1;
	private ViewGroup page2;
	private ImageView mImage;
	private GoogleApiClient googleApiClient;
	/**
	 * Both flags are read from configuration in onCreateView and decide which controls exist;
	 * useCodeLogin also changes what the login button does.
	 */
	private boolean showSocialsLogin;
	private boolean useCodeLogin;
	/**
	 * Becomes true only after CheckEmailTask gets a 2xx reply; while it is true, the next login
	 * press sends the email and the code typed in the password field to LoginTask.
	 */
	private boolean codeLoginVerified = false;
	private TextView sendNewCOde;

	public void setListener(OnLoginListener listener) {
		mListener = listener;
	}

	private CompoundButton.OnCheckedChangeListener showPasswordOnClickListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
			// The text watcher turns clickability off while the password is empty, so this check
			// makes toggling do nothing on an empty field.
			if (compoundButton.isClickable()) {
				if (b) {
					mPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
				} else {
					mPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				}
				mPassword.invalidate();
				// Changing the input type puts the cursor back at the start, so it is moved to the
				// end to keep typing where it was.
				mPassword.setSelection(mPassword.getText().length());
			}
		}
	};

	private TextWatcher textWatcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
		}

		@Override
		public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
			// Recomputed on every edit: the show-password box can be used only while the password
			// field has text.
			boolean enable = !mPassword.getText().toString().isEmpty();
			mShowPassword.setEnabled(enable);
			mShowPassword.setClickable(enable);
		}

		@Override
		public void afterTextChanged(Editable editable) {
		}
	};

	private OnClickListener onClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.main_login_login:
					// In code mode the first press requests a code for the typed email, and only
					// after that succeeds does a press run login(); in plain mode every press logs
					// in directly.
					if (useCodeLogin) {
						if (codeLoginVerified) {
							login();
						} else {
							// The email is checked for emptiness here, before the network check,
							// so an empty field never starts a request.
							if (TextUtils.isEmpty(mUsername.getText().toString())) {
								CancelableSnackBar.show(getView(), getActivity(), R.string.no_email, 0).show();
								return;
							}
							if (Network.isNetworkAvailable(getActivity())) {
								new CheckEmailTask().execute(mUsername.getText().toString());
							} else {
								CancelableSnackBar.show(getView(), getActivity(), R.string.network_unavailable, 0).show();
							}
						}
					} else {
						login();
					}
					break;
				case R.id.main_login_cancel:
					if (mListener != null) {
						mListener.onCancel();
					}
					ViewUtils.hideSoftKeyboard(getActivity());
					dismiss();
					break;
				case R.id.main_login_cancel_2:
					if (mListener != null) {
						mListener.onCancel();
					}
					ViewUtils.hideSoftKeyboard(getActivity());
					dismiss();
					break;
				case R.id.main_lost_password:
                    LostPasswordDialogFragment dialogFragment = new LostPasswordDialogFragment();
                    dialogFragment.show(getActivity().getSupportFragmentManager(), "LOST_PASSWORD_DIALOG");
					break;
				case R.id.register:
					Intent intent = new Intent(getActivity(), NetworkingRegisterActivity.class);
					intent.putExtra("title", getActivity().getString(R.string.networking_login_register_button));
					startActivityForResult(intent, REGISTER);
					break;
				case R.id.login_with_account:
					changePage(false);
					break;
				// In code mode this returns to the email step and clears codeLoginVerified, so the
				// next login press requests a new code; otherwise it goes back to the first page.
				case R.id.skip_part_2:
					ViewUtils.hideSoftKeyboard(getActivity());
					if (useCodeLogin) {
						codeLoginVerified = false;
						((View) mUsername.getParent()).setVisibility(View.VISIBLE);
						((View) mPassword.getParent()).setVisibility(View.GONE);
						sendNewCOde.setVisibility(View.GONE);
						skipPart2.setVisibility(View.GONE);
						login.setText("Request authorization code");
					} else {
						changePage(true);
					}
					break;
				case R.id.facebook:
					attachAccount(FACEBOOK);
					break;
				case R.id.twitter:
					attachAccount(TWITTER);
					break;
				case R.id.linkedin:
					attachAccount(LINKEDIN);
					break;
				case R.id.google:
					// googleApiClient is built in onActivityCreated, so this path relies on that
					// method having run before any click.
					if (Network.isNetworkAvailable(getActivity())) {
						Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(googleApiClient);
						startActivityForResult(signInIntent, GOOGLE);
					} else {
						CancelableSnackBar.show(getView(), getActivity(), R.string.network_unavailable, 0).show();
					}
					break;
				// Sends the same request as the first step of code login without changing the
				// visible step first; CheckEmailTask then sets the fields again from its result.
				case R.id.send_new_code:
					if (Network.isNetworkAvailable(getActivity())) {
						new CheckEmailTask().execute(mUsername.getText().toString());
					} else {
						CancelableSnackBar.show(getView(), getActivity(), R.string.network_unavailable, 0).show();
					}
					break;
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view;

		// Every getHelper in this class is paired with releaseHelper in a finally block, because
		// OpenHelperManager counts references and an unpaired get would keep the database helper
		// open.
		SQLiteDataHelper helper = OpenHelperManager.getHelper(getActivity(), SQLiteDataHelper.class);
		try {
			String message;
			showSocialsLogin = ConfigUnits.getBoolean(helper,"externalSocialLoginEnabled");
			useCodeLogin = ConfigUnits.getBoolean(helper,"isUseCodeLogin");
			message = "";
			mErrorMessage = "";
			// The language comes from the saved setting, else from the device locale. If it is not
			// in Global.availableLanguages, the configured default is used instead; for example a
			// device set to "es" with only nl/en/fr/de available falls back to "defaultLanguage".
			String defLang = Settings.get().getString("app_language");
			if (TextUtils.isEmpty(defLang)) {
				defLang = Locale.getDefault().getLanguage();
			}
			Global.currentLanguage = Global.availableLanguages.contains(defLang) ? defLang : ConfigUnits
					.getString(helper, "defaultLanguage");
			ViewUtils.setDefaultResourceLanguage(getActivity(), defLang);
			// Only these four codes select localized texts; any other language leaves both the
			// message and mErrorMessage as the empty strings set above.
			switch (Global.currentLanguage) {
				case "nl":
					mErrorMessage = ConfigUnits.getString(helper,"externalLoginErrorNL");
					message = ConfigUnits.getString(helper,"externalLoginMessageNL");
					break;
				case "en":
					mErrorMessage = ConfigUnits.getString(helper,"externalLoginErrorEN");
					message = ConfigUnits.getString(helper,"externalLoginMessageEN");
					break;
				case "fr":
					mErrorMessage = ConfigUnits.getString(helper,"externalLoginErrorFR");
					message = ConfigUnits.getString(helper,"externalLoginMessageFR");
					break;
				case "de":
					mErrorMessage = ConfigUnits.getString(helper,"externalLoginErrorDE");
					message = ConfigUnits.getString(helper,"externalLoginMessageDE");
					break;
			}
			view = inflater.inflate(R.layout.dialog_login, container, false);
			String assetId = String.valueOf(101);
			String parentId = "22";
			final Drawable bannerDrawable = LFUtils.getDrawableForImage(inflater.getContext(), helper.getPreparedQueries().getLooknFeelImage(
					assetId, Integer.parseInt(parentId), LFUtils.getScreenDpi(inflater.getContext())));
			mImage = (ImageView) view.findViewById(R.id.main_login_image);
			mImage.setVisibility(bannerDrawable != null ? View.VISIBLE : View.GONE);
			// Requiring positive intrinsic sizes keeps the division below from dividing by zero.
			if (bannerDrawable != null && bannerDrawable.getIntrinsicWidth() > 0 && bannerDrawable.getIntrinsicHeight() > 0) {
				view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						// Keeps the banner's aspect ratio at the measured width: a 1080 px wide
						// view with a 600×200 drawable gets a height of 1080 × 200 / 600 = 360.
						// The listener stays registered and runs on every layout pass, so
						// bannerWasSet makes sure the drawable is assigned only once.
						mImage.getLayoutParams().height = Math.round((float) (mImage.getMeasuredWidth() * bannerDrawable.getIntrinsicHeight())
								/ bannerDrawable.getIntrinsicWidth());
						if (!bannerWasSet) {
							bannerWasSet = true;
							mImage.setImageDrawable(bannerDrawable);
						}
					}
				});
			}
			messageView = (TextView) view.findViewById(R.id.main_login_message);
			messageView.setText(message);
			mUsername = (EditText) view.findViewById(R.id.login_username);
			mPassword = (EditText) view.findViewById(R.id.login_password);
			mPassword.addTextChangedListener(textWatcher);
			mShowPassword = (CheckBox) view.findViewById(R.id.show_password_check_box);
			mShowPassword.setOnCheckedChangeListener(showPasswordOnClickListener);
			login = (Button) view.findViewById(R.id.main_login_login);
			login.setOnClickListener(onClickListener);
			login.setTransformationMethod(null);
			login.setTypeface(Typeface.DEFAULT);
			Button cancel = (Button) view.findViewById(R.id.main_login_cancel);
			// Both skip buttons follow the same flag here, and changePage later toggles btnCancel2
			// again per page.
			cancel.setVisibility(ConfigUnits.getBoolean(helper, "externalSkipButtonEnabled") ? View.VISIBLE : View.GONE);
			cancel.setTransformationMethod(null);
			cancel.setTypeface(Typeface.DEFAULT);
			cancel.setOnClickListener(onClickListener);
			btnCancel2 = (Button) view.findViewById(R.id.main_login_cancel_2);
			btnCancel2.setVisibility(ConfigUnits.getBoolean(helper, "externalSkipButtonEnabled") ? View.VISIBLE : View.GONE);
			btnCancel2.setTransformationMethod(null);
			btnCancel2.setTypeface(Typeface.DEFAULT);
			btnCancel2.setOnClickListener(onClickListener);
            lostPassword = (TextView) view.findViewById(R.id.main_lost_password);
            // Wrapping the text in link markup only gives it link styling; the click itself is
            // handled by onClickListener.
            lostPassword.setText(Html.fromHtml(String.format("<a href=\"\">%s</a>", getString(R.string.lost_password))));
            lostPassword.setOnClickListener(onClickListener);
			sendNewCOde = (TextView) view.findViewById(R.id.send_new_code);
			sendNewCOde.setText(Html.fromHtml(String.format("<a href=\"\">%s</a>", getString(R.string.main_login_send_new_code))));
			sendNewCOde.setOnClickListener(onClickListener);
			// The social row is shown only when social login is enabled and code login is off.
			// Twitter and Google are hidden here, so only LinkedIn and Facebook get listeners.
			if (showSocialsLogin && !useCodeLogin) {
				((View) view.findViewById(R.id.socials).getParent()).setVisibility(View.VISIBLE);
				view.findViewById(R.id.linkedin).setOnClickListener(onClickListener);
				view.findViewById(R.id.twitter).setVisibility(View.GONE);
				view.findViewById(R.id.facebook).setOnClickListener(onClickListener);
				view.findViewById(R.id.google).setVisibility(View.GONE);
			}
			Button btnRegister = (Button) view.findViewById(R.id.register);
			btnRegister.setTransformationMethod(null);
			btnRegister.setTypeface(Typeface.DEFAULT);
			// Code login always hides registration, whatever the register flag says.
			btnRegister.setVisibility(useCodeLogin ? View.GONE : ConfigUnits.getBoolean(helper, "externalRegisterButtonEnabled") ?  View.VISIBLE : View.GONE);
			btnRegister.setOnClickListener(onClickListener);
			skipPart2 = (Button) view.findViewById(R.id.skip_part_2);
			skipPart2.setTransformationMethod(null);
			skipPart2.setTypeface(Typeface.DEFAULT);
			skipPart2.setOnClickListener(onClickListener);
			Button loginWithAccount = (Button) view.findViewById(R.id.login_with_account);
			loginWithAccount.setTransformationMethod(null);
			loginWithAccount.setTypeface(Typeface.DEFAULT);
			loginWithAccount.setOnClickListener(onClickListener);
			page1 = (ViewGroup) view.findViewById(R.id.page_1);
			page2 = (ViewGroup) view.findViewById(R.id.page_2);
			if (useCodeLogin) {
				((TextView)view.findViewById(R.id.code)).setText(getString(R.string.main_login_code));
				mShowPassword.setText(getString(R.string.main_login_show_code));
				((View) mPassword.getParent()).setVisibility(View.GONE);
				// Going through performClick runs changePage(false) via the listener, so the
				// dialog opens on the credentials page. page1 and page2 must already be assigned
				// above, or changePage would fail.
				loginWithAccount.performClick();
				skipPart2.setVisibility(View.GONE);
				lostPassword.setVisibility(View.GONE);
				login.setText("Request authorization code");
			} else {
				// With no register button and no social buttons the first page would offer
				// nothing, so the dialog opens straight on the credentials page and hides the way
				// back.
				if (!ConfigUnits.getBoolean(helper, "externalRegisterButtonEnabled") && !showSocialsLogin) {
					loginWithAccount.performClick();
					skipPart2.setVisibility(View.GONE);
				}
			}
		} finally {
			if (helper != null) {
				OpenHelperManager.releaseHelper();
			}
		}
		return view;
	}

	/**
	 * Set by the layout listener so the banner drawable is applied once, even though the height is
	 * recalculated on each layout.
	 */
	private boolean bannerWasSet;

	/**
	 * Always releases the Google client here. onPause does the same only while the client is
	 * connected.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (googleApiClient != null) {
			googleApiClient.stopAutoManage(getActivity());
			googleApiClient.disconnect();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (googleApiClient != null && googleApiClient.isConnected()) {
			googleApiClient.stopAutoManage(getActivity());
			googleApiClient.disconnect();
		}
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		// The title bar is turned off before the dialog is used; requestWindowFeature must run
		// before the window's content is set.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		return dialog;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Requesting an ID token for the server client id makes the Google result carry the token
		// that onActivityResult passes to NetworkingSocialLoginTask.
		GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestIdToken(getString(R.string.server_client_id))
				.requestEmail().build();
		// enableAutoManage ties the client's connection to the host activity's lifecycle, which is
		// why onPause and onDestroy call stopAutoManage.
		googleApiClient = new GoogleApiClient.Builder(getActivity()).enableAutoManage(getActivity(), new GoogleApiClient.OnConnectionFailedListener() {
			@Override
			public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
				CancelableSnackBar.show(getView(), getActivity(), getString(R.string.unknown_error), 0).show();
			}
		}).addApi(Auth.GOOGLE_SIGN_IN_API, gso).build();
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		// Restores the fields written by onSaveInstanceState. The views exist by now because
		// onCreateView runs before onActivityCreated.
		if (savedInstanceState != null) {
			mUsername.setText(savedInstanceState.getString("username"));
			mPassword.setText(savedInstanceState.getString("password"));
		}
	}

	@Override
	public void onSaveInstanceState(Bundle args) {
		args.putString("username", mUsername.getText().toString());
		args.putString("password", mPassword.getText().toString());
	}

	@Override
	public void show(FragmentManager manager, String tag) {
		// Routes the manager form through the transaction form, so both entry points get the same
		// transition and back-stack handling.
		show(manager.beginTransaction(), tag);
	}

	@Override
	public int show(FragmentTransaction transaction, String tag) {
		transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		// Adds the fragment into the activity's content view and onto the back stack, so Back
		// removes it. commitAllowingStateLoss commits even after the activity has saved its state,
		// and the returned back-stack id is passed to the caller.
		return transaction.add(android.R.id.content, this, tag).addToBackStack(null).commitAllowingStateLoss();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// The token is null when no intent came back, for example when the user cancelled the
		// screen.
		String code = intent == null ? null : intent.getStringExtra("token");
		switch (requestCode) {
			// Each OAuth provider starts the same task with its own numeric type and the returned
			// token, and only a RESULT_OK result starts it.
			case FACEBOOK:
				if (resultCode == Activity.RESULT_OK) {
					new NetworkingSocialLoginTask(getActivity(), 3, code) {
						@Override
						protected void onPostExecute(Boolean result) {
							super.onPostExecute(result);
							processSuccessfulSocialOrRegisterLogin(result);
						}
					}.execute();
				}
				break;
			case TWITTER:
				if (resultCode == Activity.RESULT_OK) {
					new NetworkingSocialLoginTask(getActivity(), 2, code) {
						@Override
						protected void onPostExecute(Boolean result) {
							super.onPostExecute(result);
							processSuccessfulSocialOrRegisterLogin(result);
						}
					}.execute();
				}
				break;
			case LINKEDIN:
				if (resultCode == Activity.RESULT_OK) {
					new NetworkingSocialLoginTask(getActivity(), 1, code) {
						@Override
						protected void onPostExecute(Boolean result) {
							super.onPostExecute(result);
							processSuccessfulSocialOrRegisterLogin(result);
						}
					}.execute();
				}
				break;
			case GOOGLE:
				// The Google branch does not check resultCode; success is read only from the
				// sign-in result in the intent, and any failure shows the generic error.
				GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(intent);
				if (result != null && result.isSuccess()) {
					GoogleSignInAccount acct = result.getSignInAccount();
					if (acct != null) {
						String idToken = acct.getIdToken();
						new NetworkingSocialLoginTask(getActivity(), 4, idToken) {
							@Override
							protected void onPostExecute(Boolean result) {
								super.onPostExecute(result);
								processSuccessfulSocialOrRegisterLogin(result);
							}
						}.execute();
					}
				} else {
					CancelableSnackBar.show(getView(), getActivity(), getString(R.string.unknown_error), 0).show();
				}
				break;
			case REGISTER:
				// The registration screen returning RESULT_OK counts as a completed login.
				processSuccessfulSocialOrRegisterLogin(resultCode == Activity.RESULT_OK);
				break;
			default:
				break;
		}
	}

	/**
	 * A false result does nothing here, so the dialog stays open. On success the listener receives
	 * the id from NetworkingUtils.ensureSelfUserExist for the local user.
	 */
	private void processSuccessfulSocialOrRegisterLogin(boolean result) {
		if (result) {
			if (mListener != null) {
				SQLiteDataHelper helper = OpenHelperManager.getHelper(getActivity(), SQLiteDataHelper.class);
				try {
					mListener.onSuccess(NetworkingUtils.ensureSelfUserExist(helper));
				} finally {
					if (helper != null) {
						OpenHelperManager.releaseHelper();
					}
				}
			}
			ViewUtils.hideSoftKeyboard(getActivity());
			dismiss();
		}
	}

	private void attachAccount(int account) {
		if (Network.isNetworkAvailable(getActivity())) {
			Intent intent = new Intent(getActivity(), WebViewOauthActivity.class);
			// The account constant is both the selected account for the OAuth screen and the
			// request code, which is how onActivityResult knows which provider answered.
			intent.putExtra(NetworkingProfileFragment.ARG_SELECTED_ACCOUNT, account);
			startActivityForResult(intent, account);
		} else {
			CancelableSnackBar.show(getView(), getActivity(), R.string.network_unavailable, 0).show();
		}
	}

	private void login() {
		InputMethodManager imManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imManager.hideSoftInputFromWindow(mUsername.getWindowToken(), 0);
		// The order of the arguments matters: LoginTask reads params[0] as email, params[1] as
		// password or code, and params[2] as the device id stored under "fcm regId".
		new LoginTask().execute(mUsername.getText().toString(), mPassword.getText().toString(), Settings.get().getString("fcm regId"));
	}

	private void changePage(boolean oAuth) {
		SQLiteDataHelper helper = OpenHelperManager.getHelper(getActivity(), SQLiteDataHelper.class);
		try {
			// When the skip flag is off, btnCancel2 keeps the GONE state set in onCreateView; when
			// it is on, it shows only on the first page.
			if (ConfigUnits.getBoolean(helper, "externalSkipButtonEnabled")) {
				btnCancel2.setVisibility(oAuth ? View.VISIBLE : View.GONE);
			}
		} finally {
			if (helper != null) {
				OpenHelperManager.releaseHelper();
			}
		}
		page2.setVisibility(oAuth ? View.GONE : View.VISIBLE);
		page1.setVisibility(oAuth ? View.VISIBLE : View.GONE);
	}

	public interface OnLoginListener {
		/**
		 * Receives the server user id after a password or code login, or the local self-user id
		 * after a social or register login.
		 */
		void onSuccess(int result);

		void onCancel();
	}

	/**
	 * The result has three outcomes: null after any exception shows a generic error, a negative id
	 * (the default when the reply has no "id") shows the configured mErrorMessage, and an id of
	 * zero or more counts as success.
	 */
	private class LoginTask extends AsyncTask<String, Void, Integer> {
		private CustomProgressDialog dialog;

		@Override
		protected void onPreExecute() {
			dialog = new CustomProgressDialog(getActivity());
			dialog.setCancelable(false);
		}

		@Override
		protected Integer doInBackground(String... params) {
			// The task is started with execute() and gets three strings from login().
			Integer result = null;
			SQLiteDataHelper helper = OpenHelperManager.getHelper(getActivity(), SQLiteDataHelper.class);
			try {
				Map<String, String> headers = new HashMap<>();
				headers.put("Accept", "json");
				headers.put("Content-Type", "application/json");
				headers.put("EO-Event-Code", Global.EO_EVENT_CODE);
				headers.put("User-Token", NetworkingUtils.getUserToken());
				NetworkRequest request = new NetworkRequest(ApiUrls.get(helper, ApiUrls.EXTERNAL_LOGIN), null, NetworkRequest.Method.POST, headers);
				JSONObject body = new JSONObject();
				body.put("email", String.valueOf(params[0]));
				body.put("password", String.valueOf(params[1]));
				body.put("deviceId", String.valueOf(params[2]));
				request.setData(body.toString());
				NetworkResponse response = Network.doRequest(request);
				JSONObject jsonObject = new JSONObject(response.readResponse());
				// optInt returns -1 when "id" is missing or not numeric, which onPostExecute
				// treats as rejected credentials.
				result = jsonObject.optInt("id", -1);
				if (result >= 0) {
					// Wraps the reply in the diff format that fetchNetworkingUsers reads: a reply
					// {"id":5} becomes {"updated": [{"fields": {"id":5}}], "deleted": []}.
					String userJson = String.format("{\"updated\": [{\"fields\": %s}], \"deleted\": []}", jsonObject);
					// The logged-in user is kept in the row with id 0, which is created if missing
					// and then given the server id as its user ID.
					UserModel self = helper.getUsersDAO().queryForId(0);
					if (self == null) {
						self = new UserModel();
						self.setId(0);
					}
					self.setUserID(String.valueOf(result));
					helper.getUsersDAO().createOrUpdate(self);
					DiffUpdateTask.fetchNetworkingUsers(getContext(), helper, new JSONObject(userJson), false);
					// params[1] is the password, or the code in code mode, and it is stored in
					// local configuration.
					LocalConfigUnits.saveToConfig(helper, "mbUserPassword", params[1]);
					// Follow-up work is started from the background thread only after the local
					// user row has been written, because the QR code task receives that row.
					new GetNetworkingUserQRCodeTask(getActivity()).safeExecute(self);
					new UpdateEventsListTask(getActivity(), false).execute();
				}
			} catch (Exception e) {
				e.printStackTrace();
				result = null;
			} finally {
				if (helper != null) {
					OpenHelperManager.releaseHelper();
				}
			}
			return result;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// Any outcome dismisses the progress dialog before the result is shown.
			dialog.dismiss();
			if (result == null) {
				CancelableSnackBar.show(getView(), getActivity(), R.string.networking_login_error, 0).show();
			} else if (result >= 0) {
				if (mListener != null) {
					mListener.onSuccess(result);
				}
				ViewUtils.hideSoftKeyboard(getActivity());
				dismiss();
			} else {
				CancelableSnackBar.show(getView(), getActivity(), mErrorMessage, 0).show();
			}
		}
	}

	/**
	 * Asks the server to send a login code to an email address and, on the UI thread, switches the
	 * form between the email step and the code step.
	 */
	private class CheckEmailTask extends AsyncTask<String, Void, Boolean> {
		private CustomProgressDialog dialog;

		@Override
		protected void onPreExecute() {
			dialog = new CustomProgressDialog(getActivity());
			dialog.setCancelable(false);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			Boolean result = false;
			SQLiteDataHelper helper = OpenHelperManager.getHelper(getActivity(), SQLiteDataHelper.class);
			try {
				Map<String, String> headers = new HashMap<>();
				headers.put("Accept", "json");
				headers.put("Content-Type", "application/json");
				headers.put("EO-Event-Code", Global.EO_EVENT_CODE);
				headers.put("Accept-Language", Network.getAcceptLanguageHeader(Global.currentLanguage));
				NetworkRequest request = new NetworkRequest(ApiUrls.get(
						helper,ApiUrls.EXTERNAL_CODE_LOGIN), null, NetworkRequest.Method.POST,headers);
				JSONObject body = new JSONObject();
				body.put("email", String.valueOf(params[0]));
				request.setData(body.toString());
				NetworkResponse response = Network.doRequest(request);
				int code = response.getResponseCode();
				// Any 2xx status counts as success: 200 or 204 gives true, while 404 or 500 gives
				// false.
				result = code >= HttpURLConnection.HTTP_OK && code < HttpURLConnection.HTTP_MULT_CHOICE;
				if (!result) {
					// doInBackground runs off the main thread, so the snackbar is posted to the UI
					// thread. An exception gives false without this message.
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							CancelableSnackBar.show(getView(), getActivity(), R.string.no_email, 0).show();
						}
					});
				}
			} catch (Exception e) {
				e.printStackTrace();
				result = false;
			} finally {
				if (helper != null) {
					OpenHelperManager.releaseHelper();
				}
			}
			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			dialog.dismiss();
			// On success the email field is hidden and the code field, the send-new-code link and
			// the back button are shown; on failure the form returns to the email step.
			codeLoginVerified = result;
			((View) mUsername.getParent()).setVisibility(result ? View.GONE : View.VISIBLE);
			((View) mPassword.getParent()).setVisibility(result ? View.VISIBLE : View.GONE);
			sendNewCOde.setVisibility(result ? View.VISIBLE : View.GONE);
			skipPart2.setVisibility(result ? View.VISIBLE : View.GONE);
			login.setText(result ? getString(com.zalsano.vanoord.R.string.main_login_ok) : "Request authorization code");
		}
	}
}
