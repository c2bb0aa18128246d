/*
 * Tracks the music stream volume as a ratio produced by the calculator from the current and
 * maximum stream levels, and reports it to the listener. start records and reports the current
 * ratio once, then observes every change under system settings. onChange recomputes the ratio and
 * notifies only when it differs from the last value, and stop unregisters the observer.
 */
package pelvarix;

import android.content.Context;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.os.Handler;
import android.provider.Settings;

public final class VolumeChangeObserver extends ContentObserver {
  public final Context context;
  
  public final AudioManager audioManager;
  
  public final RatioCalculator calculator;
  
  public final VolumeListener listener;
  
  /**
   * The last reported ratio, compared by exact float equality, so any change in the computed value
   * triggers a notification.
   */
  public float volume;
  
  public VolumeChangeObserver(Handler handler, Context context, RatioCalculator calculator, VolumeListener listener) {
    super(handler);
    this.context = context;
    this.audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
    this.calculator = calculator;
    this.listener = listener;
  }
  
  @Override
  public void onChange(boolean selfChange) {
    super.onChange(selfChange);
    float newVolume = getVolume();
    if (hasChanged(newVolume)) {
      this.volume = newVolume;
      notifyListener();
    } 
  }
  
  public void start() {
    // The initial value is reported before registering, so the listener always receives a starting
    // value before any change arrives.
    this.volume = getVolume();
    notifyListener();
    this.context.getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, this);
  }
  
  public void stop() {
    this.context.getContentResolver().unregisterContentObserver(this);
  }
  
  public final float getVolume() {
    return this.calculator.ratio(this.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC), this.audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
  }
  
  public final boolean hasChanged(float newVolume) {
    return (newVolume != this.volume);
  }
  
  public final void notifyListener() {
    this.listener.onVolumeChanged(this.volume);
  }
}
