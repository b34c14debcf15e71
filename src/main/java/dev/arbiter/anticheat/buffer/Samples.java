package dev.arbiter.anticheat.buffer;

/**
 * A rolling window of the last N values with their mean and spread. Synchronized, since it is
 * written on packet threads and read from others.
 */
public final class Samples {

    private final double[] values;
    private int next;
    private int size;

    public Samples(int capacity) {
        this.values = new double[capacity];
    }

    public synchronized void add(double value) {
        values[next] = value;
        next = (next + 1) % values.length;
        if (size < values.length) size++;
    }

    /** Mean of the window; 0 when empty. */
    public synchronized double mean() {
        if (size == 0) return 0;
        double sum = 0;
        for (int i = 0; i < size; i++) sum += values[i];
        return sum / size;
    }

    /** Population standard deviation of the window; 0 for fewer than two values. */
    public synchronized double standardDeviation() {
        if (size < 2) return 0;
        double mean = mean();
        double squares = 0;
        for (int i = 0; i < size; i++) squares += (values[i] - mean) * (values[i] - mean);
        return Math.sqrt(squares / size);
    }

    public synchronized boolean isEmpty() {
        return size == 0;
    }

    public synchronized void clear() {
        next = 0;
        size = 0;
    }
}
