/*
 * Program menu commands on a breed of two slots: a new window, reloading settings, forgetting and
 * recomputing images, the gamma slider, and the help and about dialogs. Every frame is disposed
 * after each test, including the windows the commands open.
 */
package aist.caad;

import static aist.caad.BreedFixture.NET;
import static aist.caad.BreedFixture.NET2;
import static aist.caad.BreedFixture.answer;
import static aist.caad.BreedFixture.breed;
import static aist.caad.BreedFixture.computed;
import static aist.caad.BreedFixture.find;
import static aist.caad.BreedFixture.keepingSettingsFiles;
import static aist.caad.BreedFixture.menu;
import static aist.caad.BreedFixture.settingsFiles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.awt.image.BufferedImage;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JOptionPane;

import org.junit.After;
import org.junit.Test;

/** New file, reloading, recalculating, gamma, help and about. */
public class ProgramMenuTest {

	ImgBreed ib = breed(NET, NET2);

	@After
	public void close() {
		for (Frame f : Frame.getFrames())
			f.dispose();
	}

	@Test
	public void aNewFileTakesTheSettingsForNewFiles() {
		// A setting breed.operator.X=n puts X into operators n times. Setting + to 7 for new files
		// gives the new window 7 entries, while ib keeps its 2.
		ImgBreed.newFileSettings.setProperty("breed.operator.+", "7");
		menu(ib, ib.slots.get(0), ib.newFile);
		ImgBreed created = null;
		for (Frame f : Frame.getFrames())
			if (f instanceof ImgBreed && f != ib && f.isShowing())
				created = (ImgBreed) f;
		assertEquals(1, created.slots.size());
		assertTrue(created.thisFileSettings.containsKey("breed.operator.+"));
		assertEquals(7, Collections.frequency(created.operators, "+"));
		assertEquals(2, Collections.frequency(ib.operators, "+"));
	}

	@Test
	public void settingsAreReloadedAndImagesRecalculated() throws Exception {
		// The user's settings file is written inside keepingSettingsFiles, so it is restored
		// afterwards. Reloading reads sqrt=12 into 12 entries.
		keepingSettingsFiles(() -> {
			try (FileWriter w = new FileWriter(settingsFiles()[1])) {
				w.write("breed.operator.sqrt=12\n");
			}
			menu(ib, ib.slots.get(0), ib.reloadSettings);
			assertEquals(12, Collections.frequency(ib.operators, "sqrt"));
		});
		List<BufferedImage> before = new ArrayList<>();
		for (ImgSlot s : ib.slots)
			before.add(computed(s));
		// forgetImages clears every dim. No computed call follows, so only the window's own
		// repainting can compute them again; this is checked by new image objects with the same
		// pixel count.
		menu(ib, ib.slots.get(0), ib.forgetImages);
		for (ImgSlot s : ib.slots)
			assertNull(s.dim);
		// the window's repaint alone computes them again
		for (int i = 0; i < 2; i++) {
			ImgSlot s = ib.slots.get(i);
			for (int k = 0; k < 400 && s.dim == null; k++)
				Thread.sleep(50);
			assertNotSame(before.get(i), s.dim);
			assertEquals(BreedFixture.pixels(before.get(i)).length, BreedFixture.pixels(s.dim).length);
		}
	}

	@Test
	public void theGammaSliderRedrawsTheImagesThroughItsTable() throws Exception {
		ImgSlot s = ib.slots.get(0);
		BufferedImage image = computed(s);
		// Slider value 5 gives gamma 0.5. The table values match 255*(v/255)^0.5 rounded: 64 gives
		// 127.75, so 128, and 128 gives 180.67, so 181.
		ib.gammaSlider.setValue(5);
		assertEquals(0.5, ib.getGamma(), 0);
		assertEquals(128, ib.gammaTab[64]);
		assertEquals(181, ib.gammaTab[128]);
		// Waits until the gamma thread has left a separate gim and ended. dim stays the raw image,
		// and each gim pixel, with the alpha bits masked off, equals applyGamma of the raw pixel.
		for (int i = 0; i < 400 && (s.gim == null || s.gim == s.dim || s.gammer != null); i++)
			Thread.sleep(50);
		assertEquals(0.5, s.actualGamma, 0);
		assertTrue(s.dim == image);
		for (int x = 0; x < 100; x += 7)
			for (int y = 0; y < 100; y += 7)
				assertEquals(ImgSlot.applyGamma(image.getRGB(x, y), ib.gammaTab), s.gim.getRGB(x, y) & 0xffffff);
	}

	@Test
	public void gestureHelpAndAboutAreInEnglish() throws Exception {
		List<String> help = new ArrayList<>(), about = new ArrayList<>();
		Thread t = answer(d -> {
			for (JLabel l : find(d, JLabel.class))
				help.add(l.getText());
			find(d, JOptionPane.class).get(0).setValue(JOptionPane.OK_OPTION);
		}, d -> {
			for (JLabel l : find(d, JLabel.class))
				about.add(l.getText());
			find(d, JOptionPane.class).get(0).setValue(JOptionPane.OK_OPTION);
		});
		// The gesture "^,>,v,<,v" opens the gesture help and progInfo opens the about box. The
		// thread above answers them in that order.
		ib.gesturePerformed(ib.slots.get(0), "^,>,v,<,v", 0);
		menu(ib, ib.slots.get(0), ib.progInfo);
		t.join();
		assertEquals("Mouse gestures:", help.get(0));
		assertTrue(help.contains("Make five mutated versions of the image"));
		assertTrue(help.contains("Ctrl+Shift+Right click:"));
		assertTrue(about.get(0), about.get(0).contains("Breeding images"));
		assertTrue(about.get(0), about.get(0).endsWith("Programmed by Max Mustermann"));
	}
}
