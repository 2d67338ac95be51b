/*
 * Shows one networking user's profile, built from the local database and refreshed from the server
 * when it is the signed-in user's own profile. getData works out the current user, then either
 * runs DiffUpdateTask and calls setData when it finishes (own profile), or calls setData and
 * createFavorites at once (anyone else). setData clears and rebuilds itemsContainer from the
 * MMUserModel, and every view it creates is routed through the single onClickListener by view id.
 * Linking a social account goes attachAccount, then startLoginActivity, then onActivityResult,
 * then LinkAccountTask, and getData runs again when the task succeeds. userId must come from
 * setUserId or saved state before onActivityCreated, because getData does nothing while it is -1.
 */
package com.zalsano.vanoord.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalsano.vanoord.R;
import com.zalsano.vanoord.activities.BaseActivity;
import com.zalsano.vanoord.activities.BucketsActivity;
import com.zalsano.vanoord.activities.NetworkingChangePasswordActivity;
import com.zalsano.vanoord.activities.NetworkingChatActivity;
import com.zalsano.vanoord.activities.NetworkingRegisterActivity;
import com.zalsano.vanoord.activities.SendEmailActivity;
import com.zalsano.vanoord.activities.SendInviteActivity;
import com.zalsano.vanoord.activities.SplashActivity;
import com.zalsano.vanoord.activities.WebViewOauthActivity;
import com.zalsano.vanoord.core.Settings;
import com.zalsano.vanoord.db.SQLiteDataHelper;
import com.zalsano.vanoord.models.RequestResult;
import com.zalsano.vanoord.models.mainmodels.MMUserModel;
import com.zalsano.vanoord.models.mainmodels.UserModel;
import com.zalsano.vanoord.network.Network;
import com.zalsano.vanoord.tasks.DiffUpdateTask;
import com.zalsano.vanoord.tasks.GetBucketListTask;
import com.zalsano.vanoord.tasks.LinkAccountTask;
import com.zalsano.vanoord.tasks.UnRegisterUserNotifications;
import com.zalsano.vanoord.utils.ActivityUnits;
import com.zalsano.vanoord.utils.AsyncImageLoader;
import com.zalsano.vanoord.utils.ConfigUnits;
import com.zalsano.vanoord.utils.LFUtils;
import com.zalsano.vanoord.utils.LocalConfigUnits;
import com.zalsano.vanoord.utils.NetworkingUtils;
import com.zalsano.vanoord.utils.ViewUtils;
import com.zalsano.vanoord.widgets.CircularImageView;
import com.zalsano.vanoord.widgets.DrawableAlignedButton;
import com.zalsano.vanoord.widgets.dialogs.CancelableSnackBar;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.j256.ormlite.android.apptools.OpenHelperManager;

public class NetworkingProfileFragment extends BaseFragment {

    /**
     * Request codes for the social login screens; onActivityResult maps each one to a
     * LinkAccountTask type.
     */
    public static final int REQUEST_NETWORKING_LINKEDIN = 10111;
    public static final int REQUEST_NETWORKING_TWITTER = 10222;
    public static final int REQUEST_NETWORKING_FACEBOOK = 10333;
    public static final int REQUEST_NETWORKING_GOOGLE = 10444;
    public static final int REQUEST_NETWORKING_RESISTER = 10176;
    /**
     * Intent extra that tells WebViewOauthActivity which network the login is for; its value is
     * one of the request codes above.
     */
    public static final String ARG_SELECTED_ACCOUNT = "selected_account";
    /**
     * Boolean extra read from the hosting activity's intent; when true, the user's own profile was
     * opened from a user list and is treated as read-only for account linking.
     */
    public static final String ARG_CURRENT_USER_FROM_LIST = "current_user_from_list";
    /**
     * Request code for the edit screen; an OK result reloads the profile.
     */
    public static final int REQUEST_EDIT = 100;
    /**
     * Bundle key that keeps userId across recreation so getData can run again after a restore.
     */
    private static final String USER_ID_KEY = "user_id";

    /**
     * Pending server refresh, started only when the profile shown is the signed-in user's own.
     */
    private DiffUpdateTask task = null;

    private LinearLayout header;
    private CircularImageView image;
    private TextView name;
    private TextView scoreView;
    private View companyView;
    private TextView company;
    private View positionView;
    private TextView position;
    private View sectorView;
    private TextView sector;
    private View expertiseView;
    private TextView expertise;
    private ViewGroup itemsContainer;
    private ViewGroup stickyContainer;
    private TextView fullInfoView;
    private ImageView fullDescriptionArrow;

    private int interactiveTextColor;
    private Button favoriteAdd;
    private Button favoriteRemove;

    private int baseMarginHalf;
    /**
     * Whether the about text is expanded; it is toggled by the arrow below the text.
     */
    private boolean fullInfoOpen;
    /**
     * Id of the profile being shown; -1 means none has been set yet, and getData returns early in
     * that case.
     */
    private int userId = -1;
    /**
     * Local id of the signed-in user, re-read on every getData; -1 when no self user exists.
     */
    private int currentUserId = -1;

    private String location;
    private String locationInteractive;
    private String address;
    private String email;
    private String phone;
    private String webSite;
    private String linkedinUrl;
    private String facebookUrl;
    private String about;
    /**
     * Score between the shown user and the current user, loaded in getData and formatted with
     * scorePattern.
     */
    private int score = -1;
    private String scorePattern;

