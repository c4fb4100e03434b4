/*
 * Launches MainActivity through its full lifecycle under Robolectric and checks the radio screen:
 * the action bar shows the station name, and both the toolbar and the status bar views exist.
 */
package obnobex.mactechinteractiv.obnobex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.radioappalla.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsTheRadioScreen() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals("Onda Sonora", activity.getSupportActionBar().getTitle().toString());
        assertNotNull(activity.findViewById(R.id.toolbar));
        assertNotNull(activity.findViewById(R.id.statusBar));
    }
}
