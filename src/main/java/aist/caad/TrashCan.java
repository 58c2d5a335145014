/*
 * Shows up to 36 recently deleted image slots in a 6x6 grid so they can be restored with a click.
 * Each cell holds its ImgSlot only through a SoftReference, which lets the garbage collector
 * reclaim deleted images under memory pressure. A background loop checks every 500 ms and clears
 * cells whose image is gone. add fills the first free cell or overwrites the oldest one, pressing
 * a cell reinserts the slot into its old breed, and the window disposes itself once every owning
 * ImgBreed has closed.
 */
package aist.caad;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.beans.EventHandler;
import java.lang.ref.SoftReference;
import java.util.HashSet;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class TrashCan extends JFrame implements WindowListener {

    /**
     * One grid cell; slotRef, index and time are guarded by the cell's own monitor because the
     * checker thread, painting and mouse handling all touch them.
     */
    public class TrashImageSlot extends JLabel {

        public TrashImageSlot() {
            this.addMouseListener(myml);
            this.setIcon(new Icon() {

                public void paintIcon(Component c, Graphics g, int x, int y) {
                    ImgSlot slot;

                    synchronized (TrashImageSlot.this) {
                        // Clears a reference whose image was reclaimed, so the cell shows as
                        // empty.
                        if (slotRef != null && slotRef.get() == null) {
                            slotRef = null;
                            TrashImageSlot.this.repaint();
                        }
                        slot = slotRef == null ? null : slotRef.get();
                    }

                    if (slot == null) {
                        g.setColor(Color.black);
                        g.drawString(Translator.t("Leer"), x, y + g.getFontMetrics().getAscent());
                    } else {
                        Image dim = slot.dim;
                        if (dim == null) {
                            g.setColor(Color.black);
                            g.drawString(Translator.t("Kein Bild"), x, y + g.getFontMetrics().getAscent());
                        } else {
                            g.drawImage(dim, x, y, c);
                        }
                    }
                }

                public int getIconWidth() {
                    return 100;
                }

                public int getIconHeight() {
                    return 100;
                }
            });
        }
        SoftReference<ImgSlot> slotRef = null;
        int index;
        /**
         * Time of the last setContents, used by TrashCan.add to find the oldest cell to overwrite.
         */
        long time = System.currentTimeMillis();
        /**
         * Field initializers run before the constructor body, so this listener exists when the
         * constructor adds it. Only mousePressed events are forwarded, passing the event itself to
         * this cell's mousePressed; other MouseListener methods do nothing.
         */
        MouseListener myml = EventHandler.create(
                MouseListener.class, this, "mousePressed", "", "mousePressed");

        public synchronized boolean isFree() {
            if (slotRef == null) {
                return true;
            }
            if (slotRef.get() == null) {
                return true;
            }
            return false;
        }

        /**
         * Disposes whatever image this cell still held before taking the new one, so an
         * overwritten entry cannot be restored.
         */
        public synchronized void setContents(ImgBreed owner_, int index_, ImgSlot slot_) {
            ImgSlot slot = slotRef == null ? null : slotRef.get();
            if (slot != null) {
                slot.dispose();
            }
            time = System.currentTimeMillis();
            index = index_;
            slotRef = new SoftReference<ImgSlot>(slot_);
            repaint();
        }

        public synchronized void mousePressed(MouseEvent e) {
            if (slotRef == null) {
                return;
            }
            ImgSlot slot = slotRef.get();
            if (slot == null) {
                slotRef = null;
                repaint();
                return;
            }
            // With no owning breed window left there is nowhere to restore to, so the whole trash
            // window is closed.
            if (owners.size() == 0) {
                getToolkit().beep();
                TrashCan.this.dispose();
                return;
            }
            // The slot goes back to the breed it was deleted from, at the position recorded when
            // it was trashed; the cell then becomes free.
            ImgBreed o = slot.oldBreed;
            o.insertSlot(slot, index);
            slot.removeMouseListener(myml);
            slotRef = null;
            o.validateScroll();
            repaint();
        }

        public synchronized void check() {
            if (slotRef != null && slotRef.get() == null) {
                slotRef = null;
                repaint();
            }
        }
    }
    TrashImageSlot[] tarr = new TrashImageSlot[36];

    public TrashCan() {
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        setTitle(Translator.t("Zuletzt gelöschte Bilder"));
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(scroll);
        for (int i = 0; i < tarr.length; i++) {
            tarr[i] = new TrashImageSlot();
            content.add(tarr[i]);
        }

        Thread t = new JobThread(this, "runChecker", new Object[0]);
        t.setDaemon(true);
        t.setPriority(Thread.MIN_PRIORITY);
        t.start();
        setLocation(600, 0);
    }
    JPanel content = new JPanel(new GridLayout(6, 6));
    JScrollPane scroll = new JScrollPane(content);
    Set<ImgBreed> owners = new HashSet<ImgBreed>();
    int index;
    ImgSlot slot;
    JPanel panel = new JPanel();
    Object mru;

    public JComponent deatachContent() {
        getContentPane().remove(content);
        return content;
    }

    /**
     * Each owner is registered as a window listener only once, so its close is reported here once.
     */
    public synchronized void add(ImgBreed owner_, int index_, ImgSlot slot_) {
    	if (!owners.contains(owner_)) {
            owners.add(owner_);
            owner_.addWindowListener(this);
        }

        for (int i = 0; i < tarr.length; i++) {
            if (tarr[i].isFree()) {
                tarr[i].setContents(owner_, index_, slot_);
                return;
            }
        }

        // No free slot: replace the oldest entry
        long bt = tarr[0].time;
        // Strict comparison keeps the lowest index on ties; for example, times 5, 3, 3 pick cell
        // 1.
        int bi = 0;

        for (int i = 1; i < tarr.length; i++) {
            if (tarr[i].time < bt) {
                bi = i;
                bt = tarr[i].time;
            }
        }

        tarr[bi].setContents(owner_, index_, slot_);
        mru = slot_;
    }

    @Override
    public void show() {
        // Packing before showing sizes the frame to the 6x6 grid of 100x100 icons.
        pack();
        super.show();
    }

    public void windowOpened(WindowEvent e) {
    }

    public void windowClosing(WindowEvent e) {
    }

    /**
     * Closing the last owning breed closes the trash too; events from windows not in owners still
     * trigger the empty check.
     */
    public void windowClosed(WindowEvent e) {
        if (owners.contains(e.getSource())) {
            ((ImgBreed) e.getSource()).removeWindowListener(this);
            owners.remove(e.getSource());
        }

        if (owners.size() == 0) {
            this.dispose();
        }
    }

    public void windowIconified(WindowEvent e) {
    }

    public void windowDeiconified(WindowEvent e) {
    }

    public void windowActivated(WindowEvent e) {
    }

    public void windowDeactivated(WindowEvent e) {
    }

    /**
     * Skips the check while the window is hidden. Sleep interruptions are ignored, so the loop
     * never ends and relies on running in a daemon thread.
     */
    public void runChecker() {
        while (true) {
            try {
                Thread.sleep(500);
            } catch (Exception ex) {
                // Nichts
            }

            synchronized (this) {
                if (!isVisible()) {
                    continue;
                }

                for (int i = 0; i < tarr.length; i++) {
                    tarr[i].check();
                }
            }
        }
    }
}
