/*
 * Checks a condition and, when it fails, throws with a message built by putting the arguments into
 * %s placeholders.
 */
package com.selmero.fota.data.repository.utils;

import android.support.annotation.Nullable;

public final class Preconditions {

    public static void checkArgument(boolean expression, @Nullable String errorMessageTemplate,
                                     @Nullable Object... errorMessageArgs) {
        if (!expression) {
            // The failure is raised as IllegalStateException carrying the formatted message.
            throw new IllegalStateException(format(errorMessageTemplate, errorMessageArgs));
        }
    }

    static String format(String template, @Nullable Object... args) {
        // A null template becomes the text "null".
        template = String.valueOf(template);

        // The capacity guesses 16 characters per argument; the builder grows if that is too short.
        StringBuilder builder = new StringBuilder(template.length() + (args.length * 16));
        int templateStart = 0;
        int i = 0;
        while (i < args.length) {
            int placeholderStart = template.indexOf("%s", templateStart);
            if (placeholderStart == -1) {
                break;
            }
            builder.append(template.substring(templateStart, placeholderStart));
            builder.append(args[i++]);
            templateStart = placeholderStart + 2;
        }
        // Appends the rest of the template after the last used placeholder, or the whole template
        // when no %s was found.
        builder.append(template.substring(templateStart));

        // Arguments beyond the placeholders are listed in brackets: format("%s bad", "a", "b")
        // gives "a bad [b]".
        if (i < args.length) {
            builder.append(" [");
            builder.append(args[i++]);
            while (i < args.length) {
                builder.append(", ");
                builder.append(args[i++]);
            }
            builder.append(']');
        }

        return builder.toString();
    }

}
