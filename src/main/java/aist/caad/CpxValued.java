/*
 * Read-only view of a complex value as its real and imaginary parts.
 */
package aist.caad;

public interface CpxValued {
	public double getReal();

	public double getImag();
}
