package pelvarix;

/**
 * To be notified when video playback volume changes.
 */
public interface VolumeListener {

    /**
     * Called when the volume has changed.
     *
     * @param volume the new volume
     */
    void onVolumeChanged(float volume);
}
