package scanclient.util;

/**
 * A mutable slot, so that lambdas can share and change a value.
 */
public class Holder<T> {

    private volatile T value;

    public Holder() {}

    public Holder(T value) {
        this.value = value;
    }

    public T get() { return value; }
    public void set(T value) { this.value = value; }
}
