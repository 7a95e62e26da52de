package com.jalvivio.client.android.app.activity;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * Shows a page's custom (video) view full screen in the activity's video layout, in place of the
 * rest of the activity, and reports each switch to the ToggledFullscreenCallback.
 */
public class VideoEnabledWebChromeClient extends WebChromeClient {

	public interface ToggledFullscreenCallback {
		void toggledFullscreen( boolean fullscreen );
	}

	private final View activityNonVideoView;
	private final ViewGroup activityVideoView;
	private final View loadingView;
	private boolean isVideoFullscreen;
	private CustomViewCallback videoViewCallback;
	private ToggledFullscreenCallback toggledFullscreenCallback;

	/**
	 * @param activityNonVideoView the view hidden while a video is full screen
	 * @param activityVideoView the empty layout that holds the video while it is full screen
	 * @param loadingView shown while a video loads
	 * @param webView the WebView whose pages show the videos
	 */
	public VideoEnabledWebChromeClient( View activityNonVideoView, ViewGroup activityVideoView, View loadingView,
					WebView webView ) {
		this.activityNonVideoView = activityNonVideoView;
		this.activityVideoView = activityVideoView;
		this.loadingView = loadingView;
	}

	public void setOnToggledFullscreen( ToggledFullscreenCallback callback ) {
		toggledFullscreenCallback = callback;
	}

	@Override
	public void onShowCustomView( View view, CustomViewCallback callback ) {
		videoViewCallback = callback;
		activityNonVideoView.setVisibility( View.INVISIBLE );
		activityVideoView.addView( view, new ViewGroup.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT ) );
		activityVideoView.setVisibility( View.VISIBLE );
		isVideoFullscreen = true;
		if( toggledFullscreenCallback != null ) {
			toggledFullscreenCallback.toggledFullscreen( true );
		}
	}

	@Override
	public void onShowCustomView( View view, int requestedOrientation, CustomViewCallback callback ) {
		onShowCustomView( view, callback );
	}

	@Override
	public void onHideCustomView() {
		if( !isVideoFullscreen ) {
			return;
		}
		activityVideoView.setVisibility( View.GONE );
		activityVideoView.removeAllViews();
		activityNonVideoView.setVisibility( View.VISIBLE );
		if( videoViewCallback != null ) {
			videoViewCallback.onCustomViewHidden();
		}
		isVideoFullscreen = false;
		videoViewCallback = null;
		if( toggledFullscreenCallback != null ) {
			toggledFullscreenCallback.toggledFullscreen( false );
		}
	}

	@Override
	public View getVideoLoadingProgressView() {
		if( loadingView == null ) {
			return super.getVideoLoadingProgressView();
		}
		loadingView.setVisibility( View.VISIBLE );
		return loadingView;
	}

	/** Leaves full screen when a video is full screen; true when it did. */
	public boolean onBackPressed() {
		if( isVideoFullscreen ) {
			onHideCustomView();
			return true;
		}
		return false;
	}
}
