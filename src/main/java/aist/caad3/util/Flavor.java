/*
 * Vector of components compared by dot product. renorm scales it to unit length so that match
 * gives cosine similarity, and fMutate adds random noise to each component.
 */
package aist.caad3.util;

// ニセ目的関数。
public class Flavor {
	double[] comp;

	public Flavor (Flavor v) {
		comp = v.comp.clone();
	}
	
	public Flavor renorm () {
		double sum = 0;
		for (double d : comp)
			sum += d*d;
		sum = 1 / Math.sqrt (sum);
		for (int i=0; i<comp.length; i++)
			comp[i] *= sum;
		return this;
	}
	
	public Flavor copy () {
		return new Flavor (this);
	}
	
	/**
	 * Vectors of different lengths count as no match and return 0.
	 */
	public double match (Flavor v) {
		if (comp.length != v.comp.length)
			return 0;
		double sum = 0;
		for (int i=0; i<comp.length; i++)
			sum += comp[i] * v.comp[i];
		return sum;
	}
	
	public Flavor fMutate (double amp) {
		for (int i=0; i<comp.length; i++)
			comp[i] += (Math.random() - 0.5) * amp;
		return this;
	} 
}
