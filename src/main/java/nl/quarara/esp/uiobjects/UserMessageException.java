package nl.quarara.esp.uiobjects;

/**
 * An error to show the user; its message is the key of the text to show.
 */
public class UserMessageException extends Exception {

    public UserMessageException(String messageKey) {
        super(messageKey);
    }
}
