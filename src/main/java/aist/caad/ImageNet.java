/*
 * Holds an evolvable network of complex-valued function nodes that renders an image. zFunc
 * supplies each pixel's coordinate, and funcs holds the non-constant nodes, which bubbleUp keeps
 * ordered after the nodes they use. The m_ methods pick random nodes and either delegate to them
 * or rewrite constants, while the copy constructor, addAll and m_swapSubtree clone or splice nets
 * by list position. compile must run before calculate: it evaluates nodes found constant, makes
 * the last three non-constant nodes the blue, green and red outputs, and fills toCalculate, which
 * calculate evaluates in order for every pixel. A net read by restoreFrom stays in the flat hib
 * list until dehibernate rebuilds and renames its nodes; represent writes that same layout back
 * out.
 */
package aist.caad;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Set;

public class ImageNet
{
	/**
	 * Placed after every token that represent writes, so restoreFrom can read the tokens back one
	 * by one.
	 */
	public static final char separator = '_';
	
	/**
	 * Set by dehibernate when a token names no known node; compile and calculate then return
	 * without doing anything.
	 */
	boolean				unsupportedFunctions = false;
	
	ArrayList<Functiosom>	funcs  = new ArrayList<Functiosom>();	// alle nicht Konstanten. Dies ist die Hauptliste, das Equivalent zum Chromosom
	ArrayList<Functiosom>	consts = new ArrayList<Functiosom>();	// nur die Konstanten
	ArrayList<Functiosom>	all    = new ArrayList<Functiosom>();	// dies sind immer alle referenzierbaren Funktiosome
	
	HashMap<Functiosom, String>	names = new HashMap<Functiosom, String>();
	/**
	 * Maps each node name to its Functiosom, so that tokens can be resolved to references when a
	 * net is dehibernated.
	 */
	VarSpace					vars = new VarSpace();
	/**
	 * Lives only during compile; it maps names to the output values that the second compile pass
	 * binds to.
	 */
	VarSpace					vars2;
	
	/**
	 * The used, non-redirecting, non-constant nodes in funcs order; null until compile runs and
	 * again after forgetCompiled.
	 */
	Functiosom[] toCalculate;
	
	Functiosom zFunc = new Functiosom (this, true);
	
	/**
	 * Nodes marked by m_requestRemove; getRandomNotInSet never picks them, and represent writes
	 * them with the flag 'b'.
	 */
	HashSet<Functiosom> blocked = new HashSet<Functiosom> ();
	/**
	 * Scratch set reused by getRandomNotInSet so that a new set is not built on each call.
	 */
	HashSet<Functiosom> accumulator = new HashSet <Functiosom> ();
	
	/**
	 * The output nodes whose values become the pixel channels; set by compile and cleared by
	 * forgetCompiled.
	 */
	Functiosom red, green, blue;

	ArrayList <Object>	hib;	// wenn nicht null, liegt dieses Image-Net noch in hibernierter Form vor
	
	ImgBreed breed;
	
	/**
	 * Counter used for the "S" names of added nodes; repairDoubleNames sets it to the node count.
	 */
	int namer = 1;
	
	public ImageNet ()
	{
		// zFunc ist die Koordinateneingabe und daher nicht konstant
		zFunc.constant = -1;
	}
	
	/** erzeugt eine Kopie, die aus Klonen von Funktiosomen gebildet wird */
	public ImageNet (ImageNet mom)
	{
		zFunc.constant = -1;
		// mom's lists are read directly below, so a hibernated mom must be rebuilt first.
		mom.dehibernate ();

		// die consts wieder tot generieren. Dies geht davon aus, dass der Vater in sich valide ist
		for (int i = 0; i < mom.consts.size(); i++)
		{
			Functiosom c = mom.consts.get(i);
			// The copy has its own zFunc, and translateRef maps mom's zFunc onto it, so zFunc is
			// not cloned.
			if (c != mom.zFunc)
				new Functiosom (this, true).output.set (c.output);
		}


		// die Params
		for (int i = 0; i < mom.funcs.size(); i++)
		{
			Functiosom clond = mom.funcs.get(i);
			// Cloning works purely by position: a reference only resolves if the node at that
			// index already exists, so every node must refer only to constants, zFunc or earlier
			// entries of funcs.
			Functiosom head = translateRef ((Functiosom) clond.code.get(0), mom, this, 0, 0);
			
			// Code entry 0 goes to the constructor; the loop below copies entries from 1 on,
			// translating node references and counting operators in opOcc.
			Functiosom neu = new Functiosom (this, head);		// Return als Params erzeugen

			for (int j = 1; j < clond.code.size(); j++)
			{
				if (clond.code.get(j) instanceof Functiosom)
				{
					Functiosom translated = translateRef ((Functiosom)clond.code.get(j), mom, this, 0, 0);
					neu.code.add (translated);
					neu.addRef (translated);
				}
				else
				{
					neu.code.add (clond.code.get(j));
					neu.opOcc ++;
				}
			}
		}
	}
	
