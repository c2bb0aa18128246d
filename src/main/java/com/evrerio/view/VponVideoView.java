/*
 * Plays a video inside this view by wiring a media player to a TextureView surface, and turns
 * player, frame and touch events into calls on a viewership listener. setVideoPath builds a
 * player, or setVponMediaPlayer adopts one, and either binds the four player listeners below.
 * Playback only begins in checkAndPlay, which needs both a prepared player and autoPlay. It is
 * called from onPrepared and from onSurfaceTextureAvailable, so whichever of the two happens last
 * starts the video. The mediaPlayer, surface and autoPlay fields are the state shared between
 * these callbacks.
 */
package com.evrerio.view;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.evrerio.ads.R;

import java.io.IOException;

import pelvarix.BaseVideoView;
import pelvarix.Logger;
import pelvarix.VponMediaPlayer;
import pelvarix.ViewershipListener;

public class VponVideoView extends BaseVideoView {
    private static final String TAG = "VponVideoView";

    /**
     * Receives all playback and user events; every call site checks it for null, so events are
     * simply dropped while it is unset.
     */
    public ViewershipListener viewershipListener = null;
    /**
     * Null until setVideoPath or setVponMediaPlayer assigns it; most methods here return without
     * effect while it is null.
     */
    public VponMediaPlayer mediaPlayer;

    // set once the texture surface is available
    public boolean autoPlay = false;
    /**
     * Built from the SurfaceTexture in onSurfaceTextureAvailable only when a player already
     * exists, reattached by setVponMediaPlayer, and released and set back to null in
     * onSurfaceTextureDestroyed.
     */
    public Surface surface = null;

    /**
     * One handler serves every clickable child and dispatches on each view's tag string rather
     * than its id.
     */
    public ClickHandler clickHandler = new ClickHandler();

    public VponVideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public VponVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VponVideoView(Context context) {
        super(context);
    }

    @Override
    public void init() {
        Logger.debug(TAG, "init invoked!!");
        this.setContentDescription("VponVideoView");
        textureView = findViewById(R.id.vpon_inread_video_content);
        textureView.setSurfaceTextureListener(new SurfaceHandler());

        moreButton = findViewById(R.id.btn_more);
        audioSwitcherButton = findViewById(R.id.btn_audioSwitcher);
        restoreButton = findViewById(R.id.btn_restore);
        restoreCompleteButton = findViewById(R.id.btn_restore_complete);
        progressBar = findViewById(R.id.vpon_inread_progressBar);
        advertiseImage = findViewById(R.id.vpon_inread_advertise);
        logoImage = findViewById(R.id.vpon_inread_logo);
        completeCover = findViewById(R.id.vpon_inread_complete_cover);
        replayPanel = findViewById(R.id.replay_panel);
        learnMorePanel = findViewById(R.id.learn_more_panel);
        replayIcon = findViewById(R.id.ic_vpon_inread_replay);
        learnMoreIcon = findViewById(R.id.ic_vpon_inread_learnmore);
        replayLabel = findViewById(R.id.label_vpon_inread_replay);
        learnMoreLabel = findViewById(R.id.label_vpon_inread_learnmore);

        // bind action:
        if (audioSwitcherButton != null){
            audioSwitcherButton.setOnClickListener(clickHandler);
        }

        if (moreButton != null){
            moreButton.setOnClickListener(clickHandler);
        }

        if (replayPanel != null){
            replayPanel.setOnClickListener(clickHandler);
        }

        if (learnMorePanel != null){
            learnMorePanel.setOnClickListener(clickHandler);
        }

        if (textureView != null){
            textureView.setOnClickListener(clickHandler);
        }

        if (restoreButton != null){
            restoreButton.setOnClickListener(clickHandler);
        }

        if (restoreCompleteButton != null){
            restoreCompleteButton.setOnClickListener(clickHandler);
        }
    }

