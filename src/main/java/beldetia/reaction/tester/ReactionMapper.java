/*
 * Maps atoms of reactions and, for reactions that already carry some mapping, can remove unmapped
 * reactant and product components or move them to the agent set. The setters store configuration
 * that map reuses on every call. map first standardizes the reaction if a standardizer is set. A
 * reaction with no mapping then goes to completeMapper; any other reaction has its unmapped
 * components transformed and is mapped again only for a nonzero style. main parses the options,
 * builds one ReactionMapper, maps every molecule from every input, writes each to one exporter and
 * reports failures per molecule without stopping.
 */
package beldetia.reaction.tester;

import beldetia.calculations.clean.Cleaner;
import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.reaction.ReactionException;
import beldetia.reaction.ReactionUtil;
import beldetia.sss.search.MoleculePropertiesUtil;
import beldetia.standardizer.Standardizer;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;
import beldetia.util.CLQ;
import beldetia.util.ConfigUtils;

import com.beldetia.mapper.AutoMapper;
import com.beldetia.mapper.Mapper;
import com.beldetia.version.VersionInfo;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;

/**
 * Helper class to map reaction using automapper. To work on unmapped
 * components default mapper is used if input reaction is completely unmapped.
 * 
 */
public class ReactionMapper {

    /** Unmapped components are left intact */
    public static final int UNMAPPED_LEAVE = 0;
    /** Unmapped components are removed */
    public static final int UNMAPPED_REMOVE = 1;
    /** Unmapped components are moved to agent set */
    public static final int UNMAPPED_AGENT = 2;

    private static final String lineSep = System.getProperty("line.separator");

    /**
     * Printed when there are no arguments or when -h/--help is given.
     */
    private static final String helptext =
        "Reactor " + VersionInfo.getVersion() +
        ", (C) 1999-2021 Examplesoft Ltd." + lineSep +
        "Reaction mapper." + lineSep +
        "Usage:"+lineSep+
        "  automap [options] [input file(s)/string(s)]"+lineSep+lineSep+
        "Options: "+lineSep+
        "  -h, --help                           this help message"+lineSep+
        "  -a, --mapping-style <style>          reaction mapping style:"+lineSep+
        "                                       changing for Examplesoft style"+lineSep+
        "                                          (map all changing atoms)"+lineSep+
        "                                       matching for Daylight style"+lineSep+
        "                                          (map all matching atoms)"+lineSep+
        "                                       partial for partial mapping"+lineSep+
        "                                          (map at least stereo and query atoms)"+lineSep+
        "                                       (default: changing)"+lineSep+
        "  -u, --unmapped <leave|remove|agent>  transform unmapped components"+lineSep+
        "                                       (only if input reaction mol is mapped):"+lineSep+
        "                                       leave: leave and map"+lineSep+
        "                                              (see --mapping-style)"+lineSep+
        "                                       remove: remove of unmapped components"+lineSep+
        "                                       agent: set unmapped components as agents"+lineSep+
        "                                       (default: leave)"+lineSep+
        "  -S, --standardize < file/string>      standardize input reactions"+lineSep+
        "                                       reaction according to configuration"+lineSep+
        "  -f, --format <format>                output file format (default: smiles)"+lineSep+
        "  -o, --output <filepath>              output file (default: standard output)"+lineSep+
        lineSep+
        "Examples:"+lineSep+
        "  automap -a partial reactions.smiles"+lineSep+
        "  automap -a matching -u agent -f rdf reactions.rdf"+lineSep;

    // mapping style: 0 = changing, 1 = matching, 2 = partial (complete)
    private int automap = 0;
    /**
     * Holds one of the UNMAPPED_ constants; only UNMAPPED_REMOVE and UNMAPPED_AGENT change a
     * reaction.
     */
    private int unmappedTransformType = UNMAPPED_LEAVE;
    /**
     * Null means map skips standardization.
     */
    private Standardizer standardizer = null;
    /**
     * Built only by setMappingStyle for a nonzero style, and map uses it only when automap is
     * nonzero, so it is never touched while null.
     */
    private AutoMapper autoMapper = null;
    /**
     * Used for reactions with no mapping at all, whatever style is set.
     */
    private final AutoMapper completeMapper = new AutoMapper();