	/** fügt einen andere Image Net an diese an, die gebildet wird aus Kopien der Subfunktiosomen */
	public void addAll (ImageNet mom)
	{
		dehibernate ();


		mom.dehibernate ();
		// New entries are appended, so mom's function i lands at index funcOff + i of funcs.
		int funcOff  = funcs.size();
		// Example: this.consts is [zFunc, a] (size 2, offset 1) and mom.consts is [zFunc, c]. c
		// sits at index 1 in mom, and 1 + 1 = 2 picks its fresh copy in [zFunc, a, c'].
		int constOff = consts.size() - 1;		// ohne z func

		// die consts wieder tot generieren. Dies geht davon aus, dass der Vater in sich valide ist
		for (int i = 0; i < mom.consts.size(); i++)
		{
			Functiosom c = mom.consts.get(i);						// die nehmen, die geklont werden soll
			if (c != mom.zFunc)
				new Functiosom (this, true).output.set (c.output);	// einfach nur speichern
		}

		for (int i = 0; i < mom.funcs.size(); i++)
		{
			Functiosom clond = mom.funcs.get(i);

			Functiosom head = translateRef ((Functiosom) clond.code.get(0), mom, this, constOff, funcOff);
			
			Functiosom neu = new Functiosom (this, head);		// Return als Params erzeugen

			for (int j = 1; j < clond.code.size(); j++)
			{
				if (clond.code.get(j) instanceof Functiosom)
				{
					Functiosom translated = translateRef ((Functiosom)clond.code.get(j), mom, this, constOff, funcOff);
					neu.code.add (translated);
					neu.addRef (translated);
				}
				else
				{
					neu.code.add (clond.code.get(j));
					neu.opOcc ++;
				}
			}
		}
	}
	
	static Functiosom translateRef (Functiosom c, ImageNet from, ImageNet to, int constOffset, int funcOffset)
	{
		// Checks zFunc first, then constants, then functions; each branch maps a node to the entry
		// at the same position, shifted by the offset.
		if (from.zFunc == c)
			return to.zFunc;
		else if (from.consts.contains (c))
			return translateConst (c, from, to, constOffset);
		else
			return translateFunc (c, from, to, funcOffset);
	}

	static Functiosom translateConst (Functiosom c, ImageNet from, ImageNet to, int offset)
	{
		return to.consts.get (from.consts.indexOf (c) + offset);
	}

	static Functiosom translateFunc (Functiosom c, ImageNet from, ImageNet to, int offset)
	{
		return to.funcs.get (from.funcs.indexOf (c) + offset);
	}

	// ========================================================================================================= 
	
	
	void bubbleUp (Functiosom f)
	{
		// Moves f above the highest index it uses and pulls its dependers along after it.
		int mi = f.getMaxUsedIndex();
		ensureIsOver (f, mi);
	}
	
	void ensureIsOver (Functiosom f, int minIndex)
	{
		// falls nicht über minIndex, sollte man es dahin verschieben
		int oldIndex;
		// Example: funcs is [A,B,C,D], f = A and minIndex = 2. Removing A gives [B,C,D], and
		// inserting at 2 gives [B,C,A,D], so A now comes right after C.
		if ((oldIndex = index (f)) < minIndex)
		{
			funcs.remove (oldIndex);
			funcs.add (minIndex, f);
			// Each depender below minIndex is reinserted at minIndex after f has shifted down by
			// one, so it lands just after f.
			for (int i = 0; i < f.dependers.size(); i++)
				ensureIsOver (f.dependers.get(i), minIndex);
		}
	}
	
	public void addConstant (Functiosom f)
	{
		dehibernate ();
		// Adding a node that is already registered does nothing, which keeps duplicate entries out
		// of the lists.
		if (all.contains (f)) return;
		addFunctiosom (f);
		consts.add (f);
	}

	public void addNonConstant (Functiosom f)
	{
		dehibernate ();
		if (all.contains (f)) return;
		addFunctiosom (f);
		funcs.add (f);
	}

	void addFunctiosom (Functiosom f)
	{
		dehibernate ();
		all.add (f);
		// The same name goes into names and vars, and namer then advances so that the next node
		// gets a fresh name.
		names.put (f, "S"+namer);
		vars.addVar ("S"+(namer++), f);
	}

	void removeFunctiosom (Functiosom f)
	{
		dehibernate ();
		all.remove (f);
		funcs.remove (f);
		consts.remove (f);
		vars.removeVar(f.toString());
		names.remove (f);
		blocked.remove (f);
	}

