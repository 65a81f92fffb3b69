/*
 * Writes one value of each supported type through SharedPreferencesUtils, reads each back with a
 * default of the same type, and checks that an unknown key returns its default unchanged.
 */
package com.weltario.play.support;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SharedPreferencesUtilsTest {
    @Test
    public void valuesRoundTripUntilCleared() {
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferencesUtils.setParam(context, "s", "text");
        SharedPreferencesUtils.setParam(context, "i", 7);
        SharedPreferencesUtils.setParam(context, "b", true);
        SharedPreferencesUtils.setParam(context, "f", 1.5f);
        SharedPreferencesUtils.setParam(context, "l", 9L);
        assertEquals("text", SharedPreferencesUtils.getParam(context, "s", ""));
        assertEquals(7, SharedPreferencesUtils.getParam(context, "i", 0));
        assertEquals(true, SharedPreferencesUtils.getParam(context, "b", false));
        assertEquals(1.5f, SharedPreferencesUtils.getParam(context, "f", 0f));
        assertEquals(9L, SharedPreferencesUtils.getParam(context, "l", 0L));
        assertEquals("none", SharedPreferencesUtils.getParam(context, "missing", "none"));

        // clearAll leaves "s" readable while clear removes both "s" and "i", so only clear empties
        // the preferences that setParam writes to.
        SharedPreferencesUtils.clearAll(context);
        assertEquals("text", SharedPreferencesUtils.getParam(context, "s", ""));
        SharedPreferencesUtils.clear(context);
        assertEquals("", SharedPreferencesUtils.getParam(context, "s", ""));
        assertEquals(0, SharedPreferencesUtils.getParam(context, "i", 0));
    }
}