    /**
     * Cleared in onDestroy so that a DiffUpdateTask finishing late does not touch views that are
     * gone.
     */
    private boolean isTaskRun = false;
    private boolean isScoreEnabled = false;
    private boolean useCodeLogin;
    /**
     * Choice from the overwrite dialog in attachAccount, later handed to
     * LinkAccountTask.setRewrite in onActivityResult.
     */
    private boolean rewriteAccount;
    private boolean currentUserFromList;
    private boolean contactEnabled;
    private boolean invitationsEnabled;
    /**
     * Favourite state taken as the baseline for isFavoriteChanged; it is reset in setData and
     * onResume.
     */
    private boolean isFavoriteFromStart;
    private LayoutInflater inflater;
    /**
     * Built only when a self user exists locally; otherwise it stays null, and onPause and
     * onDestroy skip it.
     */
    private GoogleApiClient googleApiClient;
    /**
     * Row for the user being shown; it is reloaded by setData and onResume and written back by the
     * favourite buttons.
     */
    private MMUserModel model;
    private boolean mediaGalleryEnabled;
    private boolean bucketListEnabled;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets the fragment take part in the options menu.
        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Finds the fixed header views; everything below the header is built at run time in
        // setData.
        View content = inflater.inflate(R.layout.networking_profile, container, false);
        header = (LinearLayout) content.findViewById(R.id.header);
        image = (CircularImageView) content.findViewById(R.id.image);
        name = (TextView) content.findViewById(R.id.title);
        scoreView = (TextView) content.findViewById(R.id.score);
        companyView = content.findViewById(R.id.company);
        // The four header rows share one row layout with an icon, a text and an arrow, so the
        // arrow is hidden and each row gets its own white icon.
        companyView.findViewById(R.id.arrow).setVisibility(View.GONE);
        company = (TextView) companyView.findViewById(R.id.text);
        ((ImageView) companyView.findViewById(R.id.icon)).setImageDrawable(getResources().getDrawable(R.drawable.ic_company_white));
        positionView = content.findViewById(R.id.position);
        positionView.findViewById(R.id.arrow).setVisibility(View.GONE);
        position = (TextView) positionView.findViewById(R.id.text);
        ((ImageView) positionView.findViewById(R.id.icon)).setImageDrawable(getResources().getDrawable(R.drawable.ic_position_white));
        sectorView = content.findViewById(R.id.sector);
        sectorView.findViewById(R.id.arrow).setVisibility(View.GONE);
        sector = (TextView) sectorView.findViewById(R.id.text);
        ((ImageView) sectorView.findViewById(R.id.icon)).setImageDrawable(getResources().getDrawable(R.drawable.ic_sector_white));
        expertiseView = content.findViewById(R.id.expertise);
        expertiseView.findViewById(R.id.arrow).setVisibility(View.GONE);
        expertise = (TextView) expertiseView.findViewById(R.id.text);
        ((ImageView) expertiseView.findViewById(R.id.icon)).setImageDrawable(getResources().getDrawable(R.drawable.ic_expertise_white));
        itemsContainer = (ViewGroup) content.findViewById(R.id.items_container);
        stickyContainer = (ViewGroup) content.findViewById(R.id.sticky_container);
        fullInfoView = (TextView) content.findViewById(R.id.full_description_text_view);
        fullDescriptionArrow = (ImageView) content.findViewById(R.id.full_description_arrow);
        // Only the expand arrow is wired here, because the other clickable views do not exist
        // until setData creates them.
        fullDescriptionArrow.setOnClickListener(onClickListener);

        return content;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        inflater = LayoutInflater.from(getActivity());
        scorePattern = getString(R.string.invite_score);
        // Half the base margin, used as padding for the social icons and the connect prompt.
        baseMarginHalf = (int) getResources().getDimension(R.dimen.base_margin_half);

