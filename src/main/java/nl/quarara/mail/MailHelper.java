/*
 * Builds and sends HTML email over SMTP through JavaMail, and checks whether an address string
 * looks like name@domain. The constructors set the SMTP host, port and credentials, either from
 * the settings stored in Suite or from the arguments, and init then creates an Authenticator only
 * when a user name is present. Each sendMessage call builds its own Properties and Session. The
 * message is a mixed multipart whose first part is an alternative multipart: plain text from
 * html2text, plus HTML from enhanceHTML when stripping tags changed the text. Attachments and
 * embedded images follow that first part.
 */
package nl.quarara.mail;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.io.StringReader;
import java.util.Date;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.mail.Authenticator;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import nl.quarara.esp.uiobjects.UserMessageException;
import nl.quarara.jeelog.Log;
import nl.quarara.suite.beans.EmailSettings;
import nl.quarara.vegas.suite.Suite;

/**
 * Helper class to send emails.
 */
public class MailHelper implements Serializable {

    /**
     * Required by sendMessage, which throws a UserMessageException while it is null or blank.
     */
    private String smtpHost;
    private String smtpPort;
    /**
     * Stays null unless init finds a non-blank user name; while null, the session is opened
     * without SMTP authentication or STARTTLS.
     */
    private Authenticator authenticator;
    private String smtpUser;
    private String smtpPassword;

    /**
     * When no settings are stored, or the stored settings say to use system settings, every field
     * stays null, so sendMessage rejects the missing host.
     */
    public MailHelper() {
        // If there are settings stored, initialize with these settings.
        if (Suite.hasEmailSettings()) {
            EmailSettings emailSettings = Suite.getEmailSettings();

            if (!emailSettings.getUseSystemSettings()) {
                this.smtpHost = emailSettings.getSmtpHost();
                this.smtpPort = emailSettings.getSmtpPort();
                this.smtpUser = emailSettings.getSmtpUser();
                this.smtpPassword = emailSettings.getSmtpPassword();

                init();
            }
        }
    }

    /**
     * No credentials are set and init is not called, so sending is always unauthenticated.
     */
    public MailHelper(String smtpHost, String smtpPort) {
        this.smtpHost = smtpHost;
        this.smtpPort = smtpPort;
    }

    public MailHelper(String smtpHost, String smtpPort, String smtpUser, String smtpPassword) {
        this.smtpHost = smtpHost;
        this.smtpPort = smtpPort;
        this.smtpUser = smtpUser;
        this.smtpPassword = smtpPassword;

        init();
    }


    /**
     * A user name of only spaces counts as absent. The anonymous class reads smtpUser and
     * smtpPassword when the session asks for them, not when init runs.
     */
    private void init() {
        if (this.smtpUser != null && smtpUser.trim().length() > 0) {
            authenticator = new Authenticator() {
                @Override
                public PasswordAuthentication getPasswordAuthentication() {
                    return new PasswordAuthentication(smtpUser, smtpPassword);
                }
            };
        }
    }

    /**
     * Convenience overloads: each one passes null for attachments and embedded images, and false
     * for urgent, where not given.
     */
    public void sendMessage(String from, String to, String cc, String bcc, String subject, String html) throws Exception {
        sendMessage(from, to, cc, bcc, subject, html, null, null);
    }

    public void sendMessage(String from, String to, String cc, String bcc, String subject, String html, boolean urgent) throws Exception {
        sendMessage(from, to, cc, bcc, subject, html, null, null, urgent);
    }

    public void sendMessage(String from, String to, String cc, String bcc, String subject, String html, Attachment[] attachments, EmbeddedImage[] embeddedImages) throws Exception {
        sendMessage(from, to, cc, bcc, subject, html, attachments, embeddedImages, false);
    }

