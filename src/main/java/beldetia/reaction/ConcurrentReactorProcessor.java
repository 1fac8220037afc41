package beldetia.reaction;

public class ConcurrentReactorProcessor {
    public static void main(String[] args) throws Exception {
        throw new UnsupportedOperationException("react command: issue \"react command\"");
    }
}
