/*
 * Feeds a list view with sent messages, one row per message, built in a reused or newly inflated
 * row layout. For each row, getView joins the message's To recipients into one line, picks a
 * status icon from the collected and expired flags, and formats the sent date. The list and the
 * highlighted position are held in fields, and the two setters notify the view so that rows are
 * redrawn.
 */
package com.jalledex.app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalledex.app.helper.DateHelper;
import com.jalledex.app.rest.resource.MessageInfo;
import com.jalledex.app.rest.resource.MessageRecipientInfo;
import com.thruincandroid.application.R;

import java.util.ArrayList;

/**
 * Class that adapts the sent Message information (recipients, subject and
 * date sent) and shows whether each message was downloaded or has expired.
 * 
 */
public class SentEmailsAdapter extends BaseAdapter {
	private Context mContext;
	private ArrayList<MessageInfo> mMessages;
	/**
	 * Position of the highlighted row, or null when no row is highlighted.
	 */
	private Integer mMessageSelected = null;

	public SentEmailsAdapter(final Context context,
			final ArrayList<MessageInfo> messageInfo) {
		mContext = context;
		this.mMessages = messageInfo;
	}

	/**
	 * Replaces the list by reference and invalidates the data set. The list must not be null,
	 * since getCount calls size on it.
	 */
	public void setContentResult(final ArrayList<MessageInfo> mMessages) {
		this.mMessages = mMessages;
		notifyDataSetInvalidated();
	}

	@Override
	public int getCount() {
		return mMessages.size();
	}

	@Override
	public Object getItem(final int position) {
		return mMessages.get(position);
	}

	@Override
	public long getItemId(final int position) {
		// Ids are positions, so an id does not stay with a message when the list is replaced.
		return position;
	}

	@Override
	public View getView(final int position, View convertView,
			final ViewGroup parent) {
		// Rows are recycled, so the background and every field below are set on each call; a
		// reused row would otherwise keep the previous message's colour and text.
		if (convertView == null) {
			final LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.email_item_layuot, parent,
					false);
		}
		// The null check comes first because comparing the int with a null Integer would throw on
		// unboxing.
		if (mMessageSelected != null && position == mMessageSelected) {
			convertView.setBackgroundColor(mContext.getResources().getColor(
					R.color.green_thru));
		} else {
			convertView.setBackgroundColor(mContext.getResources().getColor(
					R.color.gray_thru));
		}

		final TextView name = (TextView) convertView
				.findViewById(R.id.emailTitle);
		final TextView type = (TextView) convertView
				.findViewById(R.id.emailDescription);
		final TextView dateSent = (TextView) convertView
				.findViewById(R.id.emailDateSent);
		final ImageView image = (ImageView) convertView
				.findViewById(R.id.sentEmailStatusImage);

		String nameString = "";
		final MessageInfo currentMessage = mMessages.get(position);

		final StringBuilder s = new StringBuilder();

		// For recipients a@x and b@y this builds "a@x, b@y, ", which the trim below turns into
		// "a@x, b@y". With no recipients the text stays empty.
		for (final MessageRecipientInfo mr : currentMessage.getToRecipients()) {
			s.append(mr.getRecipientEmail() + ", ");
		}
		nameString = s.toString();
		// Drop the trailing ", " separator
		if (nameString.length() > 0) {
			nameString = nameString.substring(0, nameString.length() - 2);
		}

		// Collected takes priority over expired. An uncollected message that has not expired gets
		// the not-expired icon.
		if (currentMessage.getCollectedFlag()) {
			image.setImageResource(R.drawable.ic_one_download);
		} else if (!currentMessage.getCollectedFlag()
				&& currentMessage.getIsExpired()) {
			image.setImageResource(R.drawable.ic_expired_not_downloaded);
		} else {
			image.setImageResource(R.drawable.ic_not_expired);
		}

		name.setText(nameString);
		type.setText(currentMessage.getSubject());
		dateSent.setText(DateHelper.prettyDate(DateHelper
				.FromString(currentMessage.getDateSent())));
		return convertView;
	}

	/**
	 * Passing null clears the highlight.
	 */
	public void setMessageSelected(final Integer mMessageSelected) {
		this.mMessageSelected = mMessageSelected;
		notifyDataSetChanged();
	}

}
