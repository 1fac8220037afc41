// Part of the stand-in for the maker's toolkit (not a toolkit class): converts the stand-in's molecules
// to and from CDK atom containers, so that the CDK does the chemistry and the file formats underneath.
package beldetia.struc;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import org.openscience.cdk.CDKConstants;
import org.openscience.cdk.aromaticity.Kekulization;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.interfaces.IChemObjectBuilder;
import org.openscience.cdk.interfaces.IPseudoAtom;
import org.openscience.cdk.interfaces.IReaction;
import org.openscience.cdk.silent.SilentChemObjectBuilder;

public final class CDKBridge {
    /** Integer bond property: the reacting-centre mark (bond flags bits 12-15). */
    public static final String REACTING_CENTER = "beldetia.rc";
    /** Integer bond property: a query bond type (0, 5, 6, 7); the CDK bond order is then UNSET. */
    public static final String QUERY_TYPE = "beldetia.qtype";

    private static final IChemObjectBuilder BUILDER = SilentChemObjectBuilder.getInstance();

    private CDKBridge() {
    }

    /** The molecule as a CDK atom container, with the same atom and bond order. */
    public static IAtomContainer toCDK(Molecule m) {
        IAtomContainer ac = BUILDER.newAtomContainer();
        boolean aromatic = false;
        for (int i = 0; i < m.getAtomCount(); i++) {
            MolAtom a = m.getAtom(i);
            IAtom atom;
            if (a.atno <= 0 || a.atno > 118) {
                atom = BUILDER.newInstance(IPseudoAtom.class, "*");
                atom.setImplicitHydrogenCount(a.implicitH);
                ac.addAtom(atom);
                atom = ac.getAtom(i);
            } else {
                atom = ac.newAtom(a.atno, a.implicitH);
            }
            atom.setFormalCharge(a.charge);
            if (a.massno != 0) {
                atom.setMassNumber(a.massno);
            }
            if (a.atomMap != 0) {
                atom.setProperty(CDKConstants.ATOM_ATOM_MAPPING, a.atomMap);
            }
            for (int r = 0; r < a.radical; r++) {
                ac.addSingleElectron(BUILDER.newInstance(org.openscience.cdk.interfaces.ISingleElectron.class, atom));
            }
            if (m.getDim() == 3) {
                atom.setPoint3d(new Point3d(a.x, a.y, a.z));
            } else if (m.getDim() == 2) {
                atom.setPoint2d(new Point2d(a.x, a.y));
            }
        }
        for (int i = 0; i < m.getBondCount(); i++) {
            MolBond b = m.getBond(i);
            IBond bond = ac.newBond(ac.getAtom(m.indexOf(b.atom1)), ac.getAtom(m.indexOf(b.atom2)));
            int t = b.getType();
            if (t >= 1 && t <= 3) {
                bond.setOrder(IBond.Order.values()[t - 1]);
            } else if (t == MolBond.AROMATIC) {
                bond.setOrder(IBond.Order.UNSET);
                bond.setIsAromatic(true);
                bond.getBegin().setIsAromatic(true);
                bond.getEnd().setIsAromatic(true);
                aromatic = true;
            } else {
                bond.setOrder(IBond.Order.UNSET);
                bond.setProperty(QUERY_TYPE, t);
            }
            if ((b.flags & 0xf000) != 0) {
                bond.setProperty(REACTING_CENTER, b.flags & 0xf000);
            }
        }
        if (aromatic) {
            try {
                Kekulization.kekulize(ac);
            } catch (CDKException e) {
                // no Kekulé form: the aromatic bonds keep an unset order
            }
        }
        return ac;
    }

