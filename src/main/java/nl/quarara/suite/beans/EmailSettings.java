/*
 * Holds one set of SMTP settings, fixed at construction and only read back through getters.
 */
package nl.quarara.suite.beans;

/**
 * The mail settings stored by the suite.
 */
public class EmailSettings {

    /**
     * Parsed by Suite with Boolean.parseBoolean, so an absent key gives false.
     */
    private boolean useSystemSettings;
    private String smtpHost;
    /**
     * Kept as text, exactly as read from the properties file; nothing here checks that it is
     * numeric.
     */
    private String smtpPort;
    private String smtpUser;
    /**
     * May be null, like the host and user, when the key is absent from the file.
     */
    private String smtpPassword;

    public EmailSettings(boolean useSystemSettings, String smtpHost, String smtpPort, String smtpUser, String smtpPassword) {
        this.useSystemSettings = useSystemSettings;
        this.smtpHost = smtpHost;
        this.smtpPort = smtpPort;
        this.smtpUser = smtpUser;
        this.smtpPassword = smtpPassword;
    }

    public boolean getUseSystemSettings() {
        return useSystemSettings;
    }

    public String getSmtpHost() {
        return smtpHost;
    }

    public String getSmtpPort() {
        return smtpPort;
    }

    public String getSmtpUser() {
        return smtpUser;
    }

    public String getSmtpPassword() {
        return smtpPassword;
    }
}
