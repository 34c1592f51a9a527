/*
 * Checks how StarlightSdk.Config validates its input: accepted origins come back normalized in
 * apiBaseUrl, and each refused app id or origin makes the constructor throw
 * IllegalArgumentException.
 */
package games.starlight.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

/** Job 1: Configure. */
public class ConfigTest {
    @Test
    public void takesHttpsOriginsAndLocalHttpInDemo() {
        // A trailing slash is dropped, leaving the bare origin.
        assertEquals("https://platform.example", new StarlightSdk.Config("starlight_demo", "https://platform.example/", false).apiBaseUrl);
        // Plain http passes with the demo flag for these local hosts; the same form without demo
        // is refused below.
        for (String host : new String[]{"127.0.0.1:8080", "localhost", "10.0.2.2:9000"})
            assertEquals("http://" + host, new StarlightSdk.Config("starlight_demo", "http://" + host, true).apiBaseUrl);
    }

    @Test
    public void refusesBadAppIdsAndUnsafeOrigins() {
        // Refused: a two-character id, an id with a space, a null origin, http outside demo, and
        // origins with a path, query, user info, fragment or port 0.
        String[][] refused = {
            {"ab", "https://platform.example"}, {"bad id", "https://platform.example"}, {"starlight_demo", null},
            {"starlight_demo", "http://127.0.0.1:8080"}, {"starlight_demo", "https://platform.example/api"},
            {"starlight_demo", "https://platform.example?x=1"}, {"starlight_demo", "https://user@platform.example"},
            {"starlight_demo", "https://platform.example#top"}, {"starlight_demo", "https://platform.example:0"},
        };
        // The origin is the assertion message, naming the case that failed.
        for (String[] config : refused) assertThrows(config[1], IllegalArgumentException.class, () -> new StarlightSdk.Config(config[0], config[1], false));
        // Demo mode does not open http to every host; this address is refused too.
        assertThrows(IllegalArgumentException.class, () -> new StarlightSdk.Config("starlight_demo", "http://192.0.2.1", true));
    }
}
