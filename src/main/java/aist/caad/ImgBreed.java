/*
 * Main window of an image-breeding program that keeps an ordered list of ImgSlot images, each
 * shown in a flow panel, and breeds new ones from them. Mouse presses, mouse gestures and a popup
 * menu add mutated or crossed copies, enlarge, save or trash slots; every menu item shares one
 * listener that replays the event into actionPerformed on a newly started JobThread. A breed is
 * written as line-based text with an optional version header and one '#'-separated line per slot,
 * either as a plain file or as the main.ib entry of a .zib zip that also carries settings.txt and
 * any entries it did not recognise; restoreFrom reads the same format back. Settings form a chain
 * of Properties (defaults, all users, user, new files, this file) that is loaded from dot files,
 * used to weight breeding operators and to size cpuMutex, and stored again on close.
 */
package aist.caad;

import aist.caad.gesture.GestureEvent;
import aist.caad.gesture.GestureListener;
import aist.caad.gesture.GestureManager;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowListener;
import java.awt.image.BufferedImage;
import java.beans.EventHandler;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.security.AccessControlException;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.swing.Box;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * One frame per open breed: it owns the slot list, the nest panel that mirrors it, the trash can
 * and the popup menu, and records in changed whether anything needs saving.
 */
public class ImgBreed extends JFrame {
	
	/**A Boolean which indicates whether this application is running as an applet or not
	 * The default-value is false*/
	public static boolean appletMode = false;
	
