/*
 * Stand-in for SimpleFacebook's feed post (see SimpleFacebook): its message.
 */
package com.sromku.simple.fb;

public class Feed {

    private final String mMessage;

    private Feed(String message) {
        mMessage = message;
    }

    public String getMessage() {
        return mMessage;
    }

    /**
     * Holds only a message, no link or picture.
     */
    public static class Builder {
        private String mMessage;

        public Builder setMessage(String message) {
            mMessage = message;
            return this;
        }

        public Feed build() {
            return new Feed(mMessage);
        }
    }
}
