package com.zaltelio.http.http2;

import com.twitter.hpack.Decoder;
import com.zaltelio.http.Header;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The HPACK state of one direction of a connection.
 */
public class HPack {

    // The header table starts at 4096 bytes, SETTINGS_HEADER_TABLE_SIZE's default; the header list
    // has no limit.
    private final Decoder decoder = new Decoder(Integer.MAX_VALUE, 4096);

    public List<Header> decode(byte[] block) throws IOException {
        List<Header> headers = new ArrayList<>();
        decoder.decode(new ByteArrayInputStream(block), (name, value, sensitive) -> headers.add(
                new Header(new String(name, StandardCharsets.ISO_8859_1), new String(value, StandardCharsets.ISO_8859_1))));
        decoder.endHeaderBlock();
        return headers;
    }
}
