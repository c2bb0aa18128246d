/*
 * Extends the controller's listener with callbacks for an ad session starting and finishing.
 */
package pelvarix;

public interface AdSessionCallback extends AdSessionController.Listener {
  void onSessionStarted();
  
  void onSessionFinished();
}
