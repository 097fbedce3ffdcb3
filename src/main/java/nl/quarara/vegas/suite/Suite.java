/*
 * Reads the mail settings from email-settings.properties, resolved against the process working
 * folder, into an EmailSettings. hasEmailSettings only checks that the file exists, while
 * getEmailSettings reads and parses it afresh on every call, so edits to the file take effect on
 * the next read.
 */
package nl.quarara.vegas.suite;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.util.Properties;

import nl.quarara.suite.beans.EmailSettings;

/**
 * The suite's stored settings: the mail settings live in email-settings.properties in the working folder.
 */
public class Suite {

    private static final File EMAIL_SETTINGS_FILE = new File("email-settings.properties");

    public static boolean hasEmailSettings() {
        return EMAIL_SETTINGS_FILE.exists();
    }

    public static EmailSettings getEmailSettings() {
        Properties properties = new Properties();
        try (Reader reader = new FileReader(EMAIL_SETTINGS_FILE)) {
            properties.load(reader);
        } catch (IOException e) {
            // A missing or unreadable file surfaces as an unchecked error, so callers check
            // hasEmailSettings first.
            throw new UncheckedIOException(e);
        }
        // Absent keys give null strings; parseBoolean turns null or anything but "true" (any case)
        // into false.
        return new EmailSettings(Boolean.parseBoolean(properties.getProperty("useSystemSettings")),
                properties.getProperty("smtpHost"), properties.getProperty("smtpPort"),
                properties.getProperty("smtpUser"), properties.getProperty("smtpPassword"));
    }
}
