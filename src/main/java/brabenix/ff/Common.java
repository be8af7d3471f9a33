/*
 * Holds the browsing state (topic list, current topic, record index, category, search text, loaded
 * entries) together with one read-only SQLite database per topic, and reads categories, entries,
 * info pages, photos and sounds from it. openDb needs dataBasesPath and currentTopic set first.
 * The query wrappers then use currentDatabase and return an empty list, null or "" when it is not
 * open, while the overloads taking a database query it directly. Each cursor is closed through
 * closeQuietly on every return path.
 */
package brabenix.ff;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.text.Html;
import android.text.Spanned;
import android.util.Base64;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.List;

public class Common {
    public List<String> topics = new ArrayList<>();
    public String currentTopic = "";
    public int currentRecordNo = 0;
    public String currentCategory = "";
    public String searchText = "";
    public List<DataEntry> dataEntries;
    public String dataBasesPath;
    public SQLiteDatabase currentDatabase;

    public Spanned getSpanText(String str) {
        return Html.fromHtml(str, Html.FROM_HTML_MODE_LEGACY);
    }

    //open db
    public void openDb() {

        // Any database already open is closed first, so switching topic does not leave the
        // previous file open.
        closeDb();

        String fullPathDb = dataBasesPath + "Nature_" + currentTopic + ".sqlite";
        // Spaces in the whole path are replaced, e.g. topic "Wild Birds" with dataBasesPath "/db/"
        // opens "/db/Nature_Wild_Birds.sqlite"; a space in dataBasesPath itself is replaced too.
        fullPathDb = fullPathDb.replace(" ", "_");

        //open db
        try {
            // A failed open is swallowed, leaving currentDatabase closed or null, so the wrapper
            // methods then return empty results instead of throwing.
            currentDatabase = SQLiteDatabase.openDatabase(fullPathDb, null, SQLiteDatabase.OPEN_READONLY);
        } catch (Exception ex) {
        }
    }

    //close db
    public void closeDb() {
        if (currentDatabase != null && currentDatabase.isOpen()) {
            currentDatabase.close();
        }
    }

    //get categories
    public List<CategoryEntry> getCategories(String topic) {
        // Without an open database the list is empty, not even holding the "All" entry.
        if (currentDatabase == null || !currentDatabase.isOpen()) {
            return new ArrayList<>();
        }

        return getCategories(currentDatabase, topic);
    }

    public List<CategoryEntry> getCategories(SQLiteDatabase db, String topic) {
        List<CategoryEntry> CategoryEntries = new ArrayList<>();

        //first record
        CategoryEntry categoryEntry = new CategoryEntry("All " + topic, null);
        // The synthetic "All <topic>" entry with no photo always sits at index 0, ahead of the
        // rows sorted by name.
        CategoryEntries.add(categoryEntry);

        //run query
        String[] tableColumns = new String[]{
                "name",
                "photo"
        };

        String whereClause = null;
        String[] whereArgs = null;
        String groupBy = null;
        String having = null;
        String order = "name";


        Cursor cursor = db.query("category", tableColumns, whereClause,
                whereArgs, groupBy, having, order);

        while (cursor.moveToNext()) {
            int nameIndex = cursor.getColumnIndex("name");
            int photoIndex = cursor.getColumnIndex("photo");

            // A row is kept whenever the name column resolves; a null photo blob gives a null
            // photo rather than skipping the row.
            if (nameIndex >= 0) {
                String name = cursor.getString(nameIndex);

                Bitmap photo = null;
                byte[] photoBlob = cursor.getBlob(photoIndex);
                if (photoBlob != null) {
                    // decodeByteArray returns null for bytes it cannot decode, so photo may still
                    // be null here.
                    photo = BitmapFactory.decodeByteArray(photoBlob, 0, photoBlob.length);
                }

                categoryEntry = new CategoryEntry(name, photo);
                CategoryEntries.add(categoryEntry);
            }

        }
        closeQuietly(cursor);
        return CategoryEntries;
    }

    //get data entries
    public List<DataEntry> getDataEntries(String category) {
        if (currentDatabase == null || !currentDatabase.isOpen()) {
            return new ArrayList<>();
        }

        return getDataEntries(currentDatabase, category);
    }

