/*
 * Caps notification text at 5 × 1024 = 5120 characters.
 */
package support.core.app;

/**
 * Notification text helpers that androidx.core keeps to itself.
 */
public class NotificationBuilder {
    /**
     * Longest title, text or ticker a notification keeps; longer text is cut to this length.
     */
    public static final int MAX_CHARSEQUENCE_LENGTH = 5 * 1024;

    /**
     * Null passes through unchanged. A 6000-character text comes back as its first 5120
     * characters, and one of exactly 5120 is returned as given.
     */
    public static CharSequence limitCharSequenceLength(CharSequence text) {
        if (text != null && text.length() > MAX_CHARSEQUENCE_LENGTH) {
            return text.subSequence(0, MAX_CHARSEQUENCE_LENGTH);
        }
        return text;
    }
}
