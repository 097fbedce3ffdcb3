package nl.quarara.mail;

import java.io.File;
import java.io.IOException;

/**
 * An image sent along with an email, shown by the html through "cid:" plus its cid.
 */
public class EmbeddedImage extends Attachment {

    private String cid;

    public EmbeddedImage(String cid, String name, String contentType, File file) throws IOException {
        super(name, contentType, file);
        this.cid = cid;
    }

    public String getCid() {
        return cid;
    }
}
