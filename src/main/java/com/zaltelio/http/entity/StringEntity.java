/*
 * Sends key-value pairs as a form-urlencoded body, building the text anew from the current pairs
 * on each getLength, writeData or getData call.
 */
package com.zaltelio.http.entity;

import com.zaltelio.http.Data;
import com.zaltelio.http.method.HttpMethod;
import com.zaltelio.stream.Collectors;
import com.zaltelio.stream.Stream;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;

public class StringEntity extends Entity {

    private final Data<String, String> data = new Data<>();

    /**
     * When off, values go out as given; keys are still URL-encoded either way.
     */
    public void setEncode(boolean encode) {
        this.data.setEncode(encode);
    }

    public void put(String key, String value) {
        data.put(key, value);
    }

    public String get(String key) {
        return this.data.get(key);
    }

    public void remove(String key) {
        this.data.remove(key);
    }

    @Override
    public long getLength() {
        return getData().length;
    }

    @Override
    public void init(HttpMethod method) {
        if (!method.containsHeader("Content-Type"))
            method.addHeader("Content-Type", "application/x-www-form-urlencoded");
    }

    @Override
    public void writeData(OutputStream os) throws IOException {
        byte[] bytes = getData();
        // Stores the length of the bytes actually written.
        setLength(bytes.length);
        os.write(bytes);
    }

    @Override
    public byte[] getData() {
        // Needs the method to be set; a missing method or a bad charset falls through to the empty
        // array below.
        final String charset = getMethod().getCharset();
        final boolean encode = this.data.isEncode();
        try {
            final String body = Stream.of(this.data).map(entry -> {
                try {
                    String key = entry.getKey();
                    String value = entry.getValue();
                    // With key "a b", value "x&y", UTF-8 and encoding on, this gives "a+b=x%26y".
                    return URLEncoder.encode(key, charset) + "=" + (encode ? URLEncoder.encode(value, charset) : value);
                } catch (Throwable ignored) {
                    return null;
                }
            }).distinct().collect(Collectors.joining("&"));
            return body.getBytes(charset);
        } catch (Throwable ignored) {
            return super.getData();
        }
    }
}
