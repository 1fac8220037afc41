/*
 * Signals reaction-related errors as a SearchException subtype, so callers catching
 * SearchException also catch it, with its constructors passing message and cause upward.
 */
package beldetia.reaction;

import beldetia.sss.search.SearchException;

/**
 * Reactor related error.
 */
public class RxnException extends SearchException {

	private static final long serialVersionUID = 3156388646087913621L;

	public RxnException() {
		super();
	}

	public RxnException(String s) {
		super(s);
	}

	public RxnException(String message, Throwable cause) {
		super(message, cause);
	}

	public RxnException(Throwable cause) {
		super(cause);
	}

}
