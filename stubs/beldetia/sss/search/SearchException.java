// Stands in for the maker's toolkit class beldetia.sss.search.SearchException, written from its callers
// (a plain checked exception).
package beldetia.sss.search;

public class SearchException extends Exception {

    private static final long serialVersionUID = 1L;

    public SearchException() {
        super();
    }

    public SearchException(String s) {
        super(s);
    }

    public SearchException(String s, Throwable cause) {
        super(s, cause);
    }

    public SearchException(Throwable cause) {
        super(cause);
    }
}
