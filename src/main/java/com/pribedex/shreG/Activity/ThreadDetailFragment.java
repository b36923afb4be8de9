/*
 * Shows the messages of one thread as a chat-style list, read either from the phone's message
 * store or from the backup. request() picks the thread and the source and starts MessageTask,
 * which loads the messages on a background thread and refills mItems for the adapter. The adapter
 * puts received messages on one side and all other types on the other. For MMS it adds images from
 * saved files or from MMS part URIs, depending on the source, and it places a date header above
 * the first message of each day.
 */
package com.pribedex.shreG.Activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Telephony;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.devspark.progressfragment.ProgressFragment;
import com.squareup.picasso.Picasso;
import com.pribedex.shreG.MessageApplication;
import com.pribedex.shreG.R;
import com.pribedex.shreG.backup.BackupManager;
import com.pribedex.shreG.model.MessageItem;
import com.pribedex.shreG.model.ThreadItem;
import com.pribedex.shreG.model.ViewHolder;
import com.pribedex.shreG.util.Log;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class ThreadDetailFragment extends ProgressFragment implements AdapterView.OnItemClickListener {
    private static final String LOG_TAG = ThreadDetailFragment.class.getSimpleName();
    /**
     * The thread now shown; request compares against it by reference to skip reloading the same
     * object.
     */
    private ThreadItem mThreadItem;
    private ArrayList<MessageItem> mItems = new ArrayList<MessageItem>();
    private View mContentView;
    private View mHeaderView;
    private ListView mListView;
    private ThreadAdapter mThreadAdapter;
    private ProgressDialog mProgressDialog;
    /**
     * -1 until the first request, then set to 0 for each newly requested thread.
     */
    private int mPageIndex = -1;
    /**
     * Chooses the source: true reads the backup and loads images from saved files, false reads the
     * phone's messages and loads images from MMS part URIs.
     */
    private boolean mIsSavedMessageType = false;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Held until onActivityCreated, which passes it to ProgressFragment; the returned progress
        // layout goes into the container.
        mContentView = inflater.inflate(R.layout.view_content, null);
        return inflater.inflate(R.layout.fragment_custom_progress, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Must come before the list lookup, which searches inside mContentView.
        setContentView(mContentView);
        setEmptyText(R.string.empty);
        mListView = (ListView)getView().findViewById(android.R.id.list);
        // The adapter wraps mItems, so MessageTask only refills that list and calls
        // notifyDataSetChanged.
        mThreadAdapter = new ThreadAdapter(getActivity(), R.layout.thread_list_item, mItems);
        mListView.setDivider(null);
        mListView.setSelector(R.drawable.list_selector);

        // Row children take no focus, so touches and the selector go to the rows themselves.
        mListView.setItemsCanFocus(false);

        /*
         * Use a transcript mode that scrolls to the end whenever a new message
         * is added to the list
         */
        mListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);

        mListView.setFocusable(true);

        mListView.setAdapter(mThreadAdapter);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int index, long id) {
       
    }
    
    private class ThreadAdapter extends ArrayAdapter<MessageItem> {
        private LayoutInflater mInflater;
        private DateFormat mDateFormat;
        private DateFormat mTimeFormat;

        public ThreadAdapter(Context context, int textViewResourceId, ArrayList<MessageItem> messages) {
            super(context, textViewResourceId, messages);
            mInflater = LayoutInflater.from(context);
            // Both formats follow the device locale; the date string also groups rows by day in
            // getView.
            mDateFormat = SimpleDateFormat.getDateInstance(DateFormat.MEDIUM);
            mTimeFormat = SimpleDateFormat.getTimeInstance(DateFormat.MEDIUM);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row keeps the previous item's state, so each branch below sets the
            // visibility of every view it uses.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.thread_list_item, parent, false);
            }

            CheckBox checkbox = ViewHolder.get(convertView, R.id.check);
            View receiver = ViewHolder.get(convertView, R.id.receiver_layout);
            View sender = ViewHolder.get(convertView, R.id.sender_layout);
            TextView receiver_time = ViewHolder.get(convertView, R.id.time_receiver);
            TextView receiver_subject = ViewHolder.get(convertView, R.id.subject_receiver);
            TextView sender_time = ViewHolder.get(convertView, R.id.time_sender);
            TextView sender_subject = ViewHolder.get(convertView, R.id.subject_sender);
            LinearLayout receiver_img = ViewHolder.get(convertView, R.id.receiver_img_layout);
            LinearLayout sender_img = ViewHolder.get(convertView, R.id.sender_img_layout);
            TextView header = ViewHolder.get(convertView, R.id.date_header);            
            
            MessageItem item = getItem(position);            
            long regtime = item.date;
            String time = mTimeFormat.format(regtime);
            String date = mDateFormat.format(regtime);            
            // The selection checkbox is always hidden in this list.
            checkbox.setVisibility(View.GONE);
            
            // Only inbox messages use the receiver layout; every other type, such as sent, uses
            // the sender layout.
            if (item.type == Telephony.Sms.MESSAGE_TYPE_INBOX) {
            	receiver.setVisibility(View.VISIBLE);
            	sender.setVisibility(View.GONE);
            	receiver_time.setText(time);
            	if (item.mms == 1) {
            		// Image views left from the previous item on this recycled row are removed
            		// before this message's images are added.
            		receiver_img.removeAllViews();
            		// An MMS with no text shows only its images.
            		if (TextUtils.isEmpty(item.body)) {
            			receiver_subject.setVisibility(View.GONE);
            		} else {
            			receiver_subject.setVisibility(View.VISIBLE);
            			receiver_subject.setText(item.body);
            		}
            		
            		if (mIsSavedMessageType) {
	            		// files holds comma-separated names under MessageApplication.FILE_PATH;
	            		// empty pieces are skipped, so "a.jpg,,b.jpg" adds two images.
	            		for (String name : item.files.split(",")) {
	            			if (!TextUtils.isEmpty(name)) {
	            				ImageView image=new ImageView(getContext());             		    
	            				receiver_img.addView(image, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
	            				File file = new File(MessageApplication.FILE_PATH, name);
	            				Picasso.with(getContext()).load(file).into(image);
	            			} 
	            			
	            			// isShown is false while the layout or any ancestor is hidden;
	            			// setVisibility then shows the layout itself.
	            			if (!receiver_img.isShown()) {
	            				receiver_img.setVisibility(View.VISIBLE);
	            			}
	            		}  
            		} else {
            			if (item.bitmaps != null && item.bitmaps.size() > 0) {
	            			for (String partId : item.bitmaps) {	            				
	            				ImageView image=new ImageView(getContext());           		    
	            				receiver_img.addView(image, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
	            				Uri partURI = Uri.parse("content://mms/part/" + partId);
            					Picasso.with(getContext()).load(partURI).into(image);	            					
	            			}
	            			
	            			if (!receiver_img.isShown()) {
	            				receiver_img.setVisibility(View.VISIBLE);
	            			}
            			}
            		} 
            	} else {
            		// Plain SMS: the image area is hidden and the body is always shown, even when
            		// empty.
            		receiver_img.setVisibility(View.GONE);
            		receiver_subject.setVisibility(View.VISIBLE);
            		receiver_subject.setText(item.body);
            	}
            } else {
            	receiver.setVisibility(View.GONE);
            	sender.setVisibility(View.VISIBLE);
            	sender_time.setText(time);
            	// Same steps as the receiver branch, applied to the sender views.
            	if (item.mms == 1) {            		
            		sender_img.removeAllViews();
            		if (TextUtils.isEmpty(item.body)) {
            			sender_subject.setVisibility(View.GONE);
            		} else {
            			sender_subject.setVisibility(View.VISIBLE);
            			sender_subject.setText(item.body);
            		}
            		
            		if (mIsSavedMessageType) {
	            		for (String name : item.files.split(",")) {
	            			if (!TextUtils.isEmpty(name)) {
	            				ImageView image=new ImageView(getContext());             		    
	            				sender_img.addView(image, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
	            				File file = new File(MessageApplication.FILE_PATH, name);
	            				Picasso.with(getContext()).load(file).into(image);
	            			}
	            			
	            			if (!sender_img.isShown()) {
	            				sender_img.setVisibility(View.VISIBLE);
	            			}
	            		}  
	            		
            		} else {
            			
            			if (item.bitmaps != null && item.bitmaps.size() > 0) {
	            			for (String partId : item.bitmaps) {
	            				ImageView image=new ImageView(getContext());             		    
	            				sender_img.addView(image, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
	            				Uri partURI = Uri.parse("content://mms/part/" + partId);
        						Picasso.with(getContext()).load(partURI).into(image);	            					
	            			}
	            			
	            			if (!sender_img.isShown()) {
	            				sender_img.setVisibility(View.VISIBLE);
	            			}
            			} 
            			
            		} 
            	} else {
            		sender_img.setVisibility(View.GONE);
            		sender_subject.setVisibility(View.VISIBLE);
            		sender_subject.setText(item.body);
            	}
            }            
            

            // A header appears on the first row and wherever the day string differs from the
            // previous row's; messages at 23:55 and at 00:05 the next day put a header on the
            // second. Formatted strings are compared, so day boundaries follow the device's time
            // zone.
            if (position > 0) {
                MessageItem prevItem = getItem(position - 1);
                String prevDate = mDateFormat.format(prevItem.date);
                if (!prevDate.equals(date)) {                	
                    header.setVisibility(View.VISIBLE);
                    header.setText(date);
                } else {
                	header.setVisibility(View.GONE);
                }
            } else {
            	header.setVisibility(View.VISIBLE);
                header.setText(date);
            }
            return convertView;
        }
    }

    /**
     * Asking again for the same ThreadItem object only shows the list already loaded; any other
     * item resets the page index and source and starts a new load.
     */
    public void request(ThreadItem item, boolean savedMessage) {
        if (mThreadItem == item) {
            setContentEmpty(mItems.isEmpty());
            setContentShown(true);
        } else {
            mPageIndex = 0;
            mIsSavedMessageType = savedMessage;
            mThreadItem = item;
            new MessageTask().execute();
        }
    }

    /**
     * Loads the messages of mThreadItem from the source chosen by mIsSavedMessageType.
     */
    public class MessageTask extends AsyncTask<Void, Void, ArrayList<MessageItem>> {

        // Taken while attached: the thread may be left before the load runs.
        private Context mContext;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mContext = getActivity().getApplicationContext();
            // Progress is shown until onPostExecute shows the content.
            setContentShownNoAnimation(false);
        }

        @Override
        protected ArrayList<MessageItem> doInBackground(Void... params) {        	
            ArrayList<MessageItem> items = null;
            try {
            	if (mThreadItem != null) {
            		// Waits 400 ms on the background thread before reading.
            		SystemClock.sleep(400);
            		if (!mIsSavedMessageType) {
            			// Reads from the phone's message store by thread id; the backup is not
            			// opened on this path.
            			items = MessageItem.getItems(mContext, String.valueOf(mThreadItem.thread_id));
            		} else {
            			// The backup is opened only in this branch, but closed below after every
            			// run.
            			BackupManager.getInstance().open(mContext);
            			items = BackupManager.getInstance().getMessages(String.valueOf(mThreadItem.thread_id));
            		}
            	} else {
            		// With no thread chosen the result is an empty list rather than a failure.
            		items = new ArrayList<MessageItem>(0);
            	}
            } catch (Exception e) {
                e.printStackTrace();
                // Any exception returns null; onPostExecute then shows the empty text.
                items = null;
            } finally {
                // Closed here, not on the main thread: background work runs one task at a time,
                // so no other task is reading the shared backup now.
                BackupManager.getInstance().close();
            }
            return items;  
        }

        @Override
        protected void onPostExecute(ArrayList<MessageItem> items) {
            super.onPostExecute(items);
            
            // Cleared before refilling, so a failed load leaves no messages from the previous
            // thread on screen.
            mItems.clear();
            
            if (items != null) {            	
                mItems.addAll(items);
            } 
            
            Log.e("ThreadDetailFragment MessageTask mItems count = " + mItems.size());
            // Notified before the view check, so the adapter matches mItems even while the view is
            // gone.
            mThreadAdapter.notifyDataSetChanged();
            // Left while loading: there is no view now, and the items show when the thread is
            // opened again.
            if (getView() == null) {
                return;
            }
            setContentEmpty(mItems.isEmpty());
            setContentShown(true);
        }
    }
    
    protected void showProgressDialog() {
        // At most one dialog at a time: a call while one exists does nothing, and the user cannot
        // cancel it.
        if (mProgressDialog == null) {
            mProgressDialog = ProgressDialog.show(getActivity(), null, getString(R.string.loading_msg));
            mProgressDialog.setCancelable(false);
        }
    }

    protected void closeProgressDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        // Cleared even when the dialog was already hidden, so the next showProgressDialog builds a
        // fresh one.
        mProgressDialog = null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dismisses a dialog still open so it does not outlive the view.
        closeProgressDialog();
    }
}
