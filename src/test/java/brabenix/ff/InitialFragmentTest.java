/*
 * Checks what the start screen does before any search: it picks a topic from the Nature_*.sqlite
 * files in the data folder, asks for the data version when there are none, and copies databases
 * bundled as assets. Each test prepares the folder or the assets, starts a fresh app and inspects
 * Common, the saved topic or the start-screen text. The copy test queues background tasks so it
 * can run them and a single main-thread message by hand, catching the progress text before the
 * screen settles.
 */
package brabenix.ff;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class InitialFragmentTest {
    @Test
    public void opensTheSavedTopicOrElseTheFirstOne() throws Exception {
        // The saved topic Fungi has no database, so the app is expected to fall back to the first
        // topic by name, Trees, and save it.
        TestData.database(TestData.folder(), "Wild Birds", "Robin|Erithacus").close();
        TestData.database(TestData.folder(), "Trees", "Oak|Quercus", "Ash|Fraxinus").close();
        new AppPreferences().setAppPreference("topic", "Fungi");

        TestData.start();
        // Topics are listed by name, with the file names' underscores turned back into spaces.
        assertEquals(Arrays.asList("Trees", "Wild Birds"), MainActivity.common.topics);
        assertEquals("Trees", MainActivity.common.currentTopic);
        assertEquals("Trees", MainActivity.appPrefs.getAppPreference("topic"));

        // A saved topic that exists is opened, and its entries are listed.
        new AppPreferences().setAppPreference("topic", "Wild Birds");
        MainActivity activity = TestData.start();
        assertTrue(TestData.screen(activity) instanceof SearchFragment);
        assertEquals("Wild Birds", MainActivity.common.currentTopic);
        assertEquals("Robin", ((ListView) activity.findViewById(R.id.listview)).getItemAtPosition(0).toString());
    }

    @Test
    public void withNoDatabasesAsksForTheDataVersion() {
        // With an empty data folder the start screen asks for the data version.
        MainActivity activity = TestData.start();

        assertShows(activity, activity.getString(R.string.need_data));
    }

    @Test
    public void dataVersionCopiesTheMissingDatabasesOnTheFirstStart() throws Exception {
        // Trees and Wild Birds are bundled, but a three-byte Trees file already exists, so only
        // Wild Birds should be copied.
        File bundled = bundle("Trees", "Wild Birds");
        Files.write(new File(TestData.folder(), "Nature_Trees.sqlite").toPath(), new byte[]{1, 2, 3});
        List<Runnable> background = new ArrayList<>();
        // Queues background work instead of running it, so the test decides when copying happens.
        ShadowPausedAsyncTask.overrideExecutor(background::add);

        MainActivity activity = TestData.start();
        // Running the queued task and then one main-thread message shows the caching text for Wild
        // Birds before the screen idles.
        background.forEach(Runnable::run);
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertEquals("Caching the Wild_Birds database", ((TextView) activity.findViewById(R.id.initial_text)).getText().toString());
        TestData.idle();

        // Once idle, the screen asks for a restart with a full bar, the copy matches the bundled
        // file byte for byte, and the existing Trees file is unchanged.
        assertShows(activity, activity.getString(R.string.restart));
        assertEquals(100, ((ProgressBar) activity.findViewById(R.id.progressBar)).getProgress());
        assertArrayEquals(Files.readAllBytes(new File(bundled, "Nature_Wild_Birds.sqlite").toPath()),
                Files.readAllBytes(new File(TestData.folder(), "Nature_Wild_Birds.sqlite").toPath()));
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(new File(TestData.folder(), "Nature_Trees.sqlite").toPath()));
    }

    @Test
    public void dataVersionOnceAllIsCopiedAsksForTheVersionWithoutData() throws Exception {
        // Every bundled database is already present, so the screen asks for the version without
        // data.
        bundle("Trees");
        TestData.database(TestData.folder(), "Trees", "Oak|Quercus").close();

        MainActivity activity = TestData.start();

        assertShows(activity, activity.getString(R.string.need_no_data));
    }

    private static void assertShows(MainActivity activity, String text) {
        // Each outcome is expected to stay on the start screen with the finish button visible.
        assertTrue(TestData.screen(activity) instanceof InitialFragment);
        assertEquals(text, ((TextView) activity.findViewById(R.id.initial_text)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.finish_button).getVisibility());
    }

    /**
     * Stands in for the data version: a package holding sample databases as assets, added to the
     * app's assets. Returns the folder of the databases it bundled.
     */
    private static File bundle(String... topics) throws Exception {
        // The databases are built in a temp folder, not the app's data folder, so the app sees
        // them as missing.
        File folder = Files.createTempDirectory("assets").toFile();
        File apk = new File(folder, "data.apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            for (String topic : topics) {
                // Each topic holds a single Oak entry; the handle is closed before the file is
                // read.
                SQLiteDatabase db = TestData.database(folder, topic, "Oak|Quercus");
                db.close();
                File database = new File(db.getPath());
                // The assets/ prefix makes the zip entry appear as an asset once the package is
                // added.
                zip.putNextEntry(new ZipEntry("assets/" + database.getName()));
                zip.write(Files.readAllBytes(database.toPath()));
                zip.closeEntry();
            }
        }
        AssetManager assets = BaseApplication.getAppContext().getAssets();
        // addAssetPath is not public API, so it is called through reflection.
        AssetManager.class.getMethod("addAssetPath", String.class).invoke(assets, apk.getPath());
        return folder;
    }
}
