/*
 * Shows received messages as swipeable pages in a window that can appear over the lock screen.
 * onCreate configures the window, loads the most recent SMS or MMS into the SmsPopupPager, then
 * binds the pager to a fragment adapter and a line indicator; onNewIntent appends each later
 * message and jumps to it. The adapter takes its page count and items directly from the pager, so
 * the pager's message list is the state both of them share. Fragments report their actions back
 * through onButtonClicked, and the activity finishes once the pager reports no messages left. Back
 * presses are offered first to the fragment on the current page.
 */
package com.pribedex.popups.standard;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.QuickContactBadge;
import android.widget.RelativeLayout;

import com.viewpagerindicator.LinePageIndicator;
import com.pribedex.shreG.R;
import com.pribedex.shreG.model.MessageItem;
import com.pribedex.shreG.util.MsgStdUtils;

import java.util.Map;
import java.util.WeakHashMap;

import net.daum.adam.publisher.AdView;
import net.daum.adam.publisher.impl.AdError;

/**
 * 수신 받은 SMS를 보여주는 Activity 입니다.
 * */

public class PopupActivity extends FragmentActivity implements SmsPopupFragment.SmsPopupButtonsListener{
	private static final String TAG = PopupActivity.class.getSimpleName();
	private AdView adView;
	private SmsPopupPagerAdapter mPopupPagerAdapter;
	private SmsPopupPager mPopupPager;
	private Drawable mUnknownDrawable;
	/**
	 * Fraction of dimming applied to whatever is behind the popup, because FLAG_DIM_BEHIND is set
	 * below.
	 */
	private final float DIM_BEHIND_AMOUNT_NORMAL = 0.4f;
	private LinePageIndicator mLineIndicator;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.popup_layout);
		initAdam();

		Window window = getWindow();
		WindowManager.LayoutParams winParams = window.getAttributes();

		// These flags let the popup appear over the keyguard, dismiss a non-secure keyguard, and
		// dim the content behind it.
		winParams.flags |= WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
				WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
				WindowManager.LayoutParams.FLAG_DIM_BEHIND |
				WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON;
		// Clearing the fullscreen flag keeps the status bar visible above the popup.
		winParams.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;

		winParams.type = WindowManager.LayoutParams.TYPE_KEYGUARD_DIALOG;
		winParams.dimAmount = DIM_BEHIND_AMOUNT_NORMAL;
		window.setAttributes(winParams);

		// 레이아웃설정.
		mLineIndicator = (LinePageIndicator) findViewById(R.id.line_indicator);
		
		mPopupPager = (SmsPopupPager)findViewById(R.id.SmsPopupPager);
		mPopupPagerAdapter  = new SmsPopupPagerAdapter(getSupportFragmentManager());
		// The pager calls this whenever its message count changes, so the indicator shows only
		// when there is more than one page to swipe between.
		mPopupPager.setOnMessageCountChanged(new SmsPopupPager.MessageCountChanged(){
			@Override
			public void onChange(int prev, int current) {
				// 1이면 없애고 , 2이상이면 나타나게한다.
				if(current <= 1){
					mLineIndicator.setVisibility(View.INVISIBLE);
				}else if(current >= 2){
					mLineIndicator.setVisibility(View.VISIBLE);
				}

			}
		});

		// 전달받은 Message를 가져와서 리스트에 추가합니다.
		boolean isMMS = getIntent().getBooleanExtra("IS_MMS_TYPE", false);
		// isMMS selects which kind of latest message to read. A null result adds nothing, so the
		// pager can be bound with no messages in it.
		MessageItem item = MsgStdUtils.getRecentMessage(getApplicationContext(),isMMS);
		if(item != null){
			Log.e(TAG,"item not null!!");
			mPopupPager.addMessage(item);
		}else{
			Log.e(TAG,"item is null!!");
		}

		// 리스트의 내용을 페이져 어댑터에 적용한다.
		mPopupPager.setAdapter(mPopupPagerAdapter);
		
		//인디케이터 설정
		mLineIndicator.setViewPager(mPopupPager);	

	}

	/**
	 * Posted 50 ms later on the pager's queue so it runs after the current layout pass; the pager
	 * takes the height from smspopup_pager_height.
	 */
	private void resizeLayout(){

		// 쓰레드를 사용하지않고, 메세지큐에 post시켜서 post메세지를 전달해서 수행시킨다.
		mPopupPager.postDelayed(new Runnable(){
			@Override
			public void run() {
				// getDimension returns pixels as a float, and the cast truncates them, so 180.7
				// becomes 180.
				int pagerHeight = (int) getResources().getDimension(R.dimen.smspopup_pager_height);

				// This cast assumes the pager's parent is a RelativeLayout and fails with a
				// ClassCastException otherwise.
				RelativeLayout.LayoutParams pagerParams = 
						(RelativeLayout.LayoutParams) mPopupPager.getLayoutParams();

				pagerParams.height = pagerHeight;
				mPopupPager.setLayoutParams(pagerParams);

				// 크기를 다시 재측정하게한다.
				mPopupPager.requestLayout();

			}
		}, 50);
	}

	@Override
	protected void onNewIntent(Intent intent) {

		Log.e(TAG,"onNewIntent");

		// 전달받은 Message를 가져와서 리스트에 추가합니다.
		boolean isMMS = intent.getBooleanExtra("IS_MMS_TYPE", false);

		MessageItem item = MsgStdUtils.getRecentMessage(getApplicationContext(),isMMS);
		// The order matters here: add the message, notify the adapter so it re-reads getCount,
		// then move to the new last page.
		if(item != null && mPopupPager != null){
			// 리스트 추가
			mPopupPager.addMessage(item);
			// 어댑터 데이터변화 알림
			mPopupPagerAdapter.notifyDataSetChanged();
			// 최신 데이터로 표시
			mPopupPager.showLast();
		}
		
		// 레이아웃 사이즈조절
		resizeLayout();

	}

	/**
	 * Builds the default contact image once from a QuickContactBadge and caches it. Fragments
	 * whose contact has no avatar reuse it.
	 */
	public Drawable getUnknownDrawable(){
		if(mUnknownDrawable == null){
			QuickContactBadge image = new QuickContactBadge(getApplicationContext());
			image.setImageToDefault();
			mUnknownDrawable = image.getDrawable();
		}
		return mUnknownDrawable;	
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// The lookup returns null for a position whose fragment getItem has not created or
		// destroyItem has already removed; in that case the default back handling runs.
		SmsPopupFragment fragment = (SmsPopupFragment)mPopupPagerAdapter.getFragmentAt(mPopupPager.getCurrentItem());
		if(fragment != null){
			// The fragment returns true only when it is not in reply mode, so the first back press
			// in reply mode just closes the reply row.
			if(fragment.onBackPressed()){
				super.onBackPressed();
			}
		}else{
			super.onBackPressed();
		}

	}
	
	private void removeActiveMessage(){
		// The pager removes its current message and returns a status; only
		// STATUS_NO_MESSAGES_REMAINING closes the popup.
		int pagerStatus = mPopupPager.removeActiveMessage();
		if(pagerStatus == SmsPopupPager.STATUS_NO_MESSAGES_REMAINING){
			finish();
		}
	}

	@Override
	public void onButtonClicked(int id) {
		switch(id){
		// Fragments send R.id.close after a reply is sent, after a message is marked read, and
		// after one is deleted. Each of these removes only the current page.
		case R.id.close:
			removeActiveMessage();
			break;
			
		}
		
	}

	/**
	 * Wires up the ad banner from the layout and makes it visible. None of the ad callbacks do
	 * anything.
	 */
	public void initAdam(){
		adView = (AdView) findViewById(R.id.adview);
		adView.setOnAdClickedListener(new AdView.OnAdClickedListener() {
			@Override
			public void OnAdClicked() {
			}
		});
		adView.setOnAdFailedListener(new AdView.OnAdFailedListener() {
			@Override
			public void OnAdFailed(AdError error, String message) {
			}
		});
		adView.setOnAdLoadedListener(new AdView.OnAdLoadedListener() {
			@Override
			public void OnAdLoaded() {
			}
		});
		adView.setOnAdWillLoadListener(new AdView.OnAdWillLoadListener() {
			@Override
			public void OnAdWillLoad(String url) {
			}
		});
		adView.setOnAdClosedListener(new AdView.OnAdClosedListener() {
			@Override
			public void OnAdClosed() {
			}
		});
		adView.setClientId("YOUR_ADAM_CLIENT_ID");
		adView.setRequestInterval(12);
		adView.setAnimationType(AdView.AnimationType.FLIP_HORIZONTAL);
		adView.setVisibility(View.VISIBLE);
	}

	private class SmsPopupPagerAdapter extends FragmentStatePagerAdapter {

		/**
		 * Maps page positions to the fragments getItem created, so onBackPressed can reach the
		 * current page. destroyItem drops the entry.
		 */
		private Map<Integer, Fragment> mPageReferenceMap = new WeakHashMap<Integer, Fragment>();

		public SmsPopupPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			return mPopupPager.getPageCount();
		}

		@Override
		public Fragment getItem(int position) {   
			
			Bundle args = new Bundle();
			// Passes the message under "item", the key SmsPopupFragment reads in onViewCreated.
			args.putParcelable("item", mPopupPager.getMessage(position));
			Fragment fragment = Fragment.instantiate(PopupActivity.this, SmsPopupFragment.class.getName(),args);
			
			mPageReferenceMap.put(position, fragment);
			return fragment;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			super.destroyItem(container, position, object);
			mPageReferenceMap.remove(position);
		}

	    public Fragment getFragmentAt(int position) {        
	        return mPageReferenceMap.get(position);
	    }

	    private Fragment getFragmentAt(String fragmentTag) {        
	    	return getSupportFragmentManager().findFragmentByTag(fragmentTag);
	    }

		@Override
		public int getItemPosition(Object object) {
			// Whenever indexOf finds no match, POSITION_NONE is returned, which makes the adapter
			// rebuild that page after notifyDataSetChanged.
			int index = mPopupPager.getMessages().indexOf(object);
			return (index == -1) ? POSITION_NONE : index;
		}
		
		public void resizeFragments(int width, int height){
			int count = getCount();
			for(int i = 0; i < count; i++){
				getItem(i);
			}
		}

	}



}
