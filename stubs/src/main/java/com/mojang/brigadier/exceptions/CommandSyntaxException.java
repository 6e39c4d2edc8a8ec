// Stand-in for Brigadier's CommandSyntaxException: a command error with its message and, for
// errors in the typed text, the input and the cursor position where it was found.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    private final String input;
    private final int cursor;

    /**
     * An error with no position in the input, e.g. one found while the command runs.
     */
    public CommandSyntaxException(String message) {
        this(message, null, -1);
    }

    public CommandSyntaxException(String message, String input, int cursor) {
        super(message);
        this.input = input;
        this.cursor = cursor;
    }

    /**
     * Null when the error has no position.
     */
    public String getInput() {
        return input;
    }

    public int getCursor() {
        return cursor;
    }
}
