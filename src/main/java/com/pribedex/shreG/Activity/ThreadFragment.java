/*
 * Lists thread items in a pull-to-refresh list and can back up one long-pressed thread into the
 * BackupManager store. onActivityCreated wires the list, its adapter and the refresh layout, then
 * starts MessageTask, which loads threads off the main thread and copies them into mItems, the
 * same list the adapter draws from. A tap hands the thread to MainActivity. A long press records
 * mSelectedItem and opens an action mode whose save item starts BackupTask. BackupTask runs behind
 * a non-cancelable progress dialog: it upserts the thread row, inserts messages not yet stored and
 * writes their MMS images to files. Pull-to-refresh and update() both rerun MessageTask.
 */
package com.pribedex.shreG.Activity;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.view.ActionMode;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.devspark.progressfragment.ProgressFragment;
import com.pribedex.shreG.MessageApplication;
import com.pribedex.shreG.R;
import com.pribedex.shreG.backup.BackupManager;
import com.pribedex.shreG.contact.ContactsCache;
import com.pribedex.shreG.model.MessageItem;
import com.pribedex.shreG.model.ThreadItem;
import com.pribedex.shreG.model.ViewHolder;
import com.pribedex.shreG.util.Log;
import com.pribedex.shreG.util.MsgStdUtils;

import java.io.File;
import java.util.ArrayList;

