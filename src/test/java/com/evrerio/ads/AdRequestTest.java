package com.evrerio.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.location.Location;
import android.provider.Settings;
import android.view.View;


import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import com.iab.omid.library.vpon.adsession.a;

import org.json.JSONObject;
import org.junit.Test;

import pelvarix.DeviceInfo;

public class AdRequestTest extends AdJobTestBase {

    VponBanner banner;

    /**
     * Each call builds a new banner and keeps it in the field, so the test can reach the latest
     * one.
     */
    Map<String, String> send(Activity activity, VponAdRequest request) {
        banner = destroyLater(new VponBanner(activity, "banner-key", VponAdSize.BANNER));
        showLayout(activity).addView(banner);
        // Clearing earlier hits makes get(0) the request sent by this banner.
        server.clear();
        banner.loadAd(request);
        assertTrue(idleUntil(() -> !server.hits("/api/ad").isEmpty()));
        return server.hits("/api/ad").get(0).params;
    }

    @Test
    public void everyValueTheAppSetReachesTheAdServer() throws Exception {
        Activity activity = activity();
        // A fixed ANDROID_ID makes the MD5 id the same on every run. That id is then added as a
        // test device, which is why adtest is "1".
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "stand-in-device");
        Location location = new Location("gps");
        location.setLatitude(25.03);
        location.setLongitude(121.56);
        View closeButton = new View(activity);
        HashMap<String, Object> content = new HashMap<>();
        content.put("genre", "news");
        // GregorianCalendar months count from 0, so month 4 is May and the server gets
        // "1990-05-17".
        VponAdRequest request = new VponAdRequest.Builder()
                .addKeyword("travel").addKeywords(new HashSet<>(Arrays.asList("food")))
                .setGender(VponAdRequest.Gender.FEMALE)
                .setBirthday(new GregorianCalendar(1990, 4, 17).getTime())
                .setLocation(location)
                .addTestDevice(DeviceInfo.getInstance(activity).getAndroidIdMd5())
                .tagForChildDirectedTreatment(1).setTagForUnderAgeOfConsent(0)
                .setMaxAdContentRating("T").setContentUrl("https://news.example/a")
                .setContentData(content).addContentData("topic", "taipei")
                .addFriendlyObstruction(closeButton, VponAdRequest.FriendlyObstructionPurpose.CLOSE_AD, "close button")
                .build();
        Map<String, String> params = send(activity, request);

        assertEquals("banner-key", params.get("bid"));
        assertEquals("mb", params.get("format"));
        assertEquals("320x50_mb", params.get("size"));
        // Compared as sets, because the test does not rely on the order of the keywords in kw.
        assertEquals(new HashSet<>(Arrays.asList("travel", "food")), new HashSet<>(Arrays.asList(params.get("kw").split(","))));
        // "1" is FEMALE's value, not its ordinal.
        assertEquals("1", params.get("gender"));
        assertEquals("1990-05-17", params.get("bday"));
        assertEquals("25.03", params.get("lat"));
        assertEquals("121.56", params.get("lon"));
        assertEquals("1", params.get("adtest"));
        assertEquals("1", params.get("tag_cd"));
        assertEquals("0", params.get("tag_uac"));
        assertEquals("T", params.get("max_rating"));
        assertEquals("https://news.example/a", params.get("content_url"));
        JSONObject data = new JSONObject(params.get("content_data"));
        assertEquals("news", data.getString("genre"));
        assertEquals("taipei", data.getString("topic"));
        // what the device tells about itself
        assertEquals(DeviceInfo.getInstance(activity).getAndroidIdMd5(), params.get("aid_md5"));
        assertEquals(activity.getPackageName(), params.get("pkg"));
        // The width and portrait orientation follow Robolectric's default screen.
        assertEquals("320", params.get("sw"));
        assertEquals("v", params.get("orient"));
        // These values depend on the device and environment, so only their presence is checked.
        assertTrue(params.containsKey("adid") && params.containsKey("limit_ad_tracking") && params.containsKey("net")
                && params.containsKey("mcc") && params.containsKey("cid") && params.containsKey("lac") && params.containsKey("guid"));

        // the app reuses its request: destroying one banner leaves the close button in it for the next
        banner.destroy();
        // Cleared so that created().get(0) is the second banner's session.
        a.clearCreated();
        send(activity, request);
        assertTrue(idleUntil(() -> banner.getChildCount() == 1));
        // The page is finished by hand so that the second ad's measurement session is created.
        BannerTest.finishPage(banner);
        // The same request object was reused, so its friendly obstruction must still be the same
        // close-button view.
        assertSame(closeButton, a.created().get(0).obstructions.get(0).view);
    }

    @Test
    public void onlyAnAddedDeviceIsATestDevice() {
        Activity activity = activity();
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "stand-in-device");
        VponAdRequest request = new VponAdRequest.Builder().addTestDevice("another-device").build();
        // Only an exact, added id is a test device.
        assertFalse(request.isTestDevice(DeviceInfo.getInstance(activity).getAndroidIdMd5()));
        assertTrue(request.isTestDevice("another-device"));
        // When the device is not a test device, adtest is left out entirely rather than sent as
        // "0".
        assertNull(send(activity, request).get("adtest"));
    }

    @Test
    public void valuesAreNotOrdinalsAndTheRequestSharesItsBuilder() {
        assertEquals(1, VponAdRequest.Gender.FEMALE.getValue());
        assertEquals(0, VponAdRequest.Gender.MALE.getValue());
        // These codes are what listeners receive as "failed:<code>".
        assertEquals(3, VponAdRequest.VponErrorCode.NO_FILL.getErrorCode());
        assertEquals(2, VponAdRequest.VponErrorCode.NETWORK_ERROR.getErrorCode());
        assertEquals(99, VponAdRequest.VponErrorCode.EXCEED_ENDURANCE.getErrorCode());

        VponAdRequest.Builder builder = new VponAdRequest.Builder();
        VponAdRequest request = builder.addKeyword("first").build();
        // The builder is changed after build(). Because the request shares the builder's delegate,
        // these changes show up in the request; copying in build() would break this.
        builder.addKeyword("later").setAutoRefresh(false);
        assertSame(builder.delegate, request.delegate);
        assertEquals(new HashSet<>(Arrays.asList("first", "later")), request.getKeywords());
        assertFalse(request.isAutoRefresh());
    }
}
