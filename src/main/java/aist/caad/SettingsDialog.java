/*
 * A settings editor panel that shows each option across five layers (built-in default, all users,
 * current user, new files, this file) in side-by-side columns, one tab per topic. Every editable
 * cell is a widget wrapped in a checkbox: a checked box means the layer defines the key, and an
 * unchecked one means the key is left out so the layer falls back to another. Edits to this file's
 * settings go into a working copy, `temporary`, and are only copied into `master.thisFileSettings`
 * when OK is pressed. OK, Reset and Cancel all call `master.reloadProperties()`; OK first writes
 * every layer back through `ImgBreed.saveProperties()`.
 */
package aist.caad;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;

public class SettingsDialog extends JPanel implements ActionListener {
	/**
	 * Names of every charset the runtime offers, filled once in the static block below and shared
	 * as the choice list for every encoding combo box.
	 */
	static String[] charsets;
	Properties defaults = ImgBreed.defaultSettings;
	Properties allUsers = ImgBreed.allUsers;
	Properties user = ImgBreed.user;
	Properties newFile = ImgBreed.newFileSettings;
	/**
	 * The live settings object of the open file; it is only overwritten when OK is pressed.
	 */
	Properties original;
	/**
	 * Working copy of the file settings, backed by `user` as its defaults. So `getProperty` falls
	 * back to the user value, while `containsKey` only sees keys the file itself sets.
	 */
	Properties temporary = new Properties(user);
	/**
	 * Same object as `temporary`, so the "this file" column reads and writes the working copy,
	 * never `original`.
	 */
	Properties thisFile = temporary;
	/**
	 * Property key to editor widget for each editable column, refilled by `buildUI` and read back
	 * by `readValuesFromMask`.
	 */
	HashMap<String, JComponent> allUsersItems;
	HashMap<String, JComponent> userItems;
	HashMap<String, JComponent> newItems;
	HashMap<String, JComponent> thisItems;
	JTabbedPane tabs = new JTabbedPane();
	Box buttons = Box.createHorizontalBox();
	JButton buttonReset = new JButton(Translator.t("Zurücksetzen"));
	JButton buttonOk = new JButton("OK");
	JButton buttonCancel = new JButton(Translator.t("Abbrechen"));
	Window container;
	ImgBreed master;
	
	static {
		// `availableCharsets` returns a sorted map, so the array keeps its keys in order.
		Set<String> cs = Charset.availableCharsets().keySet();
		charsets = cs.toArray(new String[cs.size()]);
	}

	/**
	 * Puts a checkbox in front of a widget and ties the widget's enabled state to the box.
	 * `readValuesFromMask` uses that enabled state to decide whether the key is written at all.
	 */
	static class Enabler extends JPanel implements ActionListener {
		JCheckBox ena = new JCheckBox();
		JComponent comp;
		
		public Enabler(boolean enabled, JComponent component) {
			super();
			comp = component;
			Box c = Box.createHorizontalBox();
			setLayout(new BorderLayout());
			
			c.setBorder(BorderFactory.createEtchedBorder());
			
			add(c);
			c.add(ena);
			c.add(comp);
			ena.addActionListener(this);
			// Setting the selection in code fires no action event, so the next line must set the
			// widget's enabled state itself to match.
			ena.setSelected(enabled);
			comp.setEnabled(enabled);
		}
		
		@Override
		public void actionPerformed(ActionEvent e) {
			comp.setEnabled(ena.isSelected());
		}
	}
	
	public SettingsDialog(ImgBreed master, Window container) {
		this.container = container;
		this.master = master;
		// Keeps a reference, not a copy, so OK can write the accepted values straight into the
		// file's settings.
		this.original = master.thisFileSettings;
		// `putAll` copies only the entries the file holds itself; the user-level fallback comes
		// from the defaults chain set up in the field initializer.
		temporary.putAll(original);

		setLayout(new BorderLayout());
		add(buttons, BorderLayout.SOUTH);
		
		buttons.add(Box.createGlue());
		buttons.add( buttonOk);
		buttonOk.addActionListener(this);
		buttons.add( buttonReset);
		buttonReset.addActionListener(this);
		buttons.add( buttonCancel);
		buttonCancel.addActionListener(this);
		buttons.add(Box.createGlue());

		add(tabs);
		buildUI();
	}
	
