/*
 * Holds one ad's values as public mutable fields plus accessors, filled by setters from the ad
 * response. Setting the banner URL also reads its om query parameter and parses that JSON into a
 * DetectionGroup of VerificationResource rules, which isVideoGroup and hasValidDetection then
 * examine. The impression and tracking URLs carry bracketed placeholders that the replace methods
 * fill in place, so each placeholder is used up by the first call that fills it.
 */
package pelvarix;

import android.net.Uri;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Ad data
 */
public final class AdData {
    public int refreshInterval = 0;
    public String bannerUrl;
    public String impressionUrl;
    public String clickUrl;
    public String trackingUrl;
    public boolean appDetectionSwitch = false;
    public String appDetectionUrl;
    public String appDetectionMethod;
    /**
     * Wrapped as a synchronized list so single calls from different threads do not interleave;
     * iterating over it still needs a lock on the list itself. parseAppDetectionBlockList only
     * ever appends to it.
     */
    public List<String> appDetectionBlockList = Collections.synchronizedList(new ArrayList<String>());
    public DetectionGroup detectionGroup;
    /**
     * Stays NONE until a setter supplies the real action.
     */
    public AdContainer.ActionType actionType = AdContainer.ActionType.NONE;
    public String adId;
    public boolean muted = false;
    public boolean autoPlay = true;
    /**
     * Written into the tracking URL's [get_resp_time] placeholder by replaceTrackingExposure, so
     * it must be set before that call; until then 0 is substituted.
     */
    public long responseTime = 0L;
    public String appDetectionKey;
    /**
     * getEventUrls hands out this same list, so callers add to it directly; unlike the block list
     * it is not synchronized.
     */
    public List<String> eventUrls = new ArrayList<String>();
    public AdContainer.ForceOrientation forceOrientation = AdContainer.ForceOrientation.NONE;
    public boolean allowOrientationChange = true;
    public boolean useCustomClose = false;
    public int maxViewablePercent = 0;
    public int lastViewablePercent = 0;
    /**
     * The ad as the server sent it; a format with fields of its own (splash) reads them here.
     */
    public JSONObject json;

    public int getRefreshInterval() {
        return refreshInterval;
    }

    public void setRefreshInterval(int refreshInterval) {
        this.refreshInterval = refreshInterval;
    }

    public String getBannerUrl() {
        return bannerUrl;
    }

    public void setBannerUrl(String bannerUrl) {
        this.bannerUrl = bannerUrl;
        // Runs on every banner change. A non-empty om parameter replaces detectionGroup, with null
        // if it fails to parse, while a URL without om leaves the previous group in place.
        parseOmParam();
    }

    public String getImpressionUrl() {
        return impressionUrl;
    }

    public void setImpressionUrl(String impressionUrl) {
        this.impressionUrl = impressionUrl;
    }

    /**
     * Null and the empty string both count as no impression URL; hasClickUrl applies the same test
     * the other way round.
     */
    public boolean isImpressionUrlEmpty() {
        return impressionUrl == null || impressionUrl.isEmpty();
    }

    public String getClickUrl() {
        return clickUrl;
    }

    public void setClickUrl(String clickUrl) {
        this.clickUrl = clickUrl;
    }

    public void setTrackingUrl(String trackingUrl){
        this.trackingUrl = trackingUrl;
    }

    public boolean hasClickUrl() {
        return clickUrl != null && !clickUrl.isEmpty();
    }

    public boolean isAppDetectionSwitch() {
        return appDetectionSwitch;
    }

    public void setAppDetectionSwitch(boolean appDetectionSwitch) {
        this.appDetectionSwitch = appDetectionSwitch;
    }

    public String getAppDetectionUrl() {
        return appDetectionUrl;
    }

    public void setAppDetectionUrl(String appDetectionUrl) {
        this.appDetectionUrl = appDetectionUrl;
    }

    public void setAppDetectionMethod(String appDetectionMethod) {
        this.appDetectionMethod = appDetectionMethod;
    }

    public List<String> getAppDetectionBlockList() {
        return appDetectionBlockList;
    }

    public void parseAppDetectionBlockList(String appDetectionBlockListStr) {
        // Null or empty input leaves the list unchanged.
        if (appDetectionBlockListStr == null || appDetectionBlockListStr.isEmpty()) {
            return;
        }

        // Entries are appended, never replacing earlier ones, so a second call adds duplicates.
        // split drops trailing empty entries but keeps inner ones: a;;b; gives a, an empty string
        // and b.
        Collections.addAll(appDetectionBlockList, appDetectionBlockListStr.split(";"));
    }

