/*
 * Converts between touch-layout command text and an editable Document of buttons. rows tokenizes
 * text into rows whose first entry is a lowercased command, and line with quote writes rows back
 * in a form rows reads the same way. layoutOnly removes settings-style commands, runs the rest
 * through EmbeddedGameSupport.layout and filters again; parse and customIconHashes both start from
 * its output. parse replays button commands onto Button objects and keeps other rows as preserved
 * text, while serialize writes a fixed header, the allowed preserved styles, the aspect ratio,
 * every button and the roundall lines, then passes the result through layoutOnly. adaptToScreen
 * rescales button rectangles to a screen aspect after parsing.
 */
package com.dorritec.lander.game.layout;

import com.dorritec.lander.game.EmbeddedGameSupport;
import com.dorritec.lander.game.settings.SettingsCodec;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

/** Parses and serializes touch layouts. */
public final class LayoutCodec {
    /**
     * Checked against both the char count and the UTF-8 byte count in validateButtonCommand.
     */
    public static final int MAX_EDITABLE_COMMAND_BYTES = 254;
    private static final String INCOMPLETE = "布局指令参数不完整。";
    private static final String INVALID_NUMBER = "布局包含无效数值。";

    /** Editable view of a layout. */
    public static final class Document {
        /**
         * Reciprocal of the touch_aspectratio value in the text: the default 16/9 is written as
         * 0.5625.
         */
        public float aspectRatio = 16F / 9F;
        /**
         * When true, serialize writes 0 and adaptToScreen replaces aspectRatio with the screen
         * aspect.
         */
        public boolean automaticAspect = true;
        public final List<Button> buttons = new ArrayList<>();
        /**
         * Normalized text of rows parse does not interpret; serialize accepts only roundall and a
         * few style commands among them.
         */
        public final List<String> preserved = new ArrayList<>();
    }

    public static final class Button {
        public String name;
        public String texture;
        public String command;
        public float x1;
        public float y1;
        public float x2;
        public float y2;
        public int red = 255;
        public int green = 255;
        public int blue = 255;
        public int alpha = 255;
        public int flags;
        /**
         * Non-zero makes adaptToScreen recompute y2 from the width; parse leaves it 0 when the row
         * has fewer than 14 fields.
         */
        public float aspect;
    }

    private LayoutCodec() {
    }

    /**
     * layoutAspect is the screen aspect clamped to [.25, 4], or the stored ratio if the argument
     * is NaN or infinite; viewAspect is the stored ratio after an automatic document has taken
     * layoutAspect, in which case the two match and no rectangle is rescaled.
     */
    public static void adaptToScreen(Document document, float implicitViewAspect) {
        float layoutAspect = Float.isFinite(implicitViewAspect)
                ? Math.min(4F, Math.max(.25F, implicitViewAspect)) : document.aspectRatio;
        if (document.automaticAspect) document.aspectRatio = layoutAspect;
        float viewAspect = document.aspectRatio;
        for (Button button : document.buttons) {
            if (button.aspect != 0F && !button.texture.startsWith("#")) {
                // Example: x1 .1, x2 .2, y1 .1, viewAspect 16/9, aspect 1 gives bottom .1 + .1 ×
                // 1.778 ≈ .278; results outside [-10, 10] leave y2 unchanged.
                float bottom = button.y1 + (button.x2 - button.x1) * viewAspect * button.aspect;
                if (bottom >= -10F && bottom <= 10F) button.y2 = bottom;
            }
            // flag 4: button uses screen coordinates
            if ((button.flags & 4) != 0
                    || Math.abs(1F / viewAspect - 1F / layoutAspect) < .0001F) {
                continue;
            }
            // These buttons are never rescaled; their aspect is cleared unless the texture starts
            // with '#'.
            if (button.command.equals("_move") || button.command.equals("_look")) {
                if (!button.texture.startsWith("#")) button.aspect = 0F;
                continue;
            }
            float width = button.x2 - button.x1;
            float height = button.y2 - button.y1;
            // Only positive-size rectangles lying wholly inside the unit square are rescaled.
            if (!Float.isFinite(width) || !Float.isFinite(height) || width <= 0F
                    || height <= 0F || button.x1 < 0F || button.y1 < 0F
                    || button.x2 > 1F || button.y2 > 1F) {
                continue;
            }
            // Example: layoutAspect 4/3, viewAspect 16/9, height .2 gives .2 × 1.333 / 1.778 =
            // .15; a result above 1 is clamped to 1 and the width shrinks by the same factor.
            float scaledHeight = height * layoutAspect / viewAspect;
            float scaledWidth = width;
            if (scaledHeight > 1F) {
                scaledWidth /= scaledHeight;
                scaledHeight = 1F;
            }
            // The anchor is x1's fraction of the free space 1 − width, kept after scaling: x1 .45
            // with width .1 gives .5, so the button stays centred; near-full sizes use .5 to avoid
            // dividing by almost zero.
            float anchorX = width < .9999F ? button.x1 / (1F - width) : .5F;
            float anchorY = height < .9999F ? button.y1 / (1F - height) : .5F;
            button.x1 = anchorX * (1F - scaledWidth);
            button.x2 = button.x1 + scaledWidth;
            button.y1 = anchorY * (1F - scaledHeight);
            button.y2 = button.y1 + scaledHeight;
        }
        // The document now records the screen aspect as fixed, so serialize writes it out
        // explicitly.
        document.aspectRatio = layoutAspect;
        document.automaticAspect = false;
    }

