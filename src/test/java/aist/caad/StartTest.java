/*
 * Starts the program through ImgBreed.main and finds its windows by scanning the frames that are
 * showing. One test checks that a start with no arguments shows one slot whose image gets
 * computed. Another checks that a start on a saved .zib file restores each slot's producer, name
 * and date and computes them all. A third checks that running a slot's calculation a second time,
 * while a thread is still calculating, leaves the result equal to a single render. Waits poll with
 * short sleeps up to a fixed limit.
 */
package aist.caad;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** The program started without and with a breed file. */
public class StartTest {

	/**
	 * getFrames also returns hidden frames left over from other tests, so only showing ones count.
	 */
	static List<ImgBreed> windows() {
		List<ImgBreed> r = new ArrayList<>();
		for (Frame f : Frame.getFrames())
			if (f instanceof ImgBreed && f.isShowing())
				r.add((ImgBreed) f);
		return r;
	}

	@Test
	public void startsWithOneComputedImage() throws Exception {
		ImgBreed.main(new String[0]);
		List<ImgBreed> shown = windows();
		assertEquals(1, shown.size());
		ImgBreed ib = shown.get(0);
		assertEquals(1, ib.slots.size());
		assertEquals("Breeding images: nameless", ib.getTitle());
		// nothing but the window asks for the image: painting the slot starts its calculation
		ImgSlot s = ib.slots.get(0);
		// Polls up to 400 times at 50 ms, about 20 seconds, for the slot to get its image.
		for (int i = 0; i < 400 && s.dim == null; i++)
			Thread.sleep(50);
		assertEquals(100, s.dim.getWidth());
		ib.dispose();
	}

	@Test
	public void startsOnAFileAndComputesAllItsImages() throws Exception {
		// Two nets, the first with a name and a date, the second with a name only.
		ImgBreed saved = BreedFixture.breed(BreedFixture.NET + "#name=first#date=kf12oi", BreedFixture.NET2 + "#name=second");
		File f = new File(BreedFixture.DIR, "start.zib");
		saved.saveToZib(f);
		List<ImgSlot> before = new ArrayList<>(saved.slots);
		// The saving window is hidden so that windows() finds only the one main opens.
		saved.setVisible(false);

		ImgBreed.main(new String[] { f.getPath() });
		ImgBreed ib = windows().get(0);
		assertEquals("Breeding images: start.zib", ib.getTitle());
		// Waits up to 600 × 50 ms, about 30 seconds, for the status text that ends loading.
		for (int i = 0; i < 600 && !ib.statusLabel.getText().equals("All loaded images have now been calculated"); i++)
			Thread.sleep(50);
		assertEquals("All loaded images have now been calculated", ib.statusLabel.getText());
		assertEquals(2, ib.slots.size());
		for (int i = 0; i < 2; i++) {
			ImgSlot s = ib.slots.get(i);
			assertTrue(s.dim != null);
			BreedFixture.computed(s);
			// Producers are compared through hashCode2 rather than by identity.
			assertEquals(before.get(i).producer.hashCode2(), s.producer.hashCode2());
			assertEquals(before.get(i).name, s.name);
			assertEquals(before.get(i).date, s.date);
		}
		ib.dispose();
	}

	@Test
	public void aSecondCalculationThreadLeavesTheRunningOneAlone() throws Exception {
		ImgBreed ib = ImgBreed.restoreFrom("e3#ver=0\n" + BreedFixture.NET + "#\n");
		ImgSlot s = ib.slots.get(0);
		// An 800-pixel image keeps the first thread busy long enough for the second call to meet
		// it.
		s.width = s.height = 800;
		Thread running = s.startCalculationThread();
		// Waits up to 2000 × 5 ms for the thread to set calculating.
		for (int i = 0; i < 2000 && !s.calculating; i++)
			Thread.sleep(5);
		// run is called directly while the thread works; the pixels must still equal a fresh
		// 800-pixel render.
		s.run();
		running.join();
		assertArrayEquals(BreedFixture.render(s.producer, 800), BreedFixture.pixels(s.dim));
		ib.dispose();
	}
}
