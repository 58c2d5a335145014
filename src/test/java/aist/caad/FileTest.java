/*
 * Saves, reads and adds breeds through the window's file commands and ImgBreed's static readers.
 * File choosers and option panes are answered through answer. Before each test a breed of two
 * slots is built, the first with a name and a date attribute. After each test every frame is
 * disposed, including windows that open creates. assertSameSlots compares slots by the hashCode2
 * of their nets, their names and their dates.
 */
package aist.caad;

import static aist.caad.BreedFixture.DIR;
import static aist.caad.BreedFixture.NET;
import static aist.caad.BreedFixture.NET2;
import static aist.caad.BreedFixture.answer;
import static aist.caad.BreedFixture.breed;
import static aist.caad.BreedFixture.choose;
import static aist.caad.BreedFixture.computed;
import static aist.caad.BreedFixture.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.Consumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;

import org.junit.After;
import org.junit.Test;

/** Saving, opening and adding breeds. */
public class FileTest {

	ImgBreed ib = breed(NET + "#name=first#date=kf12oi", NET2);

	@After
	public void close() {
		for (Frame f : Frame.getFrames())
			f.dispose();
	}

	/**
	 * Runs a menu command directly through actionPerformed, with the item as the event source, as
	 * a click on the item would.
	 */
	void act(JMenuItem item) {
		ib.actionPerformed(new ActionEvent(item, ActionEvent.ACTION_PERFORMED, ""));
	}

	/**
	 * An answer for a file dialog: selects f and approves it, as the Open or Save button would.
	 */
	static Consumer<JDialog> pick(File f) {
		return d -> {
			JFileChooser fc = find(d, JFileChooser.class).get(0);
			fc.setSelectedFile(f);
			fc.approveSelection();
		};
	}

	/** Both breeds hold the same images: nets, names and dates. */
	static void assertSameSlots(ImgBreed expected, ImgBreed actual, int from) {
		for (int i = 0; i < expected.slots.size(); i++) {
			// Expected slot i is matched with actual slot from + i. Both nets are dehibernated
			// before hashCode2 is taken.
			ImgSlot e = expected.slots.get(i), a = actual.slots.get(from + i);
			computed(a);
			e.producer.dehibernate();
			a.producer.dehibernate();
			assertEquals(e.producer.hashCode2(), a.producer.hashCode2());
			assertEquals(e.name, a.name);
			assertEquals(e.date, a.date);
		}
	}

	@Test
	public void aZibRoundTripKeepsNamesDatesNetsAndSettings() throws Exception {
		File f = new File(DIR, "round.zib");
		f.delete();
		// The name holds # and _, which the breed text uses as separators, plus a backslash and a
		// newline. All of them must come back unchanged.
		ib.slots.get(1).setName("a#b_c\\d\ne");
		ib.thisFileSettings.setProperty("zib.main.encoding", "UTF-16");
		ib.file = f;
		// The gesture "<,<" saves to ib.file. The name ends in .zib, so a zip is written, with the
		// chosen encoding as the main.ib entry's comment and a settings.txt entry.
		ib.gesturePerformed(ib.slots.get(0), "<,<", 0);
		assertEquals("Saved file", ib.statusLabel.getText());
		assertFalse(ib.changed);
		try (ZipFile zf = new ZipFile(f)) {
			assertEquals("ENCODING:UTF-16", zf.getEntry("main.ib").getComment());
			assertTrue(zf.getEntry("settings.txt") != null);
		}
		ImgBreed loaded = ImgBreed.restoreFromZib(f);
		assertEquals(2, loaded.slots.size());
		assertSameSlots(ib, loaded, 0);
		assertEquals("a#b_c\\d\ne", loaded.slots.get(1).name);
		assertEquals("UTF-16", loaded.thisFileSettings.getProperty("zib.main.encoding"));
	}

	@Test
	public void anotherNameIsSavedAsPlainTextAndANameWithoutDotGetsZib() throws Exception {
		// A file whose name does not end in .zib is written as plain text beginning with the e3
		// header. restoreFromZib still reads it.
		File f = new File(DIR, "plain.ib");
		ib.file = f;
		act(ib.save);
		assertTrue(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).startsWith("e3#ver=0\n"));
		assertSameSlots(ib, ImgBreed.restoreFromZib(f), 0);

