/*
 * Classifies server replies that end a session and checks whether a stored session JSON is still
 * usable. valid requires a token, a user id and a role id, then compares the parsed expiry, in
 * epoch milliseconds, with the caller's now.
 */
package games.starlight.sdk;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

final class SessionPolicy {
    /**
     * Only the four listed 401 codes and two 403 codes count; any other status, such as 500,
     * returns false.
     */
    static boolean sessionFailure(int status, String code) {
        return (status == 401 && ("SESSION_EXPIRED".equals(code) || "SESSION_REVOKED".equals(code) || "UNAUTHENTICATED".equals(code) || "INVALID_SESSION".equals(code))) || (status == 403 && ("ACCOUNT_RESTRICTED".equals(code) || "APP_UNAVAILABLE".equals(code)));
    }

    static boolean valid(JSONObject session, long now) {
        if (session == null) return false;
        JSONObject user = session.optJSONObject("user"), role = session.optJSONObject("role");
        // The instanceof check rejects a numeric token that optString would otherwise convert to
        // text.
        if (!(session.opt("token") instanceof String) || session.optString("token").isEmpty() || user == null || role == null || user.optString("id").isEmpty() || role.optString("id").isEmpty()) return false;
        return expiresAt(session.optString("expiresAt")) > now;
    }

    static long expiresAt(String value) {
        String iso = "\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}(?:\\.\\d{3})?(?:Z|[+-]\\d{2}:\\d{2})";
        // A malformed expiry returns -1, so valid fails for any non-negative now.
        if (!value.matches(iso)) return -1L;
        // SimpleDateFormat's Z pattern expects an offset like +0000, without a colon
        String parsable = value.endsWith("Z") ? value.substring(0, value.length() - 1) + "+0000" : value.substring(0, value.length() - 3) + value.substring(value.length() - 2);
        // Strict parsing rejects out-of-range fields, such as month 13, that the regex still
        // accepts.
        SimpleDateFormat format = new SimpleDateFormat(value.contains(".") ? "yyyy-MM-dd'T'HH:mm:ss.SSSZ" : "yyyy-MM-dd'T'HH:mm:ssZ", Locale.ROOT); format.setLenient(false);
        // Checking the index rejects input that the parser did not fully consume.
        ParsePosition position = new ParsePosition(0); Date date = format.parse(parsable, position); return date == null || position.getIndex() != parsable.length() ? -1L : date.getTime();
    }
}