    private static boolean gameplay(String name) {
        // Counts as a settings command if it has the gyro_ prefix, is one of the two radius names,
        // or is accepted by SettingsCodec.canonicalName without an IOException.
        if (name.startsWith("gyro_") || name.equals("touch_dpad_radius")
                || name.equals("touch_joy_radius")) {
            return true;
        }
        try {
            SettingsCodec.canonicalName(name);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Strip gameplay commands and normalize the layout. */
    public static byte[] layoutOnly(byte[] data) throws IOException {
        StringBuilder source = new StringBuilder();
        for (List<String> row : rows(data)) {
            if (gameplay(row.get(0))) {
                // Settings rows must carry exactly one argument even though they are then dropped.
                if (row.size() != 2) throw new IOException("布局设置参数不完整。");
            } else source.append(line(row)).append('\n');
        }
        // The expanded output is tokenized again and settings rows are filtered a second time, so
        // none in it survive.
        byte[] expanded = EmbeddedGameSupport.layout(
                source.toString().getBytes(StandardCharsets.UTF_8), null);
        // The header is a comment line, which rows skips when the result is read again.
        StringBuilder flat = new StringBuilder("// Dorritec layout only, format 1\n");
        for (List<String> row : rows(expanded)) {
            if (!gameplay(row.get(0))) flat.append(line(row)).append('\n');
        }
        byte[] result = flat.toString().getBytes(StandardCharsets.UTF_8);
        // Limit is 128 KiB, 131,072 bytes.
        if (result.length > 128 * 1024) throw new IOException("布局文件过大。");
        return result;
    }

    public static Document parse(byte[] data) throws IOException {
        Document document = new Document();
        for (List<String> row : rows(layoutOnly(data))) {
            String command = row.get(0);
            // These header rows are skipped because serialize always writes them itself.
            if (command.equals("touch_config_file") || command.equals("touch_setclientonly")
                    || command.equals("touch_removeall")) {
                continue;
            }
            if (command.equals("touch_aspectratio")) {
                if (row.size() < 2) throw new IOException(INCOMPLETE);
                float value = decimal(row.get(1));
                // The negated range test also sends NaN to automatic; 0 or any value outside [.25,
                // 4] keeps the previous ratio. A value of 0.5625 stores 1.778.
                if (!(value >= .25F && value <= 4F)) {
                    document.automaticAspect = true;
                } else {
                    document.aspectRatio = 1F / value;
                    document.automaticAspect = false;
                }
            } else if (command.equals("touch_addbutton")) {
                // Eight fields are needed: command, name, texture, button command and four
                // coordinates; colours are read only when all four are present.
                if (row.size() < 8) throw new IOException(INCOMPLETE);
                Button button = new Button();
                button.name = row.get(1);
                button.texture = row.get(2);
                button.command = row.get(3);
                button.x1 = decimal(row.get(4));
                button.y1 = decimal(row.get(5));
                button.x2 = decimal(row.get(6));
                button.y2 = decimal(row.get(7));
                if (row.size() >= 12) {
                    button.red = integer(row.get(8));
                    button.green = integer(row.get(9));
                    button.blue = integer(row.get(10));
                    button.alpha = integer(row.get(11));
                }
                if (row.size() >= 13) button.flags = integer(row.get(12));
                if (row.size() >= 14) button.aspect = decimal(row.get(13));
                // Re-adding a name drops the earlier button, so the new one moves to the end of
                // the list.
                Iterator<Button> iterator = document.buttons.iterator();
                while (iterator.hasNext()) {
                    if (iterator.next().name.equals(button.name)) iterator.remove();
                }
                document.buttons.add(button);
            } else if (Arrays.asList("touch_setcolor", "touch_setflags", "touch_settexture",
                    "touch_setcommand", "touch_hide", "touch_show").contains(command)) {
                // setcolor, hide and show take '*' patterns; the others need an exact name.
                boolean wildcard = command.equals("touch_setcolor")
                        || command.equals("touch_hide") || command.equals("touch_show");
                // Minimum row sizes are 6 for setcolor, 2 for hide and show, and 3 for the rest.
                if (row.size() < (command.equals("touch_setcolor") ? 6 : wildcard ? 2 : 3)) {
                    throw new IOException(INCOMPLETE);
                }
                for (Button button : document.buttons) {
                    boolean selected = wildcard ? matches(row.get(1), button.name)
                            : row.get(1).equals(button.name);
                    if (!selected) continue;
                    switch (command) {
                        case "touch_setcolor":
                            button.red = integer(row.get(2));
                            button.green = integer(row.get(3));
                            button.blue = integer(row.get(4));
                            button.alpha = integer(row.get(5));
                            break;
                        case "touch_setflags": button.flags = integer(row.get(2)); break;
                        case "touch_settexture": button.texture = row.get(2); break;
                        case "touch_setcommand": button.command = row.get(2); break;
                        // flag 1: hidden
                        case "touch_hide": button.flags |= 1; break;
                        case "touch_show": button.flags &= ~1; break;
                    }
                }
            } else {
                // Includes roundall and style commands; serialize later rejects any it does not
                // support.
                document.preserved.add(line(row));
            }
        }
        return document;
    }

    public static byte[] serialize(Document document) throws IOException {
        if (Float.isNaN(document.aspectRatio) || Float.isInfinite(document.aspectRatio)
                || document.aspectRatio < .25F || document.aspectRatio > 4F) {
            throw new IOException("布局画布比例无效。");
        }
        StringBuilder output = new StringBuilder("touch_config_file \"touch.cfg\"\n"
                + "touch_setclientonly 0\n"
                + "touch_removeall\n");
        List<String> roundAll = new ArrayList<>();
        for (String preserved : document.preserved) {
            // Each preserved entry must tokenize to exactly one row.
            List<List<String>> rows = rows(preserved.getBytes(StandardCharsets.UTF_8));
            if (rows.size() != 1) throw new IOException("布局样式指令无效。");
            String command = rows.get(0).get(0);
            // roundall rows are held back and written after the buttons; the only other rows
            // accepted are stroke, grid count and enable, highlight r/g/b/a and move_indicator.
            if (command.equals("touch_roundall")) roundAll.add(line(rows.get(0)));
            else if (command.equals("touch_set_stroke")
                    || command.matches("touch_(grid_count|grid_enable|highlight_[rgba]|move_indicator)")) {
                output.append(line(rows.get(0))).append('\n');
            } else throw new IOException("布局包含不支持的样式指令。");
        }
        // The 0 written for automatic reads back as automatic, because parse treats values outside
        // [.25, 4] as automatic.
        output.append("touch_aspectratio ").append(document.automaticAspect
                ? "0" : Float.toString(1F / document.aspectRatio)).append('\n');
        Set<String> names = new HashSet<>();
        for (Button button : document.buttons) {
            // Names must be unique because parse keeps only the last button with a given name.
            if (button.name == null || !names.add(button.name)) throw new IOException("按钮名称必须唯一。");
            // All 14 fields are written, so parse reads colours, flags and aspect back.
            output.append(line(Arrays.asList("touch_addbutton", button.name, button.texture,
                    button.command, Float.toString(button.x1), Float.toString(button.y1),
                    Float.toString(button.x2), Float.toString(button.y2),
                    Integer.toString(button.red), Integer.toString(button.green),
                    Integer.toString(button.blue), Integer.toString(button.alpha),
                    Integer.toString(button.flags), Float.toString(button.aspect))))
                    .append('\n');
        }
        for (String line : roundAll) output.append(line).append('\n');
        // The final pass through layoutOnly normalizes the text and applies its size limit.
        return layoutOnly(output.toString().getBytes(StandardCharsets.UTF_8));
    }


    /** Checks that a button command survives a serialize and parse round trip unchanged. */
    public static String validateButtonCommand(String command) throws IOException {
        if (command == null) throw new IOException("按钮命令无效。");
        // The length test alone rejects long strings early; the byte test catches wide characters,
        // as 85 CJK chars take 255 bytes.
        if (command.length() > MAX_EDITABLE_COMMAND_BYTES
                || command.getBytes(StandardCharsets.UTF_8).length > MAX_EDITABLE_COMMAND_BYTES) {
            throw new IOException("按钮命令最多 " + MAX_EDITABLE_COMMAND_BYTES
                    + " 字节，中文通常占 3 字节。");
        }
        for (int i = 0; i < command.length(); i++) {
            char value = command.charAt(i);
            // Line and paragraph separators are not ISO control characters, so they are checked
            // separately.
            if (Character.isISOControl(value) || value == '\u2028' || value == '\u2029') {
                throw new IOException("按钮命令不能包含换行或控制字符。");
            }
        }
        // A one-button document with a fixed valid rectangle is serialized and parsed, so any
        // change from quoting or layout expansion shows up as a mismatch.
        Document document = new Document();
        Button button = new Button();
        button.name = "command_check";
        button.texture = "";
        button.command = command;
        button.x1 = .1F;
        button.y1 = .1F;
        button.x2 = .2F;
        button.y2 = .2F;
        document.buttons.add(button);
        Document reparsed = parse(serialize(document));
        if (reparsed.buttons.size() != 1
                || !command.equals(reparsed.buttons.get(0).command)) {
            throw new IOException("按钮命令包含无法原样保存的字符。");
        }
        return command;
    }

    /** Collect the hashes of custom icons referenced under touch/dorritec/. */
    public static Set<String> customIconHashes(byte[] data) throws IOException {
        // Keeps the order of first appearance and drops repeated hashes.
        Set<String> hashes = new LinkedHashSet<>();
        for (List<String> row : rows(layoutOnly(data))) {
            // Only addbutton and settexture carry textures; other rows, and those too short to
            // hold one, give "" and are ignored.
            String texture = row.size() < 3 ? "" : row.get(0).equals("touch_addbutton") ? row.get(2)
                    : row.get(0).equals("touch_settexture") ? row.get(2) : "";
            if (texture.startsWith("#")) continue;
            String normalized = texture.replace('\\', '/');
            // Backslashes count as separators; absolute paths, colons and any ".." segment are
            // rejected.
            if (normalized.startsWith("/") || normalized.contains(":")
                    || Arrays.asList(normalized.split("/", -1)).contains("..")) {
                throw new IOException("按钮图标路径不能越出游戏资源目录。");
            }
            while (normalized.startsWith("./")) normalized = normalized.substring(2);
            if (normalized.toLowerCase(Locale.ROOT).startsWith("touch/dorritec/")) {
                // The raw texture, not the normalized one, must match, so "./touch/dorritec/..." or
                // uppercase forms are rejected.
                if (!texture.matches("touch/dorritec/[a-f0-9]{64}\\.png")) {
                    throw new IOException("自定义图标路径无效。");
                }
                // Takes the 64 hex characters between the prefix and ".png".
                hashes.add(texture.substring("touch/dorritec/".length(), texture.length() - 4));
            }
        }
        // Counts distinct hashes, so one icon used many times counts once.
        if (hashes.size() > 64) throw new IOException("单个布局最多使用 64 张自定义图标。");
        return hashes;
    }

    private static int integer(String value) throws IOException {
        try {
            // Parsed as a double and truncated, so "255.9" gives 255 and "1e2" gives 100; NaN
            // casts to 0 and huge values to Integer.MAX_VALUE.
            return (int) Double.parseDouble(value);
        } catch (NumberFormatException e) {
            throw new IOException(INVALID_NUMBER, e);
        }
    }

    private static float decimal(String value) throws IOException {
        try {
            // Float.parseFloat also accepts "NaN" and "Infinity", so callers range-check where it
            // matters.
            return Float.parseFloat(value);
        } catch (NumberFormatException e) {
            throw new IOException(INVALID_NUMBER, e);
        }
    }

    private static boolean matches(String pattern, String value) {
        // Without '*' the comparison is exact and case-sensitive; with it, the other characters
        // are quoted and the whole name is matched case-insensitively, so "fire*" matches
        // "FIRE_2".
        if (!pattern.contains("*")) return pattern.equals(value);
        StringBuilder regex = new StringBuilder("(?i)");
        for (char character : pattern.toCharArray()) {
            regex.append(character == '*' ? ".*"
                    : Pattern.quote(String.valueOf(character)));
        }
        return value.matches(regex.toString());
    }

    static String line(List<String> row) throws IOException {
        // The command is written bare and every argument is quoted.
        StringBuilder output = new StringBuilder(row.get(0));
        for (int i = 1; i < row.size(); i++) output.append(' ').append(quote(row.get(i)));
        return output.toString();
    }

    /** Quotes an argument, rejecting values that would not round-trip unambiguously. */
    static String quote(String value) throws IOException {
        // These forms would be read back differently by rows: a trailing backslash escapes the
        // closing quote, and backslash-quote or backslash-dollar are treated as escapes.
        if (value == null || value.endsWith("\\") || value.contains("\\\"")
                || value.contains("\\$")) {
            throw new IOException("布局包含无法安全保存的字符。");
        }
        for (int i = 0; i < value.length(); i++) {
            if (Character.isISOControl(value.charAt(i))) throw new IOException("布局包含无效控制字符。");
        }
        // Example: a"b$c becomes "a\"b$$c", which rows reads back as a"b$c.
        return '"' + value.replace("\"", "\\\"").replace("$", "$$") + '"';
    }

    static List<List<String>> rows(byte[] data) throws IOException {
        String text = SettingsCodec.decode(data);
        for (int i = 0; i < text.length(); i++) {
            char value = text.charAt(i);
            // CR, LF and tab are allowed; any other control character rejects the whole text.
            if (Character.isISOControl(value) && value != '\r' && value != '\n' && value != '\t') {
                throw new IOException("布局包含无效控制字符。");
            }
        }
        List<List<String>> output = new ArrayList<>();
        // Splits on CRLF, LF or a lone CR; each line may hold at most 2047 UTF-8 bytes.
        for (String rawLine : text.split("\\r?\\n|\\r")) {
            if (rawLine.getBytes(StandardCharsets.UTF_8).length > 2047) throw new IOException("布局指令过长。");
            List<String> row = new ArrayList<>();
            for (int i = 0; i < rawLine.length();) {
                while (i < rawLine.length() && Character.isWhitespace(rawLine.charAt(i))) i++;
                // A "//" is a comment only where a token would start, so an unquoted "a//b" stays
                // one token.
                if (i == rawLine.length() || rawLine.startsWith("//", i)) break;
                boolean quoted = rawLine.charAt(i) == '"';
                boolean closed = !quoted;
                if (quoted) i++;
                StringBuilder value = new StringBuilder();
                for (; i < rawLine.length(); i++) {
                    char character = rawLine.charAt(i);
                    if (quoted && character == '"') { closed = true; i++; break; }
                    if (!quoted && Character.isWhitespace(character)) { i++; break; }
                    // Unquoted tokens may not contain ';' or '"'.
                    if (!quoted && (character == ';' || character == '"')) {
                        throw new IOException("布局不能包含顶层脚本。");
                    }
                    // Inside quotes, backslash-quote yields a plain quote.
                    if (quoted && character == '\\' && i + 1 < rawLine.length()
                            && rawLine.charAt(i + 1) == '"') {
                        character = rawLine.charAt(++i);
                    }
                    // "$$" and "\$" both yield a single '$', undoing quote's doubling.
                    if ((character == '$' || character == '\\') && i + 1 < rawLine.length()
                            && rawLine.charAt(i + 1) == '$') {
                        i++;
                        character = '$';
                    }
                    value.append(character);
                }
                // Rejects an unclosed quote, and text glued to a closing quote unless a comment
                // follows.
                if (!closed || (quoted && i < rawLine.length()
                        && !Character.isWhitespace(rawLine.charAt(i))
                        && !rawLine.startsWith("//", i))) {
                    throw new IOException("布局引号格式错误。");
                }
                row.add(value.toString());
                if (row.size() > 20) throw new IOException("布局参数过多。");
            }
            if (!row.isEmpty()) {
                // The command is lowercased so later comparisons ignore case; arguments keep their
                // case.
                row.set(0, row.get(0).toLowerCase(Locale.ROOT));
                output.add(row);
                if (output.size() > 2048) throw new IOException("布局指令过多。");
            }
        }
        return output;
    }
}
