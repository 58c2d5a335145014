/*
 * Each test breeds one net, opens a ManualValueChanger on its slot with the gesture ">,v,<" and
 * disposes the breed afterwards. The first test moves the chosen constant with the slider in
 * multiplicative and additive mode, undoes the change with reset and resetAll, and adds the result
 * to the breed as a new slot. It also checks that a slot without constants opens no changer. The
 * second test adds frames to the animation and reads the finished movie out of the MoviePlayer
 * dialog through answer.
 */
package aist.caad;

import static aist.caad.BreedFixture.NET;
import static aist.caad.BreedFixture.answer;
import static aist.caad.BreedFixture.breed;
import static aist.caad.BreedFixture.computed;
import static aist.caad.BreedFixture.find;
import static aist.caad.BreedFixture.pixels;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JOptionPane;

import org.junit.After;
import org.junit.Test;

/** Editing values by hand, and the animation made from them. */
public class ValueChangerTest {

	/**
	 * JUnit makes a new instance for each test, so every test gets its own breed and slot.
	 */
	ImgBreed ib = breed(NET);
	ImgSlot slot = ib.slots.get(0);

	@After
	public void close() {
		ib.dispose();
	}

	ManualValueChanger open() {
		ib.gesturePerformed(slot, ">,v,<", 0);
		// The changer is taken as the first entry of openWindows.
		return (ManualValueChanger) ib.openWindows.iterator().next();
	}

	@Test
	public void theSliderChangesTheChosenConstantAndResetsRestoreIt() throws Exception {
		ManualValueChanger mc = open();
		// S1 and S2 are used, the unused S3 is not offered; the changer works on a copy
		assertEquals(2, mc.usedConstants.length);
		assertNotSame(slot.producer, mc.prod);
		assertEquals("0.5|0.25", mc.usedConstants[0].toString());

		// multiplicative: the point is a logarithm, ln 2 doubles the constant
		mc.cs.setValue(Math.log(2), 0);
		assertEquals(1.0, mc.usedConstants[0].re, 1e-12);
		assertEquals(0.5, mc.usedConstants[0].im, 1e-12);
		// Radio button 1 chooses the second constant and add switches to additive mode, so 2.0|0.0
		// plus 0.25|-0.5 gives 2.25|-0.5.
		mc.radioButtons[1].doClick();
		mc.add.doClick();
		mc.cs.setValue(0.25, -0.5);
		assertEquals("2.25|-0.5", mc.usedConstants[1].toString());
		// reset restores only the chosen constant, which goes back to 2.0|0.0 while the first
		// keeps 1.0; resetAll also brings the first back to 0.5|0.25.
		mc.reset.doClick();
		assertEquals("2.0|0.0", mc.usedConstants[1].toString());
		assertEquals(1.0, mc.usedConstants[0].re, 1e-12);
		mc.resetAll.doClick();
		assertEquals("0.5|0.25", mc.usedConstants[0].toString());

		// Still additive: 2.0|0.0 plus 0.25|0.25 gives 2.25|0.25, which the new slot's producer
		// carries while the original slot's constant stays 2.0|0.0.
		mc.cs.setValue(0.25, 0.25);
		mc.addToBreed.doClick();
		assertEquals(2, ib.slots.size());
		ImageNet added = ib.slots.get(1).producer;
		computed(ib.slots.get(1));
		assertNotSame(mc.prod, added);
		assertEquals("2.25|0.25", added.consts.get(2).output.toString());
		assertEquals("2.0|0.0", slot.producer.consts.get(2).output.toString());
		mc.dispose();
		// Closing is not immediate, so the test waits up to 100 × 20 ms for openWindows to empty.
		for (int i = 0; i < 100 && !ib.openWindows.isEmpty(); i++)
			Thread.sleep(20);
		assertTrue(ib.openWindows.isEmpty());

		// an image without constants has nothing to change
		ImgSlot plain = new ImgSlot(ib);
		ib.addSlot(plain);
		ib.gesturePerformed(plain, ">,v,<", 0);
		assertEquals("This image does not have aney mutable parameters", ib.statusLabel.getText());
		assertTrue(ib.openWindows.isEmpty());
	}

	@Test
	public void theAnimationBlendsTheAddedFramesIntoFiftyPictures() throws Exception {
		ManualValueChanger mc = open();
		// Two clicks on addToAni give a frame count of six.
		mc.addToAni.doClick();
		mc.cs.setValue(0.9, 0.9);
		mc.addToAni.doClick();
		assertEquals(6, mc.ani.frameCount);
		BufferedImage[][] movie = new BufferedImage[1][];
		// answer handles the dialog on its own thread: it keeps the movie and confirms the option
		// pane with OK, and join waits for it.
		Thread t = answer(d -> {
			movie[0] = find(d, MoviePlayer.class).get(0).movie;
			find(d, JOptionPane.class).get(0).setValue(JOptionPane.OK_OPTION);
		});
		mc.makeAni.doClick();
		t.join();
		// Fifty frames, each 90 × 90; more than one distinct pixel content shows the frames are
		// blended rather than repeated.
		assertEquals(50, movie[0].length);
		Set<String> different = new HashSet<>();
		for (BufferedImage frame : movie[0]) {
			assertEquals(90, frame.getWidth());
			assertEquals(90, frame.getHeight());
			different.add(java.util.Arrays.toString(pixels(frame)));
		}
		assertTrue(different.size() > 1);
		mc.dispose();
	}
}
