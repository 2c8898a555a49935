/*
 * Tests a fixed-capacity RingBuffer. With capacity 3, adding 1 to 5 keeps only 3, 4 and 5 in
 * insertion order, and drain returns them and leaves the buffer empty.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RingBufferTest {

    @Test
    public void keepsTheLastItemsInOrderAndDrainEmptiesIt() {
        RingBuffer<Integer> buffer = new RingBuffer<Integer>(3);
        buffer.add(1);
        buffer.add(2);
        // Below capacity, toList returns every item in insertion order.
        assertEquals(Arrays.asList(1, 2), buffer.toList());
        buffer.add(3);
        buffer.add(4);
        buffer.add(5);
        assertEquals(Arrays.asList(3, 4, 5), buffer.drain());
        assertEquals(Collections.emptyList(), buffer.toList());
    }
}
