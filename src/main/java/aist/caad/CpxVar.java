/*
 * Mutable complex number whose operations overwrite this value in place. Besides arithmetic it
 * offers fading between two values and several special products. Its text forms can be read back
 * by set(String): toString writes decimal "re|im", while printTo32, printTo36 and appendTo write
 * the raw 64-bit patterns of both parts.
 */
package aist.caad;

import java.io.PrintWriter;

/**
 * Nur eine einfache komplexe Zahl als Variable.
 */
public class CpxVar implements CpxValued {
	double re;
	double im;

	public CpxVar() {
	}

	public CpxVar(double r, double i) {
		re = r;
		im = i;
	}

	public CpxVar(CpxVar z) {
		re = z.re;
		im = z.im;
	}

	public CpxVar(CpxValued z) {
		re = z.getReal();
		im = z.getImag();
	}

	public double getReal() {
		return re;
	}

	public double getImag() {
		return im;
	}

	public void set(CpxVar z) {
		re = z.re;
		im = z.im;
	}

	public void set(CpxValued z) {
		re = z.getReal();
		im = z.getImag();
	}

	/**
	 * Set a value from a String: "re|im", raw bits in base 32 as "re/im", raw
	 * bits in base 36 as "re;im", or a plain real number.
	 */
	public void set(String token) {
		// Separators are tried in the order '|', '/', ';', and without any of them the whole token
		// is a real number. Example: "1.5|-2" gives 1.5 - 2i, and "3" gives 3 + 0i.
		int spos = token.indexOf('|');
		if (spos == -1) {
			spos = token.indexOf('/');
			if (spos == -1) {
				spos = token.indexOf(';');
				if (spos == -1)
					set(Double.parseDouble(token), 0);
				else
					set(Double.longBitsToDouble(Long.parseLong(token.substring(
							0, spos), 36)), Double.longBitsToDouble(Long
							.parseLong(token.substring(spos + 1), 36)));
			} else
				set(Double.longBitsToDouble(Long.parseLong(token.substring(0,
						spos), 32)), Double.longBitsToDouble(Long
						.parseLong(token.substring(spos + 1), 32)));
		} else
			set(Double.parseDouble(token.substring(0, spos)), Double
					.parseDouble(token.substring(spos + 1)));
	}

	public void set(double r, double i) {
		re = r;
		im = i;
	}

	public void add(CpxVar z) {
		re += z.re;
		im += z.im;
	}

	public void add(CpxValued z) {
		re += z.getReal();
		im += z.getImag();
	}

	public void sub(CpxVar z) {
		re -= z.re;
		im -= z.im;
	}

	public void sub(CpxValued z) {
		re -= z.getReal();
		im -= z.getImag();
	}

	public void mul(CpxVar z) {
		double tre = re;
		re = tre * z.re - im * z.im;
		im = tre * z.im + im * z.re;
	}

	public void mul(CpxValued z) {
		double tre = re, zre = z.getReal(), zim = z.getImag();
		re = tre * zre - im * zim;
		im = tre * zim + im * zre;
	}

	public void div(CpxVar z) {
		double zre = z.re, zim = z.im;
		// Multiplies by the conjugate of z and divides by |z|²; z = 0 makes this factor infinite.
		double sca = 1 / (zre * zre + zim * zim);
		double tre;
		re = (tre = re) * zre + im * zim;
		im = im * zre - tre * zim;
		re *= sca;
		im *= sca;
	}

	public void div(CpxValued z) {
		double zre = z.getReal(), zim = z.getImag();
		double sca = 1 / (zre * zre + zim * zim);
		double tre;
		re = (tre = re) * zre + im * zim;
		im = im * zre - tre * zim;
		re *= sca;
		im *= sca;
	}

	public void sqrt() {
		// Principal root: the fourth root of |z|² is |z|^½, and the angle is halved. Example: -4
		// has angle π and gives about 2i.
		double newlen = Math.sqrt(Math.sqrt(re * re + im * im));
		double newang = Math.atan2(im, re) / 2;
		re = newlen * Math.cos(newang);
		im = newlen * Math.sin(newang);
	}

	public void ln() {
		// Principal logarithm with imaginary part in [-π, π]. The real part is computed first
		// because both old parts are needed before im is overwritten.
		double abs = Math.log(re * re + im * im) * 0.5;
		im = Math.atan2(im, re);
		re = abs;
	}

	public double arg() {
		return Math.atan2(im, re);
	}

	public void exp() {
		double abs = Math.exp(re);
		re = abs * Math.cos(im);
		im = abs * Math.sin(im);
	}

	public void pow(CpxVar z) {
		// Computes this^z as exp(z·ln this); a zero base gives a logarithm of negative infinity.
		ln();
		mul(z);
		exp();
	}

	public void pow(CpxValued z) {
		ln();
		mul(z);
		exp();
	}

	public double absq() {
		return re * re + im * im;
	}

	public double abs() {
		return Math.sqrt(re * re + im * im);
	}

	public void setAbsq(double newAbsq) {
		// Scales both parts by the square root of the ratio, so (3, 4) with new absq 100 becomes
		// (6, 8).
		double ratio = Math.sqrt(newAbsq / absq());
		re *= ratio;
		im *= ratio;
	}

	/**
	 * Fading - The complex value will be set to the value on the line between
	 * b and a at the position absq/(absq+1).
	 */
	public void ferfad(CpxValued a, CpxValued b) {
		// fadfac equals absq/(absq+1): absq 1 gives 0.5, absq 3 gives 0.75, and larger values
		// approach a.
		double fadfac = 1 / (1 + 1 / absq());
		double ffm1 = 1 - fadfac;
		re = a.getReal() * fadfac + b.getReal() * ffm1;
		im = a.getImag() * fadfac + b.getImag() * ffm1;
	}

