package desktopapplication1;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Field;
import java.util.HashMap;

import org.junit.jupiter.api.Test;

public class GetSetInitTest {

    @Test
    public void settingIsWrittenAndReadBack() throws Exception {
        GetSetInit.setInit("PING_FRQ", "1s");
        GetSetInit.setInit("LANGUAGE", "en");
        // forget what is in memory, so the settings come from controlPanel.ini
        Field initialized = GetSetInit.class.getDeclaredField("initialized");
        initialized.setAccessible(true);
        initialized.set(null, false);
        Field map = GetSetInit.class.getDeclaredField("settingsMap");
        map.setAccessible(true);
        map.set(null, new HashMap());
        assertEquals("1s", GetSetInit.getInit("PING_FRQ"));
        assertEquals("en", GetSetInit.getInit("LANGUAGE"));
        assertEquals("", GetSetInit.getInit("UNKNOWN"));
        assertEquals("x", GetSetInit.getInit("UNKNOWN", "x"));
    }
}
