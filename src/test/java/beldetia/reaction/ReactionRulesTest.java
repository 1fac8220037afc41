/*
 * Tests the rule expressions a Reaction carries (reactivity, exclude, selectivity with tolerance,
 * and reactant matching) by acylating amines with an acid chloride template. The local react
 * helper always uses acetyl chloride as the first reactant and returns each result's canonical
 * product SMILES, tagging minor products, so each test compares ordered lists. ReactorOptions
 * switch on minor products or ignore kinds of rule. A rule that cannot be parsed must surface as a
 * ReactionException.
 */
package beldetia.reaction;

import static beldetia.reaction.Reactions.canon;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;
import beldetia.util.ConfigUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.nfunk.jep.ParseException;

/** Reactivity, exclude, selectivity, tolerance and reactant matching rules, run as Reactor runs them. */
class ReactionRulesTest {
    /**
     * [N:4] matches any nitrogen, so without a rule even a tertiary amine would react. The rules
     * in these tests narrow that.
     */
    private static final String ACYLATION = "[C:1](=[O:2])[Cl:3].[N:4]>>[C:1](=[O:2])[N:4]";

    private static Reaction acylation(String reactivity) throws Exception {
        Reaction reaction = Reactions.reaction(ACYLATION);
        reaction.setReactivityRule(reactivity);
        return reaction;
    }

    private static Reaction reaction(Molecule rxmol) throws Exception {
        Reaction reaction = new Reaction();
        reaction.setReaction(rxmol);
        return reaction;
    }

    /** Canonical SMILES of each result's product, " minor" appended to a minor product. */
    private static List<String> react(Reaction reaction, ReactorOptions options, String amine) throws Exception {
        List<String> out = new ArrayList<>();
        for (Molecule[] r : Reactions.react(reaction, options, false, "CC(=O)Cl", amine)) {
            // Reactor.MINOR_PRODUCT_TAG is read as a product property. When it is absent, nothing
            // is appended.
            out.add(canon(r[0]) + (r[0].getProperty(Reactor.MINOR_PRODUCT_TAG) != null ? " minor" : ""));
        }
        return out;
    }

    @Test
    void reactivityRuleStopsTertiaryAmine() throws Exception {
        // The rule requires hCount(ratom(4)) above zero for the nitrogen mapped 4. The
        // dimethylamine N has one H and reacts, and the trimethylamine N has none and gives no
        // result.
        Reaction reaction = acylation("hCount(ratom(4)) > 0");
        assertEquals(List.of(canon("CC(=O)N(C)C")), react(reaction, new ReactorOptions(), "CNC"));
        assertEquals(List.of(), react(reaction, new ReactorOptions(), "CN(C)C"));
    }

    @Test
    void excludeRuleFromRdf() throws Exception {
        // The RDF resource carries the acylation with an exclude rule, and its results must match
        // the reactivity test: dimethylamine reacts and trimethylamine does not.
        Reaction reaction = reaction(new MolImporter(getClass().getResourceAsStream("acylation-exclude.rdf")).read());
        assertEquals(List.of(canon("CC(=O)N(C)C")), react(reaction, new ReactorOptions(), "CNC"));
        assertEquals(List.of(), react(reaction, new ReactorOptions(), "CN(C)C"));
    }

    @Test
    void selectivityKeepsPrimaryAmineProduct() throws Exception {
        Reaction reaction = acylation(null);
        // N-methylethylenediamine has a primary NH2 with two H and a secondary NH with one.
        // Scoring by hCount keeps the primary-site amide as the only product.
        reaction.setSelectivityRule("hCount(ratom(4))", (double[]) null);
        String major = canon("CNCCNC(C)=O");
        String minor = canon("CN(CCN)C(C)=O");
        assertEquals(List.of(major), react(reaction, new ReactorOptions(), "CNCCN"));

        ReactorOptions options = new ReactorOptions();
        options.setGenerateMinorProducts(true);
        // With minor products on, the secondary-site amide follows the major one and carries the
        // minor tag.
        assertEquals(List.of(major, minor + " minor"), react(reaction, options, "CNCCN"));

        options = new ReactorOptions();
        options.setIgnoreRules(Reactor.IGNORE_SELECTIVITY);
        // Ignoring selectivity gives both products untagged, and sorting removes any dependence on
        // the order they come in.
        assertEquals(Stream.of(major, minor).sorted().toList(),
                react(reaction, options, "CNCCN").stream().sorted().toList());
    }

    @Test
    void toleranceKeepsBothProducts() throws Exception {
        Reaction reaction = acylation(null);
        // With tolerance {1.5} both products come back untagged, primary site first, where without
        // a tolerance only the primary-site product is returned.
        reaction.setSelectivityRule("hCount(ratom(4))", new double[] {1.5});
        assertEquals(List.of(canon("CNCCNC(C)=O"), canon("CN(CCN)C(C)=O")),
                react(reaction, new ReactorOptions(), "CNCCN"));
    }

    @Test
    void reactantMatchingRuleFromProperty() throws Exception {
        Molecule rxmol = ConfigUtils.getQueryMolecule(ACYLATION, "string", null);
        // The rule comes from the REACTANT MATCHING property of the reaction molecule. Counting
        // hydrogens, dimethylamine has 10 atoms and trimethylamine 13, so only dimethylamine
        // passes the < 12 limit.
        rxmol.setProperty("REACTANT MATCHING", "atomCount(reactant(2)) < 12");
        Reaction reaction = reaction(rxmol);
        assertEquals(List.of(canon("CC(=O)N(C)C")), react(reaction, new ReactorOptions(), "CNC"));
        assertEquals(List.of(), react(reaction, new ReactorOptions(), "CN(C)C"));
    }

    @Test
    void brokenRuleThrowsUnlessIgnored() throws Exception {
        // The expression ends at the operator and cannot be parsed, and the parser's
        // ParseException must arrive as the cause of the ReactionException.
        Reaction reaction = acylation("hCount(ratom(4)) >");
        ReactionException e = assertThrows(ReactionException.class,
                () -> react(reaction, new ReactorOptions(), "CNC"));
        assertInstanceOf(ParseException.class, e.getCause());

        ReactorOptions options = new ReactorOptions();
        // Ignoring reactivity rules skips the broken rule, so dimethylamine reacts as it would
        // with no rule.
        options.setIgnoreRules(Reactor.IGNORE_REACTIVITY);
        assertEquals(List.of(canon("CC(=O)N(C)C")), react(reaction, options, "CNC"));
    }
}
