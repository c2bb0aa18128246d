package pelvarix;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.SAXException;

/**
 * Tells what an ad answer holds: 1 a JSON envelope, 2 a raw (VAST) document, 0 nothing and -99 a
 * document that is broken (or an envelope whose first ad's content is).
 */
public final class DocTypeDetector {

    public static int detect(String text) {
        if (text == null || text.trim().isEmpty()) {
            return 0;
        }
        // Surrounding whitespace does not affect the type.
        String trimmed = text.trim();
        try {
            if (trimmed.startsWith("{")) {
                // A missing "ads", or one that is not an array, still counts as an envelope. An ad
                // without content gives "", which detects as 0, not broken.
                JSONArray ads = new JSONObject(trimmed).optJSONArray("ads");
                // an envelope whose first ad holds a broken document is broken as well
                if (ads != null && ads.length() > 0 && detect(ads.getJSONObject(0).optString("content")) == -99) {
                    return -99;
                }
                return 1;
            }
            if (trimmed.startsWith("<")) {
                DocumentBuilderFactory.newInstance().newDocumentBuilder()
                        .parse(new ByteArrayInputStream(trimmed.getBytes(StandardCharsets.UTF_8)));
                return 2;
            }
        } catch (JSONException | ParserConfigurationException | SAXException | IOException e) {
            Logger.error("DocTypeDetector", "broken document: " + e.getMessage());
        }
        // Reached on a parse error or on text that starts with neither "{" nor "<".
        return -99;
    }
}
