/*
 * Wraps a single CalcProg and has no behavior of its own.
 */
package aist.caad3.data;

public class Functiosom {
    CalcProg code;
}
