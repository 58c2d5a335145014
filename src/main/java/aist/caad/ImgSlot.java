/*
 * Shows one generated image as a fixed-size Swing component, computing it lazily from an ImageNet
 * producer and saving it or its description on demand. The first paint with no image starts a
 * low-priority daemon thread in run(), which allocates im, waits on the shared ImgBreed.cpuMutex,
 * calculates, hands the result over as dim and repaints. Later paints draw dim directly or through
 * a gamma-corrected copy gim that runGamma fills on a JobThread. The painter, calcer and gammer
 * handshakes all go through the syncer lock. The remaining methods mutate the producer's net and
 * convert the slot to and from a '#'-separated text form.
 */
package aist.caad;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.image.BufferedImage;
import java.beans.EventHandler;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ImgSlot extends JComponent implements Runnable {

    /**
     * Written by represent after the producer text and after each attribute.
     */
    public static final char separator = '#'; //!! besser nicht hier explizit definieren

    public ImageNet producer;

    /**
     * im is the buffer run() fills; dim is the finished result; gim is either the same object as
     * dim (gamma 1.0) or a separate buffer that runGamma fills.
     */
    BufferedImage im, // New image
                  dim, // displayed image
                  gim; // displayed image with gamma-correction applied
    /**
     * Gamma that gim was last built for; paint compares it with breed.getGamma() to detect a
     * change.
     */
    double actualGamma;

    /**
     * painter records the thread of the first paint before any image existed, calcer the
     * calculating thread and gammer the running gamma job; each is reset to null when its work
     * ends, and they are read and written under syncer.
     */
    Thread painter, calcer, gammer;
    /**
     * Cleared by paint so that runGamma's column loop stops early and skips its repaint.
     */
    boolean gammerGoOn = false;
    boolean painterMayGoOn;

    /**
     * Tokens that restoreFrom could not parse; represent writes them back verbatim so they survive
     * a load-save round trip.
     */
    ArrayList<String> didntUnderstand = new ArrayList<String>(); // contains attributes that could not be parsed
    
    
    /**
     * Drawn instead of the image while it is non-null; run() sets it to null once a calculation
     * finishes.
     */
    String message = Translator.t("warte auf CPU...");
    boolean calculating = false;
    /**
     * Used only for the separate gim buffer; im is always allocated as TYPE_3BYTE_BGR.
     */
    public int outputType = BufferedImage.TYPE_INT_RGB;
    
    // used as a mutex:
    Object syncer = didntUnderstand;

    /**
     * Breed that setBreed replaced.
     */
    ImgBreed breed, oldBreed;

    int width = 100;
    int height = 100;

    String name = null; // user defined name for this picture
    long date = System.currentTimeMillis(); // date the slot was created (0 if unknown)

    /**
     * stopper.v is set true before a calculation thread starts and false on hide or dispose; run()
     * checks it after calculate returns.
     */
    MutBool stopper = new MutBool();

    /**
     * rndSample is switched by setDimension; both flags are passed unchanged to
     * producer.calculate.
     */
    private boolean rndSample = false, dither = true; // whether to use random sampling


    /**
     * Starts a fresh net with three Functiosom objects built on producer and not kept here. The
     * EventHandler proxy calls componentHidden with the event itself, because the property name is
     * empty, and only for componentHidden events.
     */
    public ImgSlot(ImgBreed breed_) {
        addComponentListener(EventHandler.create(ComponentListener.class, this, "componentHidden", "", "componentHidden"));
        producer = new ImageNet();
        // The chained assignment sets both producer.breed and this slot's breed.
        producer.breed = breed = breed_; // breed_ must not be null!
        new Functiosom(producer);
        new Functiosom(producer);
        new Functiosom(producer);

        init();
    }

    // cursed cross of mother and father
    public ImgSlot(ImgSlot mother, ImgSlot father, ImgBreed breed_) {
        addComponentListener(EventHandler.create(ComponentListener.class, this, "componentHidden", "", "componentHidden"));
        // Copies the mother's net and swaps in a subtree from the father's. It is compiled only so
        // that unused functiosoms can be removed, and the compiled form is dropped again.
        producer = new ImageNet(mother.producer);
        producer.breed = breed = breed_;
        producer.m_swapSubtree(father.producer);
        producer.compile();
        producer.m_removeUnusedFunctiosoms(0, 1);
        producer.forgetCompiled();

        init();
    }
    
    /**
     * Preferred and maximum size are both width x height, so layouts do not stretch the image
     * area.
     */
    public Dimension getPreferredSize() {
    	return new Dimension(width,height);
    }

    public Dimension getMaximumSize() {
    	return new Dimension(width,height);
    }

    /**
     * Copies the parent's net; any mutation is left to the caller through mutate, valMut or
     * strMut.
     */
    public ImgSlot(ImgSlot parent, ImgBreed breed_) {
        addComponentListener(EventHandler.create(ComponentListener.class, this, "componentHidden", "", "componentHidden"));
        producer = new ImageNet(parent.producer);
        producer.breed = breed = breed_; // breed_ must not be null
        init();
    }

    // does not mutate
    public ImgSlot(ImgSlot parent, ImgBreed breed_, boolean dummy) {
        // Shares the parent's producer object instead of copying it, so assigning producer.breed
        // also changes it for the parent. An unnamed parent at index 3 of breed.slots gives the
        // name "3$" followed by hashCode2().
        addComponentListener(EventHandler.create(ComponentListener.class, this, "componentHidden", "", "componentHidden"));
        producer = parent.producer;
        producer.breed = breed = breed_;
        name = parent.name != null ? parent.name : breed.slots.indexOf(parent) + "$" + producer.hashCode2();

        init();
    }

    /**
     * Registers the slot with the breed's gesture manager; a slot without a breed is only given
     * its black background.
     */
    void init() {
        synchronized(syncer) {
            if (breed != null) {
                breed.gestureManager.watch(this);
            }
            setBackground(Color.black);
        }
    }

    /**
     * createDialog builds a modal dialog, so setVisible blocks until the user closes it.
     */
    public void showDidntUnderstand(Frame owner) {
    	Box b = new Box(BoxLayout.Y_AXIS);
    	b.add(new JLabel(Translator.t("Folgende Attribute dieses Bildes wurden von dieser Programmversion nicht verstanden:")));
		for(int i=0; i<didntUnderstand.size(); i++)
    		b.add(new JLabel(didntUnderstand.get(i)));

    	JOptionPane jop = new JOptionPane(b);
    	JDialog dialog = jop.createDialog(owner, Translator.t("Unverstandene Attribute"));
    	dialog.setVisible(true);
    }

    /**
     * The first branch fires only for the first paint that finds no image and no recorded painter,
     * outside the calculating thread. It records the caller as painter and falls through to start
     * a calculation. While painter stays set, every later paint takes the else branch and draws
     * the message or the image.
     */
    public synchronized void paint(Graphics g) {
        synchronized(syncer) {
            if (dim == null && painter == null && calcer != Thread.currentThread()) {
                painter = Thread.currentThread();
            } else {
                if (message != null) {
                    g.drawString(message, 0, g.getFontMetrics().getAscent());
                } else if (dim != null) {
                    // gim is rebuilt when a gamma job was still running, when gim does not exist
                    // yet, or when the breed's gamma has changed since gim was made.
                    if (breed != null && (gammer != null || gim == null || actualGamma != breed.getGamma())) {
                        actualGamma = breed.getGamma();
                        if (actualGamma == 1.0) {
                            gim = dim;
                        } else {
                            // Stops a running gamma job: the flag ends its loop, and wait releases
                            // syncer until runGamma's finally clears gammer and calls notifyAll.
                            // The one-second timeout only makes the loop re-check.
                            while(gammer != null) {
                                gammerGoOn = false;
                                try {
                                    syncer.wait(1000);
                                } catch(InterruptedException x){}
                            }
                            // A separate buffer is needed because writing gamma values into the
                            // object shared with dim would overwrite the raw image.
                            if (gim == null || gim == dim) {
                                gim = new BufferedImage(width, height, outputType);
                            }
                            final BufferedImage gimLocal = gim;
                            // JobThread finds runGamma by reflection through the argument's
                            // runtime class BufferedImage. Placeholder text is drawn now, and
                            // runGamma repaints once the buffer is full.
                            if (gammer == null) {
                                gammerGoOn = true;
                                (gammer = new JobThread(this, "runGamma", new Object[]{gimLocal})).start();
                                g.drawString("Doing gamma", 0, g.getFontMetrics().getAscent());
                                return;
                            }
                        }
                    }
                    // Without a breed there is no gamma table, so dim is drawn unchanged.
                    g.drawImage(breed == null ? dim : gim, 0, 0, null);
                }
                return;
            }
        }

        // Reached only from the first-paint branch; startCalculationThread itself refuses if a
        // calculation thread already exists.
        if (!calculating) {
            if (message != null)
                g.drawString(message, 0, g.getFontMetrics().getAscent());
            startCalculationThread();
        }
    }

    /**
     * Fills gimLocal column by column from dim through breed.gammaTab and checks gammerGoOn once
     * per column. The finally block clears gammer and notifies, even after an exception, so
     * paint's wait loop can end.
     */
    public void runGamma(BufferedImage gimLocal) {
        try {
            int gammatab[] = breed.gammaTab;
            for (int x = 0; x < width && gammerGoOn; x++)
                for (int y = 0; y < height; y++)
                    gimLocal.setRGB(x, y, applyGamma(dim.getRGB(x, y), gammatab));
            if (gammerGoOn)
                repaint();
        } finally {
            synchronized(syncer) {
                gammer = null;
                syncer.notifyAll(); // notify whoever wanted to start gammer
            }
        }
    }

    /**
     * Returns null when a calculation is running or a calcer is registered. The thread is a daemon
     * so it does not keep the JVM alive, and it runs at minimum priority to leave the GUI
     * responsive.
     */
    public synchronized Thread startCalculationThread() {
        synchronized(syncer) {
            if (calculating || calcer != null) return null;
            stopper.v = true;
            Thread t = new Thread(this, "calculator thread of " + this);
            t.setDaemon(true);
            t.setPriority(Thread.MIN_PRIORITY);
            t.start();
            return t;
        }
    }

    /**
     * Looks up each of the three 8-bit channels separately and drops the top byte. With an
     * identity table, 0x102030 stays 0x102030; the table needs at least 256 entries.
     */
    static int applyGamma(int rgb, int gammatab[]) {
        return (gammatab[(rgb & 0xff0000) >> 16] << 16) |
                (gammatab[(rgb & 0xff00) >> 8] << 8) |
                gammatab[rgb & 0xff];
    }

    // Calculation thread 

    public void run() {
        try {
            Thread.yield(); // get startCalculationThread() and paint() out of the way.

            synchronized(syncer) {
                // Only one thread claims calcer, and an existing dim means there is nothing to
                // compute; the finally block resets state only for the thread that claimed calcer.
                if (calcer != null) return;
                calcer = Thread.currentThread();
                if (dim != null) return;
                im = new BufferedImage(width, height, BufferedImage.TYPE_3BYTE_BGR);
            }

            if (producer == null) return;
            producer.dehibernate();

            try {
                // A net with unknown functions shows a message and no image instead of being
                // calculated.
                if (producer.unsupportedFunctions) {
                    message = Translator.t("Unbekannte Funktion");
                    im = dim = null;
                    repaint();
                } else {
                    message = Translator.t("warte auf CPU...");
                    try {
                        ImgBreed.cpuMutex.down(); // Only one functiosom-calculating-thread is allowed
                                                  //  to run at a time.
                                                  // This mutex is DOWN
                        calculating = true;
                        message = Translator.t("rechne...");
                        repaint();
                        // The net is compiled only for the duration of calculate and forgotten
                        // afterwards.
                        producer.compile();

                        synchronized(syncer) {
                            // With painter cleared, a paint that still finds no image takes the
                            // first-paint branch again, but cannot start a second thread because
                            // calculating is set.
                            painter = null;
                        }
                        producer.calculate(im, stopper, rndSample, dither);
                        if (!stopper.v)
                            dim = gim = im = null;
                        dim = im;
                        producer.forgetCompiled();
                        message = null;
                        calculating = false;
                    } finally {
                        ImgBreed.cpuMutex.up(); // This mutex is UP
                    }
                    // Repaints after releasing the mutex so that the new dim or message is shown.
                    repaint();
                }
            } catch (NullPointerException x) {
                return;
            } catch(OutOfMemoryError memerr) {
                breed.outOfMemory();
            }
        } finally {
            // A thread that found another one calculating leaves that one's state alone.
            if (calcer == Thread.currentThread()) {
                // Resetting calcer allows a later startCalculationThread; only the working buffer
                // im is dropped, and dim keeps the result.
                calculating = false;
                calcer = painter = null;
                im = null;
            }
        }
    }

    /**
     * Starts or joins the calculation so that dim exists, then writes it as PNG. It returns false
     * when no PNG writer is registered or the join is interrupted, and throws if no image was
     * produced.
     */
    public boolean writeImage(File to) throws IOException {
        try {
            Thread t = calcer == null ? startCalculationThread() : calcer;
            if (t != null)
                t.join();
            if (dim == null) {
                throw new RuntimeException("Window has been closed");
            }
            String suffix = "png";
            Iterator<ImageWriter> i = ImageIO.getImageWritersBySuffix(suffix);
            if (!i.hasNext()) return false;
            // A fresh writer instance from the provider of the first PNG writer found.
            ImageWriter iw = i.next().getOriginatingProvider().createWriterInstance();
            ImageOutputStream ios = null;
            try {
                ios = ImageIO.createImageOutputStream(to);
                iw.setOutput(ios);

                ImageTypeSpecifier its = ImageTypeSpecifier.createFromRenderedImage(dim);
                // Metadata are the writer's defaults for dim's image type; no slot attributes are
                // added here.
                IIOMetadata md = iw.getDefaultImageMetadata(its, null);
                IIOImage iioim = new IIOImage(dim, null, md);
                iw.write(iioim);
            } finally {
                // The stream is closed even when writing fails.
                if (ios != null) ios.close();
            }
            return true;
        } catch (InterruptedException x) {
            return false;
        }
    }

    /**
     * Reads the metadata as a tree in the standard format, uses the first child named Text or
     * appends a new one, adds an empty Textentry to it and prints that node.
     */
    void insertMetadataPNG(IIOMetadata pngm) {
        String fn ="javax_imageio_1.0";
        Node root = pngm.getAsTree(fn);
        NodeList nl = root.getChildNodes();
        Node zTXtNode = null;
        for(int i=0; i<nl.getLength(); i++) {
            if(nl.item(i).getNodeName().equals("Text")) {
                zTXtNode = nl.item(i);
                break;
            }
        }
        if(zTXtNode == null) {
            zTXtNode = new IIOMetadataNode("Text");
            root.appendChild(zTXtNode);
        }
        IIOMetadataNode entry = new IIOMetadataNode("Textentry");
        zTXtNode.appendChild(entry);
        System.out.println(zTXtNode);
    }

    /**
     * With no name, slot index 2, hash h and a 640x480 size, the result is "2$h 640x480".
     */
    public String suggestName() {
        String suffix = width + "x" + height;
        String prefix;
        if (name != null) {
            prefix = name;
        } else {
            prefix = breed.slots.indexOf(this) + "$" + producer.hashCode2();
        }
        return prefix + ' ' + suffix;
    }

    /**
     * s must not be null because length() is called first, and an empty string clears the name.
     * breed.changed is set only when the name really differs.
     */
    public void setName(String s) {
        if (s.length() == 0) s = null;
        if (s == null ? name != null : !s.equals(name)) {
            breed.changed = true;
        }
        name = s;
        setToolTipText(s);
    }

    /**
     * Returns "" instead of null for an unnamed slot.
     */
    public String getName() {
        return name == null ? "" : name;
    }

    /**
     * The JPanel wrapper with its default layout honours the preferred size.
     */
    public JComponent createWrapper() {
        JPanel r = new JPanel();
        r.add(ImgSlot.this);
        setSize(width, height);
        setLocation(0, 0);
        return r;
    }

    /**
     * Moves gesture watching to the new breed and keeps the previous one in oldBreed.
     */
    public void setBreed(ImgBreed b) {
        if (breed != null) {
            breed.gestureManager.dontWatch(this);
            oldBreed = breed;
        }
        breed = b;
        if (breed != null)
            breed.gestureManager.watch(this);
    }

    /**
     * Applies five random mutations and three constant changes. Above 50 funcs it first collapses
     * redirections, and only if the net is still above 50 does it run the heavier reduce.
     */
    void mutate() {
        for (int i = 0; i < 5; i++) {producer.m_random();}
        for (int i = 0; i < 3; i++) {producer.m_changeConst(0.1, 0.2, 0.1, 0.1);}
        
        // Prevent children from growing too much:
        if (producer.funcs.size() > 50) {
        	producer.m_reduceAllRedirections();
        }
        if (producer.funcs.size() > 50) {
        	reduce();
        }
        
	}
    
    /**
     * Applies 100 constant tweaks and leaves the net's structure alone.
     */
    void valMut() {
        for (int i = 0; i < 100; i++) {producer.m_changeConst(0.09, 0.06, 0.09, 0.06);}
    }

    /**
     * Makes structural changes, then shrinks in steps of rising strength while funcs still exceeds
     * 50.
     */
    void strMut() {
        for (int i = 0; i < 2; i++) {producer.m_addOperator();}
        for (int i = 0; i < 1; i++) {producer.m_split();}
        for (int i = 0; i < 1; i++) {producer.m_substitute();}
        
        // Prevent children from growing too much:
        if (producer.funcs.size() > 50) {
        	producer.m_foldConstants();
        	producer.m_removeUnusedConstants();
        }
        if (producer.funcs.size() > 50) {
        	producer.m_reduceAllRedirections();
        	producer.m_removeUnusedConstants();
        }
        if (producer.funcs.size() > 50) {
        	reduce();
        }

    }

    void reduceNoChanges() {
    	producer.m_foldConstants();
    	producer.m_removeUnusedConstants();
    }
    
    void removeUnusedConstants() {
    	producer.m_removeUnusedConstants();
    }
    
    /**
     * Removes and rewires parts of the net, adds two operators back, then folds constants and
     * drops unused ones.
     */
    void reduce() {
        for (int i = 0; i < 2; i++) {producer.m_requestRemove();}
        for (int i = 0; i < 2; i++) {producer.m_removeOperator();}
        for (int i = 0; i < 4; i++) {producer.m_changeRef();}
        for (int i = 0; i < 2; i++) {producer.m_addOperator();}

        producer.m_foldConstants();
        producer.m_removeUnusedConstants();
    }

    /**
     * Writes the producer text and a separator. For extgrad 1 to 3 it adds the escaped name, the
     * date in base 36 (a date of 36 becomes "10") and the unknown tokens, each ending in a
     * separator. Other levels write only the net.
     */
    void represent(PrintWriter pw) {
        producer.represent(pw, breed.extgrad);
        pw.print(separator);
        switch(breed.extgrad) {
        case 1: case 2: case 3:
            if (name != null) {
                pw.print("name=");
                pw.print(addEsc(name));
                pw.print(separator);
            }
            if (date != 0) {
                pw.print("date=");
                pw.print(Long.toString(date, 36));
                pw.print(separator);
            }
            for(int i=0;i<didntUnderstand.size();i++) {
            	pw.print((didntUnderstand.get(i)));
            	pw.print(separator);
            }
            break;
        }
    }

    static ImgSlot restoreFrom(ReaderTokenizer st, ImgBreed br) throws IOException {
        // The constructor's fresh three-functiosom net is replaced by the restored one. date is
        // zeroed so that a missing date attribute reads as unknown.
        ImgSlot r = new ImgSlot(br);
        r.date = 0;
        ReaderTokenizer sub = st.subTokenizer(String.valueOf(ImageNet.separator));
        ImageNet prod = ImageNet.restoreFrom(sub, br.extgrad);
        r.producer = prod;
        r.producer.breed = br;

        if (br.extgrad >= 1) {
            while (st.hasNext()) {
                String token = st.next();
                int glind = token.indexOf('=');
                String value = null;
                // A token without '=' becomes the whole variable name with a null value, so it
                // lands in didntUnderstand.
                if (glind == -1)
                    glind = token.length();
                else
                    value = token.substring(glind + 1);
                String varname = token.substring(0, glind);
                if (value != null && varname.equals("name")) {
                    r.setName(remEsc(value));
                } else if (value != null && varname.equals("date")) {
                    try {
                        r.date = Long.parseLong(value, 36);
                    } catch(NumberFormatException x) {
                    	r.didntUnderstand.add(token);
                    }
                } else {
                	r.didntUnderstand.add(token);
                }
            }
        } else if (br.extgrad != 0) {
            throw new RuntimeException("Extension level of file is too high.");
        }
        return r;
    }

    /**
     * Clearing stopper is what run() checks after calculate returns.
     */
    public void componentHidden(ComponentEvent e) {
        System.out.println("Component hidden");
        stopper.v = false;
    }

    /**
     * Clears stopper and stops gesture watching.
     */
    public void dispose() {
        stopper.v = false;
        if (breed != null)
            breed.gestureManager.dontWatch(this);
    }

    /**
     * The result is at least the fixed floor, and higher if the producer needs a later version.
     */
    int getMinVersion() {
        int r = 196608;
        int t = producer.getMinVersion();
        if (t > r) r = t;
        return r;
    }

    /**
     * Escapes the separator '#', backslash, '_', newline and carriage return, so a name never
     * splits a '#'-separated record or a line. For example, "a#b" becomes "a\Ab".
     */
    static String addEsc(String s) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            switch (s.charAt(i)) {
            case '\\':
                sb.append("\\/");
                break;
            case '#':
                sb.append("\\A");
                break;
            case '_':
                sb.append("\\a");
                break;
            case '\n':
                sb.append("\\n");
                break;
            case '\r':
                sb.append("\\r");
                break;
            default:
                sb.append(s.charAt(i));
            }
        }
        return sb.toString();
    }

    /**
     * Reverses addEsc; an unknown escape character is kept without its backslash.
     */
    static String remEsc(String s) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == '\\') {
                switch (s.charAt(++i)) {
                case '/':
                    sb.append('\\');
                    break;
                case 'A':
                    sb.append('#');
                    break;
                case 'a':
                    sb.append('_');
                    break;
                case 'n':
                    sb.append('\n');
                    break;
                case 'r':
                    sb.append('\r');
                    break;
                default:
                    sb.append(s.charAt(i));
                }
            } else {
                sb.append(s.charAt(i));
            }
        }
        return sb.toString();
    }

    public String toString() {
        // Uses identity rather than content, and is part of the calculation thread's name.
        return "ImgSlot" + System.identityHashCode(this);
    }

    /**
     * Only stores the size, without recomputing the image. Random sampling is chosen for heights
     * above 1000, so 800x1200 uses it and 1200x800 does not.
     */
    public void setDimension(int w, int h){
        width = w;
        height = h;
        if(height > 1000) rndSample = true;
        else rndSample = false;
    }


}
