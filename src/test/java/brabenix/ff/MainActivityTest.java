/*
 * Starts the app on a single Wild Birds database and expects the search screen to list both
 * entries by name, Blackbird before Robin.
 */
package brabenix.ff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsOnTheSearchScreenListingTheTopicsEntries() throws Exception {
        // Confirms the runner uses BaseApplication, whose static context TestData.folder needs.
        assertTrue(RuntimeEnvironment.getApplication() instanceof BaseApplication);
        TestData.database(TestData.folder(), "Wild Birds", "Robin|Erithacus", "Blackbird|Turdus").close();

        MainActivity activity = TestData.start();

        assertTrue(TestData.screen(activity) instanceof SearchFragment);
        ListView list = activity.findViewById(R.id.listview);
        assertEquals(2, list.getCount());
        assertEquals("Blackbird", list.getItemAtPosition(0).toString());
        assertEquals("Robin", list.getItemAtPosition(1).toString());
    }
}
