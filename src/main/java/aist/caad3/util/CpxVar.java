/*
 * Mutable complex number whose arithmetic methods change this instance in place and return it, so
 * calls can be chained. copy and the copy constructor make separate instances.
 */
package aist.caad3.util;

public class CpxVar implements CpxValued {
	public double re, im;
	public CpxVar (double r, double i)
	{
		re = r;
		im = i;
    	}
	public CpxVar (double r)
	{
		this (r, 0);
    	}
	public CpxVar ()
	{
		this (0, 0);
    	}
    public CpxVar (CpxVar c)
	{
		this (c.re, c.im);
    	}
    public CpxVar add (CpxVar c) {
    	re += c.re;
    	im += c.im;
    	return this;
    }
	
	public CpxVar mul (double s) {
		re *= s;
		im *= s;
		return this;
	}
	
	public CpxVar div (double s) {
		return mul (1/s);
	}
    
    public CpxVar copy () {
     return new CpxVar (re, im);   
    }
	
    /**
     * Takes the conjugate over the squared magnitude: 3+4i gives 0.12-0.16i, and zero gives
     * non-finite parts.
     */
    public CpxVar inv () {
      double iabsq = 1/((re*re) + (im*im));
      re *= iabsq;
      im *= -iabsq;
      return this;
    }
    
    public CpxVar neg () {
    	re *= -1;
    	im *= -1;
     return this;
    }
    public CpxVar sub (CpxVar c) {
		re -= c.re;
		im -= c.im;
		return this;
    }
	
    public CpxVar mul (CpxVar c) {
    	// Keeps the new real part aside because the imaginary update still needs the old re.
    	double nre = (re * c.re) - (im * c.im);
    	im = (im * c.re) + (re * c.im);
    	re = nre;
     return this;
    }
    
    /**
     * Multiplies by the conjugate of c over its squared magnitude; e.g. (1+0i)/(0+1i) gives 0-1i.
     */
    public CpxVar div (CpxVar c) {
     double iabsq = 1/((c.re*c.re) + (c.im*c.im));
     double nre = ((re*c.re) + (im*c.im)) * iabsq;
     im = ((im * c.re) - (re * c.im)) * iabsq;
     re = nre;
     return this;
    }
    public double absq ()
    {
    	return (re*re) + (im*im);
	
    }
    public double abs ()
    {
    	return Math.sqrt(absq());
	
    }
    
	public double getImag()
	{
		return im;
	}
	public double getReal()
	{
		return re;
	}
    
	public CpxVar set (CpxVar c) {
		re = c.re;
		im = c.im;
		return this;
	}
	/**
	 * Unlike set, copies this value into c and leaves this unchanged.
	 */
	public void set2(CpxVar c)
	{
		c.re = re;
		c.im = im;
    	}
}
