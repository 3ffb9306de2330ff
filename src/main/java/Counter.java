/**
 * Holds the account counter. The canvas stores the value with a fixed offset (setCounter and
 * getCounter add and take away 12321).
 */
final class Counter {
    private int value;

    Counter(int value) {
        this.value = value;
    }

    final void set(int value) {
        this.value = value;
    }

    final int get() {
        return this.value;
    }
}
