// Stands in for the maker's toolkit class beldetia.util.ConfigUtils, written from its callers.
package beldetia.util;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

public class ConfigUtils {

    /**
     * The query structure given by s: the first structure of the file s if that file exists, otherwise s read as
     * SMARTS (a reaction SMARTS gives an RxnMolecule; anything after white space is left out). The type and the
     * third argument are not used.
     */
    public static Molecule getQueryMolecule(String s, String type, String x) throws IOException {
        File file = new File(s);
        if (file.isFile()) {
            MolImporter importer = new MolImporter(new FileInputStream(file));
            try {
                Molecule mol = importer.read();
                if (mol == null) {
                    throw new IOException("No structure in " + s);
                }
                return mol;
            } finally {
                importer.close();
            }
        }
        String smarts = s.trim().split("\\s+", 2)[0];
        try {
            return SmartsReader.read(smarts);
        } catch (IllegalArgumentException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    /**
     * One importer for each argument that the command line's option lookups have not taken: the file if it
     * exists, otherwise the argument itself as input text; standard input if there is no such argument.
     */
    public static MolImporter[] getTargetMolImporters(CLQ clq) throws IOException {
        String[] inputs = clq.getRemainingArguments();
        if (inputs.length == 0) {
            return new MolImporter[] {new MolImporter(System.in)};
        }
        MolImporter[] importers = new MolImporter[inputs.length];
        for (int i = 0; i < inputs.length; i++) {
            File file = new File(inputs[i]);
            InputStream in = file.isFile() ? new FileInputStream(file)
                    : new ByteArrayInputStream(inputs[i].getBytes(StandardCharsets.UTF_8));
            importers[i] = new MolImporter(in);
        }
        return importers;
    }
}
