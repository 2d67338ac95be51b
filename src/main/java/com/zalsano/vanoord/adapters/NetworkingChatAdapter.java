/*
 * Shows chat messages as list rows and chooses each row's side and colour by whether the signed-in
 * user wrote it. The adapter owns its own message list, and `addAll`, `remove` and `clear` each
 * call `notifyDataSetChanged` so the list view asks `getCount`/`getView` again. `getView` reuses
 * recycled rows through a `ViewHolder` kept in the row's tag, then sets the text and the formatted
 * time. Messages whose author id equals the constructor's `userId` get the left triangle and the
 * caller-supplied colour; all others get the right triangle and the `networking_chat` resource
 * colour.
 */
package com.zalsano.vanoord.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalsano.vanoord.R;
import com.zalsano.vanoord.core.Global;
import com.zalsano.vanoord.models.mainmodels.MMBasemodel;
import com.zalsano.vanoord.models.mainmodels.MMChatModel;
import com.zalsano.vanoord.utils.DateUtils;
import com.zalsano.vanoord.widgets.TriangleView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

public class NetworkingChatAdapter extends BaseAdapter {

	private List<MMChatModel> list;

	private LayoutInflater mInflater;

	private int mUserId;
	private Context context;
	private String timeZone;
	private int messageColorLeft;
	private int messageColorRight;

	public NetworkingChatAdapter(Context context, int userId, int messageColorLeft, String timeZone) {
		mInflater = LayoutInflater.from(context);
		list = new ArrayList<MMChatModel>();
		this.mUserId = userId;
		this.context = context;
		this.messageColorLeft = messageColorLeft;
		// The right-hand colour is read from resources once, here, rather than on every bind.
		this.messageColorRight = context.getResources().getColor(R.color.networking_chat);
		this.timeZone = timeZone;
	}

	@Override
	public int getCount() {
		if (list != null) {
			return list.size();
		}
		return 0;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public MMBasemodel getItem(int position) {
		if (list != null) {
			return list.get(position);
		}
		return null;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder;

		// A row is inflated only when the list has none to recycle, so the `findViewById` lookups
		// run once per row view and later binds read them from the holder.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.networking_chat_row, parent, false);

			holder = new ViewHolder();
			holder.left = (TriangleView) convertView.findViewById(R.id.triangle_left);
			holder.text = (TextView) convertView.findViewById(R.id.networking_row_text);
			holder.date = (TextView) convertView.findViewById(R.id.networking_row_date);
			holder.right = (TriangleView) convertView.findViewById(R.id.triangle_right);
			holder.spaceLeft = convertView.findViewById(R.id.space_left);
			holder.spaceRight = convertView.findViewById(R.id.space_right);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		MMBasemodel chat = list.get(position);
		holder.text.setText(chat.getText());

		Date date = new Date(chat.getCreated());
		// The formatted time is lower-cased and every period is removed, so a result such as "3
		// P.M." is shown as "3 pm".
		holder.date.setText(DateUtils.format(context, DateUtils.Type.CHAT, date, true, timeZone, Global.currentLanguage).toLowerCase().replaceAll("\\.", ""));

		// Both branches set every visibility and colour, so a recycled row that last showed the
		// other side is fully reset. The triangle containers are made INVISIBLE rather than GONE,
		// so they keep their space.
		if (chat.getAuthorId() == mUserId) {
			((View) holder.left.getParent()).setVisibility(View.VISIBLE);
			((View) holder.right.getParent()).setVisibility(View.INVISIBLE);
			holder.spaceLeft.setVisibility(View.GONE);
			holder.spaceRight.setVisibility(View.VISIBLE);
			holder.left.setPaintColor(messageColorLeft);
			((View) holder.text.getParent()).setBackgroundColor(messageColorLeft);
		} else {
			((View) holder.left.getParent()).setVisibility(View.INVISIBLE);
			((View) holder.right.getParent()).setVisibility(View.VISIBLE);
			holder.spaceLeft.setVisibility(View.VISIBLE);
			holder.spaceRight.setVisibility(View.GONE);
			holder.right.setPaintColor(messageColorRight);
			((View) holder.text.getParent()).setBackgroundColor(messageColorRight);
		}

		return convertView;
	}

	public void remove(MMChatModel chat) {
		// `List.remove` drops only the first element equal to `chat`.
		list.remove(chat);
		notifyDataSetChanged();
	}

	public void clear() {
		list.clear();
		notifyDataSetChanged();
	}

	public void addAll(Collection<? extends MMChatModel> collection) {
		list.addAll(collection);
		notifyDataSetChanged();
	}

	static class ViewHolder {
		TriangleView left;
		TextView text;
		TextView date;
		TriangleView right;
		View spaceLeft;
		View spaceRight;
	}
}
