// Stands in for the maker's toolkit class beldetia.formats.MolFormatException, written from its callers:
// a checked error for input that is not in a format MolImporter reads.
package beldetia.formats;

import java.io.IOException;

public class MolFormatException extends IOException {
    private static final long serialVersionUID = 1L;

    public MolFormatException() {
    }

    MolFormatException(String message) {
        super(message);
    }

    MolFormatException(String message, Throwable cause) {
        super(message, cause);
    }
}
