/*
 * Builds a multipart form from a text field and a temporary file, lets the entity prepare the
 * request, writes the body into memory and prints the headers, length and text. Then it writes an
 * HTTP/2 SETTINGS frame into a byte buffer and parses it back with Frame.read. setMethod and init
 * run before writeData and getLength, the same order EntityTest's send helper uses.
 */
import com.zaltelio.http.Client;
import com.zaltelio.http.entity.FileEntity;
import com.zaltelio.http.http2.Channel;
import com.zaltelio.http.http2.frame.Frame;
import com.zaltelio.http.http2.frame.SettingsFrame;
import com.zaltelio.http.method.HttpMethod;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

public class Example {

    public static void main(String[] args) throws Exception {
        // A multipart form with a text field and a file.
        File file = File.createTempFile("example", ".txt");
        // The temporary file is removed only when the JVM exits, so it still exists while the body
        // is written.
        file.deleteOnExit();
        Files.writeString(file.toPath(), "Hello from a file.");

        HttpMethod method = new HttpMethod(new Client());
        FileEntity entity = new FileEntity();
        entity.addData(new FileEntity.StringData("title", "Greeting"));
        entity.addData(new FileEntity.FileData(file, "upload", "text/plain"));
        entity.setMethod(method);
        entity.init(method);

        ByteArrayOutputStream body = new ByteArrayOutputStream();
        entity.writeData(body);
        method.getHeaders().forEach(System.out::println);
        System.out.println("Content-Length: " + entity.getLength());
        System.out.println();
        // The body is decoded with the method's charset, which is "UTF-8" unless setCharset
        // changed it.
        System.out.println(body.toString(method.getCharset()));

        // A SETTINGS frame written and read back.
        ByteArrayOutputStream wire = new ByteArrayOutputStream();
        SettingsFrame settings = new SettingsFrame();
        // Two settings of 6 bytes each give a 12-byte payload; 1 << 20 is 1048576.
        settings.put(SettingsFrame.Type.SETTINGS_MAX_CONCURRENT_STREAMS, 50);
        settings.put(SettingsFrame.Type.SETTINGS_INITIAL_WINDOW_SIZE, 1 << 20);
        // Write-only channel: there is no input stream, and the frame bytes collect in wire.
        settings.write(Channel.wrap(null, wire));
        // A read-only channel over a copy of the written bytes; type byte 0x4 makes Frame.read
        // build a SettingsFrame.
        System.out.println(Frame.read(Channel.wrap(new ByteArrayInputStream(wire.toByteArray()), null)));
    }
}
