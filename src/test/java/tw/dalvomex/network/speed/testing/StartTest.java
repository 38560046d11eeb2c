/*
 * Checks the very first screen of the app as the launcher would open it. The launch intent comes
 * from the package manager instead of naming an activity class. After setup, the status reads as
 * searching, the search bar is visible and the start button is hidden.
 */
package tw.dalvomex.network.speed.testing;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launcherShowsTheSearchingState() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("tw.dalvomex.network.speed.testing");
        // asSubclass throws if the launch component is not an Activity, which fails the test at
        // this point.
        Activity activity = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        assertEquals("Searching for a speed test server…", ((TextView) activity.findViewById(R.id.textNetworkStatus)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.SearchBar).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.btnStart).getVisibility());
    }
}
