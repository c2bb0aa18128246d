/*
 * Holds the fields read from a VAST ad response: title, version, duration, the inline flag,
 * click-through and ad tag URIs, and lists of impression, click-tracking, error and tracking URLs,
 * tracking events, companions, media files and verification resources. Values come in through the
 * add and set methods and are read back through getters or the public fields. Getters return the
 * live lists, so callers share and can change the stored data. Error URLs are kept as templates
 * and get a VAST error code only when getErrorUrls is called.
 */
package pelvarix;

import java.util.ArrayList;
import java.util.List;

public class VastAd {
    public String adTitle = null;
    public String videoClickUrl = null;
    public List<String> impressionUrls = new ArrayList<>();
    public List<String> clickTrackingUrls = new ArrayList<>();
    public List<String> errorUrls = new ArrayList<>();
    public List<String> trackingUrls = new ArrayList<>();
    public List<TrackingEvent> trackingEvents = new ArrayList<>();
    public List<Companion> companions = new ArrayList<>();
    public List<MediaFile> mediaFiles = new ArrayList<>();
    public List<VerificationResource> verifications = new ArrayList<>();
    public List<String> requestedIds = new ArrayList<>();
    public String version = null;
    public String duration = null;
    public boolean inline = false;
    public String clickThroughUrl = null;
    public String adTagUri = null;

    public void reset() {
    }

    public void skipElement(String item) {

    }

    public void setAdTitle(String adTitle) {
        this.adTitle = adTitle;
    }

    public String getAdTitle() {
        return adTitle;
    }

    public String getVideoClickUrl() {
        return videoClickUrl;
    }

    /**
     * Returns a list of VastAd.TrackingEvent
     */
    public List<TrackingEvent> getTrackingEvents() {
        return trackingEvents;
    }

    /**
     * Events are appended in call order with no duplicate check, and the new event is returned to
     * the caller.
     */
    public TrackingEvent addTrackingEvent(String event, String offset, String url) {
        TrackingEvent trackingEvent = new TrackingEvent(event, offset, url);
        this.trackingEvents.add(trackingEvent);
        return trackingEvent;
    }

    /**
     * The Companion constructor keeps only url, so id, width, height and event are not stored.
     */
    public Companion addCompanion(String id, String width, String height, String url, String event) {
        Companion companion = new Companion(id, width, height, url, event);
        this.companions.add(companion);
        return companion;
    }

    /**
     * Returns a list of VastAd.Companion
     */
    public List<Companion> getCompanions() {
        return this.companions;
    }

    /**
     * Returns null when the list is empty, or when the public field has been set to null.
     */
    public Companion getFirstCompanion() {
        if (this.companions != null && this.companions.size() > 0) {
            return this.companions.get(0);
        } else {
            return null;
        }
    }

    public void addClickTrackingUrl(String url) {
        clickTrackingUrls.add(url);
    }

    /**
     * Returns the stored templates with the [ERRORCODE] macro still in them.
     */
    @Deprecated
    public List<String> getRawErrorUrls() {
        return this.errorUrls;
    }

    /**
     * Builds a new list on every call, one entry per stored URL and in the same order, with every
     * [ERRORCODE] replaced by the error's code. For example, a template ending in ?e=[ERRORCODE]
     * becomes ?e=401 for MEDIA_FILE_NOT_FOUND. URLs without the macro pass through unchanged, and
     * error is dereferenced only when at least one URL is stored.
     */
    public List<String> getErrorUrls(VastError error) {
        List<String> trueErrorUrls = new ArrayList<>();
        for (String errorUrl : errorUrls) {
            errorUrl = errorUrl.replace("[ERRORCODE]", error.getCode());
            trueErrorUrls.add(errorUrl);
        }
        return trueErrorUrls;
    }


    public enum VastError {
        // VAST error codes, substituted for [ERRORCODE] in the error urls
        XML_PARSE_ERROR("100"),
        SCHEMA_VALIDATION_ERROR("101"),
        VERSION_NOT_SUPPORTED("102"),
        TRAFFICKING_ERROR("200"),
        DIFFERENT_LINEARITY_ERROR("201"),
        DURATION_NOT_MATCH("202"),
        SIZE_NOT_MATCH("203"),
        GENERAL_WRAPPER_ERROR("300"),
        WRAPPER_TIMEOUT("301"),
        WRAPPER_LIMIT_REACHED("302"),
        NO_AD_RESPONSE_AFTER_WRAPPERS("303"),
        GENERAL_LINEAR_ERROR("400"),
        MEDIA_FILE_NOT_FOUND("401"),
        MEDIA_FILE_TIMEOUT("402"),
        MEDIA_FILE_SPEC_NOT_SUPPORTED("403"),
        MEDIA_FILE_NOT_SUPPORTED_RUNTIME("405"),

        GENERAL_NON_LINEAR_ADS_ERROR("500"),
        CREATIVE_DIMENSION_NOT_ALIGN("501"),
        UNABLE_FETCH_NON_LINEAR_ADs("502"),
        CANNOT_FIND_SUPPORTED_NON_LINEAR_RESOURCE("503"),

