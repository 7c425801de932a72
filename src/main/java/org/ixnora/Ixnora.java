package org.ixnora;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.ixnora.nodes.Element;
import org.ixnora.nodes.TextNode;

/**
 * A small, forgiving HTML parser. It never throws on malformed markup: a tag, comment or quote
 * left open at the end takes what is there, and elements still open at the end stay as they are.
 */
public class Ixnora {
    private static final Pattern ENTITY =
            Pattern.compile("&(?:#([0-9]{1,7})|#[xX]([0-9a-fA-F]{1,6})|(quot|amp|lt|gt|apos|nbsp));");
    private static final List<String> ENTITY_NAMES = Arrays.asList("quot", "amp", "lt", "gt", "apos", "nbsp");
    private static final String ENTITY_CHARS = "\"&<>'\u00A0";

    private final String html;
    private final List<Element> openElements = new ArrayList<>();
    private int pos;

    private Ixnora(String html) {
        this.html = html;
    }

    /**
     * Parses html into a root element named "#root" whose children are the top-level nodes.
     * Tag names and attribute names are lower-cased; comments, doctypes and processing
     * instructions are skipped. Void elements and tags closed with "/>" take no children. An end
     * tag closes the nearest open element of its name with those inside it; a stray one is ignored.
     */
    public static Element parse(String html) {
        return new Ixnora(html).parseRoot();
    }

    private Element parseRoot() {
        Element root = new Element("#root", new LinkedHashMap<String, String>());
        openElements.add(root);
        while (pos < html.length()) {
            if (html.startsWith("<!--", pos))
                skipPast("-->");
            else if (isMarkup(pos) && isLetter(pos + 1))
                readStartTag();
            else if (isMarkup(pos) && html.charAt(pos + 1) == '/' && isLetter(pos + 2))
                readEndTag();
            else if (isMarkup(pos))
                skipPast(">"); // <!DOCTYPE ...>, <?...> or an end tag without a name
            else
                readText();
        }
        return root;
    }

    private void readStartTag() {
        pos++;
        String tagName = readUntil("/>").toLowerCase(Locale.ROOT);
        Map<String, String> attributes = new LinkedHashMap<>();
        boolean selfClosed = false;
        while (pos < html.length() && html.charAt(pos) != '>') {
            char c = html.charAt(pos);
            if (Character.isWhitespace(c) || c == '/') {
                selfClosed = html.startsWith("/>", pos);
                pos++;
                continue;
            }
            String key = readUntil("/>=").toLowerCase(Locale.ROOT);
            skipWhitespace();
            String value = "";
            if (pos < html.length() && html.charAt(pos) == '=') {
                pos++;
                skipWhitespace();
                value = readValue();
            }
            // As in browsers, the first of two equal attribute names wins.
            if (!attributes.containsKey(key))
                attributes.put(key, decode(value));
        }
        pos++;
        Element element = new Element(tagName, attributes);
        openElements.get(openElements.size() - 1).appendChild(element);
        if (!selfClosed && !element.isVoid())
            openElements.add(element);
    }

    private String readValue() {
        char quote = pos < html.length() ? html.charAt(pos) : 0;
        if (quote != '"' && quote != '\'')
            return readUntil(">");
        int end = html.indexOf(quote, pos + 1);
        if (end < 0)
            end = html.length();
        String value = html.substring(pos + 1, end);
        pos = end + 1;
        return value;
    }

    private void readEndTag() {
        pos += 2;
        String tagName = readUntil("/>").toLowerCase(Locale.ROOT);
        skipPast(">");
        // Index 0 is the root, which no end tag closes.
        for (int i = openElements.size() - 1; i > 0; i--) {
            if (openElements.get(i).tagName().equals(tagName)) {
                openElements.subList(i, openElements.size()).clear();
                return;
            }
        }
    }

    private void readText() {
        int start = pos++;
        while (pos < html.length() && !isMarkup(pos))
            pos++;
        openElements.get(openElements.size() - 1).appendChild(new TextNode(decode(html.substring(start, pos))));
    }

    /** True at a '<' that starts a tag, an end tag, a comment, a doctype or an instruction. */
    private boolean isMarkup(int index) {
        return html.charAt(index) == '<' && index + 1 < html.length()
                && (isLetter(index + 1) || "/!?".indexOf(html.charAt(index + 1)) >= 0);
    }

    private boolean isLetter(int index) {
        if (index >= html.length())
            return false;
        char c = html.charAt(index);
        return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z');
    }

    /** Reads up to whitespace, one of the stop characters or the end. */
    private String readUntil(String stops) {
        int start = pos;
        while (pos < html.length() && !Character.isWhitespace(html.charAt(pos)) && stops.indexOf(html.charAt(pos)) < 0)
            pos++;
        return html.substring(start, pos);
    }

    private void skipWhitespace() {
        while (pos < html.length() && Character.isWhitespace(html.charAt(pos)))
            pos++;
    }

    private void skipPast(String end) {
        int index = html.indexOf(end, pos);
        pos = index < 0 ? html.length() : index + end.length();
    }

    /** Decodes numeric character references and the named entities of ENTITY; others stay as written. */
    private static String decode(String text) {
        if (text.indexOf('&') < 0)
            return text;
        Matcher matcher = ENTITY.matcher(text);
        StringBuffer decoded = new StringBuffer();
        while (matcher.find()) {
            String replacement;
            if (matcher.group(3) != null) {
                replacement = String.valueOf(ENTITY_CHARS.charAt(ENTITY_NAMES.indexOf(matcher.group(3))));
            } else {
                int codePoint = matcher.group(1) != null
                        ? Integer.parseInt(matcher.group(1)) : Integer.parseInt(matcher.group(2), 16);
                replacement = codePoint > 0 && Character.isValidCodePoint(codePoint)
                        ? new String(Character.toChars(codePoint)) : "\uFFFD";
            }
            matcher.appendReplacement(decoded, Matcher.quoteReplacement(replacement));
        }
        matcher.appendTail(decoded);
        return decoded.toString();
    }
}
