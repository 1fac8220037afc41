// Stands in for the maker's toolkit class beldetia.formats.MolImporter, written from its callers.
// SMILES through the CDK's SmilesParser; MDL connection tables through MdlCtab.
package beldetia.formats;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import org.openscience.cdk.exception.InvalidSmilesException;
import org.openscience.cdk.silent.SilentChemObjectBuilder;
import org.openscience.cdk.smiles.SmilesParser;

import beldetia.struc.CDKBridge;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

/**
 * Reads molecules and reactions one by one; the format is found from the content: SMILES or reaction SMILES (also
 * CXSMILES) lines, MDL molfile or SDF (data fields become properties), MDL RXN, or RDF (each record's $DTYPE/$DATUM
 * fields become properties of its reaction or molecule; a $DATUM value continues up to the next $DTYPE or record,
 * so it may hold several lines, for example reactions as SMILES lines or as $RXN blocks one after another).
 * The name of a molecule (after the SMILES, or on the molfile's first line) is not kept.
 */
public class MolImporter {
    private enum Format { LINES, MDL, RXN, RDF }

    private final BufferedReader reader;
    private final Deque<String> pushedBack = new ArrayDeque<String>();
    private Format format;
    private SmilesParser smilesParser;

    public MolImporter(InputStream is) {
        reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
    }

    /** The next molecule or reaction, null at the end of the input. */
    public Molecule read() throws IOException {
        if (format == null) {
            format = detect();
            if (format == null) {
                return null;
            }
        }
        switch (format) {
            case LINES:
                return readLine();
            case MDL:
                return readMolfileRecord();
            case RXN:
                return skipBlankLines() ? readRxn() : null;
            default:
                return readRdfRecord();
        }
    }

    public void close() {
        try {
            reader.close();
        } catch (IOException e) {
            // nothing left to read anyway
        }
    }

    // --- format detection ---

    private Format detect() throws IOException {
        List<String> head = new ArrayList<String>();
        String first = null;
        String line;
        while (head.size() < 4 && (line = nextLine()) != null) {
            head.add(line);
            if (first == null && !line.isBlank()) {
                first = line;
            }
        }
        if (first == null) {
            return null;
        }
        for (int i = head.size() - 1; i >= 0; i--) {
            pushedBack.push(head.get(i));
        }
        if (first.startsWith("$RDFILE") || first.startsWith("$DATM") || first.startsWith("$RFMT")
                || first.startsWith("$MFMT")) {
            return Format.RDF;
        }
        if (first.startsWith("$RXN")) {
            return Format.RXN;
        }
        return head.size() == 4 && isCountsLine(head.get(3)) ? Format.MDL : Format.LINES;
    }

    private static boolean isCountsLine(String line) {
        if (line.contains("V2000") || line.contains("V3000")) {
            return true;
        }
        return line.length() >= 6 && line.substring(0, 6).matches(" *\\d+ *\\d+");
    }

    // --- SMILES lines ---

    private Molecule readLine() throws IOException {
        if (!skipBlankLines()) {
            return null;
        }
        String line = nextLine().trim();
        if (smilesParser == null) {
            smilesParser = new SmilesParser(SilentChemObjectBuilder.getInstance());
        }
        try {
            if (line.split("\\s", 2)[0].indexOf('>') >= 0) {
                return CDKBridge.fromCDK(smilesParser.parseReactionSmiles(line));
            }
            return CDKBridge.fromCDK(smilesParser.parseSmiles(line));
        } catch (InvalidSmilesException | RuntimeException e) {
            throw new MolFormatException("Cannot read \"" + line + "\": " + e.getMessage(), e);
        }
    }

    // --- MDL molfile, SDF, RXN ---

    private Molecule readMolfileRecord() throws IOException {
        if (!skipBlankLinesKeepingThem()) {
            return null;
        }
        Molecule mol = MdlCtab.read(readBlock());
        String line;
        while ((line = nextLine()) != null && !line.startsWith("$$$$")) {
            if (line.startsWith(">")) {
                int open = line.indexOf('<');
                int close = line.indexOf('>', open + 1);
                if (open < 0 || close < 0) {
                    throw new MolFormatException("Bad SDF data header: " + line);
                }
                StringBuilder value = new StringBuilder();
                String v;
                while ((v = nextLine()) != null && !v.isEmpty()) {
                    value.append(value.length() > 0 ? "\n" : "").append(v);
                }
                mol.setProperty(line.substring(open + 1, close), value.toString());
            }
        }
        return mol;
    }

