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
import org.openscience.cdk.interfaces.IDoubleBondStereochemistry;
import org.openscience.cdk.interfaces.IPseudoAtom;
import org.openscience.cdk.interfaces.IReaction;
import org.openscience.cdk.interfaces.IStereoElement;
import org.openscience.cdk.interfaces.ITetrahedralChirality;
import org.openscience.cdk.silent.SilentChemObjectBuilder;
import org.openscience.cdk.stereo.DoubleBondStereochemistry;
import org.openscience.cdk.stereo.TetrahedralChirality;

public final class CDKBridge {
    /** Integer bond property: the reacting-centre mark (bond flags bits 12-15). */
    public static final String REACTING_CENTER = "beldetia.rc";
    /** Integer bond property: a query bond type (0, 5, 6, 7); the CDK bond order is then UNSET. */
    public static final String QUERY_TYPE = "beldetia.qtype";

    private static final IChemObjectBuilder BUILDER = SilentChemObjectBuilder.getInstance();

    private CDKBridge() {
    }

    /**
     * The molecule as a CDK atom container, with the same atom and bond order. Parities become tetrahedral stereo
     * elements, cis and trans double bonds double bond stereo elements, and the stereo groups OR (type 2) and AND
     * (type 3) the elements' group info (GRP_REL and GRP_RAC with the group number).
     */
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
        addStereo(m, ac);
        return ac;
    }

    // parities become tetrahedral elements (with the stereo group), cis/trans bits double bond elements
    private static void addStereo(Molecule m, IAtomContainer ac) {
        for (int i = 0; i < m.getAtomCount(); i++) {
            int parity = m.getParity(i);
            if (parity != 1 && parity != 2) {
                continue;
            }
            MolAtom a = m.getAtom(i);
            IAtom focus = ac.getAtom(i);
            IAtom[] carriers = new IAtom[4];
            MolAtom[] ligands = a.ligandsByStereoRank();
            for (int k = 0; k < 4; k++) {
                // an implicit hydrogen or a lone pair is the focus itself, the last carrier
                carriers[k] = k < ligands.length ? ac.getAtom(m.indexOf(ligands[k])) : focus;
            }
            // read in ascending order, parity 1 is clockwise
            ITetrahedralChirality tc = new TetrahedralChirality(focus, carriers, parity == 1
                    ? ITetrahedralChirality.Stereo.CLOCKWISE : ITetrahedralChirality.Stereo.ANTI_CLOCKWISE);
            int type = a.getStereoGroupType();
            if (type == 2 || type == 3) {
                tc.setGroupInfo((type == 2 ? IStereoElement.GRP_REL : IStereoElement.GRP_RAC)
                        | a.getStereoGroupNumber() << IStereoElement.GRP_NUM_SHIFT);
            }
            ac.addStereoElement(tc);
        }
        for (int i = 0; i < m.getBondCount(); i++) {
            MolBond b = m.getBond(i);
            int value = m.getStereo2(b);
            if (b.getType() != MolBond.DOUBLE || value != MolBond.CIS && value != MolBond.TRANS) {
                continue;
            }
            MolAtom ref1 = MolBond.reference(b.atom1, b.atom2);
            MolAtom ref2 = MolBond.reference(b.atom2, b.atom1);
            if (ref1 == null || ref2 == null) {
                continue;
            }
            IBond[] ligandBonds = {ac.getBond(m.indexOf(b.atom1.getBondTo(ref1))),
                ac.getBond(m.indexOf(b.atom2.getBondTo(ref2)))};
            ac.addStereoElement(new DoubleBondStereochemistry(ac.getBond(i), ligandBonds, value == MolBond.CIS
                    ? IDoubleBondStereochemistry.Conformation.TOGETHER
                    : IDoubleBondStereochemistry.Conformation.OPPOSITE));
        }
    }

    /**
     * A new molecule from the CDK atom container (aromatic bonds become type 4, stereo elements parities, cis/trans
     * bits and stereo groups as in toCDK); properties are not copied.
     */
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
        readStereo(ac, m);
        return m;
    }

    // tetrahedral elements become parities and stereo groups, double bond elements cis/trans bits; a tetrahedral
    // configuration outside the stereo groups makes the stereo absolute
    private static void readStereo(IAtomContainer ac, Molecule m) {
        for (IStereoElement<?, ?> se : ac.stereoElements()) {
            if (se instanceof ITetrahedralChirality tc) {
                int focus = ac.indexOf(tc.getChiralAtom());
                int[] ranks = new int[4];
                for (int k = 0; k < 4; k++) {
                    IAtom carrier = tc.getLigands()[k];
                    int index = ac.indexOf(carrier);
                    ranks[k] = index == focus || carrier.getAtomicNumber() == 1 ? Integer.MAX_VALUE : index;
                }
                int sign = MolAtom.paritySign(ranks[0], ranks[1], ranks[2], ranks[3]);
                boolean clockwise = tc.getStereo() == ITetrahedralChirality.Stereo.CLOCKWISE;
                MolAtom a = m.getAtom(focus);
                a.parity = clockwise == (sign > 0) ? 1 : 2;
                int group = tc.getGroupInfo();
                if ((group & IStereoElement.GRP_TYPE_MASK) == IStereoElement.GRP_ABS) {
                    m.absStereo = true;
                } else {
                    a.stereoGroupType = (group & IStereoElement.GRP_TYPE_MASK) == IStereoElement.GRP_REL ? 2 : 3;
                    a.stereoGroupNumber = (group & IStereoElement.GRP_NUM_MASK) >>> IStereoElement.GRP_NUM_SHIFT;
                }
            } else if (se instanceof IDoubleBondStereochemistry db) {
                IBond stereoBond = db.getStereoBond();
                MolAtom[] ligands = new MolAtom[2];
                for (int k = 0; k < 2; k++) {
                    IBond lb = db.getBonds()[k];
                    IAtom ligand = stereoBond.contains(lb.getBegin()) ? lb.getEnd() : lb.getBegin();
                    ligands[k] = m.getAtom(ac.indexOf(ligand));
                }
                boolean together = db.getStereo() == IDoubleBondStereochemistry.Conformation.TOGETHER;
                m.getBond(ac.indexOf(stereoBond)).setStereo2Flags(ligands[0], ligands[1],
                        together ? MolBond.CIS : MolBond.TRANS);
            }
        }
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
