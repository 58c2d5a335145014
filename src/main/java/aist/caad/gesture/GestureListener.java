/*
 * Callbacks for a finished gesture and for changes to its direction string.
 */
package aist.caad.gesture;

public interface GestureListener {
    void gesturePerformed(GestureEvent e);

    void gestureStringChanged(GestureEvent e);
}
