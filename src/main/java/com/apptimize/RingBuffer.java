package com.apptimize;

import java.util.ArrayList;

/**
 * Data structure for efficiently accumulating and draining the last `capacity`
 * items added to it.
 */
public class RingBuffer<T> {

    private boolean filled = false;
    private Object[] buffer;
    private int writeIndex = 0;

    /**
     * Create an empty buffer.
     */
    public RingBuffer(int capacity) {
        buffer = new Object[capacity];
    }

    /**
     * Add an item to the back of the accumulation tape.
     *
     * @param item Item to add.
     */
    public synchronized void add(T item) {
        buffer[writeIndex] = item;
        ++writeIndex;
        if (writeIndex == buffer.length) {
            filled = true;
            writeIndex = 0;
        }
    }

    /**
     * Compute the output time series.
     *
     * @return an ordered list of the last `capacity` items added.
     */
    @SuppressWarnings("unchecked")
    public synchronized ArrayList<T> toList() {
        ArrayList<T> target = new ArrayList<T>();
        if (!filled || writeIndex == 0) {
            int end = filled ? buffer.length : writeIndex;
            for(int i=0;i!=end;i++) {
                target.add((T)buffer[i]);
            }
        } else {
            for(int i=writeIndex;i!=writeIndex-1;i++) {
                if (i == buffer.length) {
                    i = 0;
                    if (i == writeIndex - 1) break;
                }
                target.add((T) buffer[i]);
            }
            target.add((T) buffer[writeIndex - 1]);
        }

        return target;
    }

    /**
     * Clear all elements from the currently registered list.
     */
    private synchronized void reset() {
        writeIndex = 0;
        filled = false;
    }

    /**
     * Shortcut that computes the output time series and then clears the list.
     */
    public synchronized ArrayList<T> drain() {
        ArrayList<T> items = toList();
        reset();
        return items;
    }
}
