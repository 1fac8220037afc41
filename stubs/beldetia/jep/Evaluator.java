// Stands in for the maker's toolkit class beldetia.jep.Evaluator, written from its callers
// (Reaction compiles its reactant matching, reactivity and selectivity rules with it); built on JEP 2.4.
package beldetia.jep;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.ToIntFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.nfunk.jep.JEP;
import org.nfunk.jep.Node;
import org.nfunk.jep.ParseException;
import org.nfunk.jep.function.PostfixMathCommand;

/**
 * Compiles rule expressions. A rule is one or more JEP expressions separated by ";", using JEP's
 * arithmetic, comparison and logical operators and these functions:
 * <ul>
 * <li>{@code ratom(m)}, {@code patom(m)}: the reactant / product atom of atom map number m;</li>
 * <li>{@code reactant(i)}, {@code product(i)}: the i-th reactant / product, counted from 1;</li>
 * <li>{@code charge(atom)}, {@code hCount(atom)} (implicit and explicit H),
 *     {@code atomCount(molecule)} (all atoms, implicit H included).</li>
 * </ul>
 * The first four come from the context class: its non-public methods of these names that take one
 * int argument (see {@link beldetia.jep.context.ReactionContext}).
 */
public class Evaluator {
    private static final String[] CONTEXT_FUNCTIONS = {"ratom", "patom", "reactant", "product"};
    private static final Pattern FUNCTION_CALL = Pattern.compile("([A-Za-z_][A-Za-z_0-9]*)\\s*\\(");

    public Evaluator() {
    }

    /**
     * Parses a rule.
     *
     * @param expression   the rule: expressions separated by ";"
     * @param contextClass the class of the context the rule is evaluated on
     * @return the compiled rule
     * @throws ParseException on a syntax error, an unknown function or name, or a wrong argument count
     */
    public ChemJEP compile(String expression, Class<?> contextClass) throws ParseException {
        AtomicReference<Object> context = new AtomicReference<>();
        JEP jep = new JEP(); // undeclared names and implicit multiplication are errors
        for (String name : CONTEXT_FUNCTIONS) {
            Method method = findContextMethod(contextClass, name);
            if (method != null) {
                jep.addFunction(name, new ContextFunction(name, method, context));
            }
        }
        jep.addFunction("charge", new Measure<>("charge", MolAtom.class, MolAtom::getCharge));
        jep.addFunction("hCount", new Measure<>("hCount", MolAtom.class,
                a -> a.getImplicitHcount() + a.getExplicitHcount()));
        jep.addFunction("atomCount", new Measure<>("atomCount", Molecule.class, Evaluator::atomCount));

        List<String> parts = new ArrayList<>();
        List<Node> nodes = new ArrayList<>();
        for (String part : expression.split(";")) {
            if (part.trim().length() == 0) {
                continue;
            }
            try {
                nodes.add(jep.parse(part));
            } catch (ParseException e) {
                throw error(jep, part, e);
            }
            parts.add(part.trim());
        }
        if (nodes.isEmpty()) {
            throw new ParseException("Empty rule: \"" + expression + "\"");
        }
        return new ChemJEP(jep, parts.toArray(new String[0]), nodes.toArray(new Node[0]), context);
    }

    private static Method findContextMethod(Class<?> contextClass, String name) {
        try {
            Method method = contextClass.getDeclaredMethod(name, int.class);
            method.setAccessible(true);
            return method;
        } catch (NoSuchMethodException e) {
            return null;
        }
    }

    // JEP reports an unknown function as a missing operator; name it instead
    private static ParseException error(JEP jep, String part, ParseException e) {
        Matcher m = FUNCTION_CALL.matcher(part);
        while (m.find()) {
            if (jep.getFunctionTable().get(m.group(1)) == null) {
                return new ParseException("Unknown function \"" + m.group(1) + "\" in rule \""
                        + part.trim() + "\"");
            }
        }
        String message = e.getMessage().trim();
        int eol = message.indexOf('\n');
        ParseException pe = new ParseException("Error in rule \"" + part.trim() + "\": "
                + (eol < 0 ? message : message.substring(0, eol).trim()));
        pe.initCause(e);
        return pe;
    }

    // implicit H included, so that the count does not change when the performer makes H explicit
    private static int atomCount(Molecule mol) {
        int count = mol.getAtomCount();
        for (int i = mol.getAtomCount() - 1; i >= 0; i--) {
            count += mol.getAtom(i).getImplicitHcount();
        }
        return count;
    }

    private static int intArgument(String name, Object arg) throws ParseException {
        if (!(arg instanceof Number) || ((Number) arg).doubleValue() != ((Number) arg).intValue()) {
            throw new ParseException(name + "() needs an integer, got " + describe(arg));
        }
        return ((Number) arg).intValue();
    }

    private static String describe(Object value) {
        return (value instanceof Number) ? value.toString() : "a " + value.getClass().getSimpleName();
    }

    /** A function of the context: calls the context method with the integer argument. */
    private static final class ContextFunction extends PostfixMathCommand {
        private final String name;
        private final Method method;
        private final AtomicReference<Object> context;

        ContextFunction(String name, Method method, AtomicReference<Object> context) {
            this.name = name;
            this.method = method;
            this.context = context;
            numberOfParameters = 1;
        }

        @Override
        public void run(@SuppressWarnings("rawtypes") Stack stack) throws ParseException {
            int i = intArgument(name, stack.pop());
            Object result;
            try {
                result = method.invoke(context.get(), i);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            } catch (InvocationTargetException e) {
                throw new IllegalStateException(e.getCause());
            }
            if (result == null) {
                throw new ParseException(name + "(" + i + "): no such "
                        + (method.getReturnType() == MolAtom.class ? "atom map number" : "molecule")
                        + " in this reaction step");
            }
            push(stack, result);
        }
    }

    /** An integer measure of an atom or a molecule. */
    private static final class Measure<T> extends PostfixMathCommand {
        private final String name;
        private final Class<T> type;
        private final ToIntFunction<T> measure;

        Measure(String name, Class<T> type, ToIntFunction<T> measure) {
            this.name = name;
            this.type = type;
            this.measure = measure;
            numberOfParameters = 1;
        }

        @Override
        public void run(@SuppressWarnings("rawtypes") Stack stack) throws ParseException {
            Object arg = stack.pop();
            if (!type.isInstance(arg)) {
                throw new ParseException(name + "() needs " + (type == MolAtom.class ? "an atom" : "a molecule")
                        + ", got " + describe(arg));
            }
            push(stack, Double.valueOf(measure.applyAsInt(type.cast(arg))));
        }
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private static void push(Stack stack, Object value) {
        stack.push(value);
    }
}
