// Stands in for the maker's toolkit class beldetia.formats.MolExporter, written from its callers.
// SMILES through the CDK's SmilesGenerator; SMARTS through SmartsWriter; MDL connection tables through MdlCtab.
package beldetia.formats;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IAtomContainerSet;
import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.interfaces.IReaction;
import org.openscience.cdk.smiles.SmiFlavor;
import org.openscience.cdk.smiles.SmilesGenerator;

import beldetia.struc.CDKBridge;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

/**
 * Writes molecules and reactions as "smiles", "cxsmiles" (SMILES with CXSMILES extensions), "smarts", "cxsmarts"
 * (the same SMARTS), "mol", "sdf", "rxn" or "rdf" (string properties as SDF data fields or RDF $DTYPE/$DATUM
 * fields). SMILES keep the stereo (and CXSMILES the stereo groups). The option "u" (as in "cxsmiles:u") gives unique
 * (canonical) SMILES; other options are ignored. Any other format is an IOException.
 */
public class MolExporter {
    private static final String[] FORMATS = {"smiles", "cxsmiles", "smarts", "cxsmarts", "mol", "sdf", "rxn", "rdf"};

    private final Writer out;
    private final String format;
    private final String options;
    private boolean first = true;

    public MolExporter(OutputStream os, String format) throws IOException {
        String[] f = parseFormat(format);
        this.format = f[0];
        this.options = f[1];
        this.out = new BufferedWriter(new OutputStreamWriter(os, StandardCharsets.UTF_8));
    }

    public void write(Molecule m) throws IOException {
        out.write(export(m, format, options, first));
        first = false;
        out.flush();
    }

    /** Flushes and closes the output stream. */
    public void close() throws IOException {
        out.close();
    }

    /** The molecule as text in the format; a SMILES or SMARTS without a line end. */
    public static String exportToFormat(Molecule m, String format) throws IOException {
        String[] f = parseFormat(format);
        String text = export(m, f[0], f[1], true);
        return isLineFormat(f[0]) ? text.substring(0, text.length() - 1) : text;
    }

    private static String[] parseFormat(String format) throws IOException {
        if (format == null) {
            throw new IOException("No format given");
        }
        int colon = format.indexOf(':');
        String name = (colon < 0 ? format : format.substring(0, colon)).trim().toLowerCase(Locale.ROOT);
        for (String known : FORMATS) {
            if (known.equals(name)) {
                return new String[] {name, colon < 0 ? "" : format.substring(colon + 1)};
            }
        }
        throw new IOException("Unknown or unsupported format: " + format);
    }

    private static boolean isLineFormat(String format) {
        return format.endsWith("smiles") || format.endsWith("smarts");
    }

    private static String export(Molecule m, String format, String options, boolean first) throws IOException {
        RxnMolecule rxn = RxnMolecule.getReaction(m);
        StringBuilder sb = new StringBuilder();
        switch (format) {
            case "smiles", "cxsmiles" -> sb.append(smiles(m, format.equals("cxsmiles"), options.contains("u")))
                    .append('\n');
            case "smarts", "cxsmarts" -> sb.append(SmartsWriter.write(m)).append('\n');
            case "mol", "sdf" -> {
                if (rxn != null) {
                    throw new IOException("A reaction cannot be written as " + format + "; use rxn or rdf");
                }
                MdlCtab.write(m, sb);
                if (format.equals("sdf")) {
                    for (String key : m.properties().getKeys()) {
                        if (m.getPropertyObject(key) instanceof String value) {
                            sb.append("> <").append(key).append(">\n").append(value).append("\n\n");
                        }
                    }
                    sb.append("$$$$\n");
                }
            }
            case "rxn" -> {
                if (rxn == null) {
                    throw new IOException("Not a reaction: cannot be written as rxn");
                }
                writeRxn(rxn, sb);
            }
            default -> {
                if (first) {
                    String date = new SimpleDateFormat("MM/dd/yy HH:mm", Locale.ROOT).format(new Date());
                    sb.append("$RDFILE 1\n$DATM    ").append(date).append('\n');
                }
                if (rxn != null) {
                    sb.append("$RFMT\n");
                    writeRxn(rxn, sb);
                } else {
                    sb.append("$MFMT\n");
                    MdlCtab.write(m, sb);
                }
                for (String key : m.properties().getKeys()) {
                    if (m.getPropertyObject(key) instanceof String value) {
                        sb.append("$DTYPE ").append(key).append("\n$DATUM ").append(value).append('\n');
                    }
                }
            }
        }
        return sb.toString();
    }

