/*
 * Exercises MailHelper end to end against an in-process GreenMail SMTP server: each test sends
 * through a helper pointed at that server, then inspects the received MIME tree, headers or thrown
 * error. Helpers are built either with an explicit host, port and login, or with no arguments, in
 * which case the settings file in the working folder decides. That file is shared state across
 * tests, so it is written inside a test and deleted after each one. The last two tests call
 * MailHelper's static address check and HTML conversions directly.
 */
package nl.quarara.mail;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.mail.AuthenticationFailedException;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.jupiter.api.io.TempDir;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetupTest;

import nl.quarara.esp.uiobjects.UserMessageException;

class MailHelperTest {

    @RegisterExtension
    static GreenMailExtension greenMail = new GreenMailExtension(ServerSetupTest.SMTP);

    /**
     * Same relative path that Suite reads, so writing it steers the no-argument MailHelper
     * constructor.
     */
    private static final File SETTINGS = new File("email-settings.properties");

    @TempDir
    Path dir;

    @AfterEach
    void deleteStoredSettings() {
        // Keeps a settings file written by one test from leaking into the next; delete quietly
        // returns false when there is none.
        SETTINGS.delete();
    }

    private static MailHelper helper() {
        return new MailHelper("127.0.0.1", "3025");
    }

    private static MimeMultipart content(MimeMessage message) throws Exception {
        // Throws ClassCastException if the message body is not multipart.
        return (MimeMultipart) message.getContent();
    }

    @Test
    void sendsHtmlWithPlainTextAlternativeToAllRecipients() throws Exception {
        // The newline matters: enhanceHTML turns it into a br tag in the html part.
        String html = "<p>Hello</p>\nworld";
        helper().sendMessage("from@mail.example", "to@mail.example", "cc@mail.example", "bcc@mail.example", "subject", html);

        // Each address, Bcc included, must receive exactly one copy.
        for (String recipient : new String[]{"to@mail.example", "cc@mail.example", "bcc@mail.example"}) {
            assertEquals(1, greenMail.getManagers().getImapHostManager().getInbox(greenMail.getUserManager().getUserByEmail(recipient)).getMessageCount(), recipient);
        }
        // Expected tree: multipart/mixed whose first part is multipart/alternative, plain text
        // first and html last, as MIME orders alternatives from least to most preferred.
        MimeMultipart mixed = content(greenMail.getReceivedMessages()[0]);
        assertTrue(mixed.getContentType().startsWith("multipart/mixed"));
        MimeMultipart alternative = (MimeMultipart) mixed.getBodyPart(0).getContent();
        assertTrue(alternative.getContentType().startsWith("multipart/alternative"));
        assertEquals(2, alternative.getCount());
        assertTrue(alternative.getBodyPart(0).isMimeType("text/plain"));
        // The plain part is html2text output plus two newlines; CRLF line ends from transport are
        // normalised before comparing.
        assertEquals(MailHelper.html2text(html) + "\n\n", alternative.getBodyPart(0).getContent().toString().replace("\r\n", "\n"));
        assertTrue(alternative.getBodyPart(1).isMimeType("text/html"));
        assertEquals(MailHelper.enhanceHTML(html), alternative.getBodyPart(1).getContent());

        // Emptying the mailboxes makes the next message index 0 again.
        greenMail.purgeEmailFromAllMailboxes();
        helper().sendMessage("from@mail.example", "to@mail.example", null, null, "plain", "no tags here");
        MimeMultipart plain = content(greenMail.getReceivedMessages()[0]);
        // Text without tags yields an alternative holding a single part.
        assertEquals(1, ((MimeMultipart) plain.getBodyPart(0).getContent()).getCount());
    }

    @Test
    void urgentMailCarriesPriorityHeaders() throws Exception {
        // The trailing true marks the mail as urgent.
        helper().sendMessage("from@mail.example", "to@mail.example", null, null, "urgent", "<b>now</b>", true);

        MimeMessage message = greenMail.getReceivedMessages()[0];
        // A null delimiter makes getHeader return only the first value of the header.
        assertEquals("urgent", message.getHeader("priority", null));
        assertEquals("high", message.getHeader("importance", null));
    }

