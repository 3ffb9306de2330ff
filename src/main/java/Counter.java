/**
 * Holds the account counter. The canvas stores the value with a fixed offset (setCounter and
 * getCounter add and take away 12321).
 */
final class Counter {
    private int value;

    // A new counter holds the given account id, kept with the same offset as the values set.
    Counter(int value) {
        this.value = value + 12321;
    }

    /**
     * set and get keep the value exactly as given; only the constructor adds 12321.
     */
    final void set(int value) {
        this.value = value;
    }

    final int get() {
        return this.value;
    }
}
