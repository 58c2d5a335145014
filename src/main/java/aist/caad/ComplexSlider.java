/*
 * Lets the user pick a complex number in the unit disc with the mouse. Pressing button 1 moves the
 * point and starts a repeating tick on a shared daemon timer. Dragging moves the point, and
 * releasing stops the tick and by default snaps the value back to zero. Each setValue and each
 * tick notifies the registered change listeners.
 */
package aist.caad;

import java.awt.Graphics;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.beans.EventHandler;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.JComponent;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class ComplexSlider extends JComponent {
	public ComplexSlider() {
		super();
		// Each proxy forwards only the named listener method, passing the whole event because the
		// property name is empty.
		addMouseListener(EventHandler.create(MouseListener.class, this,
				"mousePressed", "", "mousePressed"));
		addMouseListener(EventHandler.create(MouseListener.class, this,
				"mouseReleased", "", "mouseReleased"));
		addMouseMotionListener(EventHandler.create(MouseMotionListener.class,
				this, "mouseDragged", "", "mouseDragged"));
	}

	/**
	 * Shared by all sliders; being a daemon it does not keep the JVM running.
	 */
	static Timer autoticker = new Timer(true); // "daemon"=true!
	// (beenden ohne cancel() notwendig)
	double re = 0;
	double im = 0;
	/**
	 * Zeit zwischen den Autoticks (in Msec) - negat. Wert -> unendlich lange
	 */
	int autotick = 20;
	int cs = 3;
	TimerTask myTicker;
	boolean snapToZero = true;
	HashSet<ChangeListener> listeners = new HashSet<ChangeListener>();

	/**
	 * Setzt die Zeit in Millisekunden zwischen den Ticks; negativer Wert
	 * bedeutet unendlich lange
	 */
	public void setAutotick(int i) {
		autotick = i;
	}

	public int getAutotick() {
		return autotick;
	}

	public void paint(Graphics g) {
		g.drawOval(0, 0, getWidth() - 1, getHeight() - 1);
		// Both axes are scaled by the width, so the disc maps onto a square of the width's size.
		g.drawOval((int) ((re + 1) * getWidth() * 0.5 - cs), (int) ((-im + 1)
				* getWidth() * 0.5 - cs), 2 * cs, 2 * cs);
	}

	public void mousePressed(MouseEvent e) {
		if (e.getSource() != this)
			return;
		if ((e.getModifiers() & InputEvent.BUTTON1_MASK) == 0)
			return;
		startAutotick();
		setPosI(e.getX(), e.getY());
	}

	public void mouseDragged(MouseEvent e) {
		if (e.getSource() != this)
			return;
		if ((e.getModifiers() & InputEvent.BUTTON1_MASK) == 0)
			return;
		setPosI(e.getX(), e.getY());
	}

	public void mouseReleased(MouseEvent e) {
		if (e.getSource() != this)
			return;
		if ((e.getModifiers() & InputEvent.BUTTON1_MASK) == 0)
			return;
		stopAutotick();
		if (snapToZero)
			setValue(0, 0);
	}

	void startAutotick() {
		// Zero and negative intervals start no ticking.
		if (autotick <= 0)
			return;
		myTicker = new TimerTask() {
			public void run() {
				try {
					doAutotick();
				} catch (Exception x) {
					System.err.println("Exception in ComplexSlider's autoticker:");
					x.printStackTrace();
				}
			}
		};
		autoticker.schedule(myTicker, autotick, autotick);
	}

	synchronized void stopAutotick() {
		if (myTicker == null)
			return;
		myTicker.cancel();
		myTicker = null;
	}

	void setPosI(int x, int y) {
		// Maps x from [0, width] to [-1, 1] and flips y so up is positive; with width 100, the
		// point (75, 25) gives 0.5 + 0.5i.
		setValue((x / (double) getWidth()) * 2 - 1, -((y / (double) getWidth())
				* 2 - 1));
	}

	/**
	 * Synchronized with stopAutotick, so a tick already queued when the mouse is released sees
	 * null and fires nothing.
	 */
	synchronized void doAutotick() {
		if (myTicker == null)
			return;
		fireChange();
	}

	public void addChangeListener(ChangeListener cl) {
		synchronized (listeners) {
			listeners.add(cl);
		}
	}

	public void removeChangeListener(ChangeListener cl) {
		synchronized (listeners) {
			listeners.remove(cl);
		}
	}

	/**
	 * Listeners run while the set is locked, on the timer thread for ticks and on the calling
	 * thread otherwise.
	 */
	protected void fireChange() {
		ChangeEvent e = new ChangeEvent(this);
		synchronized (listeners) {
			Iterator<ChangeListener> i = listeners.iterator();
			while (i.hasNext()) {
				ChangeListener cl = i.next();
				cl.stateChanged(e);
			}
		}
	}

	public void setValue(double r, double i) {
		re = r;
		im = i;
		double absq = re * re + im * im;
		// Values outside the unit disc are scaled back onto its rim, so (3, 4) becomes (0.6, 0.8).
		if (absq > 1) {
			double absi = 1 / Math.sqrt(absq);
			re *= absi;
			im *= absi;
		}
		repaint();
		fireChange();
	}

	public double getReal() {
		return re;
	}

	public double getImag() {
		return im;
	}

	public void setReal(double r) {
		setValue(r, im);
	}

	public void setImag(double i) {
		setValue(re, i);
	}
}
