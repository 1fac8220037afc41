package beldetia.reaction;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;
import beldetia.util.ConfigUtils;

/** Test support: reads molecules and runs a reaction behind the licence check, as Reactor.react() hands it on. */
final class Reactions {
    private Reactions() {
    }

    static Molecule mol(String text) throws Exception {
        MolImporter importer = new MolImporter(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
        try {
            // Only the first molecule of the text is returned.
            return importer.read();
        } finally {
            importer.close();
        }
    }

    /** A reaction read from a string as Reactor.setReactionString reads it. */
    static Reaction reaction(String text) throws Exception {
        Reaction reaction = new Reaction();
        reaction.setReaction(ConfigUtils.getQueryMolecule(text, "string", null));
        return reaction;
    }

    /** Canonical SMILES of a molecule, for comparing structures whatever their atom order. */
    static String canon(Molecule m) throws Exception {
        return MolExporter.exportToFormat(m, "cxsmiles:u");
    }

    static String canon(String smiles) throws Exception {
        return canon(mol(smiles));
    }

    /**
     * Runs the reaction on the reactants with the options, wrapped as Reactor.react() wraps the performer
     * (ratio handler when a ratio is set, the fused enumerator for fused output), and returns every result.
     */
    static List<Molecule[]> react(Reaction reaction, ReactorOptions options, boolean fused, String... reactants)
            throws Exception {
        Molecule[] mols = new Molecule[reactants.length];
        for (int i = 0; i < mols.length; i++) {
            mols[i] = mol(reactants[i]);
        }
        return react(reaction, options, fused, mols);
    }

    static List<Molecule[]> react(Reaction reaction, ReactorOptions options, boolean fused, Molecule... mols)
            throws Exception {
        ReactionResultEnumerator rre = new ReactionPerformer(reaction, options);
        // The ratio handler wraps the performer first, so the fused enumerator, when used, is
        // outermost.
        if (options.getRatio() != null) {
            rre = new ReactantRatioHandlerEnumerator(rre);
        }
        if (fused) {
            rre = new FusedReactionEnumerator(rre);
        }
        // Options and reactants go to the outermost enumerator, after all wrapping.
        rre.setOptions(options);
        rre.setReactants(mols);
        List<Molecule[]> results = new ArrayList<Molecule[]>();
        // react() returning null ends the results.
        for (Molecule[] r = rre.react(); r != null; r = rre.react()) {
            results.add(r);
        }
        return results;
    }

    static List<Molecule[]> react(String reaction, String... reactants) throws Exception {
        return react(reaction(reaction), new ReactorOptions(), false, reactants);
    }

    /** The canonical SMILES of each result, products joined by " + ". */
    static List<String> canon(List<Molecule[]> results) throws Exception {
        List<String> out = new ArrayList<String>();
        for (Molecule[] r : results) {
            StringBuilder sb = new StringBuilder();
            for (Molecule m : r) {
                // The separator goes only between products, never before the first.
                sb.append(sb.length() == 0 ? "" : " + ").append(canon(m));
            }
            out.add(sb.toString());
        }
        return out;
    }
}
