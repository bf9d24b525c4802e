/*
 * Checks VersionChecker.compare, which orders version strings part by part as numbers, and
 * isUpdateAvailable, which reports an update only when the offered version is newer than the app's
 * installed versionName.
 */
package core.lib.ota.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VersionCheckerTest {

    @Test
    public void comparesPartsAsNumbers() {
        // Parts compare as numbers, so 10 beats 9 even though "1.10" sorts before "1.9" as text.
        assertTrue(VersionChecker.compare("1.10", "1.9") > 0);
        assertTrue(VersionChecker.compare("1.9.9", "2.0") < 0);
        // A missing trailing part counts as 0, and a leading "V" does not affect the result.
        assertEquals(0, VersionChecker.compare("1.2", "1.2.0"));
        assertEquals(0, VersionChecker.compare("V1.3", "1.3"));
        assertTrue(VersionChecker.compare("1.0.1", "1.0") > 0);
        // The second parts, 1 against 0, decide the order whatever letters follow them.
        assertTrue(VersionChecker.compare("2.1b", "2.0c") > 0);
    }

    @Test
    public void updateOnlyWhenNewerThanInstalled() {
        // the manifest's versionName is 1.0
        Context context = RuntimeEnvironment.getApplication();
        assertTrue(VersionChecker.isUpdateAvailable(context, "1.0.1"));
        assertFalse(VersionChecker.isUpdateAvailable(context, "1.0"));
        assertFalse(VersionChecker.isUpdateAvailable(context, "0.9"));
        // An offered version of null is never treated as an update.
        assertFalse(VersionChecker.isUpdateAvailable(context, null));
    }
}
