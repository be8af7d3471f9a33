/*
 * Helpers shared by the Robolectric tests. They build sample databases in the app's external files
 * folder, reset MainActivity's static state before starting it, and drain the main looper.
 */
package brabenix.ff;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;

import org.robolectric.Robolectric;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Sample Nature_<Topic>.sqlite databases made from the app's schema, and the app started on them.
 */
final class TestData {
    private TestData() {
    }

    static File folder() {
        return BaseApplication.getAppContext().getExternalFilesDir(null);
    }

    /**
     * Creates folder/Nature_<topic>.sqlite (spaces as underscores) with entries named
     * "<name>|<genus>", ids from 1.
     */
    static SQLiteDatabase database(File folder, String topic, String... entries) throws IOException {
        folder.mkdirs();
        // The replace covers the whole name, so Wild Birds becomes Nature_Wild_Birds.sqlite.
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(folder, ("Nature_" + topic + ".sqlite").replace(" ", "_")), null);
        try (InputStream schema = TestData.class.getResourceAsStream("/schema.sql")) {
            // Strips -- comments and splits on semicolons, so the schema must have no semicolon
            // inside a statement or literal.
            for (String statement : new String(schema.readAllBytes(), StandardCharsets.UTF_8).replaceAll("--.*", "").split(";")) {
                if (!statement.isBlank()) {
                    db.execSQL(statement);
                }
            }
        }
        // Each entry is split at the pipe into name and genus; ids follow argument order, starting
        // at 1.
        for (int i = 0; i < entries.length; i++) {
            ContentValues values = new ContentValues();
            values.put("id", i + 1);
            values.put("name", entries[i].split("\\|")[0]);
            values.put("genus", entries[i].split("\\|")[1]);
            db.insert("data", null, values);
        }
        // Returned open; callers close it before the app opens the file, or keep it to query
        // directly.
        return db;
    }

    /**
     * Starts MainActivity in a fresh state, as a new process would, and runs what it posts.
     */
    static MainActivity start() {
        // Resets the statics so nothing carries over from earlier tests or starts.
        MainActivity.common = new Common();
        MainActivity.appPrefs = new AppPreferences();
        MainActivity.useScientific = false;
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Drains posted work so the first screen has settled.
        idle();
        return activity;
    }

    static byte[] png(int width, int height) {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A blank bitmap saved as PNG; the tests check only its size.
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        return png.toByteArray();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Fragment screen(MainActivity activity) {
        NavHostFragment host = (NavHostFragment) activity.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        // The host's primary navigation fragment is the screen currently shown.
        return host.getChildFragmentManager().getPrimaryNavigationFragment();
    }
}