    /**
     * Does nothing when either the texture view or the given params are null, instead of throwing.
     */
    public void applyTextureLayout(RelativeLayout.LayoutParams layoutParams) {
        if (textureView != null && layoutParams != null){
            textureView.setLayoutParams(layoutParams);
        }
    }

    /**
     * Returns before the media is ready: prepareAsync finishes later in preparedListener, which
     * sizes the views and may start playback. An IOException from setDataSource leaves the new
     * player in the field but never prepared.
     */
    public void setVideoPath(String path) throws IOException {
        mediaPlayer = new VponMediaPlayer();
        mediaPlayer.setDataSource(path);
        mediaPlayer.setOnPreparedListener(preparedListener);

        mediaPlayer.setOnErrorListener(errorListener);
        mediaPlayer.setOnBufferingUpdateListener(bufferingListener);
        mediaPlayer.setOnCompletionListener(completionListener);
        mediaPlayer.prepareAsync();
    }

    public void pausePlayback() {
        // Acts only while actually playing, so repeated calls send onPause once per real pause.
        if (mediaPlayer != null && mediaPlayer.isPlaying()){
            mediaPlayer.pause();
            if (viewershipListener != null){
                viewershipListener.onPause();
            }
        }
    }

    public void resumePlayback() {
        // A completed video is not resumed here, so this cannot restart a finished clip.
        if (mediaPlayer != null && !mediaPlayer.isCompleted()){
            mediaPlayer.resume();
            if (viewershipListener != null){
                viewershipListener.onResume();
            }
        }
    }

    /**
     * Only the player is destroyed; the mediaPlayer field and surface keep their values.
     */
    public void release() {
        if (mediaPlayer != null){
            mediaPlayer.destroy();
        }
    }

    public void setVideoViewershipListener(ViewershipListener listener) {
        this.viewershipListener = listener;
    }

    public VponMediaPlayer getVponMediaPlayer() {
        return mediaPlayer;
    }

    /**
     * Adopts a player built elsewhere and restores this view's UI from its state; a null argument
     * is ignored and the current player is kept.
     */
    public void setVponMediaPlayer(VponMediaPlayer vponMediaPlayer) {
        if (vponMediaPlayer != null){
            this.mediaPlayer = vponMediaPlayer;
        }else {
            return;
        }

        // re-bind important paremeter:
        mediaPlayer.setOnPreparedListener(preparedListener);
        mediaPlayer.setOnErrorListener(errorListener);
        mediaPlayer.setOnBufferingUpdateListener(bufferingListener);
        mediaPlayer.setOnCompletionListener(completionListener);

        // assign surface:
        if (surface != null && surface.isValid()){
            mediaPlayer.setSurface(surface);
        }

        // retrieve setting of sound
        enableSound(!mediaPlayer.isMuted());

        // assign important property to ui:
        if (progressBar != null){
            // Mirrors onPrepared so positions in milliseconds from the player map onto the bar.
            progressBar.setMax(mediaPlayer.getDuration());
        }

        // retrieve playing state:
        if (mediaPlayer.isCompleted()){
            // A finished video is parked on its last frame behind the complete cover; otherwise
            // playback resumes at once, without sending onResume.
            mediaPlayer.seekTo(mediaPlayer.getDuration());
            showCompleteCover();
        }else {
            mediaPlayer.resume();
        }
    }

