/*
 * Drives a video ad played inline inside a scrolling layout. setupAd inflates a video view into
 * the container, attaches a VideoStateDispatcher for playback events, points the view at the first
 * media file and, when tracking is on, opens a measurement session. An inner exposure observer,
 * built by setContainer, plays the video while at least half of it is visible, pauses it below
 * that, and reports the ad opened once exposure is reached. openFullScreen pauses the inline view
 * and starts an activity that can build a full-screen view sharing the inline media player and
 * listener; closeFullScreen hands both back. The fullScreen flag gates resume, pause and close,
 * and a close asked for while full screen waits in pendingClose until full screen ends.
 */
package pelvarix;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.evrerio.ads.R;
import com.evrerio.ads.VponAdActivity;
import com.evrerio.ads.VponInReadAd;
import com.evrerio.pojo.VponObstructView;
import com.evrerio.view.VponVideoView;

import java.io.IOException;
import java.util.List;

public final class InReadAdController extends AbsVideoAdController {
	/**
	 * Created in setupAd and shared by the inline and full-screen video views, so both report to
	 * one dispatcher; getMeasureController hooks the measurement controller onto it.
	 */
	public VideoStateDispatcher viewershipListener = null;
	
	public VponInReadAd inReadAdView = null;
	
	public AdSessionController measureController = null;
	
	/**
	 * Captured from the inline view when the full-screen view is built; until then it is null and
	 * adjustFullScreenPanel does nothing.
	 */
	public VponMediaPlayer mediaPlayer = null;


	/**
	 * True between openFullScreen and closeFullScreen; while set, onResume, onPause and onClose
	 * leave the inline video alone.
	 */
	public boolean fullScreen = false;
	/**
	 * Set by setPendingClose; closeFullScreen runs onClose once full screen has ended when this is
	 * set.
	 */
	public boolean pendingClose = false;

	public InReadAdController(VponInReadAd ad) {
		super(ad.getContext(), ad.getLicenseKey());
		
		// Goes through the overridden setContainer, so the exposure observer already exists once
		// construction finishes.
		this.setContainer(ad);
	}
	
	public VideoStateDispatcher getViewershipListener(){
		return viewershipListener;
	}

	@Override
	public void setupAd(VastAd ad) {
		super.setupAd(ad);
		if(getAdContainer() instanceof VponInReadAd){
			inReadAdView = (VponInReadAd) getAdContainer();
		}
		// Inflating with the container as parent but without attaching gives the view the
		// container's layout params; the next line attaches it.
		this.videoView = (VponVideoView) LayoutInflater.from(getContext()).inflate(R.layout.vpon_inread_ad_container, inReadAdView, false);
		inReadAdView.addView(videoView);
		inReadAdView.setVisibility(View.VISIBLE);
		// An IOException while setting the video path is only printed, and setup still goes on to
		// the tracking step.
		try {
			viewershipListener = new VideoStateDispatcher(this, ad);
			videoView.setVideoViewershipListener(viewershipListener);
			videoView.setVideoPath(ad.getFirstMediaFile().getUrl());
		} catch (IOException e) {
			e.printStackTrace();
		} 
		
		// Order matters: obstructions are set before the session is created, and the ad view is
		// registered before the session starts and the loaded event fires; without an ad view the
		// session is created but never started.
		if(isTrackingEnabled()){
			AdSessionController sessionController = getMeasureController();
			if(sessionController != null){
				sessionController.setObstructions(this.obstructViews);
				sessionController.createSession();
				
				View adView = super.adView;
				
				if(adView != null){
					sessionController.registerAdView(adView);
					sessionController.startSession();
					sessionController.fireLoaded();
				}
			}
		}

	}
	@Override
	public void setContainer(View adView) {
		super.setContainer(adView);
		this.viewTreeWatcher = new InReadAdViewObserver(adView);
	}