	public String getName (Functiosom f)
	{
		dehibernate ();
		return names.get (f);
	}

	public int index (Functiosom f)
	{
		dehibernate ();
		return funcs.indexOf (f);
	}

	public Functiosom forIndex (int i)
	{
		dehibernate ();
		return funcs.get (i);
	}

	public Functiosom getRandomNotInSet (Functiosom caller, Set<Functiosom> exclude)
	{
		dehibernate ();
		accumulator.clear ();
		accumulator.addAll (exclude);
		accumulator.addAll (blocked);
		// One slot more than the allowed nodes. Example: with 5 nodes and 2 excluded and a caller
		// given, r falls in 0..3, and r = 3 passes the 3 candidates and falls through to a new
		// value. With a null caller the extra slot is dropped.
		int rr = all.size() - accumulator.size() + 1;
		if (caller == null) rr--;
		
		int r = (int) (rr * Math.random ());
		for (int i = 0; i < all.size(); i++)
			if (!accumulator.contains (all.get(i)))
				if (r-- == 0)
					return all.get(i);
		
		// Also reached when no node can be picked, so a value is always returned.
		return addNewValue (exclude);
		
	}

	Functiosom addNewValue ()
	{
		return addNewValue (Collections.emptySet ());
	}
	
	Functiosom addNewValue (Set<Functiosom> exclude)
	{
		Functiosom f;
		if (Math.random () < 0.8)	// 80% Wahrscheinlichkeit für einen konstanten Wert
		{
			f = new Functiosom (this, true);
			// Each of the two parts is uniform in [-0.5, 0.5).
			f.output.set (Math.random()-.5, Math.random()-.5);
		}
		else						// ansonsten ein nichtkonstantes Wert
		{
			// Copied so the caller's set is left unchanged; the empty set from the overload is
			// also immutable.
			exclude = new HashSet <Functiosom> (exclude);
			exclude.add (zFunc);
			f = new Functiosom (this, this.getRandomNotInSet (null, exclude));
		}
		
		return f;
	}

	public void m_requestRemove ()
	{
		dehibernate ();
		if (funcs.size() == 0) return;
		// Picks from all, so constants can be chosen too, but zFunc is always spared.
		Functiosom f = all.get ((int) (Math.random() * all.size()));
		if (f == zFunc) return;	// soll nie removed werden
		blocked.add (f);
		f.blocked = true;
		f.killYouIfYouCan (false);
	}

	public void m_changeRef ()
	{
		dehibernate ();
		if (funcs.size() == 0) return;
		Functiosom f = funcs.get ((int) (Math.random() * funcs.size()));
		f.m_changeRef ();
	}

	public void m_addOperator ()
	{
		dehibernate ();
		if (funcs.size() == 0) return;
		Functiosom f = funcs.get ((int) (Math.random() * funcs.size()));
		f.m_addOperator ();
	}

	public void m_removeOperator ()
	{
		dehibernate ();
		if (funcs.size() == 0) return;
		Functiosom f = funcs.get ((int) (Math.random() * funcs.size()));
		f.m_removeOperator ();
	}

	public void m_split ()
	{
		dehibernate ();
		if (funcs.size() == 0) return;
		Functiosom f = funcs.get ((int) (Math.random() * funcs.size()));
		f.m_split ();
	}


	public void m_doubleConst ()
	{
		dehibernate ();
		if (consts.size() == 0) return;
		Functiosom f = consts.get ((int) (Math.random() * consts.size()));
		// Adds a new constant holding the chosen constant's current value.
		new Functiosom (this, true).output.set (f.output);
	}

	public void m_doubleFunc ()
	{
		dehibernate ();
		if (funcs.size() == 0) return;
		Functiosom f = funcs.get ((int) (Math.random() * funcs.size()));
		f.m_double ();
	}

	/** dies ändert eine Konstante, wobei abs/arg und re/im getrennt; aber sich ähnlich verhalten */
	public void m_changeConst (double absr, double argr, double rer, double imr)
	{
		dehibernate ();
		if (consts.size() == 0) return;
		Functiosom mutand = consts.get ((int) (Math.random() * consts.size()));
		// As the doc comment describes, the first random pair goes through exp and multiplies the
		// value, changing its magnitude and angle. With m_random's arguments (.2, 1), the two
		// parts lie in (-0.2, 0.2) and (-1, 1).
		CpxVar t = new CpxVar (absr * (Math.random()*2-1), argr * (Math.random()*2-1));
		t.exp ();
		mutand.output.mul (t);
		
		// Then adds an offset of at most rer and imr to the real and imaginary parts.
		t.set (rer * (Math.random()*2-1), imr * (Math.random()*2-1));
		mutand.output.add (t);
	}

