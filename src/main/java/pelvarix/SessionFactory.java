/*
 * Builds a VolumeChangeObserver from a handler, context, listener and ratio calculator, passing
 * the calculator before the listener.
 */
package pelvarix;

import android.content.Context;
import android.os.Handler;

public class SessionFactory {

	public VolumeChangeObserver create(
			Handler handler,
			Context context,
			VolumeListener listener,
			RatioCalculator calculator) {
		return new VolumeChangeObserver(handler, context, calculator,
				listener);
	}

}
