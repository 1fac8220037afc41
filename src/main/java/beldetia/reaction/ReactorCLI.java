package beldetia.reaction;

/**
 * Command line interface of Reactor. Delegates to {@link ConcurrentReactorProcessor}.
 */
public class ReactorCLI {

    public static void main(final String[] args) throws Exception {
        ConcurrentReactorProcessor.main(args);
    }

}
