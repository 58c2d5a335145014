/*
 * Blends stored sets of constant values for an image producer over a cyclic timeline. addFrame
 * stores each set as log-magnitudes and angles. createAnimation gives every stored set a track of
 * random weights at random times. forTime mixes the sets by their current weights, writes the
 * result into the producer's used constants, recompiles and renders. Frames must be added and
 * createAnimation called before forTime or createMovie.
 */
package aist.caad;

import java.awt.image.BufferedImage;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Verwaltet eine Liste von Zeitpunkten und ihre zugehörigen Werte für die
 * CpxVars eines ImgSlots.
 *
 */
public class Animation {
	int ownerIndex = -1;
	ImgBreed breed;
	ImageNet prod;
	int frameCount = 0;
	int varCount;
	CpxVar[] usedConstants;
	/**
	 * Pro Frame: Logarithmen der Beträge, gefolgt von den Winkeln der
	 * Konstanten.
	 */
	double[][] rangeFrames = new double[0][0];
	double gesamtzeit;
	/**
	 * Pro Frame: Zeitpunkte und zugehörige Gewichte.
	 */
	TreeMap<Double, Double>[] tracks;

	/**
	 * Adds the same constants three times, with angle offsets of 0, 4π and a random 0, 2π or 4π,
	 * so blending between them can wind the angles around.
	 */
	public synchronized void addFrame(CpxVar[] constants) {
		addFrame(constants, 0);
		addFrame(constants, 2);
		addFrame(constants, -1); // zufälliges Vielfaches von 2*PI
	}

	public synchronized void addFrame(CpxVar[] constants, int angmult) {
		if (varCount != constants.length)
			throw new IllegalArgumentException();
		double frame[] = new double[varCount << 1];
		// Half the log of |z|² is log|z|, and setVector takes exp after blending, so magnitudes
		// mix geometrically; a zero constant gives negative infinity.
		for (int i = 0; i < varCount; i++)
			frame[i] = Math.log(constants[i].absq()) * 0.5;
		for (int i = 0; i < varCount; i++)
			frame[i + varCount] = constants[i].arg()
					+ 2 * Math.PI * (
			angmult == -1 ? (int) (Math.random() * 3) : angmult);
		double nframes[][] = new double[frameCount + 1][varCount];
		System.arraycopy(rangeFrames, 0, nframes, 0, frameCount);
		rangeFrames = nframes;
		nframes[frameCount++] = frame;
	}

	private Animation() {
	}

	public Animation(Animation from) {
		breed = from.breed;
		prod = new ImageNet(from.prod);
		prod.compile();
		int nuc = 0;
		for (int i = 1; i < prod.consts.size(); i++)
			if (prod.consts.get(i).isUsed)
				nuc++;
		varCount = nuc;
		usedConstants = new CpxVar[nuc];
		nuc = 0;
		for (int i = 1; i < prod.consts.size(); i++)
			if (prod.consts.get(i).isUsed)
				usedConstants[nuc++] = prod.consts.get(i).output;
		// Rows are cloned so the copy can change independently; tracks and gesamtzeit are not
		// copied, so createAnimation must run again on the copy.
		rangeFrames = new double[frameCount = from.rangeFrames.length][];
		for (int i = 0; i < frameCount; i++) {
			rangeFrames[i] = from.rangeFrames[i].clone();
		}
	}

	public Animation(ImgSlot from) {
		breed = from.breed;
		prod = new ImgSlot(from, breed).producer;
		prod.compile();
		int nuc = 0;
		for (int i = 1; i < prod.consts.size(); i++)
			if (prod.consts.get(i).isUsed)
				nuc++;
		varCount = nuc;
		usedConstants = new CpxVar[nuc];
		nuc = 0;
		for (int i = 1; i < prod.consts.size(); i++)
			if (prod.consts.get(i).isUsed)
				usedConstants[nuc++] = prod.consts.get(i).output;
	}

