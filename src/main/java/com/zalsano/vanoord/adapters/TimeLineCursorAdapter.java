/*
 * Turns rows of a timeline cursor into list items that show the poster, the message text, an
 * optional image, the cheer and reaction counts, and action buttons. newView inflates each row
 * once, caches its child views in a ViewHolder and attaches one shared click listener. bindView
 * fills the row from the current cursor position and stores message and user ids in view tags,
 * which the click listener reads back to decide what to act on. Cheering and reacting need an
 * external login first. After a cheer is sent, the local database row is toggled and the host
 * context, which must implement UpdateFragmentListener, is asked to refresh.
 */
package com.zalsano.vanoord.adapters;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.text.Html;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalsano.vanoord.R;
import com.zalsano.vanoord.activities.BaseActivity;
import com.zalsano.vanoord.activities.NetworkingProfileActivity;
import com.zalsano.vanoord.activities.TimeLineMessageDetailsActivity;
import com.zalsano.vanoord.activities.TimeLineNewMessageActivity;
import com.zalsano.vanoord.core.Global;
import com.zalsano.vanoord.core.Settings;
import com.zalsano.vanoord.db.SQLiteDataHelper;
import com.zalsano.vanoord.fragments.ExternalLoginDialogFragment;
import com.zalsano.vanoord.interfaces.TimeLineMenuInterface;
import com.zalsano.vanoord.interfaces.UpdateInterface;
import com.zalsano.vanoord.models.mainmodels.LabelsModel;
import com.zalsano.vanoord.models.mainmodels.TimeLineMessageModel;
import com.zalsano.vanoord.network.Network;
import com.zalsano.vanoord.tasks.GetTimeLineMessagesTask;
import com.zalsano.vanoord.tasks.SendTimeLineCheersTask;
import com.zalsano.vanoord.utils.AsyncImageLoader;
import com.zalsano.vanoord.utils.ConfigUnits;
import com.zalsano.vanoord.utils.DateUtils;
import com.zalsano.vanoord.utils.ImageUtils;
import com.zalsano.vanoord.utils.LFUtils;
import com.zalsano.vanoord.utils.NetworkingUtils;
import com.zalsano.vanoord.widgets.CustomProgressDialog;
import com.zalsano.vanoord.widgets.dialogs.CancelableSnackBar;
import com.j256.ormlite.android.apptools.OpenHelperManager;

public class TimeLineCursorAdapter extends CursorAdapter {

    /**
     * Projection whose result names bindView looks up: "_id", "messageImage" for the message
     * picture and the bare "image" for the poster's picture, so renaming an alias here means
     * changing the matching getColumnIndex call too.
     */
    public static final String[] COLUMNS = {"T._id", "user_id", "message", "cheers", "T.image AS messageImage",
            "postedAt", "cheers_count", "cheers_count", "reactions", "is_flaged",
            "T.content_data", "T.content_type",
            "full_name", "first_name", "last_name",
            "name_insertion", "position", "company", "U.image", "eventId"};

    private Context context;
    private LayoutInflater inflater;
    /**
     * The host context. Cheer success and flag call it with true, delete calls it with false, and
     * login during a cheer calls it with true.
     */
    private UpdateFragmentListener updateFragmentListener;
    private String title;
    /**
     * May be null, so it is checked before use. It is notified after a login started from the
     * reaction button, and it is also handed to the item menu.
     */
    private UpdateInterface userLoggedInListener;
    /**
     * Passed into every activity, task and menu this adapter starts.
     */
    private int eventId;

    /**
     * Format patterns are read once. messagePattern wraps the shortened message text, and the two
     * counter patterns take the reaction count, plus the cheer count for the like pattern.
     */
    private final String messagePattern;
    private final String countersNoOneLikePattern;
    private final String countersLikePattern;
    private int greyColor;

    /**
     * Labels come from the database and are only applied in newView, so a recycled row keeps the
     * label it was inflated with.
     */
    private String cheersText;
    private String unCheersText;

    /**
     * One instance of each is shared by the image container and image of every row, so all message
     * images get the same computed height.
     */
    private LinearLayout.LayoutParams messageImageParentParams;
    private FrameLayout.LayoutParams messageImageParams;

    /**
     * Number of characters dropped from the cut message before the pattern is appended. It is only
     * used in the layout listener in bindView.
     */
    private int moreLength;

    private String timeZone;
    private int interactiveTextColor;

