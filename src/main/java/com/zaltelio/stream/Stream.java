/*
 * Wraps a JDK stream behind a private constructor. of starts from a map's entry set, map and
 * distinct wrap each new JDK stage, and collect ends the pipeline. Each wrapper is single-use,
 * like the JDK stream under it.
 */
package com.zaltelio.stream;

import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collector;

/**
 * A thin stream over java.util.stream.Stream.
 */
public class Stream<T> {

    private final java.util.stream.Stream<T> stream;

    private Stream(java.util.stream.Stream<T> stream) {
        this.stream = stream;
    }

    public static <K, V> Stream<Map.Entry<K, V>> of(Map<K, V> map) {
        return new Stream<>(map.entrySet().stream());
    }

    public <R> Stream<R> map(Function<? super T, ? extends R> mapper) {
        return new Stream<>(stream.map(mapper));
    }

    public Stream<T> distinct() {
        return new Stream<>(stream.distinct());
    }

    public <R> R collect(Collector<? super T, ?, R> collector) {
        return stream.collect(collector);
    }
}