	/**
	 * Builds the whole window, the menus and the listeners, then adds one placeholder slot so the
	 * slot list starts non-empty. Constructing a JFileChooser doubles as the permission probe: if
	 * the security manager refuses it, appletMode is switched on and later file actions fall back
	 * to dialogs or raw text.
	 */
	public ImgBreed() {
		try {
			this.openChooser = new JFileChooser();
		}
		catch(AccessControlException x) {
			appletMode = true;
			
		}
		this.didntUnderstand            = new ArrayList<String>();
		this.didntUnderstandZib         = new ArrayList<Object[]>();
		this.incomprehensibleLines      = new ArrayList<String>();
		this.gestureManager             = new GestureManager();
		this.slots                      = new ArrayList<ImgSlot>();
		this.operators                  = new ArrayList<String>();
		this.tabs                       = new JTabbedPane();
		this.nest                       = new JPanel( new FlowLayout(FlowLayout.LEFT) );
		this.openWindows                = new HashSet<JFrame>();
		this.statusLine                 = Box.createHorizontalBox();
		this.statusLabel                = new JLabel(" ");
		this.pum                        = new JPopupMenu();
		this.programm                   = new JMenu(Translator.t("Programm"));
		this.datei                      = new JMenu(Translator.t("Datei"));
		this.bildMenu                   = new JMenu(Translator.t("Bild"));
		this.imgInfo                    = new JMenu(Translator.t("Bildinformationen"));
		this.progInfo                   = new JMenuItem(Translator.t("Info"));
		this.mag300                     = new JMenuItem(Translator.t("Vergrößern auf 300x300"));
		this.mag600                     = new JMenuItem(Translator.t("Vergrößern auf 600x600"));
		this.saveImg                    = new JMenuItem(Translator.t("Bild in Datei speichern"));
		this.löschen                    = new JMenuItem(Translator.t("Löschen"));
		this.newFile                    = new JMenuItem(Translator.t("Neue Datei"));
		this.open                       = new JMenuItem(Translator.t("Bilderzüchtung öffnen..."));
		this.load                       = new JMenuItem(Translator.t("Bilderzüchtung hinzufügen..."));
		this.loadRaw                    = new JMenuItem(Translator.t("Bilderzüchtung hinzufügen (Rohdaten)..."));
		this.save                       = new JMenuItem(Translator.t("Bilderzüchtung speichern"));
		this.saveAs                     = new JMenuItem(Translator.t("Bilderzüchtung speichern unter..."));
		this.kreuz                      = new JMenuItem(Translator.t("Bild mit anderem kreuzen"));
		this.valmut                     = new JMenuItem(Translator.t("Werte mutieren"));
		this.strmut                     = new JMenuItem(Translator.t("Struktur mutieren"));
		this.conrem                     = new JMenuItem(Translator.t("Unbenutzte Konstanten entfernen"));
		this.confold                    = new JMenuItem(Translator.t("Konstanten falten"));
		this.settings                   = new JMenuItem(Translator.t("Einstellungen..."));
		this.reloadSettings             = new JMenuItem(Translator.t("Globale Einstellungen neu laden"));
		this.forgetImages               = new JMenuItem(Translator.t("Bilder neu berechnen"));
		this.ddntndrstnd                = new JMenuItem(Translator.t("Nicht verstandene Attribute"));
		this.simplify                   = new JMenuItem(Translator.t("Alle Bilder strukturell vereinfachen"));
		this.mgh                        = new JMenuItem(Translator.t("Mausgesten-Hilfe"));
		this.fileMenuTitl               = new JLabel();
		this.imgCalcDur                 = new JLabel();
		this.imgMenuTitl                = new JTextField();
		this.imgInfoDate                = new JLabel();
		// Slider values 1 to 10 are divided by 10 in the change listener, so gamma ranges from 0.1
		// to 1.0 and starts at 1.0.
		this.gammaSlider                = new JSlider(JSlider.HORIZONTAL, 1, 10, 10);
		this.selected                   = null;
		this.gammaTab                   = new int[256];
		this.trashCan                   = new TrashCan();
		// Presses on a slot arrive with that ImgSlot as source; presses on the empty nest
		// background arrive with null, which mousePressed treats as no image.
		this.myMouser                   = new MouseAdapter() { public void mousePressed( MouseEvent e ) {Object s = e.getSource(); ImgBreed.this.mousePressed((s instanceof ImgSlot)?(ImgSlot)s:null, e);}};
		// A finished gesture clears the status line before dispatching; while a gesture is in
		// progress its partial direction string is shown, and an empty string blanks the label.
		this.myGester                   = new GestureListener() {public void gesturePerformed (GestureEvent e){statusLabel.setText(" "); Object s = e.getSource(); ImgBreed.this.gesturePerformed((s instanceof ImgSlot)?(ImgSlot)s:null, e.getGestureString(), e.getModifiers());}
		                                                             public void gestureStringChanged(GestureEvent e) {String gs = e.getGestureString(); if (gs.length()==0) statusLabel.setText(" "); else statusLabel.setText(Translator.t("Mausgeste")+": "+gs);} };
		Box nestBox = Box.createVerticalBox();
		nestBox.add(this.nest);
		// Adds 500 pixels of fixed space below the nest inside the scrolled box.
		nestBox.add(Box.createVerticalStrut(500));
		this.scroller = new JScrollPane(nestBox);
		this.getContentPane().setLayout(new BorderLayout());
		this.getContentPane().add(this.tabs);
		this.tabs.add(Translator.t("Brutstätte"),this.scroller);
		JScrollPane trashScroller = new JScrollPane(this.trashCan.deatachContent());
		this.tabs.add(Translator.t("Mülleimer"),trashScroller);
		this.getContentPane().add(this.gammaSlider, BorderLayout.NORTH);
		this.getContentPane().add(this.statusLine, BorderLayout.SOUTH);
		this.statusLine.add(this.statusLabel);
		
		// ImgSlot initialisieren
		ImgSlot initial = new ImgSlot(this);
		// This placeholder keeps slots non-empty, which validateScroll relies on when it reads the
		// last component; restoreFrom removes it again once a file has added its own slots.
		this.addSlot(initial);
		this.validateScroll();

		// Fenster vergrößern, restliche Menüs usw. hinzufügen.
		this.changed = false;
		this.setSize(620,700);
		this.resetTitle();

		this.pum.add(this.programm);
		this.pum.add(this.datei);
		this.pum.add(this.bildMenu);
		this.programm.add(this.mgh);
		this.programm.add(this.reloadSettings);
		this.programm.addSeparator();
		this.programm.add(this.progInfo);
		this.datei.add(this.fileMenuTitl);
		this.datei.addSeparator();
		this.datei.add(this.newFile);
		this.datei.add(this.open);
		this.datei.add(this.load);
		this.datei.add(this.loadRaw);
		this.datei.add(this.save);
		this.datei.add(this.saveAs);
		this.datei.addSeparator();
		this.datei.add(this.settings);
		this.datei.addSeparator();
		this.datei.add(this.forgetImages);
		this.datei.add(this.simplify);
		this.bildMenu.add(this.imgMenuTitl);
		this.bildMenu.add(this.imgInfo);
		this.bildMenu.addSeparator();
		this.bildMenu.add(this.mag300);
		this.bildMenu.add(this.mag600);
		this.bildMenu.add(this.saveImg);
		this.bildMenu.addSeparator();
		this.bildMenu.add(this.löschen);
		this.imgInfo.add(this.imgInfoDate);
		this.imgInfo.add(this.ddntndrstnd);

		this.pum.addSeparator();
		this.pum.add(this.kreuz);
		this.pum.add(this.valmut);
		this.pum.add(this.strmut);
		this.pum.addSeparator();
		this.pum.add(this.conrem);
		this.pum.add(this.confold);

		// Closing is left entirely to windowClosing, which may ask to save or refuse to close.
		this.setDefaultCloseOperation( JFrame.DO_NOTHING_ON_CLOSE );
		this.nest.addMouseListener(this.myMouser);

		this.gestureManager.watch(this.nest);

		// Moving the slider rebuilds gammaTab and repaints the nest through a JobThread.
		this.gammaSlider.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				gamma = gammaSlider.getValue()/10d;
				createGammaTab();
				new JobThread(nest,"repaint",new Object[] {}).start();
			}
		});

		// Shared by every menu item and the image-name field; actionPerformed then tells them
		// apart by event source.
		ActionListener al = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				new JobThread(ImgBreed.this,"actionPerformed",new Object[] {e}).start();
			}
		};
		this.open.addActionListener(al);
		this.load.addActionListener(al);
		this.loadRaw.addActionListener(al);
		this.save.addActionListener(al);
		this.saveAs.addActionListener(al);
		this.kreuz.addActionListener(al);
		this.valmut.addActionListener(al);
		this.strmut.addActionListener(al);
		this.conrem.addActionListener(al);
		this.confold.addActionListener(al);
		this.mag600.addActionListener(al);
		this.mag300.addActionListener(al);
		this.löschen.addActionListener(al);
		this.imgMenuTitl.addActionListener(al);
		this.settings.addActionListener(al);
		this.ddntndrstnd.addActionListener(al);
		this.forgetImages.addActionListener(al);
		this.saveImg.addActionListener(al);
		this.simplify.addActionListener(al);
		this.mgh.addActionListener(al);
		this.newFile.addActionListener(al);
		this.progInfo.addActionListener(al);
		this.reloadSettings.addActionListener(al);

		this.gestureManager.addGestureListener(this.myGester);

		this.addWindowListener(
			EventHandler.create(WindowListener.class,this, "windowClosing", "source","windowClosing"));
		// The empty property name makes EventHandler pass the whole resize event; scrollerResized
		// ignores it and just re-lays out the nest.
		this.scroller.addComponentListener(EventHandler.create(ComponentListener.class,this,"scrollerResized","","componentResized"));

		// Lookups in the per-file settings fall through to user, all-users and default values when
		// a key is not set here.
		this.thisFileSettings = new Properties(user);
	}

	/**
	 * Separates fields inside each line of the text format, both in the version header and in slot
	 * lines.
	 */
	public static final char separator = '#';
	/**
	 * Highest format version read without a warning: extension level 3, sublevel 1.
	 */
	public static final int maxExtgrad = 3;
	public static final int maxSubgrad = 1;

	/**
	 * Format version of the breed; saveTo overwrites both fields from getMinVersion before
	 * writing, and readExtensions sets them when a header is read.
	 */
	int extgrad = ImgBreed.maxExtgrad;
	int subgrad = ImgBreed.maxSubgrad;
	int uigrad = 0;

	File                      file                    = null;
	String                    name                    = Translator.t("namenlos");
	double                    gamma                   = 1;
	int                       gridWidth               = 5;
	int                       glues                   = 6;
	/**
	 * Set by every slot addition, removal or mutation and cleared after a successful save or load;
	 * windowClosing asks to save while it is true.
	 */
	boolean                   changed                 = false;
	/**
	 * Static, so all windows share one open dialog and its last directory; each constructor
	 * replaces it with a new chooser.
	 */
	static JFileChooser         openChooser             ;
	/**
	 * Header tokens that readExtensions did not recognise; saveTo writes them back into the header
	 * unchanged.
	 */
	ArrayList<String>         didntUnderstand         ;
	/**
	 * Each element is a pair {ZipEntry, byte[]} of a zip entry other than main.ib or settings.txt,
	 * written back unchanged by saveToZib.
	 */
	ArrayList<Object[]>       didntUnderstandZib      ;
	/**
	 * Whole lines whose type token is not "S_1"; they are written back at the end of the file when
	 * the format version is 3.1 or higher.
	 */
	ArrayList<String>         incomprehensibleLines   ;
	
	/**
	 * Limits the number of threads which may use the CPU at the same time.
	 * 
	 * By default three times as many threads as available processors are
	 * allowed; the count can be changed with the setting "calc.java.simultan".
	 */
	static Semaphor cpuMutex = new Semaphor(Runtime.getRuntime().availableProcessors()*3);
	
	ZipFile closeOnDispose;
	
	GestureManager gestureManager;
	ArrayList<ImgSlot> slots;
	ArrayList<String>          operators;
	JTabbedPane                  tabs;
	JPanel             nest;
	JScrollPane        scroller;
	Set<JFrame>                openWindows;
	Box                  statusLine;
	JLabel                     statusLabel;
	JPopupMenu           pum;
	JMenu    programm;
	JMenu datei;
	JMenu bildMenu;
	JMenu imgInfo;
	JMenuItem            progInfo;
	JMenuItem              mag300;
	JMenuItem              mag600;
	JMenuItem              saveImg;
	JMenuItem              löschen;
	JMenuItem              newFile;
	JMenuItem              open;
	JMenuItem              load;
	JMenuItem              loadRaw;
	JMenuItem              save;
	JMenuItem              saveAs;
	JMenuItem              kreuz;
	JMenuItem              valmut;
	JMenuItem              strmut;
	JMenuItem              conrem;
	JMenuItem              confold;
	JMenuItem              settings;
	JMenuItem              reloadSettings;
	JMenuItem              forgetImages;
	JMenuItem              ddntndrstnd;
	JMenuItem              simplify;
	JMenuItem              mgh;
	JLabel                     fileMenuTitl;
	JLabel                     imgCalcDur;
	JTextField                 imgMenuTitl;
	private JLabel  imgInfoDate;
	JSlider                    gammaSlider;
	/**
	 * Slot the popup menu was last opened on, or null when opened on the background; menu actions
	 * work on it.
	 */
	ImgSlot                    presel;
	/**
	 * First parent of a pending crossing; while it is non-null, gestures are ignored and the next
	 * press on a slot completes the cross.
	 */
	ImgSlot                    selected;
	int[]                      gammaTab;
	TrashCan               trashCan;
	MouseListener              myMouser;
	GestureListener        myGester;

	/**
	 * Runs on the JobThread started by the shared listener and dispatches on the event source.
	 * Breeding actions add children of presel and scroll to them; load actions insert the loaded
	 * slots at the front, keeping their order; the settings action opens a modal dialog and saves
	 * the settings once it closes.
	 */
	public void actionPerformed(ActionEvent e) {
		Object o = e.getSource();
		if (o == this.saveAs) {
			this.saveFileAs();
		}
		else if (o == this.newFile) {
			ImgBreed ib = new ImgBreed();
			// The new window starts from the stored new-file settings, copied into its own
			// per-file layer.
			ib.thisFileSettings.putAll(newFileSettings);
			ib.reloadProperties();
			ib.setVisible(true);
		}
		else if (o == this.saveImg) {
			this.saveImage(this.presel);
		}
		else if (o == this.save) {
			this.saveFile();
		}
		else if (o == this.open) {
			if (ImgBreed.appletMode) {
				JOptionPane.showMessageDialog(this, Translator.t("Keine Berechtigung zum Öffnen von Dateien"),Translator.t("Fehler"),JOptionPane.ERROR_MESSAGE);
			}
			else {
				int choice = openChooser.showOpenDialog(this);
				if (choice==JFileChooser.APPROVE_OPTION) {
					File selected = openChooser.getSelectedFile();
					try {
						ImgBreed loaded = ImgBreed.restoreFromZib(selected);
						loaded.reloadProperties();
						loaded.startBgCalcDaemon();
						loaded.setVisible(true);
					}
					catch(Exception x) {
						x.printStackTrace();
						this.getToolkit().beep();
						this.statusLabel.setText(Translator.t("Fehler beim Laden der Datei")+": "+x.getMessage());
					}
				}
			}
		}
		else if (o == this.valmut) {
			// Five children are copied from presel and each gets a value mutation; the strmut
			// branch below does the same with structural mutation.
			for (int i = 0; i < 5; i++ ) {
				ImgSlot s;
				this.addSlot(s = new ImgSlot(this.presel,this));
				s.valMut();
			}
			this.changed = true;
			this.validateScroll();
			this.scrollDown();
			return;
		}
		else if (o == this.strmut) {
			for (int i = 0; i < 5; i++ ) {
				ImgSlot s;
				this.addSlot(s = new ImgSlot(this.presel,this));
				s.strMut();
			}
			this.changed = true;
			this.validateScroll();
			this.scrollDown();
			return;
		}
		else if (o == this.conrem) {
			// Works on a copy, so presel stays as it was and the simplified result appears as an
			// extra slot.
			ImgSlot neu = new ImgSlot(this.presel,this);
			neu.producer.m_removeUnusedConstants();
			this.addSlot(neu);
			this.changed = true;
			this.validateScroll();
			this.scrollDown();
		}
		else if (o == this.confold) {
			ImgSlot neu = new ImgSlot(this.presel,this);
			neu.producer.m_foldConstants();
			this.addSlot(neu);
			this.changed = true;
			this.validateScroll();
			this.scrollDown();
		}
		else if (o == this.simplify) {
			this.changed = true;
			for (int i = 0; i < this.slots.size(); i++ ) {
				ImgSlot s = this.slots.get(i);
				s.reduceNoChanges();
			}
			return;
		}
		else if (o == this.loadRaw) {
			Box msg = Box.createVerticalBox();
			// Shown as HTML so that the br tags break the label into lines.
			msg.add(new JLabel(Translator.t("<html>Geben Sie die Rohdaten ein, die Sie bei einem <br>vorangegangenen gescheiterten Speicherversuch bekommen haben.")));
			final JTextArea jta = new JTextArea(10,80);
			{
				jta.addMouseListener(new MouseAdapter() {
					public void mousePressed(MouseEvent e) {processEvent(e);}
					public void mouseReleased(MouseEvent e) {processEvent(e);}
					public void processEvent(MouseEvent e) {
												// Both press and release are checked because
												// platforms differ in which of the two reports the
												// popup trigger.
												if (e.isPopupTrigger()) {
													jta.requestFocus();
													JPopupMenu menu = new JPopupMenu();
													JMenuItem paste = new JMenuItem(jta.getActionMap().get( "paste-from-clipboard" ));
													paste.setText(Translator.t("Paste"));
													menu.add(paste);
													menu.show(e.getComponent(),e.getX(),e.getY());
												}
											}
				});
			}
			msg.add(new JScrollPane(jta,JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS));
			int opt = JOptionPane.showOptionDialog(this, msg, Translator.t("Rohdaten eingeben"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE, null, null,null);
			if (opt==JOptionPane.OK_OPTION) {
				// Returns null when reading the text fails, in which case nothing is inserted and
				// the dialog simply ends.
				ImgBreed neu = ImgBreed.restoreFrom(jta.getText());
				if (neu!=null) {
					this.changed = true;
					for (int i = 0; i < neu.slots.size(); i++ ) {
						ImgSlot s = neu.slots.get(i);
						// Inserting slot i at position i puts the loaded slots in front of the
						// existing ones in their original order.
						s.setBreed(this);
						this.insertSlot(s,i);
					}
					// The list is emptied before dispose, because dispose disposes every slot
					// still in the list and would otherwise dispose the slots just moved here.
					neu.slots.clear();
					neu.dispose();
					this.validateScroll();
					this.startBgCalcDaemon();
					return;
				}
			}
		}
		else if (o == this.load) {
			if (ImgBreed.appletMode) {
				JOptionPane.showMessageDialog(this, Translator.t("Keine Berechtigung zum Öffnen von Dateien"),Translator.t("Fehler"),JOptionPane.ERROR_MESSAGE);
			}
			else {
				JFileChooser fc = new JFileChooser();
				int choice = fc.showOpenDialog(this);
				if (choice==JFileChooser.APPROVE_OPTION) {
					File selected = fc.getSelectedFile();
					try {
						ImgBreed neu = ImgBreed.restoreFromZib(selected);
						this.changed = true;
						for (int i = 0; i < neu.slots.size(); i++ ) {
							ImgSlot s = neu.slots.get(i);
							s.setBreed(this);
							this.insertSlot(s,i);

						}
						neu.slots.clear();
						neu.dispose();
						this.validateScroll();
						this.startBgCalcDaemon();
						return;
					}
					catch(Exception x) {
						x.printStackTrace();
						this.getToolkit().beep();
						this.statusLabel.setText(Translator.t("Fehler beim Laden der Datei")+": "+x.getMessage());
					}
				}
			}
		}
		else if (o == this.mag300) {
			this.showMagWin(this.presel, 300);
		}
		else if (o == this.mag600) {
			this.showMagWin(this.presel, 600);
		}
		else if (o == this.imgMenuTitl) {
			this.presel.setName(this.imgMenuTitl.getText());
		}
		else if (o == this.löschen) {
			this.trash(this.presel);
			this.changed = true;
			this.validateScroll();
		}
		else if (o == this.ddntndrstnd) {
			this.presel.showDidntUnderstand(this);
		}
		else if (o == this.forgetImages) {
			this.outOfMemory();
		}
		else if (o == this.mgh) {
			this.showGestureHelp();
		}
		else if (o == this.kreuz) {
			// Only arms the crossing; mousePressed finishes it when the user then clicks a partner
			// slot.
			this.selected = this.presel;
			this.statusLabel.setText(Translator.t("Bitte Partner für die Kreuzung aussuchen"));
		}
		else if (o == this.progInfo) {
			this.showProgInfo();
		}
		else if (o == this.reloadSettings) {
			this.reloadProperties();
		}
		else if (o == this.settings) {
			this.reloadProperties();
			final JDialog jedi = new JDialog(this,Translator.t("Einstellungen"),true);
			jedi.getContentPane().setLayout(new BorderLayout());
			jedi.getContentPane().add(new SettingsDialog(this,jedi));
			jedi.pack();
			jedi.setVisible(true);
			// showVisible on a modal dialog blocks until it closes, so the settings are saved
			// after editing is done.
			this.saveProperties();
		}
	}

	/**
	 * Gestures are direction strings such as "^,>" for up then right; an empty string is a press
	 * without movement. Modifier bits come from the gesture's mods value, and nothing happens
	 * while a crossing is pending.
	 */
	public void gesturePerformed(ImgSlot on, String gesture, int mods) {
		boolean control = (mods & InputEvent.CTRL_MASK)		!= 0;
		boolean alt     = (mods & InputEvent.ALT_MASK)		!= 0;
		boolean shift   = (mods & InputEvent.SHIFT_MASK)	!= 0;

		if (this.selected != null) return;

		if (gesture.equals("")) {
			// An unmoved press with any modifier is left to mousePressed, which handles shift and
			// control combinations itself.
			if (control || alt || shift) return;
			if (on != null) {
				for (int i = 0; i < 5; i++ ) {
					ImgSlot s;
					this.addSlot(s = new ImgSlot(on,this));
					s.mutate();
				}
				this.changed = true;
				this.validateScroll();
				this.scrollDown();
				return;
			}
		}
		else if (gesture.equals("^,>")) {
			this.showMagWin(on, 300);
		}
		else if (gesture.equals("^,>,<")) {
			this.showMagWin(on, 600);
		}
		else if (gesture.equals("^,>,<,v")) {
			// The two longest gestures render at 5000 and 15000 pixels square, much larger than
			// the menu's 300 and 600.
			this.showMagWin(on, 5000);
		}
		else if (gesture.equals("^,>,<,v,>")) {
			this.showMagWin(on, 15000);
		}
		else if (gesture.equals(">,<")) {
			if (on == null) return;
			for (int i = 0; i < 5; i++ ) {
				ImgSlot s;
				this.addSlot(s = new ImgSlot(on,this));
				s.strMut();
			}
			this.changed = true;
			this.validateScroll();
			this.scrollDown();
			return;
		}
		else if (gesture.equals(">,<,^")) {
			if (on == null) return;
			for (int i = 0; i < 5; i++ ) {
				ImgSlot s;
				this.addSlot(s = new ImgSlot(on,this));
				s.valMut();
			}
			this.changed = true;
			this.validateScroll();
			this.scrollDown();
			return;
		}
		else if (gesture.equals("<,<")) {
			this.saveFile();
		}
		else if (gesture.equals("^,>,v,<,v"))  {
			this.showGestureHelp();
		}
		else if (gesture.equals("<,^,>")) {
			if (on != null)
				new JobThread(this,"saveImage",new Object[] {on,true}).start();
		}
		else if (gesture.equals("<,^,>,>")) {
			if (on != null)
				new JobThread(this,"saveImage",new Object[] {on,false}).start();
		}
		else if (gesture.equals(">,v,<")) {
			this.showManChanger(on);
		}
		else {
			this.statusLabel.setText(Translator.t("Unbekannte Mausgeste")+": "+gesture);
			return;
		}
	}

	/**
	 * Without a file name this falls through to saveFileAs; if writing fails, the breed is shown
	 * as raw text so it can be copied out by hand.
	 */
	public void saveFile() {
		if (this.file == null) { this.saveFileAs(); return; }
		try {
			this.saveToZib(this.file);
			this.statusLabel.setText(Translator.t("Datei gespeichert"));
			this.changed = false;
		}
		catch(Exception x) {
			x.printStackTrace();
			this.getToolkit().beep();
			this.statusLabel.setText(Translator.t("Fehler beim Speichern der Datei")+": "+x.getMessage());
			this.displayRawDataOnFail();
		}
	}

	private void displayRawDataOnFail() {
		// Raw text is the same line format saveTo writes, which the "load raw data" menu item
		// parses back.
		final String raw = this.saveToString();
		Box msg = Box.createVerticalBox();
		msg.add(new JLabel(Translator.t("<html>Die Datei konnte nicht gespeichert werden. <br>Kopieren Sie die folgenden Rohndaten in eine Textdatei. <br>Sie können sie dann später mit dem Menupunkt <br>'Datei/Bilderzüchtung hinzufügen (Rohdaten)...' wieder laden.")));
		final JTextArea jta = new JTextArea(10,80);
		jta.setText(raw);
		jta.setEditable(false);
		msg.add(new JScrollPane(jta,JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS));
		{
			jta.addMouseListener(new MouseAdapter() {
				public void mousePressed(MouseEvent e) {processEvent(e);}
				public void mouseReleased(MouseEvent e) {processEvent(e);}
				public void processEvent(MouseEvent e) {
											if (e.isPopupTrigger()) {
												jta.requestFocus();
												JPopupMenu menu = new JPopupMenu();
												JMenuItem copy = new JMenuItem(jta.getActionMap().get( "copy-to-clipboard" ));
												copy.setEnabled(jta.getSelectionEnd()!=jta.getSelectionStart());
												copy.setText(Translator.t("Copy"));
												menu.add(copy);
												menu.show(e.getComponent(),e.getX(),e.getY());
											}
										}
			});
			// Whenever the area gains focus its whole text is selected, ready to copy.
			jta.addFocusListener(new FocusAdapter() {
				public void focusGained(FocusEvent e) {
					jta.select(0,raw.length());
				}
			});
		}
		JOptionPane.showMessageDialog(this,msg,Translator.t("Rohdaten manuell speichern"),JOptionPane.ERROR_MESSAGE);
	}

	/**
	 * In applet mode, or when creating a chooser is refused, the breed can only be offered as raw
	 * text. A chosen name without any dot gets ".zib", so "garden" becomes "garden.zib" and is
	 * zipped; a name such as "garden.ib" keeps its dot and saveToZib writes it as plain text.
	 */
	public void saveFileAs() {
		if (appletMode) {
			this.displayRawDataOnFail();
			return;
		}
		JFileChooser fc = null;
		try {
			fc = new JFileChooser();
		}
		catch(AccessControlException e) {
			this.displayRawDataOnFail();
			return;
		}
		if (fc.showSaveDialog(this)==JFileChooser.APPROVE_OPTION) {
			File selected = fc.getSelectedFile();
			if (selected.getName().indexOf('.') == -1)
				selected = new File(selected+".zib");
			// File, name and title are switched before writing, so they show the new name even if
			// the save then fails.
			this.file = selected;
			this.name = this.file.getName();
			this.resetTitle();
			try {this.saveToZib(selected);
				this.statusLabel.setText(Translator.t("Datei gespeichert"));
				this.changed = false;
				this.file = selected;
				this.name = selected.getName();
			}
			catch(Exception x) {
				x.printStackTrace();
				this.getToolkit().beep();
				this.statusLabel.setText(Translator.t("Fehler beim Speichern der Datei")+": "+x.getMessage());
				this.displayRawDataOnFail();
			}
		}
	}

	public void showGestureHelp() {
		JPanel msg = new JPanel(new BorderLayout());
		msg.add(new JLabel(Translator.t("Mausgesten")+":"), BorderLayout.NORTH);
		// Rows line up because each left label is added together with its right description in the
		// same order.
		Box left = Box.createVerticalBox();
		Box right = Box.createVerticalBox();
		msg.add(left, BorderLayout.WEST);
		msg.add(right, BorderLayout.EAST);
		msg.add(Box.createHorizontalStrut(30));
		left.add(new JLabel(Translator.t("Keine Bewegung")+":"));
		right.add(new JLabel(Translator.t("Fünf mutierte Versionen des Bildes erstellen")));
		left.add(new JLabel("^, >:"));
		right.add(new JLabel(Translator.t("Auf 300 x 300 vergrößern")));
		left.add(new JLabel("^, >, <:"));
		right.add(new JLabel(Translator.t("Auf 600 x 600 vergrößern")));
		left.add(new JLabel(">, <:"));
		right.add(new JLabel(Translator.t("Fünf qualitativ mutierte Versionen des Bildes erstellen")));
		left.add(new JLabel(">, <, ^:"));
		right.add(new JLabel(Translator.t("Fünf quantitativ mutierte Versionen des Bildes erstellen")));
		left.add(new JLabel(">, v, <:"));
		right.add(new JLabel(Translator.t("Werte manuell verändern")));
		left.add(new JLabel("<, <:"));
		right.add(new JLabel(Translator.t("Datei speichern")));
		left.add(new JLabel("<, ^, >:"));
		right.add(new JLabel(Translator.t("Bild in PNG-Datei speichern")));
		left.add(new JLabel("^, >, v, <, v:"));
		right.add(new JLabel(Translator.t("Mausgestenhilfe anzeigen")));
		left.add(new JLabel(Translator.t("Rechtsklick")+":"));
		right.add(new JLabel(Translator.t("Kontextmenü")));
		left.add(new JLabel(Translator.t("Ctrl")+"+"+Translator.t("Shift")+"+"+Translator.t("Rechtsklick")+":"));
		right.add(new JLabel(Translator.t("Bild löschen")));
		JOptionPane.showMessageDialog(this,msg,Translator.t("Mausgesten-Hilfe"),JOptionPane.PLAIN_MESSAGE);
	}

	public void showProgInfo() {
		JPanel msg = new JPanel(new BorderLayout());
		// Version shown is extgrad.subgrad.uigrad, so it reflects the format level of the last
		// load or save rather than a fixed value.
		String text = "<html><center><h1> "+Translator.t("Bilder züchten")+" </h1><br>"+
		               "<h3> "+Translator.t("Version")+": "+extgrad +"."+ subgrad +"."+ uigrad+" </h3><br></center><br> "+Translator.t("Programmiert von Max Mustermann");
		msg.add(new JLabel(text));
		JOptionPane.showMessageDialog(this,msg,Translator.t("Programminformationen"),JOptionPane.PLAIN_MESSAGE);
	}

	public void saveImage(ImgSlot presel) {
		this.saveImage(presel, true);
	}
	/**
	 * Default target is a folder named after the breed file plus a translated suffix, holding
	 * suggestName()+".png". mkdir returning false is read as the folder already existing; the
	 * chooser may pick any other file instead.
	 */
	public void saveImage(ImgSlot presel, Boolean ask) {
		File directory = new File( ((this.file==null) ? Translator.t("namenlos") : this.file.toString())+Translator.t("-Bilder") );
		boolean existed = !directory.mkdir();
		File selected  = new File( directory, presel.suggestName()+".png" );
		boolean approved;
		if (ask) {
			JFileChooser fc = new JFileChooser();
			fc.setSelectedFile(selected);
			if (fc.showSaveDialog(presel)==JFileChooser.APPROVE_OPTION) {
				selected = fc.getSelectedFile();
				approved = true;
			}
			else approved = false;
		}
		else
			approved = true;
		if (approved) {
			try {
				boolean b = presel.writeImage(selected);
				if (!b) this.statusLabel.setText(Translator.t("Bild wurde nicht gespeichert (interner Fehler)"));
				else this.statusLabel.setText(Translator.t("Bild wurde gespeichert"));
			}
			catch(RuntimeException x) { this.statusLabel.setText(Translator.t("Bild wurde nicht gespeichert. Fehler: ")+x.getMessage()); }
			catch(IOException x) { this.statusLabel.setText(Translator.t("Bild wurde nicht gespeichert (E/A-Fehler): ")+x.getMessage()); }
		}
		// remove the directory again if it was created here and stayed empty
		if ((!existed)&&(directory.list().length==0)) directory.delete();
	}

	/**
	 * Entry i becomes (i/256)^gamma*256 truncated, which stays in 0..255 because i/256 is below 1.
	 * With gamma 1 the table is the identity; with gamma 0.5, i=64 gives 0.25^0.5*256 = 128,
	 * brightening dark values.
	 */
	void createGammaTab() {
		for (int i = 0; i < 256; i++ ) {
			this.gammaTab[i] = (short)(Math.pow(i/256d,this.gamma)*256d);
		}
	}

	void resetTitle() {
		this.setTitle(Translator.t("Bilder züchten")+": "+this.name);
	}

	void addIncomprehensibleLine(String line) {
		this.incomprehensibleLines.add(line);
	}

	public double getGamma() {
		return this.gamma;
	}
	/**
	 * The wrapper is inserted at the same index the slot takes in slots, so the nest's component
	 * order matches the list, which removeSlot and validateScroll depend on.
	 */
	void addSlot(ImgSlot slot) {
		this.changed = true;
		this.slots.add(slot);
		this.nest.add(slot.createWrapper(),this.slots.size()-1);
		slot.addMouseListener(this.myMouser);
	}
	/**
	 * A position past the end is clamped, so inserting at 7 into three slots appends at 3.
	 */
	void insertSlot(ImgSlot slot, int pos) {
		this.changed = true;
		if (pos>this.slots.size()) pos = this.slots.size();
		this.slots.add(pos,slot);
		this.nest.add(slot.createWrapper(),pos);
		slot.setBreed(this);
		slot.addMouseListener(this.myMouser);
	}

	public void scrollerResized(Object dontCare) {
			this.validateScroll();
	}

	/**
	 * Two layout passes: first the nest gets the viewport width (with 200 extra pixels of height)
	 * so the flow layout wraps rows at that width; then its size is set from the last component's
	 * bottom edge, and widened if that component is wider than the viewport. At least one slot
	 * must exist, since the last component is read by index.
	 */
	void validateScroll() {
		this.scroller.validate();
		int nestWidth = this.scroller.getViewport().getWidth();
		Dimension ps = new Dimension(nestWidth,this.nest.getHeight() + 200);
		this.nest.setPreferredSize(ps);
		this.nest.setSize(ps);
		this.scroller.validate();
		Component last = this.nest.getComponent(this.slots.size()-1);
		nestWidth = this.scroller.getViewport().getWidth();
		if (nestWidth < last.getWidth()) nestWidth = last.getWidth();
		ps = new Dimension(nestWidth,last.getY()+last.getHeight());
		this.nest.setPreferredSize(ps); this.nest.setSize(ps);
		this.validate();
		this.repaint();
	}

	/**
	 * Runs scrollDownImpl on a JobThread; scrollDownImpl sets the scrollbar to nest height minus
	 * viewport height, which is the bottom where new slots are appended.
	 */
	void scrollDown() {
		new JobThread(this, "scrollDownImpl", new Object[] {},200).start();
	}
	public void scrollDownImpl() {
		int max = this.nest.getHeight() - this.scroller.getHeight();
		this.scroller.getVerticalScrollBar().setValue(max);
		this.nest.repaint();
	}

	void removeSlot(ImgSlot slot) {
		this.changed = true;
		// The nest index has to be looked up while the slot is still in slots; after list removal
		// indexOf would return -1.
		this.nest.remove(this.slots.indexOf(slot));
		this.slots.remove(slot);
		slot.setBreed(null);
		slot.removeMouseListener(this.myMouser);
	}

	/**
	 * Refuses to remove the last slot, keeping the list non-empty, and ignores slots that are not
	 * in this breed. The former index goes to the trash can along with the slot.
	 */
	void trash(ImgSlot s) {
		if (this.slots.size() == 1) return;
		this.changed = true;
		int index = this.slots.indexOf(s);
		if (index == -1) return;
		this.removeSlot(s);
		this.trashCan.add(this,index,s);
		}

	int indexOf(ImgSlot s) {
		return this.slots.indexOf(s);
	}

	ImgSlot slotForIndex(int i) {
		return this.slots.get(i);
	}

	/**
	 * Under each slot's syncer lock the cached images are dropped and the calculating flag is
	 * cleared, then the view is repainted; this backs the "recompute images" menu item.
	 */
	void outOfMemory() {
		for (int i = 0; i < this.slots.size(); i++) {
			ImgSlot s = this.slots.get(i);
			synchronized(s.syncer) {
				s.gim = null;
				s.dim = null;
				s.im = null;
				s.calculating = false;
			}
		}
		this.scroller.repaint();
	}

	/**
	 * Button 1 maps to key 1, button 2 to key 2 and anything else to 3. Pending crossing comes
	 * first: a left press on a slot makes five rounds of two children, one per parent order, so
	 * ten mutated slots; any press on a slot ends the crossing, and a press on the background just
	 * clears it and carries on.
	 */
	void mousePressed(ImgSlot on, MouseEvent e) {
		int key = (e.getModifiers() & InputEvent.BUTTON1_MASK) != 0 ? 1 : (
				      ((e.getModifiers() & InputEvent.BUTTON2_MASK) != 0 ? 2 : 3));
		boolean control = (e.getModifiersEx() & InputEvent.CTRL_DOWN_MASK)  != 0;
		boolean alt     = (e.getModifiersEx() & InputEvent.ALT_DOWN_MASK)		!= 0;
		boolean shift   = (e.getModifiersEx() & InputEvent.SHIFT_DOWN_MASK) != 0;

		if (this.selected != null) {
			if (on != null) {
				if (key == 1) {
					this.changed = true;
					for (int i = 0; i < 5; i++ ) {
						ImgSlot s; this.addSlot(s = new ImgSlot(this.selected,on,this)); s.mutate();
						this.addSlot(s = new ImgSlot(on,this.selected,this)); s.mutate();
					}
					
					this.validateScroll();
					this.scrollDown();
				}
				this.gestureManager.abortGesture();
				this.selected = null;
				return;
			}
			this.selected = null;
		}
		// Plain left presses do nothing here; the gesture handler covers them, where an unmoved
		// press makes five mutations.
		if (key == 1 && !(control || alt || shift)) return;
		
		if (key == 3 && !control && !shift) {
			this.presel = on;

			this.kreuz.setEnabled(on != null);
			this.valmut.setEnabled(on != null);
			this.strmut.setEnabled(on != null);
			this.conrem.setEnabled(on != null);
			this.confold.setEnabled(on != null);
			this.bildMenu.setEnabled(on != null);
			// Magnifier copies also use myMouser but are not in slots, so deleting or renaming is
			// disabled for them while other items stay on.
			this.löschen.setEnabled(this.slots.contains(on));
			this.imgMenuTitl.setEnabled(this.slots.contains(on));
			this.fileMenuTitl.setText(this.name);
			// A date of 0 means unknown; otherwise it is a millisecond timestamp shown with the
			// default SimpleDateFormat pattern.
			this.imgInfoDate.setText((on==null)?"":((on.date == 0)?Translator.t("Unbekanntes Datum"):(Translator.t("Datum")+": "+new SimpleDateFormat().format(new Date(on.date)))));
			this.imgMenuTitl.setText((on==null)?"":on.name);

			Component source = (Component)e.getSource();
			this.pum.show(source, e.getX(), e.getY());
		}
		else if (key == 1 & shift) {
			if (on != null)
				this.showMagWin(on, 300);
		}
		else if (key == 3 && control && shift) {
			if (on != null) {
				if (this.slots.contains(on)) {
					this.trash(on);
					this.changed = true;
					this.validateScroll();
				}
			}
		}
		
	}

	/**
	 * The changer edits the producer of a fresh copy, not the original slot. An
	 * ArrayIndexOutOfBoundsException from the constructor is taken as the image having no
	 * adjustable parameters; the window is tracked in openWindows until its windowClosed event
	 * removes it.
	 */
	void showManChanger(ImgSlot on) {
		if (on == null) return;
		ManualValueChanger mc;

		try {mc = new ManualValueChanger(new ImgSlot(on,this).producer,this);}
		catch(ArrayIndexOutOfBoundsException x) {
			this.getToolkit().beep();
			this.statusLabel.setText(Translator.t("Dieses Bild hat keine veränderbaren Parameter"));
			return;
		}

		mc.addWindowListener(EventHandler.create(WindowListener.class, this, "manChangerClosed", "source", "windowClosed"));
		mc.pack();
		this.openWindows.add(mc);
		mc.setVisible(true);
	}

	public void manChangerClosed(Object source) {
		this.openWindows.remove(source);
	}

	/**
	 * The magnified view shows a copy at the requested size; the window's overridden dispose both
	 * drops it from openWindows and disposes the copy, so closing the window releases it.
	 */
	void showMagWin(ImgSlot clond, int size) {
		if (clond == null) return;
		final ImgSlot copy = new ImgSlot(clond,this,false);
		JFrame mgw = new JFrame(Translator.t("Bild betrachten")+": "+clond.getName()) {
			public void dispose() {
				super.dispose();
				ImgBreed.this.openWindows.remove(this);
				copy.dispose();
			}
		};
		copy.setDimension(size, size);
		copy.outputType = BufferedImage.TYPE_3BYTE_BGR;
		copy.addMouseListener(this.myMouser);
		mgw.getContentPane().setLayout(new BorderLayout());
		mgw.getContentPane().add(copy);
		mgw.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		mgw.pack();
		this.openWindows.add(mgw);
		mgw.setVisible(true);
	}

	/**
	 * Each slot is reduced inside its own try, so one failing slot only prints its index and stack
	 * trace and the rest still run.
	 */
	public void reduceAll() {
		this.changed = true;
		for (int i = 0; i < this.slots.size(); i++ ) {
			try {
				ImgSlot s = this.slots.get(i);
				s.removeUnusedConstants();
			}
			catch(Exception x) {
				System.err.println(i);
				x.printStackTrace();
			}
		}
	}

	/**
	 * A null argv or a first argument "--applet" starts an empty breed in applet mode; no
	 * arguments start an empty breed; otherwise the first argument is opened as a breed file. Load
	 * errors are reported in a dialog.
	 */
	public static void main(String[] argv) throws Exception {
		
		try{
			if ((argv==null)||((argv.length >= 1)&&(argv[0].equals("--applet")))) {
				// run in applet mode
				appletMode = true;
				ImgBreed ib = new ImgBreed();
				ib.reloadProperties();
				ib.setVisible(true);
			}			
			else if (argv.length == 0) {
				ImgBreed ib = new ImgBreed();
				ib.reloadProperties();
				ib.setVisible(true);
			}
			else {
				ImgBreed loaded = ImgBreed.restoreFromZib(new File(argv[0]));
				loaded.reloadProperties();
				loaded.startBgCalcDaemon();
				loaded.setVisible(true);
			}
		}
		catch(Exception x) {
			x.printStackTrace();
			JOptionPane.showMessageDialog(null, "<html>"+Translator.t("Fehler beim Laden der Datei")+": <br>"+x.getMessage());
		}
	}

	public void saveTo(File f) throws IOException {
		// Null encoding means the platform default charset; close is true, so the file stream is
		// closed afterwards.
		this.saveTo(new FileOutputStream(f),true,null);
	}
	
	/**
	 * Serialises the breed into a string, or returns null if writing fails.
	 */
	public String saveToString() {
		StringWriter sw = new StringWriter();
		try {
			this.saveTo(sw,true);
		}
		catch(IOException x) {
			return null;
		}
		return sw.getBuffer().toString();
	}
	
	public void saveTo(OutputStream os, boolean close, String encoding) throws IOException {
		Writer w;
		if (encoding == null) {
			w = new OutputStreamWriter(os);
		}
		else {
			w = new OutputStreamWriter(os, encoding);
		}
		this.saveTo(w,close);
	}
	
	/**
	 * Version packs major and minor as major<<16 | minor, so 3.1 is 196609 and unpacks to extgrad
	 * 3, subgrad 1. For extension level 1 or more the first line is the header, e.g. "e3#ver=1"
	 * followed by unrecognised tokens; from 3.1 on each slot line starts with "S_1#" and
	 * unrecognised lines are appended. The writer is closed only when close is true.
	 */
	public void saveTo(Writer w, boolean close) throws IOException {
		PrintWriter pw = new PrintWriter(w);
		try {
			int version = this.getMinVersion();
			this.extgrad = (version & 0xFFFF0000) >> 16;
			this.subgrad = (version & 0x0000FFFF);
			if ((this.extgrad != 0)&&(this.extgrad>=1)) {
				pw.print('e');
				pw.print(this.extgrad);
				pw.print("#ver=");
				pw.print(this.subgrad);
				for (int i = 0; i < this.didntUnderstand.size(); i++ ) {
					pw.print(separator);
					pw.print(this.didntUnderstand.get(i));
				}
				pw.println();
			}
			for (int i = 0; i < this.slots.size(); i++ ) {
				if (version >= (3<<16 | 1)) {
					pw.print("S_1");
					pw.print(separator);
				}
				this.slots.get(i).represent(pw);
				pw.println();
			}
			if (version >= (3<<16 | 1)) {
				for (int i = 0; i < this.incomprehensibleLines.size(); i++) {
					pw.println(this.incomprehensibleLines.get(i));
				}
			}
			pw.flush();
		}
		finally {
			if (close) pw.close();
		}
	}
	
	/**
	 * A name not ending in ".zib" is written as plain text. Otherwise the entries carried over
	 * from loading come first, then main.ib, whose comment records the encoding restoreFromZib
	 * reads back, then settings.txt. Writing main.ib with close false keeps the zip stream open
	 * for the entries that follow.
	 */
	public void saveToZib(File f) throws IOException {
		if (!f.getName().endsWith(".zib")) {
			this.saveTo(f);
			return;
		}
		String encoding = this.thisFileSettings.getProperty("zib.main.encoding");
		ZipOutputStream zout = new ZipOutputStream(new FileOutputStream(f));
		zout.setLevel(Deflater.BEST_COMPRESSION);
		for (int i = 0; i < this.didntUnderstandZib.size(); i++) {
			Object[] oarr = this.didntUnderstandZib.get(i);
			byte[] data = (byte[])oarr[1];
			ZipEntry ze = (ZipEntry)oarr[0];
			zout.putNextEntry(ze);
			zout.write(data,0,data.length);
		}
		ZipEntry main = new ZipEntry("main.ib");
		main.setComment("ENCODING:"+this.thisFileSettings.getProperty("zib.main.encoding"));
		zout.putNextEntry(main);
		this.saveTo(zout,false,encoding);
		// isEmpty counts only keys set in this layer, not inherited defaults, so settings.txt is
		// skipped when the file has no settings of its own.
		if (!this.thisFileSettings.isEmpty()) {
			ZipEntry settings = new ZipEntry("settings.txt");
			zout.putNextEntry(settings);
			this.thisFileSettings.store(zout, "Settings for the main image breed entry in this zib");
		}
		zout.close();
	}
	
	/**
	 * Reads byte by byte into 256-byte pieces until end of stream, then joins them. For 600 bytes
	 * two full pieces give 512 and the current buffer holds 88, so the result is 2*256+88 = 600
	 * long; an empty stream gives an empty array. The stream is not closed here.
	 */
	static byte[] readByteArray(InputStream is) throws IOException {
		final int bs = 256;
		ArrayList<byte[]> pieces = new ArrayList<byte[]>();
		while(true) {
			byte[] buffer = new byte[bs];
			for (int i = 0; i < bs; i++) {
				int read = is.read();
				if (read == -1) {
					byte[] r = new byte[bs*pieces.size()+i];
					for (int j = 0; j < pieces.size(); j++) {
						System.arraycopy(pieces.get(j), 0, r, j*bs, bs);
					}
					System.arraycopy(buffer, 0, r, pieces.size()*bs, i);
					return r;
				}
				buffer[i] = (byte)read;
			}
			pieces.add(buffer);
		}
	}
	
	/**
	 * A name not ending in ".zib" is read as plain text. Entry names are compared ignoring case;
	 * main.ib is parsed with the encoding from its comment, settings.txt is loaded as properties,
	 * and every other entry is kept as raw bytes. A zip without main.ib raises IOException.
	 */
	static ImgBreed restoreFromZib(File f) throws IOException {
		if (!f.getName().endsWith(".zib")) return restoreFrom(f);
		ZipFile zf = new ZipFile(f);
		Enumeration<? extends ZipEntry> entries = zf.entries();
		ImgBreed r = null;
		ArrayList<Object[]> didntUnderstandZib = new ArrayList<Object[]>();
		Properties props = new Properties();
		while (entries.hasMoreElements()) {
			ZipEntry ze = entries.nextElement();
			String encoding = ze.getComment();
			if (encoding != null && encoding.startsWith("ENCODING:")) {
				encoding = encoding.substring("ENCODING:".length());
			}
			else {
				encoding = null;
			}
			String name = ze.getName();
			if (name.equalsIgnoreCase("main.ib")) {
				r = restoreFrom(zf.getInputStream(ze), f, encoding);
				// The list is shared by reference, so entries that come after main.ib in the zip
				// still end up in the breed.
				r.didntUnderstandZib = didntUnderstandZib;
			}
			else if (name.equalsIgnoreCase("settings.txt")) {
				InputStream is = zf.getInputStream(ze);
				try {
					props.load(is);
				}
				catch(IOException x) {
					x.printStackTrace();
				}
				finally {
					is.close();
				}
			}
			else {
				byte[] barr = readByteArray(zf.getInputStream(ze));
				didntUnderstandZib.add(new Object[] {ze, barr});
			}
		}
		zf.close();
		if (r==null) throw new IOException("No main.ib entry");
		r.thisFileSettings.putAll(props);
		// Operator weights depend on the per-file settings just merged in, so the operator list is
		// rebuilt here.
		r.reloadProperties();
		return r;
	}
	
	static ImgBreed restoreFrom(File f) throws IOException {
		return restoreFrom(new FileInputStream(f),f,null);
	}
	
	static ImgBreed restoreFrom(String s) {
		try {
			return restoreFrom(new StringReader(s),null);
		}
		catch(IOException x) {
			return null;
		}
	}
	
	static ImgBreed restoreFrom(InputStream is, File f, String encoding) throws IOException {
		return restoreFrom( (encoding==null)?(new InputStreamReader(is)):(new InputStreamReader(is, encoding)), f);		
	}

	/**
	 * Splits input into lines on CR and LF, then each line on '#'. Empty lines are skipped without
	 * being counted, so the version header is recognised on the first non-empty line starting with
	 * 'e'. The reader is closed in every case.
	 */
	static ImgBreed restoreFrom(Reader reader, File f) throws IOException {
		try {
			ReaderTokenizer br = new ReaderTokenizer(new BufferedReader(reader),"\n\r");
				
			ImgBreed r = new ImgBreed();
			r.file = f;
			r.name = (f==null)?(Translator.t("namenlos")):(f.getName());
			r.resetTitle();
	
			int linr = 0;
			br.replaceAes = true;
			while (br.hasNext()) {
				ReaderTokenizer line = br.subTokenizer(String.valueOf(separator));
				if (!line.hasNext()) continue;
	
				if ((line.getLookaheadChar()=='e')&&(linr==0)) {
					br.replaceAes = false;
					r.readExtensions(line,br);
				}
				else {
					String type;
					// Files below 3.1 have no type token and every line is a slot; from 3.1 on the
					// first token names the line type and only "S_1" is parsed as a slot.
					if ((r.extgrad<3)||( (r.extgrad==3)&&(r.subgrad==0) ))
						type = "S_1";
					else
						type = line.next();
					if (!type.equals("S_1")) {
						// Unknown lines are rebuilt with '#' between their tokens so saveTo can
						// write them back as they were read.
						StringBuffer sline = new StringBuffer().append(type);
						while (line.hasNext()) sline.append(separator).append(line.next());
						r.addIncomprehensibleLine(sline.toString());
					}
					else {
						ImgSlot slot = ImgSlot.restoreFrom(line,r);
						r.addSlot(slot);
					}
				}
	
				++linr;
			}
			// Drops the constructor's placeholder slot once the file added at least one slot; a
			// file without slots keeps it.
			if (r.slots.size() > 1) {
				r.removeSlot(r.slots.get(0));
			}
			r.validate();
			r.validateScroll();
			r.changed = false;
			return r;
		}
		catch(IOException x) {
			x.printStackTrace();
			throw x;
		}
		finally {
			reader.close();
		}
	}

	/**
	 * Waits five seconds, then starts each slot's calculation from last to first, waiting at most
	 * one second on each so later slots still get started. After a short pause it joins every
	 * calculation thread and reports in the status line; an interrupt ends the method quietly.
	 */
	public void runBGCalculation(ArrayList<ImgSlot> slots) {
		try {
			Thread.sleep(5000);
			for (int i = slots.size()-1; i >= 0; i--) {
				ImgSlot slot = slots.get(i);
				Thread s = slot.startCalculationThread();
				if (s != null && s.isAlive()) {
					s.join(1000);
				}
			}
			Thread.sleep(200);
			for (int i = slots.size()-1; i >= 0; i--) {
				ImgSlot slot = slots.get(i);
				Thread scalcer = slot.calcer;
				if (scalcer!=null) scalcer.join();
			}
			this.statusLabel.setText(Translator.t("Alle geladenen Bilder sind jetzt berechnet"));
		}
		catch(InterruptedException e) {}
	}
	void startBgCalcDaemon() {
		// Works on a copy of the list so slots added or removed later do not change what the
		// thread iterates over.
		ArrayList<ImgSlot> slots = new ArrayList<ImgSlot>(this.slots);
		Thread bgc = new JobThread(this,"runBGCalculation",new Object[] {slots});
		bgc.setPriority(Thread.MIN_PRIORITY);
		// A daemon thread at minimum priority does not keep the program running after all windows
		// are gone.
		bgc.setDaemon(true);
		bgc.start();
	}
	
	/**
	 * The first token is "e" plus the extension level, e.g. "e3" gives 3. Levels 1 and 2 fall
	 * through into case 3 and parse key=value tokens; level 0 reads no further tokens. A level
	 * above the maximum, e.g. "e4", first shows the warning and then throws IOException.
	 */
	void readExtensions(ReaderTokenizer line, ReaderTokenizer all) throws IOException {
		line.replaceAes = true;
		String token = line.next();
		this.extgrad = Integer.parseInt(token.substring(1));
		final String incompatibilityMsg = "<html>Die Datei wurde mit einer späteren <br>Programmversion erstellt und kann möglicherweise <br>gar nicht oder nicht richtig angezeigt werden <br>oder wird beim Verändern und <br>Speichern beschädigt.";
		if (this.extgrad > ImgBreed.maxExtgrad) JOptionPane.showMessageDialog(null,Translator.t(incompatibilityMsg));
		switch (this.extgrad) {
			case 0: all.replaceAes = true; break;
			case 1: all.replaceAes = true;
			case 2: all.replaceAes = true;
			case 3:
				while (line.hasNext()) {
					token = line.next();
					int glind = token.indexOf('=');
					String value = null;
					if (glind == -1) glind = token.length(); else value = token.substring(glind+1);
					String varname = token.substring(0,glind);
					// "ver=1" sets subgrad to 1; any other token, with or without '=', is kept
					// whole in didntUnderstand.
					if (varname.equals("ver")) {
						this.subgrad = Integer.parseInt(value);
						if ((this.extgrad == ImgBreed.maxExtgrad)&&(this.subgrad > ImgBreed.maxSubgrad))
							JOptionPane.showMessageDialog(null,Translator.t(incompatibilityMsg));
						continue;
					}
					this.didntUnderstand.add( token );

				}
				break;
			default: throw new IOException("Unknown extension level");
		}
	}
	
	/**
	 * Starts at 3.0, rises to 3.1 when unrecognised lines must be written back, and then to the
	 * highest version any slot needs.
	 */
	int getMinVersion() {
		int r = (3<<16);
		if ((r < (3<<16 | 1))) {
			if (this.incomprehensibleLines.size() > 0) r = 3<<16 | 1;
		}
		for (int i = 0; i < this.slots.size(); i++) {
			ImgSlot s = this.slots.get(i);
			int t = s.getMinVersion();
			if (t > r) r = t;
		}
		return r;
	}
	
	/**
	 * Asks first when magnifier or changer windows are still open, then offers to save unsaved
	 * changes; Cancel keeps the window open. Settings are stored before the frame is disposed.
	 */
	public void windowClosing(Object source) {
		if (this.openWindows.size() > 0) {
			int option = JOptionPane.showConfirmDialog(this,Translator.t("Es sind noch andere Fenster offen, die mit dieser Bilderzüchtung zu tun haben. Wollen Sie wirklich beenden?"),Translator.t("Es gibt noch offene Fenster"),JOptionPane.YES_NO_OPTION);
			if (option == JOptionPane.NO_OPTION) return;
		}
		if (this.changed) {
			int option = JOptionPane.showConfirmDialog(this,Translator.t("Sie haben Veränderungen an der Datei vorgenommen. Wollen Sie die Datei speichern?"),Translator.t("Speichern vor dem Schließen"),JOptionPane.YES_NO_CANCEL_OPTION);
			if (option==JOptionPane.CANCEL_OPTION) return;
			if (option==JOptionPane.YES_OPTION) this.saveFile();
			// Nothing was saved, for example because the file dialog was cancelled: stay open.
			if (option==JOptionPane.YES_OPTION && this.changed) return;
		}
		this.saveProperties();
		this.dispose();
	}

	/**
	 * Slots are disposed and removed from the end of the list. The open-window set is copied
	 * before iterating because each window's own dispose removes it from openWindows.
	 */
	public void dispose() {
		super.dispose();
		for (int i = this.slots.size()-1; i >= 0; i--) {
			this.slots.get(i).dispose();
			this.nest.remove(this.slots.get(i));
			this.slots.remove(i);
		}
		Set<JFrame> openWindows2 = new HashSet<JFrame>(this.openWindows);
		Iterator<JFrame> i = openWindows2.iterator();
		while (i.hasNext()) i.next().dispose();
		System.gc();
	}

	public void setExtensionLevel(int l) {
		if ((l<0)||(l>ImgBreed.maxExtgrad)) throw new IllegalArgumentException();
		this.extgrad = l;
	}
	/**
	 * Operators appear in the list as many times as their weight, so a uniform index is a weighted
	 * choice: weights A=2 and B=1 give the list A, A, B and A two times in three.
	 */
	String getRandomOperator() {
		System.err.println(this.operators.size());
		return operators.get((int)(Math.random()*operators.size()));
	}
	
	/**
	 * Lookups in newFileSettings fall back to user, then allUsers, then defaultSettings.
	 */
	static Properties defaultSettings = new Properties();
	static Properties allUsers    = new Properties(defaultSettings);
	static Properties user        = new Properties(allUsers);
	static Properties newFileSettings = new Properties(user);
	Properties thisFileSettings;

	static {
		defaultSettings.setProperty("calc.java.simultan","0");
		defaultSettings.setProperty("zib.main.encoding","UTF-8");
		try {
			defaultSettings.setProperty("settings.new.path",System.getProperty("java.home")+File.separator+".imgbreed.new");
		}
		catch (AccessControlException x) {
			defaultSettings.setProperty("settings.new.path",".imgbreed.new");
		}
		Translations.load();
		Function.init();
		Iterator<String> i = Function.prefer.keySet().iterator();
		while (i.hasNext()) { String next = i.next();
			defaultSettings.setProperty("breed.operator."+next,Function.prefer.get(next).toString());
		}
		staticReloadProperties();
	}
	
	/**
	 * Writes the all-users, user and new-file layers to their own files, each in a separate try so
	 * one failure does not stop the others. Properties.store writes only a layer's own keys, not
	 * inherited defaults; per-file settings are not written here but into the .zib.
	 */
	static synchronized void saveProperties() {
		try{
			System.out.println("saveProperties");
			File allUserPath;
			FileOutputStream fos = null;
			try { allUserPath = new File(new File(System.getProperty("java.home")),".imgbreed"); } catch(AccessControlException e) { allUserPath = new File(".imgbreed"); }
			System.out.println(allUserPath);
			try { fos = new FileOutputStream(allUserPath); allUsers.store(fos,"Default image breeding settings for all users on this system"); }
			catch(Exception x) { x.printStackTrace(); }
			finally {try {if (fos != null) fos.close();} catch(IOException x) { x.printStackTrace(); }}

			File userPath;
			try { userPath = new File(new File(System.getProperty("user.home")),".imgbreed"); } catch(AccessControlException e) { userPath = new File(".imgbreed"); }
			System.out.println(userPath);
			fos = null;
			try { fos = new FileOutputStream(userPath); user.store(fos,"Default image breeding settings for user "+System.getProperty("user.name")); }
			catch(Exception x) { x.printStackTrace(); }
			finally {try {if (fos != null) fos.close();} catch(IOException x) { x.printStackTrace(); }}

			File newPath = new File(user.getProperty("settings.new.path"));
			try { fos = new FileOutputStream(newPath); newFileSettings.store(fos,"Settings for newly created image breed files"); }
			catch(Exception x) { x.printStackTrace(); }
			finally {try {if (fos != null) fos.close();} catch(IOException x) { x.printStackTrace(); }}
		}
		catch(AccessControlException x) {
			x.printStackTrace();
		}
	}
	
	/**
	 * Rebuilds the weighted operator list: each operator name is added as many times as its
	 * "breed.operator." weight, found through the settings chain, so a weight of 3 gives three
	 * entries.
	 */
	void reloadProperties() {
		staticReloadProperties();
		this.operators.clear();
		Iterator<String> i = Function.operators.keySet().iterator();
		while (i.hasNext()) { String next = i.next();
			int times = Integer.parseInt(this.thisFileSettings.getProperty("breed.operator."+next));
			for (int t = 0; t < times; t++) this.operators.add(next);
		}
	}
	/**
	 * Reads each layer only when its file is readable and clears it first, so keys deleted from a
	 * file disappear. "calc.java.simultan" above 0 sets the cpuMutex count; otherwise three per
	 * processor is used, so four processors with the default "0" give 12.
	 */
	static synchronized void staticReloadProperties() {
		try{
			File allUserPath;
			FileInputStream fis = null;
			try { allUserPath = new File(new File(System.getProperty("java.home")),".imgbreed"); } catch(AccessControlException x) { allUserPath = new File(".imgbreed"); }
			if (allUserPath.canRead()) {
				try {fis = new FileInputStream(allUserPath); allUsers.clear(); allUsers.load(fis);}
				catch(Exception x) {x.printStackTrace();}
				finally {try { if (fis!=null) fis.close(); } catch(IOException x) {x.printStackTrace();}}
			}
	
			File userPath;
			try { userPath = new File(new File(System.getProperty("user.home")),".imgbreed"); } catch(AccessControlException x) { userPath = new File(".imgbreed"); }
			fis = null;
			if (userPath.canRead()) {
				try {fis = new FileInputStream(userPath); user.clear(); user.load(fis);}
				catch(Exception x) {x.printStackTrace();}
				finally {try { if (fis!=null) fis.close(); } catch(IOException x) {x.printStackTrace();}}
			}
	
			File newPath = new File(user.getProperty("settings.new.path"));
			if (newPath.canRead()) {
				try {fis = new FileInputStream(newPath); newFileSettings.clear(); newFileSettings.load(fis);}
				catch(Exception x) {x.printStackTrace();}
				finally {try { if (fis!=null) fis.close(); } catch(IOException x) {x.printStackTrace();}}
			}
	
			int count = Runtime.getRuntime().availableProcessors()*3;
			try {
				int c = Integer.parseInt(user.getProperty("calc.java.simultan"));
				if (c > 0) count = c;
			}
			catch(Exception e) { }
			cpuMutex.setCount(count);
		}
		catch(AccessControlException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Converts every file ending in ".ib" directly inside dir; subdirectories are not visited.
	 */
	static void convertToZibAll(File dir) throws IOException {
		File[] files = dir.listFiles();
		System.out.println("Files: "+files.length);
		for (int i = 0; i < files.length; i++) {
			if (files[i].getName().endsWith(".ib")) convertToZib(files[i]);
		}
	}
	
	/**
	 * Strips everything from the last dot and appends ".zib", so "a.b.ib" becomes "a.b.zib" in the
	 * same folder. Reading goes through restoreFromZib, which takes the plain-text path for a
	 * non-.zib name.
	 */
	static void convertToZib(File f) throws IOException {
		System.out.println("Converting "+f+" to .zib format");
		File parent = f.getParentFile();
		String fname = f.getName();
		for (int i=fname.length()-1; i >= 0; i--) {
			if (fname.charAt(i)=='.') {
				fname = fname.substring(0,i);
				break;
			}
		}
		fname = fname + ".zib";
		System.out.println("loading...");
		ImgBreed ib = ImgBreed.restoreFromZib(f);
		ib.extgrad = 3;
		ib.subgrad = 1;
		System.out.println("saving...");
		ib.saveToZib(new File(parent,fname));
	}

	
	
}
