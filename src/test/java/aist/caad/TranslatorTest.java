/*
 * Checks that the translation follows the default locale and how placeholders are filled. in sets
 * the locale, resets the standard translator and translates one text.
 */
package aist.caad;

import static org.junit.Assert.assertEquals;

import java.util.Locale;

import org.junit.Test;

/** The language follows the default locale. */
public class TranslatorTest {

	static String in(Locale locale, String text) {
		Locale.setDefault(locale);
		// Without the reset, the translator chosen for the previous locale would stay in use.
		Translator.resetStdTranslator();
		return Translator.t(text);
	}

	@Test
	public void englishForEnglishAndUnknownLanguagesGermanForGerman() {
		Translations.load();
		assertEquals("File", in(Locale.UK, "Datei"));
		assertEquals("File", in(Locale.JAPANESE, "Datei"));
		assertEquals("Datei", in(Locale.GERMANY, "Datei"));
		assertEquals("Strg", in(Locale.GERMAN, "Ctrl"));
		assertEquals("Ctrl", in(Locale.US, "Ctrl"));
		assertEquals("not in the table", in(Locale.US, "not in the table"));
	}

	@Test
	public void placeholdersAreFilled() {
		Translator t = new Translator().def("a", "%1 von %0, 100%% %x% %").def("b", "%10!");
		// %0 and %1 take the arguments, %% yields one percent sign and %x stays as it is.
		assertEquals("B von A, 100% %x%", t.tr("a", "A", "B"));
		// %10 takes the eleventh argument, k, rather than %1 followed by a 0.
		assertEquals("k!", t.tr("b", 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, "k"));
		// A Translator built with true returns the text without filling placeholders.
		assertEquals("%1 %0", new Translator(true).tr("%1 %0", "A", "B"));
	}
}