    public void setMappingStyle(int style) {
        this.automap = style;
        // Style 0 builds no mapper, so partly mapped reactions keep their input mapping; a value
        // other than 0, 1 or 2 builds an AutoMapper left at its own default style.
        if (style!=0) {
            autoMapper = new AutoMapper();
            if (style==1) {
                autoMapper.setMappingStyle(Mapper.MappingStyle.MATCHING);
            }
            else if (style==2) {
                autoMapper.setMappingStyle(Mapper.MappingStyle.COMPLETE);
            }
        }
    }

    /**
     * Not range-checked: transformUnmappedStructures treats every value other than UNMAPPED_LEAVE
     * as a removal, so for example 5 behaves like UNMAPPED_REMOVE.
     */
    public void setUnmappedTransformType(int type) {
        this.unmappedTransformType = type;
    }

    public void setStandardizer(Standardizer standardizer) {
        this.standardizer = standardizer;
    }

    /**
     * Maps reaction and transform unmapped components if flag is set.
     * NOTE: Reaction will be standardized before mapping
     * @see #setStandardizer(Standardizer) 
     * @param rxn Reaction to be mapped
     * @throws ReactionException if error occurs during mapping
     */
    public void map(RxnMolecule rxn) throws ReactionException {
        // Runs before the unmapped check, so that check sees the standardized reaction.
        if (standardizer != null) {
            standardizer.standardize(rxn);
        }

        // A reaction with no mapping is mapped whole, and the unmapped option is ignored for it.
        if (ReactionUtil.isUnmapped(rxn)) {
            completeMapper.map(rxn);
        } else {
            // Only reactants and products are scanned; agents are never inspected, so components
            // moved to agents stay there.
            transformUnmappedStructures(rxn, RxnMolecule.REACTANTS);
            transformUnmappedStructures(rxn, RxnMolecule.PRODUCTS);
            // With style 0 the reaction keeps the mapping it came with, minus any transformed
            // components.
            if (automap != 0) {
                autoMapper.map(rxn);
            }
        }
    }

    private void transformUnmappedStructures(RxnMolecule rxn, int type) {
        if (unmappedTransformType == UNMAPPED_LEAVE) {
            return;
        }

        // Walks indices downward so that removing component i does not shift the ones still to
        // visit; with three components, removing index 2 leaves indices 0 and 1 in place.
        for (int i = rxn.getComponentCount(type) - 1; i >= 0; i--) {
            Molecule structure = rxn.getComponent(type, i);
            if (ReactionUtil.isUnmapped(structure)) {
                rxn.removeComponent(type, i);
                // Removal happens for both REMOVE and AGENT; AGENT then re-adds the same molecule
                // to the agent set.
                if (unmappedTransformType == UNMAPPED_AGENT) {
                    rxn.addComponent(structure, RxnMolecule.AGENTS);
                }
            }
        }
    }

