/*
 * Compiles a blank-separated expression into a flat array of Integer opcodes and complex operands,
 * then evaluates it with a single accumulator. Static tables filled by init map each operator
 * token to its opcode, operand count, canonical name, minimum version, description and a weight
 * used to build operators2. The constructor resolves each token against the operator table, then
 * the VarSpace, then decimal literals. calculate walks prog left to right, loading operands into
 * accu and applying each opcode to accu with the operands that follow it, then copies accu into
 * the caller's result. init must run before any Function is constructed, since operator tokens are
 * only recognised once registered.
 */
package aist.caad;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;

/** Eine compilierte Funktion, d.h. ein Ausdruck in vereinfachter Stack-
	Notation. Bei jedem Aufruf wird das Ergebnis des Ausdrucks in der
	übergebenen Variablen res abgelegt. Die vars-Variable stellt die Variablen zur
	Verfügung, die für die Berechnung benötigt werden, da sich aber
	diese Variablen im Allgemeinen laufend ändern, muss man bei
	manchen oder allen Aufrufen vor dem calculate()--Aufruf die
	entsprechenden Variablenwerte rekonstruieren.
	Mögliche Elemente:  
	 "~<name> " Variable oder Konstante,<br>
	 reelle Dezimalzahl, falls nicht als Variable definiert<br>
	 Operatoren wie "+", "*", "-", "/" mit ihren Operanden<br>
	 */
public class Function{

	/**
	 * Opcodes stored as Integer entries in prog; the evaluators switch on them and skip, without
	 * consuming operands, any code that has no case.
	 */
	public static final int PLUS=0;
	public static final int MAL=1;
	public static final int MINUS=2;
	public static final int DURCH=3;
	public static final int PLUS_A=4;
	public static final int MAL_A=5;
	public static final int MINUS_A=6;
	public static final int DURCH_A=7;
	public static final int PUSH=8;
	public static final int PUSH_A=9;
	public static final int POP=10;
	public static final int GETTOP=11;
	public static final int SETTOP=12;
	public static final int SETTOP_A=13;
    public static final int SQRT=14;
	public static final int SQRT_S=15;
	public static final int LN=16;
	public static final int LN_S=17;
	public static final int EXP=18;
	public static final int EXP_S=19;
	public static final int POW=20;
    public static final int POW_A=21;
	public static final int FERFAD=22;
	public static final int ABSIN=23;
	public static final int CONJ=24;
	public static final int SINFAD=25;
	public static final int RIMIX=26;
	public static final int AAMIX=27;
	public static final int SAXCA=28;
	public static final int PUMUL=29;
	public static final int SWIMUL=30;
	public static final int SAXCAF=31;
	public static final int SAXCAQ=32;

	boolean resinacc;
	boolean disposed=false;
	/**
	 * Only the constructor reads this, to resolve names; the resolved operands are kept in prog
	 * itself.
	 */
	VarSpace vars;

	/**
	 * Compiled program, e.g. "~x + 1" becomes [x, PLUS_A, CpxVar(1,0)]: each opcode is followed by
	 * exactly as many operands as its arity entry gives.
	 */
	Object[] prog;

	/**
	 * Keyed by every accepted token, aliases such as "+a" included; the value is the opcode.
	 */
	static HashMap<String, Integer> operators=new HashMap<String, Integer>();
	static HashMap<String, Integer> prefer=new HashMap<String, Integer>(); // für die bevorzugte Eingabe: Anzahl der Einträge in operators2
	static HashMap<String, String> canon=new HashMap<String, String>(); // z.B. "/a" zu "/"
	static HashMap<String, Integer> version=new HashMap<String, Integer>(); // 0 für schon früher...
	/**
	 * Number of operands following the opcode in prog; it matches how many times the evaluators
	 * advance with prog[++i] for that opcode.
	 */
	static HashMap<String, Integer> arity=new HashMap<String, Integer>();
	/**
	 * Filled only by the long addOperator form and keyed by canonical name, so an alias shares its
	 * canonical form's text.
	 */
	static HashMap<String, String> descript=new HashMap<String, String>();
	static HashMap<String, String> annot=new HashMap<String, String>();
	