    public DetectionGroup getDetectionGroup() {
        return detectionGroup;
    }

    public void setDetectionGroup(DetectionGroup detectionGroup) {
        this.detectionGroup = detectionGroup;
    }

    public void setAdId(String adId){
        this.adId = adId;
    }
    public String getAdId(){ return this.adId;}

    public void setActionType(AdContainer.ActionType actionType){
        this.actionType = actionType;
    }

    public AdContainer.ActionType getActionType(){
        return this.actionType;
    }

    public boolean isMuted() {
        return muted;
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    public boolean isVideoGroup(){
        if(getDetectionGroup() == null){
            return false;
        }
        final String typeName = getDetectionGroup().getType();
        // Only the group types dv and v count as video; with no group the answer is false.
        return "dv".equals(typeName) || "v".equals(typeName);
    }

    public boolean hasValidDetection(){
        // Read once into a local so the whole check works on one group even if setDetectionGroup
        // runs meanwhile.
        final DetectionGroup detectionGroup = this.detectionGroup;
        if(detectionGroup == null){
            return false;
        }

        final List<VerificationResource> detectionRules = detectionGroup.getRules();
        if(detectionRules == null || detectionRules.isEmpty()){
            return false;
        }

        final String type = detectionGroup.getType();
        // Needed before the switch, because switching on a null String throws a
        // NullPointerException.
        if(type == null){
            return false;
        }
        switch (type) {
            // For dv, n, nv and v one rule is enough if it has a non-empty vendor key, non-empty
            // parameters and at least one non-empty script URL; rules that fail this are passed
            // over.
            case "dv":
            case "n":
            case "nv":
            case "v":
                for (final VerificationResource rule : detectionRules) {
                    if (rule.getVendorKey() != null && !rule.getVendorKey().isEmpty() && rule.getParameters() != null && !rule.getParameters().isEmpty() &&
                            rule.getScriptUrls() != null && !rule.getScriptUrls().isEmpty()) {
                        for (final String url : rule.getScriptUrls()) {
                            if (url != null && !url.isEmpty()) {
                                return true;
                            }
                        }
                    }
                }
                break;
            // For d only script URLs matter, but rules are checked in order and the first one with
            // a null or empty URL list ends the check with false even if a later rule would pass;
            // a rule whose URLs are all empty just moves on to the next.
            case "d":
                for (final VerificationResource rule : detectionRules) {
                    if (rule.getScriptUrls() != null && !rule.getScriptUrls().isEmpty()) {
                        for (final String url : rule.getScriptUrls()) {
                            if (url != null && !url.isEmpty()) {
                                return true;
                            }
                        }
                    } else {
                        return false;
                    }
                }
                break;
        }
        // Any other type, and any loop that finds no usable URL, falls through to false.
        return false;
    }

    @Override
    public String toString() {
        // Lists only the refresh, URL and app detection fields; the tracking URL, ids and
        // detection group are left out.
        return "refreshInterval : " + refreshInterval + "|"
                + "bannerUrl : " + bannerUrl + "|"
                + "impressionUrl : " + impressionUrl + "|"
                + "clickUrl : " + clickUrl + "|"
                + "appDetectionSwitch : " + appDetectionSwitch + "|"
                + "appDetectionUrl : " + appDetectionUrl + "|"
                + "appDetectionMeth : " + appDetectionMethod + "|"
                + "appDetectionBlockList : " + appDetectionBlockList;
    }

    public void replaceImpressionCurrentExposure(int percent) {
        if (impressionUrl != null) {
            // String.replace swaps every occurrence, so once filled the placeholder is gone and
            // later calls change nothing; for example cur=[current_exposure_percent] with 75
            // becomes cur=75.
            impressionUrl = impressionUrl.replace("[current_exposure_percent]", String.valueOf(percent));
        }
    }

    public void replaceImpressionMaxExposure(int maxExposure) {
        if (impressionUrl != null) {
            // Same one-shot fill for the maximum exposure placeholder; a null URL stays null.
            impressionUrl = impressionUrl.replace("[max_exposure_percent]", String.valueOf(maxExposure));
        }
    }

    public String getTrackingUrl() {
        return trackingUrl;
    }

    public void setResponseTime(long responseTime) {
        this.responseTime = responseTime;
    }

    public void replaceTrackingExposure(int exposure) {
        if (trackingUrl != null) {
            // Fills both placeholders in one pass, using whatever responseTime was set before this
            // call.
            trackingUrl = trackingUrl.replace("[current_exposure_percent]", String.valueOf(exposure));
            trackingUrl = trackingUrl.replace("[get_resp_time]", String.valueOf(responseTime));
        }
    }

    public boolean isAutoPlay() {
        return autoPlay;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public final void parseOmParam() {
        // A null or empty banner URL leaves the current group untouched.
        if(bannerUrl != null && !bannerUrl.isEmpty()){
            final Uri uri = Uri.parse(bannerUrl);
            // The om value is taken from the query string and must be JSON text.
            final String jsonStr = uri.getQueryParameter("om");
            if(jsonStr != null && !jsonStr.isEmpty()) {
                setDetectionGroup(parseDetectionGroup(jsonStr));
            }
        }
    }

    public final DetectionGroup parseDetectionGroup(final String jsonStr) {
        // Expects an object with a type string t and a rule array v, each rule holding a URL array
        // u and, for any type but d, a vendor key k and parameters p. Returns null when t or v is
        // missing, when anything other than a rule's u array fails to read, or when no rule
        // survives. Example: type d with rules {u:[x,""]} and {k:a} yields one rule with key "",
        // parameters "" and URLs [x].
        try {
            // parse group
            final JSONObject jsonObject = new JSONObject(jsonStr);
            final String type = jsonObject.getString("t");
            final JSONArray rules = jsonObject.getJSONArray("v");
            final int numOfRules = rules.length();
            final List<VerificationResource> ruleList = new ArrayList<>();
            for(int i = 0; i < numOfRules; ++i){
                final JSONObject rule = rules.getJSONObject(i);
                final List<String> urlList = new ArrayList<>();
                // Rules without u are ignored entirely, whatever else they hold.
                if(rule.has("u")){
                    // parse urls; a rule with malformed urls is skipped
                    try {
                        final JSONArray jsonUrls = rule.getJSONArray("u");
                        for(int j = 0; j < jsonUrls.length(); ++j){
                            // Empty strings are dropped, so a rule whose URLs are all empty ends
                            // up with none.
                            if(!jsonUrls.getString(j).isEmpty()){
                                urlList.add(jsonUrls.getString(j));
                            }
                        }
                    } catch (JSONException e) {
                        continue;
                    }

                    // For type d the key and parameters stay empty strings, since
                    // hasValidDetection does not look at them for d.
                    String key = "";
                    String param = "";
                    if (!"d".equals(type)) {
                        // rules of any type but "d" are skipped without these two fields
                        if(!rule.has("k")){
                            continue;
                        }
                        if(!rule.has("p")){
                            continue;
                        }
                        // A failure reading k or p is not caught here, so it ends the whole parse
                        // with null rather than skipping just this rule.
                        key = rule.getString("k");
                        param = rule.getString("p");
                    }
                    // A rule is kept only if at least one URL is left after empty strings were
                    // dropped.
                    if(!urlList.isEmpty()){
                        ruleList.add(new VerificationResource(key, param, urlList));
                    }
                }
            }

            if(!ruleList.isEmpty()) {
                /*
                 * if rule list is not empty, then build detection group.
                 */
                return new DetectionGroup(type, ruleList);
            }
        } catch (JSONException e) {
            return null;
        }
        return null;
    }

    public String getAppDetectionKey() {
        return appDetectionKey;
    }

    public void setAppDetectionKey(String appDetectionKey) {
        this.appDetectionKey = appDetectionKey;
    }

    public List<String> getEventUrls() {
        return eventUrls;
    }

    public AdContainer.ForceOrientation getForceOrientation() {
        return forceOrientation;
    }

    public void setForceOrientation(AdContainer.ForceOrientation forceOrientation) {
        this.forceOrientation = forceOrientation;
    }

    /**
     * True while the page lets the device rotate the ad.
     */
    public boolean isSensorEnabled() {
        return allowOrientationChange;
    }

    public void setAllowOrientationChange(boolean allowOrientationChange) {
        this.allowOrientationChange = allowOrientationChange;
    }

    /**
     * True when the page draws its own close control, so the default button is hidden.
     */
    public boolean isCloseButtonHidden() {
        return useCustomClose;
    }

    public void setUseCustomClose(boolean useCustomClose) {
        this.useCustomClose = useCustomClose;
    }

    public void setMaxViewablePercent(int maxViewablePercent) {
        this.maxViewablePercent = maxViewablePercent;
    }

    public void setLastViewablePercent(int lastViewablePercent) {
        this.lastViewablePercent = lastViewablePercent;
    }

    public int getLastViewablePercent() {
        return lastViewablePercent;
    }
}
