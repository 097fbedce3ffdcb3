package nl.quarara.mail;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * A file to send along with an email, read into memory when it is created.
 */
public class Attachment {

    private String name;
    private String contentType;
    private byte[] content;

    public Attachment(String name, String contentType, File file) throws IOException {
        this.name = name;
        this.contentType = contentType;
        this.content = Files.readAllBytes(file.toPath());
    }

    public String getName() {
        return name;
    }

    public String getContentType() {
        return contentType;
    }

    public byte[] getContent() {
        return content;
    }
}
