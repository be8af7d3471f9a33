/*
 * Checks the storage screen, reached from the options menu, which moves the Nature_*.sqlite files
 * between the app's external files folder and a second folder. Tests annotated with the SdCard
 * shadow get that second folder; without it there is only one. Tests run background tasks inline,
 * pick a radio button, press move, and then check both folders, the useExternalStorage preference
 * and Common's path and open database. A fresh start after a move checks that the choice persists.
 */
package brabenix.ff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class StorageFragmentTest {
    private MainActivity activity;

    @Test
    public void withOneFolderOnlyInternalStorageIsOffered() throws Exception {
        TestData.database(TestData.folder(), "Trees", "Oak|Quercus").close();
        activity = TestData.start();

        openStorage();

        assertTrue(((RadioButton) activity.findViewById(R.id.radioButton1)).isChecked());
        assertFalse(activity.findViewById(R.id.radioButton2).isEnabled());
        assertFalse(activity.findViewById(R.id.move_button).isEnabled());
    }

    @Test
    @Config(shadows = SdCard.class)
    public void movesTheDatabasesToTheSdCardAndBack() throws Exception {
        File internal = TestData.folder();
        // Index 1 is the sibling folder the SdCard shadow adds.
        File sdCard = BaseApplication.getAppContext().getExternalFilesDirs(null)[1];
        TestData.database(internal, "Trees", "Oak|Quercus", "Ash|Fraxinus").close();
        TestData.database(internal, "Wild Birds", "Robin|Erithacus").close();
        // Runs background tasks at once on the calling thread, so a move finishes within the
        // click.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        activity = TestData.start();

        openStorage();
        assertEquals(activity.getString(R.string.sd_card), ((TextView) activity.findViewById(R.id.radioButton2)).getText().toString());
        TextView text = activity.findViewById(R.id.storage_text);
        ProgressBar progressBar = activity.findViewById(R.id.progressBar);
        // The progress text names one of the two databases, and the bar ends full.
        move(R.id.radioButton2);
        assertTrue(text.getText().toString().matches("Moving the (Trees|Wild_Birds) database"));
        assertEquals(100, progressBar.getProgress());
        assertMovedTo(sdCard, internal, true);

        // A fresh start reads the topics from the card path saved by the move.
        activity = TestData.start();
        assertEquals(sdCard.getPath() + "/", MainActivity.common.dataBasesPath);
        assertEquals(Arrays.asList("Trees", "Wild Birds"), MainActivity.common.topics);

        openStorage();
        assertTrue(((RadioButton) activity.findViewById(R.id.radioButton2)).isChecked());
        move(R.id.radioButton1);
        assertMovedTo(internal, sdCard, false);

        // Choosing the folder already in use, with nothing on the card, still returns to search
        // and keeps both files.
        openStorage();
        move(R.id.radioButton1);
        assertTrue(TestData.screen(activity) instanceof SearchFragment);
        assertEquals(2, internal.list((dir, name) -> name.endsWith(".sqlite")).length);
    }

    @Test
    @Config(shadows = SdCard.class)
    public void choosingTheFolderInUseBringsTheSdCardsDatabasesThere() throws Exception {
        // Trees is internal and Wild Birds on the card; choosing internal gathers both there.
        File internal = TestData.folder();
        File sdCard = BaseApplication.getAppContext().getExternalFilesDirs(null)[1];
        TestData.database(internal, "Trees", "Oak|Quercus").close();
        TestData.database(sdCard, "Wild Birds", "Robin|Erithacus").close();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        activity = TestData.start();

        openStorage();
        move(R.id.radioButton1);

        assertMovedTo(internal, sdCard, false);
    }

    @Test
    @Config(shadows = SdCard.class)
    public void aCopyThatFailsKeepsItsSource() throws Exception {
        File internal = TestData.folder();
        File sdCard = BaseApplication.getAppContext().getExternalFilesDirs(null)[1];
        TestData.database(internal, "Trees", "Oak|Quercus").close();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        activity = TestData.start();
        openStorage();

        // Deleting the card folder makes the copy fail, and the internal file must remain.
        assertTrue(sdCard.delete());
        move(R.id.radioButton2);

        assertTrue(TestData.screen(activity) instanceof SearchFragment);
        assertTrue(new File(internal, "Nature_Trees.sqlite").exists());
    }

    @Test
    @Config(shadows = SdCard.class)
    public void quitReturnsWithoutMovingAnything() throws Exception {
        TestData.database(TestData.folder(), "Trees", "Oak|Quercus").close();
        activity = TestData.start();
        openStorage();

        ((RadioButton) activity.findViewById(R.id.radioButton2)).setChecked(true);
        activity.findViewById(R.id.quit_button).performClick();
        TestData.idle();

        assertTrue(TestData.screen(activity) instanceof SearchFragment);
        assertTrue(new File(TestData.folder(), "Nature_Trees.sqlite").exists());
        assertFalse(MainActivity.appPrefs.getAppPrefBool("useExternalStorage"));
    }

    private void openStorage() {
        shadowOf(activity).clickMenuItem(R.id.action_storage);
        TestData.idle();
        assertTrue(TestData.screen(activity) instanceof StorageFragment);
    }

    private void move(int choice) {
        ((RadioButton) activity.findViewById(choice)).setChecked(true);
        activity.findViewById(R.id.move_button).performClick();
        TestData.idle();
    }

    /**
     * Expects the search screen, both files in to and none in from, the preference, the path with
     * a trailing slash, and Trees, the first topic, reopened from the new folder.
     */
    private void assertMovedTo(File to, File from, boolean useExternalStorage) {
        assertTrue(TestData.screen(activity) instanceof SearchFragment);
        String[] moved = to.list((dir, name) -> name.endsWith(".sqlite"));
        Arrays.sort(moved);
        assertEquals(Arrays.asList("Nature_Trees.sqlite", "Nature_Wild_Birds.sqlite"), Arrays.asList(moved));
        assertEquals(0, from.list((dir, name) -> name.endsWith(".sqlite")).length);
        assertEquals(useExternalStorage, MainActivity.appPrefs.getAppPrefBool("useExternalStorage"));
        assertEquals(to.getPath() + "/", MainActivity.common.dataBasesPath);
        assertEquals(new File(to, "Nature_Trees.sqlite").getPath(), MainActivity.common.currentDatabase.getPath());
        assertTrue(MainActivity.common.currentDatabase.isOpen());
    }

    /**
     * Gives the app a second external files folder, standing in for an SD card.
     */
    @Implements(className = ShadowContextImpl.CLASS_NAME)
    public static class SdCard extends ShadowContextImpl {
        @Implementation
        @Override
        protected File[] getExternalFilesDirs(String type) {
            // Keeps the usual folder first and adds a sibling named sd-card.
            File internal = super.getExternalFilesDirs(type)[0];
            return new File[]{internal, new File(internal.getParentFile(), "sd-card")};
        }
    }
}