	/**
	 * Builds all three tabs from scratch out of the current layer values. It can be called again,
	 * as Reset does, because the widget maps are replaced and the old tabs are removed first.
	 */
	void buildUI() {
		allUsersItems = new HashMap<>();
		userItems = new HashMap<>();
		newItems = new HashMap<>();
		thisItems = new HashMap<>();

		tabs.removeAll();
		// Adding the pane again puts it back in the center of the `BorderLayout`; Swing removes a
		// component from its old place before adding it, so it is never shown twice.
		add(tabs); 

		{ // Tab 1
			Box tabCalc = Box.createHorizontalBox();
			
			// Each column is a one-column grid with any number of rows. Rows line up across
			// columns only if every column gets exactly one cell per option, which is why the
			// notes column gets glue when there is no note.
			JPanel nameRow = new JPanel(new GridLayout(0, 1));
			JPanel defaultRow = new JPanel(new GridLayout(0, 1));
			JPanel allUsersRow = new JPanel(new GridLayout(0, 1));
			JPanel userRow = new JPanel(new GridLayout(0, 1));
			JPanel newRow = new JPanel(new GridLayout(0, 1));
			JPanel thisRow = new JPanel(new GridLayout(0, 1));
			JPanel annRow = new JPanel(new GridLayout(0, 1));
			
			
			tabCalc.add(nameRow);			
			tabCalc.add(Box.createHorizontalStrut(10));
			tabCalc.add(new JSeparator(SwingConstants.VERTICAL));
			tabCalc.add(defaultRow);
			tabCalc.add(Box.createHorizontalStrut(10));
			tabCalc.add(new JSeparator(SwingConstants.VERTICAL));
			tabCalc.add(allUsersRow);
			tabCalc.add(Box.createHorizontalStrut(10));
			tabCalc.add(new JSeparator(SwingConstants.VERTICAL));
			tabCalc.add(userRow);
			tabCalc.add(Box.createHorizontalStrut(10));
			tabCalc.add(new JSeparator(SwingConstants.VERTICAL));
			tabCalc.add(newRow);
			tabCalc.add(Box.createHorizontalStrut(10));
			tabCalc.add(new JSeparator(SwingConstants.VERTICAL));
			tabCalc.add(thisRow);
			tabCalc.add(Box.createHorizontalStrut(10));
			tabCalc.add(new JSeparator(SwingConstants.VERTICAL));
			tabCalc.add(annRow);

			nameRow.add(new JLabel(Translator.t("Beschreibung")));
			defaultRow.add(new JLabel(Translator.t("Defaultwert")));
			allUsersRow.add(new JLabel(Translator.t("Wert für alle Benutzer")));
			userRow.add(new JLabel(Translator.t("Wert für aktuellen Benutzer")));
			newRow.add(new JLabel(Translator.t("Wert für neuangelegte Dateien")));
			thisRow.add(new JLabel(Translator.t("Wert für diese Datei")));
			annRow.add(new JLabel(Translator.t("Anmerkungen")));

			{ // Zeile 1 parallelism
				final String propname = "calc.java.simultan";

				nameRow.add(new JLabel(Translator.t("<html>Anzahl gleichzeitig<br>rechnender Threads<br>(0: Automatisch)")));
				// The default column is a plain label because built-in defaults cannot be edited
				// here.
				defaultRow.add(new JLabel(defaults.getProperty(propname)));
				// `toInt` turns a missing or non-numeric value into 0, so an unset layer starts
				// the spinner at 0 within the range 0 to 100. Note that 0 also means automatic
				// thread count.
				final JSpinner allUsersItem = new JSpinner(new SpinnerNumberModel(toInt(allUsers.getProperty(propname), 0), 0, 100, 1)); 
				allUsersRow.add(new Enabler(allUsers.containsKey(propname), allUsersItem));
				final JSpinner userItem = new JSpinner(new SpinnerNumberModel(toInt(user.getProperty(propname), 0), 0, 100, 1)); 
				userRow.add(new Enabler(user.containsKey(propname), userItem));
				final JSpinner newItem = new JSpinner(new SpinnerNumberModel(toInt(newFile.getProperty(propname), 0), 0, 100, 1)); 
				newRow.add(new Enabler(newFile.containsKey(propname), newItem));
				final JSpinner thisItem = new JSpinner(new SpinnerNumberModel(toInt(thisFile.getProperty(propname), 0), 0, 100, 1)); 
				// `containsKey` is false when the value only comes from the user fallback. The box
				// then starts unchecked, even though the spinner shows the inherited number.
				thisRow.add(new Enabler(thisFile.containsKey(propname), thisItem));
				annRow.add(Box.createGlue());
				allUsersItems.put(propname, allUsersItem);
				userItems.put(propname, userItem);
				newItems.put(propname, newItem);
				thisItems.put(propname, thisItem);
			}

			JScrollPane scrollCalc = new JScrollPane(tabCalc);
			tabs.add(Translator.t("Berechnung"), scrollCalc);
		}

		{ // Tab 2
			Box tabFile = Box.createHorizontalBox();
			
			JPanel nameRow = new JPanel(new GridLayout(0, 1));
			JPanel defaultRow = new JPanel(new GridLayout(0, 1));
			JPanel allUsersRow = new JPanel(new GridLayout(0, 1));
			JPanel userRow = new JPanel(new GridLayout(0, 1));
			JPanel newRow = new JPanel(new GridLayout(0, 1));
			JPanel thisRow = new JPanel(new GridLayout(0, 1));
			JPanel annRow = new JPanel(new GridLayout(0, 1));
			
			
			tabFile.add(nameRow);			
			tabFile.add(Box.createHorizontalStrut(10));
			tabFile.add(new JSeparator(SwingConstants.VERTICAL));
			tabFile.add(defaultRow);
			tabFile.add(Box.createHorizontalStrut(10));
			tabFile.add(new JSeparator(SwingConstants.VERTICAL));
			tabFile.add(allUsersRow);
			tabFile.add(Box.createHorizontalStrut(10));
			tabFile.add(new JSeparator(SwingConstants.VERTICAL));
			tabFile.add(userRow);
			tabFile.add(Box.createHorizontalStrut(10));
			tabFile.add(new JSeparator(SwingConstants.VERTICAL));
			tabFile.add(newRow);
			tabFile.add(Box.createHorizontalStrut(10));
			tabFile.add(new JSeparator(SwingConstants.VERTICAL));
			tabFile.add(thisRow);
			tabFile.add(Box.createHorizontalStrut(10));
			tabFile.add(new JSeparator(SwingConstants.VERTICAL));
			tabFile.add(annRow);

			nameRow.add(new JLabel(Translator.t("Beschreibung")));
			defaultRow.add(new JLabel(Translator.t("Defaultwert")));
			allUsersRow.add(new JLabel(Translator.t("Wert für alle Benutzer")));
			userRow.add(new JLabel(Translator.t("Wert für aktuellen Benutzer")));
			newRow.add(new JLabel(Translator.t("Wert für neuangelegte Dateien")));
			thisRow.add(new JLabel(Translator.t("Wert für diese Datei")));
			annRow.add(new JLabel(Translator.t("Anmerkungen")));

			{ // Zeile 1 encoding
				final String propname = "zib.main.encoding";

				nameRow.add(new JLabel(Translator.t("<html>Zeichencodierung <br>des Haupteintrages")));
				defaultRow.add(new JLabel(defaults.getProperty(propname)));
				final JComboBox<?> allUsersItem = new JComboBox<Object>(new DefaultComboBoxModel(charsets));
				// A name that is not in the charset list leaves the combo box's selection
				// unchanged.
				allUsersItem.setSelectedItem(allUsers.getProperty(propname));
				allUsersRow.add(new Enabler(allUsers.containsKey(propname), allUsersItem));
				final JComboBox<?> userItem = new JComboBox<Object>(new DefaultComboBoxModel(charsets)); 
				userItem.setSelectedItem(user.getProperty(propname));
				userRow.add(new Enabler(user.containsKey(propname), userItem));
				final JComboBox<?> newItem = new JComboBox<Object>(new DefaultComboBoxModel(charsets)); 
				newItem.setSelectedItem(newFile.getProperty(propname));
				newRow.add(new Enabler(newFile.containsKey(propname), newItem));
				final JComboBox<?> thisItem = new JComboBox<Object>(new DefaultComboBoxModel(charsets)); 
				thisItem.setSelectedItem(thisFile.getProperty(propname));
				thisRow.add(new Enabler(thisFile.containsKey(propname), thisItem));
				annRow.add(Box.createGlue());
				allUsersItems.put(propname, allUsersItem);
				userItems.put(propname, userItem);
				newItems.put(propname, newItem);
				thisItems.put(propname, thisItem);
			}

			JScrollPane scrollFile = new JScrollPane(tabFile);
			tabs.add(Translator.t("Dateiformat"), scrollFile);
		}

		{ // Tab 3
			Box tabOps = Box.createHorizontalBox();
			
			JPanel nameRow = new JPanel(new GridLayout(0, 1));
			JPanel defaultRow = new JPanel(new GridLayout(0, 1));
			JPanel allUsersRow = new JPanel(new GridLayout(0, 1));
			JPanel userRow = new JPanel(new GridLayout(0, 1));
			JPanel newRow = new JPanel(new GridLayout(0, 1));
			JPanel thisRow = new JPanel(new GridLayout(0, 1));
			JPanel annRow = new JPanel(new GridLayout(0, 1));
			
			
			tabOps.add(nameRow);			
			tabOps.add(Box.createHorizontalStrut(10));
			tabOps.add(new JSeparator(SwingConstants.VERTICAL));
			tabOps.add(defaultRow);
			tabOps.add(Box.createHorizontalStrut(10));
			tabOps.add(new JSeparator(SwingConstants.VERTICAL));
			tabOps.add(allUsersRow);
			tabOps.add(Box.createHorizontalStrut(10));
			tabOps.add(new JSeparator(SwingConstants.VERTICAL));
			tabOps.add(userRow);
			tabOps.add(Box.createHorizontalStrut(10));
			tabOps.add(new JSeparator(SwingConstants.VERTICAL));
			tabOps.add(newRow);
			tabOps.add(Box.createHorizontalStrut(10));
			tabOps.add(new JSeparator(SwingConstants.VERTICAL));
			tabOps.add(thisRow);
			tabOps.add(Box.createHorizontalStrut(10));
			tabOps.add(new JSeparator(SwingConstants.VERTICAL));
			tabOps.add(annRow);

			nameRow.add(new JLabel(Translator.t("Name")));
			defaultRow.add(new JLabel(Translator.t("Defaultwert")));
			allUsersRow.add(new JLabel(Translator.t("Wert für alle Benutzer")));
			userRow.add(new JLabel(Translator.t("Wert für aktuellen Benutzer")));
			newRow.add(new JLabel(Translator.t("Wert für neuangelegte Dateien")));
			thisRow.add(new JLabel(Translator.t("Wert für diese Datei")));
			annRow.add(new JLabel(Translator.t("Anmerkungen")));

			{ // eine Zeile je Operator
				// Adds one row per canonical operator. An alias whose `canon` entry points to
				// another name is skipped, so each operator appears once. For example, if `canon`
				// holds a→a and b→a, only a gets a row, under the key `breed.operator.a`.
				for(Iterator<String> i = Function.canon.keySet().iterator(); i.hasNext(); ) {
					String name = i.next();
					if ( !name.equals(Function.canon.get(name)) ) continue; // Dupes werden weggelassen
					nameRow.add(new JLabel(Function.descript.get(name)));
					final String propname ="breed.operator." + name;
	
					defaultRow.add(new JLabel(defaults.getProperty(propname)));
					final JSpinner allUsersItem = new JSpinner(new SpinnerNumberModel(toInt(allUsers.getProperty(propname), 0), 0, 100, 1)); 
					allUsersRow.add(new Enabler(allUsers.containsKey(propname), allUsersItem));
					final JSpinner userItem = new JSpinner(new SpinnerNumberModel(toInt(user.getProperty(propname), 0), 0, 100, 1)); 
					userRow.add(new Enabler(user.containsKey(propname), userItem));
					final JSpinner newItem = new JSpinner(new SpinnerNumberModel(toInt(newFile.getProperty(propname), 0), 0, 100, 1)); 
					newRow.add(new Enabler(newFile.containsKey(propname), newItem));
					final JSpinner thisItem = new JSpinner(new SpinnerNumberModel(toInt(thisFile.getProperty(propname), 0), 0, 100, 1)); 
					thisRow.add(new Enabler(thisFile.containsKey(propname), thisItem));
					// The operator's note fills the last cell, which keeps this row's cell count
					// the same as the other columns.
					annRow.add(new JLabel(Function.annot.get(name)));
					allUsersItems.put(propname, allUsersItem);
					userItems.put(propname, userItem);
					newItems.put(propname, newItem);
					thisItems.put(propname, thisItem);
				}
			}

			JScrollPane scrollOps = new JScrollPane(tabOps);
			tabs.add(Translator.t("Operatoren"), scrollOps);
		}
	}