	/** reduziert eine Weiterleitung */
	public void m_reduceRandomRedirection ()
	{
		dehibernate ();
		if (funcs.size() == 0) return;
		Functiosom f = funcs.get ((int) (Math.random() * funcs.size()));
		f.reduceRedirection ();
	}
	
	public void m_reduceAllRedirections ()
	{
		dehibernate ();
		for (int i = 0; i < funcs.size(); i++)
			funcs.get (i).reduceRedirection ();
	}
	
	public void m_removeUnusedConstants ()
	{
		dehibernate ();
		for (int i = 0; i < consts.size(); i++)
		{
			consts.get (i).killYouIfYouCan (false);
		}
	}
	
	public void m_foldConstants ()
	{
		dehibernate ();
		for (int i = 0; i < funcs.size(); i++)
		{
			Functiosom f = funcs.get (i);
			// The flag is reset so that calcConstant reevaluates it from the node's current
			// references.
			f.constant = 0;
			f.calcConstant ();
			if (f.constant == 1)
			{
				try
				{
					f.compile (vars);
				}
				catch (RuntimeException x)
				{
					System.out.println ("error compiling " + f + ":");
					x.printStackTrace();
					continue;
				}
				f.calculate ();
				 // Das ist tatsächlich eine Konstante
				Functiosom cf = new Functiosom (this, true);
				cf.output.set (f.output);	// den tatsächlich gespeicherten Wert ablegen
				f.giveReferencesTo (cf);	// und an diese weiterleiten
				f.forgetCompiled ();
				// This removes f from funcs, which the index step back below relies on.
				f.killYouIfYouCan (true);
				
				i--;	// wurde jetzt entfernt, daher einer zurück
			}
		}
	}
	
	public void m_substitute ()
	{
		dehibernate ();
		if (funcs.size() == 0) return;
		Functiosom f = funcs.get ((int) (Math.random() * funcs.size()));
		f.m_substitute ();
	}
	
	public void m_random ()
	{
		// Each of the nine mutations has the same chance of about 1/9.
		int choice = (int) (Math.random() * 9);
		switch (choice)
		{
			case 0: m_changeConst(.2,1,.2,.2); break;
			case 1: m_doubleFunc(); break;
			case 2: m_doubleConst(); break;
			case 3: m_split(); break;
			case 4: m_removeOperator(); break;
			case 5: m_addOperator(); break;
			case 6: m_changeRef(); break;
			case 7: m_requestRemove(); break;
			case 8: m_substitute(); break;
		}
	}
	
	public synchronized void m_swapSubtree (ImageNet mom)	// mom soll genetische Substanz aufnehmen
	{
		// Compiling first sets red, green and blue for this net before mom's copy is appended.
		compile ();
		
		int ofs = funcs.size();
		addAll (mom);
		int nfs = funcs.size();
		
		// je eine zufällige Stelle im mittleren Bereich [0.3, 0.7) des eigenen und des angehängten Teils
		int rand1 = (int) ((Math.random()*0.4+0.3)*ofs);
		// Example: with ofs = 10 and nfs = 20, rand1 is in 3..6 and rand2 is in 13..16.
		int rand2 = ofs + (int) ((Math.random()*0.4+0.3)*(nfs-ofs));
		
		Functiosom f1 = funcs.get (rand1);
		Functiosom f2 = funcs.get (rand2);
		
		swapFunctiosoms (f1,f2);
		
		forgetCompiled ();
	}

	private void swapFunctiosoms (Functiosom f1, Functiosom f2)
	{
		// Works like a temporary variable in a swap. Moving f1's references straight to f2 would
		// merge them with f2's own, so f2's referrers are parked on swapper first and then handed
		// to f1.
		Functiosom swapper = new Functiosom (this, true);

		f2.giveReferencesTo (swapper);
		
		f1.giveReferencesTo (f2);
		swapper.giveReferencesTo (f1);
		
		swapper.killYouIfYouCan (true);
	}
	
