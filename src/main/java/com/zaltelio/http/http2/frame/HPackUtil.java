/*
 * Decodes one header block with the HPACK state the reader channel supplies, keeping the decoded
 * order.
 */
package com.zaltelio.http.http2.frame;

import com.zaltelio.http.Header;
import com.zaltelio.http.http2.Channel;

import java.io.IOException;
import java.util.List;

public class HPackUtil {

    public static List<Header> decodeHeaders(Channel reader, byte[] block) throws IOException {
        return reader.getDecodeHPack().decode(block);
    }
}
