/*
 * Builds a small register program, then checks its result, a copy taken before running, and the
 * same program shifted to higher registers by transpose.
 */
package aist.caad3.data;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import aist.caad3.util.CpxVar;

/** The register program for other code. */
public class CalcProgTest {

	/** r2 = r0; r2 += r1; r2 *= r0 on registers 0 to 2, moved up by offset. */
	static CalcProg program(int regs, int offset) {
		CalcProg p = new CalcProg(regs, 10);
		// The code ends with FIN.
		p.code = new int[] { CalcProg.MOV_C, 0, 2, CalcProg.ADD_C, 2, 1, CalcProg.MUL_C, 2, 0, CalcProg.FIN };
		// Register numbers are shifted before the inputs are set, so the inputs go to offset and
		// offset + 1.
		p.transpose(offset);
		p.getReg(offset).re = 1;
		p.getReg(offset).im = 2;
		p.getReg(offset + 1).re = 3;
		p.getReg(offset + 1).im = 4;
		return p;
	}

	static String show(CpxVar c) {
		return c.re + "|" + c.im;
	}

	@Test
	public void runsTransposesAndCopies() {
		CalcProg p = program(3, 0);
		// The copy is taken before run, so its r2 stays 0.0|0.0 until the copy runs on its own.
		CalcProg copy = p.copy();
		p.run();
		// (1+2i + 3+4i) * (1+2i)
		assertEquals("-8.0|14.0", show(p.getReg(2)));
		assertEquals("0.0|0.0", show(copy.getReg(2)));
		copy.run();
		assertEquals("-8.0|14.0", show(copy.getReg(2)));
		assertEquals("1.0|2.0", show(copy.getReg(0)));

		CalcProg moved = program(6, 3);
		// Transposing leaves FIN at its place, and the result lands in register 5 while register 2
		// stays untouched.
		assertEquals(CalcProg.FIN, moved.code[9]);
		moved.run();
		assertEquals("-8.0|14.0", show(moved.getReg(5)));
		assertEquals("0.0|0.0", show(moved.getReg(2)));
	}
}