	/**
	 * Scales source in place so its weights sum to 1, then sums the frame rows by weight. Example:
	 * weights 1 and 3 become 0.25 and 0.75, which mixes log-magnitudes 0 and 4 to 3.
	 */
	void transform(double[] source, double[] target) {
		double sourceSum = 0;
		for (int i = 0; i < frameCount; i++)
			sourceSum += source[i];
		for (int i = 0; i < varCount << 1; i++)
			target[i] = 0;
		double scafac = 1 / sourceSum;
		for (int i = 0; i < frameCount; i++)
			source[i] *= scafac;
		for (int i = 0; i < frameCount; i++) {
			double rangeFrame[] = rangeFrames[i];
			for (int j = 0; j < varCount << 1; j++)
				target[j] += source[i] * rangeFrame[j];
		}
	}

	void setVector(double[] source) {
		double[] target = new double[varCount << 1];
		transform(source, target);
		for (int i = 0; i < varCount; i++) {
			double cos = Math.cos(target[i + varCount]);
			double sin = Math.sin(target[i + varCount]);
			double rad = Math.exp(target[i]);
			usedConstants[i].set(cos * rad, sin * rad);
		}
		prod.forgetCompiled();
		prod.compile();
	}

	public void calculate(BufferedImage bim) {
		MutBool stopper = new MutBool();
		stopper.v = true;
		prod.calculate(bim, stopper, false, false);
	}

	/**
	 * Cosine-eases between the last key before t and the first key at or after t; when one side is
	 * empty it wraps to the other end, shifted by gesamtzeit. Example: keys 0.5→0.2 and 1.7→0.8 at
	 * t 1.1 give position 0.5 and result 0.5.
	 */
	public double valueForTime(int track, double t) {
		TreeMap<Double, Double> tm = tracks[track];
		Double td = new Double(t);
		SortedMap<Double, ?> vorher = tm.headMap(td);
		Double z1d = vorher.isEmpty() ? tm.lastKey() : vorher.lastKey();
		double z1 = z1d.doubleValue();
		double v1 = tm.get(z1d).doubleValue();
		if (vorher.isEmpty())
			z1 -= gesamtzeit;
		SortedMap<Double, ?> nachher = tm.tailMap(td);
		Double z2d = nachher.isEmpty() ? tm.firstKey() : nachher.firstKey();
		double z2 = z2d.doubleValue();
		double v2 = tm.get(z2d).doubleValue();
		if (nachher.isEmpty())
			z2 += gesamtzeit;
		t -= z1;
		z2 -= z1;
		t /= z2;
		double fac = (Math.cos(t * Math.PI) + 1) * 0.5;
		double mfac = 1 - fac;
		return fac * v1 + mfac * v2;
	}

	public void forTime(double t, BufferedImage bim) {
		double source[] = new double[frameCount];
		for (int i = 0; i < frameCount; i++)
			source[i] = valueForTime(i, t);
		setVector(source);
		calculate(bim);
	}

	public BufferedImage[] createMovie(int bilder, int breit, int hoch) {
		BufferedImage[] r = new BufferedImage[bilder];
		for (int i = 0; i < bilder; i++) {
			r[i] = new BufferedImage(breit, hoch, BufferedImage.TYPE_INT_RGB);
			forTime(i * gesamtzeit / bilder, r[i]);
		}
		return r;
	}

	public void createAnimation(int points) {
		// Each track gets one key in each unit interval [j, j+1) with a random weight in [0, 1),
		// so the timeline runs from 0 to points.
		gesamtzeit = points;
		tracks = new TreeMap[frameCount];
		for (int i = 0; i < frameCount; i++) {
			TreeMap track = tracks[i] = new TreeMap();
			for (int j = 0; j < points; j++) {
				double start = j + Math.random();
				track.put(new Double(start), new Double(Math.random()));
			}
		}
	}
}