		File named = new File(DIR, "named.zib");
		named.delete();
		// Save as with the name "named", which has no dot, becomes named.zib. That name also shows
		// in the window title.
		answer(pick(new File(DIR, "named")));
		act(ib.saveAs);
		assertEquals(named, ib.file);
		assertEquals("Breeding images: named.zib", ib.getTitle());
		assertSameSlots(ib, ImgBreed.restoreFromZib(named), 0);
	}

	@Test
	public void whatIsNotUnderstoodIsKeptOnSave() {
		// The unknown header entries ver=1 and future=7, the unknown attribute color=blue and the
		// X_9 line of an unknown kind are all kept. saveToString writes each back where it stood.
		ImgBreed read = ImgBreed.restoreFrom("e3#ver=1#future=7\n#\nS_1#" + NET + "#name=x#color=blue#\nX_9#whatever#data\n");
		assertEquals(1, read.slots.size());
		assertEquals("[color=blue]", read.slots.get(0).didntUnderstand.toString());
		String saved = read.saveToString();
		assertTrue(saved, saved.startsWith("e3#ver=1#future=7\nS_1#"));
		assertTrue(saved, saved.contains("#name=x#color=blue#\n"));
		assertTrue(saved, saved.endsWith("\nX_9#whatever#data\n"));
		read.dispose();
	}

	@Test
	public void olderLevelsAreReadAndUnknownNamesLeaveTheImageUncomputed() throws Exception {
		// Levels e2 and e1 write the net with ä in place of _; a name's ä reads back as _. Level
		// e0 holds plain nets, one per line. All three read to the same net as the current format.
		String coded = NET.replace('_', '\u00e4');
		ImgBreed[] levels = { ImgBreed.restoreFrom("e2\n" + coded + "#name=a\u00e4b#\n"),
				ImgBreed.restoreFrom("e1\n" + coded + "#\n"), ImgBreed.restoreFrom("e0\n" + NET + "#\n" + NET + "#\n") };
		assertEquals("a_b", levels[0].slots.get(0).name);
		assertEquals(2, levels[2].slots.size());
		ImageNet net = breed(NET).slots.get(0).producer;
		net.dehibernate();
		for (ImgBreed read : levels) {
			read.slots.get(0).producer.dehibernate();
			assertEquals(net.hashCode2(), read.slots.get(0).producer.hashCode2());
		}

		// With a reference to S99, which is not in the net, the net still reads. Its calculation,
		// however, ends with the message "Unknown function", no image, and unsupportedFunctions
		// set.
		ImgBreed unknown = ImgBreed.restoreFrom("e3#ver=0\n" + NET.replace("S7 * S0", "S7 * S99") + "#\n");
		ImgSlot s = unknown.slots.get(0);
		s.startCalculationThread().join();
		assertEquals("Unknown function", s.message);
		assertEquals(null, s.dim);
		assertTrue(s.producer.unsupportedFunctions);
		unknown.dispose();
	}

	@Test
	public void aZipWithoutMainIbIsRefused() throws Exception {
		File f = new File(DIR, "other.zib");
		// The zip holds a valid net, but under another entry name. Reading it must fail with an
		// IOException saying that main.ib is missing.
		try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(f))) {
			z.putNextEntry(new ZipEntry("other.txt"));
			z.write(NET.getBytes(StandardCharsets.UTF_8));
		}
		try {
			ImgBreed.restoreFromZib(f);
			fail();
		} catch (IOException x) {
			assertEquals("No main.ib entry", x.getMessage());
		}
	}

	@Test
	public void whenWritingFailsTheRawTextIsShown() throws Exception {
		String[] shown = new String[1];
		// The directory "missing" is never created here, so writing fails. The dialog then shows
		// the breed as text, which must read back to the same slots, and the status line reports
		// the error.
		ib.file = new File(DIR, "missing/failed.zib");
		Thread t = answer(d -> {
			shown[0] = find(d, JTextArea.class).get(0).getText();
			find(d, JOptionPane.class).get(0).setValue(JOptionPane.OK_OPTION);
		});
		act(ib.save);
		t.join();
		assertSameSlots(ib, ImgBreed.restoreFrom(shown[0]), 0);
		assertTrue(ib.statusLabel.getText().startsWith("Error saving file: "));
	}

	@Test
	public void opensAddsAndAddsRawData() throws Exception {
		ImgBreed other = breed(NET2 + "#name=other");
		File f = new File(DIR, "other.zib"), plain = new File(DIR, "other.ib");
		other.saveToZib(f);
		other.saveToZib(plain);

		answer(pick(plain));
		// open reads the file into a new window of its own. That window is found among the showing
		// frames by its file.
		act(ib.open);
		ImgBreed opened = null;
		for (Frame fr : Frame.getFrames())
			if (fr instanceof ImgBreed && fr.isShowing() && plain.equals(((ImgBreed) fr).file))
				opened = (ImgBreed) fr;
		assertSameSlots(other, opened, 0);
		// The opened window breeds on its own: ">,<" adds five mutants there, 1 + 5 = 6 slots.
		opened.gesturePerformed(opened.slots.get(0), ">,<", 0);
		assertEquals(6, opened.slots.size());

		answer(pick(f));
		// load puts the file's slot first in ib, giving 3 slots, so the slot named "first" moves
		// to index 1.
		act(ib.load);
		assertEquals(3, ib.slots.size());
		assertSameSlots(other, ib, 0);
		assertEquals("first", ib.slots.get(1).name);

		answer(d -> {
			find(d, JTextArea.class).get(0).setText(other.saveToString());
			find(d, JOptionPane.class).get(0).setValue(JOptionPane.OK_OPTION);
		});
		// loadRaw reads breed text pasted into the dialog's text area, adds it first in the same
		// way, and marks the breed changed. Cancelling the dialog adds nothing.
		act(ib.loadRaw);
		assertEquals(4, ib.slots.size());
		assertSameSlots(other, ib, 0);
		assertEquals("other", ib.slots.get(1).name);
		assertTrue(ib.changed);

		answer(choose(JOptionPane.CANCEL_OPTION));
		act(ib.loadRaw);
		assertEquals(4, ib.slots.size());
	}
}
