/*
 * Parses a PWM mapping from a hex table, checks its channel, inversion and borders, and checks
 * that getConfigString returns the entry unchanged. All-zero borders count as valid, while a plus
 * or minus outside the accepted range does not.
 */
package types;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

public class PwmMappingTest {

    @Test
    public void parsesSecondEntryAndWritesItBack() {
        String table = "01dc054c04dc05" + "42d0076c04dc05";
        // Index 1 selects the second of the two 14-character entries.
        PwmMapping pm = new PwmMapping(table, 1);
        assertEquals(2, pm.channel);
        assertTrue(pm.inverted);
        assertEquals(2000, pm.plus);
        assertEquals(1132, pm.minus);
        assertEquals(1500, pm.middle);
        assertEquals("42d0076c04dc05", pm.getConfigString());
    }

    @Test
    public void validityOfBorders() {
        assertTrue(new PwmMapping(1, 0, 0, 0, false).isValid());
        assertTrue(new PwmMapping(1, 2000, 1000, 1500, false).isValid());
        assertFalse(new PwmMapping(1, 2600, 1000, 1500, false).isValid());
        assertFalse(new PwmMapping(1, 2000, 400, 1500, false).isValid());
    }
}
