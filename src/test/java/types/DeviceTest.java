/*
 * Checks Device's UID helpers. Encoding a date gives eight hex characters that, once turned into
 * bytes with Misc.a2b_hex, decode back to the same date and validate. Default, all-FF and empty
 * UIDs fail validation, and the empty one decodes to "not loaded".
 */
package types;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Control.Misc;

import org.junit.jupiter.api.Test;

public class DeviceTest {

    @Test
    public void uidEncodeDecodeValidate() {
        Device dev = new Device();
        String uid = dev.uidEncode("15.03.2020");
        assertEquals(8, uid.length());
        assertTrue(uid.startsWith("0F3A"));
        dev.uid = Misc.a2b_hex(uid);
        assertEquals("15.03.2020", dev.uidDecode());
        // uidAscii turns the stored bytes back into the same hex text.
        assertEquals(uid, dev.uidAscii());
        assertTrue(dev.uidValidate());
    }

    @Test
    public void invalidUids() {
        Device dev = new Device();
        assertFalse(dev.uidValidate());
        assertEquals("01.12.2011", dev.uidDecode());
        dev.uid = Misc.a2b_hex("FFFFFFFF");
        assertFalse(dev.uidValidate());
        dev.uid = Misc.a2b_hex("0F200000");
        assertEquals("15.02.2016", dev.uidDecode());
        dev.uid = "";
        assertFalse(dev.uidValidate());
        assertEquals("not loaded", dev.uidDecode());
    }
}