	@Override
	public AdSessionController getMeasureController() {
		// Built once and then reused, so the dispatcher gets the measurement listener only on the
		// first call; this relies on setupAd having already created viewershipListener.
		if (measureController == null){
			Logger.info("VponInReadAdController", "getOpenMeasureController null, construct new");
			measureController = new OpenMeasureController(getContext(), adData.getDetectionGroup(), true);
			viewershipListener.setListener((AdSessionController.Listener) measureController);
		}
		else{
			Logger.info("VponInReadAdController", "getOpenMeasureController not null, return old");
		}
		return measureController;
	}

	@Override
	public void onResume() {
		setActive(true);
		// While full screen the inline view is left untouched, since its media player is shared
		// with the full-screen view.
		if(!fullScreen && videoView != null){
			videoView.resumePlayback();
		}
	}

	@Override
	public void onPause() {
		setActive(false);
		if(!fullScreen && videoView != null){
			videoView.pausePlayback();
		}
	}

	@Override
	public void onClose() {
		// A close while full screen is a no-op here; closeFullScreen repeats it if setPendingClose
		// was called.
		if(!fullScreen){
			if(isTrackingEnabled()){
				AdSessionController sessionController = getMeasureController();
				if(sessionController != null){
					// The session is finished before the video is released and before the base
					// close runs.
					sessionController.finishSession();
				}
			}
			if(videoView != null ){
				videoView.release();
			}
			
			super.onClose();
		}
	}

	@Override
	public void setActive(boolean active) {
		super.setActive(active);
	}

	public VponVideoView createFullScreenVideoView() {
		VponVideoView fullScreenVideoView = (VponVideoView) LayoutInflater.from(getContext()).inflate(R.layout.vpon_inread_ad_container_full, inReadAdView, false);
		
		// the full screen view continues on the same media player
		if(this.videoView != null && this.videoView.getVponMediaPlayer() != null){
			// Kept in a field so adjustFullScreenPanel can size by its video dimensions and
			// closeFullScreen can hand it back to the inline view.
			mediaPlayer = this.videoView.getVponMediaPlayer();
			
			fullScreenVideoView.setVponMediaPlayer(mediaPlayer);
		}
		
		if(viewershipListener != null){
			fullScreenVideoView.setVideoViewershipListener(viewershipListener);
		}
		
		return fullScreenVideoView;
	}

	@Override
	public void adjustFullScreenPanel(VponVideoView videoView,
			int screenOrientation) {
		Logger.info("VponInReadAdController", "adjustFullScreenVideoPanelByDirection("+ screenOrientation+ ") invoked!!");
		// Nothing is laid out until createFullScreenVideoView has captured a media player.
		if (videoView != null && mediaPlayer != null) {
			RelativeLayout.LayoutParams layoutParams;
			// Portrait fits the screen width and keeps the video aspect ratio; for example a
			// 1280x720 video on a 1080 px wide screen gives a height of 720*1080/1280 = 607.
			if (screenOrientation == Configuration.ORIENTATION_PORTRAIT)
			{
				DisplayMetrics dm = DeviceInfo.getInstance(
						contextRef.get()).getDisplayMetrics();
				int width = dm.widthPixels;
				int height = (mediaPlayer.getVideoHeight() * dm.widthPixels)
						/ mediaPlayer.getVideoWidth();
				layoutParams = new RelativeLayout.LayoutParams(width, height);
				layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			} else {
				// Landscape fills the parent's width and lets the texture's height wrap its
				// content.
				layoutParams = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
			}
			videoView.applyTextureLayout(layoutParams);
		}
	}

	@Override
	public void openFullScreen() {
		// The guard stops a second call while full screen from starting a second activity.
		if (!fullScreen) {
			if(videoView != null){
				videoView.pausePlayback();
			}
			// The tracking URL is the registration key and is also the intent extra, so both sides
			// use the same key.
			registerController(adData.getTrackingUrl(), this);

	        final Intent intent = new Intent();
	            intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
	            // The second setFlags replaces the first, so only FLAG_ACTIVITY_NEW_TASK stays set.
	            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	            
	        intent.putExtra("k3y_vp0n_controller_", adData.getTrackingUrl());
	        intent.setClass(getContext(),VponAdActivity.class);
	        getContext().startActivity(intent);
			// The flag flips only after startActivity returns.
			fullScreen = !fullScreen;
		}
	}

