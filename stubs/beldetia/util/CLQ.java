// Stands in for the maker's toolkit class beldetia.util.CLQ (command-line query), written from its callers.
// An option found by lookup takes its arguments away; the arguments that no lookup took are the inputs
// (ConfigUtils.getTargetMolImporters).
package beldetia.util;

import java.util.ArrayList;
import java.util.List;

public class CLQ {
    private final String[] args;
    private final boolean[] taken;

    /** The command-line arguments; the second argument is not used. */
    public CLQ(String[] args, String[] x) {
        this.args = args.clone();
        this.taken = new boolean[args.length];
    }

    /**
     * Finds an option by its short or long name ("--name=value" also works for the long name).
     * n is the number of arguments it takes including the option itself: 1 for a switch, 2 for an option with a
     * value. Returns null if the option is not given; the other parameters are not used.
     */
    public Parameter lookup(String shortName, String longName, String defaultValue, int n, boolean b1, boolean b2) {
        for (int i = 0; i < args.length; i++) {
            String arg = args[i];
            if (longName != null && n >= 2 && arg.startsWith(longName + "=")) {
                taken[i] = true;
                return new Parameter(arg.substring(longName.length() + 1));
            }
            if (!arg.equals(shortName) && !arg.equals(longName)) {
                continue;
            }
            if (i + n > args.length) {
                throw new IllegalArgumentException("Missing value for option " + arg);
            }
            StringBuilder value = new StringBuilder();
            for (int k = i; k < i + n; k++) {
                taken[k] = true;
                if (k > i) {
                    value.append(k > i + 1 ? " " : "").append(args[k]);
                }
            }
            return new Parameter(n >= 2 ? value.toString() : defaultValue);
        }
        return null;
    }

    /** The arguments that no lookup has taken, in order. */
    String[] getRemainingArguments() {
        List<String> rest = new ArrayList<String>();
        for (int i = 0; i < args.length; i++) {
            if (!taken[i]) {
                rest.add(args[i]);
            }
        }
        return rest.toArray(new String[0]);
    }

    /** A command-line option found by lookup. */
    public static class Parameter {
        private final String value;

        Parameter(String value) {
            this.value = value;
        }

        /** The option's value. */
        public String getString() {
            return value;
        }
    }
}
