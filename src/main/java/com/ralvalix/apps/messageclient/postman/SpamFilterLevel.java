/*
 * Defines two spam filter levels, each with an int code (LOW 0, HIGH 1) and a display label.
 * toString returns the code as decimal text, for example "1" for HIGH, not the constant name.
 * getLevel maps a code back to its level.
 */
package com.ralvalix.apps.messageclient.postman;

public enum SpamFilterLevel {
    LOW {
        @Override
        public int value() {
            return 0;
        }

        @Override
        public String toString() {
            return String.valueOf(this.value());
        }

        @Override
        public String getDisplayText() {
            return "Low";
        }
    },
    HIGH {
        @Override
        public int value() {
            return 1;
        }

        @Override
        public String toString() {
            return String.valueOf(this.value());
        }

        @Override
        public String getDisplayText() {
            return "High";
        }
    };

    /**
     * Does a linear scan over both levels and returns null for any code other than 0 or 1, so
     * callers must handle null.
     */
    public static SpamFilterLevel getLevel(int value) {
        for (SpamFilterLevel level : SpamFilterLevel.values()) {
            if (level.value() == value) {
                return level;
            }
        }
        return null;
    }

    public abstract int value();

    public abstract String getDisplayText();
}