	static ArrayList<String> operators2=new ArrayList<String>(); // entsprechend prefer
	
	/**
	 * Puts overwrite and rebuildOperators2 clears first, so a repeated call rebuilds the same
	 * tables instead of growing them.
	 */
	static void init() {
		// The suffixed forms are aliases with weight 0; the plain forms below map to the same
		// opcodes but carry weight, description and annotation.
		addOperator("+a", PLUS_A, 1, "+", 0);
		addOperator("*a", MAL_A, 1, "*", 0);
		addOperator("-a", MINUS_A, 1, "-", 0);
		addOperator("/a", DURCH_A, 1, "/", 0);
		addOperator("+", PLUS_A, 1, 2, "+", 0, Translator.t("Addition"), Translator.t("Glatt"));
		addOperator("*", MAL_A, 1, 2, "*", 0, Translator.t("Multiplikation"), Translator.t("Glatt"));
		addOperator("-", MINUS_A, 1, 2, "-", 0, Translator.t("Subtraktion"), Translator.t("Glatt"));
		addOperator("/", DURCH_A, 1, 2, "/", 0, Translator.t("Division"), Translator.t("Unstetige Definitionslücke bei 0"));
		addOperator("sqrt", SQRT, 0, 1, "sqrt", 0, Translator.t("Quadratwurzel"), Translator.t("Unstetige Linien"));
		addOperator("ln", LN, 0, 1, "ln", 0, Translator.t("Logarithmus Naturalis"), Translator.t("Unstetige Linien"));
		addOperator("exp", EXP, 0, 2, "exp", 0, Translator.t("e-Funktion"), Translator.t("Theoretisch glatt"));
	    addOperator("powa", POW_A, 1, "pow", 0);
	    addOperator("ferfad", FERFAD, 2, "ff", 0);
	    addOperator("sinfad", SINFAD, 2, "sf", 0);
	    addOperator("absin", ABSIN, 1, "as",  0);
	    addOperator("conj", CONJ, 0, "con", 0);
	    addOperator("pow", POW_A, 1, 2, "pow", 0, Translator.t("Potenzieren"), Translator.t("Unstetige Linien"));
	    addOperator("ff", FERFAD, 2, 2, "ff", 0, Translator.t("Fade mit fermi(ln(abs(z)^2))"), Translator.t("Glatt"));
	    addOperator("sf", SINFAD, 2, 2, "sf", 0, Translator.t("Fade mit (1+sin(arg(z)))/2"), Translator.t("Hebbare Definitionslücke bei 0"));
	    addOperator("as", ABSIN, 1, 2, "as", 0, Translator.t("a*e^(i*abs(z))"), Translator.t("Wertelücke bei 0"));
	    addOperator("con", CONJ, 0, 2, "con", 0, Translator.t("Konjugiert komplex"), Translator.t("Glatt"));
	    addOperator("rimix", RIMIX, 1, 2, "rimix", 0, Translator.t("Kartesische Mischung"), Translator.t("Glatt"));
	    addOperator("aamix", AAMIX, 1, 2, "aamix", 0, Translator.t("Polarkoordinatenmischung"), Translator.t("Hebbare Definitionslücke bei 0"));
	    // The last numeric argument is what getMinVersion reports for the key; entries registered
	    // with 0 report 0x20000 instead.
	    addOperator("-F-", SAXCAF, 1, 3, "-F-", 0x20002, Translator.t("Entlang einer Geraden skalieren"), Translator.t("Definitionslücke bei 0"));
	    addOperator("-Q-", SAXCAQ, 1, 2, "-Q-", 0x20002, Translator.t("Entlang einer Geraden quadratisch skalieren"), Translator.t("Definitionslücke bei 0"));
	    addOperator("-+-", SAXCA, 1, 3, "-+-", 0x20001, Translator.t("Entlang einer Geraden quadratisch skalieren, Rest linear"), Translator.t("Definitionslücke bei 0"));
	    addOperator(":*", PUMUL, 1, 1, ":*", 0x20001, Translator.t("Komponentenweise Multiplikation"), Translator.t("Glatt"));
	    addOperator("+<>*", SWIMUL, 1, 1, "+<>*", 0x20001, Translator.t("Punkt-strich-vertauschte Multiplikation"), Translator.t("Glatt"));
	    rebuildOperators2();	    
	}
	
