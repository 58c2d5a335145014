/*
 * Holds named CpxValued entries in a map; addVar refuses to overwrite an existing name, and
 * removeVar reports whether anything was removed, both through their boolean result.
 */
package aist.caad;

import java.util.HashMap;

public class VarSpace {
    HashMap<String, CpxValued> vars = new HashMap<String, CpxValued>();

    public CpxValued getVar(String name) {
        return vars.get(name);
    }

    public boolean addVar(String name, CpxValued c) {
        if (vars.containsKey(name)) {
            return false;
        }
        vars.put(name, c);
        return true;
    }

    public boolean removeVar(String name) {
        if (!vars.containsKey(name)) {
            return false;
        }
        vars.remove(name);
        return true;
    }
}
