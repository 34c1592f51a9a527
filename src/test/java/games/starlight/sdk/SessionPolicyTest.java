/*
 * Tests the three static rules of SessionPolicy: valid decides whether a session object can be
 * used at a given instant, expiresAt parses an ISO-8601 timestamp into epoch milliseconds or
 * returns -1, and sessionFailure decides from an HTTP status and error code whether the session is
 * lost. The cases pin the exact formats, fields and codes accepted on each side.
 */
package games.starlight.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

/** The session rules that install, export, restore and every signed-in call rest on. */
public class SessionPolicyTest {
    /**
     * Builds a session from token, user.id, role.id and expiresAt; token is an Object so a number
     * can be tried.
     */
    private static JSONObject session(Object token, String userId, String roleId, String expiresAt) throws Exception {
        return new JSONObject().put("token", token).put("user", new JSONObject().put("id", userId)).put("role", new JSONObject().put("id", roleId)).put("expiresAt", expiresAt);
    }

    @Test
    public void validNeedsStringTokenIdsAndFutureExpiry() throws Exception {
        // now is read through expiresAt itself, so an expiry one second later is valid and one
        // equal to now is not.
        long now = SessionPolicy.expiresAt("2026-01-01T00:00:00Z");
        assertTrue(SessionPolicy.valid(session("t", "u", "r", "2026-01-01T00:00:01.000Z"), now));
        // A numeric token, an empty token, user id or role id, an unreadable expiry, or a null
        // session each make the session invalid.
        assertFalse(SessionPolicy.valid(session(42, "u", "r", "2026-01-01T00:00:01Z"), now));
        assertFalse(SessionPolicy.valid(session("", "u", "r", "2026-01-01T00:00:01Z"), now));
        assertFalse(SessionPolicy.valid(session("t", "", "r", "2026-01-01T00:00:01Z"), now));
        assertFalse(SessionPolicy.valid(session("t", "u", "", "2026-01-01T00:00:01Z"), now));
        assertFalse(SessionPolicy.valid(session("t", "u", "r", "2026-01-01T00:00:00Z"), now));
        assertFalse(SessionPolicy.valid(session("t", "u", "r", "soon"), now));
        assertFalse(SessionPolicy.valid(null, now));
    }

    @Test
    public void expiresAtReadsUtcAndOffsetsAndRefusesOtherForms() {
        assertEquals(1767225600000L, SessionPolicy.expiresAt("2026-01-01T00:00:00Z"));
        // Milliseconds are read exactly: the .123 form is the whole-second count plus 123.
        assertEquals(1767225600123L, SessionPolicy.expiresAt("2026-01-01T00:00:00.123Z"));
        // Offsets are removed to reach UTC, so eight hours ahead with +08:00 and five hours behind
        // with -05:00 give the same count as the Z form.
        assertEquals(1767225600000L, SessionPolicy.expiresAt("2026-01-01T08:00:00+08:00"));
        assertEquals(1767225600000L, SessionPolicy.expiresAt("2025-12-31T19:00:00.000-05:00"));
        // Refused forms are missing seconds, two fraction digits, no zone, month 13, a day the
        // month lacks and hour 24; each returns -1, and the input is the assertion message.
        for (String bad : new String[]{"2026-01-01T00:00Z", "2026-01-01T00:00:00.12Z", "2026-01-01T00:00:00", "2026-13-01T00:00:00Z", "2026-02-30T00:00:00Z", "2026-01-01T24:00:00Z", ""})
            assertEquals(bad, -1L, SessionPolicy.expiresAt(bad));
    }

    @Test
    public void sessionFailureIsOnlyTheSessionCodesOf401And403() {
        // 401 counts as a session failure with these four codes, and 403 only with
        // ACCOUNT_RESTRICTED or APP_UNAVAILABLE; a session code under 403 or 409, or a credentials
        // error under 401, does not.
        for (String code : new String[]{"SESSION_EXPIRED", "SESSION_REVOKED", "UNAUTHENTICATED", "INVALID_SESSION"}) assertTrue(SessionPolicy.sessionFailure(401, code));
        assertTrue(SessionPolicy.sessionFailure(403, "ACCOUNT_RESTRICTED"));
        assertTrue(SessionPolicy.sessionFailure(403, "APP_UNAVAILABLE"));
        assertFalse(SessionPolicy.sessionFailure(403, "SESSION_REVOKED"));
        assertFalse(SessionPolicy.sessionFailure(401, "INVALID_CREDENTIALS"));
        assertFalse(SessionPolicy.sessionFailure(409, "SESSION_EXPIRED"));
    }
}
