/*
 * A mutable boolean that a caller and a callee can both read and change through one shared
 * reference.
 */
package aist.caad;

public class MutBool
{
	public boolean v;
	public MutBool(){
		super();
	}
}