	/**
	 * Fading wie ferfad, für reelle Werte.
	 */
	public double ferfad(double a, double b) {
		double fadfac = (1 / (1 + 1 / absq()));
		return a * fadfac + (1 - fadfac) * b;
	}

	/**
	 * Fading between a and b, weighted by the cosine of the angle of this value
	 */
	public void sinfad(CpxValued a, CpxValued b) {
		// fadfac is (1 + cos angle)/2, so angle 0 gives a, angle π gives b, and angle ±π/2 gives
		// the midpoint.
		double fadfac = (1 + re / abs()) * 0.5;
		double ffm1 = 1 - fadfac;
		re = a.getReal() * fadfac + b.getReal() * ffm1;
		im = a.getImag() * fadfac + b.getImag() * ffm1;
	}

	public double sinfad(double a, double b) {
		double fadfac = (1 + re / abs()) * 0.5;
		return a * fadfac + (1 - fadfac) * b;
	}

	/**
	 * Absolute value as input for sin and cos
	 */
	public void absin(CpxValued a) {
		// The result is a rotated by |this| radians, keeping a's magnitude.
		double ang = Math.sqrt(absq());
		set(Math.cos(ang), Math.sin(ang));
		mul(a);
	}

	/**
	 * Set to complex conjugation
	 */
	public void conj() {
		im = -im;
	}

	/**
	 * Sonderform der Multiplikation mit z; ein Teil der Terme wird durch |z|
	 * geteilt.
	 */
	public void saxca(CpxValued z) {
		double r1 = re;
		double i1 = im;
		double r2 = z.getReal();
		double i2 = z.getImag();
		double r2q = r2 * r2;
		double i2q = i2 * i2;
		double iab = 1 / Math.sqrt(r2q + i2q);
		double i12 = i1 * i2;
		double r12 = r1 * r2;
		// Both new parts use copies of the old parts. With real z = 2, the real part is multiplied
		// by 4 and the imaginary part by 2.
		re = (r1 * r2q + i12 * r2) - (i12 * r2 - i2q * r1) * iab;
		im = (i1 * r2q - r12 * i2) * iab + (r12 * i2 + i1 * i2q);
	}

	/**
	 * Wie saxca, aber durch |z|² statt durch |z| geteilt.
	 */
	public void saxcaq(CpxValued z) {
		double r1 = re;
		double i1 = im;
		double r2 = z.getReal();
		double i2 = z.getImag();
		double r2q = r2 * r2;
		double i2q = i2 * i2;
		double iab = 1 / (r2q + i2q);
		double i12 = i1 * i2;
		double r12 = r1 * r2;
		// With real z = 2, the real part is multiplied by 4 and the imaginary part stays
		// unchanged.
		re = (r1 * r2q + i12 * r2) - (i12 * r2 - i2q * r1) * iab;
		im = (i1 * r2q - r12 * i2) * iab + (r12 * i2 + i1 * i2q);
	}

	/**
	 * Wie saxcaq, die übrigen Terme aber zusätzlich durch |z| geteilt.
	 */
	public void saxcaf(CpxValued z) {
		double r2 = z.getReal();
		double i2 = z.getImag();
		double r2q = r2 * r2;
		double i2q = i2 * i2;
		double iabq = 1 / (r2q + i2q);
		double r1 = re;
		double i1 = im;
		double iab = Math.sqrt(iabq);
		double i12 = i1 * i2;
		double r12 = r1 * r2;
		re = (r1 * r2q + i12 * r2) * iab - (i12 * r2 - i2q * r1) * iabq;
		im = (i1 * r2q - r12 * i2) * iabq + (r12 * i2 + i1 * i2q) * iab;
	}

	/**
	 * Pointwise multiplication.
	 */
	public void pumul(CpxValued z) {
		// Multiplies real and imaginary parts separately, so (2, 3) with (4, 5) gives (8, 15).
		im *= z.getImag();
		re *= z.getReal();
	}

	/**
	 * Swing multiplication.
	 */
	public void swimul(CpxValued z) {
		double tre = re, zre = z.getReal(), zim = z.getImag();
		re = (tre + zre) / (im + zim);
		im = (tre + zim) * (im + zre);
	}

	public String toString() {
		return re + "|" + im;
	}

	public void printTo32(PrintWriter pw) {
		// Negative bit patterns print with a leading minus, which Long.parseLong in set(String)
		// accepts.
		pw.print(Long.toString(Double.doubleToRawLongBits(re), 32));
		pw.print('/');
		pw.print(Long.toString(Double.doubleToRawLongBits(im), 32));
	}

	public void printTo36(PrintWriter pw) {
		pw.print(Long.toString(Double.doubleToRawLongBits(re), 36));
		pw.print(';');
		pw.print(Long.toString(Double.doubleToRawLongBits(im), 36));
	}

	public void appendTo(StringBuffer sb) {
		sb.append(Long.toString(Double.doubleToRawLongBits(re), 36)).append(';')
				.append(Long.toString(Double.doubleToRawLongBits(im), 36));
	}

	public int hashCode() {
		// Each part is narrowed to float bits and reduced modulo 123456789. The imaginary bits are
		// doubled in int arithmetic first, and Java's remainder keeps the sign.
		final int modul = 123456789;
		return (Float.floatToIntBits((float) re) % modul)
				+ (Float.floatToIntBits((float) im) * 2 % modul);
	}
}
