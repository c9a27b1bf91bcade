/*
 * Holds what an entity needs from a request: the owning Client, a charset name that starts as
 * "UTF-8" and an ordered header list. Header lookup and removal ignore case. getHeaders returns
 * the live list, so changes to it change the method.
 */
package com.zaltelio.http.method;

import com.zaltelio.http.Client;
import com.zaltelio.http.Header;

import java.util.ArrayList;
import java.util.List;

public class HttpMethod {

    private final Client client;
    private String charset = "UTF-8";
    private final List<Header> headers = new ArrayList<>();

    public HttpMethod(Client client) {
        this.client = client;
    }

    public Client getClient() {
        return client;
    }

    public String getCharset() {
        return charset;
    }

    public void setCharset(String charset) {
        this.charset = charset;
    }

    public void addHeader(String name, String value) {
        headers.add(new Header(name, value));
    }

    public boolean containsHeader(String name) {
        return headers.stream().anyMatch(header -> header.getName().equalsIgnoreCase(name));
    }

    /**
     * Drops every header with that name, whatever its case.
     */
    public void removeHeaders(String name) {
        headers.removeIf(header -> header.getName().equalsIgnoreCase(name));
    }

    public List<Header> getHeaders() {
        return headers;
    }
}
