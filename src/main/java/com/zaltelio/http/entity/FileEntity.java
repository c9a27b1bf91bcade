/*
 * Builds a multipart/form-data body from an ordered list of file, byte-array and text parts.
 * addData stamps each part with this entity's boundary line, and init puts that boundary into
 * Content-Type. getLength and writeData walk the parts in insertion order, first handing each the
 * entity's HttpMethod, because parts read its charset and client buffer size, so setMethod must be
 * called before either. getLength mirrors writeData byte for byte: the sum of the parts plus the
 * closing boundary line.
 */
package com.zaltelio.http.entity;

import com.zaltelio.http.method.HttpMethod;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Objects;
import java.util.Random;

public class FileEntity extends Entity {

    /**
     * Random 30-character boundary, fixed for the life of the entity so init, every part and the
     * closing line all use the same value.
     */
    private final String boundary = random();
    /**
     * Every part opens with this line, and the body ends with it followed by "--"; with a
     * 30-character boundary it is 32 characters long.
     */
    private final String tag = "--" + boundary;
    private final ArrayList<Data> datas = new ArrayList<>();

    public void addData(Data data) {
        // Overwrites any tag the part already had, so a part added to two entities carries the
        // boundary of the last one.
        data.setTag(tag);
        this.datas.add(data);
    }

    public void removeData(Data data) {
        // ArrayList.remove relies on Data.equals, which compares identity, so only the very
        // instance that was added is removed; a new part with the same contents removes nothing.
        this.datas.remove(data);
    }

    @Override
    public void init(HttpMethod method) {
        // Any Content-Type already on the method is dropped, because the boundary in the header
        // must match the one written in the body.
        method.removeHeaders("Content-Type");
        method.addHeader("Content-Type", String.format("multipart/form-data; charset=%s; boundary=%s", method.getCharset(), boundary));
    }

    @Override
    public long getLength() {
        long length = 0;
        for (Data data : datas) {
            // Parts encode their headers in the method's charset; without a method their getData
            // catches the failure and yields no header bytes, and the total comes out short.
            data.setMethod(getMethod());
            length += data.getLength();
        }
        // closing boundary plus "--\r\n"
        return length + tag.getBytes().length + 4;
    }

    @Override
    public void writeData(OutputStream os) throws IOException {
        for (Data data : datas) {
            data.setMethod(getMethod());
            data.writeData(os);
        }
        // Closing delimiter, the tag then "--\r\n", matching the tag length plus 4 in getLength;
        // with no parts the whole body is this single 36-byte line.
        os.write(tag.getBytes());
        os.write("--\r\n".getBytes());
    }

    /**
     * Draws uniformly with java.util.Random from 62 characters (10 digits, 26 lowercase and 26
     * uppercase ASCII letters) until 30 have been appended.
     */
    private String random() {
        ArrayList<Character> strings = new ArrayList<>();
        for (int x = 0; x < 10; x++) strings.add(String.valueOf(x).charAt(0));
        for (char x = 97; x <= 122; x++) strings.add(x);
        for (char x = 65; x <= 90; x++) strings.add(x);
        StringBuilder builder = new StringBuilder();
        Random random = new Random();
        while (builder.length() < 30)
            builder.append(strings.get(random.nextInt(strings.size())));
        return builder.toString();
    }

    /**
     * One part of the multipart body; its getLength must count exactly the bytes its writeData
     * emits, since FileEntity.getLength adds these counts up.
     */
    public abstract static class Data {

        private HttpMethod method;

        private String tag;

        public String getTag() {
            return tag;
        }

        public void setTag(String tag) {
            this.tag = tag;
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

        public abstract long getLength();

        public abstract void writeData(OutputStream os) throws IOException;
    }

    /**
     * File part whose content is read from disk while writing, not held in memory.
     */
    public static class FileData extends Data {

        private File file;
        private String name;
        private String filename;
        private String type;

        public FileData(File file, String name, String type) {
            this(file, name, file.getName(), type);
        }

        public FileData(File file, String name, String filename, String type) {
            Objects.requireNonNull(file, "file == null");
            Objects.requireNonNull(name, "name == null");
            Objects.requireNonNull(filename, "filename == null");
            Objects.requireNonNull(type, "type == null");
            // Existence and readability are checked once, here at construction.
            if ((!file.exists()) || (!file.canRead()))
                throw new RuntimeException("File does not exist or cannot be read.");
            this.file = file;
            this.name = name;
            this.filename = filename;
            this.type = type;
        }

        public File getFile() {
            return file;
        }

