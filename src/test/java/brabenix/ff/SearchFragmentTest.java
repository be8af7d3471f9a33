/*
 * Exercises the search screen against two topics: Trees, with three entries and two categories,
 * and Wild Birds, with one. Each test starts a fresh app with Trees saved as the topic, then works
 * the spinners, search text or names button and reads back the listed items, the saved preferences
 * and Common's state. The helpers drain the main looper after every action, so filtering and
 * navigation have finished before items reads the adapters. The last test calls getCategories on
 * its own Fungi database.
 */
package brabenix.ff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SearchFragmentTest {
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // By name: Ash, Oak, Pine; by genus: Fraxinus (Ash), Pinus (Pine), Quercus (Oak).
        SQLiteDatabase trees = TestData.database(TestData.folder(), "Trees", "Oak|Quercus", "Ash|Fraxinus", "Pine|Pinus");
        // Conifers is id 1 and Broadleaf id 2, which puts Conifers last by name.
        trees.execSQL("INSERT INTO category (category_id, name) VALUES (?, ?), (?, ?)", new Object[]{1, "Conifers", 2, "Broadleaf"});
        // Pine (id 3) goes into Conifers; Ash and Oak (ids 1, 2) go into Broadleaf.
        trees.execSQL("INSERT INTO links (id, category_id) VALUES (?, ?), (?, ?), (?, ?)", new Object[]{3, 1, 1, 2, 2, 2});
        trees.close();
        TestData.database(TestData.folder(), "Wild Birds", "Robin|Erithacus").close();
        // Makes Trees the topic each start opens.
        new AppPreferences().setAppPreference("topic", "Trees");
    }

    @Test
    public void choosingAnotherTopicOpensItAndResetsTheSearch() {
        activity = TestData.start();
        // Switches to scientific mode and types text, both of which the topic change must reset.
        click(R.id.namesButton);
        type("oa");

        select(R.id.topicSpinner, 1);

        assertEquals("Wild Birds", MainActivity.appPrefs.getAppPreference("topic"));
        assertTrue(MainActivity.common.currentDatabase.getPath().endsWith("Nature_Wild_Birds.sqlite"));
        assertEquals("", text(R.id.searchText));
        assertEquals(activity.getString(R.string.common), text(R.id.namesButton));
        assertFalse(MainActivity.useScientific);
        // Wild Birds has no categories, so only the all-entries item remains.
        assertEquals(Arrays.asList("All Wild Birds"), items(R.id.categorySpinner));
        assertEquals(Arrays.asList("Robin"), items(R.id.listview));
    }

    @Test
    public void categoryListsOnlyItsLinkedEntries() {
        activity = TestData.start();
        // Categories follow the all-entries item in name order, not id order.
        assertEquals(Arrays.asList("All Trees", "Broadleaf", "Conifers"), items(R.id.categorySpinner));

        // Position 2 is Conifers, which links only Pine.
        select(R.id.categorySpinner, 2);
        assertEquals(Arrays.asList("Pine"), items(R.id.listview));

        select(R.id.categorySpinner, 0);
        assertEquals(Arrays.asList("Ash", "Oak", "Pine"), items(R.id.listview));
    }

    @Test
    public void textFiltersByNameOrByGenusWhateverTheCase() {
        activity = TestData.start();
        // Upper-case text still finds Oak.
        type("OA");
        assertEquals(Arrays.asList("Oak"), items(R.id.listview));

        // In scientific mode the list shows genera, and "pin" matches only Pinus.
        click(R.id.namesButton);
        type("pin");
        assertEquals(Arrays.asList("Pinus"), items(R.id.listview));
    }

    @Test
    public void namesButtonSwitchesTheModeExceptOnMineralsAndGems() throws Exception {
        activity = TestData.start();
        type("oak");

        // Changing mode clears the typed text and lists genera sorted.
        click(R.id.namesButton);
        assertEquals(activity.getString(R.string.scientific), text(R.id.namesButton));
        assertEquals("", text(R.id.searchText));
        assertEquals(Arrays.asList("Fraxinus", "Pinus", "Quercus"), items(R.id.listview));

        click(R.id.namesButton);
        assertEquals(activity.getString(R.string.common), text(R.id.namesButton));
        assertEquals(Arrays.asList("Ash", "Oak", "Pine"), items(R.id.listview));

        // A Minerals & Gems topic keeps the button on common names and the flag false.
        TestData.database(TestData.folder(), "Minerals & Gems", "Quartz|Silica").close();
        new AppPreferences().setAppPreference("topic", "Minerals & Gems");
        activity = TestData.start();
        click(R.id.namesButton);
        assertEquals(activity.getString(R.string.common), text(R.id.namesButton));
        assertFalse(MainActivity.useScientific);
    }

    @Test
    public void tappingAnEntryStoresTheSearchFirstAndOpensThatEntry() {
        // Saved history of ten searches, with OAK second.
        new AppPreferences().setAppPreference("Trees", "a|OAK|b|c|d|e|f|g|h|i");
        activity = TestData.start();
        type("oak");

        ((ListView) activity.findViewById(R.id.listview)).performItemClick(null, 0, 0);
        TestData.idle();

        // The new search goes first, OAK is dropped as a duplicate whatever its case, and the list
        // is cut to nine, losing the oldest, i.
        assertEquals("oak|a|b|c|d|e|f|g|h", MainActivity.appPrefs.getAppPreference("Trees"));
        assertTrue(TestData.screen(activity) instanceof DataFragment);
        assertEquals("Oak", text(R.id.textview_first));
    }

    @Test
    public void historyPutsBackAnOldSearchOrClearsIt() {
        // Two saved searches; the spinner wraps them between a prompt item and a clear item.
        new AppPreferences().setAppPreference("Trees", "oak|pin");
        activity = TestData.start();
        assertEquals(Arrays.asList(activity.getString(R.string.prior_search), "oak", "pin", activity.getString(R.string.clear_search)),
                items(R.id.searchStackSpinner));

        // Picking a saved search puts it back in the field and filters the list with it.
        select(R.id.searchStackSpinner, 2);
        assertEquals("pin", text(R.id.searchText));
        assertEquals(Arrays.asList("Pine"), items(R.id.listview));

        // The last item clears the text and lists everything again.
        select(R.id.searchStackSpinner, 3);
        assertEquals("", text(R.id.searchText));
        assertEquals(Arrays.asList("Ash", "Oak", "Pine"), items(R.id.listview));
    }

    @Test
    public void getCategoriesReadsEachCategorysPhoto() throws Exception {
        SQLiteDatabase db = TestData.database(TestData.folder(), "Fungi");
        // Caps gets a 4x3 photo and Brackets none.
        db.execSQL("INSERT INTO category (category_id, name, photo) VALUES (?, ?, ?), (?, ?, ?)", new Object[]{1, "Caps", TestData.png(4, 3), 2, "Brackets", null});

        List<CategoryEntry> categories = new Common().getCategories(db, "Fungi");

        // An All <topic> item comes first, then names sorted, so Brackets is at 1 and Caps at 2.
        assertEquals("[All Fungi, Brackets, Caps]", categories.toString());
        assertNull(categories.get(1).photo());
        assertNotNull(categories.get(2).photo());
        assertEquals(4, categories.get(2).photo().getWidth());
        db.close();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        TestData.idle();
    }

    private void type(String text) {
        ((EditText) activity.findViewById(R.id.searchText)).setText(text);
        TestData.idle();
    }

    private void select(int spinnerId, int position) {
        ((Spinner) activity.findViewById(spinnerId)).setSelection(position);
        TestData.idle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Reads each adapter item's toString, which for entries follows the current name mode.
     */
    private List<String> items(int id) {
        android.widget.AdapterView<?> view = activity.findViewById(id);
        List<String> items = new ArrayList<>();
        for (int i = 0; i < view.getCount(); i++) {
            items.add(view.getItemAtPosition(i).toString());
        }
        return items;
    }
}
