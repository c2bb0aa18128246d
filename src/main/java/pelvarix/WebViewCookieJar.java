/*
 * Links OkHttp's cookie handling to the Android WebView CookieManager, so HTTP requests and
 * WebViews share one cookie store. saveFromResponse writes each response cookie into CookieManager
 * under the request host, or under a shared domain for the Pelvarix-Guid cookie, and forces a
 * CookieSyncManager sync on releases before Lollipop. loadForRequest reads the host's cookie
 * string back and turns it into OkHttp Cookie objects through parseCookies. parseCookies walks
 * Set-Cookie-style text, applies the expires, max-age, domain and path attributes, and drops
 * cookies whose domain attribute fails its checks. parseExpires and its helpers turn the two
 * accepted date layouts into UTC milliseconds.
 */
package pelvarix;

import android.os.Build;
import android.text.format.Time;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

public final class WebViewCookieJar implements CookieJar {
    /**
     * Captures, in groups 1 to 4, a one- or two-digit day, a 3 to 9 letter month name, a 2 to 4
     * digit year and a time of one- or two-digit hour with two-digit minutes and seconds. Parts
     * are separated by '-' or a space, and a space comes before the time.
     */
    public static final Pattern DATE_PATTERN_DASH;
    /**
     * Requires a space before the month name, then captures month, day, time and year in that
     * order, which is the order parseExpires reads the groups.
     */
    public static final Pattern DATE_PATTERN_ASCTIME;
    /**
     * Second-level labels that parseCookies treats as public suffixes when they sit under a
     * two-letter top-level label.
     */
    public static final String[] COMMON_SUFFIXES;
    /**
     * Lengths of the words secure and httponly, used to bound the case-insensitive substring
     * compares in parseCookies.
     */
    public static final int SECURE_LENGTH;
    public static final int HTTPONLY_LENGTH;

