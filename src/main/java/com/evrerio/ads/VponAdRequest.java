/*
 * Collects ad targeting and settings into one pelvarix.AdResponse that a Builder creates and fills
 * through chained setters. build() passes that object to the new request, and the ad views in this
 * package send request.delegate to their controllers in loadAd. No copy is made, so a request and
 * its Builder share one delegate. The nested enums give gender, error code and
 * friendly-obstruction purpose each a fixed int value.
 */
package com.evrerio.ads;

import android.location.Location;
import android.view.View;

import java.util.Date;
import java.util.HashMap;
import java.util.Set;

import pelvarix.AdResponse;

/**
 * Thin wrapper over a pelvarix.AdResponse. Every getter reads straight from that one object.
 */
public final class VponAdRequest {

    /**
     * Taken from the Gradle-generated BuildConfig, so it holds the version name the library was
     * built with.
     */
    public static String VERSION = BuildConfig.VERSION_NAME;
    /**
     * Public so that VponBanner, VponInReadAd and VponInterstitialAd can pass it straight to their
     * controllers' loadAd.
     */
    public pelvarix.AdResponse delegate;
    /**
     * Private, so Builder.build() is the only way to get an instance.
     */
    private VponAdRequest(Builder builder) {
        this.delegate = Builder.getDelegate(builder);
    }

    public final Set<String> getKeywords() {
        return this.delegate.getKeywords();
    }

    public final Location getLocation() {
        return this.delegate.getLocation();
    }

    public final Date getBirthday() {
        return this.delegate.getBirthday();
    }

    public final VponAdRequest.Gender getGender() {
        return this.delegate.getGender();
    }

    public final boolean isAutoRefresh() {
        return this.delegate.isAutoRefresh();
    }

    /**
     * Checks membership in the delegate's test-device collection, so only a string added through
     * addTestDevice or addTestDevices gives true.
     */
    public final boolean isTestDevice(String testDevice) {
        return this.delegate.getTestDevices().contains(testDevice);
    }

    /**
     * The int values do not follow declaration order: MALE is 0 and FEMALE is 1, so use getValue()
     * and not ordinal() when a number is needed.
     */
    public enum Gender {
        FEMALE(1),
        MALE(0),
        UNKNOWN(2),
        UNSPECIFIED(3);
        public int value;
        private Gender(int val)
        {
            value = val;
        }
        public int getValue() {
            return this.value;
        }
    }

    /**
     * Codes do not follow declaration order (NO_FILL is 3, NETWORK_ERROR is 2), and
     * EXCEED_ENDURANCE uses 99. Each description is the same text as its constant's name.
     */
    public enum VponErrorCode {
        INTERNAL_ERROR(0,"INTERNAL_ERROR"),
        INVALID_REQUEST(1,"INVALID_REQUEST"),
        NO_FILL(3,"NO_FILL"),
        NETWORK_ERROR(2,"NETWORK_ERROR"),
        EXCEED_ENDURANCE(99,"EXCEED_ENDURANCE");
        public int code;
        public String description;
        VponErrorCode(int errCode, String errDescript)
        {
            code = errCode;
            description = errDescript;
        }
        public int getErrorCode() {
            return this.code;
        }
        public String getErrorDescription() {
            return this.description;
        }
    }

    /**
     * Each Builder owns one delegate, created in its constructor. Every setter forwards to it and
     * returns this, so calls can be chained.
     */
    public static final class Builder {
        public final pelvarix.AdResponse delegate;
        /**
         * Static accessor that the private VponAdRequest constructor uses to pick up the Builder's
         * delegate.
         */
        public static pelvarix.AdResponse getDelegate(VponAdRequest.Builder builder) { return builder.delegate; }

        public Builder() { this.delegate = new pelvarix.AdResponse(); }

        public final VponAdRequest.Builder setLocation(Location location) {
            this.delegate.setLocation(location);
            return this;
        }

        public final VponAdRequest.Builder addKeywords(Set<String> keywordSet) {
            this.delegate.addKeywords(keywordSet);
            return this;
        }

        public final VponAdRequest.Builder addKeyword(String keyword) {
            this.delegate.addKeyword(keyword);
            return this;
        }

        public final VponAdRequest.Builder setGender(VponAdRequest.Gender gender) {
            this.delegate.setGender(gender);
            return this;
        }

        public final VponAdRequest.Builder setBirthday(Date birthDay) {
            this.delegate.setBirthday(birthDay);
            return this;
        }

        public final VponAdRequest.Builder setAutoRefresh(boolean autoRefresh) {
            this.delegate.setAutoRefresh(autoRefresh);
            return this;
        }

        public final VponAdRequest.Builder addTestDevice(String testDevice) {
            this.delegate.addTestDevice(testDevice);
            return this;
        }

        public final VponAdRequest.Builder addTestDevices(Set<String> testDevices) {
            this.delegate.addTestDevices(testDevices);
            return this;
        }

        public final VponAdRequest.Builder tagForChildDirectedTreatment(int rule) {
            this.delegate.tagForChildDirectedTreatment(rule);
            return this;
        }

        public final VponAdRequest.Builder setTagForUnderAgeOfConsent(int rule) {
            this.delegate.setTagForUnderAgeOfConsent(rule);
            return this;
        }

        public final VponAdRequest.Builder setMaxAdContentRating(String rating) {
            this.delegate.setMaxAdContentRating(rating);
            return this;
        }

        public final VponAdRequest.Builder setContentUrl(String url) {
            this.delegate.setContentUrl(url);
            return this;
        }

        public final VponAdRequest.Builder setContentData(HashMap <String, Object> data) {
            this.delegate.setContentData(data);
            return this;
        }

        public final VponAdRequest.Builder addContentData(String key, Object value) {
            this.delegate.addContentData(key, value);
            return this;
        }

        public final VponAdRequest.Builder addFriendlyObstruction(View view, com.evrerio.ads.VponAdRequest.FriendlyObstructionPurpose purpose, String reason) {
            this.delegate.addFriendlyObstruction(view, purpose, reason);
            return this;
        }

        /**
         * Each call makes a new VponAdRequest, but all of them wrap this Builder's single
         * delegate. A setter called after build() therefore also changes requests already built.
         */
        public final VponAdRequest build() {
            return new VponAdRequest(this);
        }
    }

    /**
     * Values 0 to 3 follow declaration order. getObstructionPurpose() returns that int.
     */
    public enum FriendlyObstructionPurpose {
        VIDEO_CONTROLS(0),
        CLOSE_AD(1),
        NOT_VISIBLE(2),
        OTHER(3);

        public int value;

        FriendlyObstructionPurpose(int value) {
            this.value = value;
        }

        public int getObstructionPurpose() {
            return this.value;
        }
    }
}
