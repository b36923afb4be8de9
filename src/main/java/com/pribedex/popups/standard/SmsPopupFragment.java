/*
 * Renders one message as a popup page: the sender's name or hyphenated number, a contact image,
 * the time, the body, and any MMS image parts, all taken from the MessageItem in the "item"
 * argument. Its buttons mark the message read, delete it after confirmation, or open reply mode,
 * where a text field sends an SMS back to the sender. Each of those finishing actions reports
 * R.id.close to the host through SmsPopupButtonsListener, and onAttach requires the host to
 * implement that listener. mIsReplyMode records the reply state so the host's back press can leave
 * reply mode before closing the popup.
 */
package com.pribedex.popups.standard;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.QuickContactBadge;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.pribedex.shreG.R;
import com.pribedex.shreG.contact.ContactsCache;
import com.pribedex.shreG.model.MessageItem;
import com.pribedex.shreG.util.MsgStdUtils;
import com.pribedex.shreG.util.StringUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class SmsPopupFragment extends Fragment implements View.OnClickListener{
	private final static String TAG = SmsPopupFragment.class.getSimpleName();
	private TextView mTimeText,mBodyText,mNameText,mCounter;
	private QuickContactBadge mImage;
	private MessageItem mItem;
	private EditText mSendText;
	private LinearLayout mSendLayout,mLinearLayoutButton;
	private InputMethodManager mInputMethodManager;
	private SmsPopupButtonsListener mButtonsListener;
	/**
	 * True while the send row is shown instead of the buttons; onBackPressed reads it.
	 */
	private boolean mIsReplyMode = false;
	 

	/**
	 * Uses the same "item" key that the pager adapter sets through Fragment.instantiate.
	 */
	public static SmsPopupFragment newInstance(MessageItem item){
		SmsPopupFragment newFragment = new SmsPopupFragment();
		Bundle bundle = new Bundle();
		bundle.putParcelable("item", item);
		newFragment.setArguments(bundle);
		return newFragment;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The arguments must hold a MessageItem under "item"; a fragment created without them
		// fails on the first field read below.
		mItem = getArguments().getParcelable("item");

		mTimeText = (TextView)view.findViewById(R.id.msgTime);
		mBodyText = (TextView)view.findViewById(R.id.msgBody);
		mNameText = (TextView)view.findViewById(R.id.msgName);
		mCounter = (TextView)view.findViewById(R.id.counter);
		mImage = (QuickContactBadge)view.findViewById(R.id.msgImage);
		mLinearLayoutButton = (LinearLayout)view.findViewById(R.id.msgButtons);

		mSendLayout =(LinearLayout)view.findViewById(R.id.send_layout);
		mSendText = (EditText)view.findViewById(R.id.send_text);
		
		view.findViewById(R.id.reply).setOnClickListener(this);
		view.findViewById(R.id.read).setOnClickListener(this);
		view.findViewById(R.id.close).setOnClickListener(this);

		view.findViewById(R.id.send).setOnClickListener(this);

		String from = mItem.address;
		String msg = mItem.body;
		long time = mItem.date;

		// The cache entry is used below for both the name and the avatar without a null check.
		ContactsCache.CacheEntry entry = ContactsCache.getInstance().getContactInfo(from);
		String dispName = entry.name;
		// Formats only the time of day in the default locale's style, so the date is not shown.
		mTimeText.setText(SimpleDateFormat.getTimeInstance().format(new Date(time)));

		mSendText.setOnEditorActionListener(new TextView.OnEditorActionListener(){
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if(actionId == EditorInfo.IME_ACTION_SEND){
					// 여기서 전송시킵니다.
					sendMessage();
				}
				// Returning false leaves the editor action unconsumed, so default IME handling
				// still runs after the send.
				return false;
			}
		});


		// With no address there is no one to reply to, so the reply button is disabled and the
		// name and badge are left unset.
		if(TextUtils.isEmpty(from)) {
			view.findViewById(R.id.reply).setEnabled(false);
		} else {
			if (TextUtils.isEmpty(dispName)){
				// Falls back to the number with hyphens when the contact cache has no name for it.
				String dispNumber = StringUtils.getHyphenNumberString(from);
				mNameText.setText(dispNumber);
			}else {
				mNameText.setText(dispName);
			}
			// With lazy lookup set to true, the badge defers resolving the contact until the badge
			// is clicked.
			mImage.assignContactFromPhone(from, true);
		}
		if(mItem.bitmaps != null && mItem.bitmaps.size() > 0){
			LinearLayout bodyLayout = (LinearLayout)view.findViewById(R.id.body_layout);
			for(String bitmapId : mItem.bitmaps){
				ImageView image = new ImageView(getActivity().getApplicationContext());
				bodyLayout.addView(image, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,  LinearLayout.LayoutParams.WRAP_CONTENT));
				Uri mmsUri =
						Uri.parse("content://mms/part/"+bitmapId);
				Picasso.with(getActivity().getApplicationContext())
				.load(mmsUri)
				.into(image);
			}

		}


		mInputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

		mSendText.setOnClickListener(this);

		// 글자수 카운트
		mSendText.addTextChangedListener(new TextWatcher() {         
			public void afterTextChanged(Editable s) {            
			}   
			public void beforeTextChanged(CharSequence s, int start, 
					int count, int after) {
			}   
			public void onTextChanged(CharSequence s, int start, 
					int before, int count) {
				if(s != null){
					// The counter shows StringUtils.getByteSize against 80. An edit that replaces
					// text with the same number of characters (before equals count) does not
					// refresh it.
					if(before != count){
						int size = StringUtils.getByteSize(s.toString());
						mCounter.setText(size+"/80");
					}
				}
			}

		});

		mNameText.setShadowLayer(3, 1, 1, 0xFF282828);
		mTimeText.setShadowLayer(3, 1, 1, 0xFF282828);

		if(entry.mAvatar == null){
			// This cast means the fragment can only be hosted by PopupActivity, which supplies the
			// shared default image.
			mImage.setImageDrawable(((PopupActivity)getActivity()).getUnknownDrawable());
		}else{
			mImage.setImageDrawable(entry.mAvatar);
		}


		mBodyText.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));

		// For an MMS, the is_mms string is appended to the body text.
		if (mItem.isMms) {
			mBodyText.setText(msg+getString(R.string.is_mms));
		} else {
			mBodyText.setText(msg);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		return inflater.inflate(R.layout.popup_fragment_layout, container,false);           
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try{
			mButtonsListener = (SmsPopupButtonsListener)activity;
		}catch(ClassCastException e ){
			// Rethrows with a message that names the host activity missing the listener interface.
			throw new ClassCastException(activity.toString() +
					" must implement SmsPopupButtonsListener");
		}
	}

	public void resizeLayout(int width, int height){
	}

	private void sendMessage(){
		String message = mSendText.getText().toString();

		// An empty draft sends nothing; it shows an alert, and confirming it puts focus back on
		// the reply field.
		if(TextUtils.isEmpty(message)){
			//"empty"
			new AlertDialog.Builder(getActivity())
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setTitle(R.string.app_name)
			.setMessage(R.string.send_sms_notice)
			.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					mSendText.requestFocus();
				}
			})
			.show();
		}else{
			// The reply goes to the original sender's address.
			MsgStdUtils.sendMessage(getActivity().getApplicationContext(),mItem.address,message);
			// 만약 UnreadFlag 였다면, 읽음으로 처리한다.
			MsgStdUtils.setUnreadFlag(getActivity().getApplicationContext(), mItem._id, mItem.isMms);
			// 전송이 끝나면 keyboard 를 숨기고, 팝업 자체를 Close한다.
			mSendText.postDelayed(new Runnable(){
				@Override
				public void run() {
					mInputMethodManager.hideSoftInputFromWindow(mSendText.getWindowToken(), 0);
					mButtonsListener.onButtonClicked(R.id.close);
				}
			}, 200);
		}
	}

	/**
	 * Returns true when the host should run its default back handling, and false when this call
	 * only left reply mode.
	 */
	public boolean onBackPressed(){
		boolean isFinish = false;
		Log.e(TAG,"onBackPressed mIsReplyMode = " + mIsReplyMode);
		if(mIsReplyMode){
			setReplyMode(false);
		}else{
			isFinish = true;
		}
		return isFinish;
	}

	/**
	 * The host implements this interface; id is the view id of the action, and the code here only
	 * ever sends R.id.close.
	 */
	public interface SmsPopupButtonsListener {
		public void onButtonClicked(int id);
	}

	@Override
	public void onClick(View view) {
		switch(view.getId()){
		case R.id.send:
			sendMessage();
			break;

		case R.id.reply:
			setReplyMode(true);
			break;

		case R.id.read:
			// Marks the message read through the MessageItem overload, then closes this page
			// without deleting the message.
			MsgStdUtils.setUnreadFlag(getActivity().getApplicationContext(), mItem);
			mButtonsListener.onButtonClicked(R.id.close);
			break;

		case R.id.close:
			// Unlike read, this close button deletes the message, but only after the user
			// confirms. Cancel leaves everything as it was.
			new AlertDialog.Builder(getActivity())
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setTitle(R.string.app_name)
			.setMessage(R.string.delete_sms)
			.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					MsgStdUtils.deleteMessage(getActivity(), mItem);
					mButtonsListener.onButtonClicked(R.id.close);

				}
			})
			.setNegativeButton(R.string.cancel, null)
			.show();
			break;
		default:
			break;
		}
	}
	
	/**
	 * Entering reply mode swaps the button row for the send row and opens the keyboard. Leaving
	 * restores the buttons, clears the draft and hides the keyboard.
	 */
	private void setReplyMode(boolean isSet){
		if(isSet){
			mIsReplyMode = true;
			mSendLayout.setVisibility(View.VISIBLE);
			mLinearLayoutButton.setVisibility(View.GONE);
			// Immediately request focus may fail, we can use the postDelayed method to resolve this problem
			mSendText.requestFocus();
			mSendText.postDelayed(new Runnable(){
				@Override
				public void run() {
					mInputMethodManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_IMPLICIT_ONLY);
				}
			}, 100);
		}else{
			mIsReplyMode = false;
			mSendLayout.setVisibility(View.GONE);
			mLinearLayoutButton.setVisibility(View.VISIBLE);
			// Clearing the draft also refreshes the counter: a 5-character draft fires
			// onTextChanged with before 5 and count 0, and since those differ, the counter is
			// recalculated for the empty field.
			mSendText.setText(null);
			mInputMethodManager.hideSoftInputFromWindow(mSendText.getWindowToken(), 0);
		}
	}



}