    @Override
    public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
        String domain;
        Logger.debug("VponCookieJar", " ------->>Cookie Store -> CookieManager " + " URL:" + url);
        for (Cookie cookie : cookies) {
            // Reset for each cookie, because the Pelvarix-Guid branch may replace it with a shared
            // domain.
            domain = url.host();
            Cookie.Builder builder = null;
            // The Pelvarix-Guid cookie is filed under whichever of the two shared ad-network domains
            // its own domain contains, instead of under the request host. The cookie text written
            // is still the one from the response.
            if (cookie.name().equals("Pelvarix-Guid")) {
                builder = new Cookie.Builder();
                builder.name("Pelvarix-Guid").value(cookie.value()).path("/");
                if (cookie.domain().contains(".adnetwork-one.example")) {
                    domain = ".adnetwork-one.example";
                    builder.domain("adnetwork-one.example");
                } else if (cookie.domain().contains(".adnetwork-two.example")) {
                    domain = ".adnetwork-two.example";
                    builder.domain("adnetwork-two.example");
                }
            }
            // cookie.toString() gives the Set-Cookie form with its attributes, so CookieManager
            // receives expiry, path and flags as well.
            if (!domain.isEmpty()) {
                CookieManager.getInstance().setCookie(domain, cookie.toString());
            }
            // Before Lollipop, CookieManager changes reach storage through CookieSyncManager, so a
            // sync is forced after each cookie.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                CookieSyncManager.getInstance().sync();
            }
        }
    }

    @Override
    public List<Cookie> loadForRequest(HttpUrl url) {
        Logger.debug("VponCookieJar", " ------->>CookieManager -> Cookie Store " + "URL:" + url);
        // getCookie returns names and values only, with no attributes, joined by "; ", so each pair
        // is parsed as a cookie of its own and every parsed cookie gets the request host and path
        // "/". With no cookies stored, the result is an empty list.
        CookieManager cookieManager = CookieManager.getInstance();
        ArrayList<Cookie> cookies = new ArrayList<Cookie>();
        if (cookieManager != null) {
            String cookieHeader = cookieManager.getCookie(url.host());
            if (cookieHeader != null && !cookieHeader.isEmpty()) {
                // After the split, each piece may start with the space from the "; " separator;
                // parseCookies skips leading spaces.
                for (String pair : cookieHeader.split(";")) {
                    cookies.addAll(parseCookies(url.host(), "/", pair));
                }
            }
        }
        return cookies;
    }

    /**
     * Parses cs, which may hold several cookies separated by commas, each a name=value pair
     * followed by attributes separated by ';'. Each cookie starts with the given domain and path.
     * The outer loop builds one cookie per pass from the cursor i, and the inner loop reads
     * attributes until a comma or the end. For example, "a=1; Path=/x; Secure" yields one cookie a
     * with value 1, path /x and the secure flag.
     */
    public final ArrayList<Cookie> parseCookies(String domain, String path, String cs) {
        ArrayList<Cookie> response = new ArrayList<Cookie>();
        for (int i = 0, len = cs.length(); i >= 0 && i < len; ) {
            // Leading spaces are skipped; if only spaces remain, the continue below ends the loop,
            // because i is no longer below len.
            while (cs.charAt(i) == ' ') {
                if (++i >= len) break;
            }
            if (i >= len) continue;
            int idxSplit = cs.indexOf(';', i);
            int idxEqual = cs.indexOf('=', i);
            Cookie.Builder builder = new Cookie.Builder();
            boolean domainRejected = false;
            builder.domain(domain).path(path);
            // Taken when an '=' exists and no ';' comes before it, so the first token is
            // name=value. Otherwise the text up to ';' or the end becomes a name with an empty
            // value; "flag; path=/" gives a cookie named flag.
            if ((idxSplit == -1 || idxSplit >= idxEqual) && idxEqual != -1) {
                builder.name(cs.substring(i, idxEqual));
                // A value that opens with a quote is scanned to its closing quote first, so a ';'
                // inside the quotes does not end it. With no closing quote, the break stops
                // parsing and this cookie is not added.
                if (idxEqual < len - 1 && cs.charAt(idxEqual + 1) == '\"') {
                    idxSplit = cs.indexOf('\"', idxEqual + 2);
                    if (idxSplit == -1) break;
                } else {
                    idxSplit = idxEqual;
                }
                idxSplit = cs.indexOf(';', idxSplit);
                if (idxSplit == -1) {
                    idxSplit = len;
                }
                // The value runs from just after '=' to the ';' or the end and keeps any quotes.
                // Values longer than 4096 characters keep only their first 4096.
                if (idxSplit - idxEqual > 4096) {
                    builder.value(cs.substring(idxEqual + 1, idxEqual + 1 + 4096));
                } else if (idxEqual + 1 != idxSplit && idxSplit >= idxEqual) {
                    builder.value(cs.substring(idxEqual + 1, idxSplit));
                } else {
                    // Reached when '=' is followed at once by ';' or the end of the text.
                    builder.value("");
                }
            } else {
                if (idxSplit == -1) {
                    idxSplit = len;
                }
                builder.name(cs.substring(i, idxSplit));
                builder.value("");
            }
            i = idxSplit;
            while (i >= 0 && i < len) {
                char ch = cs.charAt(i);
                if (ch == ' ' || ch == ';') {
                    ++i;
                    continue;
                }
                // A comma ends this cookie's attributes, and the next outer pass starts after it.
                if (ch == ',') {
                    ++i;
                    break;
                }
                // Matched without regard to case at the cursor; an '=' right after the word is
                // also skipped.
                if (len - i >= SECURE_LENGTH && cs.substring(i, i + SECURE_LENGTH).equalsIgnoreCase("secure")) {
                    i += SECURE_LENGTH;
                    builder.secure();
                    if (i == len) {
                        break;
                    }
                    if (cs.charAt(i) != '=') continue;
                    ++i;
                    continue;
                }

                if (len - i >= HTTPONLY_LENGTH && cs.substring(i, i + HTTPONLY_LENGTH).equalsIgnoreCase("httponly")) {
                    i += HTTPONLY_LENGTH;
                    if (i == len) {
                        break;
                    }
                    if (cs.charAt(i) != '=') continue;
                    ++i;
                    continue;
                }

                // With no further '=', no attribute can follow, so the else branch moves the
                // cursor to the end.
                idxEqual = cs.indexOf('=', i);
                if (idxEqual > 0) {
                    String name = cs.substring(i, idxEqual).toLowerCase();
                    if (name.equals("expires")) {
                        // skip a leading weekday such as "Sat," so its comma does not end the value
                        idxSplit = cs.indexOf(',', idxEqual);
                        // With "Sat," the comma is 4 characters after '=', inside the 10-character
                        // window, so the cursor moves past it and the search for the value's end
                        // starts after the weekday.
                        if (idxSplit != -1 && (idxSplit - idxEqual) <= 10) {
                            i = idxSplit + 1;
                        }
                    }

                    // The attribute value ends at the nearest ';' or ',', or at the end of the
                    // text when neither follows.
                    idxSplit = cs.indexOf(';', i);
                    int idxComma = cs.indexOf(',', i);
                    if (idxSplit == -1 && idxComma == -1) {
                        i = len;
                    } else if (idxSplit != -1) {
                        if (idxComma != -1) {
                            i = Math.min(idxSplit, idxComma);
                        } else {
                            i = idxSplit;
                        }
                    } else {
                        i = idxComma;
                    }
                    // A token without an '=' of its own, such as an unlisted flag, ends before that
                    // '=' and is stepped over.
                    if (i < idxEqual) {
                        continue;
                    }
                    String val = cs.substring(idxEqual + 1, i);
                    // A value wrapped in quotes is reduced to the text between the first pair of
                    // quotes.
                    if (val.length() > 2 && val.charAt(0) == '\"' && val.indexOf('\"', 1) > 0) {
                        val = val.substring(1, val.indexOf('\"', 1));
                    }

                    // Attribute names other than the four cases are read and ignored.
                    switch (name) {
                        case "expires":
                            try {
                                // A date that fails to parse is logged and leaves the cookie
                                // without an expiry.
                                builder.expiresAt(parseExpires(val));
                            } catch (IllegalArgumentException e) {
                                Logger.error("VponCookieJar", "illegal format for expires: " + val);
                            }
                            break;
                        case "max-age":
                            try {
                                // Max-age is in seconds, so max-age=3600 sets the expiry to the
                                // current time plus 3,600,000 ms.
                                builder.expiresAt(System.currentTimeMillis() + Long.parseLong(val) * 1000);
                            } catch (NumberFormatException e) {
                                Logger.error("VponCookieJar", "illegal format for max-age: " + val);
                            }
                            break;
                        case "domain":
                            {
                                // idxEqual is reused here to hold the index of the last dot in the
                                // value.
                                idxEqual = val.lastIndexOf('.');
                                if (idxEqual == 0) {
                                    // Invalidate domain if it is TLD
                                    domainRejected = true;
                                    break;
                                }
                                try {
                                    Integer.parseInt(val.substring(idxEqual + 1));
                                    // numeric last label (IP address): only accepted if it equals the request host
                                    if (!val.equals(domain)) {
                                        domainRejected = true;
                                    }
                                    // Leaving the switch at this point keeps the request host as
                                    // the cookie's domain.
                                    break;
                                } catch (NumberFormatException e) {
                                    // not numeric, handled as a host name below
                                }

                                // idxSplit ends up at the last dot's index inside matchPat. That
                                // is one more than in val when a leading dot is added, and the
                                // same when val already starts with one.
                                idxSplit = idxEqual + 1;
                                String matchPat = val.toLowerCase();
                                if (matchPat.charAt(0) != '.') {
                                    matchPat = "." + matchPat;
                                } else {
                                    idxSplit = idxEqual;
                                }
                                // The request host must end with the domain, compared without its
                                // leading dot.
                                if (domain.endsWith(matchPat.substring(1))) {
                                    int lenPat = matchPat.length();
                                    // When the host is longer than the domain, the character just
                                    // before the matched part must be a dot. A host that only
                                    // shares the trailing letters, without a label boundary, is
                                    // rejected.
                                    if ( domain.length() > lenPat - 1
                                         && domain.charAt(domain.length() - lenPat) != '.' ) {
                                        domainRejected = true;
                                        break;
                                    }
                                    // lenPat equal to idxSplit + 3 means the last label has two
                                    // characters. A length of 6 to 8 means the label before it has
                                    // 2 to 4 characters, which is the label looked up in
                                    // COMMON_SUFFIXES. For example, ".co" plus a two-letter code
                                    // gives lenPat 6, idxSplit 3 and the label co, so it is
                                    // rejected.
                                    if (lenPat == idxSplit + 3
                                        && lenPat >= 6
                                        && lenPat <= 8) {
                                        String suffixString = matchPat.substring(1, idxSplit);
                                        if (Arrays.binarySearch(COMMON_SUFFIXES, suffixString) >= 0) {
                                            // Invalidate domain if it is TLD + (public) suffix,
                                            domainRejected = true;
                                            break;
                                        }
                                    }
                                    // The accepted domain is stored lowercase; OkHttp takes it
                                    // without the leading dot.
                                    builder.domain(matchPat.substring(1));
                                } else {
                                    // Invalidate domain if domain suffix is different
                                    domainRejected = true;
                                }
                                break;
                            }
                        case "path":
                            // An empty path value keeps the path passed in.
                            if (val.length() > 0) {
                                builder.path(val);
                            }
                            break;
                    }
                } else {
                    i = len;
                }
            }
            Cookie cookie = builder.build();
            // Cookies whose domain attribute was rejected are left out.
            if (!domainRejected) {
                response.add(cookie);
            }
        }

        return response;
    }

    /**
     * Tries the dash layout first, then the asctime layout, and uses find, so the date may sit
     * anywhere inside s. It throws IllegalArgumentException when neither layout matches or the
     * month name is unknown; parseCookies catches this.
     */
    public static long parseExpires(String s) throws IllegalArgumentException{

        Matcher matcher;
        TimeOfDay time;
        int day;
        int month;
        int year;

        if ((matcher = DATE_PATTERN_DASH.matcher(s)).find()) {
            day = parseDayOfMonth(matcher.group(1));
            month = parseMonth(matcher.group(2));
            year = parseYear(matcher.group(3));
            time = parseTimeOfDay(matcher.group(4));
        } else if ((matcher = DATE_PATTERN_ASCTIME.matcher(s)).find()) {
            month = parseMonth(matcher.group(1));
            day = parseDayOfMonth(matcher.group(2));
            time = parseTimeOfDay(matcher.group(3));
            year = parseYear(matcher.group(4));
        } else {
            throw new IllegalArgumentException();
        }

        // Clamp expiry dates in or after 2038 to Jan 1 2038.
        if (year >= 2038) {
            year = 2038;
            month = 0;
            day = 1;
        }

        // Fields are set as UTC wall-clock values, and month is 0-based, like the Calendar
        // constants returned by parseMonth.
        Time t = new Time(Time.TIMEZONE_UTC);
        t.set(time.second, time.minute, time.hour, day, month, year);
        return t.toMillis(false);
    }

    public static TimeOfDay parseTimeOfDay(String timeString) {
        int hour;
        int minute;
        int second;

        // Reads digits by position: a one- or two-digit hour, a colon, two-digit minutes, a colon
        // and two-digit seconds. "9:05:07" gives 9, 5 and 7, and "23:59:00" gives 23, 59 and 0.
        // Values are not range-checked.
        hour = timeString.charAt(0) - '0';
        int idx = 1;
        if (timeString.charAt(idx) != ':') {
            hour = hour * 10 + (timeString.charAt(idx++) - '0');
        }
        idx++;
        minute = (timeString.charAt(idx++) - '0') * 10;
        minute += timeString.charAt(idx++) - '0';
        idx++;
        second = (timeString.charAt(idx++) - '0') * 10;
        second += timeString.charAt(idx++) - '0';
        return new TimeOfDay(hour, minute, second);
    }

    /**
     * Parses a dayOfMonth String in a cookie as a number.
     */
    public static int parseDayOfMonth(String dayOfMonthString) {
        // A two-character string is read as two digits, so "07" gives 7 and "31" gives 31; any
        // other length uses only the first character.
        return dayOfMonthString.length() == 2
                ? (dayOfMonthString.charAt(0) - '0') * 10 + (dayOfMonthString.charAt(1) - '0')
                : dayOfMonthString.charAt(0) - '0';
    }

    /**
     * Parses a year String in a cookie as a number.
     */
    public static int parseYear(String yearString) {
        // Two-digit years from 70 to 99 map to the 1900s and 00 to 69 map to the 2000s, so "70"
        // gives 1970 and "69" gives 2069. Three digits add 1900, so "105" gives 2005. Four digits
        // are taken as written, and any other length gives 1970.
        if (yearString.length() == 2) {
            int year2Digit = (yearString.charAt(0) - '0') * 10
                    + (yearString.charAt(1) - '0');
            if (year2Digit >= 70) {
                return year2Digit + 1900;
            } else {
                return year2Digit + 2000;
            }
        } else if (yearString.length() == 3) {
            int year3Digit = (yearString.charAt(0) - '0') * 100
                    + (yearString.charAt(1) - '0') * 10 + (yearString.charAt(2) - '0');
            return year3Digit + 1900;
        } else if (yearString.length() == 4) {
            int year4Digit = (yearString.charAt(0) - '0') * 1000
                    + (yearString.charAt(1) - '0') * 100 + (yearString.charAt(2) - '0') * 10
                    + (yearString.charAt(3) - '0');
            return year4Digit;
        }
        return 1970;
    }

    /**
     * Parses a month String in a cookie as a number.
     */
    public static int parseMonth(String monthString) {
        // Adds the lowercase character codes of the first three letters; the twelve month sums all
        // differ. For example, "Mar" gives 109 + 97 + 114 = 320, which is MARCH. Only three
        // letters are read, so "March" matches too, and a sum not listed throws
        // IllegalArgumentException.
        int hash_val = Character.toLowerCase(monthString.charAt(0))
                + Character.toLowerCase(monthString.charAt(1))
                + Character.toLowerCase(monthString.charAt(2));
        switch (hash_val) {
            case 313: // j+a+n
                return Calendar.JANUARY;
            case 301: // f+e+b
                return Calendar.FEBRUARY;
            case 320: // m+a+r
                return Calendar.MARCH;
            case 323: // a+p+r
                return Calendar.APRIL;
            case 327: // m+a+y
                return Calendar.MAY;
            case 333: // j+u+n
                return Calendar.JUNE;
            case 331: // j+u+l
                return Calendar.JULY;
            case 317: // a+u+g
                return Calendar.AUGUST;
            case 328: // s+e+p
                return Calendar.SEPTEMBER;
            case 326: // o+c+t
                return Calendar.OCTOBER;
            case 339: // n+o+v
                return Calendar.NOVEMBER;
            case 300: // d+e+c
                return Calendar.DECEMBER;
        }
        throw new IllegalArgumentException();
    }

    /**
     * Holds the time of day (hour, minutes and seconds).
     */
    public static class TimeOfDay {
        public TimeOfDay(int hour, int minute, int second) {
            this.hour = hour;
            this.minute = minute;
            this.second = second;
        }

        public int hour;
        public int minute;
        public int second;
    }

    static {
        DATE_PATTERN_DASH = Pattern.compile("([0-9]{1,2})[- ]([A-Za-z]{3,9})[- ]([0-9]{2,4})[ ]([0-9]{1,2}:[0-9][0-9]:[0-9][0-9])");
        DATE_PATTERN_ASCTIME = Pattern.compile("[ ]([A-Za-z]{3,9})[ ]+([0-9]{1,2})[ ]([0-9]{1,2}:[0-9][0-9]:[0-9][0-9])[ ]([0-9]{2,4})");
        COMMON_SUFFIXES = new String[] { "ac", "co", "com", "ed", "edu", "go", "gouv", "gov", "info", "lg", "ne", "net", "or", "org" };
        // Arrays.binarySearch in parseCookies needs this sorted order.
        Arrays.sort(COMMON_SUFFIXES);
        // Taken from the literals themselves, so each length always matches the word it bounds.
        SECURE_LENGTH = "secure".length();
        HTTPONLY_LENGTH = "httponly".length();
    }
}