	/**
	 * Rebuilds all four editable layers from the widgets. Each layer is cleared first, so a key
	 * whose checkbox is off ends up absent and the layer falls back instead of storing a value.
	 */
	void readValuesFromMask() {
		// These are the same shared objects `ImgBreed` holds, so they change at once. Cancel and
		// Reset rely on `master.reloadProperties()` afterwards.
		allUsers.clear();
		user.clear();
		thisFile.clear();
		newFile.clear();
		// The two arrays are parallel: each widget map at index j writes into the property set at
		// the same index.
		HashMap<?,?>[] maps = new HashMap<?,?>[] {allUsersItems, userItems, newItems, thisItems};
		Properties[] props = new Properties[] {allUsers, user, newFile, thisFile};
		for(int j=0; j<maps.length; ++j) {
			for(Iterator<?> i=maps[j].keySet().iterator(); i.hasNext(); ) {
				String pn = (String)i.next();
				JComponent c = (JComponent)maps[j].get(pn);
				// A disabled widget means its checkbox is off.
				if (!c.isEnabled()) continue;
				if (c instanceof JSpinner) {
					// Spinner values are stored as their decimal text, for example "4", which
					// `toInt` reads back on the next build.
					props[j].setProperty(pn, ((JSpinner)c).getValue().toString());
				} 
				else if (c instanceof JComboBox) {
					props[j].setProperty(pn, ((JComboBox<?>)c).getSelectedItem().toString());
				}
			}
		}
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		// Buttons are told apart by identity, since this one listener serves all three.
		Object o = e.getSource();
		if (o == buttonOk) {
			readValuesFromMask();
			// Clear before `putAll` so keys removed from the working copy also disappear from the
			// file's settings. `putAll` brings over only the entries `temporary` holds itself, not
			// its user fallback.
			original.clear();
			original.putAll(temporary);
			// Saving comes after the layers and file settings are updated, so the stored state
			// matches what OK accepted.
			ImgBreed.saveProperties();
			master.reloadProperties();
			container.dispose();
		} else if (o == buttonReset) {
			// Reloads the layers before the working copy is reset, and `buildUI` then shows the
			// freshly loaded values. Edits made since opening the dialog are dropped.
			master.reloadProperties();
			temporary.clear();
			temporary.putAll(original);
			buildUI();
			// After the tabs are replaced, `validate` lays out the new components in this
			// already-visible panel.
			validate();
		} else if (o == buttonCancel) {
			// The window is closed without saving and `original` is never touched; the reload
			// undoes any layer changes made in memory.
			master.reloadProperties();
			container.dispose();
		}
	}

	/**
	 * Parses a decimal int and returns `def` for any failure. For example, `toInt(null, 0)` and
	 * `toInt("abc", 0)` both give 0, while `toInt("7", 0)` gives 7.
	 */
	public int toInt(String s, int def) {
		try {
			return Integer.parseInt(s);
		} catch (Exception x) {
			return def;
		}
	}
}