    @Test
    void sendsAttachmentsAndEmbeddedImages() throws Exception {
        // The bytes only need to round-trip unchanged through encoding.
        byte[] pdf = {'%', 'P', 'D', 'F', 1, 2, 3};
        byte[] gif = {'G', 'I', 'F', '8', '9', 'a', 0};
        Attachment attachment = new Attachment("invoice.pdf", "application/pdf", Files.write(dir.resolve("a.pdf"), pdf).toFile());
        EmbeddedImage image = new EmbeddedImage("foto", "foto.gif", "image/gif", Files.write(dir.resolve("b.gif"), gif).toFile());

        helper().sendMessage("from@mail.example", "to@mail.example", null, null, "files", "<img src=\"cid:foto\"/>",
                new Attachment[]{attachment}, new EmbeddedImage[]{image});

        MimeMultipart mixed = content(greenMail.getReceivedMessages()[0]);
        // Three parts in order: the alternative body, then attachments, then embedded images.
        assertEquals(3, mixed.getCount());
        MimeBodyPart pdfPart = (MimeBodyPart) mixed.getBodyPart(1);
        assertEquals("invoice.pdf", pdfPart.getFileName());
        assertArrayEquals(pdf, pdfPart.getInputStream().readAllBytes());
        MimeBodyPart gifPart = (MimeBodyPart) mixed.getBodyPart(2);
        // The Content-ID is wrapped in angle brackets, while the html refers to it as cid:foto
        // without them.
        assertEquals("<foto>", gifPart.getContentID());
        assertTrue(gifPart.isMimeType("image/gif"));
        assertArrayEquals(gif, gifPart.getInputStream().readAllBytes());
    }

    @Test
    void logsInWithCredentials() throws Exception {
        // Registers a login, so this user's credentials are checked on send.
        greenMail.setUser("user@mail.example", "user", "secret");

        new MailHelper("127.0.0.1", "3025", "user", "secret").sendMessage("user@mail.example", "to@mail.example", null, null, "login", "<b>hi</b>");
        assertEquals(1, greenMail.getReceivedMessages().length);

        // A wrong password fails the SMTP login and the JavaMail exception is passed through.
        assertThrows(AuthenticationFailedException.class, () -> new MailHelper("127.0.0.1", "3025", "user", "wrong")
                .sendMessage("user@mail.example", "to@mail.example", null, null, "login", "<b>hi</b>"));

        // A blank user with a null password sends without logging in; this is the second message
        // received in total.
        new MailHelper("127.0.0.1", "3025", " ", null).sendMessage("user@mail.example", "to@mail.example", null, null, "anonymous", "<b>hi</b>");
        assertEquals(2, greenMail.getReceivedMessages().length);
    }

    @Test
    void usesStoredSettings() throws Exception {
        // Without useSystemSettings the flag is false, so the host and port from the file are
        // used.
        Files.writeString(SETTINGS.toPath(), "smtpHost=127.0.0.1\nsmtpPort=3025\n");
        new MailHelper().sendMessage("from@mail.example", "to@mail.example", null, null, "stored", "<b>hi</b>");
        assertEquals(1, greenMail.getReceivedMessages().length);

        Files.writeString(SETTINGS.toPath(), "useSystemSettings=true\nsmtpHost=127.0.0.1\nsmtpPort=3025\n");
        // With useSystemSettings true the stored host is not used, so sending fails as though no
        // host were given.
        UserMessageException e = assertThrows(UserMessageException.class,
                () -> new MailHelper().sendMessage("from@mail.example", "to@mail.example", null, null, "stored", "<b>hi</b>"));
        assertEquals("msg-no-smtp-host-provided", e.getMessage());
    }

    @Test
    void failsWithoutSmtpHost() {
        // A host of only whitespace counts as no host.
        UserMessageException e = assertThrows(UserMessageException.class,
                () -> new MailHelper(" ", "3025").sendMessage("from@mail.example", "to@mail.example", null, null, "none", "<b>hi</b>"));
        assertEquals("msg-no-smtp-host-provided", e.getMessage());
    }

    @Test
    void validatesEmailAddresses() {
        // Accepted: dotted local part, leading digit, multi-level domain; rejected: null, leading
        // underscore, no @, two @, a domain without a dot, and a domain starting with a dot.
        assertTrue(MailHelper.isValidEmailAddress("john.doe@mail.example"));
        assertTrue(MailHelper.isValidEmailAddress("1john@a.b.c"));
        assertFalse(MailHelper.isValidEmailAddress(null));
        assertFalse(MailHelper.isValidEmailAddress("_john@mail.example"));
        assertFalse(MailHelper.isValidEmailAddress("john.mail.example"));
        assertFalse(MailHelper.isValidEmailAddress("john@doe@mail.example"));
        assertFalse(MailHelper.isValidEmailAddress("john@example"));
        assertFalse(MailHelper.isValidEmailAddress("john@.example"));
    }

    @Test
    void convertsHtml() throws Exception {
        // Tags are stripped, but a lone < followed by a space is kept as text.
        assertEquals("ac", MailHelper.html2text("a<b>c"));
        assertEquals("a < b", MailHelper.html2text("a < b"));
        // Each newline becomes br and two more are appended: "a\nb" gives "a<br>b" plus
        // "<br><br>".
        assertEquals("a<br>b<br><br>", MailHelper.enhanceHTML("a\nb"));
        // A newline after a closing tag still becomes br.
        assertEquals("<p>a</p>b<br><br>", MailHelper.enhanceHTML("<p>a</p>\nb"));
    }
}