    /**
     * Needs both autoPlay (set when the surface appears) and isPrepared. A completed player is
     * only moved to its end. A paused one is resumed with onResume, and any other idle player is
     * started with onStart.
     */
    public void checkAndPlay(){
        if (mediaPlayer == null) return;
        Logger.debug(TAG, "checkAndPlay : (" + autoPlay + "/" + mediaPlayer.isPrepared() + ") invoked!!");
        if (!autoPlay || !mediaPlayer.isPrepared()) return;

        if (mediaPlayer.isCompleted()) {
            mediaPlayer.seekTo(mediaPlayer.getDuration());
        }
        else if (!mediaPlayer.isPlaying()){
            if (mediaPlayer.isPaused()){
                mediaPlayer.resume();
                if (viewershipListener != null){
                    viewershipListener.onResume();
                }
            }else {
                mediaPlayer.start();
                if (viewershipListener != null){
                    Logger.debug(TAG, "vponMediaPlayer.isPlaying ? " + mediaPlayer.isPlaying());
                    // Volume is reported as 0 when muted and 1 otherwise, because enableSound only
                    // toggles mute and never sets a level.
                    float soundVolume = mediaPlayer.isMuted() ? 0f : 1f;
                    viewershipListener.onStart(mediaPlayer.getDuration(), soundVolume);
                }
            }
        }
    }

    /**
     * hide the complete cover and replay the video.
     */
    public final void replay(){
        if (completeCover != null && completeCover.getVisibility() == View.VISIBLE){
            completeCover.setVisibility(View.GONE);
        }
        if (mediaPlayer != null){
            mediaPlayer.replay();
        }
        // onRewind is sent even when there is no player to restart.
        if (viewershipListener != null){
            viewershipListener.onRewind();
        }
    }

    /**
     * enable/disable sound
     * @param needEnableSound is need to enable sound or not.
     */
    public final void enableSound(boolean needEnableSound){
        Logger.debug(TAG, "enableSound(" + needEnableSound + ") invoked!!");
        if (mediaPlayer != null){
            mediaPlayer.setMuted(!needEnableSound);
        }

        // The button shows the current state: the mute picture while sound is off, the unmute
        // picture while it is on.
        if (audioSwitcherButton != null){
            if (!needEnableSound){
                audioSwitcherButton.setBackground(getResources().getDrawable(R.mipmap.mute));
            }
            else {
                audioSwitcherButton.setBackground(getResources().getDrawable(R.mipmap.unmute));
            }
        }

        if (viewershipListener != null){
            if (needEnableSound){
                viewershipListener.onUnMute();
            }else {
                viewershipListener.onMute();
            }
        }
    }

    /**
     * Hiding the more button keeps it off the cover; onSurfaceTextureUpdated re-shows it only for
     * a playing player that is not completed.
     */
    public final void showCompleteCover(){
        if (moreButton != null){
            moreButton.setVisibility(View.INVISIBLE);
        }
        if (completeCover != null){
            completeCover.setVisibility(View.VISIBLE);
        }
    }

