/*
 * Lists the message threads held in the backup and lets the user open or delete one. Loading runs
 * in MessageTask, which empties the list, reads threads from the shared BackupManager on a
 * background thread and refills mItems, which the adapter shows directly. It starts when the view
 * is ready, on each pull-to-refresh and from update(). A long press opens a contextual bar and
 * remembers the row in mSelectedItem; its remove item runs RemoveThreadTask, which deletes that
 * thread from the backup behind a modal dialog and asks MainActivity to refresh. Each task opens
 * the backup and closes it in finally.
 */
package com.pribedex.shreG.Activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.view.ActionMode;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.devspark.progressfragment.ProgressFragment;
import com.pribedex.shreG.R;
import com.pribedex.shreG.backup.BackupManager;
import com.pribedex.shreG.contact.ContactsCache;
import com.pribedex.shreG.model.ThreadItem;
import com.pribedex.shreG.model.ViewHolder;
import com.pribedex.shreG.util.Log;

import java.util.ArrayList;

import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class RestoreFragment extends ProgressFragment implements AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener, OnRefreshListener {
    private static final String LOG_TAG = RestoreFragment.class.getSimpleName();
    private static final String ARG_TITLE = "title";
    /**
     * Backing list handed to ThreadAdapter; ArrayAdapter keeps this same list object, so a change
     * made through either one is seen by both.
     */
    private ArrayList<ThreadItem> mItems = new ArrayList<ThreadItem>();
    private View mContentView;
    private ListView mListView;
    private ThreadAdapter mThreadAdapter;
    private ProgressDialog mProgressDialog;
    private PullToRefreshLayout mPullToRefreshLayout;
    private ThreadItem mSelectedItem;
    /**
     * Non-null while the contextual bar is open; onItemLongClick uses it to refuse a second
     * selection.
     */
    protected ActionMode mActionMode;
    /**
     * Callback for the contextual bar; it keeps the long-pressed row view so it can undo that
     * row's highlight when the bar closes.
     */
    private ActionCallback mActionModeCallback = new ActionCallback() {
    	
    	View mClickedView;
    	
    	@Override
        public void setClickedView(View clickedView) {
            mClickedView = clickedView;
            // The row keeps the long-pressed look until onDestroyActionMode sets its background
            // back to transparent.
            mClickedView.setBackgroundResource(R.drawable.abc_list_longpressed_holo);
        }

        // Called when the action mode is created; startActionMode() was called
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Inflate a menu resource providing context menu items
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.restore_context_menu, menu);
            return true;
        }

        // Called each time the action mode is shown. Always called after onCreateActionMode, but
        // may be called multiple times if the mode is invalidated.
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false; // Return false if nothing is done
        }

        // Called when the user selects a contextual menu item
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        	switch (item.getItemId()) {
                case R.id.remove:                	
                	// Both were set by onItemLongClick before this mode started; the delete runs
                	// in the background and the bar closes at once without waiting for it.
                	if (mClickedView != null && mSelectedItem != null) {
                		new RemoveThreadTask().execute();
                	}                	
                    mode.finish(); // Action picked, so close the CAB
                    return true;
                case R.id.cancel:                
                	mode.finish(); // Action picked, so close the CAB
                    return true;
                default:
                    return false;
            }
        }

        // Called when the user exits the action mode
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Cleared so the next long press can start a new bar; mode.finish() here and in
            // MessageTask both lead to this method.
            mActionMode = null;
            mClickedView.setSelected(false);
            mClickedView.setBackgroundColor(Color.TRANSPARENT);
        }
    };
    
    // Public and empty so Android can re-create the fragment; the title comes back with the
    // arguments.
    public RestoreFragment() {
    }

    /**
     * Keeps the title in the arguments bundle rather than in a field, so it is restored together
     * with the fragment.
     */
    public RestoreFragment(String title) {
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        setArguments(args);
    }

    /**
     * Reads back the title stored by the one-argument constructor.
     */
    public String getTitle() {
        return getArguments().getString(ARG_TITLE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent and held until onActivityCreated passes it to ProgressFragment
        // through setContentView; the progress layout returned here is what goes into the
        // container.
        mContentView = inflater.inflate(R.layout.view_content, null);
        return inflater.inflate(R.layout.fragment_custom_progress, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Must run first: the empty text and the list lookup below work on views inside
        // mContentView.
        setContentView(mContentView);
        setEmptyText(R.string.empty);
        
        mListView = (ListView)getView().findViewById(android.R.id.list);
        
        mPullToRefreshLayout = (PullToRefreshLayout) getView().findViewById(R.id.ptr_layout);
        // Every child of the layout can start a pull, and each pull calls onRefreshStarted, which
        // reloads the list.
        ActionBarPullToRefresh.from(getActivity())
        // Mark All Children as pullable
        .allChildrenArePullable()
        // Set the OnRefreshListener
        .listener(this)
        // Finally commit the setup to our PullToRefreshLayout
        .setup(mPullToRefreshLayout);
        
        // The adapter wraps mItems itself, so the tasks below only refill mItems and notify.
        mThreadAdapter = new ThreadAdapter(getActivity(), R.layout.message_list_item, mItems);
        mListView.setAdapter(mThreadAdapter);
        mListView.setOnItemClickListener(this);
        mListView.setOnItemLongClickListener(this);
        // First load; the content area shows progress until MessageTask finishes.
        new MessageTask().execute();
    }

    @Override
    public void onRefreshStarted(View view) {
        new MessageTask().execute();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The cast requires the host to be MainActivity; position indexes mItems directly, because
        // the adapter shows that list unfiltered.
        MainActivity parentActivity = (MainActivity)getActivity();
        parentActivity.gotoDetail(mItems.get(position), true);
    }

    /**
     * Public reload entry point that does the same as a pull-to-refresh.
     */
    public void update() {
        new MessageTask().execute();
    }

    protected void showProgressDialog() {
        // At most one dialog at a time: a call while one exists does nothing. It cannot be
        // cancelled by the user, so it stays until closeProgressDialog.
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
    
    private class ThreadAdapter extends ArrayAdapter<ThreadItem> {
        private LayoutInflater mInflater;
        private Drawable mUnknown;

        public ThreadAdapter(Context context, int textViewResourceId, ArrayList<ThreadItem> threads) {
            super(context, textViewResourceId, threads);
            mInflater = LayoutInflater.from(context);
            // Fallback avatar for rows with no contact photo; getActivity here is the fragment's,
            // so the host must be MainActivity.
            mUnknown = ((MainActivity)getActivity()).getUnknownDrawable();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused; ViewHolder.get finds the child views on whichever row is
            // passed in.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.message_list_item, parent, false);
            }

            TextView titleView = ViewHolder.get(convertView, R.id.name);
            TextView msgView = ViewHolder.get(convertView, R.id.msg);
            ImageView avatarImageView = ViewHolder.get(convertView, R.id.quickbadge);
            
            Drawable avatar = null;
            ThreadItem item = getItem(position);
            String number = item.address;
            // A null or empty address shows the unknown label and leaves avatar null, so the
            // fallback drawable is used below.
            if (TextUtils.isEmpty(number)) {
                titleView.setText(R.string.unknown);
            } else {
                avatar = ContactsCache.getInstance().getAvatar(number);
                // The looked-up name is written back onto the item, so later redraws skip the
                // contact lookup once a non-empty name is stored.
                if (TextUtils.isEmpty(item.name)) item.name = ContactsCache.getInstance().getContactName(number, true);
                titleView.setText(item.name);
            }
            msgView.setText(item.body);
            if (avatar == null) {
                avatarImageView.setImageDrawable(mUnknown);
            } else {
                avatarImageView.setImageDrawable(avatar);
            }
            return convertView;
        }
    }
    
    /**
     * Adds setClickedView so the long-press handler can hand the row to the callback before the
     * mode starts.
     */
    private interface ActionCallback extends ActionMode.Callback {
        public void setClickedView(View clickedView);
    }
    
    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
        // See if there is already a selected task
        if (mActionMode != null) {
            // Returns false without consuming the press while a bar is already open, so only one
            // row is selected at a time.
            return false;
        }

        // Start the CAB using the ActionMode.Callback defined above
        
        mActionModeCallback.setClickedView(view);
        view.setSelected(true);
        
        // Remembered for RemoveThreadTask; position indexes mItems.
        mSelectedItem = mItems.get(position);
        
        // Started through the support library, so the host must be an ActionBarActivity;
        // onCreateActionMode then inflates the remove and cancel menu.
        mActionMode = ((ActionBarActivity)getActivity()).startSupportActionMode(mActionModeCallback);
        return true;
    }
    
    /**
     * Deletes the thread of mSelectedItem from the backup, reading that field when doInBackground
     * and onPostExecute run.
     */
    public class RemoveThreadTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The modal dialog covers the screen during the delete; onPostExecute closes it
            // whatever the result.
            showProgressDialog();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
        	Boolean deleted = false;       	
            try {
            	BackupManager.getInstance().open(getActivity().getApplicationContext());
            	// The thread id is passed as a string; any exception yields false, so the list is
            	// left unchanged.
            	deleted = BackupManager.getInstance().removeThread(getActivity().getApplicationContext(),
            			String.valueOf(mSelectedItem.thread_id));
            } catch (Exception e) {
                e.printStackTrace();
                deleted = false;
            } finally {
                // Closed here, not on the main thread: background work runs one task at a time,
                // so no other task is reading the shared backup now.
                BackupManager.getInstance().close();
            }
            return deleted;  
        }

        @Override
        protected void onPostExecute(Boolean deleted) {
            super.onPostExecute(deleted);
            
            // Only a successful delete changes the list: the item is taken out of the shared list
            // and the activity is asked to refresh.
            if (Boolean.TRUE == deleted) {
            	mThreadAdapter.remove(mSelectedItem);
            	mItems.remove(mSelectedItem);
            	MainActivity parent = (MainActivity)getActivity();
            	// A fragment detached meanwhile has no page to refresh.
            	if (parent != null) {
            		parent.updateRestore();
            	}
            }
            
            closeProgressDialog();
        }
    }

    /**
     * Reloads every thread; clearing the adapter in onPreExecute also empties mItems, so a failed
     * read that returns null leaves the list empty.
     */
    public class MessageTask extends AsyncTask<Void, Void, ArrayList<ThreadItem>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // not first time task, need to empty
            setContentEmpty(true);
            // Shows the progress indicator in place of the list for each reload, including pulls.
            setContentShownNoAnimation(false);
            mThreadAdapter.clear();
        }

        @Override
        protected ArrayList<ThreadItem> doInBackground(Void... params) {        	
            ArrayList<ThreadItem> items = null;
            try {
            	// The shared backup is opened for each run and closed in finally, even after an
            	// exception.
            	BackupManager.getInstance().open(getActivity().getApplicationContext());
            	items = BackupManager.getInstance().getThreads();
            } catch (Exception e) {
                e.printStackTrace();
                items = null;
            } finally {
                BackupManager.getInstance().close();
            }
            return items;  
        }

        @Override
        protected void onPostExecute(ArrayList<ThreadItem> items) {
            super.onPostExecute(items);
            
            // Null marks a failed read; mItems is already empty from onPreExecute, so the empty
            // text is shown below.
            if (items != null) {
            	mItems.clear();
                mItems.addAll(items);
                mThreadAdapter.notifyDataSetChanged();
            }
            
            Log.e("MessageTask mItems count = " + mItems.size());

            // Notify PullToRefreshLayout that the refresh has finished
            mPullToRefreshLayout.setRefreshComplete();

            // Any contextual bar still open is closed after each reload; finish() also runs
            // onDestroyActionMode, which resets the highlighted row.
            if (mActionMode != null) {
            	mActionMode.finish();
            	mActionMode = null;
            }
            
            // The activity closed while loading: there is no view to update.
            if (getView() == null) {
            	return;
            }
            // Shows the empty text or the list depending on the new count, without animation.
            setContentEmpty(mItems.isEmpty());
            setContentShownNoAnimation(true);
        }
    }
}
