package pelvarix;

import android.media.MediaPlayer;

/**
 * A MediaPlayer that knows its own state (prepared, paused, completed, muted) and keeps the
 * quartile marks and which of them were reported, so the video views can share one player.
 */
public class VponMediaPlayer extends MediaPlayer {
    public boolean prepared = false;
    public boolean paused = false;
    public boolean completed = false;
    public boolean completeReported = false;
    public boolean muted = false;
    public int firstQuartile = 0;
    public int midpoint = 0;
    public int thirdQuartile = 0;
    public boolean firstQuartileReported = false;
    public boolean midpointReported = false;
    public boolean thirdQuartileReported = false;

    @Override
    public void setOnPreparedListener(final OnPreparedListener listener) {
        super.setOnPreparedListener(new OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Set before the listener runs, so the listener already sees isPrepared() as true.
                prepared = true;
                if (listener != null) {
                    listener.onPrepared(mp);
                }
            }
        });
    }

    /**
     * The first completion is reported; a replayed video completes again without a report.
     */
    @Override
    public void setOnCompletionListener(final OnCompletionListener listener) {
        super.setOnCompletionListener(new OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // completed is set before the listener runs, and completeReported after it. During
                // the first completion the listener sees isCompleteReported() as false, and on
                // later completions as true.
                completed = true;
                if (listener != null) {
                    listener.onCompletion(mp);
                }
                completeReported = true;
            }
        });
    }

    @Override
    public void start() {
        super.start();
        // paused tracks only calls made through this class's start() and pause().
        paused = false;
    }

    @Override
    public void pause() {
        super.pause();
        paused = true;
    }

    public void resume() {
        // Nothing happens before preparation or after completion. Use replay() after completion.
        if (prepared && !completed) {
            start();
        }
    }

    /**
     * Plays the video again from the start.
     */
    public void replay() {
        if (prepared) {
            // Only completed is cleared. completeReported and the quartile flags stay set, so a
            // replay reports nothing again.
            completed = false;
            seekTo(0);
            start();
        }
    }

    public void destroy() {
        // Cleared before release so that resume() and replay() become no-ops afterwards.
        prepared = false;
        release();
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
        float volume = muted ? 0f : 1f;
        setVolume(volume, volume);
    }

    /**
     * Height per width of the video, or 0 before its size is known.
     */
    public float getAspectRatio() {
        int width = getVideoWidth();
        // For example, a 1280 by 720 video gives 0.5625.
        return width <= 0 ? 0f : (float) getVideoHeight() / width;
    }

    public boolean isPrepared() {
        return prepared;
    }

    public boolean isPaused() {
        return paused;
    }

    public boolean isCompleted() {
        return completed;
    }

    public boolean isCompleteReported() {
        return completeReported;
    }

    public boolean isMuted() {
        return muted;
    }

    public int getFirstQuartile() {
        return firstQuartile;
    }

    public void setFirstQuartile(int firstQuartile) {
        this.firstQuartile = firstQuartile;
    }

    public int getMidpoint() {
        return midpoint;
    }

    public void setMidpoint(int midpoint) {
        this.midpoint = midpoint;
    }

    public int getThirdQuartile() {
        return thirdQuartile;
    }

    public void setThirdQuartile(int thirdQuartile) {
        this.thirdQuartile = thirdQuartile;
    }

    public boolean isFirstQuartileReported() {
        return firstQuartileReported;
    }

    public void setFirstQuartileReported(boolean reported) {
        this.firstQuartileReported = reported;
    }

    public boolean isMidpointReported() {
        return midpointReported;
    }

    public void setMidpointReported(boolean reported) {
        this.midpointReported = reported;
    }

    public boolean isThirdQuartileReported() {
        return thirdQuartileReported;
    }

    public void setThirdQuartileReported(boolean reported) {
        this.thirdQuartileReported = reported;
    }
}
