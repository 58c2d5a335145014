/*
 * Holds a flat integer program of opcodes with register-index operands, and runs it over an array
 * of complex registers. The constructor makes zeroed registers. transpose shifts every operand
 * index by an offset, and copy clones the code and the registers so that a program can be
 * relocated or run on its own. run executes from index zero until it reaches FIN.
 */
package aist.caad3.data;

import aist.caad3.util.CpxVar;

public class CalcProg {
    static public final int
    FIN = 0, ADD_C = 1, MUL_C = 2, MOV_C = 3;
    /**
     * Indexed by opcode: FIN takes no operands, and each of the other opcodes takes two register
     * indices.
     */
    int[] args = new int[] { 0, 2, 2, 2, };
    // Number  of   var  references  with each
    // operation
    CpxVar[] reg;
    int[] code;

    public CalcProg (int regs, int codelen)
    {
        reg = new CpxVar[regs];
        code = new int[codelen];
        for (int i=0; i < regs; i++) {
            reg[i] = new CpxVar ();
        }
    }

    public CalcProg ()
    {
    }

    public CpxVar getReg (int i)
    {
        return reg[i];
    }


    /**
     * Walks the opcodes and adds offset to each operand, leaving the opcodes themselves unchanged;
     * e.g. ADD_C 1 2 with offset 4 becomes ADD_C 5 6.
     */
    public void transpose (int offset)
    {
        int pc = 0;
        while (pc < code.length) {
            int oc = code[pc++];
            int argc = args[oc];
            switch (argc) {
            case 1:
                break;
            case 4:
                code[pc++] += offset;
            case 3:
                code[pc++] += offset;
            case 2:
                code[pc++] += offset;
                break;
            default:
                // opcodes without operands: nothing to shift
                continue;
            }
            // Shifts the final operand; the cases above shift any earlier operands through
            // fall-through.
            code[pc++] += offset;
        }
    }


    public CalcProg copy ()
    {
        CalcProg r = new CalcProg ();
        r.code = code.clone();
        r.reg = new CpxVar[reg.length];
        for (int i=0; i<reg.length; i++)
            r.reg[i] = reg[i].copy();
        return r;
    }

    public void run ()
    {
        int pc = 0;
    loop:
        for (;;) {
            switch (code[pc++]) {
            case ADD_C:
                reg[code[pc++]].add(reg[code[pc++]]);
                break;
            case MUL_C:
                reg[code[pc++]].mul(reg[code[pc++]]);
                break;
            // set2 writes the first register into the second, so the second index is the
            // destination.
            case MOV_C:
                reg[code[pc++]].set2(reg[code[pc++]]);
                break;
            case FIN:
                break loop;
            }
        }
    }

}