    /**
     * Lists every row of data, sorted by name; used when no category filter is given.
     */
    public List<DataEntry> getDataEntries(SQLiteDatabase db) {
        List<DataEntry> DataEntries = new ArrayList<>();

        //run query
        String[] tableColumns = new String[]{
                "id",
                "name",
                "genus"
        };

        String whereClause = null;
        String[] whereArgs = null;
        String groupBy = null;
        String having = null;
        String order = "name";

        Cursor cursor = db.query("data", tableColumns, whereClause,
                whereArgs, groupBy, having, order);

        while (cursor.moveToNext()) {
            int idIndex = cursor.getColumnIndex("id");
            int nameIndex = cursor.getColumnIndex("name");
            int genusIndex = cursor.getColumnIndex("genus");

            if (idIndex >= 0 && nameIndex >= 0 && genusIndex >= 0) {
                int id = cursor.getInt(idIndex);
                String name = cursor.getString(nameIndex);
                String genus = cursor.getString(genusIndex);

                DataEntry dataEntry = new DataEntry(id, name, genus);
                DataEntries.add(dataEntry);
            }
        }
        closeQuietly(cursor);
        return DataEntries;
    }

    public List<DataEntry> getDataEntries(SQLiteDatabase db, String category) {
        // A null or empty category means no filter and falls through to the full list.
        if (category == null || category.isEmpty()) {
            return getDataEntries(db);
        }

        List<DataEntry> DataEntries = new ArrayList<>();

        //get category id
        int category_id = getCategoryId(db, category);

        //run query
        String sql = String.format("" +
                        "SELECT * FROM data INNER JOIN links " +
                        "ON links.id = data.id " +
                        "WHERE links.category_id = %s " +
                        "ORDER BY name",
                category_id
        );

        // The join keeps only data rows linked to the category id; if the name matched no category
        // the id is 0, and the result holds whatever links carry category_id 0.
        Cursor cursor = db.rawQuery(sql, null);

        while (cursor.moveToNext()) {

            // With SELECT * both tables can supply an id column; the ON clause makes them equal,
            // so whichever one getColumnIndex finds gives the same value.
            int idIndex = cursor.getColumnIndex("id");
            int nameIndex = cursor.getColumnIndex("name");
            int genusIndex = cursor.getColumnIndex("genus");

            if (idIndex >= 0 && nameIndex >= 0 && genusIndex >= 0) {
                int id = cursor.getInt(idIndex);
                String name = cursor.getString(nameIndex);
                String genus = cursor.getString(genusIndex);

                DataEntry dataEntry = new DataEntry(id, name, genus);
                DataEntries.add(dataEntry);
            }
        }
        closeQuietly(cursor);
        return DataEntries;
    }

    /**
     * Looks up the category_id for a category name; with several matching rows the last one read
     * wins, and with none it returns 0.
     */
    private int getCategoryId(SQLiteDatabase db, String category) {
        int category_id = 0;

        //run query
        String[] tableColumns = new String[]{"category_id"};

        String whereClause = "name=?";
        String[] whereArgs = new String[]{category};
        String groupBy = null;
        String having = null;
        String order = null;

        Cursor cursor = db.query("category", tableColumns, whereClause,
                whereArgs, groupBy, having, order);

        while (cursor.moveToNext()) {
            category_id = cursor.getInt(0);
        }
        closeQuietly(cursor);
        return category_id;
    }

    //get next photo
    public Object getNextPhoto(int id, int reqdNo) {
        if (currentDatabase == null || !currentDatabase.isOpen()) {
            return null;
        }

        return getNextPhoto(currentDatabase, id, reqdNo);
    }