    /**
     * For program use only
     */
    public static void main(String[] args) throws Exception {
        CLQ clq = new CLQ(args, null);
        // Returns after the help text without opening any input or output.
        if ((args.length == 0) ||
            clq.lookup("-h", "--help", "", 1, false, false) != null ) {
            System.out.println(helptext);
            return;
        }

        String sMappingStyle = null;
        CLQ.Parameter pMappingStyle = clq.lookup("-a", "--mapping-style",
                                                "", 2, false, false);
        if (pMappingStyle != null)
            sMappingStyle = pMappingStyle.getString();
        // Turns the option word into the style code setMappingStyle expects, ignoring case; an
        // unknown word prints a message and returns before any I/O.
        int automap = 0;
        if (sMappingStyle != null) {
            if (sMappingStyle.equalsIgnoreCase("changing")) {
                automap = 0;
            } else if (sMappingStyle.equalsIgnoreCase("matching")) {
                automap = 1;
            } else if (sMappingStyle.equalsIgnoreCase("partial")) {
                automap = 2;
            } else {
                System.out.println("Invalid mapping style: " + sMappingStyle +
                        " - should be 'changing', 'matching' or 'partial'."); return;
            }
        }

        String sUnmapped = null;
        CLQ.Parameter pUnmapped = clq.lookup("-u", "--unmapped",
                                             "", 2, false, false);
        if (pUnmapped != null)
            sUnmapped = pUnmapped.getString();
        // Same scheme as the style: absent means leave, and an unknown word ends the run.
        int transform = UNMAPPED_LEAVE;
        if (sUnmapped != null) {
            if (sUnmapped.equalsIgnoreCase("leave")) {
                transform = UNMAPPED_LEAVE;
            } else if (sUnmapped.equalsIgnoreCase("remove")) {
                transform = UNMAPPED_REMOVE;
            } else if (sUnmapped.equalsIgnoreCase("agent")) {
                transform = UNMAPPED_AGENT;
            } else {
                System.out.println("Invalid unmapped transform value: " +
                        sUnmapped + " - should be 'leave', 'remove' or 'agent'.");
                return;
            }
        }

        CLQ.Parameter pStandardize = clq.lookup("-S", "--standardize", "", 2, false, false);
        String stconfig = pStandardize == null ? null : pStandardize.getString();
        Standardizer standardizer = null;
        // The -S value is tried as a file path first; if no file exists at that path, the string
        // itself is passed as the configuration.
        if (stconfig != null) {
            File file = new File(stconfig);
            if (file.exists()) {
                standardizer = new Standardizer(file);
            } else {
                standardizer = new Standardizer(stconfig);
            }
        }

        CLQ.Parameter pFormat = clq.lookup("-f", "--format", "", 2, false, false);
        String format = pFormat == null ? "smiles" : pFormat.getString();

        // True for formats that isDaylightFormat rejects; only then is a final clean added to the
        // standardizer and are molecules that gained agents cleaned below.
        final boolean cleanNeeded = !MoleculePropertiesUtil.isDaylightFormat(format);
        if (cleanNeeded && standardizer != null) {
            setFinalClean(standardizer);
        }


        ReactionMapper mapper = new ReactionMapper();
        mapper.setMappingStyle(automap);
        mapper.setUnmappedTransformType(transform);
        mapper.setStandardizer(standardizer);

        CLQ.Parameter pOutput = clq.lookup("-o", "--output", "", 2, false, false);
        // Output is buffered and goes to standard output unless -o names a file.
        PrintStream out = (pOutput == null) ? new PrintStream(new BufferedOutputStream(System.out)) :
                new PrintStream(new BufferedOutputStream(new FileOutputStream(pOutput.getString())));
        // One importer per input taken from the command line.
        MolImporter[] in = ConfigUtils.getTargetMolImporters(clq);
        MolExporter exporter = null;
        try {
            exporter = new MolExporter(out, format);
            Molecule mol = null;
            for (int i = 0; i < in.length; i++) {
                // k numbers molecules from 1 within each input, so the third molecule of the first
                // input is reported as file 1 molecule 3.
                int k = 0;
                final MolImporter importer = in[i];
                while ((mol = importer.read()) != null) {
                    ++k;
                    try {
                        // A non-reaction molecule becomes an exception so it is reported and
                        // skipped like any other failure.
                        RxnMolecule rxn = RxnMolecule.getReaction(mol);
                        if (rxn == null) {
                            throw new ReactionException("Not a reaction molecule.");
                        }
                        // Recorded before mapping so that a rise afterwards shows the AGENT option
                        // moved components.
                        final int agentCount = rxn.getAgentCount();
                        mapper.map(rxn);
                        if (cleanNeeded && (agentCount < rxn.getAgentCount())) {
                            Cleaner.clean(mol, 2, null);
                        }
                        // The original molecule is written, so the changes made through rxn reach
                        // the output.
                        exporter.write(mol);
                    } catch (Exception e) {
                        System.err.println("Error at file " + (i + 1) + " molecule " + k + ": " + e);
                        e.printStackTrace();
                    }
                }
                // Closed as soon as its input is exhausted; the finally block closes each importer
                // again.
                importer.close();
            }
        } finally {
            for (MolImporter importer : in) { // also the ones a failed read left open
                importer.close();
            }
            // Null when the exporter could not be created, in which case there is nothing to
            // close.
            if (exporter != null) {
                exporter.close();
            }
            if (out != System.out) {
                out.close();
            }
        }
    }

    private static void setFinalClean(Standardizer standardizer) {
        standardizer.setFinalClean();
    }
}
