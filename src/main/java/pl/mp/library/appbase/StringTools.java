/*
 * Helpers that clean text holding HTML tags, entity codes and Symbol-font Greek letters, and that
 * put such text into a TextView. replaceSymbols turns Symbol-font tags and named entities into
 * Unicode characters, and stripHtmlTags then drops tags and decodes a few numeric entities.
 * getCleanString runs them in that order. The TextView helpers render text through Utils.fromHtml
 * only when it looks like markup, and set it as plain text otherwise.
 */
package pl.mp.library.appbase;

import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

public class StringTools {

    /**
     * Returns "" for null or empty input, never null. Tags are removed before entities are
     * decoded, so an encoded "&lt;b&gt;" is left as it stands.
     */
    public static String stripHtmlTags(String str) {

        if(TextUtils.isEmpty(str)) return "";

        // The contains checks skip the regex when no tag can exist; the lazy pattern removes each
        // '<' up to the nearest '>', so "a<b>c</b>" becomes "ac", while a tag broken by a newline
        // stays because '.' does not match line ends.
        if(str.contains("<") && str.contains(">"))
            str = str.replaceAll("\\<.*?>", "");

        if(!(str.contains("&") && str.contains(";"))) return str;

        return str.replace("&#8211;", "-")
                .replace("&#8222;", "\"")
                .replace("&#8221;", "\"")
                .replace("&#8805;", ">=")
                .replace("&#8594;", "->")
                .replace("&nbsp;", " ")
                .replace("&#8217;", "'");
    }

    public static String stripPolishSigns(String str) {

        // Lowercasing first means only lowercase letters need mapping, so "Łódź" becomes "łódź"
        // and then "lodz".
        str = str.toLowerCase();
        str = str.replace("ą", "a");
        str = str.replace("ę", "e");
        str = str.replace("ć", "c");
        str = str.replace("ś", "s");
        str = str.replace("ń", "n");
        str = str.replace("ś", "s");
        str = str.replace("ł", "l");
        str = str.replace("ó", "o");
        str = str.replace("ż", "z");
        str = str.replace("ź", "z");

        return  str;
    }

    public static String replaceSymbols(String str) {

        // Null or empty input gives null here, not "".
        if(TextUtils.isEmpty(str)) return null;

        // Only this exact form is matched: uppercase FONT FACE, double quotes and one letter
        // inside; "ł" and "Ł" map to "<" and ">".
        if(str.contains("<") && str.contains(">"))
            str = str.replace("<FONT FACE=\"Symbol\">a</FONT>", "\u03B1")
                    .replace("<FONT FACE=\"Symbol\">b</FONT>", "\u03B2")
                    .replace("<FONT FACE=\"Symbol\">g</FONT>", "\u03B3")
                    .replace("<FONT FACE=\"Symbol\">d</FONT>", "\u03B4")
                    .replace("<FONT FACE=\"Symbol\">m</FONT>", "\u03BC")
                    .replace("<FONT FACE=\"Symbol\">e</FONT>", "\u03B5")
                    .replace("<FONT FACE=\"Symbol\">u</FONT>", "\u03C5")
                    .replace("<FONT FACE=\"Symbol\">k</FONT>", "\u03BA")
                    .replace("<FONT FACE=\"Symbol\">ł</FONT>", "<")
                    .replace("<FONT FACE=\"Symbol\">Ł</FONT>", ">");

        // Names not listed, and any entity once the guard fails, are returned unchanged.
        if(str.contains("&") && str.contains(";"))
            return str.replace("&alpha;", "\u03B1")
                    .replace("&beta;", "\u03B2")
                    .replace("&gamma;", "\u03B3")
                    .replace("&delta;", "\u03B4")
                    .replace("&micro;", "\u03BC")
                    .replace("&epsylon;", "\u03B5")
                    .replace("&umicron;", "\u03C5")
                    .replace("&kappa;", "\u03BA");
        return str;
    }

    public static String getCleanString(String str) {

        // Symbols are replaced before tags are stripped so Symbol-font tags become Greek letters
        // rather than vanishing; for null or empty input replaceSymbols gives null, which
        // stripHtmlTags turns into "".
        return stripHtmlTags(replaceSymbols(str));
    }

    public static void setTextMaybeHtml(TextView textView, String text) {

        if (TextUtils.isEmpty(text)) {
            textView.setText("");
            return;
        }
        // Any '&', even with no ';', sends text through HTML parsing, while a lone '<' without '>'
        // does not.
        if (text.contains("&") || (text.contains("<") && text.contains(">"))) {
            textView.setText(Utils.fromHtml(text));
            // Lets links in the parsed text be tapped.
            textView.setMovementMethod(LinkMovementMethod.getInstance());
        } else {
            textView.setText(text);
        }
    }

    public static void setTextMaybeHtmlNoLinks(TextView textView, String text) {
        if (TextUtils.isEmpty(text)) {
            textView.setText("");
            return;
        }
        // Same detection as setTextMaybeHtml, but the view's movement method is left as it is.
        if (text.contains("&") || (text.contains("<") && text.contains(">"))) {
            textView.setText(Utils.fromHtml(text));
        } else {
            textView.setText(text);
        }
    }
}