	@Override
	public void closeFullScreen() {
		if (fullScreen) {
			
	        // When no activity is set, only the inline view's state is restored.
	        if(activity != null){
	               activity.finish();
	        }

	        if(videoView != null){
	        	// The listener and player were also set on the full-screen view, so they are set
	        	// back on the inline one.
	        	if( viewershipListener != null){
	        		videoView.setVideoViewershipListener(viewershipListener);
	        	}
	        	if(mediaPlayer != null){
	        		videoView.setVponMediaPlayer(mediaPlayer);
	        	}
	        }
	        
	        // Cleared before the pending close, because onClose does nothing while fullScreen is
	        // still true.
	        fullScreen = !fullScreen;
	        
	        if( pendingClose ){
	        	onClose();
	        } 
		}
	}
	
	/**
	 * Exposure observer for the inline container: it hands the controller's obstruction lists and
	 * license key to the base listener, reports the ad opened once exposure is reached, and plays
	 * or pauses the video from the visible percentage.
	 */
	public class InReadAdViewObserver extends AbsExposureListener{
		public final InReadAdController controller = InReadAdController.this;
		
		public InReadAdViewObserver(View adView) {
			super(adView);
		}

		@Override
		public void onExposureReached() {
			controller.onAdOpened();
		}

		@Override
		public List<VponObstructView> getObstructViews() {
			return controller.obstructViews;
		}

		@Override
		public List<VponObstructView> getIgnoredObstructs() {
			return controller.friendlyObstructions;
		}

		@Override
		public List<View> getOverlapViews() {
			return controller.obstructionViews;
		}

		@Override
		public String getAdName() {
			return controller.licenseKey;
		}
		
		@Override
		public void onScrollChanged() {
			// The base scroll handling runs only while the ad is on screen; off screen the call
			// just logs and returns.
			if (!isAdVisibleOnScreen()) {
				Logger.info("VponInReadAdController", "ad view not visible on screen");
				return;
			}
			
			super.onScrollChanged();
		}

		@Override
		public void onGlobalLayout() {
			// Same on-screen gate as onScrollChanged, applied to layout passes.
			if (!isAdVisibleOnScreen()) {
				Logger.info("VponInReadAdController", "ad view not visible on screen");
				return;
			}
			
			super.onGlobalLayout();
		}
		
		@Override
		public void onExposureChanged(double maxPercent, Rect exposedRect,
			Rect fullRect, Rect screenRect) {
			Logger.info("VponInReadAdController", "viewablePercent : " + maxPercent);
			controller.viewablePercent = maxPercent;
			
			// play while at least half of the ad is visible, pause otherwise
			if( controller.videoView != null ){
				if( maxPercent >=50 ){
					controller.videoView.checkAndPlay();
				} else {
					controller.videoView.pausePlayback();
				}
			}
		}
	}

	/**
	 * An impression counts only when the ad view and its immediate parent are both fully opaque;
	 * for example, a fade-in at alpha 0.5 blocks it. Only the direct parent is checked, and a null
	 * adView goes straight to the base.
	 */
	@Override
	public void onImpression() {
		if(adView != null ){
			if( adView.getAlpha() != 1 ){
				Logger.info("VponInReadAdController", "ad view adView.getAlpha() != 1, impression not sent");
				return;
			} else if( adView.getParent() instanceof View ){
				if( ((View) adView.getParent()).getAlpha() != 1 ){
					Logger.info("VponInReadAdController", "ad view adView.parent.getAlpha() != 1, impression not sent");
					return;
				}
			}
		}
		super.onImpression();
	}
	
	@Override
	public void setPendingClose() {
		// Only records the request; nothing closes until closeFullScreen runs.
		pendingClose = true;
	}
}