        public void setFile(File file) {
            this.file = file;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getFilename() {
            return filename;
        }

        public void setFilename(String filename) {
            this.filename = filename;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        @Override
        public long getLength() {
            // Header bytes, then the file size as File.length reports it at call time, then the
            // 2-byte CRLF that ends the part; a 120-byte header and a 1000-byte file give 1122.
            return getData().length + file.length() + "\r\n".getBytes().length;
        }

        /**
         * Part header: the boundary line, Content-Disposition with field name and filename,
         * Content-Type, then a blank line. It is encoded in the method's charset, and comes out
         * empty if that throws, as with no method set or an unknown charset.
         */
        private byte[] getData() {
            StringBuilder builder = new StringBuilder()
                    .append(getTag()).append("\r\n")
                    .append("Content-Disposition: form-data; name=\"").append(getName()).append("\"; filename=\"").append(getFilename()).append("\"\r\n")
                    .append("Content-Type: ").append(getType()).append("\r\n\r\n");
            try {
                return builder.toString().getBytes(getMethod().getCharset());
            } catch (Throwable throwable) {
                return new byte[0];
            }
        }

        @Override
        public void writeData(OutputStream os) throws IOException {
            os.write(getData());
            try (FileInputStream fis = new FileInputStream(file)) {
                // The copy buffer takes the client's configured size; the file is read to end of
                // stream and then closed by the try block.
                byte[] buf = new byte[getMethod().getClient().getBufferSize()];
                int len;
                while ((len = fis.read(buf)) != -1) os.write(buf, 0, len);
            }
            // CRLF that separates the content from the next boundary line, counted as the trailing
            // 2 bytes in getLength.
            os.write("\r\n".getBytes());
        }
    }

    /**
     * Same layout as FileData, with the content taken from a byte array in memory.
     */
    public static class ByteFileData extends Data {

        private byte[] file;
        private String name;
        private String filename;
        private String type;

        public ByteFileData(byte[] file, String name, String filename, String type) {
            Objects.requireNonNull(file, "file == null");
            Objects.requireNonNull(name, "name == null");
            Objects.requireNonNull(filename, "filename == null");
            Objects.requireNonNull(type, "type == null");
            this.file = file;
            this.name = name;
            this.filename = filename;
            this.type = type;
        }

        public byte[] getFile() {
            return file;
        }

        public void setFile(byte[] file) {
            this.file = file;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getFilename() {
            return filename;
        }

        public void setFilename(String filename) {
            this.filename = filename;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        @Override
        public long getLength() {
            // Header bytes, array length and the 2-byte CRLF, in step with writeData.
            return getData().length + file.length + "\r\n".getBytes().length;
        }

        private byte[] getData() {
            StringBuilder builder = new StringBuilder()
                    .append(getTag()).append("\r\n")
                    .append("Content-Disposition: form-data; name=\"").append(getName()).append("\"; filename=\"").append(getFilename()).append("\"\r\n")
                    .append("Content-Type: ").append(getType()).append("\r\n\r\n");
            try {
                return builder.toString().getBytes(getMethod().getCharset());
            } catch (Throwable throwable) {
                return new byte[0];
            }
        }

        @Override
        public void writeData(OutputStream os) throws IOException {
            os.write(getData());
            try (ByteArrayInputStream fis = new ByteArrayInputStream(file)) {
                byte[] buf = new byte[getMethod().getClient().getBufferSize()];
                int len;
                while ((len = fis.read(buf)) != -1) os.write(buf, 0, len);
            }
            os.write("\r\n".getBytes());
        }
    }

    /**
     * Text form field written as one encoded block: the boundary line, Content-Disposition with
     * the key as name, a blank line, then the value and a CRLF.
     */
    public static class StringData extends Data {

        private String key;
        private String value;

        public StringData(String key, String value) {
            Objects.requireNonNull(key, "key == null");
            Objects.requireNonNull(value, "value == null");
            this.key = key;
            this.value = value;
        }

        public String getKey() {
            return key;
        }

        public void setKey(String key) {
            this.key = key;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }

        @Override
        public long getLength() {
            // The encoded block is the whole part, so its size is the part size; if encoding fails
            // this is 0 and writeData writes nothing.
            return getData().length;
        }

        private byte[] getData() {
            StringBuilder builder = new StringBuilder()
                    .append(getTag()).append("\r\n")
                    .append("Content-Disposition: form-data; name=\"").append(getKey()).append("\"").append("\r\n\r\n")
                    .append(value).append("\r\n");
            try {
                return builder.toString().getBytes(getMethod().getCharset());
            } catch (Throwable throwable) {
                return new byte[0];
            }
        }

        @Override
        public void writeData(OutputStream os) throws IOException {
            os.write(getData());
        }
    }
}
