/*
 * Runs one public method, found by name through reflection, on a target object in its own thread,
 * after an optional delay in milliseconds. Exceptions are printed to standard error instead of
 * being propagated.
 */
package aist.caad;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class JobThread extends Thread {
    Object o;
    String mn;
    Object args[];
    int delay;

    public void run() {
        try {
            sleep(delay);
            Class<? extends Object> oc = o.getClass();
            Class argc[] = new Class[args.length];
            for(int i=0; i<args.length; i++) {
                // Parameter types are the arguments' runtime classes, so getMethod finds only a
                // public method declared with exactly those classes, such as
                // runGamma(BufferedImage).
                argc[i] = args[i] == null ? null : args[i].getClass();
            }
            Method m = oc.getMethod(mn, argc);
            m.invoke(o, args);
        } catch(InvocationTargetException x) {
            System.err.println("Exception in JobThread target:");
            x.getCause().printStackTrace();
        } catch(Exception x) {
            System.err.println("Exception in JobThread:");
            x.printStackTrace();
        }
    }

    public JobThread(Object on, String method, Object argv[]) {
        o = on;
        mn = method;
        args = argv;
        delay = 0;
    }

    public JobThread(Object on, String method, Object argv[], int delay_) {
        o = on;
        mn = method;
        args = argv;
        delay = delay_;
    }
}
