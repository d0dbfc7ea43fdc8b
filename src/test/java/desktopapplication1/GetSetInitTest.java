/*
 * Round-trips settings through GetSetInit. Values stored with setInit must come back after its
 * private in-memory state is reset by reflection, so that getInit reads controlPanel.ini in the
 * document folder again.
 */
package desktopapplication1;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Field;
import java.util.HashMap;

import org.junit.jupiter.api.Test;

public class GetSetInitTest {

    @Test
    public void settingIsWrittenAndReadBack() throws Exception {
        GetSetInit.setInit("PING_FRQ", "0.1s");
        GetSetInit.setInit("LIVE_DATA_FRQ", "25ms");
        // forget what is in memory, so the settings come from controlPanel.ini
        Field initialized = GetSetInit.class.getDeclaredField("initialized");
        initialized.setAccessible(true);
        initialized.set(null, false);
        Field map = GetSetInit.class.getDeclaredField("settingsMap");
        map.setAccessible(true);
        map.set(null, new HashMap());
        // a line without "=" is passed over, a value may hold "="
        java.nio.file.Files.writeString(java.nio.file.Path.of(DesktopApplication1.getDocPath() + "controlPanel.ini"),
                "broken line\nNOTE=a=b\n", java.nio.file.StandardOpenOption.APPEND);
        assertEquals("a=b", GetSetInit.getInit("NOTE"));
        assertEquals("0.1s", GetSetInit.getInit("PING_FRQ"));
        assertEquals("25ms", GetSetInit.getInit("LIVE_DATA_FRQ"));
        // An unknown key yields an empty string, or the given default when one is passed.
        assertEquals("", GetSetInit.getInit("UNKNOWN"));
        assertEquals("x", GetSetInit.getInit("UNKNOWN", "x"));
    }
}
