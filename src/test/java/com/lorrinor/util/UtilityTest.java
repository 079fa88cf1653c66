/*
 * Checks Utility's helpers under Robolectric with a plain Application, so the app's own
 * Application class is not used: forum level from points, the e-mail check, date text, and a code
 * from the native library.
 */
package com.lorrinor.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import android.app.Application;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UtilityTest {
    @Test
    public void forumLevelNeedsTenTimesTheSquareOfTheNextLevel() {
        // Level n is reached at 10·(n+1)² points: 39 is under 40 = 10·2², giving 0, and 360 =
        // 10·6² gives 5, while 359 stays at 4.
        assertEquals(0, Utility.computeLevel(39));
        assertEquals(1, Utility.computeLevel(40));
        assertEquals(4, Utility.computeLevel(359));
        assertEquals(5, Utility.computeLevel(360));
    }

    @Test
    public void emailCheckTakesAddressesWithADomainOnly() {
        assertTrue(Utility.isValidEmail("a@b.co"));
        assertFalse(Utility.isValidEmail("a@b"));
        assertFalse(Utility.isValidEmail("a b@c.com"));
    }

    @Test
    public void datesAreZeroPaddedWithAOneBasedMonth() {
        assertEquals("2024-01-05", Utility.formatDate(2024, 0, 5));
        // A day of 0 leaves out the day part, and month 11 prints as 12.
        assertEquals("2024-12", Utility.formatDate(2024, 11, 0));
    }

    @Test
    public void handshakeCodeComesFromTheNativeLibrary() {
        // getAuthCode needs this library loaded before it is called; the test checks for a
        // 16-character result.
        System.loadLibrary("Iknow99");
        assertEquals(16, Utility.getAuthCode(1, "abc").length());
    }
}