	/**
	 * Weight is fixed at 0, so the key never appears in operators2, and no description or
	 * annotation is recorded.
	 */
	static void addOperator(String key, int code, int argCount, String canonic, int since) {
		int times=0;
		operators.put(key, new Integer(code));
		arity.put(key, new Integer(argCount));
		version.put(key, new Integer(since));
		canon.put(key, canonic);
		prefer.put(key, new Integer(times));
	}

	/**
	 * times is how many copies of canonic go into operators2; a later call with the same key or
	 * canonic overwrites the earlier entries.
	 */
	static void addOperator(String key, int code, int argCount, int times, String canonic, int since, String name, String anno) {
		operators.put(key, new Integer(code));
		arity.put(key, new Integer(argCount));
		version.put(key, new Integer(since));
		canon.put(key, canonic);
		prefer.put(key, new Integer(times));
		descript.put(canonic, name);
		annot.put(canonic, anno);
	}
	
	/**
	 * E.g. "-F-" with weight 3 adds three "-F-" entries, "+a" with weight 0 adds none; order
	 * follows HashMap key iteration and is not fixed.
	 */
	static void rebuildOperators2() {
		operators2.clear();
		for (Iterator<String> i=prefer.keySet().iterator(); i.hasNext();) {
			String name=i.next();
			String canonic=canOp(name);
			int times=prefer.get(name);
			for (int t=0; t<times; t++) {
				operators2.add(canonic);
			}
		}
	}

	/**
	 * @param v Variablenraum
	 * @param xpress Code in Dezimal-Polnischer Notation, gespalten mit Blanks, ohne Leerzeichen am Anfang / Ende
	 */

	public Function(VarSpace v, String xpress, boolean resInAccu) {
		resinacc=resInAccu;
		vars=v;
		// StringTokenizer returns no empty tokens for repeated blanks, so charAt(0) below always
		// has a character.
		StringTokenizer st=new StringTokenizer(xpress," ");
		ArrayList<Object> prg=new ArrayList<Object>();
		for(;st.hasMoreTokens();) {
			String token=st.nextToken();
			// The '~' prefix forces a variable lookup; it is the only way to reach a variable
			// whose name equals an operator token, because operators are checked first otherwise.
			if(token.charAt(0)=='~') { // Variable, evtl. nur Konstante
				CpxValued var=vars.getVar(token.substring(1));
				if(var!=null) {
					prg.add(var);
				} else {
					throw new RuntimeException("Undefined Identifier '"+token.substring(1)+"'");
				}
			} else {
				Object op=operators.get(token);
				if(op==null) {
					// Checked before literal parsing, so a registered name shadows a number
					// spelled the same way.
					CpxValued var=vars.getVar(token); // Konstante
					if (var!=null) {
						// Es ist eine mit RegisterVar erzeugte Variable und hoffentlich eine
						// Konstante
						prg.add(var);
					} else {
						try { // Dezimalzahl, optional komplex als "re|im", z.B. "0.98|1.101"
							// "|2" or "3|" leaves an empty part, which parseDouble rejects, ending
							// in the "Illegal token" exception.
							int spos=token.indexOf('|');
							if(spos==-1) {
							    prg.add(new CpxVar(Double.parseDouble(token), 0.0));
							} else {
							    prg.add(new CpxVar(Double.parseDouble(token.substring(0,spos)),
							    		           Double.parseDouble(token.substring(spos+1))));
							}
						} catch(NumberFormatException x) {
							throw new RuntimeException("Illegal token '"+token+"'");
						}
					}
				} else {
					prg.add(op);
				}
			}
		}
		prog=prg.toArray();
	}

