/*
 * Tracks left-button drags on watched components and turns them into a string of direction
 * characters joined by commas, which it sends to registered listeners. mousePressed starts a
 * gesture. mouseDragged splits each move into small steps and passes them to trackStep, which
 * records a direction through addGestureChar once the movement is long and straight enough.
 * mouseReleased hands the finished string to execGesture. All gesture state lives on the manager,
 * so only one gesture runs at a time across every watched component.
 */
package aist.caad.gesture;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Map;
import java.util.WeakHashMap;

public class GestureManager {
    public static final char UP = '^';
    public static final char DOWN = 'v';
    public static final char LEFT = '<';
    public static final char RIGHT = '>';
    public static final char SEPARATOR = ',';

    /**
     * One listener object is shared by all watched components, so dontWatch can remove exactly
     * what watch added.
     */
    Mouser mm = new Mouser();
    /**
     * Weak keys let a component be garbage collected without calling dontWatch; membership in this
     * map is the watch state.
     */
    Map<Component, SoftReference<Component>> watched = new WeakHashMap();
    ArrayList<GestureListener> listeners = new ArrayList();


    private class Mouser extends MouseAdapter implements MouseMotionListener {

        @Override
        public void mouseDragged(MouseEvent e) {
            if ((e.getModifiers() & e.BUTTON1_MASK) == 0) return; // not left button?
            if (e.getSource() != current)                          // no gesture?
                return;

            // Positions are converted to screen coordinates so they are comparable with the anchor
            // x, y stored by setPos.
            Point los = current.getLocationOnScreen();
            int nx = e.getX() + los.x;
            int ny = e.getY() + los.y;

            int dx = nx - x;
            int dy = ny - y;

            // This gives about one step per two pixels, and the +1 keeps length above zero. A
            // 10-pixel move gives length 6, so trackStep receives 7 points, from the anchor (i=0)
            // to the new point (i=6).
            int length = (int) (Math.sqrt(dx * dx + dy * dy) * 0.5) + 1;

            // this used for restarting track after mouse halts
            if (gesture.length() != 0 &&
                gesture.charAt(gesture.length() - 1) != SEPARATOR &&
                System.currentTimeMillis() - lastTime >= timeout)
            {
                gesture.append(SEPARATOR);
                // Moves the anchor to the current point, so the movement made before the pause
                // does not count toward the new stroke.
                setPos(e);
            }
            try {
                for (int i = 0; i <= length; ++i) {
                    float f1 = (float) i / length;
                    float f2 = 1 - f1;
                    trackStep(
                            (int) (f1 * nx + f2 * x),
                            (int) (f1 * ny + f2 * y));
                }
            } finally {
                // Runs even if a listener throws, so the pause timer still restarts.
                lastTime = System.currentTimeMillis();
            }
        }

        @Override
        public void mouseMoved(MouseEvent e) {
        }

        @Override
        public void mouseReleased(MouseEvent e) {
            if ((e.getModifiers() & e.BUTTON1_MASK) == 0) return; // not left button?
            // The end point passed here and the start point xs, ys are both relative to the
            // component, not to the screen.
            if (e.getSource() == current)                          // gesture in progress?
                execGesture(e.getModifiers(), e.getX(), e.getY());
        }

        @Override
        public void mousePressed(MouseEvent e) {
            if ((e.getModifiers() & e.BUTTON1_MASK) != 0 && // left button
                        (current == null || e.getSource() == current)) // no other gesture running
            {
                // A left press on the component that already has a gesture discards the old string
                // without sending an abort event.
                gesture = new StringBuffer();

                current = (Component) e.getSource();
                setPos(e);
                xs = e.getX();
                ys = e.getY();
                lastTime = System.currentTimeMillis();

            } else { // other button pressed, or press outside the gesture's component
                     // Pressing another button, or pressing on another component, cancels the
                     // running gesture.
                     if (current != null)
                    abortGesture();
            }
        }
    }


    StringBuffer gesture;
    Component current;

    /**
     * Repeated directions merge. With "<,^", adding '^' returns false and fires nothing, while
     * adding '>' yields "<,^,>" and fires CHANGED. After a separator the character is appended
     * directly.
     */
    boolean addGestureChar(char c) {
        if (gesture.length() != 0) {
            char lc = gesture.charAt(gesture.length() - 1);
            if (lc != SEPARATOR) {
                if (lc == c) // same direction as before, nothing new
                    return false;
                gesture.append(SEPARATOR);
            }
        }
        gesture.append(c);
        fireChange(new GestureEvent(current, GestureEvent.CHANGED, gesture.toString(), 0, xs, ys));
        return true;
    }


    /**
     * Sends an empty string so listeners can clear any partial display. The finally block clears
     * the state even if a listener throws.
     */
    public void abortGesture() {
        if (gesture == null) return;
        try {
            fireChange(new GestureEvent(current, GestureEvent.CHANGED, "", 0, xs, ys));
        } finally {
            current = null;
            gesture = null;
        }
    }

    long lastTime;
    int x, y;
    int xs, ys;

