/*
 * Plain record grouping constants, structure, a program and flags, with no methods.
 */
package aist.caad3.data;

import aist.caad3.util.CpxVar;

public class T1Individual {
	int stage;
	String textual;
	CpxVar[] constants;
	Functiosom[] structure;
	boolean shared = true;
	boolean linked = false;
	CalcProg program;
	int[] thumb;
}