	/**
	 * Per-instance state shared by all calls and never reset, so an empty program, or one starting
	 * with an opcode, works on the value left by the previous call ((0,0) on the first).
	 */
	CpxVar accu=new CpxVar(0.0, 0.0);
	/**
	 * Used only by newTop, top and pop, not by either evaluator.
	 */
	ArrayList<CpxVar> stack=new ArrayList<CpxVar>();
	int stackTop=0;

	/**
	 * Synchronized because accu is shared per instance. For "~x * 2 + ~y": accu takes x, then
	 * accu.mul with (2,0), then accu.add with y, and res receives the final accu.
	 */
	public synchronized void calculate(CpxVar res) {
		for(int i=0; i<prog.length; i++) {
			Object o=prog[i];
			if(o instanceof Integer) {
				switch((Integer)o) {
				case PLUS_A:
					accu.add((CpxValued)prog[++i]);
					break;
				case MAL_A:
					accu.mul((CpxValued)prog[++i]);
					break;
				case MINUS_A:
					accu.sub((CpxValued)prog[++i]);
					break;
				case DURCH_A:
					accu.div((CpxValued)prog[++i]);
					break;
				case SQRT: {
					accu.sqrt();
				} break;
				case EXP: {
					accu.exp();
				} break;
				case POW_A: {
					accu.pow((CpxValued)prog[++i]);
				} break;
				case LN: {
					accu.ln();
				} break;
				case FERFAD: {
					// Java evaluates arguments left to right, so the first ++i yields the first
					// operand after the opcode.
					accu.ferfad((CpxValued)prog[++i], (CpxValued)prog[++i]);
				} break;
				case SINFAD: {
					accu.sinfad((CpxValued)prog[++i], (CpxValued)prog[++i]);
				} break;
				case SAXCA: {
					accu.saxca((CpxValued)prog[++i]);
				} break;
				case AAMIX: {
					// Passes the operand's squared magnitude, e.g. operand (3,4) gives 25.
					accu.setAbsq(absq((CpxValued)prog[++i])); // Number kommt in abs, nicht abs^2
				} break;
				case RIMIX: {
					// Only the imaginary part is replaced: accu (1,2) with operand (5,7) becomes
					// (1,7).
					accu.im=((CpxValued)prog[++i]).getImag(); // re sowieso schon
				} break;
				case ABSIN: {
					accu.absin((CpxValued)prog[++i]);
				} break;
				case CONJ: {
					accu.conj();
				} break;
				case PUMUL: {
					accu.pumul((CpxValued)prog[++i]);
				} break;
				case SWIMUL: {
					accu.swimul((CpxValued)prog[++i]);
				} break;
				case SAXCAF: {
					accu.saxcaf((CpxValued)prog[++i]);
				} break;
				case SAXCAQ: {
					accu.saxcaq((CpxValued)prog[++i]);
				} break;
				default:
					break;
				}
			} else {
				// Every non-Integer entry is an operand; it replaces accu rather than combining
				// with it.
				accu.set((CpxValued)o); // statt push(acc), weil wir immer zuerst 
										// auf acc schreiben und nie auf var. D.h. die var ist sowieso
										// nur einmal enthalten und kann gleich kopiert werden
			}
		}
		res.set(accu);
	}

