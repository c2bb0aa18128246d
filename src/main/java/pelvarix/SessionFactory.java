package pelvarix;

import android.content.Context;
import android.os.Handler;

public class SessionFactory {

	public VolumeObserver create(
			Handler handler,
			Context context,
			VolumeObserverListener volumeObserverListener,
			VolumeObserverLimiter volumeObserverLimiter) {
		VolumeObserver vo = new VolumeObserver(handler, context, volumeObserverListener,
				volumeObserverLimiter);
		return vo;
	}

}