    /** A new molecule from the CDK atom container (aromatic bonds become type 4); properties are not copied. */
    public static Molecule fromCDK(IAtomContainer ac) {
        Molecule m = new Molecule();
        boolean has2d = false;
        boolean has3d = false;
        for (IAtom atom : ac.atoms()) {
            Integer z = atom instanceof IPseudoAtom ? Integer.valueOf(0) : atom.getAtomicNumber();
            MolAtom a = new MolAtom(z == null ? 0 : z);
            a.charge = atom.getFormalCharge() == null ? 0 : atom.getFormalCharge();
            a.massno = atom.getMassNumber() == null ? 0 : atom.getMassNumber();
            a.implicitH = atom.getImplicitHydrogenCount() == null ? 0 : atom.getImplicitHydrogenCount();
            Integer map = atom.getProperty(CDKConstants.ATOM_ATOM_MAPPING);
            a.atomMap = map == null ? 0 : map;
            a.radical = ac.getConnectedSingleElectronsCount(atom);
            if (atom.getPoint2d() != null) {
                a.x = atom.getPoint2d().x;
                a.y = atom.getPoint2d().y;
                has2d = true;
            } else if (atom.getPoint3d() != null) {
                a.x = atom.getPoint3d().x;
                a.y = atom.getPoint3d().y;
                a.z = atom.getPoint3d().z;
                has3d = true;
            }
            m.add(a);
        }
        for (IBond bond : ac.bonds()) {
            MolBond b = new MolBond(m.getAtom(ac.indexOf(bond.getBegin())), m.getAtom(ac.indexOf(bond.getEnd())));
            Integer qtype = bond.getProperty(QUERY_TYPE);
            if (bond.isAromatic()) {
                b.setType(MolBond.AROMATIC);
            } else if (qtype != null) {
                b.setType(qtype);
            } else if (bond.getOrder() != null && bond.getOrder() != IBond.Order.UNSET) {
                b.setType(Math.min(bond.getOrder().numeric(), 3));
            }
            Integer rc = bond.getProperty(REACTING_CENTER);
            if (rc != null) {
                b.setFlags(rc, 0xf000);
            }
            m.add(b);
        }
        m.dim = has2d ? 2 : has3d ? 3 : 0;
        return m;
    }

    /** The reaction as a CDK reaction of the components' atom containers. */
    public static IReaction toCDK(RxnMolecule r) {
        IReaction reaction = BUILDER.newReaction();
        for (Molecule m : r.getReactants()) {
            reaction.addReactant(toCDK(m));
        }
        for (Molecule m : r.getAgents()) {
            reaction.addAgent(toCDK(m));
        }
        for (Molecule m : r.getProducts()) {
            reaction.addProduct(toCDK(m));
        }
        return reaction;
    }

    /** A new reaction molecule from the CDK reaction; properties are not copied. */
    public static RxnMolecule fromCDK(IReaction reaction) {
        RxnMolecule r = new RxnMolecule();
        int dim = 0;
        for (IAtomContainer ac : reaction.getReactants().atomContainers()) {
            Molecule m = fromCDK(ac);
            dim = Math.max(dim, m.dim);
            r.addComponent(m, RxnMolecule.REACTANTS);
        }
        for (IAtomContainer ac : reaction.getAgents().atomContainers()) {
            Molecule m = fromCDK(ac);
            dim = Math.max(dim, m.dim);
            r.addComponent(m, RxnMolecule.AGENTS);
        }
        for (IAtomContainer ac : reaction.getProducts().atomContainers()) {
            Molecule m = fromCDK(ac);
            dim = Math.max(dim, m.dim);
            r.addComponent(m, RxnMolecule.PRODUCTS);
        }
        r.dim = dim;
        return r;
    }

    /** Copies the 2D coordinates of the container's atoms to the atoms of the same index, and sets dim 2. */
    public static void copyCoordinates(IAtomContainer from, Molecule to) {
        for (int i = 0; i < from.getAtomCount() && i < to.getAtomCount(); i++) {
            Point2d p = from.getAtom(i).getPoint2d();
            if (p != null) {
                to.getAtom(i).x = p.x;
                to.getAtom(i).y = p.y;
                to.getAtom(i).z = 0;
            }
        }
        to.setDim(2);
    }
}