        GENERAL_COMPANION_ERROR("600"),
        UNABLE_DISPLAY_COMPANION_CUZ_CREATIVE_NOT_FIT("601"),
        UNABLE_DISPLAY_REQUIRED_COMPANION("602"),
        UNABLE_FETCH_COMPANION("603"),
        CANNOT_FIND_SUPPORTED_COMPANION("604"),

        UNDEFINED_ERROR("900"),
        GENERAL_VPAID_ERROR("901");
        public String code;

        VastError(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }

    /**
     * An inner class, so each Companion is tied to an enclosing VastAd, as addCompanion creates
     * it.
     */
    public class Companion {
        public String url;

        public Companion(String id, String width, String height, String url, String event) {
            this.url = url;
        }

        public String getUrl() {
            return this.url;
        }
    }

    /**
     * An inner class as well; addTrackingEvent creates these and adds them to trackingEvents.
     */
    public class TrackingEvent {
        public String event = null;
        public String offset = null;
        public String url = null;

        public TrackingEvent(String event, String offset, String url) {
            this.event = event;
            this.offset = offset;
            this.url = url;
        }

        /**
         * Leaves out the offset and url parts when they are null or empty; an event named start
         * with url u and no offset prints as event:start|url:u.
         */
        @Override
        public String toString() {
            return "event:" + event
                    + (offset != null && !offset.isEmpty() ? "|offset:" + offset : "")
                    + (url != null && !url.isEmpty() ? "|url:" + url : "");
        }

        public String getUrl() {
            return url;
        }
    }

    public void addErrorUrl(String url) {
        errorUrls.add(url);
    }

    public void addTrackingUrl(String url) {
        trackingUrls.add(url);
    }

    public List<String> getTrackingUrls() {
        return this.trackingUrls;
    }

    public void setClickThroughUrl(String url) {
        clickThroughUrl = url;
    }

    public String getClickThroughUrl() {
        return clickThroughUrl;
    }

    public void setAdTagUri(String adTagUri) {
        this.adTagUri = adTagUri;
    }

    public String getAdTagUri() {
        return adTagUri;
    }

    public List<String> getClickTrackingUrls() {
        return clickTrackingUrls;
    }

    public void setVideoClickUrl(String url) {
        videoClickUrl = url;
    }

    public void addImpressionUrl(String impressionUrl) {
        impressionUrls.add(impressionUrl);
    }

    /**
     * Uses exact, case-sensitive String.equals matching over the list.
     */
    public boolean containsImpressionUrl(String url) {
        return impressionUrls.contains(url);
    }

    public int getImpressionCount() {
        return impressionUrls.size();
    }

    /**
     * Matches the event name exactly and case-sensitively, and returns a new list in insertion
     * order that is empty when nothing matches. An event whose name is null throws
     * NullPointerException here.
     */
    public List<TrackingEvent> getTrackingEventsByType(String type) {
        List<TrackingEvent> events = new ArrayList<>();

        for (TrackingEvent event : trackingEvents) {
            if (event.event.equals(type))
                events.add(event);
        }

        return events;
    }

    /**
     * Wraps the five values in a MediaFile and goes through the overload below.
     */
    public void addMediaFile(String delivery, String width, String height, String url, String apiFramework) {
        addMediaFile(new MediaFile(delivery, width, height, url, apiFramework));
    }

    /**
     * Null is ignored, so this path never adds a null entry.
     */
    public void addMediaFile(MediaFile mediaFile) {
        if (mediaFile != null) {
            mediaFiles.add(mediaFile);
        }
    }

    public List<MediaFile> getMediaFiles() {
        return mediaFiles;
    }

    /**
     * Returns null when no media file has been added.
     */
    public MediaFile getFirstMediaFile() {
        if (mediaFiles.size() >= 1) {
            return mediaFiles.get(0);
        }

        return null;
    }

    public List<String> getImpressionUrls() {
        return impressionUrls;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    /**
     * Only sets the flag; nothing in this class sets it back to false.
     */
    public void setInline() {
        this.inline = true;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public String getDuration() {
        return duration;
    }

    public void addVerification(VerificationResource verification) {
        verifications.add(verification);
    }

    public List<VerificationResource> getVerifications() {
        return verifications;
    }

    /**
     * Returns null when the ad has no verification.
     */
    public VerificationResource getVerification() {
        return verifications.isEmpty() ? null : verifications.get(0);
    }

    /**
     * Records a VAST tag URI as requested, so the wrapper chain never asks for it twice and counts
     * its hops.
     */
    public void addRequestedId(String id) {
        requestedIds.add(id);
    }

    /**
     * Performs a linear equals-based search of every recorded id.
     */
    public boolean isRequested(String id) {
        return requestedIds.contains(id);
    }

    /**
     * Duplicates count too, because addRequestedId does not check for them.
     */
    public int getRequestCount() {
        return requestedIds.size();
    }

    /**
     * Width and height are kept as the strings given, with no numeric parsing.
     */
    public class MediaFile {
        public String delivery;
        public String width;
        public String height;
        public String url;
        public String apiFramework;

        public MediaFile(String delivery, String width, String height, String url, String apiFramework) {
            this.delivery = delivery;
            this.width = width;
            this.height = height;
            this.url = url;
            this.apiFramework = apiFramework;
        }

        public String getUrl() {
            return url;
        }
    }
}
