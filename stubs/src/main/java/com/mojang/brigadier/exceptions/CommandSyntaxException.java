// Stand-in for Brigadier's CommandSyntaxException: a message and, once known, where in the line it
// happened, printed in Brigadier's "... at position N: <context><--[HERE]" form.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    /** The message Minecraft gives Brigadier's unknown-command error. */
    public static final String UNKNOWN_COMMAND = "Unknown or incomplete command, see below for error";

    private String input;
    private int cursor = -1;

    public CommandSyntaxException(String message) {
        super(message);
    }

    public CommandSyntaxException at(String input, int cursor) {
        this.input = input;
        this.cursor = cursor;
        return this;
    }

    @Override
    public String getMessage() {
        if (cursor < 0) return super.getMessage();
        return super.getMessage() + " at position " + cursor + ": " + (cursor > 10 ? "..." : "")
                + input.substring(Math.max(0, cursor - 10), cursor) + "<--[HERE]";
    }
}
