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
  
  public float volume;
  
  public VolumeChangeObserver(Handler paramHandler, Context paramContext, RatioCalculator calculator, VolumeListener listener) {
    super(paramHandler);
    this.context = paramContext;
    this.audioManager = (AudioManager)paramContext.getSystemService("audio");
    this.calculator = calculator;
    this.listener = listener;
  }
  
  @Override
  public void onChange(boolean paramBoolean) {
    super.onChange(paramBoolean);
    float f = getVolume();
    if (hasChanged(f)) {
      this.volume = f;
      notifyListener();
    } 
  }
  
  public void start() {
    this.volume = getVolume();
    notifyListener();
    this.context.getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, this);
  }
  
  public void stop() {
    this.context.getContentResolver().unregisterContentObserver(this);
  }
  
  public final float getVolume() {
    // stream 3 is the music stream
    return this.calculator.ratio(this.audioManager.getStreamVolume(3), this.audioManager.getStreamMaxVolume(3));
  }
  
  public final boolean hasChanged(float paramFloat) {
    return (paramFloat != this.volume);
  }
  
  public final void notifyListener() {
    this.listener.onVolumeChanged(this.volume);
  }
}
