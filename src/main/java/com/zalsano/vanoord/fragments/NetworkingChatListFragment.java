/*
 * Shows the people the current user has exchanged chat messages with, built from locally stored
 * messages and user rows. While the fragment is shown it polls for new messages every 8 seconds.
 * The polling Runnable is created in the constructor, started when the fragment becomes unhidden,
 * and removed when it is hidden or destroyed. Each run starts a fetch task, and a fetch that
 * reports changes refreshes the list if the fragment is visible. onActivityCreated builds the
 * empty-state text with a tappable link and the adapter, and update rebuilds the adapter's rows
 * from getUsers.
 */
package com.zalsano.vanoord.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalsano.vanoord.R;
import com.zalsano.vanoord.activities.NetworkingChatActivity;
import com.zalsano.vanoord.adapters.NetworkingChatListAdapter;
import com.zalsano.vanoord.db.SQLiteDataHelper;
import com.zalsano.vanoord.models.mainmodels.MMChatModel;
import com.zalsano.vanoord.models.mainmodels.MMUserModel;
import com.zalsano.vanoord.tasks.FetchNetworkingMessagesTask;
import com.zalsano.vanoord.utils.ActivityUnits;
import com.zalsano.vanoord.utils.ConfigUnits;
import com.zalsano.vanoord.utils.LFUtils;
import com.zalsano.vanoord.utils.NetworkingUtils;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class NetworkingChatListFragment extends BaseFragment {

    private NetworkingChatListAdapter mChatListAdapter;
    private Handler mHandler;
    /**
     * Delay in milliseconds between polling runs.
     */
    private final int mInterval = 8000; // 8 seconds
    private Runnable mStatusChecker;
    private ListView mList;
    private TextView emptyView;

    public NetworkingChatListFragment() {
        // The Runnable reschedules itself after every run, even with no activity attached, so
        // polling continues until stopRepeatingTask removes it. It uses mHandler, which onCreate
        // creates.
        mStatusChecker = new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null) {
                    FetchNetworkingMessagesTask task = new FetchNetworkingMessagesTask(getActivity(), false, false) {
                        @Override
                        protected void onPostExecute(Boolean updated) {
                            super.onPostExecute(updated);
                            // The isVisible check keeps a hidden or detached fragment from
                            // rebuilding its list.
                            if (isVisible() && updated) {
                                update();
                            }
                        }
                    };
                    task.execute();
                }
                mHandler.postDelayed(mStatusChecker, mInterval);
            }
        };
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here, so the Handler posts to the looper of the thread that runs onCreate.
        mHandler = new Handler();
    }

    @Override
    public void onDestroy() {
        // Removing pending callbacks first keeps the poll from firing after the fragment is gone.
        stopRepeatingTask();
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View v = inflater.inflate(R.layout.networking_users, container, false);

        emptyView = (TextView) v.findViewById(R.id.empty_view);
        mList = (ListView) v.findViewById(R.id.list_view);
        mList.setEmptyView(emptyView);
        mList.setOnItemClickListener(onItemClickListener);
        return v;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        SQLiteDataHelper dataHelper = getHelperInternal();
        try {
            String title = LFUtils.getTitle(62, dataHelper).toLowerCase();
            String text = getString(R.string.networking_chat_empty_text, title);
            String pressableText = getString(R.string.networking_chat_empty_link, title);
            SpannableString ss = new SpannableString(text);
            // The link text must occur inside the full text; the span covers its first occurrence.
            int start = text.indexOf(pressableText);
            ss.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View view) {
                    // A separate helper is taken because the outer one is already released by the
                    // time the link is tapped.
                    SQLiteDataHelper dataHelper = OpenHelperManager.getHelper(getActivity(), SQLiteDataHelper.class);
                    try {
                        ActivityUnits.goToModuleByActionType(62, getActivity(), LFUtils.getTitle(62, dataHelper), null);
                    } finally {
                        if (dataHelper != null) {
                            OpenHelperManager.releaseHelper();
                        }
                    }
                }
            }, start, start + pressableText.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            // Without LinkMovementMethod the ClickableSpan would not receive taps.
            emptyView.setMovementMethod(new LinkMovementMethod());
            emptyView.setText(ss);

            int userId = NetworkingUtils.ensureSelfUserExist(dataHelper);
            boolean invitations = ConfigUnits.getBoolean(dataHelper, "networkingInvitationsEnabled");

            emptyView.setLinkTextColor(LFUtils.getInteractiveTextColor(dataHelper));
            // The adapter starts empty and update fills it right after.
            mChatListAdapter = new NetworkingChatListAdapter(getActivity(), new ArrayList<MMUserModel>(), userId, invitations, ConfigUnits.getBoolean(dataHelper, "scoreEnabled"));
            mList.setAdapter(mChatListAdapter);
            update();


        } finally {
            if (dataHelper != null)
                releaseHelperInternal();
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // Within this class, polling starts only here, when the fragment changes from hidden to
        // shown.
        super.onHiddenChanged(hidden);
        if (hidden)
            stopRepeatingTask();
        else
            startRepeatingTask();
    }

    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> av, View view, int position, long id) {
            Intent i = new Intent(getActivity(), NetworkingChatActivity.class);
            // The user is looked up by list position in the adapter, not by row id.
            MMUserModel user = (MMUserModel) mChatListAdapter.getItem(position);
            i.putExtra("user_id", user.getId());
            i.putExtra("title", getActivity().getIntent().getStringExtra("title"));
            getActivity().startActivityForResult(i, NetworkingChatActivity.REQUEST_CHAT);
        }
    };

    /**
     * Reads the database on the calling thread and replaces all rows at once.
     */
    public void update() {
        if (mChatListAdapter == null)
            return;
        mChatListAdapter.clear();
        mChatListAdapter.addAll(getUsers());
        mChatListAdapter.notifyDataSetChanged();
    }

    /**
     * Works in two passes. First it scans every message where the user is author or recipient,
     * collecting the other party's id and counting unread messages per party. Then it loads those
     * users with their rating, newest conversation first and then by name. Finally, users with
     * unread messages are moved ahead, each group keeping the SQL order. For example, with unread
     * counts {A:1, C:2}, no unread messages from B, and SQL order B, C, A, the result is C, A, B.
     */
    private List<MMUserModel> getUsers() {
        SQLiteDataHelper dataHelper = getHelperInternal();
        List<MMUserModel> models = null;
        try {
            int userId = NetworkingUtils.ensureSelfUserExist(dataHelper);
            Set<Integer> usersSet = new HashSet<>();
            Map<Integer, Integer> unreadCount = new HashMap<>();
            models = new ArrayList<>();
            Iterator<MMChatModel> chatModelIterator = dataHelper.getMessageChatDAO().queryBuilder().orderBy("created", true).where()
                    .eq("author_id", userId)
                    .or()
                    .eq("recipient_id", userId)
                    .query().iterator();

            while (chatModelIterator.hasNext()) {
                MMChatModel chatModel = chatModelIterator.next();
                // A message the user sent to themself maps back to the user, whom the query's "_id
                // !=" condition then drops.
                int otherUserId = chatModel.getAuthorId() == userId ? chatModel.getRecipientId() : chatModel.getAuthorId();
                usersSet.add(otherUserId);
                if (!chatModel.isAlreadyRead()) {
                    if (unreadCount.containsKey(otherUserId))
                        unreadCount.put(otherUserId, unreadCount.get(otherUserId) + 1);
                    else
                        unreadCount.put(otherUserId, 1);
                }
            }
            // The columns come back in this order: 0 _id, 1 full_name, 2 first_name, 3 last_name,
            // 4 name_insertion, 5 company, 6 position, 7 image, 8 favorite, 9 rating. The left
            // join keeps users with no rating row, or with a rating made by this user.
            String query = String.format("SELECT %s, %s, %s, %s, %s, %s, %s, %s, %s, %s FROM %s as L LEFT JOIN %s as UR on L.%s = UR.%s WHERE %s ORDER BY %s",
                    "_id",
                    "full_name",
                    "first_name",
                    "last_name",
                    "name_insertion",
                    "company",
                    "position",
                    "image",
                    "favorite",
                    "rating",
                    "MMUsers", "MMUserRatings", "_id", "other_user",
                    String.format("`%s` IN (%s) AND %s != '%s' AND (UR.%s = '%s' OR UR.%s IS NULL)", "_id", TextUtils.join(", ", usersSet), "_id", userId, "this_user", userId, "this_user"),
                    String.format("(select MAX(%s) from %s where %s = L.%s or %s = L.%s) desc, %s", "created", "MMChatModel", "author_id", "_id", "recipient_id", "_id", MMUserModel.ORDER_BY_CURRENT_NAME));
            List<MMUserModel> usersWithChat = new ArrayList<>();
            List<MMUserModel> usersWithoutChat = new ArrayList<>();
            for (String[] arr : dataHelper.getMMUserDAO().queryRaw(query)) {
                MMUserModel userModel = new MMUserModel();
                userModel.setId(Integer.valueOf(arr[0]));
                int count = unreadCount.containsKey(userModel.getId()) ? unreadCount.get(userModel.getId()) : 0;
                // With no last name, full_name is used as is; otherwise the name is built as
                // "last, insertion first". For example "Berg", "van den" and "Anna" give "Berg,
                // van den Anna", "Berg" alone gives "Berg", and "Berg" with "Anna" gives "Berg,
                // Anna".
                if (TextUtils.isEmpty(arr[3])) {
                    userModel.setFullName(arr[1]);
                } else {
                    StringBuilder sb = new StringBuilder();
                    sb.append(arr[3]);
                    if (!TextUtils.isEmpty(arr[4]) || !TextUtils.isEmpty(arr[2]))
                        sb.append(", ");
                    if (!TextUtils.isEmpty(arr[4]))
                        sb.append(arr[4]).append(' ');
                    sb.append(arr[2]);
                    userModel.setFullName(sb.toString());
                }
                userModel.setCompany(arr[5]);
                userModel.setPosition(arr[6]);
                // The image column is parsed only when present, so a null there leaves the image
                // unset.
                if (arr[7] != null)
                    userModel.setImage(Integer.valueOf(arr[7]));
                // The chat count holds the number of unread messages from that user.
                userModel.setChatCount(count);
                // Favorite is true only for a stored value above zero; a missing rating leaves the
                // score at 0.
                userModel.setFavorite(arr[8] != null && Integer.valueOf(arr[8]) > 0);
                userModel.setScore(arr[9] != null ? Integer.valueOf(arr[9]) : 0);
                if (count != 0)
                    usersWithChat.add(userModel);
                else
                    usersWithoutChat.add(userModel);
            }
            // Results are added only after both queries finish, so a failure in either query
            // leaves the returned list empty.
            models.addAll(usersWithChat);
            models.addAll(usersWithoutChat);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (dataHelper != null)
                releaseHelperInternal();
        }
        return models;
    }

    void startRepeatingTask() {
        // Runs the first poll at once on the calling thread; that run then schedules the next one.
        mStatusChecker.run();
    }

    void stopRepeatingTask() {
        // mHandler is null before onCreate, so there is nothing to remove then.
        if (mHandler != null)
            mHandler.removeCallbacks(mStatusChecker);
    }


}
