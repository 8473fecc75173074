package daltetec.util;

/**
 * Small helpers for checked exceptions in functional code: rethrow() lets a checked exception
 * pass through a plain Runnable unchanged, suppress() turns any failure into a default value.
 */
public final class Errors {

    public interface CheckedRunnable { void run() throws Exception; }
    public interface CheckedSupplier<T> { T get() throws Exception; }

    private Errors() {}

    public static Rethrow rethrow() { return new Rethrow(); }
    public static Suppress suppress() { return new Suppress(); }

    public static final class Rethrow {
        public Runnable wrap(CheckedRunnable r) {
            return () -> {
                try {
                    r.run();
                } catch (Exception e) {
                    throw Errors.<RuntimeException>sneaky(e);
                }
            };
        }
    }

    public static final class Suppress {
        public <T> T getWithDefault(CheckedSupplier<T> s, T defaultValue) {
            try {
                return s.get();
            } catch (Exception e) {
                return defaultValue;
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static <E extends Throwable> E sneaky(Throwable t) throws E {
        throw (E) t;
    }
}
