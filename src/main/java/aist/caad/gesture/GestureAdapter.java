/*
 * No-op callbacks; subclasses override only the ones they need.
 */
package aist.caad.gesture;

public abstract class GestureAdapter implements GestureListener {
    public void gesturePerformed(GestureEvent e) {
    }

    public void gestureStringChanged(GestureEvent e) {
    }
}
