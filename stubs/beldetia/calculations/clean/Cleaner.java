// Stands in for the maker's toolkit class beldetia.calculations.clean.Cleaner, written from its callers:
// 2D coordinates from the CDK structure diagram generator.
package beldetia.calculations.clean;

import beldetia.struc.CDKBridge;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.geometry.GeometryUtil;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.layout.StructureDiagramGenerator;

public class Cleaner {

    /** Space left between reaction components: two bond lengths of the generator (1.5 each). */
    private static final double GAP = 3.0;

    /**
     * Computes 2D coordinates. The components of a reaction are laid out one by one and placed
     * side by side: reactants, agents, products from left to right.
     * @param m the molecule or reaction, changed in place
     * @param dim the dimension; only 2 is supported
     * @param opts clean options; none are supported (callers pass null)
     * @throws IllegalArgumentException if dim is not 2 or the layout fails
     */
    public static void clean(Molecule m, int dim, String opts) {
        if (dim != 2) {
            throw new IllegalArgumentException("Only 2D clean is supported, not " + dim + "D.");
        }
        StructureDiagramGenerator sdg = new StructureDiagramGenerator();
        if (m instanceof RxnMolecule) {
            RxnMolecule rxn = (RxnMolecule) m;
            double x = 0;
            for (int type : new int[] {RxnMolecule.REACTANTS, RxnMolecule.AGENTS, RxnMolecule.PRODUCTS}) {
                for (int i = 0; i < rxn.getComponentCount(type); i++) {
                    x = layout(sdg, rxn.getComponent(type, i), x);
                }
            }
            rxn.setDim(2);
        } else {
            layout(sdg, m, 0);
        }
    }

    /**
     * Lays out one molecule with its left edge at x, centred on y = 0.
     * @return the x where the next molecule starts
     */
    private static double layout(StructureDiagramGenerator sdg, Molecule m, double x) {
        if (m.getAtomCount() == 0) {
            m.setDim(2);
            return x;
        }
        IAtomContainer ac = CDKBridge.toCDK(m);
        try {
            sdg.generateCoordinates(ac);
        } catch (CDKException e) {
            throw new IllegalArgumentException("2D clean failed: " + e.getMessage(), e);
        }
        double[] box = GeometryUtil.getMinMax(ac);
        GeometryUtil.translate2D(ac, x - box[0], -(box[1] + box[3]) / 2);
        CDKBridge.copyCoordinates(ac, m);
        return x + (box[2] - box[0]) + GAP;
    }
}
