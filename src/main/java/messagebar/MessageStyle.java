package messagebar;

/**
 * The kind of a message bar, with its background colour.
 */
public enum MessageStyle {
    ERROR(0xFFD32F2F);

    final int backgroundColor;

    MessageStyle(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }
}
