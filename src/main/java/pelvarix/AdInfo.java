/*
 * Contract for a loaded ad: format, readiness, expiry, mute state, URLs and a play action.
 */
package pelvarix;

public interface AdInfo {
  AdFormat getFormat();

  boolean isReady();

  boolean isFinished();

  String getId();

  String getUrl();

  void play();

  boolean isValid();

  boolean isExpired();

  boolean isMuted();

  String getClickUrl();

  String getImpressionUrl();
}
