/*
 * Drives the entry screen through the real app on a three-entry Trees database. Each test opens an
 * entry by tapping the search list, clicks the floating buttons, and checks the shown name, button
 * states, photo or info text and media players. setUp fills the rows with photos, a sound blob,
 * info fields and one category. open closes that handle before TestData.start so the app opens the
 * file itself. The last two tests call Common directly on the same handle.
 */
package brabenix.ff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DataFragmentTest {
    /**
     * Sound blob written to Ash's row (id 1); the sound tests build the expected data URL and
     * Base64 string from it.
     */
    private static final byte[] MP3 = {'I', 'D', '3', 4, 0, 0, 0, 0, 0, 0};
    /**
     * Set by open or by the search-button test, and replaced on each start.
     */
    private MainActivity activity;
    /**
     * The setUp handle; the Common tests query it directly while it is still open.
     */
    private SQLiteDatabase db;

    @Before
    public void setUp() throws Exception {
        // Listed by name: Ash (Photo_2 3x4, a sound), Oak (Photo_1 2x5, Photo_4 6x5, info), Pine (info only).
        db = TestData.database(TestData.folder(), "Trees", "Ash|Fraxinus", "Oak|Quercus", "Pine|Pinus");
        // Ash is id 1 because TestData.database numbers entries in argument order; png takes width
        // then height, so a shown photo's width tells which slot it came from.
        db.execSQL("UPDATE data SET Photo_2 = ?, mp3_file = ? WHERE id = 1", new Object[]{TestData.png(3, 4), MP3});
        // Oak gets slots 1 and 4, of widths 2 and 6, and every info field; the up test expects
        // these rendered into the description text.
        db.execSQL("UPDATE data SET Photo_1 = ?, Photo_4 = ?, order_name = ?, family_name = ?, size = ?, description = ?, identification = ? WHERE id = 2",
                new Object[]{TestData.png(2, 5), TestData.png(6, 5), "Fagales", "Fagaceae", "40 m", "Broad crown", "Lobed leaves"});
        // Category 1 links Ash and Oak (ids 1 and 2) but not Pine, so selecting it in the search
        // test leaves two entries.
        db.execSQL("INSERT INTO category (category_id, name) VALUES (?, ?)", new Object[]{1, "Broadleaf"});
        db.execSQL("INSERT INTO links (id, category_id) VALUES (?, ?), (?, ?)", new Object[]{1, 1, 2, 1});
    }

    @Test
    public void buttonsMoveThroughTheListAndDisableAtItsEnds() {
        // Position 0 is Ash because the list is sorted by name.
        open(0);
        // At the first entry the back pair is off and the forward pair on.
        assertShows("Ash", false, true);
        click(R.id.fab_next);
        assertShows("Oak", true, true);
        click(R.id.fab_last);
        // At Pine, the last entry, only the forward pair turns off.
        assertShows("Pine", true, false);
        click(R.id.fab_previous);
        assertShows("Oak", true, true);
        click(R.id.fab_first);
        assertShows("Ash", false, true);
    }

    @Test
    public void opensOnPhotoTwoOrTheNextOneAndUpCyclesThroughInfoAndPhotos() {
        // Ash has only Photo_2, of width 3, so it opens on that.
        open(0);
        assertEquals(3, photoWidth());

        // Oak has no Photo_2, so it opens on the next filled slot, Photo_4, of width 6.
        open(1);
        assertEquals(6, photoWidth());
        // Oak has nothing after Photo_4, so up hides the image and shows the info text.
        click(R.id.fab_up);
        assertEquals(View.GONE, activity.findViewById(R.id.touchImageView).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.scrollView).getVisibility());
        assertEquals("Genus Quercus\nOrder Fagales\nFamily Fagaceae\nSize 40 m\n\nDescription Broad crown\nIdentification Lobed leaves\n",
                text(R.id.description));
        // Up from the info wraps round to the first filled slot, Photo_1, of width 2.
        click(R.id.fab_up);
        assertEquals(2, photoWidth());

        // Pine has no photos and no info fields, so moving to it shows info with only the genus
        // line.
        click(R.id.fab_next);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.scrollView).getVisibility());
        assertEquals("Genus Pinus\n", text(R.id.description));
    }

    @Test
    public void soundPlaysTheEntrysMp3AndStopsOnPressMoveOrLeave() {
        // Gives the data URL a 60000 ms duration with no preparation delay, so the shadow player
        // can prepare and start it.
        String url = "data:audio/mp3;base64," + Base64.encodeToString(MP3, Base64.DEFAULT);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60000, 0));
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Collects each new player's shadow in creation order, so later steps can check players 0,
        // 1 and 2.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        open(0);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fab_sound).getVisibility());

        // The first press is expected to play the data URL and swap the button to the stop icon.
        click(R.id.fab_sound);
        assertEquals(DataSource.toDataSource(url), players.get(0).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        assertEquals(R.drawable.stop, soundIcon());
        // A second press ends the player and puts back the play icon.
        click(R.id.fab_sound);
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
        assertEquals(R.drawable.play_arrow, soundIcon());

        // A third press starts player 1; moving to Oak, which has no sound, must end it, reset the
        // icon and hide the button.
        click(R.id.fab_sound);
        click(R.id.fab_next);
        assertEquals(ShadowMediaPlayer.State.END, players.get(1).getState());
        assertEquals(R.drawable.play_arrow, soundIcon());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.fab_sound).getVisibility());

        // Back on Ash, player 2 is started, and leaving for the search screen must end it too.
        click(R.id.fab_first);
        click(R.id.fab_sound);
        click(R.id.fab_search);
        assertEquals(ShadowMediaPlayer.State.END, players.get(2).getState());
    }

    @Test
    public void searchButtonReturnsToTheSearchScreenAsItWas() {
        // Closes the setUp handle so the app opens the file itself; this test reaches the entry
        // through its own search steps, not open().
        db.close();
        activity = TestData.start();
        ((Spinner) activity.findViewById(R.id.categorySpinner)).setSelection(1);
        TestData.idle();
        ((TextView) activity.findViewById(R.id.searchText)).setText("a");
        TestData.idle();
        ((ListView) activity.findViewById(R.id.listview)).performItemClick(null, 1, 0);
        TestData.idle();
        assertEquals("Oak", text(R.id.textview_first));

        // The search screen should come back with the topic, category, text and two filtered
        // entries it had.
        click(R.id.fab_search);

        assertTrue(TestData.screen(activity) instanceof SearchFragment);
        assertEquals("Trees", ((Spinner) activity.findViewById(R.id.topicSpinner)).getSelectedItem());
        assertEquals("Broadleaf", ((Spinner) activity.findViewById(R.id.categorySpinner)).getSelectedItem().toString());
        assertEquals("a", text(R.id.searchText));
        assertEquals(2, ((ListView) activity.findViewById(R.id.listview)).getCount());
    }

    @Test
    public void nextPhotoSkipsEmptySlotsWrapsToTheInfoAndTurnsBirdsPhotoThree() throws Exception {
        // A fresh Common reading the setUp handle directly; id 9 has no row, so the result is
        // null.
        Common common = new Common();
        assertNull(common.getNextPhoto(db, 9, 2));
        // From Oak's slot 2 the next filled slot is 4, skipping the empty slot 3.
        assertEquals(4, ((PhotoEntry) common.getNextPhoto(db, 2, 2)).no());
        // Past slot 5 there is no later photo, so Oak's info comes back as HTML starting with the
        // bold genus line.
        assertEquals("<b>Genus </b>Quercus<br>", ((String) common.getNextPhoto(db, 2, 5)).substring(0, 24));
        // Pine has no photos, so even from slot 1 the result is its info string.
        assertEquals(0, ((String) common.getNextPhoto(db, 3, 1)).indexOf("<b>Genus </b>Pinus"));

        // A 6x5 Photo_3 for Pine comes back 6 wide under the Trees topic.
        db.execSQL("UPDATE data SET Photo_3 = ? WHERE id = 3", new Object[]{TestData.png(6, 5)});
        assertEquals(6, ((PhotoEntry) common.getNextPhoto(db, 3, 3)).bitmap().getWidth());
        // With the topic set to Birds of Europe, the same photo comes back 5x6, with width and
        // height swapped.
        common.currentTopic = "Birds of Europe";
        Bitmap turned = ((PhotoEntry) common.getNextPhoto(db, 3, 3)).bitmap();
        assertEquals(5, turned.getWidth());
        assertEquals(6, turned.getHeight());
    }

    @Test
    public void soundIsTheBase64OfTheBlobOrNullWithoutOne() {
        Common common = new Common();
        // Ash's blob comes back Base64-encoded, while Oak's empty slot and the missing id 9 give
        // null; the one-argument overload on this fresh Common gives an empty string.
        assertEquals(Base64.encodeToString(MP3, Base64.DEFAULT), common.getSound(db, 1));
        assertNull(common.getSound(db, 2));
        assertNull(common.getSound(db, 9));
        assertEquals("", common.getSound(1));
    }

    /**
     * Closes the setUp handle if it is still open, starts a fresh app, taps the given list
     * position and expects the entry screen.
     */
    private void open(int position) {
        if (db.isOpen()) {
            db.close();
        }
        activity = TestData.start();
        ((ListView) activity.findViewById(R.id.listview)).performItemClick(null, position, 0);
        TestData.idle();
        assertTrue(TestData.screen(activity) instanceof DataFragment);
    }

    /**
     * The back pair (first, previous) and the forward pair (next, last) are each expected to be
     * enabled or disabled together.
     */
    private void assertShows(String name, boolean backEnabled, boolean forwardEnabled) {
        assertEquals(name, text(R.id.textview_first));
        assertEquals(backEnabled, activity.findViewById(R.id.fab_first).isEnabled());
        assertEquals(backEnabled, activity.findViewById(R.id.fab_previous).isEnabled());
        assertEquals(forwardEnabled, activity.findViewById(R.id.fab_next).isEnabled());
        assertEquals(forwardEnabled, activity.findViewById(R.id.fab_last).isEnabled());
    }

    /**
     * Checks that the photo view is visible and the info view gone, then returns the bitmap width
     * that identifies the slot.
     */
    private int photoWidth() {
        ImageView image = activity.findViewById(R.id.touchImageView);
        assertEquals(View.VISIBLE, image.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.scrollView).getVisibility());
        return ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth();
    }

    /**
     * Returns the drawable resource id the sound button's image was made from, so the play and
     * stop icons can be compared.
     */
    private int soundIcon() {
        return shadowOf(((ImageView) activity.findViewById(R.id.fab_sound)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Drains what the click posted, so the assertions see the settled screen.
     */
    private void click(int id) {
        activity.findViewById(id).performClick();
        TestData.idle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
