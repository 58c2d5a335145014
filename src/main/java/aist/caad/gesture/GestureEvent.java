/*
 * Carries one gesture notification: the direction string, mouse modifiers, creation time, start
 * point and, for finished gestures, the release point. Both constructors check that the ID is
 * PERFORMED or CHANGED and record the current time.
 */
package aist.caad.gesture;

import java.util.EventObject;

public class GestureEvent extends EventObject {

    public final static int PERFORMED = 0;
    public final static int CHANGED = 1;

    int mods;
    long time;
    int id;
    String gs;
    int x, y;
    int sx, sy;

    /**
     * Used for PERFORMED events; the other constructor leaves x and y at 0.
     */
    GestureEvent(Object s, int ID, String gestureString, int modifiers, int x_, int y_, int sx_, int sy_) {
        this(s,ID,gestureString,modifiers,sx_,sy_);
        x = x_;
        y = y_;
    }


    GestureEvent(Object s, int ID, String gestureString, int modifiers, int sx_, int sy_) {
        super(s);
        checkID(ID);
        time = System.currentTimeMillis();
        id = ID;
        gs = gestureString;
        mods = modifiers;
        sx = sx_;
        sy = sy_;
    }


    /**
     * Any ID other than the two constants is rejected with IllegalArgumentException.
     */
    static void checkID(int id) {
        if (id != CHANGED && id != PERFORMED)
            throw new IllegalArgumentException("Illegal ID parameter");
    }

    public int getID() {
        return id;
    }

    public long getWhen() {
        return time;
    }

    public String getGestureString() {
        return gs;
    }

    public int getModifiers() {
        return mods;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getStartX() {
        return sx;
    }

    public int getStartY() {
        return sy;
    }

}
