/*
 * Crosses two images. Appending one net to a copy of another must leave what the appended net
 * draws unchanged. In the window, the crossing partner is picked by a click, and a click beside
 * every image cancels the crossing.
 */
package aist.caad;

import static aist.caad.BreedFixture.NET;
import static aist.caad.BreedFixture.NET2;
import static aist.caad.BreedFixture.breed;
import static aist.caad.BreedFixture.click;
import static aist.caad.BreedFixture.computed;
import static aist.caad.BreedFixture.menu;
import static aist.caad.BreedFixture.render;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;

import org.junit.Test;

/** Crossing two images. */
public class CrossTest {

	@Test
	public void anAppendedNetComputesFromTheCoordinateInput() {
		ImgBreed ib = breed(NET2, NET);
		ImageNet target = ib.slots.get(0).producer, appended = ib.slots.get(1).producer;
		// both is a copy of target with appended's functions added by addAll. Drawn at 20x20
		// pixels, it matches appended drawn alone.
		ImageNet both = new ImageNet(target);
		both.addAll(appended);
		assertArrayEquals(render(appended, 20), render(both, 20));
		ib.dispose();
	}

	@Test
	public void aClickOnThePartnerAddsTenChildrenAndAClickBesideCancels() throws Exception {
		ImgBreed ib = breed(NET, NET2);
		ImgSlot mother = ib.slots.get(0), father = ib.slots.get(1);
		// kreuz asks for a partner in the status line. A left click on father adds ten children
		// after the two parents, 2 + 10 = 12 slots, and clears selected.
		menu(ib, mother, ib.kreuz);
		assertEquals("Please choose crossbreeding partner", ib.statusLabel.getText());
		ib.mousePressed(father, click(father, MouseEvent.BUTTON1, InputEvent.BUTTON1_DOWN_MASK));
		assertEquals(12, ib.slots.size());
		assertNull(ib.selected);
		for (ImgSlot child : ib.slots.subList(2, 12))
			computed(child);

		menu(ib, mother, ib.kreuz);
		// A click on the nest itself, with no slot, cancels the crossing. The later click on
		// father therefore adds nothing and the breed stays at 12 slots.
		ib.mousePressed(null, click(ib.nest, MouseEvent.BUTTON1, InputEvent.BUTTON1_DOWN_MASK));
		assertNull(ib.selected);
		ib.mousePressed(father, click(father, MouseEvent.BUTTON1, InputEvent.BUTTON1_DOWN_MASK));
		assertEquals(12, ib.slots.size());
		ib.dispose();
	}
}
