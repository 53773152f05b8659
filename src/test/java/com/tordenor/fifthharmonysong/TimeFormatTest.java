/*
 * TimeFormat.format takes milliseconds: negative shows 0:00, 59999 truncates to 0:59, 725000 gives
 * 12:05, and 3723000 gives 1:02:03 with padded minutes.
 */
package com.tordenor.fifthharmonysong;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TimeFormatTest {
    @Test
    public void formatsMinutesAndHoursAndShowsNoTimeAsZero() {
        assertEquals("0:00", TimeFormat.format(-1));
        assertEquals("0:59", TimeFormat.format(59999));
        assertEquals("12:05", TimeFormat.format(725000));
        assertEquals("1:02:03", TimeFormat.format(3723000));
    }
}
