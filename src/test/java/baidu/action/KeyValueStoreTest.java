/*
 * Checks under Robolectric, with a plain Application, that KeyValueStore reads back a stored long
 * and falls back to the given default when the stored text is not a number or is empty. It also
 * checks that getSessionIntervalTime gives 30 000 ms when the test stored nothing for it.
 */
package baidu.action;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class KeyValueStoreTest {

    @Test
    public void storedTextIsParsedOnReadAndBadTextFallsBackToTheDefault() {
        Context cxt = RuntimeEnvironment.getApplication();
        KeyValueStore.putLong(cxt, "n", 42L);
        KeyValueStore.putString(cxt, "bad", "not a number");
        KeyValueStore.putString(cxt, "n2", "");          // empty values are dropped

        assertEquals(42L, KeyValueStore.getLong(cxt, "n"));
        // "not a number" cannot be parsed as a long, so the default 7 comes back.
        assertEquals(7L, KeyValueStore.getLongOr(cxt, "bad", 7L));
        assertEquals(7, KeyValueStore.getIntOr(cxt, "n2", 7));
        // Expects 30 * 1000 = 30 000 ms although the test never stores an interval.
        assertEquals(30 * 1000L, KeyValueStore.getSessionIntervalTime(cxt));
    }
}