	/** removet die nicht vom Programm benötigten, aber ab index i vorerstellten nicht-Constanten, und die konstanten
	 * Voraussetzung: Compiled und die BLR Funktiosome müssen gesetzt sein.
	 * is sinnvoll um bei Tests die vorher angelegte Subgroup zu entfernen, um das ursprüngliche Genmaterial
	 * wieder zu repariere
	 */
	public synchronized void m_removeUnusedFunctiosoms (int foffset, int coffset)
	{
		if (red == null || blue == null || green == null)
			throw new IllegalStateException ("Die drei Endfunktiosome müssen bekannt sein!");
		List<Functiosom> todel = new ArrayList<Functiosom> ();
		// Copied into a separate list, because killing nodes changes funcs and consts, and a
		// subList view of a list changed that way may no longer be used.
		todel.addAll (funcs.subList (foffset, funcs.size()));
		todel.addAll (consts.subList (coffset, consts.size()));
		
		Iterator<Functiosom> i = todel.iterator ();
		while (i.hasNext ())
		{
			Functiosom f = i.next ();
			// Only nodes with belong set that are none of the three outputs and that no output
			// depends on directly are offered for removal.
			if 	(
					f.belong != null && f != red && f != green && f != blue &&	// nicht das Original-Compiled
					!f.dependers.contains (red) &&	// nur tatsächlich nur solche, die auch am ende verwendet wurden
					!f.dependers.contains (blue) &&
					!f.dependers.contains (green)
				)
				f.killYouIfYouCan (false);
		}
	}
	
	/** verwirft das Kompilat und die Endfunktiosome */
	public void forgetCompiled ()
	{
		dehibernate ();
		// The outputs and the list of nodes to calculate are cleared here; calculate needs a new
		// compile before it can run again.
		toCalculate = null;
		red = green = blue = null;
		
		for (int i = 0; i < funcs.size(); i++)
			funcs.get(i).forgetCompiled ();
	}
	
	/** kompiliert die Funktiosome und bestimmt die Endfunktiosome sowie die zu berechnenden */
	public synchronized void compile ()
	{
		dehibernate ();
		// The previous toCalculate and outputs are kept when the net can't be compiled.
		if (unsupportedFunctions) return;
		
		/** Was ist numC?
		 * Wenn der Wert ist statisch konstant, dann wird er berechnet (in f->output), gespeichert, und forgetCompiled aufgerufen
		 */
		int numC = 0;
		
		// First pass: a node found constant is evaluated now, so its output holds the value, and
		// its compiled form is dropped.
		for (int i = 0; i < funcs.size(); i++) {
			Functiosom f = funcs.get (i);
			f.compile (vars);
			f.constant = 0;
			f.calcConstant ();
			if (f.constant == 1) {
				f.calculate ();
				
				f.forgetCompiled ();
				numC++;
			}
		}
		
		// numC counted the folded nodes, so this capacity fits the non-constant ones.
		ArrayList<Functiosom>
			preToCalculate = new ArrayList<Functiosom> (funcs.size() - numC);
		
		for (int i = 0; i < funcs.size(); i++) {
			Functiosom f = funcs.get (i);
			if (f.constant == -1) {
				preToCalculate.add (f);
			}
		}
			
		// die brauchbaren Ein- und Ausgabe einstellen
		this.blue = zFunc;
		this.green = zFunc;
		this.red = zFunc;
		
		int ptcl = preToCalculate.size();
		
		if (ptcl > 2) blue  = preToCalculate.get (ptcl - 3);
		if (ptcl > 1) green = preToCalculate.get (ptcl - 2);
		if (ptcl > 0) red   = preToCalculate.get (ptcl - 1);
		
		// Only the nodes reached from the three outputs are marked used; the rest are left out of
		// toCalculate.
		resetUsed();
		
		red.setUsed();
		green.setUsed();
		blue.setUsed();
		
		int numU = 0;
		
		// Each name maps to the output of its value origin, so the second compile reads values
		// through redirections.
		vars2 = new VarSpace ();
		
		for (int i = 0; i < all.size(); i++)
		{
			final Functiosom next = all.get (i);		// als funcs oder consts gilt dieses!
			vars2.addVar (next.toString(), next.getValueOrigin().output);
		}
		
		// First counts the nodes so that the array can be sized exactly, then fills it in funcs
		// order.
		for (int i = 0; i < ptcl; i++)
		{
			final Functiosom next = preToCalculate.get (i);
			if (next.isUsed && !next.isRedirection())
				numU ++;
		}
		
		toCalculate = new Functiosom[numU];
		
		numU = 0;
		
		for (int i = 0; i < ptcl; i++)
		{
			final Functiosom next = preToCalculate.get (i);

			next.compile (vars2);
			
			// Funcs order puts each node after its inputs, so evaluating toCalculate from front to
			// back updates the inputs first.
			if (next.isUsed && !next.isRedirection())
				toCalculate [numU++] = next;
		}
		
		vars2 = null;	// für den GC schon mal freigeben
	}
	
	void resetUsed ()
	{
		for (int i = 0; i < all.size(); i++)
		{
			Functiosom f = all.get(i);
			f.isUsed = false;
		}
	}

	void printToCalculate ()
	{
		System.out.println ("These must be calculated:");
		for (int i = 0; i < toCalculate.length; i++)
		{
			System.out.println (toCalculate[i] + "\t" +  toCalculate[i].functionString());
		}
	}
	