    // the lines of a molfile from its header to "M  END"
    private List<String> readBlock() throws IOException {
        List<String> block = new ArrayList<String>();
        String line;
        while ((line = nextLine()) != null) {
            block.add(line);
            if (line.startsWith("M  END")) {
                return block;
            }
        }
        throw new MolFormatException("Missing M  END");
    }

    private RxnMolecule readRxn() throws IOException {
        String line = nextLine();
        if (!line.startsWith("$RXN")) {
            throw new MolFormatException("$RXN expected: " + line);
        }
        if (line.contains("V3000")) {
            throw new MolFormatException("MDL V3000 reactions are not supported");
        }
        for (int i = 0; i < 3; i++) {
            nextLine(); // name, program and comment lines
        }
        String counts = nextLine();
        if (counts == null || !counts.matches(" *\\d+ *\\d+( *\\d+)?.*")) {
            throw new MolFormatException("Bad RXN counts line: " + counts);
        }
        int[] n = new int[3];
        for (int k = 0; k < 3 && 3 * k < counts.length(); k++) {
            String field = counts.substring(3 * k, Math.min(3 * k + 3, counts.length())).trim();
            n[k] = field.isEmpty() ? 0 : Integer.parseInt(field);
        }
        int[] types = {RxnMolecule.REACTANTS, RxnMolecule.PRODUCTS, RxnMolecule.AGENTS};
        RxnMolecule rxn = new RxnMolecule();
        int dim = 0;
        for (int k = 0; k < 3; k++) {
            for (int i = 0; i < n[k]; i++) {
                line = nextLine();
                if (line == null || !line.startsWith("$MOL")) {
                    throw new MolFormatException("$MOL expected: " + line);
                }
                Molecule component = MdlCtab.read(readBlock());
                dim = Math.max(dim, component.getDim());
                rxn.addComponent(component, types[k]);
            }
        }
        rxn.setDim(dim);
        return rxn;
    }

    // --- RDF ---

    private Molecule readRdfRecord() throws IOException {
        String line;
        do {
            if (!skipBlankLines()) {
                return null;
            }
            line = nextLine();
        } while (line.startsWith("$RDFILE") || line.startsWith("$DATM"));
        Molecule mol;
        if (line.startsWith("$RFMT")) {
            skipBlankLines();
            mol = readRxn();
        } else if (line.startsWith("$MFMT")) {
            mol = MdlCtab.read(readBlock());
        } else {
            throw new MolFormatException("$RFMT or $MFMT expected: " + line);
        }
        String key = null;
        while ((line = nextLine()) != null) {
            if (isRdfRecordLine(line)) {
                pushedBack.push(line);
                break;
            }
            if (line.startsWith("$DTYPE")) {
                key = line.substring(6).trim();
            } else if (line.startsWith("$DATUM")) {
                if (key == null) {
                    throw new MolFormatException("$DATUM without $DTYPE");
                }
                mol.setProperty(key, readDatum(line));
                key = null;
            }
        }
        return mol;
    }

    private String readDatum(String first) throws IOException {
        StringBuilder value = new StringBuilder(first.length() > 7 ? first.substring(7) : "");
        String line;
        while ((line = nextLine()) != null) {
            if (line.startsWith("$DTYPE") || isRdfRecordLine(line)) {
                pushedBack.push(line);
                break;
            }
            value.append('\n').append(line);
        }
        return value.toString().stripTrailing();
    }

    private static boolean isRdfRecordLine(String line) {
        return line.startsWith("$RFMT") || line.startsWith("$MFMT") || line.startsWith("$RDFILE")
                || line.startsWith("$DATM");
    }

    // --- lines ---

    private String nextLine() throws IOException {
        return pushedBack.isEmpty() ? reader.readLine() : pushedBack.pop();
    }

    // skips blank lines; false at the end of the input
    private boolean skipBlankLines() throws IOException {
        String line;
        while ((line = nextLine()) != null) {
            if (!line.isBlank()) {
                pushedBack.push(line);
                return true;
            }
        }
        return false;
    }

    // false at the end of the input or if only blank lines are left; otherwise leaves the lines unread, since
    // the first lines of a molfile may be blank
    private boolean skipBlankLinesKeepingThem() throws IOException {
        List<String> blank = new ArrayList<String>();
        String line;
        while ((line = nextLine()) != null) {
            blank.add(line);
            if (!line.isBlank()) {
                for (int i = blank.size() - 1; i >= 0; i--) {
                    pushedBack.push(blank.get(i));
                }
                return true;
            }
        }
        return false;
    }
}
