package pelvarix;

/**
 * Callbacks for the video ad lifecycle; the progress, the duration and volume at start and the
 * player's error code come as numbers.
 */
public interface ViewershipListener{
	void onBufferStart();
	void onBufferFinished();
	void onLoaded();
	void onRewind();
	void onMute();
	void onUnMute();
	void onComplete();
	void onPause();
	void onResume();
	void onProgress(double progress);
	void onFirstQuartile();
	void onMidPoint();
	void onThirdQuartile();
	void onStart(float duration, float volume);
	void onError(int code);
	void onClickThrough();
	void onFullscreen();
	void onExitFullscreen();
}