	/**
	 * compile must have run, because red, green, blue and toCalculate are read without checks.
	 */
	public synchronized void calculate (BufferedImage im, MutBool stopper, boolean rndSample, boolean dither)
	{
		if (unsupportedFunctions)
		{
			System.out.println ("Refused: unsupportedFunctions");
			return;
		}
		
		// The fixed seed makes jitter and dithering repeat exactly from one call to the next.
		Random rnd = new Random (123);
		
		// The output values are fetched once; the nodes in toCalculate overwrite them in place for
		// every pixel.
		CpxVar 
			red   = this.red.getValueOrigin().output,
			green = this.green.getValueOrigin().output,
			blue  = this.blue.getValueOrigin().output;
		
		int width  = im.getWidth ();
		int height = im.getHeight ();
		
		// Pixel x maps to (x - 0.5) * 2 / width - 1. Example: for width 100, x = 0 gives -1.01 and
		// x = 99 gives 0.97.
		double width2 = 2./im.getWidth();
		double height2 = 2./im.getHeight();
		
		for (int x = 0; x < width; x++)
		{
			// Once stopper.v turns false, each remaining column exits at once, so no further
			// pixels are set.
			for (int y = 0; y < height && stopper.v; y++)
			{
				if (rndSample)
				{
					double xp = rnd.nextDouble() - 0.5;
					double yp = rnd.nextDouble() - 0.5;
					// Shifts the sample by up to 0.15 of a pixel in each direction.
					zFunc.output.set ((x-0.5+xp*0.3)*width2-1, (y-0.5+yp*0.3)*height2-1);
				}
				else
				{
					zFunc.output.set ((x-.5)*width2-1, (y-.5)*height2-1);
				}
				
				for (int i = 0; i < toCalculate.length; i++)
				{
					toCalculate[i].calculateCpxVars ();
				}
				int redi, greeni, bluei;
				if (dither)
				{
					// Adding a uniform value in [0, 1) before truncation rounds up in proportion:
					// 100.3 becomes 101 with a chance of 0.3.
					redi =   (int) (red.ferfad(0, 255) + rnd.nextDouble());
					greeni = (int) (green.ferfad(0, 255) + rnd.nextDouble());
					bluei =  (int) (blue.ferfad(0, 255) + rnd.nextDouble());
				}
				else
				{
					redi =   (int) red.ferfad(0, 255);
					greeni = (int) green.ferfad(0, 255);
					bluei =  (int) blue.ferfad(0, 255);
				}
				// Packs the channels into one 0xRRGGBB int with the alpha bits at zero.
				im.setRGB (x, y, (redi << 16) | (greeni << 8) | (bluei << 0));
			}
		}
	}
	
	public void represent (PrintWriter pw, int extgrad)
	{
		// A hibernated net is written back from hib without rebuilding it: Boolean as b or f,
		// values in the chosen format, a token list separated by spaces, anything else through
		// toString.
		if (hib != null)
		{
			for (int i = 0; i < hib.size(); i++)
			{
				Object next = hib.get(i);
				if (next instanceof Boolean)
					pw.print (next == Boolean.TRUE ? 'b' : 'f');
				else if (next instanceof CpxVar)
				{
					switch (extgrad)
					{
						case 0: pw.print (next); break;
						case 1: ((CpxVar)next).printTo36 (pw); break;
						case 2: case 3: ((CpxVar)next).printTo32 (pw); break;
						// Any other extgrad writes no value, only the separator.
						default: break;
					}
				}
				else if (next instanceof ArrayList<?>)
				{
					Iterator<?> j = ((ArrayList<?>)next).iterator();
					while (j.hasNext())
					{
						pw.print (j.next());
						pw.print (' ');
					}
				}
				else
				{
					pw.print (next);
				}
				pw.print (separator);
			}
		}
		else
		{
			// The header is all's size, funcs' size, consts' size, zFunc's index in all and
			// zFunc's name, in the order restoreFrom reads it.
			pw.print (all.size());
			pw.print (separator);
			pw.print (funcs.size());
			pw.print (separator);
			pw.print (consts.size());
			pw.print (separator);
			pw.print (all.indexOf(zFunc));
			pw.print (separator);

			pw.print (zFunc);
			pw.print (separator);


			// Konstanten: Index, blocked, Name, Wert
			for (int i = 0; i < consts.size(); i++)
			{
					// The index in all lets the reader place each node and resolve references to
					// it.
					Functiosom c = consts.get(i);
					pw.print (all.indexOf(c));
					pw.print (separator);

					pw.print (blocked.contains (c) ? 'b' : 'f');
					pw.print (separator);

					pw.print (c);
					pw.print (separator);
					
					// extgrad 0 writes plain text, 1 uses printTo36, and 2 or 3 use printTo32.
					switch (extgrad)
					{
						case 0: pw.print (c.output); break;
						case 1: c.output.printTo36 (pw); break;
						case 2: case 3: c.output.printTo32 (pw); break;
						default: break;
					}

					pw.print (separator);
			}

			// Funktionen: Index, blocked, Name, Funktionsstring
			for (int i = 0; i < funcs.size(); i++)
			{
					// Each function is written as index, blocked flag, name and the function
					// string of its tokens.
					Functiosom f = funcs.get(i);
					pw.print (all.indexOf(f));
					pw.print (separator);

					pw.print (blocked.contains (f) ? 'b' : 'f');
					pw.print (separator);

					pw.print (f);
					pw.print (separator);

					pw.print (f.functionString());
					pw.print (separator);
			}
		}
	}
	
