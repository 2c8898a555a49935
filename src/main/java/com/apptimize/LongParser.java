/*
 * Parses decimal text with Long.valueOf, which throws NumberFormatException on bad input.
 */
package com.apptimize;

final class LongParser implements Parser<Long> {
    @Override
    public Long parse(String value) {
        return Long.valueOf(value);
    }
}
