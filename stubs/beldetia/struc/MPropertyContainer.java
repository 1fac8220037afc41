// Stands in for the maker's toolkit type of Molecule.properties(), written from its callers
// (its real name is not known; only getKeys() and MPropHandler.convertToString use it).
package beldetia.struc;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

public class MPropertyContainer implements Serializable {
    private static final long serialVersionUID = 1L;

    final Map<String, Object> map = new LinkedHashMap<String, Object>();

    /** All property keys in insertion order. */
    public String[] getKeys() {
        return map.keySet().toArray(new String[0]);
    }

    /** The value of the property, or null (read by MPropHandler.convertToString). */
    public Object get(String key) {
        return map.get(key);
    }
}