    /**
     * Returns either the information page as an HTML String (slot 0) or a PhotoEntry for the first
     * non-null Photo_1 to Photo_5 blob, searching upward from reqdNo and wrapping. Since slot 0
     * returns text whenever the row exists, null comes back only for an id with no row.
     */
    public Object getNextPhoto(SQLiteDatabase db, int id, int reqdNo) {

        String[] tableColumns;
        Cursor cursor = null;

        //try up to 7 slots starting at reqdNo; slot 0 is the information page
        for (int i = 0; i < 7; i++) {
            // Seven tries over six slots visit every slot and then the start again, e.g. reqdNo 2
            // gives slots 2, 3, 4, 5, 0, 1, 2; with reqdNo 4, an empty Photo_4 and Photo_5 lead to
            // slot 0.
            int no = (i + reqdNo) % 6;

            if (no == 0) {
                tableColumns = new String[]{
                        "genus",
                        "order_name",
                        "family_name",
                        "size",
                        "description",
                        "identification",
                        "voice"
                };
            } else {
                tableColumns = new String[]{
                        "Photo_" + no
                };
            }

            String whereClause = "id=" + id;
            String[] whereArgs = null;
            String groupBy = null;
            String having = null;
            String order = null;

            // The cursor of an empty slot tried before is closed first.
            closeQuietly(cursor);
            cursor = db.query("data", tableColumns, whereClause,
                    whereArgs, groupBy, having, order);

            // moveToFirst is false only when no row has this id, and the loop then moves on to the
            // next slot.
            if (cursor.moveToFirst()) {

                if (no == 0) {
                    String genus = cursor.getString(0);
                    String order_name = cursor.getString(1);
                    String family_name = cursor.getString(2);
                    String size = cursor.getString(3);
                    String description = cursor.getString(4);
                    String identification = cursor.getString(5);
                    String voice = cursor.getString(6);

                    // Each non-empty field adds a bold label line; with every field empty the
                    // result is "", still returned as the page.
                    String text = "";

                    if (genus != null && !genus.isEmpty()) {
                        text += "<b>Genus </b>" + genus + "<br>";
                    }

                    if (order_name != null && !order_name.isEmpty()) {
                        text += "<b>Order </b>" + order_name + "<br>";
                    }

                    if (family_name != null && !family_name.isEmpty()) {
                        text += "<b>Family </b>" + family_name + "<br>";
                    }

                    if (size != null && !size.isEmpty()) {
                        text += "<b>Size </b>" + size + "<br>";
                    }

                    if (description != null && !description.isEmpty()) {
                        text += "<br><b>Description </b>" + description + "<br>";
                    }

                    if (identification != null && !identification.isEmpty()) {
                        text += "<b>Identification </b>" + identification + "<br>";
                    }

                    if (voice != null && !voice.isEmpty()) {
                        text += "<b>Voice </b>" + voice + "<br>";
                    }

                    closeQuietly(cursor);
                    return text;

                } else {
                    byte[] image = cursor.getBlob(0);

                    // A null blob means an empty photo slot, so the loop continues with the next
                    // one.
                    if (image != null) {
                        // The cursor is closed before decoding because this branch always returns.
                        closeQuietly(cursor);
                        Bitmap bitmap = BitmapFactory.decodeByteArray(image, 0, image.length);

                        //rotate landscape photo to portrait
                        if (currentTopic.toLowerCase().startsWith("birds") && no == 3 && bitmap.getWidth() > bitmap.getHeight()) {
                            Matrix matrix = new Matrix();
                            matrix.postRotate(90);
                            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                        }

                        return new PhotoEntry(no, bitmap);
                    }
                }
            }
        }

        // Reached only after all seven tries found nothing, i.e. no row has this id.
        closeQuietly(cursor);
        return null;
    }

    /**
     * Returns "" with no open database, but null when the row or its mp3_file blob is missing.
     */
    public String getSound(int id) {
        if (currentDatabase == null || !currentDatabase.isOpen()) {
            return "";
        }

        return getSound(currentDatabase, id);
    }

    public String getSound(SQLiteDatabase db, int id) {
        String[] tableColumns = new String[]{
                "mp3_file"
        };
        String whereClause = "id=" + id;
        String[] whereArgs = null;
        String groupBy = null;
        String having = null;
        String order = null;

        Cursor cursor = db.query("data", tableColumns, whereClause,
                whereArgs, groupBy, having, order);

        if (cursor.moveToFirst()) {
            byte[] audio = cursor.getBlob(0);

            if (audio != null) {
                closeQuietly(cursor);
                return Base64.encodeToString(audio, Base64.DEFAULT);
            }
        }

        closeQuietly(cursor);
        return null;
    }

    /**
     * Cursor is Closeable, so this serves every query; a RuntimeException from close is passed on
     * while any checked exception is dropped.
     */
    private static void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (RuntimeException rethrown) {
            throw rethrown;
        } catch (Exception ignored) {
        }
    }
}
