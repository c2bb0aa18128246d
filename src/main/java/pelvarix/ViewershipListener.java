package pelvarix;

/**
 * Callbacks for the video ad lifecycle; percent values are passed as numbers, with volume given
 * with its maximum.
 */
public interface ViewershipListener{
	void onAdLoaded();
	void onAdStarted();
	void onAdPaused();
	void onAdResumed();
	void onAdMuted();
	void onAdUnmuted();
	void onAdCompleted();
	void onAdClicked();
	void onAdClosed();
	void onViewablePercentChanged(double percent);
	void onAdExpanded();
	void onAdCollapsed();
	void onAdSkipped();
	void onVolumeChanged(float percent, float maxVolume);
	void onProgressChanged(int percent);
	void onAdError();
	void onAdReady();
	void onAdVisible();
}
