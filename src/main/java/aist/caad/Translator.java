/*
 * Looks up translated UI strings by their source text and fills numbered placeholders. Translators
 * are registered per language code in a shared static map. stdTranslator picks and caches the one
 * for the default locale, falling back to English and then to an empty quiet translator, and the
 * static t routes every lookup through that cache.
 */
package aist.caad;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class Translator {

    public Translator() {
	}

    public Translator(boolean quiet) {
        this.quiet = quiet;
    }

    static Map<String, Translator> translators = new HashMap<String, Translator>();
    boolean quiet = false;

    public synchronized static void addTranslator(String lang, Translator tr) {
        translators.put(lang, tr);
    }

    public static void addTranslator(Locale loc, Translator tr) {
        translators.put(loc.getLanguage(), tr);
    }
    /**
     * The cached choice stays fixed until resetStdTranslator clears it, so a later locale change
     * or registration has no effect before then.
     */
    static Translator std;

    public synchronized static void resetStdTranslator() {
        std = null;
    }

    public synchronized static Translator stdTranslator() {
        if (std == null) {
            Locale loc = Locale.getDefault();

            String lang = loc.getLanguage();
            std = translators.get(lang);
            if (std == null) {
            	std = translators.get(Locale.ENGLISH.getLanguage());
            }
            if (std == null) {
            	std = new Translator(true);
            }
        }
        return std;
    }

    public static String t(String orig, Object... args) {
        return stdTranslator().tr(orig, args);
    }
    private Map<String, String> trMap = new HashMap<String, String>();

    public Translator def(String orig, String translated) {
        trMap.put(orig, translated);
        return this;
    }

    /**
     * Placeholders are %N with a decimal argument index: with value "%0 of %1" and args "a","b"
     * the result is "a of b". %% gives one %, % followed by a space drops both characters, %
     * before any other character is copied, and a trailing % is kept. An index past args throws
     * ArrayIndexOutOfBoundsException. Untranslated keys are returned without any substitution.
     */
    public String tr(String orig, Object... args) {
        String translated = trMap.get(orig);
        if (translated == null) {
            if (!quiet) {
                System.err.println("Untranslated string '" + orig + "'");
            }
            return orig;
        }
        if (translated.indexOf('%') == -1) {
            return translated;
        }

        StringBuilder ret = new StringBuilder();
        for (int i = 0; i < translated.length(); i++) {
            char c = translated.charAt(i);
            if (c != '%') {
                ret.append(c);
                continue;
            }
            if (++i >= translated.length()) {
                ret.append('%');
                break;
            }
            c = translated.charAt(i);
            if (c == '%') {
                ret.append('%');
                continue;
            }
            if (c == ' ') {
                continue;
            }
            if (c < '0' || c > '9') {
                ret.append('%').append(c);
                continue;
            }
            // Read the argument index digits
            int num = 0;
            while (c >= '0' && c <= '9') {
                num = num * 10 + (c - '0');
                ++i;
                if (i >= translated.length()) {
                    break;
                }
                c = translated.charAt(i);
            }
            // Steps back onto the last character read, since the for loop advances i again.
            --i;
            ret.append(args[num]);
        }
        return ret.toString();
    }
}