	public int getMinVersion ()
	{
		dehibernate ();
		// The result is the largest minimum version of any function, but never below this floor.
		int r = 196608;
		for (int i = 0; i < funcs.size(); i++)
		{
			int t = funcs.get(i).getMinVersion();
			if (t > r) r = t;
		}
		return r;
	}
	
	
	
	public static ImageNet restoreFrom (ReaderTokenizer st, int extgrad) throws IOException
		{
			// Only reads the tokens into hib; the nodes are built later by dehibernate.
			ImageNet r = new ImageNet ();
			
			int allSize    = Integer.parseInt (st.next ());
			int funcsSize  = Integer.parseInt (st.next ());
			int constsSize = Integer.parseInt (st.next ());
			
			// hib keeps the stream's order: three sizes, zFunc's index and name, then four items
			// per constant and four per function.
			r.hib = new ArrayList <Object> ();

			r.hib.add (new Integer (allSize));
			r.hib.add (new Integer (funcsSize));
			r.hib.add (new Integer (constsSize));

			// Cleared here so that dehibernate can rebuild the lists and names from hib alone.
			r.all.clear();
			r.names.clear();
			r.vars = new VarSpace(); // clear
			
			int zfi = Integer.parseInt (st.next ()); r.hib.add (new Integer (zfi));
			// With no zFunc index stored, zFunc takes slot 0.
			if (zfi == -1) zfi = 0;
			String znam = st.next();                 r.hib.add (znam);
			
			for (int i = 0; i < constsSize; i++)
			{
				int index = Integer.parseInt (st.next ());
				r.hib.add (new Integer (index));
				
				// The zFunc entry, or one without an index, keeps its three tokens as raw strings,
				// which dehibernate skips.
				if (index == -1 || index == zfi)
				{
					for (int j = 0; j < 3; j++)
					  r.hib.add (st.next ());
				}
				else
				{
					boolean blocked = st.next().charAt (0) == 'b';         r.hib.add (blocked ? Boolean.TRUE : Boolean.FALSE);
					String name     = st.next ();                  r.hib.add (name);
					CpxVar output   = new CpxVar (); output.set (st.next ()); r.hib.add (output);
				}
			}

			for (int i = 0; i < funcsSize; i++)
			{
				int index        = Integer.parseInt (st.next ()); r.hib.add (new Integer (index));
				
				boolean blocked  = st.next().charAt (0) == 'b';         r.hib.add (blocked ? Boolean.TRUE : Boolean.FALSE);
				String name = st.next ();                               r.hib.add (name);
				
				// The function string is split on spaces, and operator tokens are stored in the
				// form canOp returns.
				ReaderTokenizer ct = st.subTokenizer (" ");
				ArrayList <String> al = new ArrayList <String> ();
				
				while (ct.hasNext ())
				{
					// muss halt erst dehibernated werden
					String token = ct.next();
					if (Function.isOperator(token))
						al.add (Function.canOp (token));
					else
						al.add (token);
				}
				
				r.hib.add (al);
			}
			
			// Discards any tokens left in the current record.
			st.skipRest ();

			return r;
		}
	
	/** falls diese übertragen werden, werden die Namen nicht mit übertragen. Dies muss hier jetzt noch möglich gemacht werden.
	 * Diese hat den zusätzlichen Nebeneffekt, dass sie verwendet werden kann, wenn diese beim ersten import defekt ist
	 */
	public void repairDoubleNames ()
	{
		dehibernate ();	// sollte eigentlich schon sowieso hier sein.
		// Renames every node S0, S1 and so on in all order. Example: five nodes get S0..S4, and
		// namer then stands at 5, so the next added node is named S5.
		names.clear ();
		vars.vars.clear ();
		
		namer = 0;

		for (int i = 0; i < all.size(); i++)
		{
			Functiosom next = all.get (i);
			String name = "S"+(namer++);
			names.put (next, name);
			vars.addVar (name, next);
		}
	}

