/*
 * Builds the program's string tables once, when the class is initialized. The English table is
 * keyed by the German text used throughout the code, and a small German table covers the few keys
 * written in English. Both are registered with Translator by language code, and stdTranslator
 * picks one of them for the default locale. Calling load forces that initialization, so it must
 * run before the first lookup for the tables to be found.
 */
package aist.caad;

import java.util.Locale;

/**
 * Holds no state of its own; all work happens in the static initializer, which Java runs at most
 * once per class loader.
 */
public class Translations {

    /**
     * *************************
     * The translations begin here *
     ***************************
     */
    static {

    	// The English table is not quiet, so any German key missing here makes tr print an
    	// "Untranslated string" line to standard error and return the German text unchanged. Keys
    	// are matched exactly through a HashMap, so case, punctuation, trailing spaces and HTML
    	// tags must match the caller's string character for character.
    	Translator t = new Translator();
    	
        // Window, dialog and settings labels; def returns the same translator, but each entry is
        // written as its own statement.
        t.def("Brutstätte", "Nest");
        t.def("Mülleimer", "Trash");
        t.def("Zuletzt gelöschte Bilder", "Recently deleted images");
        t.def("Fehler beim Laden der Datei", "Error loading file");
        t.def("Bitte Partner für die Kreuzung aussuchen", "Please choose crossbreeding partner");
        t.def("Einstellungen", "Settings");
        t.def("Additive Änderung", "Additive change");
        t.def("Zur Animation hinzufügen", "Add to animation");
        t.def("Zur Züchtung hinzufügen", "Add to breed");
        t.def("Bild", "Image");
        t.def("Beschreibung", "Description");
        t.def("Defaultwert", "Default value");
        t.def("Wert für alle Benutzer", "Value for all users");
        t.def("Wert für aktuellen Benutzer", "Value for current User");
        t.def("Wert für neuangelegte Dateien", "Value for new files");
        t.def("Wert für diese Datei", "Value for this file");
        t.def("Anmerkungen", "Remarks");
        // Keys starting with <html> are rendered by Swing as HTML, so <br> marks a line break; the
        // English value keeps its own break points, which need not match the German ones.
        t.def("<html>Anzahl gleichzeitig<br>rechnender Threads<br>(0: Automatisch)", "<html>Number of <br>simultaneous threads<br>(0: automatic)");
        t.def("<html>Zeichencodierung <br>des Haupteintrages", "<html>Character encoding <br>of main entry");
        // Identity entries like this one exist so that lookups find a value and stay silent
        // instead of logging a warning.
        t.def("Name", "Name");
        t.def("Abbrechen", "Cancel");
        t.def("Zurücksetzen", "Reset");
        t.def("Konstanten falten", "Fold constants");
        t.def("Unbenutzte Konstanten entfernen", "Remove unused constants");
        t.def("Datei", "File");
        t.def("Nicht verstandene Attribute", "Attributes not understood");
        t.def("Bilder neu berechnen", "Recalculate images");
        t.def("Unbekannte Mausgeste", "Unknown mouse gesture");
        t.def("Mausgeste", "Mouse gesture");
        t.def("Bildinformationen", "image information");
        // Operator names and their descriptive notes; each note is a separate key, so every
        // variant text needs its own entry even where the words repeat.
        t.def("Addition", "Addition");
        t.def("Glatt", "Smooth");
        t.def("Multiplikation", "Multiplication");
        t.def("Subtraktion", "Subtraction");
        t.def("Division", "Division");
        t.def("Unstetige Definitionslücke bei 0", "Discontinuous definition gap at 0");
        t.def("Quadratwurzel", "Square root");
        t.def("Unstetige Linien", "Discontinuous lines");
        t.def("e-Funktion", "exponential function");
        t.def("Theoretisch glatt", "Theoretically smooth");
        t.def("Potenzieren", "power");
        // This value contains no percent sign, so tr returns it as is; a percent sign in any value
        // is treated as a placeholder, and %% is needed for a literal one.
        t.def("Fade mit fermi(ln(abs(z)^2))", "Fade with fermi(ln(abs(z)^2))");
        t.def("Fade mit (1+sin(arg(z)))/2", "Fade with (1+sin(arg(z)))/2");
        t.def("Hebbare Definitionslücke bei 0", "Liftable definition gap at 0");
        // A formula key that maps to itself, kept so the English lookup finds it.
        t.def("a*e^(i*abs(z))", "a*e^(i*abs(z))");
        t.def("Wertelücke bei 0", "value gap at 0");
        t.def("Konjugiert komplex", "Conjugate complex");
        t.def("Kartesische Mischung", "Cartesian mixing");
        t.def("Polarkoordinatenmischung", "Polar mixing");
        t.def("Entlang einer Geraden skalieren", "Scale along a stright line");
        t.def("Entlang einer Geraden quadratisch skalieren", "Scale quadratically along a stright line");
        t.def("Entlang einer Geraden quadratisch skalieren, Rest linear", "Scale quadratically along a stright line, rest linearly");
        t.def("Definitionslücke bei 0", "Definition gap at 0");
        t.def("Komponentenweise Multiplikation", "Componentwise multiplication");
        t.def("Punkt-strich-vertauschte Multiplikation", "Dot-line-interchanged multiplication");
        // Menu and status texts; keys ending in an ellipsis are distinct from the same words
        // without it.
        t.def("Bild mit anderem kreuzen", "Crossbreed image");
        t.def("Bilderzüchtung hinzufügen...", "Add image breed...");
        t.def("Bilderzüchtung hinzufügen (Rohdaten)...", "Add image breed (raw data)...");
        t.def("Löschen", "Delete");
        t.def("Vergrößern auf 300x300", "Zoom to 300x300");
        t.def("Vergrößern auf 600x600", "Zoom to 600x600");
        t.def("Animation erzeugen", "Generate animation");
        t.def("warte auf CPU...", "waiting for CPU...");
        t.def("Mausgesten-Hilfe", "Mouse gesture help");
        t.def("Unbekanntes Datum", "Unknown date");
        t.def("Datum", "Date");
        t.def("Multiplikative Änderung", "Multiplicative change");
        t.def("Neue Datei", "New file");
        t.def("Bilderzüchtung öffnen...", "Open image breed...");
        t.def("Leer", "Empty");
        t.def("Kein Bild", "No image");
        t.def("Info", "About");
        t.def("Programm", "Program");
        // Multi-line warning shown as HTML; the German key includes every <br> and space, so
        // changing the calling string without updating this key makes the lookup fall back to the
        // German text.
        t.def("<html>Die Datei wurde mit einer späteren <br>Programmversion erstellt und kann möglicherweise <br>gar nicht oder nicht richtig angezeigt werden <br>oder wird beim Verändern und <br>Speichern beschädigt.",
                "<html> The file was created with a later program <br>version and possibliy cannot be displayed <br>correctly or even at all, or may be <br>damaged when saving it.");
        t.def("Globale Einstellungen neu laden", "Reload global settings");
        t.def("Alle zurücksetzen", "Reset all");
        t.def("Unbekannte Funktion", "Unknown function");
        t.def("rechne...", "calculating...");
        t.def("Alle geladenen Bilder sind jetzt berechnet", "All loaded images have now been calculated");
        t.def("Bilderzüchtung speichern", "Save image breed");
        t.def("Bilderzüchtung speichern unter...", "Save image breed as...");
        t.def("Datei gespeichert", "Saved file");
        t.def("Fehler beim Speichern der Datei", "Error saving file");
        t.def("namenlos", "nameless");
        t.def("-Bilder", "-images");
        t.def("Bild wurde nicht gespeichert (interner Fehler)", "Image has not been saved (internal error)");
        t.def("Bild wurde gespeichert", "Image has been saved");
        // These two keys end in a colon and a space so the message reads correctly with text
        // appended after it; the English values keep that trailing space.
        t.def("Bild wurde nicht gespeichert. Fehler: ", "Image has not been saved. Error: ");
        t.def("Bild wurde nicht gespeichert (E/A-Fehler): ", "Image has not been saved (I/O Error): ");
        t.def("Bild in Datei speichern", "Save image to file");
        t.def("Einstellungen...", "Settings...");
        t.def("Folgende Attribute dieses Bildes wurden von dieser Programmversion nicht verstanden:",
                "The following attributes of this image were not understood by this program version:");
        t.def("Unverstandene Attribute", "Attributes not understood");
        t.def("Mausgesten", "Mouse gestures");
        t.def("Keine Bewegung", "No motion");
        t.def("Fünf mutierte Versionen des Bildes erstellen", "Make five mutated versions of the image");
        // Same English results as the two zoom entries above, but under differently worded German
        // keys, so both pairs are needed.
        t.def("Auf 300 x 300 vergrößern", "Zoom to 300x300");
        t.def("Auf 600 x 600 vergrößern", "Zoom to 600x600");
        t.def("Fünf qualitativ mutierte Versionen des Bildes erstellen", "Make five qualitatively mutated versions of the image");
        t.def("Fünf quantitativ mutierte Versionen des Bildes erstellen", "Make five quantitatively mutated versions of the image");
        t.def("Werte manuell verändern", "Edit values manually");
        t.def("Datei speichern", "Save file");
        t.def("Bild in PNG-Datei speichern", "Save image to PNG file");
        t.def("Mausgestenhilfe anzeigen", "Show mouse gesture help");
        t.def("Kontextmenü", "Context menu");
        t.def("Rechtsklick", "Right click");
        // Modifier key names are English keys mapped to themselves here; the German table below
        // gives Ctrl its German label.
        t.def("Ctrl", "Ctrl");
        t.def("Shift", "Shift");
        t.def("Bild betrachten", "View image");
        t.def("Dieses Bild hat keine veränderbaren Parameter", "This image does not have aney mutable parameters");
        t.def("Bilder züchten", "Breeding images");
        t.def("Version", "Version");
        t.def("Programmiert von Max Mustermann", "Programmed by Max Mustermann");
        t.def("Programminformationen", "Program information");
        t.def("Alle Bilder strukturell vereinfachen", "Simplify all images structurally");
        t.def("Struktur mutieren", "Mutate structure");
        t.def("Werte mutieren", "Mutate values");
        t.def("Es sind noch andere Fenster offen, die mit dieser Bilderzüchtung zu tun haben. Wollen Sie wirklich beenden?",
                "There are other windows still opened that are related to this image breed. Do you really want to exit?");
        t.def("Es gibt noch offene Fenster", "There are still open windows");
        t.def("Sie haben Veränderungen an der Datei vorgenommen. Wollen Sie die Datei speichern?",
                "You have changed the file. Do you want to save it?");
        t.def("Speichern vor dem Schließen", "Save before closing");
        t.def("Dateiformat", "File format");
        t.def("Operatoren", "Operators");
        t.def("Berechnung", "Computation");
        t.def("Logarithmus Naturalis", "Natural logarithm");
        t.def("<html>Geben Sie die Rohdaten ein, die Sie bei einem <br>vorangegangenen gescheiterten Speicherversuch bekommen haben.",
                "<html>Enter the raw data that you obtained <br>at a previous failed attempt to save.");
        t.def("Rohdaten eingeben", "Enter raw data");
        t.def("<html>Die Datei konnte nicht gespeichert werden. <br>Kopieren Sie die folgenden Rohndaten in eine Textdatei. <br>Sie können sie dann später mit dem Menupunkt <br>'Datei/Bilderzüchtung hinzufügen (Rohdaten)...' wieder laden.",
                "<html>File could not be saved. <br>Copy the following raw Data to a text file. <br>Then you can load them again later <br>using the menu item 'File/Add image breed (raw data)...'.");
        t.def("Rohdaten manuell speichern", "Save raw data manually");
        t.def("Programm starten", "Start program");
        t.def("Keine Berechtigung zum Öffnen von Dateien", "No permission to open files");
        t.def("Fehler", "Error");
        // Paste and Copy use English keys, unlike most entries, so the German table must translate
        // them while this one maps them to themselves.
        t.def("Paste", "Paste");
        t.def("Copy", "Copy");
        t.def("Bild löschen", "Delete image");
        t.def("", "");
        t.def("", "");
        t.def("", "");
        t.def("", "");
        t.def("", "");
        t.def("", "");
        t.def("", "");
        t.def("", "");
        t.def("", "");
        t.def("", "");
        t.def("", "");
        t.def("", "");
        // Registered under the language code of Locale.ENGLISH, which is also the fallback
        // stdTranslator uses when the default locale has no table.
        Translator.addTranslator(Locale.ENGLISH, t);

        // Quiet, so German keys with no entry here return themselves without a warning; since most
        // keys are already German, only English-keyed strings need entries.
        Translator german = new Translator(true);

        german.def("Ctrl", "Strg");
        german.def("Paste", "Einfügen");
        german.def("Copy", "Kopieren");

        // A second registration for the same language code would replace this one, because
        // addTranslator simply puts into a HashMap.
        Translator.addTranslator(Locale.GERMAN, german);
    }

    /**
     * Its body is empty; calling it is enough because invoking a static method triggers class
     * initialization, which runs the static block above if it has not yet run.
     */
    public static void load() {
    }
}
