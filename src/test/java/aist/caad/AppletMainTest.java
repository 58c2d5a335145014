/*
 * Builds the program's applet, presses its button and checks that the breed window opens in applet
 * mode. In that mode opening and adding files are refused, and saving shows the breed as text to
 * copy. The answering thread from answer must be started before the three actions, because each
 * action blocks in its modal dialog until the dialog is answered.
 */
package aist.caad;

import static aist.caad.BreedFixture.answer;
import static aist.caad.BreedFixture.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;

import org.junit.Test;

/** The program as an applet; its button is the first string this JVM translates. */
public class AppletMainTest {

	@Test
	public void theButtonOpensTheBreedWindowInAppletMode() throws Exception {
		AppletMain applet = new AppletMain();
		JButton start = find(applet.getContentPane(), JButton.class).get(0);
		assertEquals("Start program", start.getText());

		// The click sets ImgBreed.appletMode and shows a breed window. The loop below takes the
		// showing ImgBreed from all frames; if there are several, the last one found wins.
		start.doClick();
		ImgBreed ib = null;
		for (Frame f : Frame.getFrames())
			if (f instanceof ImgBreed && f.isShowing())
				ib = (ImgBreed) f;
		assertTrue(ImgBreed.appletMode);
		assertEquals("Nest", ib.tabs.getTitleAt(0));
		assertEquals("Trash", ib.tabs.getTitleAt(1));

		// open and add refuse; saving shows the raw data to copy
		List<String> said = new ArrayList<>();
		String[] raw = new String[1];
		// Three dialogs are answered in turn. For the refusals of open and of load, the first
		// label's text is collected. The third is the save dialog, whose text area holds the raw
		// breed text.
		Thread t = answer(d -> {
			said.add(find(d, JLabel.class).get(0).getText());
			find(d, JOptionPane.class).get(0).setValue(JOptionPane.OK_OPTION);
		}, d -> {
			said.add(find(d, JLabel.class).get(0).getText());
			find(d, JOptionPane.class).get(0).setValue(JOptionPane.OK_OPTION);
		}, d -> {
			raw[0] = find(d, JTextArea.class).get(0).getText();
			find(d, JOptionPane.class).get(0).setValue(JOptionPane.OK_OPTION);
		});
		ib.actionPerformed(new ActionEvent(ib.open, ActionEvent.ACTION_PERFORMED, ""));
		ib.actionPerformed(new ActionEvent(ib.load, ActionEvent.ACTION_PERFORMED, ""));
		ib.actionPerformed(new ActionEvent(ib.save, ActionEvent.ACTION_PERFORMED, ""));
		// Waits for all three answers, so that said and raw are filled before the asserts read
		// them.
		t.join();
		assertEquals("[No permission to open files, No permission to open files]", said.toString());
		// The shown text reads back as a breed with one slot, the single image the window holds.
		assertEquals(1, ImgBreed.restoreFrom(raw[0]).slots.size());
		ib.dispose();
	}
}