    public void sendMessage(String from, String to, String cc, String bcc, String subject, String html, Attachment[] attachments, EmbeddedImage[] embeddedImages, boolean urgent) throws Exception {

        boolean debug = false; // When true, session progress and the JavaMail debug output are logged.

        // Entries put here hold for this send only; unset keys fall back on the system properties.
        Properties properties = new Properties(System.getProperties());
        // Checked before any session is built, so a missing host never reaches JavaMail.
        if (smtpHost == null || smtpHost.trim().length() <= 0) {
            throw new UserMessageException("msg-no-smtp-host-provided");
        }
        properties.put("mail.smtp.host", smtpHost);

        if (smtpPort != null && smtpPort.trim().length() > 0) {
            // Without a port, the lookup falls through to any mail.smtp.port system property,
            // because the Properties defaults to the system properties.
            properties.put("mail.smtp.port", smtpPort);
        }

        if (debug) Log.debug("Opening session");

        if (authenticator != null) {
            // Authentication and STARTTLS are switched on together, and only when credentials
            // exist.
            properties.put("mail.smtp.auth", "true");
            properties.put("mail.smtp.starttls.enable", "true");
        }

        // getInstance returns a new session each time rather than the shared default one, so this
        // call's host, port and authenticator take effect.
        Session session = Session.getInstance(properties, authenticator);
        session.setDebug(debug);

        if (debug) Log.debug("Session open");

        MimeMessage msg = new MimeMessage(session);
        // A malformed sender throws AddressException, and nothing is sent.
        msg.setFrom(new InternetAddress(from));

        if (urgent) {
            msg.setHeader("priority", "urgent");
            msg.setHeader("importance", "high");
        }

        if (to != null) {
            // The list is parsed strictly and may hold several comma-separated addresses. TO
            // replaces any recipients already set, while CC and BCC are added.
            msg.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to, true));
        }
        if (cc != null) {
            msg.addRecipients(Message.RecipientType.CC, InternetAddress.parse(cc, true));
        }
        if (bcc != null) {
            msg.addRecipients(Message.RecipientType.BCC, InternetAddress.parse(bcc, true));
        }
        msg.setSentDate(new Date());
        msg.setSubject(subject);

        // Alternative multipart; to distinguish between plain text and html
        MimeMultipart alternativeMultipart = new MimeMultipart("alternative");

        // Strip html to get plain text
        String plainText = html2text(html);
        BodyPart plainTextMimeBodyPart = new MimeBodyPart();
        // The plain text always comes first, because in an alternative multipart the last part a
        // client can show is preferred.
        plainTextMimeBodyPart.setText(plainText + "\n\n"); // Add some trailing lines

        alternativeMultipart.addBodyPart(plainTextMimeBodyPart);

        // Add the html body part if the html is really different than the plain text, else the plain text will do
        if (plainText.length() < html.length()) {
            // Added only when html2text removed something. "<b>Hi</b>" (9 chars) becomes "Hi" (2
            // chars), so the HTML part is added; "Hi" stays 2 chars, so only plain text is sent.
            BodyPart msgBodyPart = new MimeBodyPart();
            msgBodyPart.setContent(enhanceHTML(html), "text/html");
            alternativeMultipart.addBodyPart(msgBodyPart);
        }

        // The text and HTML body stays the first part, followed by the attachments in array order
        // and then the embedded images.
        Multipart mixed = new MimeMultipart("mixed");

        MimeBodyPart wrapMimeBodyPart = new MimeBodyPart();
        wrapMimeBodyPart.setContent(alternativeMultipart);
        mixed.addBodyPart(wrapMimeBodyPart);

        if (attachments != null) {
            for (int i = 0; i < attachments.length; i++) {
                mixed.addBodyPart(getMimeBodyPart(attachments[i]));
            }
        }

        if (embeddedImages != null) {
            for (int i = 0; i < embeddedImages.length; i++) {
                mixed.addBodyPart(getMimeBodyPart(embeddedImages[i]));
            }
        }

        msg.setContent(mixed);

        // Sends through the session attached to msg; connection or authentication failures surface
        // as exceptions to the caller.
        Transport.send(msg);

        if (debug) Log.debug("Email sent!");
    }

    /**
     * Setting the file name is what lets mail clients show the part as a named attachment.
     */
    public static MimeBodyPart getMimeBodyPart(Attachment attachment) throws Exception {
        MimeBodyPart mimeBodyPart = new MimeBodyPart();

        mimeBodyPart.setDataHandler(new DataHandler(getDataSource(attachment.getName(), attachment.getContentType(), attachment.getContent())));
        mimeBodyPart.setFileName(attachment.getName());

        return mimeBodyPart;
    }

    /**
     * The cid is wrapped in angle brackets, so HTML that refers to "cid:foto" resolves to the part
     * whose cid is "foto". No file name is set.
     */
    private BodyPart getMimeBodyPart(EmbeddedImage embeddedImage) throws Exception {
        MimeBodyPart mimeBodyPart = new MimeBodyPart();

        mimeBodyPart.setDataHandler(new DataHandler(getDataSource(embeddedImage.getName(), embeddedImage.getContentType(), embeddedImage.getContent())));

        mimeBodyPart.setHeader("Content-ID", "<" + embeddedImage.getCid() + ">");
        // Set after the DataHandler, so this header replaces the Content-Type it implied and adds
        // the image name.
        mimeBodyPart.setHeader("Content-Type", " " + embeddedImage.getContentType() + "; name=\"" + embeddedImage.getName() + "\"");

        return mimeBodyPart;
    }


    /**
     * The byte array is captured by reference, not copied, so later changes to it show up in the
     * message.
     */
    public static DataSource getDataSource(final String name, final String contentType, final byte[] content) throws Exception {
        return new DataSource() {

            public InputStream getInputStream() throws IOException {
                // A fresh stream starts at byte 0 on every call, so JavaMail can read the content
                // more than once.
                return new ByteArrayInputStream(content);
            }

            public OutputStream getOutputStream() throws IOException {
                // The returned buffer starts out holding the content; writing to it never changes
                // what getInputStream returns.
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                out.write(content);
                return out;
            }

            public String getContentType() {
                return contentType;
            }

            public String getName() {
                return name;
            }
        };
    }

    /**
     * Turns text line breaks into <br> unless the previous line ends with a tag or the next one
     * starts with one. "Hello\nWorld" becomes "Hello<br>World<br><br>", while "<p>a</p>\n<p>b</p>"
     * becomes "<p>a</p><p>b</p><br><br>". The line terminators themselves are dropped.
     */
    public static String enhanceHTML(String html) throws IOException {

        BufferedReader in = new BufferedReader(new StringReader(html));

        // Only a capacity hint; the buffer grows as needed.
        StringBuffer buffer = new StringBuffer(html.length() * 2);

        String line;
        String prev = null;
        for (line = in.readLine(); line != null; line = in.readLine()) {

            if (prev != null && (prev.trim().endsWith(">") == false && line.trim().startsWith("<") == false)) { // Approximate the logic to calculate if a <br> should be added or not
                buffer.append("<br>");
            }

            buffer.append(line);
            prev = line;
        }

        // Add two <br>'s to the end.
        buffer.append("<br><br>");

        return buffer.toString();
    }

    /**
     * A very simple html to text transform
     */
    public static String html2text(String html) {
        // from marks the start of text not yet copied; first and last hold the next '<' and the
        // first '>' after it.
        int from = 0;
        int first = 0;
        int last = 0;

        StringBuffer buffer = new StringBuffer(html.length());

        // Trace "a<b>c": the tag at 1..3 copies "a" and from becomes 4. No '<' is left, so "c" is
        // copied, giving "ac". For "a<b" no '>' follows, so the whole rest "a<b" is kept. Entities
        // are not decoded.
        while (last >= 0) {
            first = html.indexOf("<", from);
            if (first >= 0) {
                last = html.indexOf(">", first);
            }

            if (first > -1 && last > -1) {
                buffer.append(html.substring(from, first));

                // The tag ends the string, so there is no trailing text to copy.
                if (last >= html.length() - 1) {
                    break;
                }
                from = last + 1;
            } else {
                if (from < html.length()) {
                    buffer.append(html.substring(from));
                }
                break;
            }
        }

        return buffer.toString();
    }

    /**
     * Manual send test with no credentials; the host comes from the mail.smtp.host property when
     * one is set.
     */
    public static void main(String[] args) throws Exception {
        MailHelper mailHelper = new MailHelper(System.getProperty("mail.smtp.host", "smtp.mailhost.example"), null);

        String html = "<html>Sorrie Karel,<br>ik maak even misbruik van je email adres<br>Embedded foto: <img src=\"cid:foto\"/><br>Met vriendelijke groet,<br><br><h3 style=\"color:blue;\">Pieter Jansen</h3></html>";

        Attachment pdf = new Attachment("invoice.pdf", "application/pdf", new File("c:/temp/HTTPAPI.pdf"));
        EmbeddedImage foto = new EmbeddedImage("foto", "foto.gif", "image/gif", new File("c:/temp/foto.gif"));


        mailHelper.sendMessage("sender@mailhost.example", "sender@mailhost.example", null, null, "testje", html, new Attachment[]{pdf}, new EmbeddedImage[]{foto});

        System.out.print("ready");
   }


    public static boolean isValidEmailAddress(final String emailAddress) {
        if (emailAddress == null) {
            return false;
        }

        try {
            InternetAddress internetAddress = new InternetAddress(emailAddress);

            String address = internetAddress.getAddress();

            if (!Character.isLetterOrDigit(address.charAt(0))) {
                return false;
            }

            // It should have this structure: name@domain.
            if (MailHelper.hasNameAndDomain(address)) {
                return true;
            } else {
                return false;
            }
        }
        catch (AddressException ex) {
            return false;
        }
    }

    /**
     * Check if the given String looks like an e-mail adres with a name and a valid domain.
     *
     * @param emailAddress - String containing the e-mail address to validate
     * @return {@code true} if the structure of the e-mail address is valid, else {@code false}
     */
    private static boolean hasNameAndDomain(String emailAddress) {
        // Split on @ (count should be 2, name on index 0 and domain on 1).
        String[] tokens = emailAddress.split("@");
        {
            // split drops trailing empty strings, so "jan@" gives one token and "a@b@c" gives
            // three; both fail.
            if (tokens.length != 2 || tokens[0].length() <= 0 || tokens[1].length() <= 0) {
                return false;
            }
        }
        // The domain consists of an minimum of 2 parts, seperated by a dot.
        String[] domainTokens = tokens[1].split("\\.");
        {
            if (domainTokens.length < 2 || domainTokens[0].length() <= 0
                    || domainTokens[1].length() <= 0) {
                return false;
            }

        }
        // Name and domain are valid e-mail protocol.
        return true;
    }
}
