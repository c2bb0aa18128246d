package pelvarix;

import android.content.Context;
import android.os.Handler;

public class SessionFactory {

	public VolumeChangeObserver create(
			Handler handler,
			Context context,
			VolumeListener volumeObserverListener,
			RatioCalculator volumeObserverLimiter) {
		VolumeChangeObserver vo = new VolumeChangeObserver(handler, context, volumeObserverLimiter,
				volumeObserverListener);
		return vo;
	}

}
