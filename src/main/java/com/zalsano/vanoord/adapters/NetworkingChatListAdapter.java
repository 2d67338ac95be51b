/*
 * Lists users for networking chat, each with an avatar, name, subtitle and chat-count badge, plus
 * an invite button and a score when enabled. The adapter works directly on the list passed to its
 * constructor, so `clear` and `addAll` change the caller's list too before refreshing the view.
 * Each invite button carries its row user's id in its tag. The shared click listener reads that id
 * and opens `SendInviteActivity` with the current user as author.
 */
package com.zalsano.vanoord.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalsano.vanoord.R;
import com.zalsano.vanoord.activities.SendInviteActivity;
import com.zalsano.vanoord.models.mainmodels.MMUserModel;
import com.zalsano.vanoord.utils.AsyncImageLoader;

import java.util.Collection;
import java.util.List;

public class NetworkingChatListAdapter extends BaseAdapter {

	private List<MMUserModel> mData;

	private Context context;

	private LayoutInflater mInflater;

	private int currentUserId;
	private boolean inviteEnabled;
	private boolean scoreEnabled;
	private String scorePattern;

	public NetworkingChatListAdapter(Context context, List<MMUserModel> mData, int currentUserId, boolean inviteEnabled, boolean scoreEnabled) {
		this.mData = mData;
		this.context = context;
		mInflater = LayoutInflater.from(context);
		this.currentUserId = currentUserId;
		this.inviteEnabled = inviteEnabled;
		this.scoreEnabled = scoreEnabled;
		this.scorePattern = context.getString(R.string.invite_score);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.networking_user_row, parent, false);
			// The chats area is made visible only when the row is first inflated; recycled rows
			// keep it visible.
			convertView.findViewById(R.id.user_chats).setVisibility(View.VISIBLE);
		}
		MMUserModel model = (MMUserModel) getItem(position);

		ImageView logo = (ImageView) convertView.findViewById(R.id.image);
		final int imageId = model.getImageId();
		// The logo's tag holds the image id last requested for it, so rebinding the same user
		// skips a reload. When the id changes, the old bitmap is cleared first so the previous
		// user's picture does not show while the new one loads.
		if (logo.getTag() == null || ((Integer) logo.getTag()).intValue() != imageId) {
			logo.setImageBitmap(null);
			AsyncImageLoader.displayImage(logo, imageId);
			logo.setTag(imageId);
		}

		TextView title = (TextView) convertView.findViewById(R.id.title);
		title.setText(model.getFullName());

		if (inviteEnabled) {
			ImageView invite = (ImageView) convertView.findViewById(R.id.invite);
			invite.setOnClickListener(inviteClickListener);
			// The tag carries the row user's id for `inviteClickListener`.
			invite.setTag(model.getId());
			invite.setVisibility(View.VISIBLE);
		}

		if (scoreEnabled) {
			TextView score = (TextView) convertView.findViewById(R.id.score);
			// `invite_score` is a format pattern that receives the user's score.
			score.setText(String.format(scorePattern, model.getScore()));
			score.setVisibility(View.VISIBLE);
		}

		TextView subTitle = (TextView) convertView.findViewById(R.id.sub_title);
		StringBuilder subTitleText = new StringBuilder();
		// The subtitle joins position and company with ", " only when both are present. For
		// example, "Sales" and "North" give "Sales, North", while an empty position gives just
		// "North".
		subTitleText.append(model.getPosition());
		String company = model.getCompany();
		if (!TextUtils.isEmpty(company)) {
			subTitleText.append(subTitleText.length() != 0 ? ", " : "");
			subTitleText.append(company);
		}
		String subTitleString = subTitleText.toString();
		// When both parts are empty, the subtitle is hidden rather than left blank.
		if (!TextUtils.isEmpty(subTitleString)) {
			subTitle.setText(subTitleText);
			subTitle.setVisibility(View.VISIBLE);
		} else {
			subTitle.setVisibility(View.GONE);
		}

		TextView chatCount = (TextView) convertView.findViewById(R.id.user_chats_count);
		// The badge shows only for a positive count; zero hides it.
		if (model.getChatCount() > 0) {
			chatCount.setVisibility(View.VISIBLE);
			chatCount.setText(String.valueOf(model.getChatCount()));
		} else {
			chatCount.setVisibility(View.GONE);
		}
		
		return convertView;
	}

	public void clear() {
		mData.clear();
		this.notifyDataSetChanged();
	}

	public void addAll(Collection<? extends MMUserModel> collection) {
		mData.addAll(collection);
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public Object getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	private View.OnClickListener inviteClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// `authorId` is sent as a String, while `invitedId` is the Integer taken from the
			// clicked button's tag.
			Intent intent = new Intent(context, SendInviteActivity.class).putExtra("authorId", String.valueOf(currentUserId)).putExtra("invitedId", (Integer) view.getTag());

			// When the context is an Activity, the invite is started for a result with request
			// code 0, so the result comes back to that Activity.
			if (context instanceof Activity) {
				((Activity) context).startActivityForResult(intent, 0);
			} else {
				context.startActivity(intent);
			}
		}
	};
}
