/*
 * Works the image pop-up menu and its mouse gestures on a breed of three slots: deleting to the
 * trash and restoring, naming, the information submenu, zoom windows, and saving an image as PNG.
 * menu opens the pop-up with a right click on a slot before choosing the item, so the item acts on
 * that slot. The first slot has a date and an attribute the reader does not understand.
 */
package aist.caad;

import static aist.caad.BreedFixture.DIR;
import static aist.caad.BreedFixture.NET;
import static aist.caad.BreedFixture.NET2;
import static aist.caad.BreedFixture.answer;
import static aist.caad.BreedFixture.breed;
import static aist.caad.BreedFixture.click;
import static aist.caad.BreedFixture.computed;
import static aist.caad.BreedFixture.find;
import static aist.caad.BreedFixture.menu;
import static aist.caad.BreedFixture.pixels;
import static aist.caad.BreedFixture.render;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

import org.junit.After;
import org.junit.Test;

/** The Image menu and its gestures. */
public class ImageMenuTest {

	ImgBreed ib = breed(NET + "#date=kf12oi#color=blue", NET2, NET);
	ImgSlot s0 = ib.slots.get(0), s1 = ib.slots.get(1), s2 = ib.slots.get(2);

	@After
	public void close() {
		ib.dispose();
	}

	MouseEvent ctrlShiftRightClick(ImgSlot on) {
		return click(on, MouseEvent.BUTTON3,
				InputEvent.BUTTON3_DOWN_MASK | InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK);
	}

	@Test
	public void deletedImagesGoToTheTrashAndComeBackToTheirPlace() {
		// Deleting s1 moves it to trash place 0. A left click on that place puts it back at its
		// old index 1 and frees the place. The slot is again linked to the window and watched for
		// gestures.
		menu(ib, s1, ib.löschen);
		assertEquals(2, ib.slots.size());
		assertSame(s1, ib.trashCan.tarr[0].slotRef.get());
		ib.trashCan.tarr[0].mousePressed(click(ib.trashCan.tarr[0], MouseEvent.BUTTON1, InputEvent.BUTTON1_DOWN_MASK));
		assertEquals(List.of(s0, s1, s2), ib.slots);
		assertTrue(ib.trashCan.tarr[0].isFree());
		assertSame(ib, s1.breed);
		assertTrue(ib.gestureManager.getWatchState(s1));

		// Ctrl+Shift+right click deletes at once, without a menu. s0 and s2 fill trash places 0
		// and 1. Place 1 records index 1, the position s2 had after s0 had gone.
		ib.mousePressed(s0, ctrlShiftRightClick(s0));
		ib.mousePressed(s2, ctrlShiftRightClick(s2));
		ib.mousePressed(s1, ctrlShiftRightClick(s1));
		assertEquals(List.of(s1), ib.slots);
		assertSame(s0, ib.trashCan.tarr[0].slotRef.get());
		assertSame(s2, ib.trashCan.tarr[1].slotRef.get());
		assertEquals(1, ib.trashCan.tarr[1].index);
		// The nest holds one component per slot, so a deleted image also leaves the window.
		assertEquals(ib.slots.size(), ib.nest.getComponentCount());
		ib.trashCan.setVisible(true);
		assertTrue(ib.trashCan.isShowing());
	}

	@Test
	public void theTitleFieldNamesTheImageAndTheInformationListsItsDateAndAttributes() {
		ib.mousePressed(s1, click(s1, MouseEvent.BUTTON3, InputEvent.BUTTON3_DOWN_MASK));
		// Text entered in the title field becomes the slot's name and is saved as a name
		// attribute. An empty text sets the name back to null.
		ib.imgMenuTitl.setText("Sunset");
		ib.actionPerformed(new ActionEvent(ib.imgMenuTitl, ActionEvent.ACTION_PERFORMED, ""));
		assertEquals("Sunset", s1.name);
		assertTrue(ib.saveToString().contains("#name=Sunset#"));
		ib.imgMenuTitl.setText("");
		ib.actionPerformed(new ActionEvent(ib.imgMenuTitl, ActionEvent.ACTION_PERFORMED, ""));
		assertNull(s1.name);
		// The first item of the information submenu shows the date. After the right click on s1,
		// which has none, it reads "Unknown date".
		JLabel date = (JLabel) ib.imgInfo.getMenuComponent(0);
		assertEquals("Unknown date", date.getText());

		List<String> listed = new ArrayList<>();
		answer(d -> {
			for (JLabel l : find(d, JLabel.class))
				listed.add(l.getText());
			find(d, JOptionPane.class).get(0).setValue(JOptionPane.OK_OPTION);
		});
		// Opening the menu on s0 changes that label to its date. ddntndrstnd lists the attribute
		// it did not understand, color=blue.
		menu(ib, s0, ib.ddntndrstnd);
		assertTrue(date.getText().startsWith("Date: "));
		assertEquals(List.of("The following attributes of this image were not understood by this program version:",
				"color=blue"), listed);
	}

	@Test
	public void theZoomWindowComputesTheSameNetLargerAndLeavesTheImageAlone() throws Exception {
		BufferedImage image = computed(s0);
		computed(s1);
		menu(ib, s0, ib.mag300);
		// A shift left click opens a zoom window as mag300 does, so two windows are open.
		ib.mousePressed(s1, click(s1, MouseEvent.BUTTON1, InputEvent.BUTTON1_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK));
		assertEquals(2, ib.openWindows.size());
		// The loop runs over a copy because closing each zoom window empties openWindows. Each
		// zoom holds an ImgSlot with one of the two nets, computed at 300x300.
		for (JFrame zoom : new ArrayList<>(ib.openWindows)) {
			ImgSlot copy = find(zoom.getContentPane(), ImgSlot.class).get(0);
			assertTrue(copy.producer == s0.producer || copy.producer == s1.producer);
			int[] shown = pixels(computed(copy));
			assertArrayEquals(render(copy.producer, 300), shown);
			zoom.dispatchEvent(new WindowEvent(zoom, WindowEvent.WINDOW_CLOSING));
		}
		assertTrue(ib.openWindows.isEmpty());
		// The small slot keeps its image object, its window and its gesture watching. Its pixels
		// still match its net drawn at 100x100.
		assertSame(image, s0.dim);
		assertSame(ib, s0.breed);
		assertTrue(ib.gestureManager.getWatchState(s0));
		assertArrayEquals(render(s0.producer, 100), pixels(s0.dim));
	}

	@Test
	public void anImageIsSavedAsPngBesideTheBreedFile() throws Exception {
		ib.file = new File(DIR, "png.zib");
		computed(s0);
		ib.saveImage(s0, false);
		assertEquals("Image has been saved", ib.statusLabel.getText());
		// The PNG goes to a directory named after the breed file plus "-images". Its name is the
		// slot index, $, the net's hashCode2 and the size. Only the slot that was asked for is
		// written.
		File png = new File(DIR, "png.zib-images/0$" + s0.producer.hashCode2() + " 100x100.png");
		BufferedImage read = ImageIO.read(png);
		assertEquals(100, read.getWidth());
		assertArrayEquals(pixels(s0.dim), pixels(read));
		assertFalse(new File(DIR, "png.zib-images/1$" + s1.producer.hashCode2() + " 100x100.png").exists());
	}
}
