package brabenix.ff;

import android.graphics.Bitmap;

/**
 * Holds a number and a bitmap; neither field can be reassigned.
 */
public class PhotoEntry
{
    private final int _no;
    private final Bitmap _bitmap;

    public PhotoEntry(int no, Bitmap bitmap)
    {
        _no = no;
        _bitmap = bitmap;
    }

    public int no()
    {
        return _no;
    }

    public Bitmap bitmap()
    {
        return _bitmap;
    }

}
