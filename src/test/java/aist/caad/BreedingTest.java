/*
 * Runs the breed window's mutation and simplification commands on a slot read from NET, and checks
 * what changes and what stays. Each test builds its window in the field initializers and disposes
 * it afterwards. Nets are compared through two strings. structure numbers references by position,
 * so that copies of a net compare equal. values lists the constants. A mutant differs in one or
 * both, while its parent must stay as it was.
 */
package aist.caad;

import static aist.caad.BreedFixture.NET;
import static aist.caad.BreedFixture.breed;
import static aist.caad.BreedFixture.computed;
import static aist.caad.BreedFixture.menu;
import static aist.caad.BreedFixture.pixels;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.image.BufferedImage;
import java.io.StringReader;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/** The mutations and simplifications, as the window starts them. */
public class BreedingTest {

	ImgBreed ib = breed(NET);
	ImgSlot parent = ib.slots.get(0);

	@After
	public void close() {
		ib.dispose();
	}

	/** The constants' values of a net, in their order. */
	static String values(ImageNet n) {
		// zFunc is skipped. For NET the list therefore holds S1, S2 and S3, but not the coordinate
		// input S0.
		n.dehibernate();
		StringBuilder r = new StringBuilder();
		for (Functiosom c : n.consts)
			if (c != n.zFunc)
				r.append(c.output).append(' ');
		return r.toString();
	}

	/** The net's functions with their references numbered by position, so copies compare equal. */
	static String structure(ImageNet n) {
		n.dehibernate();
		StringBuilder r = new StringBuilder();
		for (Functiosom f : n.funcs) {
			// A reference to another Functiosom becomes "#" plus its index in all. Every other
			// code item, such as an operator string, is written as it is. Each function ends with
			// "; ".
			for (Object o : f.code)
				r.append(o instanceof Functiosom ? "#" + n.all.indexOf(o) : o).append(' ');
			r.append("; ");
		}
		return r.toString();
	}

	@Test
	public void aClickWithoutModifiersMakesFiveMutants() {
		// The empty gesture with ALT_MASK adds no slot, while the same gesture without modifiers
		// below adds five. So here the modifier, not the gesture, decides the action.
		ib.gesturePerformed(parent, "", InputEvent.ALT_MASK);
		assertEquals(1, ib.slots.size());
		String before = structure(parent.producer) + values(parent.producer);
		ib.gesturePerformed(parent, "", 0);
		assertEquals(6, ib.slots.size());
		int changed = 0;
		for (ImgSlot child : ib.slots.subList(1, 6)) {
			computed(child);
			assertTrue(child.producer != parent.producer);
			// A child counts as changed when its structure or its values differ. The check only
			// asks that at least one of the five does.
			if (!(structure(child.producer) + values(child.producer)).equals(before))
				changed++;
		}
		assertTrue(changed > 0);
		// The parent's net reads the same as before, so the children were made from copies.
		assertEquals(before, structure(parent.producer) + values(parent.producer));
		assertTrue(ib.changed);
	}

	@Test
	public void mutatingValuesKeepsTheStructureAndMutatingStructureChangesIt() {
		String structure = structure(parent.producer), values = values(parent.producer);
		// valmut is chosen from the menu first. The gesture ">,<,^" then adds ten children: 1 + 10
		// = 11 slots. Each child has the parent's structure but other constant values.
		menu(ib, parent, ib.valmut);
		ib.gesturePerformed(parent, ">,<,^", 0);
		assertEquals(11, ib.slots.size());
		for (ImgSlot child : ib.slots.subList(1, 11)) {
			computed(child);
			assertEquals(structure, structure(child.producer));
			assertNotEquals(values, values(child.producer));
		}
		// After strmut, ">,<" adds ten more, 11 + 10 = 21 slots, each with a different structure.
		menu(ib, parent, ib.strmut);
		ib.gesturePerformed(parent, ">,<", 0);
		assertEquals(21, ib.slots.size());
		for (ImgSlot child : ib.slots.subList(11, 21)) {
			computed(child);
			assertNotEquals(structure, structure(child.producer));
		}
		assertEquals(structure, structure(parent.producer));
		assertEquals(values, values(parent.producer));
	}

	/** Substitution, a step of the structure mutation: S3 needs no other user of S2, so S4 takes S3. */
	@Test
	public void substitutionHandsTheReferencesToAUserThatNeedsNoOther() throws Exception {
		// S2 is sin of S0, S3 is S2 + S1, and S4 is S2 * S3. m_substitute on S2 hands S4's
		// reference to S3, the other user. S4 becomes S3 * S3, and S3 is left as the only depender
		// of S2.
		ImageNet net = ImageNet.restoreFrom(new ReaderTokenizer(new StringReader(
				"5_3_2_0_S0_0_f_S0_0|0_1_f_S1_0.5|0.25_2_f_S2_S0 sin _3_f_S3_S2 + S1 _4_f_S4_S2 * S3 _"), "_"), 3);
		net.dehibernate();
		Functiosom sin = net.funcs.get(0), sum = net.funcs.get(1), product = net.funcs.get(2);
		sin.m_substitute();
		assertEquals(List.of(sum, "*", sum), product.code);
		assertEquals(List.of(sum), sin.dependers);
	}

	@Test
	public void removingAndFoldingConstantsKeepTheImage() throws Exception {
		BufferedImage image = computed(parent);
		// conrem adds a copy at index 1 without the unused constant. It has one constant fewer, 3,
		// keeps all 5 functions, and draws the same pixels.
		menu(ib, parent, ib.conrem);
		ImgSlot removed = ib.slots.get(1);
		computed(removed);
		assertEquals(3, removed.producer.consts.size());
		assertEquals(5, removed.producer.funcs.size());
		assertArrayEquals(pixels(image), pixels(computed(removed)));

		// confold adds a copy at index 2 with one function folded into a constant, leaving 4. The
		// image is unchanged, and the parent still has all 9 members.
		menu(ib, parent, ib.confold);
		ImgSlot folded = ib.slots.get(2);
		computed(folded);
		assertEquals(4, folded.producer.funcs.size());
		assertArrayEquals(pixels(image), pixels(computed(folded)));
		assertEquals(9, parent.producer.all.size());
	}

	@Test
	public void simplifyingAllChangesEveryNetInPlaceButNoImage() throws Exception {
		// Five mutants are made first, so simplify has six nets to work on.
		ib.gesturePerformed(parent, "", 0);
		int[][] images = new int[6][];
		for (int i = 0; i < 6; i++)
			images[i] = pixels(computed(ib.slots.get(i)));
		ImageNet net = parent.producer;
		// simplify adds no slot and keeps the parent's ImageNet object. That net drops to 3
		// constants and 4 functions, as after conrem and confold.
		ib.actionPerformed(new ActionEvent(ib.simplify, ActionEvent.ACTION_PERFORMED, ""));
		assertEquals(6, ib.slots.size());
		assertSame(net, parent.producer);
		assertEquals(3, net.consts.size());
		assertEquals(4, net.funcs.size());
		for (int i = 0; i < 6; i++) {
			ImgSlot s = ib.slots.get(i);
			assertArrayEquals(images[i], pixels(s.dim));
			// Both the kept image and a fresh computation from the simplified net must match the
			// pixels from before.
			s.dim = null;
			assertArrayEquals(images[i], pixels(computed(s)));
		}
		assertFalse(net.unsupportedFunctions);
	}
}
