/*
 * Follows a chain of ad requests and turns the final reply into a loaded VastAd or an error for
 * the VideoAdController. loadAd records a tag URI on currentAd and asks the controller to fetch
 * it, with this object as the Retrofit callback. onResponse parses the reply into currentAd, then
 * either requests the next URI or ends with onAdLoaded or onAdFailed. currentAd is never reset, so
 * it carries state across the whole chain.
 */
package pelvarix;

import com.evrerio.ads.VponAdRequest;

import java.io.IOException;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SspAdCallback implements VideoAdController.LoadListener, Callback<ResponseBody> {
  public VideoAdController controller;
  public VastAd currentAd;

  public SspAdCallback(VideoAdController controller) {
    this.currentAd = new VastAd();
    this.controller = controller;
  }

  public void notifyLoaded(VastAd ad) {
    controller.onAdLoaded(ad);
  }

  public void notifyError(VponAdRequest.VponErrorCode error) {
    controller.onAdFailed(error);
  }

  /**
   * The URI is recorded before the fetch, so that isRequested can stop the chain if a later reply
   * names it again.
   */
  @Override
  public void loadAd(VastAd ad) {
    currentAd.addRequestedId(ad.getAdTagUri());
    controller.requestAd(ad.getAdTagUri(), this);
  }

  @Override
  public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
    ResponseBody body;
    if ((body = response.body()) != null) {
      try {
        String responseStr = body.string();
        Logger.debug("SspAdCallback", "responseStr : " + responseStr);
        VastAd ad = null;
        // Type 1 is parsed by parseJson and type 2 by parseResponse. Type -99 fails at once with
        // INTERNAL_ERROR, and any other value leaves ad null, which ends in NO_FILL below.
        int docType = DocTypeDetector.detect(responseStr);
        Logger.debug("SspAdCallback", "docType : " + docType);
        switch (docType) {
          case 1:
            ad = parseJson(responseStr);
            break;
          case 2:
            ad = parseResponse(responseStr);
            break;
          case -99:
            notifyError(VponAdRequest.VponErrorCode.INTERNAL_ERROR);
            return;
        }

        if (ad == null) {
          notifyError(VponAdRequest.VponErrorCode.NO_FILL);
          return;
        }

        String adTagUri = ad.getAdTagUri();

        // Follow the next request unless it was already made or 5 requests have been made
        if (adTagUri != null && !ad.isRequested(adTagUri) && ad.getRequestCount() < 5) {
          loadAd(ad);
        } else if (ad.getRequestCount() >= 5) {
          // At the limit the controller is told first, then the load fails with NO_FILL even if a
          // media file was parsed.
          controller.onRequestLimitReached(ad);
          notifyError(VponAdRequest.VponErrorCode.NO_FILL);
        } else if (ad.getFirstMediaFile() != null) {
          notifyLoaded(ad);
        } else {
          notifyError(VponAdRequest.VponErrorCode.NO_FILL);
        }
      } catch (IOException e) {
        notifyError(VponAdRequest.VponErrorCode.INTERNAL_ERROR);
      } catch (JSONException e) {
        notifyError(VponAdRequest.VponErrorCode.INTERNAL_ERROR);
      } finally {
        // The body is closed on every path once it exists, including the early returns for -99 and
        // for a null ad.
        body.close();
      }
    } else {
      notifyError(VponAdRequest.VponErrorCode.NETWORK_ERROR);
    }
  }

  @Override
  public void onFailure(Call<ResponseBody> call, Throwable t) {
    Logger.error("SspAdCallback", "onFailure(" + t.getMessage() + ")");
    notifyError(VponAdRequest.VponErrorCode.NETWORK_ERROR);
  }

  /**
   * A missing status or errorMessage throws JSONException, which is reported as INTERNAL_ERROR; a
   * status other than "ok" returns null, which is reported as NO_FILL.
   */
  public final VastAd parseJson(String responseStr) throws JSONException, IOException {
    JSONObject result = new JSONObject(responseStr);
    String status = result.getString("status");
    String errorMessage = result.getString("errorMessage");

    if ("ok".equals(status)) {
      JSONArray array = result.getJSONArray("ads");

      // Only the first entry of "ads" is parsed. An "ok" reply with an empty array returns the ad
      // as it stands, which ends in NO_FILL unless it already has a media file.
      if (array.length() > 0) {
        String content = array.getJSONObject(0).getString("content");
        return currentAd = new VastParser(content).parse(currentAd);
      }

      return currentAd;
    } else {
      return null;
    }
  }

  public final VastAd parseResponse(String responseStr) throws IOException {
    return currentAd = new VastParser(responseStr).parse(currentAd);
  }
}
