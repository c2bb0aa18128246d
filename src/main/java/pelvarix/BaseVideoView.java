/*
 * Abstract RelativeLayout for a video ad whose child views are assigned by a subclass in init()
 * and then resized against a 320-pixel-wide reference. onFinishInflate fills displayMetrics before
 * calling init, so init can use the screen size. When a layout pass changes the view's width,
 * onLayout derives scale from width over 320 and textScale from width over screen width,
 * recomputes label text sizes, and calls adjustLayout, which applies the size getters to every
 * child that exists and has layout params.
 */
package pelvarix;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evrerio.ads.R;

public abstract class BaseVideoView extends RelativeLayout {
    public DisplayMetrics displayMetrics = new DisplayMetrics();
    /**
     * Last laid-out width in pixels; it starts at the 320 reference, so a first layout at exactly
     * 320 resizes nothing.
     */
    public int videoWidth = 320;
    /**
     * View width divided by 320, applied by every size getter; it is 1 at the reference width.
     */
    public double scale = 1;
    /**
     * View width divided by the screen width in pixels; text sizes are rescaled only when this
     * differs from 1.
     */
    public float textScale = 1f;

    public BaseVideoView(Context context) {
        super(context);
    }

    public BaseVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BaseVideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ImageView advertiseImage = null;

    public ImageView logoImage = null;

    public ImageView replayIcon;
    public ImageView learnMoreIcon;

    public TextureView textureView;

    public Button audioSwitcherButton;
    public Button moreButton;
    public Button restoreButton;
    public Button restoreCompleteButton;
    public Button closeButton;

    public ProgressBar progressBar;

    public View completeCover;
    public View replayPanel;
    public View learnMorePanel;

    public View overlayView;

    public View controlsView;
    public TextView learnMoreLabel;
    public TextView replayLabel;

    /**
     * Pixel text sizes for the replay label, learn-more label and more button, recomputed in
     * onLayout from dimension resources and applied by adjustLayout.
     */
    public float  replayTextSize = 1f;
    public float  learnMoreTextSize = 1f;
    public float  moreTextSize = 1f;

    /**
     * Subclasses bind the child view fields here; it is called from onFinishInflate after
     * displayMetrics has been filled.
     */
    public abstract void init() ;

    @Override
    public void onFinishInflate() {
        Log.d("AbsVponVideoView", "onFinishInflate invoked!!");
        super.onFinishInflate();
        // get device metrics
        Context context = getContext();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (null != wm) {
            wm.getDefaultDisplay().getMetrics(displayMetrics);
        }
        init();
    }

    public int getLearnMoreWidthInPixel(){
        // Each size getter returns its reference pixel size at width 320 and otherwise that size
        // times scale, rounded; at width 480 scale is 1.5, so 40 becomes 60 and the 15-pixel logo
        // height, 22.5, rounds to 23.
        return 320 != videoWidth ? (int)Math.round(40 * scale) : 40;
    }

    public int getLearnMoreHeightInPixel(){
        return 320 != videoWidth ? (int)Math.round(40 * scale) : 40;
    }

    public int getReplayWidthInPixel(){
        return 320 != videoWidth ? (int)Math.round(40 * scale) : 40;
    }

    public int getReplayHeightInPixel(){
        return 320 != videoWidth ? (int)Math.round(40 * scale) : 40;
    }

    public int getLogoHeightInPixel(){
        return 320 != videoWidth ? (int)Math.round(15 * scale) : 15;
    }

    public int getLogoWidthInPixel(){
        return 320 != videoWidth ? (int)Math.round(19 * scale) : 19;
    }

    public int getMoreWidthInPixel(){
        return 320 != videoWidth ? (int)Math.round(85 * scale) : 85;
    }

    public int getMoreHeightInPixel(){
        return 320 != videoWidth ? (int)Math.round(20 * scale) : 20;
    }

    public int getRestoreWidthInPixel(){
        return 320 != videoWidth ? (int)Math.round(20 * scale) : 20;
    }
    public int getRestoreHeightInPixel(){
        return 320 != videoWidth ? (int)Math.round(20 * scale) : 20;
    }
    public int getAudioSwitchWidthInPixel(){
        return 320 != videoWidth ? (int)Math.round(20 * scale) : 20;
    }
    public int getAudioSwitchHeightInPixel(){
        return 320 != videoWidth ? (int)Math.round(20 * scale) : 20;
    }
    public int getAdHeightInPixel(){
        return 320 != videoWidth ? (int)Math.round(15 * scale) : 15;
    }
    public int getAdWidthInPixel(){
        // Both branches yield videoWidth, so the ad image always spans the laid-out width and only
        // its height is scaled.
        return 320 != videoWidth ? videoWidth : 320;
    }
    @Override
    public void onLayout(boolean changed, int left, int top,
                            int right, int bottom) {
        Log.d("AbsVponVideoView", "onLayout(" + changed + "/" + left + "/" + top + "/" + right + "/" + bottom + ") invoked!!");
        super.onLayout(changed, left, top, right, bottom);
        isPortrait();
        Context context = getContext();

        // Sizes are recomputed only on layout passes that report a change in bounds.
        if (changed) {
            Log.d("AbsVponVideoView", "width : " + videoWidth);
            // A width of exactly 320 needs nothing while the view is still at 320; returning to 320
            // from another width resizes the children below.
            if (320 == (right - left) && 320 == videoWidth) {
                return;
            }
            else if (videoWidth != right - left){
                // Stored before scaling so the next pass at the same width does no work.
                videoWidth =  right - left;

                // For example, a 640-pixel view on a 1080-pixel-wide screen gives scale 2.0 and
                // textScale about 0.593.
                scale = (double)(videoWidth)/320;
                textScale = (float) videoWidth / displayMetrics.widthPixels;

                Log.d("AbsVponVideoView", "scale : " + scale);
                Log.d("AbsVponVideoView", "textScale : " + textScale);
                Log.d("AbsVponVideoView", "textScale != 1f ? " + (textScale != 1));

                // getDimension already returns pixels, so the product stays in pixel units; when
                // the view is exactly as wide as the screen the sizes are not recomputed.
                if ((null != context) && textScale != 1f) {
                    replayTextSize = context.getResources().getDimension(R.dimen.size_complete_replay) * textScale;
                    learnMoreTextSize = context.getResources().getDimension(R.dimen.size_complete_learn_more) * textScale;
                    moreTextSize = context.getResources().getDimension(R.dimen.size_video_more) * textScale;

                    Log.e("AbsVponVideoView", "scaledTextSizeReplay : " + replayTextSize);
                    Log.e("AbsVponVideoView", "scaledTextSizeLearnMore : " + learnMoreTextSize);
                    Log.e("AbsVponVideoView", "scaledTextSizeBtnMore : " + moreTextSize);

                }
                // Runs on every width change, including a return to 320 from another width.
                adjustLayout();
            }
        }
    }

