package aist.caad.gesture;

import static org.junit.Assert.assertEquals;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JPanel;

import org.junit.Test;

/** The strokes of the left button become the gesture strings that the breed window acts on. */
public class GestureManagerTest {

	JPanel panel = new JPanel();
	GestureManager manager = new GestureManager();
	List<String> performed = new ArrayList<>(), changed = new ArrayList<>();
	int x, y;

	void send(int id, int mods, int button) {
		panel.dispatchEvent(new MouseEvent(panel, id, System.currentTimeMillis(), mods, x, y, 1, false, button));
	}

	/** Drags in steps of dx, dy, as a hand would. */
	void drag(int steps, int dx, int dy) {
		for (int i = 0; i < steps; i++) {
			x += dx;
			y += dy;
			send(MouseEvent.MOUSE_DRAGGED, InputEvent.BUTTON1_DOWN_MASK, MouseEvent.NOBUTTON);
		}
	}

	String stroke(int... moves) throws InterruptedException {
		x = 100;
		y = 100;
		send(MouseEvent.MOUSE_PRESSED, InputEvent.BUTTON1_DOWN_MASK, MouseEvent.BUTTON1);
		for (int i = 0; i < moves.length; i += 3) {
			if (moves[i] == 0)
				Thread.sleep(150);
			else
				drag(moves[i], moves[i + 1], moves[i + 2]);
		}
		send(MouseEvent.MOUSE_RELEASED, InputEvent.BUTTON1_DOWN_MASK, MouseEvent.BUTTON1);
		return performed.get(performed.size() - 1);
	}

	@Test
	public void strokesBecomeDirectionsAndOtherButtonsAbort() throws Exception {
		JFrame frame = new JFrame();
		frame.add(panel);
		frame.setSize(300, 300);
		frame.setVisible(true);
		manager.watch(panel);
		// a listener that leaves at its first gesture does not keep the others from hearing it
		manager.addGestureListener(new GestureAdapter() {
			public void gesturePerformed(GestureEvent e) {
				manager.removeGestureListener(this);
			}
		});
		manager.addGestureListener(new GestureAdapter() {
			public void gesturePerformed(GestureEvent e) {
				performed.add(e.getGestureString());
			}

			public void gestureStringChanged(GestureEvent e) {
				changed.add(e.getGestureString());
			}
		});

		assertEquals("", stroke());
		assertEquals(">,<", stroke(6, 3, 0, 12, -3, 1));
		assertEquals(">,v,<", stroke(6, 3, 0, 6, 0, 3, 6, -3, 0));
		assertEquals("^,>,v,<,v", stroke(4, 0, -3, 4, 3, 0, 4, 0, 3, 4, -3, 0, 4, 0, 3));
		// too slanted a move says nothing; a pause lets the same direction count again
		assertEquals("", stroke(6, 3, 3));
		assertEquals("<,<", stroke(6, -3, 0, 0, 0, 0, 6, -3, 0));
		assertEquals("[>, >,<]", changed.subList(0, 2).toString());

		x = 100;
		y = 100;
		send(MouseEvent.MOUSE_PRESSED, InputEvent.BUTTON1_DOWN_MASK, MouseEvent.BUTTON1);
		drag(6, 3, 0);
		send(MouseEvent.MOUSE_PRESSED, InputEvent.BUTTON3_DOWN_MASK, MouseEvent.BUTTON3);
		send(MouseEvent.MOUSE_RELEASED, InputEvent.BUTTON1_DOWN_MASK, MouseEvent.BUTTON1);
		assertEquals(6, performed.size());
		assertEquals("", changed.get(changed.size() - 1));
		frame.dispose();
	}
}
