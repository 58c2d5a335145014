/*
 * Tests TreeList as a list, together with the handles it hands out and its binary search. The
 * first test goes through fixed steps. The second runs 3000 random operations, with seed 7,
 * against an ArrayList kept in step, then compares contents, indexes and search results.
 */
package aist.caad.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.ListIterator;
import java.util.Random;

import org.junit.Test;

/** The list for other code. */
public class TreeListTest {

	/**
	 * Collects through the iterator, so iteration order is checked apart from get.
	 */
	static <E> List<E> walk(TreeList<E> t) {
		List<E> r = new ArrayList<>();
		for (E e : t)
			r.add(e);
		return r;
	}

	@Test
	public void addRemoveIterateHandlesMoveAndSearch() {
		TreeList<String> t = new TreeList<>();
		for (String s : "a b c d".split(" "))
			t.add(s);
		// Inserting x at 0 and y at 3 gives x a b y c d.
		t.add(0, "x");
		t.add(3, "y");
		assertEquals(Arrays.asList("x", "a", "b", "y", "c", "d"), walk(t));
		assertEquals("y", t.remove(3));
		assertTrue(t.remove("x"));
		assertEquals(Arrays.asList("a", "b", "c", "d"), walk(t));

		// Handles stay with their elements: moving a to index 2 gives b c a d and shifts c to
		// index 1.
		TreeList.Handle<String> a = t.getHandle(0), c = t.getHandle(2);
		a.move(2);
		assertEquals(Arrays.asList("b", "c", "a", "d"), walk(t));
		assertEquals(2, a.getIndex());
		assertEquals(1, c.getIndex());
		// After c adds z and is removed, its handle is no longer valid.
		c.add("z");
		c.remove();
		assertFalse(c.isValid());
		assertEquals(Arrays.asList("b", "z", "a", "d"), walk(t));

		// After remove and a second previous, the cursor is at a; set replaces a and add inserts w
		// before it, giving b z w A with nextIndex 3.
		ListIterator<String> i = t.listIterator(4);
		assertEquals("d", i.previous());
		i.remove();
		assertEquals("a", i.previous());
		i.set("A");
		i.add("w");
		assertEquals(Arrays.asList("b", "z", "w", "A"), walk(t));
		assertEquals(3, i.nextIndex());
		// Clearing invalidates old handles, and clearing an empty list must not fail.
		t.clear();
		assertFalse(a.isValid());
		assertTrue(t.isEmpty());
		t.clear();

		for (String s : "50 40 30 20 10".split(" "))
			t.add(s);
		// In descending order, 40 is at index 1 and 25 would go at 3, giving -(3)-1 = -4; "05"
		// would go after all five, giving -6.
		assertEquals(1, t.binSearch("40", Collections.reverseOrder()));
		assertEquals(-4, t.binSearch("25", Collections.reverseOrder()));
		assertEquals(-6, t.binSearch((Comparable<String>) o -> "05".compareTo(o) * -1));
	}

	/** Many operations against an ArrayList: the tree keeps its balance, order, sizes and indexes. */
	@Test
	public void staysInStepWithAnArrayList() {
		Random r = new Random(7);
		TreeList<Integer> t = new TreeList<>();
		List<Integer> l = new ArrayList<>();
		for (int step = 0; step < 3000; step++) {
			// Only insertion is possible on an empty list; i may equal the size for appending,
			// while j is always an existing index.
			int v = r.nextInt(1000), op = l.isEmpty() ? 0 : r.nextInt(4);
			int i = r.nextInt(l.size() + 1), j = l.isEmpty() ? 0 : r.nextInt(l.size());
			if (op == 0) {
				t.add(i, v);
				l.add(i, v);
			} else if (op == 1) {
				assertEquals(l.remove(j), t.remove(j));
			} else if (op == 2) {
				t.getHandle(j).set(v);
				l.set(j, v);
			} else {
				TreeList.Handle<Integer> h = t.getHandle(j);
				int to = r.nextInt(l.size());
				// The mirror moves by removing and reinserting, and the handle must then report
				// the new index.
				l.add(to, l.remove(j));
				h.move(to);
				assertEquals(to, h.getIndex());
			}
			assertEquals(l.size(), t.size());
		}
		assertEquals(l, walk(t));
		for (int k = 0; k < l.size(); k++) {
			assertEquals(l.get(k), t.get(k));
			assertEquals(k, t.getHandle(k).getIndex());
		}
		Collections.sort(l);
		t.clear();
		t.addAll(l);
		// Duplicates can occur, so the value found is compared rather than its index.
		for (int k = 0; k < l.size(); k++)
			assertEquals(l.get(k), t.get(t.binSearch(l.get(k), Comparator.naturalOrder())));
	}
}
