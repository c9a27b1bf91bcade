/*
 * Sends a fixed byte array as the request body and sets Content-Type to form-urlencoded only when
 * the method has none.
 */
package com.zaltelio.http.entity;

import com.zaltelio.http.method.HttpMethod;

import java.io.IOException;
import java.io.OutputStream;

public class ByteArrayEntity extends Entity {

    private final byte[] data;

    public ByteArrayEntity(byte[] data) {
        this.data = data;
    }

    @Override
    public void init(HttpMethod method) {
        if (!method.containsHeader("Content-Type"))
            method.addHeader("Content-Type", "application/x-www-form-urlencoded");
    }

    @Override
    public void writeData(OutputStream os) throws IOException {
        // Stores the array size as the length; getLength below reads the array directly, so both
        // always agree.
        setLength(data.length);
        os.write(data);
    }

    @Override
    public long getLength() {
        return getData().length;
    }

    @Override
    public byte[] getData() {
        return data;
    }
}
