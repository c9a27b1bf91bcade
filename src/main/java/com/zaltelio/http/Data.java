package com.zaltelio.http;

import java.util.LinkedHashMap;

/**
 * Form fields in the order they were put. The encode flag tells whether values are URL-encoded.
 */
public class Data<K, V> extends LinkedHashMap<K, V> {

    private boolean encode = true;

    public boolean isEncode() {
        return encode;
    }

    public void setEncode(boolean encode) {
        this.encode = encode;
    }
}
