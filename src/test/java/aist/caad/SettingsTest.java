/*
 * Drives the settings dialog and checks that OK writes each level and applies it, while Reset and
 * Cancel leave every level as it was. BreedFixture's answer is given one action per dialog that a
 * later menu call opens. inDialog turns an action on the SettingsDialog into an action on the
 * enclosing JDialog. set finds a setting's spinner in one column, ticks its box and enters the
 * value. The test runs inside keepingSettingsFiles and reads the written user file through
 * settingsFiles.
 */
package aist.caad;

import static aist.caad.BreedFixture.NET;
import static aist.caad.BreedFixture.answer;
import static aist.caad.BreedFixture.breed;
import static aist.caad.BreedFixture.find;
import static aist.caad.BreedFixture.keepingSettingsFiles;
import static aist.caad.BreedFixture.menu;
import static aist.caad.BreedFixture.settingsFiles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.FileInputStream;
import java.util.Collections;
import java.util.Map;
import java.util.Properties;
import java.util.function.Consumer;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JSpinner;

import org.junit.Test;

/** The settings dialog with its four levels. */
public class SettingsTest {

	/** In the dialog's column, ticks the box of the setting and gives it the value. */
	static void set(Map<String, JComponent> column, String setting, int value) {
		// The cast only holds for settings that the column shows as a spinner.
		JSpinner spinner = (JSpinner) column.get(setting);
		// The Enabler that holds the checkbox ena sits two containers above the spinner.
		SettingsDialog.Enabler box = (SettingsDialog.Enabler) spinner.getParent().getParent();
		// doClick toggles the box, so it is clicked only when unticked; a second click would
		// untick it.
		if (!box.ena.isSelected())
			box.ena.doClick();
		spinner.setValue(value);
	}

	static Consumer<JDialog> inDialog(Consumer<SettingsDialog> action) {
		// Takes the first SettingsDialog found inside the dialog.
		return d -> action.accept(find(d, SettingsDialog.class).get(0));
	}

	@Test
	public void okSavesTheLevelsAndTheyTakeEffectWhileResetAndCancelChangeNothing() throws Exception {
		keepingSettingsFiles(() -> {
			ImgBreed ib = breed(NET);
			answer(inDialog(sd -> {
				set(sd.userItems, "calc.java.simultan", 5);
				set(sd.thisItems, "breed.operator.sqrt", 9);
				set(sd.allUsersItems, "breed.operator.ln", 4);
				sd.buttonOk.doClick();
			}));
			// Opening the settings item of the first slot shows the dialog that the action above
			// fills in.
			menu(ib, ib.slots.get(0), ib.settings);
			// The user level's calc.java.simultan of 5 becomes the CPU mutex limit, and the sqrt
			// and ln values show up as that many entries in the operator list.
			assertEquals(5, ImgBreed.cpuMutex.maxN);
			assertEquals(9, Collections.frequency(ib.operators, "sqrt"));
			assertEquals(4, Collections.frequency(ib.operators, "ln"));
			assertEquals("9", ib.thisFileSettings.getProperty("breed.operator.sqrt"));
			Properties user = new Properties();
			// Index 1 is the user file: it holds the user setting but not the all-users ln value,
			// whose file at index 0 is only checked for existence.
			try (FileInputStream in = new FileInputStream(settingsFiles()[1])) {
				user.load(in);
			}
			assertEquals("5", user.getProperty("calc.java.simultan"));
			assertNull(user.getProperty("breed.operator.ln"));
			assertTrue(settingsFiles()[0].exists());

			// The first dialog's edits are undone by Reset before OK, and the second's are dropped
			// by Cancel, so 5 and 9 must still hold afterwards.
			answer(inDialog(sd -> {
				set(sd.userItems, "calc.java.simultan", 8);
				set(sd.thisItems, "breed.operator.sqrt", 1);
				sd.buttonReset.doClick();
				sd.buttonOk.doClick();
			}), inDialog(sd -> {
				set(sd.userItems, "calc.java.simultan", 8);
				set(sd.newItems, "breed.operator.ln", 2);
				sd.buttonCancel.doClick();
			}));
			// The menu is opened twice, once for each of the two actions.
			menu(ib, ib.slots.get(0), ib.settings);
			menu(ib, ib.slots.get(0), ib.settings);
			assertEquals(5, ImgBreed.cpuMutex.maxN);
			assertEquals("5", ImgBreed.user.getProperty("calc.java.simultan"));
			assertEquals(9, Collections.frequency(ib.operators, "sqrt"));
			assertFalse(ImgBreed.newFileSettings.containsKey("breed.operator.ln"));
			ib.dispose();
		});
	}
}
