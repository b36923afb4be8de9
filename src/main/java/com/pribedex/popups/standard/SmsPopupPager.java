/*
 * Keeps the popup's messages in a list that matches the pager's pages, and reports each change in
 * their count to one listener. addMessage appends a message. removeActiveMessage drops the message
 * of the current page and then notifies the adapter. Both calls pass the previous and the new
 * count to MessageCountChanged, and the status that removeActiveMessage returns tells the caller
 * when the last page is gone.
 */
package com.pribedex.popups.standard;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

import com.pribedex.shreG.model.MessageItem;

import java.util.ArrayList;

/**
 * The popup's pager; it holds the messages, one page each.
 */
public class SmsPopupPager extends ViewPager {
	public static final int STATUS_MESSAGES_REMAINING = 0;
	public static final int STATUS_NO_MESSAGES_REMAINING = 1;

	/**
	 * Index i holds the message of page i. getMessages hands out this list itself, so a change
	 * made through it reaches no listener.
	 */
	private final ArrayList<MessageItem> mMessages = new ArrayList<MessageItem>();
	private MessageCountChanged mMessageCountChanged;

	public interface MessageCountChanged {
		void onChange(int prev, int current);
	}

	public SmsPopupPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnMessageCountChanged(MessageCountChanged listener) {
		mMessageCountChanged = listener;
	}

	public void addMessage(MessageItem item) {
		mMessages.add(item);
		// The list has just grown by one, so the previous count is size minus one: adding to two
		// messages reports 2 then 3.
		countChanged(mMessages.size() - 1);
	}

	public MessageItem getMessage(int position) {
		return mMessages.get(position);
	}

	public ArrayList<MessageItem> getMessages() {
		return mMessages;
	}

	public int getPageCount() {
		return mMessages.size();
	}

	public void showLast() {
		setCurrentItem(mMessages.size() - 1);
	}

	/**
	 * Removes the current page's message and tells the adapter.
	 */
	public int removeActiveMessage() {
		mMessages.remove(getCurrentItem());
		getAdapter().notifyDataSetChanged();
		// Adding one back gives the count before the removal: removing from three messages reports
		// 3 then 2.
		countChanged(mMessages.size() + 1);
		return mMessages.isEmpty() ? STATUS_NO_MESSAGES_REMAINING : STATUS_MESSAGES_REMAINING;
	}

	private void countChanged(int prev) {
		if (mMessageCountChanged != null) {
			mMessageCountChanged.onChange(prev, mMessages.size());
		}
	}
}
