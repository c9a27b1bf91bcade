package com.zaltelio.http.entity;

import com.zaltelio.http.Client;
import com.zaltelio.http.method.HttpMethod;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

class EntityTest {

    private final HttpMethod method = new HttpMethod(new Client());

    private String send(Entity entity) throws IOException {
        entity.setMethod(method);
        entity.init(method);
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        entity.writeData(os);
        assertEquals(os.size(), entity.getLength());
        return os.toString(StandardCharsets.UTF_8);
    }

    @Test
    void formBodyIsUrlEncodedInOrder() throws IOException {
        StringEntity entity = new StringEntity();
        entity.put("name", "Zoë Li");
        entity.put("q", "a&b");
        assertEquals("name=Zo%C3%AB+Li&q=a%26b", send(entity));
        assertEquals("Content-Type: application/x-www-form-urlencoded", method.getHeaders().get(0).toString());
    }

    @Test
    void formBodyRules() throws IOException {
        method.addHeader("content-type", "text/plain");
        StringEntity entity = new StringEntity();
        entity.put("q", "a b");
        entity.setEncode(false);
        assertEquals("q=a b", send(entity));
        assertEquals(1, method.getHeaders().size());

        method.setCharset("no-such-charset");
        assertEquals("", send(entity));
    }

    @Test
    void rawBody() throws IOException {
        assertEquals("raw", send(new ByteArrayEntity("raw".getBytes(StandardCharsets.UTF_8))));
    }

    @Test
    void streamedBodyWithAndWithoutLength() throws IOException {
        byte[] bytes = "hello world".getBytes(StandardCharsets.UTF_8);
        assertEquals("hello world", send(new InputStreamEntity(new ByteArrayInputStream(bytes), bytes.length)));

        method.getClient().setBufferSize(4);
        InputStreamEntity chunked = new InputStreamEntity(new ByteArrayInputStream(bytes));
        chunked.setMethod(method);
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        chunked.writeData(os);
        assertEquals("4\r\nhell\r\n4\r\no wo\r\n3\r\nrld\r\n0\r\n\r\n", os.toString(StandardCharsets.UTF_8));
    }

    @Test
    void multipartBody(@TempDir Path dir) throws IOException {
        File file = Files.writeString(dir.resolve("a.txt"), "file text").toFile();
        method.addHeader("Content-Type", "text/plain");
        FileEntity entity = new FileEntity();
        entity.addData(new FileEntity.StringData("title", "Café"));
        entity.addData(new FileEntity.FileData(file, "upload", "text/plain"));
        entity.addData(new FileEntity.ByteFileData(new byte[]{1, 2}, "bin", "b.bin", "application/octet-stream"));
        String body = send(entity);

        assertEquals(1, method.getHeaders().size());
        String type = method.getHeaders().get(0).getValue();
        String tag = "--" + type.substring(type.indexOf("boundary=") + 9);
        assertTrue(body.startsWith(tag + "\r\nContent-Disposition: form-data; name=\"title\"\r\n\r\nCafé\r\n" + tag + "\r\n"));
        assertTrue(body.contains("filename=\"a.txt\"\r\nContent-Type: text/plain\r\n\r\nfile text\r\n" + tag + "\r\n"));
        assertTrue(body.endsWith("\r\n\r\n\u0001\u0002\r\n" + tag + "--\r\n"));

        assertThrows(RuntimeException.class,
                () -> new FileEntity.FileData(new File(dir.toFile(), "missing"), "upload", "text/plain"));
    }
}