    public MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            Logger.debug(TAG, "onCompletion invoked!!");
            showCompleteCover();
            // onComplete is skipped when the player already marks completion as reported; the
            // cover is shown either way.
            if (viewershipListener != null && !mediaPlayer.isCompleteReported()){
                viewershipListener.onComplete();
            }
        }
    };

    public MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            // Only extra is passed on to the listener; what is logged but not forwarded.
            Logger.debug(TAG, "onError(" + what + "/" + extra + ") invoked!!");
            if (viewershipListener != null){
                viewershipListener.onError(extra);
            }
            // Returning true marks the error as handled, so MediaPlayer does not go on to call the
            // OnCompletionListener.
            return true;
        }
    };

    public MediaPlayer.OnBufferingUpdateListener bufferingListener = new MediaPlayer.OnBufferingUpdateListener() {
        // These flags live on the single listener instance shared by every player bound to this
        // view and nothing resets them, so each buffering event fires at most once for the view's
        // lifetime.
        public boolean bufferingCompleted = false;
        public boolean bufferingStarted = false;
        @Override
        public void onBufferingUpdate(MediaPlayer mp, int percent) {
            Logger.debug(TAG, "onBufferingUpdate(" + percent + ") invoked!!");
            if (viewershipListener != null){
                // Example: updates of 30, 70, 100 and 100 send onBufferStart at 30 and
                // onBufferFinished at the first 100 only. A first update of 100 sends
                // onBufferFinished without any onBufferStart.
                if (percent == 100){
                    if (!bufferingCompleted){
                        bufferingCompleted = true;
                        viewershipListener.onBufferFinished();
                    }
                }
                else if (!bufferingStarted){
                    viewershipListener.onBufferStart();
                    bufferingStarted = true;
                }
            }
        }
    };

    public MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            Logger.debug(TAG, "onPrepared invoked!!");

            // Quartile marks use integer division. A duration of 10000 ms gives 2500, 5000 and
            // 7500. A duration of 10 gives 2, 5 and 6, because the third is computed as (10/4)*3 =
            // 2*3.
            int mediaLength = mp.getDuration();
            Logger.debug(TAG, "vponMediaPlayer.duration : " + mediaLength);
            Logger.debug(TAG, "aspectRatio : " + ((VponMediaPlayer) mp).getAspectRatio());

            Logger.debug(TAG, "vponMediaPlayer.videoWidth : " + mp.getVideoWidth());
            Logger.debug(TAG, "vponMediaPlayer.videoHeight : " + mp.getVideoHeight());

            ((VponMediaPlayer) mp).setFirstQuartile(mediaLength/4);
            ((VponMediaPlayer) mp).setMidpoint(mediaLength/2);
            ((VponMediaPlayer) mp).setThirdQuartile((mediaLength/4)*3);
            if (progressBar != null){
                progressBar.setMax(mediaLength);
            }

            // The parent's width is preferred. A width of 0, from no ViewGroup parent or one not
            // yet laid out, falls back to the texture view's current width.
            ViewGroup parentLayout = null;
            if (VponVideoView.this.getParent() instanceof ViewGroup){
                parentLayout = (ViewGroup) VponVideoView.this.getParent();
            }

            int parentLayoutWidth = parentLayout != null ? parentLayout.getWidth() : 0;
            if (textureView != null){
                Logger.debug(TAG, "textureView.getWidth : " + textureView.getWidth());
                Logger.debug(TAG, "textureView.getHeight : " + textureView.getHeight());

                // compute new width/height of video view:
                int maxWidth = parentLayoutWidth == 0 ? textureView.getWidth() : parentLayoutWidth;
                Logger.debug(TAG, "maxWidth : " + maxWidth);
                // The aspect ratio is treated as height divided by width: a width of 1080 with
                // ratio 0.5625 gives 607.5, truncated to 607.
                int newHeight = (int) (maxWidth * ((VponMediaPlayer) mp).getAspectRatio());
                Logger.info(TAG, "newHeight : " + newHeight);

                // Existing params are reused so rules set by the layout survive; only when none
                // exist are new ones made, placed below the advertise image.
                if (textureView.getLayoutParams()!= null){
                    textureView.getLayoutParams().width = maxWidth;
                    textureView.getLayoutParams().height = newHeight;
                    textureView.setLayoutParams(textureView.getLayoutParams());
                }else {
                    RelativeLayout.LayoutParams layoutParams = new LayoutParams(maxWidth, newHeight);
                    layoutParams.addRule(RelativeLayout.BELOW, R.id.vpon_inread_advertise);
                    textureView.setLayoutParams(layoutParams);
                }
                textureView.invalidate();
                textureView.forceLayout();

                // adjust the parent view of video view:
                RelativeLayout.LayoutParams layoutParams = new LayoutParams(maxWidth, newHeight + getAdHeightInPixel());

                // This view is replaced with new params sized for the video height plus
                // getAdHeightInPixel, so any rules its parent had set on it are dropped.
                VponVideoView.this.setLayoutParams(layoutParams);
                VponVideoView.this.invalidate();
                VponVideoView.this.forceLayout();
            }

            // notify event:
            if (viewershipListener != null){
                // onLoaded goes out before checkAndPlay, so the listener sees loading before any
                // onStart.
                viewershipListener.onLoaded();
            }

            // start video if the surface is already available:
            checkAndPlay();
        }
    };

    /**
     * handles all click event in this class.
     */
    public class ClickHandler implements View.OnClickListener{
        @Override
        public void onClick(View v) {
            // Views without a tag or with a tag not listed below are ignored.
            final String tag = (String) v.getTag();
            if (tag != null){
                Logger.debug("UserInterActiveHandler", "tag invoked : " + tag);
                switch (tag){
                    case "replay":
                        replay();
                        break;
                    case "restore":
                    // Both restore buttons request fullscreen through the listener.
                    case "restoreComplete":
                        if (viewershipListener != null){
                            viewershipListener.onFullscreen();
                        }
                        break;
                    case "learnMore":
                        if (viewershipListener != null){
                            viewershipListener.onClickThrough();
                        }
                        break;
                    case "vpon_video_content":
                        if (viewershipListener != null){
                            viewershipListener.onExitFullscreen();
                        }
                        break;
                    case "audioSwitcher":
                        if (mediaPlayer != null){
                            // Passing isMuted flips the state: a muted player gets sound enabled,
                            // and an unmuted one is muted.
                            enableSound(mediaPlayer.isMuted());
                        }
                        break;
                }
            }
        }
    }

    /**
     * listens event related to surface/texture was attached to surface/texture view.
     */
    public class SurfaceHandler implements TextureView.SurfaceTextureListener{
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
            Logger.debug("InnerVideoViewListener", ">>>>>onSurfaceTextureAvailable(" + width + "/" + height + ") invoked!!");

            if (mediaPlayer != null){
                // The surface is made only when a player exists; with no player it is not created
                // here and later depends on setVponMediaPlayer finding none to attach.
                surface = new Surface(surfaceTexture);
                mediaPlayer.setSurface(surface);
            }
            else {
                Logger.error("InnerVideoViewListener", "vponMediaPlayer is null!!!");
            }

            // start video if needed:
            autoPlay = true;
            // If the player is already prepared this starts playback now; otherwise onPrepared's
            // own call to checkAndPlay does it.
            checkAndPlay();
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
            Logger.debug("InnerVideoViewListener", "onSurfaceTextureSizeChanged(" + width + "/" + height + ") invoked!!");
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
            Logger.debug("InnerVideoViewListener", ">>>>>onSurfaceTextureDestroyed invoked!!");

            // Released and dropped so that setVponMediaPlayer will not attach a dead surface.
            if (surface != null){
                surface.release();
            }
            surface = null;
            // Returning true lets the texture view release the SurfaceTexture itself.
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
            // Runs on every new frame and polls the position, but only while playing with a
            // listener attached, so the progress bar stays still when no listener is set.
            if (mediaPlayer != null && viewershipListener != null && mediaPlayer.isPlaying()){

                int currentPosition = mediaPlayer.getCurrentPosition();
                if (progressBar != null){
                    progressBar.setProgress(currentPosition);
                }

                // The more button appears once the position passes 3000 ms and is never shown for
                // a completed player.
                if (moreButton != null && moreButton.getVisibility() != View.VISIBLE && currentPosition > 3000 && !mediaPlayer.isCompleted()){
                    moreButton.setVisibility(View.VISIBLE);
                }

                viewershipListener.onProgress(currentPosition);
                // notify event by condition:
                if (currentPosition > mediaPlayer.getFirstQuartile() && !mediaPlayer.isFirstQuartileReported()){
                    mediaPlayer.setFirstQuartileReported(true);
                    viewershipListener.onFirstQuartile();
                }

                if (currentPosition > mediaPlayer.getMidpoint() && !mediaPlayer.isMidpointReported()){
                    mediaPlayer.setMidpointReported(true);
                    viewershipListener.onMidPoint();
                }

                if (currentPosition > mediaPlayer.getThirdQuartile() && !mediaPlayer.isThirdQuartileReported()){
                    mediaPlayer.setThirdQuartileReported(true);
                    viewershipListener.onThirdQuartile();
                }
            }
        }
    }
}