import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class ThreadFragment extends ProgressFragment implements AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener, OnRefreshListener {

    private static final String LOG_TAG = ThreadFragment.class.getSimpleName();
    /**
     * The adapter is built on this exact list, so MessageTask clears and refills it in place
     * rather than replacing it; notifyDataSetChanged then redraws from it.
     */
    private ArrayList<ThreadItem> mItems = new ArrayList<>();
    /**
     * Inflated without a parent in onCreateView and only attached in onActivityCreated through
     * ProgressFragment's setContentView.
     */
    private View mContentView;
    private PullToRefreshLayout mPullToRefreshLayout;
    private ListView mListView;
    private ThreadAdapter mThreadAdapter;

    /**
     * Non-null while a context action mode is open; onItemLongClick checks it to refuse a second
     * mode, and both onDestroyActionMode and MessageTask reset it.
     */
    protected ActionMode mActionMode;
    private ProgressDialog mProgressDialog;

    /**
     * Set when save starts a backup and cleared in BackupTask.onPostExecute.
     */
    private AsyncTask<ThreadItem, Void, Void> mBackupAsyncTask = null;

    /**
     * Written by onItemLongClick before the action mode starts, and read by the save action as the
     * thread to back up.
     */
    private ThreadItem mSelectedItem;

    /**
     * Adds setClickedView so the long-pressed row can be handed to the anonymous callback, which
     * restores that row when the mode ends.
     */
    private interface ActionCallback extends ActionMode.Callback {
        void setClickedView(View v);
    }

    private ActionCallback mActionModeCallback = new ActionCallback() {

        public View mClickedView;

        @Override
        public void setClickedView(View v) {
            // Detaches the tap listener so tapping a row during the mode does not open the detail
            // page; onDestroyActionMode puts it back.
            mListView.setOnItemClickListener(null);
            mClickedView = v;
            mClickedView.setBackgroundResource(R.drawable.abc_list_longpressed_holo);
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {

            mode.getMenuInflater().inflate(R.menu.message_context_menu, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {

            // The menu never changes after creation, so nothing needs updating.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

            switch (item.getItemId()) {
                case R.id.save_thread:
                    // mClickedView is always set by setClickedView before the mode starts, so
                    // after a long press this check passes and the backup runs.
                    if(mClickedView != null) {
                        mBackupAsyncTask = new BackupTask().execute(mSelectedItem);
                    }

                    // The mode ends at once; the backup keeps running in the background, and
                    // onDestroyActionMode clears the row highlight.
                    mode.finish();

                    return true;
                case R.id.cancel:
                    mode.finish();
                    return true;
                default:
                    break;
            }

            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {

            mActionMode = null;
            // Dereferenced without a check: the mode is only started from onItemLongClick, which
            // calls setClickedView first.
            mClickedView.setSelected(false);
            mClickedView.setBackgroundColor(Color.TRANSPARENT);
            mListView.setOnItemClickListener(ThreadFragment.this);
        }
    };
    private static final String ARG_TITLE = "title";

    // Public and empty so Android can re-create the fragment; the title comes back with the
    // arguments.
    public ThreadFragment() {
    }

    /**
     * Puts the title into the arguments so it is still there when Android re-creates the fragment
     * through the empty constructor.
     */
    public ThreadFragment(String title) {
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        setArguments(args);
    }

    public String getTitle() {
        return getArguments().getString(ARG_TITLE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContentView = inflater.inflate(R.layout.view_content, null);
        // The returned view is the progress wrapper layout; ProgressFragment later places
        // mContentView inside it.
        return inflater.inflate(R.layout.fragment_custom_progress, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Has to come first: the list and refresh layout live in mContentView and are only in
        // getView()'s tree after this call.
        setContentView(mContentView);
        setEmptyText(R.string.empty);

        mListView = (ListView) getView().findViewById(android.R.id.list);
        mPullToRefreshLayout = (PullToRefreshLayout) getView().findViewById(R.id.ptr_layout);

        // Every child can start a pull, and a pull calls onRefreshStarted on this fragment.
        ActionBarPullToRefresh.from(getActivity())
                .allChildrenArePullable()
                .listener(this)
                .setup(mPullToRefreshLayout);

        mThreadAdapter = new ThreadAdapter(getActivity(), R.layout.message_list_item, mItems);
        mListView.setAdapter(mThreadAdapter);
        mListView.setOnItemClickListener(this);
        mListView.setOnItemLongClickListener(this);

        new MessageTask().execute();
    }

    public class MessageTask extends AsyncTask<Void, Void, ArrayList<ThreadItem>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            setContentEmpty(true);
            // Shows the spinner in place of the content, without animation, until onPostExecute.
            setContentShownNoAnimation(false);
        }

        @Override
        protected ArrayList<ThreadItem> doInBackground(Void... nothing) {

            ArrayList<ThreadItem> list = null;

            // Any failure is printed and the method returns null.
            try {
                list = ThreadItem.getSimpleItems(getActivity().getApplicationContext());
            } catch (Exception e) {
                e.printStackTrace();
            }

            return list;
        }

        @Override
        protected void onPostExecute(ArrayList<ThreadItem> lists) {
            super.onPostExecute(lists);

            // A null result, from a failed load, keeps the previous items on screen instead of
            // blanking the list.
            if (lists != null) {
                mItems.clear();
                mItems.addAll(lists);
            }
            Log.e("MessageTask mItems count = " + mItems.size());

            mThreadAdapter.notifyDataSetChanged();
            mPullToRefreshLayout.setRefreshComplete();
            // A reload ends any open action mode; onDestroyActionMode also sets mActionMode to
            // null.
            if (mActionMode != null) {
                mActionMode.finish();
                mActionMode = null;
            }

            // The activity closed while loading: there is no view to update.
            if (getView() == null) {
                return;
            }
            // For example, zero loaded items shows the empty text set in onActivityCreated;
            // otherwise the list appears.
            setContentEmpty(mItems.isEmpty());
            setContentShown(true);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        MainActivity parentAct = (MainActivity) getActivity();
        // The position indexes mItems directly because the adapter is backed by that list with no
        // header rows. The host must be MainActivity for this cast.
        parentAct.gotoDetail(mItems.get(position), false);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

        // Only one mode at a time; returning false leaves this long press unconsumed.
        if (mActionMode != null) {
            return false;
        }

        // Must run before startSupportActionMode, since the callback relies on mClickedView when
        // the mode is destroyed.
        mActionModeCallback.setClickedView(view);

        view.setSelected(true);

        mSelectedItem = mItems.get(position);
        mActionMode = ((ActionBarActivity) getActivity()).startSupportActionMode(mActionModeCallback);

        return true;
    }

    /**
     * Each call starts a new task, so overlapping loads can run, and whichever finishes last
     * decides mItems.
     */
    public void update() {
        new MessageTask().execute();
    }

    @Override
    public void onRefreshStarted(View view) {

        new MessageTask().execute();
    }

    private class ThreadAdapter extends ArrayAdapter<ThreadItem> {

        private LayoutInflater mInflater;
        /**
         * Fetched once from MainActivity and reused for every row that has no avatar.
         */
        private Drawable mUnknown;

        public ThreadAdapter(Context context, int resource, ArrayList<ThreadItem> objects) {
            super(context, resource, objects);

            mInflater = LayoutInflater.from(context);
            mUnknown = ((MainActivity)getActivity()).getUnknownDrawable();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row when there is one and inflates only when there is none.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.message_list_item, parent, false);
            }

            TextView title = ViewHolder.get(convertView, R.id.name);
            TextView msgText = ViewHolder.get(convertView, R.id.msg);
            ImageView avatar = ViewHolder.get(convertView, R.id.quickbadge);
            Drawable avatarImage = null;

            ThreadItem item = getItem(position);
            String address = item.address;

            // An empty address shows the unknown label, and avatarImage stays null, so the row
            // gets mUnknown.
            if (TextUtils.isEmpty(address)) {
                title.setText(R.string.unknown);
            } else {
                avatarImage = ContactsCache.getInstance().getAvatar(address);
                // The name is looked up once and written back into the item, so later redraws of
                // that row skip the contact lookup.
                if (TextUtils.isEmpty(item.name)) {
                    item.name = ContactsCache.getInstance().getContactName(address, true);
                }
                title.setText(item.name);
            }
            msgText.setText(item.body);
            if (avatarImage == null) {
                avatar.setImageDrawable(mUnknown);
            } else {
                avatar.setImageDrawable(avatarImage);
            }

            return convertView;
        }
    }

    protected void showProgressDialog() {
        // Creates a dialog only when none exists, so repeated calls show one dialog; it cannot be
        // cancelled, so the user waits for the backup.
        if (mProgressDialog == null) {
            mProgressDialog = ProgressDialog.show(getActivity(), null,
                    getString(R.string.loading_msg));
            mProgressDialog.setCancelable(false);
        }
    }

    protected void closeProgressDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        // Cleared even when the dialog was not showing, so the next show builds a fresh one.
        mProgressDialog = null;
    }

    public class BackupTask extends AsyncTask<ThreadItem, Void, Void> {

        // Taken while attached: the fragment may be detached before the backup runs.
        private Context mContext;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            mContext = getActivity().getApplicationContext();
            showProgressDialog();
        }

        @Override
        protected Void doInBackground(ThreadItem... item) {

            // Only the first argument is backed up; execute is always called with the one selected
            // item.
            ThreadItem threadItem = item[0];
            BackupManager bm = BackupManager.getInstance();
            // Opened here and closed in the outer finally, even when a step throws.
            bm.open(mContext);

            Cursor c;
            long thread_id;
            c = bm.query("Thread", new String[] { "_id" },
                    "address=?",
                    new String[] { threadItem.address }, null, null, null);

            try {
                // A thread row with this address is kept and updated in place and its _id reused;
                // otherwise insert returns the new row's _id. Either way thread_id is the backup's
                // id.
                if(c != null && c.getCount() > 0 && c.moveToFirst()) {
                    thread_id = c.getLong(0);
                    bm.update("Thread", threadItem.getContentValues(false), "address=?",
                            new String[]{threadItem.address});
                } else {
                    thread_id = bm.insert("Thread", threadItem.getContentValues(false));
                }

                if(c != null) {
                    c.close();
                    c = null;
                }

                // Messages are read with the item's own thread_id, not the backup id found above.
                ArrayList<MessageItem> items = MessageItem.getItems(mContext, String.valueOf(threadItem.thread_id));

                ArrayList<ContentValues> cvs = new ArrayList<ContentValues>();
                for(MessageItem bItem : items) {

                    // Links each message to the backup thread's _id, found or inserted above. This
                    // must happen before the file names are built, because they use it.
                    bItem.thread_id = thread_id;

                    // A message with no text (an MMS of pictures only) matches on a null body.
                    c = bm.query("Message", new String[] { "_id" },
                            bItem.body == null ? "address=? AND date=? AND body IS NULL" : "address=? AND date=? AND body=?",
                            bItem.body == null ? new String[] { bItem.address, String.valueOf(bItem.date) }
                                    : new String[] { bItem.address, String.valueOf(bItem.date), bItem.body }, null, null, null);

                    // Skip when a matching message is already in the backup
                    try {

                        // The continue still runs the finally below, so the cursor of a skipped
                        // message is closed too.
                        if (c != null && c.getCount() > 0) {
                            continue;
                        }
                    } finally {
                        if(c != null) {
                            c.close();
                            c = null;
                        }
                    }

                    if(bItem.bitmaps != null && bItem.bitmaps.size() > 0) {
                        for(String part_id : bItem.bitmaps) {
                            Bitmap bitmap = MsgStdUtils.getMmsImage(mContext, part_id);
                            if(bitmap != null) {
                                // The name joins the backup thread id, the message _id and the
                                // part id; for example thread 3, message 17, part "42" gives
                                // "3_17_42".
                                String fileName = String.format("%d_%d_%s", bItem.thread_id, bItem._id, part_id);
                                String filePath = String.format("%s%s%s", MessageApplication.FILE_PATH, File.separator, fileName);
                                MsgStdUtils.saveBitmapToFileCache(bitmap, filePath);
                                // Frees the bitmap's pixel memory once it is written, before the
                                // next part is decoded.
                                bitmap.recycle();

                                // Each saved name is followed by a comma, so two parts give
                                // "3_17_42,3_17_43,".
                                bItem.files += fileName + ',';
                            }
                        }
                    }

                    cvs.add(bItem.getContentValues(false));
                }

                // New messages go in one bulk call, which is skipped when every message was
                // already stored.
                if(cvs.size() > 0) {
                    bm.bulkInsert("Message", cvs);
                }

            } finally {
                // Closes a cursor left open if an exception interrupted the loop.
                if(c != null) {
                    c.close();
                }

                if(bm != null) {
                    bm.close();
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            mBackupAsyncTask = null;

            MainActivity mainActivity = (MainActivity) getActivity();
            // Runs before the dialog closes. A fragment detached meanwhile has no page to refresh.
            if (mainActivity != null) {
                mainActivity.updateRestore();
            }

            // Runs even when the fragment is detached, since the dialog reference is owned by the
            // fragment.
            closeProgressDialog();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops the dialog from outliving the view; a backup finishing later then finds
        // mProgressDialog null and dismisses nothing.
        closeProgressDialog();
    }
}
