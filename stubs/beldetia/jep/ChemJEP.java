// Stands in for the maker's toolkit class beldetia.jep.ChemJEP, written from its callers
// (ReactionPerformer evaluates reaction rules with it); a rule compiled by Evaluator, on JEP 2.4.
package beldetia.jep;

import beldetia.jep.context.ReactionContext;

import java.util.concurrent.atomic.AtomicReference;

import org.nfunk.jep.JEP;
import org.nfunk.jep.Node;
import org.nfunk.jep.ParseException;

/**
 * A compiled rule: one parsed JEP expression for each ";"-separated part of the rule.
 * Evaluation is synchronized, as the JEP instance and the bound context are shared.
 */
public class ChemJEP {
    private final JEP jep;
    private final String[] expressions;
    private final Node[] nodes;
    private final AtomicReference<Object> context;

    ChemJEP(JEP jep, String[] expressions, Node[] nodes, AtomicReference<Object> context) {
        this.jep = jep;
        this.expressions = expressions;
        this.nodes = nodes;
        this.context = context;
    }

    /**
     * @return true if every expression of the rule gives a non-zero number (NaN is false)
     * @throws ParseException if an expression cannot be evaluated on this context
     */
    public synchronized boolean evaluate_boolean(ReactionContext c) throws ParseException {
        for (double value : evaluate_doubles(c)) {
            if (value == 0 || Double.isNaN(value)) {
                return false;
            }
        }
        return true;
    }

    /**
     * @return the value of each expression of the rule, in order
     * @throws ParseException if an expression cannot be evaluated on this context
     */
    public synchronized double[] evaluate_doubles(ReactionContext c) throws ParseException {
        double[] values = new double[nodes.length];
        context.set(c);
        try {
            for (int i = 0; i < nodes.length; i++) {
                Object value = jep.evaluate(nodes[i]);
                if (value instanceof Number) {
                    values[i] = ((Number) value).doubleValue();
                } else if (value instanceof Boolean) {
                    values[i] = ((Boolean) value) ? 1 : 0;
                } else {
                    throw new ParseException("Rule \"" + expressions[i] + "\" gives "
                            + (value == null ? "nothing" : "a " + value.getClass().getSimpleName())
                            + ", not a number");
                }
            }
        } finally {
            context.set(null);
        }
        return values;
    }
}