    public final void adjustLayout(){
        Log.d("AbsVponVideoView", "adjustLayout invoked!!");
        // A tag set on replayLabel turns off all scaling, and a view without replayLabel is never
        // adjusted.
        if (null == replayLabel || null != replayLabel.getTag()){
            return;
        }


        // Every child below is resized only when both the view and its layout params exist;
        // handing the same mutated params back through setLayoutParams is what makes the view
        // request a new layout.
        if (null != advertiseImage) {
            if(null != advertiseImage.getLayoutParams()) {
                advertiseImage.getLayoutParams().width = getAdWidthInPixel();
                advertiseImage.getLayoutParams().height = getAdHeightInPixel();
                advertiseImage.setLayoutParams(advertiseImage.getLayoutParams());
            }
        }

        if (null != logoImage) {
            if(null != logoImage.getLayoutParams()) {
                logoImage.getLayoutParams().width = getLogoWidthInPixel();
                logoImage.getLayoutParams().height = getLogoHeightInPixel();
                logoImage.setLayoutParams(logoImage.getLayoutParams());
            }
        }

        if (null != restoreButton) {
            if(null != restoreButton.getLayoutParams()) {
                restoreButton.getLayoutParams().width = getRestoreWidthInPixel();
                restoreButton.getLayoutParams().height =getRestoreHeightInPixel();
                restoreButton.setLayoutParams(restoreButton.getLayoutParams());
            }
        }


        if (null != closeButton) {
            if(null != closeButton.getLayoutParams()) {
                // The close button reuses the restore button's 20-pixel reference size.
                closeButton.getLayoutParams().width = getRestoreWidthInPixel();
                closeButton.getLayoutParams().height =getRestoreHeightInPixel();
                closeButton.setLayoutParams(closeButton.getLayoutParams());
            }
        }

        if (null != audioSwitcherButton) {
            if(null != audioSwitcherButton.getLayoutParams()) {
                audioSwitcherButton.getLayoutParams().width = getAudioSwitchWidthInPixel();
                audioSwitcherButton.getLayoutParams().height = getAudioSwitchHeightInPixel();
                audioSwitcherButton.setLayoutParams(audioSwitcherButton.getLayoutParams());
            }
        }

        if (null != moreButton) {
            if (null != moreButton.getLayoutParams()) {
                moreButton.getLayoutParams().width = getMoreWidthInPixel();
                moreButton.getLayoutParams().height = getMoreHeightInPixel();
                moreButton.setLayoutParams(moreButton.getLayoutParams());

                if (textScale != 1f && null != replayLabel && null == replayLabel.getTag()) {
                    moreButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, moreTextSize);
                }
            }
        }

        if (null != replayIcon) {
            if(null != replayIcon.getLayoutParams()) {
                replayIcon.getLayoutParams().width = getReplayWidthInPixel();
                replayIcon.getLayoutParams().height =getReplayHeightInPixel();
                replayIcon.setLayoutParams(replayIcon.getLayoutParams());
            }
        }


        if (null != learnMoreIcon) {
            if(null != learnMoreIcon.getLayoutParams()) {
                learnMoreIcon.getLayoutParams().width = getLearnMoreWidthInPixel();
                learnMoreIcon.getLayoutParams().height = getLearnMoreHeightInPixel();
                learnMoreIcon.setLayoutParams(learnMoreIcon.getLayoutParams());
            }
        }

        // The labels get rescaled sizes only when the view is not exactly screen-wide; otherwise
        // they keep the size they already had.
        if (textScale != 1f) {
            if (null != replayLabel)
                replayLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, replayTextSize);
            if (null != learnMoreLabel)
                learnMoreLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, learnMoreTextSize);
        }
    }

    /**
     * Only 90 and 270 degree display rotations count as landscape; any other rotation, or a
     * missing WindowManager, counts as portrait.
     */
    public final boolean isPortrait() {
        Context context = getContext();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (null != wm) {
            int rotation = wm.getDefaultDisplay().getRotation();
            if (rotation == Surface.ROTATION_90
                    || rotation == Surface.ROTATION_270) {
                return false;
            }
        }
        return true;
    }
}
