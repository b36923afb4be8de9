/*
 * Stand-in for the Daum Ad@m SDK, an ad service that no registry here serves: it requests no ads.
 * The view only holds what the app sets on it.
 */
package net.daum.adam.publisher;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import net.daum.adam.publisher.impl.AdError;

public class AdView extends View {

    public enum AnimationType { FLIP_HORIZONTAL }

    public interface OnAdClickedListener { void OnAdClicked(); }

    public interface OnAdFailedListener { void OnAdFailed(AdError error, String message); }

    public interface OnAdLoadedListener { void OnAdLoaded(); }

    public interface OnAdWillLoadListener { void OnAdWillLoad(String url); }

    public interface OnAdClosedListener { void OnAdClosed(); }

    private String mClientId;
    private int mRequestInterval;
    private AnimationType mAnimationType;
    /**
     * None of these listeners is ever called here, whereas the SDK calls them as an ad is about to
     * load, loads, fails, is clicked or is closed.
     */
    private OnAdClickedListener mOnAdClickedListener;
    private OnAdFailedListener mOnAdFailedListener;
    private OnAdLoadedListener mOnAdLoadedListener;
    private OnAdWillLoadListener mOnAdWillLoadListener;
    private OnAdClosedListener mOnAdClosedListener;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setClientId(String clientId) { mClientId = clientId; }

    public void setRequestInterval(int seconds) { mRequestInterval = seconds; }

    public void setAnimationType(AnimationType type) { mAnimationType = type; }

    public void setOnAdClickedListener(OnAdClickedListener l) { mOnAdClickedListener = l; }

    public void setOnAdFailedListener(OnAdFailedListener l) { mOnAdFailedListener = l; }

    public void setOnAdLoadedListener(OnAdLoadedListener l) { mOnAdLoadedListener = l; }

    public void setOnAdWillLoadListener(OnAdWillLoadListener l) { mOnAdWillLoadListener = l; }

    public void setOnAdClosedListener(OnAdClosedListener l) { mOnAdClosedListener = l; }
}
