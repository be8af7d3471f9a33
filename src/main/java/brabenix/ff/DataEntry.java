package brabenix.ff;

//data list
public class DataEntry {
    private final int _id;
    private final String _name;
    private final String _genus;

    public DataEntry(int id, String name, String genus) {
        _id = id;
        _name = name;
        _genus = genus;
    }

    public int id() {
        return _id;
    }

    public String name() {
        return _name;
    }

    public String genus() {
        return _genus;
    }

    /**
     * Returns the key the search screen sorts and filters by, so list adapters display it.
     */
    @Override
    public String toString() {
        return MainActivity.useScientific ? _genus : _name;
    }
}
