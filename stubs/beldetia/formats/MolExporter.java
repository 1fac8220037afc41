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
import java.util.Date;
import java.util.Locale;

import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.smiles.SmiFlavor;
import org.openscience.cdk.smiles.SmilesGenerator;

import beldetia.struc.CDKBridge;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

/**
 * Writes molecules and reactions as "smiles", "cxsmiles" (SMILES with CXSMILES extensions), "smarts", "cxsmarts"
 * (the same SMARTS), "mol", "sdf", "rxn" or "rdf" (string properties as SDF data fields or RDF $DTYPE/$DATUM
 * fields). The option "u" (as in "cxsmiles:u") gives unique (canonical) SMILES, without stereo, for which the CDK
 * would need its InChI module; other options are ignored. Any other format is an IOException.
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
        int flavor = SmiFlavor.AtomAtomMap | SmiFlavor.AtomicMass | SmiFlavor.UseAromaticSymbols;
        if (cx) {
            flavor |= SmiFlavor.CxSmiles;
        }
        if (unique) {
            // unique SMILES with stereo or isotopes would need the CDK's InChI module
            flavor = (flavor & ~SmiFlavor.Stereo & ~SmiFlavor.AtomicMass) | SmiFlavor.AtomicMassStrict | SmiFlavor.Unique;
        } else {
            flavor |= SmiFlavor.Stereo;
        }
        SmilesGenerator generator = new SmilesGenerator(flavor);
        RxnMolecule rxn = RxnMolecule.getReaction(m);
        try {
            return rxn != null ? generator.create(CDKBridge.toCDK(rxn)) : generator.create(CDKBridge.toCDK(m));
        } catch (CDKException | RuntimeException e) {
            throw new IOException("Cannot write SMILES: " + e.getMessage(), e);
        }
    }
}
