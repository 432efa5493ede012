package messagebar;

public class MessageBarOptions {
    final int textColor;

    private MessageBarOptions(int textColor) {
        this.textColor = textColor;
    }

    public static class Builder {
        private int textColor = 0xFFFFFFFF;

        public Builder setTextColor(int textColor) {
            this.textColor = textColor;
            return this;
        }

        public MessageBarOptions build() {
            return new MessageBarOptions(textColor);
        }
    }
}
