/*
 * Read-only access to the real and imaginary parts of a complex value.
 */
package aist.caad3.util;

public interface CpxValued {
	public double getReal();
	public double getImag();
}
