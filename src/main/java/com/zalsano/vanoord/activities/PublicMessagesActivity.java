/*
 * Shows the public message board: a titled screen holding a NetworkingListFragment of all messages
 * and a button that opens the compose screen. When composing succeeds, the list fragment reads its
 * data again.
 */
package com.zalsano.vanoord.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.zalsano.vanoord.R;
import com.zalsano.vanoord.db.SQLiteDataHelper;
import com.zalsano.vanoord.fragments.NetworkingListFragment;
import com.zalsano.vanoord.utils.LFUtils;

/**
 * Public messages screen (module 61): the board's message list and a button for a new message.
 */
public class PublicMessagesActivity extends BaseActivity  {

    /**
     * Request code matched in onActivityResult to refresh the list after composing.
     */
    private static final int REQUEST_NEW_MESSAGE = 1;

    private NetworkingListFragment listFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String title = getIntent().getStringExtra("title");
        SQLiteDataHelper helper = getHelperInternal(this);
        try {
            // Falls back to the configured title of module 61 when the intent carries none. The
            // helper is released right after, as nothing else here uses it.
            setTitle(TextUtils.isEmpty(title) ? LFUtils.getTitle(61, helper) : title);
        } finally {
            if (helper != null) {
                releaseHelperInternal();
            }
        }
        // The board's messages; the list fragment reads its type from its arguments.
        listFragment = NetworkingListFragment.newInstance(NetworkingListFragment.NetworkingListType.ALL);
        getSupportFragmentManager().beginTransaction().replace(R.id.messages_container, listFragment).commit();

        findViewById(R.id.new_message).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The compose screen gets the raw title extra, which may be null even when a
                // fallback title is shown here.
                startActivityForResult(new Intent(PublicMessagesActivity.this, NetworkingNewMessageActivity.class)
                        .putExtra("title", getIntent().getStringExtra("title")), REQUEST_NEW_MESSAGE);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The new message was fetched before the compose screen closed; the list just re-reads.
        if (requestCode == REQUEST_NEW_MESSAGE && resultCode == RESULT_OK) {
            // A cancelled or failed compose leaves the list untouched.
            listFragment.update();
        }
    }

    @Override
    public int getContentViewId() {
        // The layout must contain messages_container and new_message, which onCreate looks up.
        return R.layout.networking_messages;

    }


    @Override
    public boolean isHidingActionBar() {
        return false;
    }

    @Override
    public int getTopImageHeightForAbAnimation() {
        return 0;
    }

    @Override
    public boolean isSomeDetailsActivity() {
        return false;
    }

}