	/**
	 * Same dispatch as calculate but casts each operand to CpxVar, so it may only run on programs
	 * whose operands are all CpxVar; any other CpxValued from the VarSpace throws
	 * ClassCastException. A new opcode has to be added to both switches.
	 */
	public synchronized void calculateCpxVars(CpxVar res) {
		for(int i=0; i<prog.length; i++) {
			Object o=prog[i];
			if(o instanceof Integer) {
				switch((Integer)o) {
				case PLUS_A:
					accu.add((CpxVar)prog[++i]);
					break;
				case MAL_A:
					accu.mul((CpxVar)prog[++i]);
					break;
				case MINUS_A:
					accu.sub((CpxVar)prog[++i]);
					break;
				case DURCH_A:
					accu.div((CpxVar)prog[++i]);
					break;
				case SQRT: {
					accu.sqrt();
				} break;
				case EXP: {
					accu.exp();
				} break;
				case POW_A: {
					accu.pow((CpxVar)prog[++i]);
				} break;
				case LN: {
					accu.ln();
				} break;
				case FERFAD: {
					accu.ferfad((CpxVar)prog[++i], (CpxVar)prog[++i]);
				} break;
				case SINFAD: {
					accu.sinfad((CpxVar)prog[++i], (CpxVar)prog[++i]);
				} break;
				case SAXCA: {
					accu.saxca((CpxVar)prog[++i]);
				} break;
				case AAMIX: {
					accu.setAbsq(absq((CpxVar)prog[++i])); // Number kommt in abs, nicht abs^2
				} break;
				case RIMIX: {
					accu.im=((CpxVar)prog[++i]).getImag(); // re sowieso schon
				} break;
				case ABSIN: {
					accu.absin((CpxVar)prog[++i]);
				} break;
				case CONJ: {
					accu.conj();
				} break;
				case PUMUL: {
					accu.pumul((CpxVar)prog[++i]);
				} break;
				case SWIMUL: {
					accu.swimul((CpxVar)prog[++i]);
				} break;
				case SAXCAF: {
					accu.saxcaf((CpxVar)prog[++i]);
				} break;
				case SAXCAQ: {
					accu.saxcaq((CpxVar)prog[++i]);
				} break;
				default:
					break;
				}
			} else {
				accu.set((CpxVar)o); // statt push(acc), weil wir immer zuerst 
										// auf acc schreiben und nie auf var. D.h. die var ist sowieso
										// nur einmal enthalten und kann gleich kopiert werden
			}
		}
		res.set(accu);
	}

	/**
	 * Squared magnitude without a square root, e.g. (3,4) gives 25.
	 */
	static double absq(CpxValued v) {
		double x=v.getReal(); double y=v.getImag();
		return x*x+y*y;
	}

	static double absq(CpxVar v) {
		double x=v.re; double y=v.im;
		return x*x+y*y;
	}

	/**
	 * Reuses the entry at stackTop when one exists, leaving stackTop unchanged; otherwise appends
	 * a new CpxVar and advances stackTop.
	 */
	protected CpxVar newTop() {
		if(stackTop<stack.size()) {
			return stack.get(stackTop);
		} else {
			CpxVar r=new CpxVar();
			stack.add(r);
			stackTop++;
			return r;
		}
	}
	
	protected CpxVar top() {
		return stack.get(stackTop);
	}
	
	/**
	 * Returns the entry at stackTop, then decrements stackTop.
	 */
	protected CpxVar pop() {
		return stack.get(stackTop--);
	}
	
	/**
	 * Only sets the flag; it releases nothing.
	 */
	public void dispose() {
		disposed=true;
	}

	/**
	 * Runs dispose only if it was not called explicitly.
	 */
	@Override
	protected void finalize() {
		if(!disposed) dispose();
	}

	/**
	 * op must be registered: for an unknown key the map returns null and intValue throws
	 * NullPointerException.
	 */
	public static int arityOf(String op) {
	    return arity.get(op).intValue();
	}
	
	/**
	 * The arity map holds the same keys as operators, since both addOperator forms fill both, so
	 * this also tells whether the constructor accepts s as an operator.
	 */
	static boolean isOperator(String s) {
	    return arity.containsKey(s);
	}

	static String canOp(String s) {
		return canon.get(s);
	}
	
	/** Falls die Version 0 ist (schon immer verfügbar), wird
	    131072=0x20000 zurückgeliefert; unbekannte Operatoren liefern -1. */

	static int getMinVersion(String s) {
		Integer i=version.get(s);
		if(i==null) {
			return -1;
		} else {
			int r=i.intValue();
			// Keys registered with 0 are reported as 0x20000, so a caller never sees 0.
			if(r==0) r=0x20000;
			return r;
		}
	}
}
