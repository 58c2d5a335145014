/*
 * Closes a breed window that has a zoom window open and unsaved changes. A warning about the open
 * windows comes first, then the question whether to save; an answer to either can stop the close.
 * The test runs inside keepingSettingsFiles because a completed close writes the user's settings
 * file, settingsFiles()[1].
 */
package aist.caad;

import static aist.caad.BreedFixture.DIR;
import static aist.caad.BreedFixture.NET;
import static aist.caad.BreedFixture.answer;
import static aist.caad.BreedFixture.breed;
import static aist.caad.BreedFixture.choose;
import static aist.caad.BreedFixture.find;
import static aist.caad.BreedFixture.keepingSettingsFiles;
import static aist.caad.BreedFixture.menu;
import static aist.caad.BreedFixture.settingsFiles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

import org.junit.Test;

/** Closing the window. */
public class CloseTest {

	@Test
	public void warnsAboutOpenWindowsAndAsksToSaveChanges() throws Exception {
		keepingSettingsFiles(() -> {
			ImgBreed ib = breed(NET);
			File f = new File(DIR, "close.zib");
			f.delete();
			ib.gesturePerformed(ib.slots.get(0), "", 0);
			menu(ib, ib.slots.get(0), ib.mag300);
			assertEquals(1, ib.openWindows.size());

			// NO to the open-windows warning keeps the window, and nothing else is asked.
			Thread t = answer(choose(JOptionPane.NO_OPTION));
			ib.windowClosing(ib);
			t.join();
			// a breed without a file, saved, but the file dialog cancelled
			t = answer(choose(JOptionPane.YES_OPTION), choose(JOptionPane.YES_OPTION),
					d -> find(d, JFileChooser.class).get(0).cancelSelection());
			ib.windowClosing(ib);
			t.join();
			assertTrue(ib.isDisplayable());
			ib.file = f;
			// With a file set, CANCEL at the save question also keeps the window. The settings
			// file has not been written yet.
			t = answer(choose(JOptionPane.YES_OPTION), choose(JOptionPane.CANCEL_OPTION));
			ib.windowClosing(ib);
			t.join();
			assertTrue(ib.isDisplayable());
			assertFalse(settingsFiles()[1].exists());

			t = answer(choose(JOptionPane.YES_OPTION), choose(JOptionPane.NO_OPTION));
			// A real closing event, answered YES and then NO. The window goes, along with its zoom
			// windows. No breed file is written, but the user's settings file is.
			ib.dispatchEvent(new WindowEvent(ib, WindowEvent.WINDOW_CLOSING));
			t.join();
			assertFalse(ib.isDisplayable());
			assertTrue(ib.openWindows.isEmpty());
			assertFalse(f.exists());
			assertTrue(settingsFiles()[1].exists());
		});
	}
}