    // components in the order reactants, products, agents, as the RXN counts line "rrrpppaaa" gives them
    private static void writeRxn(RxnMolecule rxn, StringBuilder sb) {
        String date = new SimpleDateFormat("MMddyyyyHHmm", Locale.ROOT).format(new Date());
        sb.append("$RXN\n\n").append(String.format(Locale.ROOT, "      %-9s%s\n\n", "Beldetia", date));
        sb.append(String.format(Locale.ROOT, "%3d%3d", rxn.getReactantCount(), rxn.getProductCount()));
        if (rxn.getAgentCount() > 0) {
            sb.append(String.format(Locale.ROOT, "%3d", rxn.getAgentCount()));
        }
        sb.append('\n');
        for (Molecule[] components : new Molecule[][] {rxn.getReactants(), rxn.getProducts(), rxn.getAgents()}) {
            for (Molecule component : components) {
                sb.append("$MOL\n");
                MdlCtab.write(component, sb);
            }
        }
    }

    private static String smiles(Molecule m, boolean cx, boolean unique) throws IOException {
        for (int i = 0; i < m.getBondCount(); i++) {
            if (m.getBond(i).isQuery()) {
                throw new IOException("A query bond cannot be written as SMILES");
            }
        }
        int flavor = SmiFlavor.AtomAtomMap | SmiFlavor.UseAromaticSymbols | SmiFlavor.Stereo;
        if (cx) {
            flavor |= SmiFlavor.CxSmiles;
        }
        flavor |= unique ? SmiFlavor.AtomicMassStrict : SmiFlavor.AtomicMass;
        SmilesGenerator generator = new SmilesGenerator(flavor);
        RxnMolecule rxn = RxnMolecule.getReaction(m);
        try {
            if (rxn != null) {
                IReaction reaction = CDKBridge.toCDK(rxn);
                return generator.create(unique ? canonical(reaction, flavor) : reaction);
            }
            IAtomContainer ac = CDKBridge.toCDK(m);
            return generator.create(unique ? canonical(ac, flavor) : ac);
        } catch (CDKException | RuntimeException e) {
            throw new IOException("Cannot write SMILES: " + e.getMessage(), e);
        }
    }

    /**
     * The container with its atoms in the order of the CDK's unique SMILES (made without stereo: with stereo the
     * CDK would need its InChI module) and its bonds sorted and directed by their atoms' new indices, converted to a
     * molecule and back so that the stereo is read against that order. SMILES with stereo written from it are then
     * unique too, except where the stereo tells symmetric atoms apart (cis and trans 1,4-dimethylcyclohexane, for
     * example, each have two forms, one for each way the symmetry tie is broken).
     */
    private static IAtomContainer canonical(IAtomContainer ac, int flavor) throws CDKException {
        int[] order = new int[ac.getAtomCount()];
        SmilesGenerator.create(ac, (flavor & ~SmiFlavor.Stereo & ~SmiFlavor.CxSmiles) | SmiFlavor.Unique, order);
        IAtom[] atoms = new IAtom[order.length];
        for (int i = 0; i < order.length; i++) {
            atoms[order[i]] = ac.getAtom(i);
        }
        IBond[] bonds = new IBond[ac.getBondCount()];
        for (int i = 0; i < bonds.length; i++) {
            bonds[i] = ac.getBond(i);
        }
        Arrays.sort(bonds, Comparator.comparingInt((IBond b) -> Math.min(order[ac.indexOf(b.getBegin())],
                order[ac.indexOf(b.getEnd())])).thenComparingInt(b -> Math.max(order[ac.indexOf(b.getBegin())],
                order[ac.indexOf(b.getEnd())])));
        ac.setAtoms(atoms);
        ac.setBonds(bonds);
        Molecule m = CDKBridge.fromCDK(ac);
        for (int i = 0; i < m.getBondCount(); i++) {
            MolBond b = m.getBond(i);
            if (m.indexOf(b.getAtom1()) > m.indexOf(b.getAtom2())) {
                b.swap(); // the CDK reads / and \ against the bond's direction
            }
        }
        return CDKBridge.toCDK(m);
    }

    // each component made canonical, the components of each side sorted by their SMILES
    private static IReaction canonical(IReaction reaction, int flavor) throws CDKException {
        IReaction result = reaction.getBuilder().newReaction();
        SmilesGenerator generator = new SmilesGenerator(flavor & ~SmiFlavor.CxSmiles);
        IAtomContainerSet[] sides = {reaction.getReactants(), reaction.getAgents(), reaction.getProducts()};
        IAtomContainerSet[] results = {result.getReactants(), result.getAgents(), result.getProducts()};
        for (int k = 0; k < 3; k++) {
            Map<IAtomContainer, String> smiles = new IdentityHashMap<IAtomContainer, String>();
            List<IAtomContainer> parts = new ArrayList<IAtomContainer>();
            for (IAtomContainer ac : sides[k].atomContainers()) {
                IAtomContainer part = canonical(ac, flavor);
                smiles.put(part, generator.create(part));
                parts.add(part);
            }
            parts.sort(Comparator.comparing(smiles::get));
            for (IAtomContainer part : parts) {
                results[k].addAtomContainer(part);
            }
        }
        return result;
    }
}
