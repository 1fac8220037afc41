package beldetia.reaction;

import com.beldetia.common.annotations.PublicAPI;

/**
 * This exception is thrown when some error occures during the 
 * reaction based methods.
 */

@PublicAPI
public class ReactionException extends Exception {
    private static final long serialVersionUID = 1L;
    

    /**
     * Creates a new instance of <code>ReactionException</code> without detail message.
     */
    public ReactionException() {
    }

    /**
     * Constructs an instance of <code>ReactionException</code> with the
     * specified detail message.
     * 
     * @param msg the detail message.
     */
    public ReactionException(String msg) {
        super(msg);
    }
    
    /**
     * Constructs an instance of <code>ReactionException</code> with the
     * specified detail throwable.
     * 
     * @param e the detail throwable.
     */
    public ReactionException(Throwable e) {
        super(e);
    }
    
    /**
     * Constructs an instance of <code>ReactionException</code> with the
     * specified detail message and throwable.
     * 
     * @param msg the detail message.
     * @param e the detail throwable.
     */
    public ReactionException(String msg, Throwable e){
        super(msg, e);
    }
    
    /**
     * {@inheritDoc }
     * 
     * @return the fully-concatenated description of the exception
     */
    @Override
    public String getMessage() {
        // Without a cause, only the own message is returned.
        String message = super.getMessage();
        Throwable cause = getCause();
        // Each cause adds its message, or its class name when it has none. The walk stops after a
        // nested ReactionException, because its own getMessage already listed the rest of its
        // chain and going on would print those causes twice.
        while (cause != null) {
            String cM = cause.getMessage();
            message += "\nCaused by:\n" + ((cM == null) ? cause.getClass().getName() : cM);
            cause = cause instanceof ReactionException ? null : cause.getCause(); // its message holds its causes
        }
        return message;
    }
}