	public void dehibernate ()
	{
		if (hib == null) return;
		ImageNet r = this;
		
		Iterator <Object> st = hib.iterator();
		
		// Cleared before rebuilding, so calls made during the rebuild, such as repairDoubleNames,
		// return at once instead of starting over.
		hib = null;
		
		int allSize    = (Integer) st.next ();
		int funcsSize  = (Integer) st.next ();
		int constsSize = (Integer) st.next ();

		r.all.clear();
		r.names.clear();
		r.vars = new VarSpace(); // clear

		r.all.ensureCapacity (allSize);
		r.funcs.ensureCapacity (funcsSize);
		r.consts.ensureCapacity (constsSize);

		// Filled with nulls so that nodes can be placed at their stored indices in any order.
		for (int i = 0; i < allSize; i++)
			r.all.add (null);

		
		int zfi = (Integer) st.next ();
		if (zfi == -1) zfi = 0;
		r.all.set (zfi, r.zFunc);
		r.names.put (r.zFunc, (String) st.next ());
		r.vars.addVar (r.names.get(r.zFunc), r.zFunc);
		
		for (int i = 0; i < constsSize; i++)
		{
			Functiosom c = new Functiosom (r, 0);
			
			int index = (Integer) st.next ();
			
			// The zFunc slot is already taken, so its constant entry is skipped, as is an index
			// given twice; the new node is then dropped.
			if (index == -1 || r.all.get (index) != null)		// Index bereits belegt, Eintrag überspringen
			{
					for (int j = 0; j < 3; j++)
						st.next ();
			}
			else
			{
				boolean blocked = (Boolean) st.next();
				String name     = (String) st.next ();
				c.output.set ((CpxVar)st.next ());
				if (blocked) { r.blocked.add (c); c.blocked = true; }
				
				r.all.set (index,c);
				r.consts.add (c);
				r.names.put (c, name);
				r.vars.addVar (name, c);
				
				// A loaded constant has no code, only its value.
				c.code = null;
				c.constant = 1;
			}
		}
		
		for (int i = 0; i < funcsSize; i++)
		{
			Functiosom f = new Functiosom (r, 0);
			
			int index        = (Integer) st.next();

			
			// Placed in all and registered under its name before its tokens are resolved.
			r.all.set (index, f);	// damit kann einfach drauf verwiesen werden
			r.funcs.add (f);
			
			boolean blocked  = (Boolean) st.next ();
			String name = (String) st.next ();
			
			r.names.put (f, name);
			r.vars.addVar (name, f);
			
			if (blocked) { r.blocked.add (f); f.blocked = true; }

			ArrayList<?> ctl = (ArrayList<?>) st.next ();
			
			Iterator<?> ct = ctl.iterator();
			
			while (ct.hasNext ())
			{
				String token = (String) ct.next();
				if (Function.isOperator(token))
				{
					f.code.add (Function.canOp (token));
					f.opOcc ++;
				}
				else
				{
					// Names resolve only to nodes registered so far. A name not yet known leaves
					// out that reference and marks the net as unsupported.
					final Functiosom referend = (Functiosom) r.vars.getVar (token);	// Verweis über den Namen auflösen
					if (referend == null)
					{
						r.unsupportedFunctions = true;
					}
					else
					{
						f.code.add (referend);
						f.addRef (referend);
					}
				}
			}
		}

		// Names from the stream were needed only to resolve references; the nodes are now renamed
		// in order.
		r.repairDoubleNames ();
	}
	
	public void _printFnc ()
	{
		System.out.println ("------------------");

		// Debug listing of each node's name, its position in funcs (-1 for nodes not in funcs) and
		// its function string.
		for (int i = 0; i < all.size(); i++)
		{
			Functiosom f = all.get(i);
			System.out.print (getName(f));
			System.out.print (" @ ");
			System.out.print (index(f));
			
			System.out.print ('\t');
			System.out.println (f.functionString());
		}
		System.out.println ("------------------");
	}

	static void sleep ()

	{
		try
		{
			// Pauses for 100 ms and ignores an interruption.
			Thread.sleep (100);
		}
		catch (InterruptedException x)
		{}
	}

	static void uck () {}

	public int hashCode2 ()
	{
		// Adds each node's hashCode2 in all order and reduces modulo the fixed modulus after each
		// step.
		int r = 0, modul = 654635135;
		for (int i = 0; i < all.size(); i++)
		{
			r = (r + all.get(i).hashCode2()) % modul;
		}
		return r;
	}
}
