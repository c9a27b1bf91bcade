/*
 * Base type for request bodies: a subclass sets its Content-Type in init, reports its size through
 * getLength and streams itself in writeData, reading charset and buffer size from the HttpMethod
 * stored by setMethod.
 */
package com.zaltelio.http.entity;

import com.zaltelio.http.method.HttpMethod;

import java.io.IOException;
import java.io.OutputStream;

public abstract class Entity {

    /**
     * Content-Length
     */
    private long length = 0;

    private HttpMethod method;

    public long getLength() {
        return length;
    }

    public void setLength(long length) {
        this.length = length;
    }

    public HttpMethod getMethod() {
        return method;
    }

    public void setMethod(HttpMethod method) {
        this.method = method;
    }

    /**
     * 只比较对象的内存地址
     *
     * @param target 数据载体
     * @return true=内存地址相同，false=内存地址不同
     */
    @Override
    public boolean equals(Object target) {
        return target == this;
    }

    /**
     * Empty-body fallback, which StringEntity returns when building its body fails.
     */
    public byte[] getData() {
        return new byte[0];
    }

    public abstract void init(HttpMethod method);

    public abstract void writeData(OutputStream os) throws IOException;
}
