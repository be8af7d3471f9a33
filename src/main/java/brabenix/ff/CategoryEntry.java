/*
 * Immutable pair of a category name and an optional photo, which may be null; toString returns the
 * name alone.
 */
package brabenix.ff;

import android.graphics.Bitmap;

//category list
public class CategoryEntry {
    private final String _name;
    private final Bitmap _photo;

    public CategoryEntry(String name, Bitmap photo) {
        _name = name;
        _photo = photo;
    }

    public Bitmap photo() {
        return _photo;
    }

    public String name() {
        return _name;
    }

    @Override
    public String toString() {
        return _name;
    }
}