    int diff = 6; // minimum movement in pixels to count as a direction
    int timeout = 100; // pause in ms after which a new stroke starts
    float maxRatio = 0.5f; // maximum cross-axis to main-axis movement ratio

    /**
     * Stores the event point in screen coordinates as the new anchor for trackStep.
     */
    void setPos(MouseEvent e) {
        Component s = (Component) e.getSource();
        Point p = s.getLocationOnScreen();
        x = p.x + e.getX();
        y = p.y + e.getY();
    }


    /**
     * (x, y) is the anchor of the current segment. The anchor moves to the new point when a
     * direction is attempted or the movement is too diagonal; otherwise it is restored, so small
     * moves add up. Example with diff 6 and maxRatio 0.5: a step of (4,1) is too short and backs
     * out; (7,2) has ratio 0.29 and records RIGHT; (7,5) has ratio 0.71 and moves the anchor
     * without adding a character.
     */
    void trackStep(int nx, int ny) {
        boolean np = true; // 'no progress, back out'
        int oldX = x;
        int oldY = y;
        try {
            x = nx;
            y = ny;
            int dx = x - oldX;
            int dy = y - oldY;

            int adx = dx > 0 ? dx : -dx;
            int ady = dy > 0 ? dy : -dy;
            // When the horizontal and vertical distances are equal, the step is handled as
            // vertical. Zero movement makes the vertical ratio NaN, which fails both tests, so the
            // anchor is restored.
            if (adx > ady) { // `horizontal mode'
                float ratio = (float) ady / adx;
                try {
                    if (adx >= diff && ratio < maxRatio) // `horizontal mode'
                    {
                        if (dx < 0) // left
                            np = !addGestureChar(LEFT);
                        else
                            np = !addGestureChar(RIGHT);
                        np = false;
                    }
                } finally {
                    // For a too-diagonal step the anchor still advances, so the slanted part is
                    // skipped instead of adding up toward a later direction.
                    if (ratio >= maxRatio) // `horizontal mode'
                        np = false;
                }
            } else {// `vertical mode'
                float ratio = (float) adx / ady;
                try {
                    if (ady >= diff && ratio < maxRatio) // `vertical mode'
                    {
                        if (dy < 0) // up
                            addGestureChar(UP);
                        else
                            addGestureChar(DOWN);
                        np = false;
                    }
                } finally {
                    if (ratio >= maxRatio) // `vertical mode'
                        np = false;
                }
            }
        } finally {
            if (np) {
                x = oldX;
                y = oldY;
            }
        }
    }

    /**
     * A trailing separator left by a pause just before release is removed. The state is cleared
     * even if a listener throws, so the next press starts fresh.
     */
    void execGesture(int mods, int x, int y) {
        if (gesture.length() != 0 && gesture.charAt(gesture.length() - 1) == SEPARATOR)
            gesture.deleteCharAt(gesture.length() - 1); // drop trailing separator
        try {
            fireExec(new GestureEvent(current, GestureEvent.PERFORMED, gesture.toString(), mods, x, y, xs, ys));
        } finally {
            current = null;
            gesture = null;
        }
    }


    /**
     * Adds the listeners only once per component, because a second call returns at the state
     * check.
     */
    public void watch(Component c) {
        if (getWatchState(c)) return;
        c.addMouseListener(mm);
        c.addMouseMotionListener(mm);
        watched.put(c, new SoftReference(c));
    }

    /**
     * Aborting first makes sure listeners see an empty string before the component stops being
     * tracked.
     */
    public void dontWatch(Component c) {
        if (!getWatchState(c)) return;
        if (c == current)
            abortGesture();
        c.removeMouseListener(mm);
        c.removeMouseMotionListener(mm);
        watched.remove(c);
    }

    public void setWatchState(Component c, boolean b) {
        if (b == getWatchState(c)) return;
        if (b) watch(c);
        else dontWatch(c);
    }

    public boolean getWatchState(Component c) {
        return watched.containsKey(c);
    }

    //------------------------------------------------------------
    // listener support
    //------------------------------------------------------------

    public void addGestureListener(GestureListener l) {
        // Null and duplicate listeners are ignored, so each listener receives each event at most
        // once.
        if (l == null) return;
        synchronized (listeners) {
            if (listeners.contains(l)) return;
            listeners.add(l);
        }
    }

    public void removeGestureListener(GestureListener l) {
        synchronized (listeners) {
            listeners.remove(l);
        }
    }

    /**
     * Returns a snapshot array, so later changes to the list do not affect a loop over the result.
     */
    public GestureListener[] getGestureListeners() {
        synchronized (listeners) {
            return listeners.toArray(new GestureListener[listeners.size()]);
        }
    }


    void fireExec(GestureEvent e) {
        // Callbacks run under the lock, over a copy, so a listener may add or remove listeners.
        synchronized (listeners) {
            for (GestureListener l : getGestureListeners())
                l.gesturePerformed(e);
        }
    }

    /**
     * Works like fireExec but for CHANGED events, including the empty-string event sent on abort.
     */
    void fireChange(GestureEvent e) {
        synchronized (listeners) {
            for (GestureListener l : getGestureListeners()) {
                l.gestureStringChanged(e);
            }
        }
    }
}
