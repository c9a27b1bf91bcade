/*
 * Returns the JDK's joining collector, for use with this package's Stream.collect.
 */
package com.zaltelio.stream;

import java.util.stream.Collector;

public class Collectors {

    public static Collector<CharSequence, ?, String> joining(CharSequence delimiter) {
        return java.util.stream.Collectors.joining(delimiter);
    }
}