        ViewUtils.setDetailsHeaderImage(getActivity(), header);
        image.setBorderColor(getResources().getColor(R.color.action_bar_and_top_cel));
        image.setBorderWidth(LFUtils.getPixelsFromDp(getActivity(), 2));
        // The helper is released in the finally block, so it is given back even if a config read
        // or getData throws.
        SQLiteDataHelper helper = getHelperInternal();
        try {
            isScoreEnabled = ConfigUnits.getBoolean(helper, "scoreEnabled");
            useCodeLogin = ConfigUnits.getBoolean(helper, "isUseCodeLogin");
            mediaGalleryEnabled = ConfigUnits.getBoolean(helper, "mediaGalleryEnabled");
            interactiveTextColor = LFUtils.getInteractiveTextColor(helper);
            bucketListEnabled = ConfigUnits.getBoolean(helper, "isBucketListButtonEnabled");
            // Config flags are read once here; setData and the click handler use these cached
            // values.
            currentUserFromList = getActivity().getIntent().getBooleanExtra(ARG_CURRENT_USER_FROM_LIST, false);
            contactEnabled = ConfigUnits.getBoolean(helper, "usersContactEnabled");
            invitationsEnabled = ConfigUnits.getBoolean(helper, "networkingInvitationsEnabled");
            // A restored userId replaces whatever setUserId set before recreation.
            if (savedInstanceState != null) {
                userId = savedInstanceState.getInt(USER_ID_KEY);
            }
            // Google sign-in is set up only when a self user exists, since linking accounts is
            // offered only on that user's own profile.
            if (NetworkingUtils.ensureSelfUserExist(helper) != -1) {
                GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestIdToken(getString(R.string.server_client_id))
                        .requestEmail()
                        .build();

                googleApiClient = new GoogleApiClient.Builder(getActivity())
                        .enableAutoManage(getActivity(), new GoogleApiClient.OnConnectionFailedListener() {
                            @Override
                            public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
                                CancelableSnackBar.show(getRootView(), getActivity(), getString(R.string.unknown_error), 0).show();
                            }
                        })
                        .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                        .build();
            }
            // getData loads the profile with a helper of its own, while this method's helper is
            // still held.
            getData();
        } finally {
            if (helper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The favourite buttons exist only after createFavorites, meaning only on another user's
        // profile, so the own profile skips this reload.
        if (favoriteAdd != null && favoriteRemove != null) {
            SQLiteDataHelper helper = getHelperInternal();
            try {
                // Re-reads the row so that favourite changes made on other screens show here, and
                // makes that state the new baseline for isFavoriteChanged.
                model = helper.getMMUserDAO().queryForId(userId);
                if (model == null) {
                    // Returning inside the try still runs the finally block, so the helper is
                    // released.
                    return;
                }
                isFavoriteFromStart = model.isFavorite();
                updateFavoritesButtons();
            } finally {
                if (helper != null) {
                    releaseHelperInternal();
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing the flag makes the pending DiffUpdateTask skip its onPostExecute UI work. The
        // task itself is not cancelled.
        if (task != null) {
            isTaskRun = false;
        }
        // The Google client is detached from the activity and disconnected both here and in
        // onPause, and only while it is connected.
        if (googleApiClient != null && googleApiClient.isConnected()) {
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

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saved so that onActivityCreated can restore the same profile.
        outState.putInt(USER_ID_KEY, userId);
    }

    @Override
    public void onActivityResult(final int requestCode, int resultCode, Intent data) {
        // Every non-OK result is dropped, including a login the user cancelled, so no link task
        // starts.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        if (requestCode == REQUEST_EDIT) {
            // The edit screen has saved changes, so the profile is rebuilt from the updated data.
            getData();
        } else if (requestCode == REQUEST_NETWORKING_LINKEDIN
                || requestCode == REQUEST_NETWORKING_TWITTER
                || requestCode == REQUEST_NETWORKING_FACEBOOK
                || requestCode == REQUEST_NETWORKING_GOOGLE) {
            if (data == null) {
                // The login screens return their token in the data intent; with no intent there is
                // nothing to link.
                CancelableSnackBar.show(getView(), getActivity(), getString(R.string.unknown_error), 0).show();
            } else {
                final LinkAccountTask task;
                // On success the profile reloads, so the new social link appears and the connect
                // row changes.
                task = new LinkAccountTask(getActivity()) {
                    @Override
                    protected void onPostExecute(RequestResult result) {
                        super.onPostExecute(result);
                        if (result.getStatus() == RequestResult.Status.OK) {
                            getData();
                        }
                    }
                };
                // WebViewOauthActivity returns the token in the "token" extra; for Google this
                // value is replaced below by the account's ID token.
                String accessString = data.getStringExtra("token");
                // true means link rather than unlink. rewriteAccount carries the user's answer to
                // the overwrite dialog.
                task.setLinkTo(true);
                task.setAccessString(accessString);
                task.setRewrite(rewriteAccount);
                switch (requestCode) {
                    case REQUEST_NETWORKING_LINKEDIN:
                        task.setTaskType(LinkAccountTask.TaskType.LINKEDIN);
                        break;
                    case REQUEST_NETWORKING_TWITTER:
                        task.setTaskType(LinkAccountTask.TaskType.TWITTER);
                        break;
                    case REQUEST_NETWORKING_FACEBOOK:
                        task.setTaskType(LinkAccountTask.TaskType.FACEBOOK);
                        break;
                    case REQUEST_NETWORKING_GOOGLE:
                        // The Google result is read from the sign-in intent, and the task type and
                        // ID token are set only when sign-in succeeded and an account is present.
                        GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
                        if (result.isSuccess()) {
                            GoogleSignInAccount acct = result.getSignInAccount();
                            if (acct != null) {
                                task.setAccessString(acct.getIdToken());
                                task.setTaskType(LinkAccountTask.TaskType.GOOGLE);
                            }
                        }
                        break;
                    default:
                        break;
                }
                task.execute();
            }
        }
    }

    /**
     * One listener for the whole screen: every view built in setData, createSocial, createButton
     * and createFavorites gets an id that picks a case here.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.bucket_list: {
                    // Loads the user's bucket list first, then opens BucketsActivity for the same
                    // user once the task has finished.
                    final GetBucketListTask task = new GetBucketListTask(getActivity(), userId) {
                        @Override
                        protected void onPostExecute(Boolean isSuccess) {
                            super.onPostExecute(isSuccess);
                            getActivity().startActivityForResult(new Intent(getActivity(), BucketsActivity.class).putExtra("user_id", userId), 0);
                        }
                    };
                    task.execute();
                    break;
                }
                case R.id.chat: {
                    SQLiteDataHelper helper = getHelperInternal();
                    try {
                        // Chat needs an external login first. On success the flag is stored and
                        // the id returned by the login becomes currentUserId before the chat
                        // opens.
                        if (!Settings.get().getBoolean("externallyLoggedIn")) {
                            ExternalLoginDialogFragment dialogFragment = ExternalLoginDialogFragment.newInstance(true);
                            dialogFragment.setListener(new ExternalLoginDialogFragment.OnLoginListener() {
                                @Override
                                public void onSuccess(int id) {
                                    Settings.get().putBoolean("externallyLoggedIn", true);
                                    currentUserId = id;
                                    startChat();
                                }

                                @Override
                                public void onCancel() {

                                }
                            });
                            dialogFragment.show(getFragmentManager(), "LOGIN_DIALOG");
                        } else {
                            startChat();
                        }
                    } finally {
                        if (helper != null) {
                            releaseHelperInternal();
                        }
                    }
                    break;
                }
                case R.id.change_password:
                    // Passes through the title the hosting activity was opened with.
                    startActivity(new Intent(getActivity(), NetworkingChangePasswordActivity.class)
                            .putExtra("title", getActivity().getIntent().getStringExtra("title")));
                    break;
                case R.id.edit:
                    editAcc();
                    break;
                case R.id.email:
                    // Mails through the in-app SendEmailActivity when user contact is enabled, and
                    // otherwise hands the address to ActivityUnits.writeEmail.
                    if (contactEnabled) {
                        startActivity(new Intent(getActivity(), SendEmailActivity.class).putExtra("recipient", email));
                    } else {
                        ActivityUnits.writeEmail(getActivity(), email);
                    }
                    break;
                case R.id.linkedin:

                    // On the signed-in user's own profile, when it was not opened from a list, the
                    // icon starts linking; anywhere else it opens the stored profile URL.
                    if (userId == currentUserId && !currentUserFromList) {
                        attachAccount(REQUEST_NETWORKING_LINKEDIN);
                    } else {
                        getActivity().startActivityForResult(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(linkedinUrl)), 0);
                    }

                    break;
                case R.id.twitter:

                    // Twitter only has a linking action, and only on the user's own profile.
                    if (userId == currentUserId && !currentUserFromList) {
                        attachAccount(REQUEST_NETWORKING_TWITTER);
                    }

                    break;
                case R.id.facebook:

                    if (userId == currentUserId && !currentUserFromList) {
                        attachAccount(REQUEST_NETWORKING_FACEBOOK);
                    } else {
                        getActivity().startActivityForResult(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(facebookUrl)), 0);
                    }
                    break;
                case R.id.invite:
                    // Sends the current user as the author, as a String, and the shown user as the
                    // invitee, as an int.
                    getActivity().startActivityForResult(new Intent(getActivity(), SendInviteActivity.class)
                            .putExtra("authorId", String.valueOf(currentUserId))
                            .putExtra("invitedId", userId), 0);
                    break;
                case R.id.location:
                    // The location row is made clickable only when locationInteractive is
                    // non-empty and the location is not fictive, and that requires getLocationId
                    // to be non-null, so the id is present here.
                    ActivityUnits.openFloorMapActivity(getActivity(), model.getLocationId().getId());
                    break;
                case R.id.website:
                    ActivityUnits.goToWebSite(getActivity(), webSite);
                    break;
                case R.id.telephone:
                    ActivityUnits.makeCall(getActivity(), phone);
                    break;
                case R.id.favorite_remove:
                    // The button is disabled while the favourite flag is written to the database,
                    // then the add and remove buttons swap and the button is enabled again.
                    v.setEnabled(false);
                    model.setFavorite(false);
                    SQLiteDataHelper helper = getHelperInternal();
                    try {
                        helper.getMMUserDAO().update(model);
                    } finally {
                        if (helper != null) {
                            releaseHelperInternal();
                        }
                    }
                    updateFavoritesButtons();
                    v.setEnabled(true);
                    break;
                case R.id.favorite_add:
                    v.setEnabled(false);
                    model.setFavorite(true);
                    helper = getHelperInternal();
                    try {
                        helper.getMMUserDAO().update(model);
                    } finally {
                        if (helper != null) {
                            releaseHelperInternal();
                        }
                    }
                    updateFavoritesButtons();
                    v.setEnabled(true);
                    break;
                case R.id.user_gallery:
                    ActivityUnits.goToModuleByActionType(1006, getActivity(), null, null);
                    break;
                case R.id.full_description_arrow:
                    // Switches between a 5-line preview with a down arrow and the full text with
                    // an up arrow.
                    if (fullInfoOpen) {
                        fullInfoView.setMaxLines(5);
                        fullDescriptionArrow.setImageDrawable(getResources().getDrawable(R.drawable.ic_arrow_down_black));
                    } else {
                        fullInfoView.setMaxLines(Integer.MAX_VALUE);
                        fullDescriptionArrow.setImageDrawable(getResources().getDrawable(R.drawable.ic_arrow_up_black));
                    }
                    fullInfoOpen = !fullInfoOpen;
                    break;
            }
        }
    };

    private void getData() {
        // Nothing can load until setUserId or restored state supplies a profile id.
        if (userId == -1) {
            return;
        }
        final SQLiteDataHelper helper = getHelperInternal();

        try {
            // Re-read each time, because logging in through the chat dialog or on another screen
            // may have created the self user.
            currentUserId = NetworkingUtils.ensureSelfUserExist(helper);

            // The score is loaded before the branch, so setData can format it in either case.
            score = helper.getPreparedQueries().getScoreForOneUser(userId, currentUserId);

            // Own profile: the progress bar is shown while networking users are pulled from the
            // server, then the refreshed row is drawn. No favourite buttons are created for it.
            if (currentUserId == userId) {
                isTaskRun = true;
                ((BaseActivity) getActivity()).updateProgressBarVisibility(true);
                task = new DiffUpdateTask(getActivity(), null, null, DiffUpdateTask.UPDATE_NETWORKING_USERS, false, false) {
                    @Override
                    protected void onPostExecute(UpdateResult updateResult) {
                        super.onPostExecute(updateResult);
                        // Skips the UI work if the fragment was destroyed (isTaskRun cleared) or
                        // has lost its activity while the task ran.
                        if (isTaskRun && getActivity() != null) {
                            ((BaseActivity) getActivity()).updateProgressBarVisibility(false);
                            setData(currentUserId);
                        }
                    }
                };
                task.execute();
            } else {
                // Another user's profile is drawn straight from the local data, and the favourite
                // buttons are added; createFavorites needs the model that setData loads.
                setData(userId);
                createFavorites();
            }
        } finally {
            if (helper != null) {
                releaseHelperInternal();
            }
        }
    }

    private void setData(int mUserId) {
        // isSelf picks the own-profile layout, and isUserEntered says whether any self user
        // exists, which gates the score, the invite button and the edit buttons.
        boolean isSelf = mUserId == currentUserId;
        boolean isUserEntered = currentUserId != -1;
        // The container is rebuilt from scratch on each call, so reloading after an edit or a link
        // does not duplicate rows.
        itemsContainer.removeAllViews();

        SQLiteDataHelper helper = getHelperInternal();

        try {
            model = helper.getMMUserDAO().queryForId(mUserId);
            if (model == null) {
                // The user no longer exists locally: log out if it is the current user, otherwise close the profile
                if (currentUserId == mUserId) {
                    // Notifications are unregistered first; only if that succeeds is the local
                    // user data deleted and the app restarted at SplashActivity with the
                    // activities above it cleared.
                    new UnRegisterUserNotifications(getContext(), currentUserId, false, true) {
                        @Override
                        protected void onPostExecute(Boolean result) {
                            if (result) {
                                NetworkingUtils.deleteCurrentUserData(getContext(), currentUserId);
                                ((BaseActivity) getContext()).startActivityForResult(
                                        new Intent(getContext(), SplashActivity.class)
                                                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP), 0);
                            }
                        }
                    }.execute();
                } else {
                    // A missing other user closes the screen after marking the result as removed,
                    // so the caller can react to it.
                    activity.setResultRemoved();
                    model = null;
                    activity.finish();
                }
                return;
            }
            // The favourite state at load time becomes the baseline that isFavoriteChanged
            // compares against.
            isFavoriteFromStart = model.isFavorite();

            // An empty string when the user has no location entity, so no interactive location row
            // is drawn.
            locationInteractive = model.getLocationId() == null ? "" : model.getLocationId().getTitle();
            location = model.getLocation();
            webSite = model.getWebSite().replaceAll("https?://", "");
            phone = model.getPhone();
            address = model.getAddress();
            about = model.getAbout();

            AsyncImageLoader.displayImage(image, model.getImageId());
            name.setText(model.getCurrentName(true));
            // The email stays blank on the user's own profile, so no email icon is offered there.
            email = isSelf ? "" : model.getEmail();
            company.setText(model.getCompany());
            position.setText(model.getPosition());
            sector.setText(model.getSector());
            expertise.setText(model.getExpertise());

            // The LinkedIn URL is kept only on the user's own profile; for anyone else it is null,
            // so their social row can show only email and Facebook.
            linkedinUrl = !isSelf ? null : model.getLinkedInUrl();
            facebookUrl = model.getFacebookUrl();
            // Each header row's visibility is decided from its displayed text; the non-empty
            // placeholder literal is passed instead when mUserId is -1.
            ViewUtils.setVisible(companyView, mUserId == -1 ? "setVisible" : company.getText().toString());
            ViewUtils.setVisible(positionView, mUserId == -1 ? "setVisible" : position.getText().toString());
            ViewUtils.setVisible(sectorView, mUserId == -1 ? "setVisible" : sector.getText().toString());
            ViewUtils.setVisible(expertiseView, mUserId == -1 ? "setVisible" : expertise.getText().toString());
            // Without about text both the text and its arrow are hidden.
            if (!isVisible(about)) {
                fullInfoView.setVisibility(View.GONE);
                fullDescriptionArrow.setVisibility(View.GONE);
            } else {
                // The line count is known only after layout, so the check runs in a posted
                // Runnable. The text stays INVISIBLE until then, measured but unseen, and is
                // collapsed to 5 lines with an arrow if longer.
                fullInfoView.post(new Runnable() {
                    @Override
                    public void run() {
                        if (fullInfoView.getLineCount() > 5) {
                            fullInfoView.setMaxLines(5);
                            fullDescriptionArrow.setImageDrawable(getResources().getDrawable(R.drawable.ic_arrow_down_black));
                            fullDescriptionArrow.setVisibility(View.VISIBLE);
                        }
                        ((View) fullInfoView.getParent()).setBackgroundColor(getResources().getColor(R.color.white));
                        fullInfoView.setVisibility(View.VISIBLE);
                    }
                });
                fullInfoView.setVisibility(View.INVISIBLE);
                fullInfoView.setText(about);
                ViewUtils.setWebUrlPattern(fullInfoView);
                fullInfoView.setLinkTextColor(interactiveTextColor);
            }

            // The score is shown only when scoring is enabled, the profile is someone else's and a
            // self user exists.
            scoreView.setText(String.format(scorePattern, score));
            scoreView.setVisibility((isScoreEnabled && !isSelf && isUserEntered ? View.VISIBLE : View.GONE));

            // The bucket list shows on other users' profiles, and on the own profile only when it
            // was opened from a list.
            if (bucketListEnabled && (!isSelf || currentUserFromList)) {
                createButton(R.id.bucket_list, R.drawable.ic_bucket_list, getString(R.string.bucket_list), true);
            }

            // Chat and invite are offered only on other users' profiles, each behind its own
            // config switch; invite also needs a self user.
            if (!isSelf && ConfigUnits.getBoolean(helper, "chatsTabEnabled")) {
                createButton(R.id.chat, R.drawable.networking_new_message, getString(R.string.networking_profile_chat), true);
            }

            if (invitationsEnabled && isUserEntered && !isSelf) {
                createButton(R.id.invite, R.drawable.ic_invite, getString(R.string.button_invite), true);
            }

            // A fictive location is still listed, but as plain black text with no click handler.
            boolean isFictive = model.getLocationId() != null && model.getLocationId().isFictive();
            // One shadow divider opens the details block, and only if at least one of the five
            // details rows will be drawn.
            if (isVisible(locationInteractive) || isVisible(location) || isVisible(webSite) || isVisible(phone) || isVisible(address)) {
                addDivider(true);
            }
            // The last argument is true when any later row has text, so thin dividers go only
            // between drawn rows. For example, with only a website and an address, the website row
            // gets a divider and the address row none.
            initDetailsButton(locationInteractive, R.id.location, !isFictive, R.drawable.ic_map, isFictive ? null : onClickListener, isVisible(location) || isVisible(webSite) || isVisible(phone) || isVisible(address));
            initDetailsButton(location, -1, false, R.drawable.ic_map, null, isVisible(webSite) || isVisible(phone) || isVisible(address));
            initDetailsButton(webSite, R.id.website, true, R.drawable.ic_web, onClickListener, isVisible(phone) || isVisible(address));
            initDetailsButton(phone, R.id.telephone, true, R.drawable.ic_phone, onClickListener, isVisible(address));
            initDetailsButton(address, -1, false, R.drawable.ic_address, null, false);

            ViewUtils.createItemRelations(getActivity(), 0, false, mUserId, 2, 62, inflater, itemsContainer);

            // Own-profile actions: edit always; change password only for a non-list, non-code
            // login with a stored password; the gallery when media gallery is enabled.
            if (isSelf && isUserEntered) {
                createButton(R.id.edit, R.drawable.ic_person, getString(R.string.networking_profile_edit), true);
                if (!currentUserFromList && !useCodeLogin && isVisible(LocalConfigUnits.getString(helper, "mbUserPassword"))) {
                    createButton(R.id.change_password, R.drawable.ic_key, getString(R.string.networking_change_password), false);
                }
                if (mediaGalleryEnabled) {
                    createButton(R.id.user_gallery, R.drawable.ic_person, getString(R.string.gallery), false);
                }
            }

            if (isSelf && isUserEntered) {
                if (!currentUserFromList) {
                    // When at least one network is unlinked, a "connect" prompt is shown followed
                    // by icons for the unlinked networks; tapping one starts attachAccount.
                    if (!isVisible(linkedinUrl) || !isVisible(facebookUrl)) {
                        TextView connect = new TextView(getActivity());
                        connect.setText(getString(R.string.networking_profile_socials_connect));
                        connect.setBackgroundColor(getResources().getColor(R.color.background));
                        connect.setTextColor(getResources().getColor(R.color.networking_profile_socials_connect));
                        connect.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.default_text_size));
                        connect.setPadding(baseMarginHalf * 2, baseMarginHalf * 2, baseMarginHalf * 2, baseMarginHalf);
                        itemsContainer.addView(connect);
                        createSocials(true);
                    }
                } else if (isVisible(linkedinUrl) || isVisible(facebookUrl)) {
                    addDivider(true);
                    createSocials(false);
                }

                // Copies the LinkedIn id and name from the networking row onto the local user
                // record with id 0 and saves it, so that record follows the server data.
                String linkedInId = model.getLinkedInId();
                String linkedInFullName = model.getLinkedInFullName();
                UserModel currentUserModel = helper.getUsersDAO().queryForId(0);
                currentUserModel.setLinkedInId(linkedInId);
                currentUserModel.setLinkedInName(linkedInFullName);
                helper.getUsersDAO().createOrUpdate(currentUserModel);
            } else if (isVisible(linkedinUrl) || isVisible(facebookUrl) || isVisible(email)) {
                addDivider(true);
                createSocials(false);
            }

            ViewUtils.createItemTagGroups(getActivity(), 62, mUserId, false, null, inflater, itemsContainer, true);

            // A closing shadow divider is added only when something was built above it.
            if (itemsContainer.getChildCount() > 0) {
                itemsContainer.addView(inflater.inflate(R.layout.details_divider_full_with_shadow, itemsContainer, false));
            }
        } finally {
            if (helper != null) {
                releaseHelperInternal();
            }
        }
    }

    private void attachAccount(final int account) {
        // Offline, only a snackbar is shown and no dialog opens.
        if (!Network.isNetworkAvailable(getActivity())) {
            CancelableSnackBar.show(getRootView(), getActivity(), getString(R.string.network_unavailable), -1).show();
        } else {
            // The intent is built up front so both dialog buttons start the same login, differing
            // only in rewriteAccount.
            final Intent intent = new Intent(getActivity(), WebViewOauthActivity.class);
            intent.putExtra(ARG_SELECTED_ACCOUNT, account);
            AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
            dialog.setTitle(R.string.mb_rewrite_acc_dialog_title);
            // The dialog names the profile fields the user may edit, which the linked account may
            // overwrite.
            boolean first = NetworkingUtils.isUserFieldEditable(getActivity(), "firstname");
            boolean last = NetworkingUtils.isUserFieldEditable(getActivity(), "lastname");
            boolean company = NetworkingUtils.isUserFieldEditable(getActivity(), "company");
            boolean position = NetworkingUtils.isUserFieldEditable(getActivity(), "position");

            StringBuilder stringBuilder = new StringBuilder();
            if (first) {
                if (stringBuilder.toString().isEmpty()) {
                    stringBuilder.append(", ");
                }
                stringBuilder.append(getString(R.string.mb_rewrite_acc_first_name));
                stringBuilder.append(", ");
            }
            if (last) {
                if (stringBuilder.toString().isEmpty()) {
                    stringBuilder.append(", ");
                }
                stringBuilder.append(getString(R.string.mb_rewrite_acc_last_name));
                stringBuilder.append(", ");
            }
            if (company) {
                if (stringBuilder.toString().isEmpty()) {
                    stringBuilder.append(", ");
                }
                stringBuilder.append(getString(R.string.mb_rewrite_acc_company));
                stringBuilder.append(", ");
            }
            if (position) {
                if (stringBuilder.toString().isEmpty()) {
                    stringBuilder.append(", ");
                }
                stringBuilder.append(getString(R.string.mb_rewrite_acc_position));
                stringBuilder.append(", ");
            }

            // When at least one field is listed, the final ", " is cut off; with none the list is
            // empty.
            String enabledFields = "";
            if (first || last || company || position) {
                enabledFields = stringBuilder.toString().substring(0, stringBuilder.toString().length() - 2);
            }

            dialog.setMessage(getString(R.string.mb_rewrite_acc_dialog_text, enabledFields));
            dialog.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // Yes means the linked account's data may overwrite the listed fields;
                    // onActivityResult passes this on through setRewrite.
                    rewriteAccount = true;
                    startLoginActivity(intent, account);
                }
            });
            dialog.setNegativeButton(R.string.button_no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    rewriteAccount = false;
                    startLoginActivity(intent, account);
                }
            });
            dialog.show();
        }
    }

    private void startLoginActivity(Intent intent, int account) {
        // Google uses its own sign-in intent, the others go through WebViewOauthActivity; both are
        // started from the fragment, so the result comes back to this onActivityResult.
        if (account == REQUEST_NETWORKING_GOOGLE) {
            Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(googleApiClient);
            startActivityForResult(signInIntent, REQUEST_NETWORKING_GOOGLE);
        } else {
            startActivityForResult(intent, account);
        }
    }

    private void detachAccount(final int account) {
        String shareName = "";
        switch (account) {
            case REQUEST_NETWORKING_LINKEDIN:
                shareName = getString(R.string.share_linkedin);
                break;
            case REQUEST_NETWORKING_FACEBOOK:
                shareName = getString(R.string.share_facebook);
                break;
            case REQUEST_NETWORKING_TWITTER:
                shareName = getString(R.string.share_twitter);
                break;
            case REQUEST_NETWORKING_GOOGLE:
                shareName = getString(R.string.share_google);
                break;
        }
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setMessage(getString(R.string.mb_delete_social_acc_dialog_text, shareName));
        dialog.setPositiveButton(R.string.login_dialog_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                final LinkAccountTask task = new LinkAccountTask(getActivity()) {
                    @Override
                    protected void onPostExecute(RequestResult result) {
                        super.onPostExecute(result);
                        if (result.getStatus() == RequestResult.Status.OK) {
                            getData();
                        }
                    }
                };
                task.setLinkTo(false);
                switch (account) {
                    case REQUEST_NETWORKING_LINKEDIN:
                        task.setTaskType(LinkAccountTask.TaskType.LINKEDIN);
                        break;
                    case REQUEST_NETWORKING_TWITTER:
                        task.setTaskType(LinkAccountTask.TaskType.TWITTER);
                        break;
                    case REQUEST_NETWORKING_FACEBOOK:
                        task.setTaskType(LinkAccountTask.TaskType.FACEBOOK);
                        break;
                    case REQUEST_NETWORKING_GOOGLE:
                        task.setTaskType(LinkAccountTask.TaskType.GOOGLE);
                        break;
                    default:
                        break;
                }
                task.execute();
            }
        });
        dialog.setNegativeButton(R.string.cancel, null);
        dialog.show();
    }

    private void editAcc() {
        // Opens the registration screen in update mode, prefilled from the model and the header
        // texts; an OK result comes back as REQUEST_EDIT and reloads the profile.
        Intent intent = new Intent(getActivity(), NetworkingRegisterActivity.class);
        intent.putExtra("update", true);
        intent.putExtra("email", email);
        intent.putExtra("company", company.getText());
        intent.putExtra("position", position.getText());
        intent.putExtra("logo_id", model.getImageId());
        intent.putExtra("first_name", model.getFirstName());
        intent.putExtra("last_name", model.getLastName());
        intent.putExtra("insertion", model.getInsertion());
        intent.putExtra("address", model.getAddress());
        intent.putExtra("phone", model.getPhone());
        intent.putExtra("website", model.getWebSite());
        intent.putExtra("sector", model.getSector());
        intent.putExtra("expertise", model.getExpertise());
        intent.putExtra("hidden", model.isHidden());
        intent.putExtra("about", model.getAbout());
        intent.putExtra("imageId", model.getImageId());
        intent.putExtra("title", getString(R.string.networking_register_update));
        startActivityForResult(intent, REQUEST_EDIT);
    }

    private void resetAcc() {
        LinkAccountTask task;
        task = new LinkAccountTask(getActivity()) {
            @Override
            protected void onPostExecute(RequestResult result) {
                super.onPostExecute(result);
                if (result.getStatus() == RequestResult.Status.OK) {
                    getData();
                }
            }
        };
        task.setTaskType(LinkAccountTask.TaskType.RESET);
        task.execute();
    }

    private void startChat() {
        // Opens the chat with the user being shown. It is started from the activity, so its result
        // does not reach this fragment's onActivityResult.
        Intent intent = new Intent(getActivity(), NetworkingChatActivity.class);
        intent.putExtra("user_id", userId);
        intent.putExtra("title", getActivity().getIntent().getStringExtra("title"));
        getActivity().startActivityForResult(intent, 0);
    }

    /**
     * With isConnect true, icons are added for networks whose URL is empty, to link them; with
     * false, for networks whose URL is set, plus email. For example, a LinkedIn URL with no
     * Facebook URL and isConnect true gives only the Facebook icon.
     */
    private void createSocials(boolean isConnect) {
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setPadding(baseMarginHalf, baseMarginHalf, baseMarginHalf, baseMarginHalf);
        layout.setBackgroundColor(getResources().getColor(R.color.white));

        if (!isConnect && isVisible(email)) {
            layout.addView(createSocial(R.id.email, R.drawable.ic_details_email));
        }
        if (isConnect != isVisible(linkedinUrl)) {
            layout.addView(createSocial(R.id.linkedin, R.drawable.ic_details_linkedin));
        }
        if (isConnect != isVisible(facebookUrl)) {
            layout.addView(createSocial(R.id.facebook, R.drawable.ic_details_facebook));
        }

        itemsContainer.addView(layout);
    }

    /**
     * The id lets the shared onClickListener tell the icons apart.
     */
    private ImageView createSocial(int id, int resId) {
        ImageView social = new ImageView(getActivity());
        social.setId(id);
        social.setPadding(baseMarginHalf, baseMarginHalf, baseMarginHalf, baseMarginHalf);
        social.setImageResource(resId);
        social.setOnClickListener(onClickListener);
        return social;
    }

    private void createFavorites() {
        // Both buttons share a weight of 1 in one row, and updateFavoritesButtons then hides one
        // of them, so the visible button fills the row. It reads model, so setData must run first.
        stickyContainer.removeAllViews();
        LinearLayout layout = new LinearLayout(getActivity());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        favoriteAdd = ViewUtils.createFavoriteButton(getActivity(), true, R.string.button_favorite_add, onClickListener);
        favoriteRemove = ViewUtils.createFavoriteButton(getActivity(), false, R.string.button_favorite, onClickListener);
        layout.addView(favoriteAdd, params);
        layout.addView(favoriteRemove, params);
        updateFavoritesButtons();
        stickyContainer.addView(layout);
    }

    /**
     * Shows exactly one of the two buttons: add when not a favourite, remove when it is.
     */
    private void updateFavoritesButtons() {
        favoriteAdd.setVisibility(model.isFavorite() ? View.GONE : View.VISIBLE);
        favoriteRemove.setVisibility(model.isFavorite() ? View.VISIBLE : View.GONE);
    }

    /**
     * A shadowed full divider or a plain full divider goes above each button, and the id routes
     * its clicks through the shared listener.
     */
    private void createButton(int id, int iconId, String text, boolean withShadow) {
        if (withShadow) {
            addDivider(true);
        } else {
            itemsContainer.addView(inflater.inflate(R.layout.details_divider_full, itemsContainer, false));
        }
        Button button = new DrawableAlignedButton(getActivity());
        button.setBackgroundResource(R.drawable.networking_button_with_shadow);
        button.setCompoundDrawablesWithIntrinsicBounds(iconId, 0, 0, 0);
        button.setCompoundDrawablePadding(LFUtils.getPixelsFromDp(getActivity(), 2));
        button.setText(text);
        button.setTextColor(getResources().getColor(R.color.black));
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.default_text_size));
        button.setId(id);
        button.setOnClickListener(onClickListener);
        itemsContainer.addView(button);
    }

    private void initDetailsButton(String text, int id, boolean interactive, int iconId, View.OnClickListener onClickListener, boolean withDetails) {
        // An empty text skips the whole row, divider included, so the withDetails flags must look
        // only at rows that will be drawn.
        if (!TextUtils.isEmpty(text)) {
            ViewGroup detailsItem = (ViewGroup) inflater.inflate(R.layout.details_item, itemsContainer, false);
            ((ImageView) detailsItem.findViewById(R.id.icon)).setImageResource(iconId);
            TextView view = (TextView) detailsItem.findViewById(R.id.text);
            view.setText(text);
            // -1 keeps the layout's own id, for rows that are not clickable.
            if (id != -1) {
                view.setId(id);
            }
            if (onClickListener != null) {
                view.setOnClickListener(onClickListener);
            }
            // Clickable rows and links inside them use the configured interactive colour; the
            // others are black.
            if (interactive) {
                view.setTextColor(interactiveTextColor);
                view.setLinkTextColor(interactiveTextColor);
            } else {
                view.setTextColor(getResources().getColor(R.color.black));
            }
            itemsContainer.addView(detailsItem);
            if (withDetails) {
                addDivider(false);
            }
        }
    }

    private void addDivider(boolean full) {
        // full picks the full-width divider with a shadow, used between sections; otherwise the
        // inset divider used between detail rows.
        itemsContainer.addView(inflater.inflate(full ? R.layout.details_divider_full_with_shadow : R.layout.details_divider, itemsContainer, false));
    }

    private boolean isVisible(String field) {
        // A field counts as visible when it is neither null nor empty.
        return !TextUtils.isEmpty(field);
    }

    public void setUserId(int userId) {
        // Must be called before onActivityCreated, or nothing loads; after that, call update to
        // reload.
        this.userId = userId;
    }

    public void update() {
        // Rebuilds the whole profile, including a server refresh on the own profile.
        getData();
    }

    public int getHeaderHeight() {
        // 0 until the view is created.
        return header != null ? header.getHeight() : 0;
    }

    public boolean isFavoriteChanged() {
        // True when the favourite flag differs from the loaded baseline, and also on the own
        // profile, so the caller refreshes in that case too.
        return (model != null && isFavoriteFromStart != model.isFavorite()) || userId == currentUserId;
    }

}
