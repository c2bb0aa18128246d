package pelvarix;

import android.net.Uri;

public class AdUrlParser {
    public AdUrlParser(final String adTaginfo) {
        // Uri.parse does not throw on malformed input; missing parameters come back as null.
        Uri adUri = Uri.parse(adTaginfo);
        // the query parameters are read but not kept
        adUri.getQueryParameter("uid");
        adUri.getQueryParameter("ad");
        adUri.getQueryParameter("vid_tid");
        adUri.getQueryParameter("e");
    }
}
