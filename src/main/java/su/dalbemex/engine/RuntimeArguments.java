/*
 * Chooses the game's command-line arguments. An explicit array is copied; otherwise a legacy
 * single string is split shell-style; otherwise a fixed default set is used. Whatever is chosen
 * must hold at most 256 entries, each non-null, free of NUL and at most 32768 chars, or
 * IllegalArgumentException is thrown.
 */
package su.dalbemex.engine;

import java.util.ArrayList;

final class RuntimeArguments {
    private RuntimeArguments() { }

    static String[] resolve(String[] explicit, String legacyGameArgs) {
        String[] arguments = explicit != null ? explicit.clone() :
            (legacyGameArgs != null ? parseLegacy(legacyGameArgs) :
                new String[] { "-console", "-language", "schinese", "-dll", "@yapb" });
        if (arguments.length > 256) throw new IllegalArgumentException("Too many game arguments");
        for (String argument : arguments) {
            if (argument == null || argument.indexOf('\0') >= 0 || argument.length() > 32768)
                throw new IllegalArgumentException("Invalid game argument");
        }
        return arguments;
    }

    /**
     * Splits on unquoted whitespace. Single or double quotes group text and can join mid-word, and
     * empty quotes produce an empty argument because they set started. Example: a "b c" d'e' gives
     * a, b c and de.
     */
    private static String[] parseLegacy(String value) {
        ArrayList<String> values = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        char quote = 0;
        boolean started = false;
        for (int i = 0; i < value.length(); i++) {
            char character = value.charAt(i);
            // Checked before quote state, so backslash escapes work inside quotes too. Only a
            // backslash before a backslash or a quote is an escape; any other backslash stays
            // literal.
            if (character == '\\' && i + 1 < value.length() &&
                    (value.charAt(i + 1) == '\\' || value.charAt(i + 1) == '"' || value.charAt(i + 1) == '\'')) {
                current.append(value.charAt(++i));
                started = true;
            } else if (quote != 0) {
                if (character == quote) quote = 0;
                else current.append(character);
                started = true;
            } else if (character == '"' || character == '\'') {
                quote = character;
                started = true;
            } else if (Character.isWhitespace(character)) {
                if (started) {
                    values.add(current.toString());
                    current.setLength(0);
                    started = false;
                }
            } else {
                current.append(character);
                started = true;
            }
        }
        // Input ending inside a quote is rejected rather than closed implicitly.
        if (quote != 0) throw new IllegalArgumentException("Unclosed game argument quote");
        if (started) values.add(current.toString());
        return values.toArray(new String[0]);
    }
}
