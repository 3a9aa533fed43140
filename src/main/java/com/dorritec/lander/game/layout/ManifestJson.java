/*
 * Checks that a share package manifest is a small JSON object whose "formatVersion" field is the
 * integer 1. requireVersionOne decodes the bytes with SettingsCodec, then a single-use recursive
 * descent parser walks the text with the shared cursor at. value dispatches on the next character
 * to a string, object, array, literal or number, while take and whitespace advance the cursor. A
 * syntax error, duplicate key, nesting past depth 8 or trailing text raises the error built by
 * LayoutBundle.bad.
 */
package com.dorritec.lander.game.layout;

import com.dorritec.lander.game.settings.SettingsCodec;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class ManifestJson {
    private final String text;
    private int at;

    private ManifestJson(String text) {
        this.text = text;
    }

    static void requireVersionOne(byte[] bytes) throws IOException {
        // The 4,096-byte cap applies to the raw bytes, before decoding.
        if (bytes.length > 4_096) {
            throw LayoutBundle.bad("分享包清单过大");
        }
        ManifestJson parser = new ManifestJson(SettingsCodec.decode(bytes));
        Object value = parser.value(0);
        // Trailing whitespace is allowed; any other text after the first value makes the manifest
        // invalid.
        parser.whitespace();
        if (parser.at != parser.text.length() || !(value instanceof Map<?, ?>)) {
            throw LayoutBundle.bad("分享包清单无效");
        }
        Object version = ((Map<?, ?>) value).get("formatVersion");
        // Only a number parsed as Long counts, so '1.0', '1e0' and the string "1" are all
        // rejected.
        if (!(version instanceof Long) || (long) version != 1) {
            throw LayoutBundle.bad("不支持此布局分享包版本");
        }
    }

    private void whitespace() {
        while (at < text.length() && " \t\r\n".indexOf(text.charAt(at)) >= 0) at++;
    }

    /**
     * Skips leading whitespace before testing, so callers need not call whitespace first.
     */
    private boolean take(char c) {
        whitespace();
        if (at < text.length() && text.charAt(at) == c) {
            at++;
            return true;
        }
        return false;
    }

    private Object value(int depth) throws IOException {
        // Values at depths 0 to 8 are accepted; e.g. nine nested arrays parse, and a value at a
        // tenth level fails.
        if (depth > 8) throw LayoutBundle.bad("分享包清单嵌套过深");
        whitespace();
        if (at == text.length()) throw LayoutBundle.bad("分享包清单不完整");
        if (text.charAt(at) == '"') return string();
        if (take('{')) {
            Map<String, Object> map = new LinkedHashMap<>();
            if (take('}')) return map;
            while (true) {
                whitespace();
                if (at == text.length() || text.charAt(at) != '"') throw LayoutBundle.bad("分享包清单键名无效");
                String key = string();
                // A missing colon and a key already seen in the same object are both rejected here
                // with one message.
                if (!take(':') || map.containsKey(key)) throw LayoutBundle.bad("分享包清单存在重复字段");
                map.put(key, value(depth + 1));
                if (take(',')) continue;
                if (take('}')) return map;
                throw LayoutBundle.bad("分享包清单无效");
            }
        }
        if (take('[')) {
            List<Object> list = new ArrayList<>();
            if (take(']')) return list;
            // A trailing comma fails because value then meets ']' and rejects it as an empty
            // number.
            do list.add(value(depth + 1)); while (take(','));
            if (!take(']')) throw LayoutBundle.bad("分享包清单无效");
            return list;
        }
        // Literals match by prefix; the next character is left for the caller's separator or end
        // check, so 'trueX' fails there.
        for (String word : Arrays.asList("true", "false", "null")) {
            if (text.startsWith(word, at)) {
                at += word.length();
                return word.equals("null") ? null : Boolean.valueOf(word);
            }
        }
        // Takes the longest run of number characters, then checks it against JSON number grammar,
        // so '01' and '+1' are rejected.
        int start = at;
        while (at < text.length() && "-+0123456789.eE".indexOf(text.charAt(at)) >= 0) at++;
        String number = text.substring(start, at);
        if (!number.matches("-?(?:0|[1-9][0-9]*)(?:\\.[0-9]+)?(?:[eE][+-]?[0-9]+)?")) {
            throw LayoutBundle.bad("分享包清单数值无效");
        }
        // Integers beyond the long range also land in the catch and stay as text.
        try {
            return Long.valueOf(number);
        } catch (NumberFormatException ignored) {
            // Non-integral numbers are kept as their source text.
            return number;
        }
    }

    private String string() throws IOException {
        // Called with the cursor on the opening quote, which this skips.
        at++;
        StringBuilder value = new StringBuilder();
        while (at < text.length()) {
            char c = text.charAt(at++);
            if (c == '"') return value.toString();
            // Control characters below 0x20 must appear escaped, as JSON requires.
            if (c < 0x20) throw LayoutBundle.bad("分享包清单字符串无效");
            if (c == '\\') {
                if (at == text.length()) break;
                c = text.charAt(at++);
                if (c == '"' || c == '\\' || c == '/') {
                    // Use the escaped character directly.
                } else if (c == 'b') c = 0x08;
                else if (c == 'f') c = 0x0C;
                else if (c == 'n') c = 0x0A;
                else if (c == 'r') c = 0x0D;
                else if (c == 't') c = 0x09;
                else if (c == 'u') {
                    if (at + 4 > text.length()) throw LayoutBundle.bad("分享包清单转义无效");
                    try {
                        c = (char) Integer.parseInt(text.substring(at, at + 4), 16);
                    } catch (NumberFormatException e) {
                        throw LayoutBundle.bad("分享包清单转义无效");
                    }
                    at += 4;
                } else throw LayoutBundle.bad("分享包清单转义无效");
            }
            value.append(c);
        }
        // Reached when the text ends before a closing quote, including when a backslash is the
        // last character.
        throw LayoutBundle.bad("分享包清单字符串不完整");
    }
}