    /**
     * Reads every resource, label and database setting once, so binding a row needs no further
     * lookups apart from the current user id.
     */
    public TimeLineCursorAdapter(Context context, Cursor c, String title,
                                 UpdateInterface userLoggedInListener, int eventId) {
        // The third argument turns on autoRequery, so the adapter re-queries its cursor when the
        // underlying content changes.
        super(context, c, true);
        // Fails at construction rather than later, when a cheer, flag or delete would need to call
        // back into the host.
        if (context instanceof UpdateFragmentListener) {
            updateFragmentListener = (UpdateFragmentListener) context;
        } else {
            throw new IllegalArgumentException("Activity must implement UpdateFragmentListener interface");
        }
        inflater = LayoutInflater.from(context);
        this.context = context;
        this.title = title;
        this.userLoggedInListener = userLoggedInListener;
        this.eventId = eventId;

        messagePattern = context.getResources().getString(R.string.timeline_message_pattern);
        countersNoOneLikePattern = context.getString(R.string.timeline_counters_no_one_like);
        countersLikePattern = context.getString(R.string.timeline_counters_like);

        Resources resources = context.getResources();
        greyColor = resources.getColor(R.color.grey);

        // Example: with a pattern 10 characters long, moreLength is 10 - 2 + 8 = 16.
        moreLength = messagePattern.length() - 2 + 8;

        // getHelper and releaseHelper keep a usage count on the shared helper, so every get here
        // and below is paired with a release in a finally block.
        SQLiteDataHelper helper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
        try {
            timeZone = ConfigUnits.getString(helper, "eventsTimeZone");
            interactiveTextColor = LFUtils.getInteractiveTextColor(helper);

            cheersText = LabelsModel.getLabel(helper, "Timeline_Cheers");
            unCheersText = LabelsModel.getLabel(helper, "Timeline_Uncheers");

        } finally {
            if (helper != null)
                OpenHelperManager.releaseHelper();
        }

        // Example: with a window width of 1080 and a margin of 16, the height is 9 * (1080 - 64) /
        // 16 = 571.5, cast to 571.
        int margin = (int) resources.getDimension(R.dimen.base_margin);
        // 16:9 image height for the available width
        int height = (int) (9.0 * (ImageUtils.getXWindowSize(context) - 4 * margin) / 16.0);

        // The container gets the top margin and the image inside it fills it at the same height.
        messageImageParentParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, height);
        messageImageParentParams.setMargins(0, margin, 0, 0);

        messageImageParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, height);
    }

    /**
     * Runs only when no recycled row is available. Everything that does not depend on the cursor
     * is set up here, and bindView only fills in data and visibility.
     */
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        final ViewGroup view = (ViewGroup) inflater.inflate(R.layout.timeline_item, parent, false);
        // Stops the buttons inside the row from taking focus, so the list row itself stays
        // selectable as a whole.
        view.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

        final ViewHolder holder = new ViewHolder();

        holder.userImage = (ImageView) view.findViewById(R.id.user_image);
        // All clickable children share one listener that dispatches on view id. The data for each
        // click comes from the tags bindView sets.
        holder.userImage.setOnClickListener(onClickListener);

        holder.userTitle = (TextView) view.findViewById(R.id.user_title);
        holder.userSubTitle = (TextView) view.findViewById(R.id.user_sub_title);

        holder.date = (TextView) view.findViewById(R.id.date);
        holder.date.setVisibility(View.VISIBLE);

        holder.menu = (ImageView) view.findViewById(R.id.message_menu);
        holder.menu.setOnClickListener(onClickListener);

        holder.message = (TextView) view.findViewById(R.id.message);
        holder.message.setVisibility(View.VISIBLE);
        // Five lines matches the cut that bindView's layout listener makes, when it ends the text
        // at the end of line index 4.
        holder.message.setMaxLines(5);
        holder.message.setLinkTextColor(interactiveTextColor);

        holder.messageImage = (ImageView) view.findViewById(R.id.message_image);
        holder.messageImage.setScaleType(ImageView.ScaleType.CENTER_CROP);

        // bindView later hides or shows this container, not just the image, so the margin and
        // space disappear when there is no picture.
        ViewGroup messageImageParent = (ViewGroup) holder.messageImage.getParent();
        messageImageParent.setLayoutParams(messageImageParentParams);

        holder.messageImage.setLayoutParams(messageImageParams);

        holder.counters = (TextView) view.findViewById(R.id.counters);
        holder.counters.setVisibility(View.VISIBLE);

        holder.cheers = (Button) view.findViewById(R.id.cheers);
        holder.cheers.setOnClickListener(onClickListener);
        holder.cheers.setText(cheersText);

        holder.unCheers = (Button) view.findViewById(R.id.uncheers);
        holder.unCheers.setOnClickListener(onClickListener);
        holder.unCheers.setText(unCheersText);

        holder.reaction = (Button) view.findViewById(R.id.reaction);
        holder.reaction.setOnClickListener(onClickListener);
        ViewGroup reactionParent = (ViewGroup) holder.reaction.getParent();
        reactionParent.setVisibility(View.VISIBLE);

        holder.progress = (ProgressBar) view.findViewById(R.id.progress);

        View divider = view.findViewById(R.id.buttons_divider);
        divider.setVisibility(View.VISIBLE);

        // The holder travels with the view, so bindView can reach children without calling
        // findViewById again.
        view.setTag(holder);

        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // Rows may be recycled, so every tag, text and visibility that can differ between messages
        // has to be set on each call.
        final ViewHolder holder = (ViewHolder) view.getTag();

        int id = cursor.getInt(cursor.getColumnIndex("_id"));
        int userId = cursor.getInt(cursor.getColumnIndex("user_id"));
        int contentType = cursor.getInt(cursor.getColumnIndex("content_type"));
        boolean isFlagged = cursor.getInt(cursor.getColumnIndex("is_flaged")) == 1;

        // The plain tag holds the user id for the profile click. The keyed R.id.id tag holds the
        // image id already shown, which avoids reloading the same picture on rebind.
        holder.userImage.setTag(userId);
        int imageId = cursor.getInt(cursor.getColumnIndex("image"));
        // On first bind the keyed tag is null. When the id differs, the old bitmap from a recycled
        // row is cleared before the new load starts, so a stale face does not flash.
        if (holder.userImage.getTag(R.id.id) == null || (Integer) holder.userImage.getTag(R.id.id) != imageId) {
            holder.userImage.setImageBitmap(null);
            AsyncImageLoader.displayImage(holder.userImage, imageId);
            holder.userImage.setTag(R.id.id, imageId);
        }

        holder.reaction.setTag(id);

        // Registered before the text is set, so it runs on the next layout pass, when the line
        // count of the new text is known. It removes itself after that single run.
        holder.message.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    @SuppressWarnings("deprecation")
                    public void onGlobalLayout() {
                        // cut the message after the fifth line and append the grey "more" pattern
                        if (holder.message.getLineCount() > 5) {
                            try {
                                // End offset of the fifth line, since line indexes start at zero.
                                int last = holder.message.getLayout().getLineEnd(4);

                                // Example: with last = 120 and moreLength = 16, the first 104
                                // characters go into the pattern. If last were 12, moreLength >=
                                // last, so all 12 are kept.
                                holder.message.setText(String.format(messagePattern,
                                        holder.message.getText().toString().substring(0,
                                        last - (moreLength >= last ? 0 : moreLength))));

                                // The cast holds because the text was first set with
                                // BufferType.SPANNABLE, and later setText calls keep that buffer
                                // type.
                                Spannable spannable = (Spannable) holder.message.getLayout().getText();
                                // Example: with a result length of 110 and a pattern length of 10,
                                // characters 102 to 110 are greyed, which is the pattern's own
                                // text after the inserted message.
                                spannable.setSpan(new ForegroundColorSpan(greyColor),
                                        spannable.length() - messagePattern.length() + 2, spannable.length(),
                                        Spannable.SPAN_INCLUSIVE_INCLUSIVE);

                                holder.message.setText(spannable);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        // The removal method was renamed in API 16, and the old name is used on
                        // older devices.
                        if (android.os.Build.VERSION.SDK_INT >= 16) {
                            holder.message.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        } else {
                            holder.message.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        }
                    }
                });
        // SPANNABLE is required so the layout listener can cast the laid-out text and add a colour
        // span to it.
        holder.message.setText(cursor.getString(cursor.getColumnIndex("message")),
                TextView.BufferType.SPANNABLE);
        // -1 marks a message without a picture, and the whole image container is then hidden.
        int messageImageId = cursor.getInt(cursor.getColumnIndex("messageImage"));

        ((ViewGroup) holder.messageImage.getParent()).setVisibility(messageImageId != -1 ?
                View.VISIBLE : View.GONE);
        // The tag is set to -1 as well, so a recycled row that already has no picture skips the
        // clear on the next bind.
        if (holder.messageImage.getTag(R.id.id) == null || (Integer) holder.messageImage.getTag(R.id.id) != messageImageId) {
            holder.messageImage.setImageBitmap(null);
            if (messageImageId != -1) {
                AsyncImageLoader.displayImage(context, holder.messageImage, messageImageId, holder.progress);
            }
            holder.messageImage.setTag(R.id.id, messageImageId);
        }

        SQLiteDataHelper helper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
        try {
            int currentNetworkingUserId = NetworkingUtils.ensureSelfUserExist(helper);
            // Example: a flagged message by another user hides the menu, and so does any content
            // type other than 0. The user's own flagged messages keep it.
            holder.menu.setVisibility((userId != currentNetworkingUserId && isFlagged) ||
                    contentType != 0 ? View.GONE : View.VISIBLE);
            holder.menu.setTag(id);
        } finally {
            if (helper != null)
                OpenHelperManager.releaseHelper();
        }

        // If the last name is empty, full_name is shown. Otherwise first, insertion and last are
        // joined with single spaces, so "first", "ins", "last" gives "first ins last", and an
        // empty insertion gives "first last".
        String firstName = cursor.getString(cursor.getColumnIndex("first_name"));
        String lastName = cursor.getString(cursor.getColumnIndex("last_name"));
        String nameInsertion = cursor.getString(cursor.getColumnIndex("name_insertion"));

        if (TextUtils.isEmpty(lastName)) {
            holder.userTitle.setText(cursor.getString(cursor.getColumnIndex("full_name")));
        } else {
            StringBuilder titleBuilder = new StringBuilder();
            titleBuilder.append(firstName);
            if (!TextUtils.isEmpty(nameInsertion)) {
                titleBuilder.append(' ').append(nameInsertion);
            }
            if (!TextUtils.isEmpty(lastName)) {
                titleBuilder.append(' ').append(lastName);
            }
            holder.userTitle.setText(titleBuilder.toString());
        }

        // Builds the position and then the company. Example: "P" and "X" give "P, X", an empty
        // position gives "X", and an empty result hides the subtitle.
        StringBuilder subTitleBuilder = new StringBuilder();
        subTitleBuilder.append(cursor.getString(cursor.getColumnIndex("position")));

        String company = cursor.getString(cursor.getColumnIndex("company"));
        if (!TextUtils.isEmpty(company)) {
            boolean isFirstCharacter = subTitleBuilder.length() == 0;
            subTitleBuilder.append(isFirstCharacter ? "" : ", ").append(company);
        }
        if (!TextUtils.isEmpty(subTitleBuilder.toString())) {
            holder.userSubTitle.setText(subTitleBuilder);
            holder.userSubTitle.setVisibility(View.VISIBLE);
        } else {
            holder.userSubTitle.setVisibility(View.GONE);
        }

        // A positive cheers flag means the current user already cheered, so only uncheers is
        // shown. Otherwise only cheers is shown.
        boolean hasCheers = cursor.getInt(cursor.getColumnIndex("cheers")) > 0;
        holder.cheers.setTag(id);
        holder.unCheers.setTag(id);
        holder.cheers.setVisibility(!hasCheers ? View.VISIBLE : View.GONE);
        holder.unCheers.setVisibility(hasCheers ? View.VISIBLE : View.GONE);

        holder.date.setText(DateUtils.getTimeLineDate(context, timeZone,
                cursor.getString(cursor.getColumnIndex("postedAt")), true,
                Global.currentLanguage));

        int reactions = cursor.getInt(cursor.getColumnIndex("reactions"));
        int cheers =
                cursor.getInt(cursor.getColumnIndex("cheers_count"));

        // Only the case with no cheers at all uses the reactions-only pattern. Every other case
        // formats the like pattern with both counts and parses it as HTML. EDITABLE lets the
        // listener below read getEditableText.
        if (cheers == 0 && !hasCheers) {
            holder.counters.setText(String.format(countersNoOneLikePattern, reactions),
                    TextView.BufferType.EDITABLE);
        } else if (cheers == 0) {
            holder.counters.setText(Html.fromHtml(String.format(countersLikePattern, cheers, reactions)),
                    TextView.BufferType.EDITABLE);
        } else if (hasCheers) {
            holder.counters.setText(
                    Html.fromHtml(String.format(countersLikePattern, cheers, reactions)),
                    TextView.BufferType.EDITABLE);
        } else {
            holder.counters.setText(Html.fromHtml(
                    String.format(countersLikePattern, cheers, reactions)),
                    TextView.BufferType.EDITABLE);
        }

        // If the counters wrap, the text is turned back into HTML, each bullet with its following
        // space becomes a bullet and a line break, the paragraph opening tag is removed, and the
        // result is parsed again so each counter sits on its own line.
        holder.counters.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    @SuppressWarnings("deprecation")
                    public void onGlobalLayout() {
                        // break the counters onto separate lines when they don't fit in one
                        if (holder.counters.getLineCount() > 1) {
                            String replaced = Html.toHtml(holder.counters.getEditableText())
                                    .replace("&#8226; ", "\u2022<br>").replace("<p dir=\"ltr\">", "");
                            holder.counters.setText(Html.fromHtml(replaced), TextView.BufferType.EDITABLE);
                        }
                        if (android.os.Build.VERSION.SDK_INT >= 16) {
                            holder.counters.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        } else {
                            holder.counters.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        }
                    }
                });
    }

    /**
     * setOrRemove is true from the cheers button and false from uncheers. The call goes down one
     * of three paths: login first, send when online, or show a no-network message.
     */
    private void cheersClick(final int id, final boolean setOrRemove) {
        SQLiteDataHelper helper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
        try {
            // Without an external login, a login dialog is shown. On success the flag is stored,
            // messages are reloaded, the host is refreshed, and this method is called again, which
            // now takes the logged-in branch.
            if (!Settings.get().getBoolean("externallyLoggedIn")) {
                ExternalLoginDialogFragment dialog = ExternalLoginDialogFragment.newInstance(true);
                dialog.setListener(new ExternalLoginDialogFragment.OnLoginListener() {

                    @Override
                    public void onSuccess(int contactId) {
                        Settings.get().putBoolean("externallyLoggedIn", true);
                        new GetTimeLineMessagesTask(context, true, false, eventId) {

                            @Override
                            protected void onPostExecute(Boolean result) {
                                super.onPostExecute(result);
                                if (updateFragmentListener != null) {
                                    updateFragmentListener.updateFragments(true);
                                }
                                cheersClick(id, setOrRemove);
                            }

                        }.execute();
                    }

                    @Override
                    public void onCancel() {

                    }
                });
                // The context must also be a BaseActivity, because the dialog is shown through its
                // support fragment manager.
                dialog.show(((BaseActivity) context).getSupportFragmentManager(), "LOGIN_DIALOG");
            } else if (Network.isNetworkAvailable(context)) {
                final CustomProgressDialog dialog = new CustomProgressDialog(context);
                dialog.setCancelable(false);
                // The current user's id is read here, while this method's helper is still held,
                // because the task runs after the finally block has released it.
                final int currentUserId = NetworkingUtils.ensureSelfUserExist(helper);
                new SendTimeLineCheersTask(context, id, currentUserId, setOrRemove) {

                    // Runs after the send completes. The progress dialog is dismissed whatever the
                    // result.
                    @Override
                    protected void onPostExecute(Boolean result) {
                        super.onPostExecute(result);
                        dialog.dismiss();
                        // On success the local row is toggled instead of reloaded. Example: cheers
                        // false with a count of 3 becomes true with a count of 4, and true with 4
                        // becomes false with 3.
                        if (result) {
                            // A fresh helper is taken because the outer one was released when
                            // cheersClick returned.
                            SQLiteDataHelper helper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
                            try {
                                TimeLineMessageModel message =
                                        helper.getTimeLineMessagesDAO().queryForId(id);

                                boolean hasCheers = message.isCheers();
                                int cheers = message.getCheersCount();
                                cheers += hasCheers ? -1 : 1;
                                message.setCheersCount(cheers);
                                message.setCheers(!hasCheers);
                                helper.getTimeLineMessagesDAO().update(message);

                                updateFragmentListener.updateFragments(true);
                            } finally {
                                if (helper != null) {
                                    OpenHelperManager.releaseHelper();
                                }
                            }
                        }
                    }

                }.execute();
            } else {
                // No request is made. A snackbar reports that the network is unavailable.
                CancelableSnackBar.show(null, context, R.string.network_unavailable,
                        0).show();
            }
        } finally {
            if (helper != null)
                OpenHelperManager.releaseHelper();
        }
    }

    /**
     * Every row's clickable children route here. The id of the clicked view picks the action, and
     * its tag carries the user id or message id that bindView stored.
     */
    private final View.OnClickListener onClickListener = new View.OnClickListener() {

        @Override
        public void onClick(final View v) {
            switch (v.getId()) {
                case R.id.user_image: {
                    // The tag is the poster's user id, set in bindView, so this opens that user's
                    // profile.
                    int userId = (Integer) v.getTag();
                    Intent intent = new Intent(context, NetworkingProfileActivity.class)
                            .putExtra("event_id", eventId).putExtra("user_id", userId)
                            .putExtra("current_user_from_list", true).putExtra("title", title);
                    context.startActivity(intent);
                    break;
                }
                case R.id.cheers: {
                    int id = (Integer) v.getTag();
                    cheersClick(id, true);
                    break;
                }
                case R.id.uncheers: {
                    int id = (Integer) v.getTag();
                    cheersClick(id, false);
                    break;
                }
                // Uses the same login gate as cheering. After a login the messages are reloaded
                // and the listener is notified before the details screen opens with reaction
                // writing started.
                case R.id.reaction: {
                    SQLiteDataHelper helper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
                    try {
                        if (!Settings.get().getBoolean("externallyLoggedIn")) {
                            ExternalLoginDialogFragment dialog = ExternalLoginDialogFragment.newInstance(true);
                            dialog.setListener(new ExternalLoginDialogFragment.OnLoginListener() {

                                @Override
                                public void onSuccess(int contactId) {
                                    Settings.get().putBoolean("externallyLoggedIn", true);
                                    new GetTimeLineMessagesTask(context, true, false, eventId) {

                                        @Override
                                        protected void onPostExecute(Boolean result) {
                                            super.onPostExecute(result);
                                            if (userLoggedInListener != null) {
                                                userLoggedInListener.update();
                                            }
                                            // The message id is read from the clicked view's tag
                                            // when the reload finishes, not when the click
                                            // happens.
                                            Intent intent = new Intent(context, TimeLineMessageDetailsActivity.class)
                                                    .putExtra("id", ((Integer) v.getTag()).intValue())
                                                    .putExtra("event_id", eventId)
                                                    .putExtra("title", title)
                                                    .putExtra("start_write_reaction", true);
                                            context.startActivity(intent);
                                        }

                                    }.execute();
                                }

                                @Override
                                public void onCancel() {

                                }
                            });
                            dialog.show(((BaseActivity) context).getSupportFragmentManager(), "LOGIN_DIALOG");
                        } else {
                            Intent intent = new Intent(context, TimeLineMessageDetailsActivity.class)
                                    .putExtra("id", ((Integer) v.getTag()).intValue())
                                    .putExtra("event_id", eventId)
                                    .putExtra("title", title)
                                    .putExtra("start_write_reaction", true);
                            context.startActivity(intent);
                        }
                    } finally {
                        if (helper != null)
                            OpenHelperManager.releaseHelper();
                    }
                    break;
                }
                case R.id.message_menu:
                    // The shared menuInterface receives flag, delete and edit choices for the
                    // message whose id bindView stored in this view's tag.
                    NetworkingUtils.showTimeLineItemMenu(context, v, true, menuInterface,
                            userLoggedInListener, eventId);
                    break;
            }
        }
    };

    /**
     * Maps menu actions to host refreshes. Flag passes true and delete passes false, and edit
     * opens the new-message screen with the existing message id.
     */
    private TimeLineMenuInterface menuInterface = new TimeLineMenuInterface() {
        @Override
        public void flag() {
            updateFragmentListener.updateFragments(true);
        }

        @Override
        public void delete() {
            updateFragmentListener.updateFragments(false);
        }

        @Override
        public void edit(int messageId) {
            Intent intent = new Intent(context, TimeLineNewMessageActivity.class)
                    .putExtra("id", messageId).putExtra("event_id", eventId)
                    .putExtra("title", title);
            context.startActivity(intent);
        }
    };

    /**
     * One per inflated row, stored as the row's tag by newView and read back by bindView.
     */
    static class ViewHolder {
        ImageView userImage;
        TextView userTitle;
        TextView userSubTitle;
        TextView date;
        TextView message;
        ImageView messageImage;
        ProgressBar progress;
        TextView counters;
        Button cheers;
        Button unCheers;
        Button reaction;
        ImageView menu;
    }

    /**
     * Must be implemented by the context given to the constructor. The boolean is passed through
     * unchanged from the call sites above.
     */
    public interface UpdateFragmentListener {
        void updateFragments(boolean withReload);
    }
}
