// Reads and writes MDL V2000 connection tables for MolImporter and MolExporter (part of the stand-in for the
// maker's toolkit). Written here rather than taken from the CDK because the CDK's MDL reader and writer drop the
// reacting-centre column of the bond lines, which reactions carry in bond flags bits 12-15.
package beldetia.formats;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import org.openscience.cdk.CDKConstants;
import org.openscience.cdk.config.Elements;
import org.openscience.cdk.config.Isotopes;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.interfaces.IIsotope;
import org.openscience.cdk.interfaces.IPseudoAtom;
import org.openscience.cdk.interfaces.ISingleElectron;
import org.openscience.cdk.silent.SilentChemObjectBuilder;
import org.openscience.cdk.stereo.StereoElementFactory;

import beldetia.struc.CDKBridge;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

/**
 * V2000 molfile blocks, from the header to "M  END": elements, coordinates, charges, isotopes, radicals, the atom
 * map, the H count query (hhh) and the valence (vvv) columns; bond types 1-3, 4 aromatic and the query types 5, 6,
 * 7 and 8 (any), and the reacting-centre column. Atoms without a valence get the implicit H count that the
 * molecule's valence check gives; an aromatic atom for which that count would be wrong (pyrrole N-H) is written with
 * its valence. Stereo: the chiral flag (absolute stereo), the atom parities (read only where there are no
 * coordinates, since the MDL parity has the toolkit's convention), wedges (read as the CDK perceives them with the
 * coordinates, written for 2D) and double bonds marked "either".
 */
final class MdlCtab {
    private static final String PROGRAM = "Beldetia";

    // MDL reacting-centre code for each mark (bits 12-15 of the bond flags, shifted): 1 centre, 2 made or broken,
    // 3 order changed, 4 made or broken and order changed, 5 not a centre, 6 unchanged
    private static final int[] RC_TO_MDL = {0, 1, 4, 8, 12, -1, 2};

    private MdlCtab() {
    }

    /** The molecule of a molfile block (its lines from the header to "M  END"). */
    static Molecule read(List<String> block) throws MolFormatException {
        if (block.size() < 4) {
            throw new MolFormatException("Incomplete molfile");
        }
        String counts = block.get(3);
        if (counts.contains("V3000")) {
            throw new MolFormatException("MDL V3000 molfiles are not supported");
        }
        int atomCount = intAt(counts, 0, 3);
        int bondCount = intAt(counts, 3, 6);
        if (block.size() < 4 + atomCount + bondCount) {
            throw new MolFormatException("Incomplete molfile");
        }
        boolean dim3 = block.get(1).length() >= 22 && block.get(1).substring(20, 22).equals("3D");
        IAtomContainer ac = SilentChemObjectBuilder.getInstance().newAtomContainer();
        double[][] xyz = new double[atomCount][3];
        boolean coords = false;
        int[] hQuery = new int[atomCount];
        int[] valence = new int[atomCount];
        int[] parities = new int[atomCount];
        for (int i = 0; i < atomCount; i++) {
            String line = block.get(4 + i);
            if (line.length() < 34) {
                throw new MolFormatException("Bad atom line: " + line);
            }
            for (int k = 0; k < 3; k++) {
                xyz[i][k] = doubleAt(line, 10 * k, 10 * k + 10);
                coords |= xyz[i][k] != 0;
            }
            dim3 |= xyz[i][2] != 0;
            String symbol = line.substring(31, 34).trim();
            int atno = Elements.ofString(symbol).number();
            IAtom atom;
            if (atno > 0) {
                atom = ac.newAtom(atno, 0);
            } else {
                ac.addAtom(SilentChemObjectBuilder.getInstance().newInstance(IPseudoAtom.class, symbol));
                atom = ac.getAtom(i);
                atom.setImplicitHydrogenCount(0);
            }
            int massDiff = intAt(line, 34, 36);
            if (massDiff != 0 && atno > 0) {
                atom.setMassNumber(majorMass(atno) + massDiff);
            }
            int chargeCode = intAt(line, 36, 39);
            if (chargeCode == 4) {
                addRadical(ac, atom, 2);
            } else if (chargeCode > 0 && chargeCode < 8) {
                atom.setFormalCharge(4 - chargeCode);
            }
            parities[i] = intAt(line, 39, 42);
            hQuery[i] = intAt(line, 42, 45);
            valence[i] = intAt(line, 48, 51);
            int map = intAt(line, 60, 63);
            if (map > 0) {
                atom.setProperty(CDKConstants.ATOM_ATOM_MAPPING, map);
            }
        }
        if (coords) {
            for (int i = 0; i < atomCount; i++) {
                if (dim3) {
                    ac.getAtom(i).setPoint3d(new Point3d(xyz[i][0], xyz[i][1], xyz[i][2]));
                } else {
                    ac.getAtom(i).setPoint2d(new Point2d(xyz[i][0], xyz[i][1]));
                }
            }
        }
        for (int i = 0; i < bondCount; i++) {
            readBond(ac, block.get(4 + atomCount + i));
        }
        readProperties(ac, block, 4 + atomCount + bondCount);

        Molecule mol = CDKBridge.fromCDK(ac);
        mol.valenceCheck();
        for (int i = 0; i < atomCount; i++) {
            MolAtom atom = mol.getAtom(i);
            if (hQuery[i] > 0) {
                atom.setQProp("H", hQuery[i] - 1);
            }
            if (valence[i] > 0) {
                int v = valence[i] == 15 ? 0 : valence[i];
                atom.setValenceProp(v);
                atom.setImplicitHcount(Math.max(0, v - bondOrderSum(atom)));
            }
        }
        readStereo(ac, mol, coords ? null : parities, dim3);
        mol.setAbsStereo(intAt(counts, 12, 15) == 1);
        return mol;
    }

    // without coordinates the atom parities are the configurations; with them the CDK perceives the configurations
    // from the wedges and the coordinates (its implicit H counts taken from the molecule); double bonds marked
    // "either" stay unspecified
    private static void readStereo(IAtomContainer ac, Molecule mol, int[] parities, boolean dim3) {
        if (parities == null) {
            for (int i = 0; i < ac.getAtomCount(); i++) {
                ac.getAtom(i).setImplicitHydrogenCount(mol.getAtom(i).getImplicitHcount());
            }
            ac.setStereoElements(dim3 ? StereoElementFactory.using3DCoordinates(ac).createAll()
                    : StereoElementFactory.using2DCoordinates(ac).createAll());
            Molecule stereo = CDKBridge.fromCDK(ac);
            parities = new int[ac.getAtomCount()];
            for (int i = 0; i < parities.length; i++) {
                parities[i] = stereo.getParity(i);
            }
            for (int i = 0; i < ac.getBondCount(); i++) {
                mol.getBond(i).setFlags(stereo.getBond(i).getFlags(), 0x1c0);
            }
        }
        mol.setParity(parities);
        for (int i = 0; i < ac.getBondCount(); i++) {
            if (ac.getBond(i).getStereo() == IBond.Stereo.E_OR_Z) {
                mol.getBond(i).setFlags(0x100, 0x1c0);
            }
        }
    }

    private static void readBond(IAtomContainer ac, String line) throws MolFormatException {
        int a1 = intAt(line, 0, 3);
        int a2 = intAt(line, 3, 6);
        if (a1 < 1 || a2 < 1 || a1 > ac.getAtomCount() || a2 > ac.getAtomCount()) {
            throw new MolFormatException("Bad bond line: " + line);
        }
        IBond bond = ac.newBond(ac.getAtom(a1 - 1), ac.getAtom(a2 - 1));
        int type = intAt(line, 6, 9);
        switch (type) {
            case 1, 2, 3 -> bond.setOrder(IBond.Order.values()[type - 1]);
            case 4 -> {
                bond.setOrder(IBond.Order.UNSET);
                bond.setIsAromatic(true);
                bond.getBegin().setIsAromatic(true);
                bond.getEnd().setIsAromatic(true);
            }
            case 5, 6, 7, 8 -> {
                bond.setOrder(IBond.Order.UNSET);
                bond.setProperty(CDKBridge.QUERY_TYPE, type == 8 ? 0 : type);
            }
            default -> throw new MolFormatException("Unknown bond type: " + line);
        }
        int stereo = intAt(line, 9, 12);
        if (type == 1 && (stereo == 1 || stereo == 4 || stereo == 6)) {
            bond.setStereo(stereo == 1 ? IBond.Stereo.UP : stereo == 6 ? IBond.Stereo.DOWN : IBond.Stereo.UP_OR_DOWN);
        } else if (type == 2 && stereo == 3) {
            bond.setStereo(IBond.Stereo.E_OR_Z);
        }
        int rc = intAt(line, 18, 21);
        int mark = switch (rc) {
            case 1 -> 1;
            case 4, 5 -> 2;
            case 8, 9 -> 3;
            case 12, 13 -> 4;
            case -1 -> 5;
            case 2 -> 6;
            default -> 0;
        };
        if (mark != 0) {
            bond.setProperty(CDKBridge.REACTING_CENTER, mark << 12);
        }
    }

    private static void readProperties(IAtomContainer ac, List<String> block, int start) throws MolFormatException {
        boolean reset = false;
        for (int i = start; i < block.size(); i++) {
            String line = block.get(i);
            if (line.startsWith("M  END")) {
                return;
            }
            if (line.startsWith("A  ") || line.startsWith("G  ")) {
                i++; // the text is on the next line
            } else if (line.startsWith("S  SKP")) {
                i += intAt(line, 6, 9);
            } else if (line.startsWith("M  CHG") || line.startsWith("M  RAD") || line.startsWith("M  ISO")) {
                boolean iso = line.startsWith("M  ISO");
                if (!iso && !reset) {
                    // CHG and RAD lines replace the charges and radicals of the atom block
                    for (IAtom atom : ac.atoms()) {
                        atom.setFormalCharge(0);
                    }
                    while (ac.getSingleElectronCount() > 0) {
                        ac.removeSingleElectron(0);
                    }
                    reset = true;
                }
                int n = intAt(line, 6, 9);
                for (int k = 0; k < n; k++) {
                    int index = intAt(line, 10 + 8 * k, 13 + 8 * k);
                    int value = intAt(line, 14 + 8 * k, 17 + 8 * k);
                    if (index < 1 || index > ac.getAtomCount()) {
                        throw new MolFormatException("Bad property line: " + line);
                    }
                    IAtom atom = ac.getAtom(index - 1);
                    if (line.startsWith("M  CHG")) {
                        atom.setFormalCharge(value);
                    } else if (line.startsWith("M  RAD")) {
                        addRadical(ac, atom, value == 2 ? 1 : value == 0 ? 0 : 2);
                    } else {
                        atom.setMassNumber(value);
                    }
                }
            }
        }
        throw new MolFormatException("Missing M  END");
    }

    private static void addRadical(IAtomContainer ac, IAtom atom, int electrons) {
        for (int i = 0; i < electrons; i++) {
            ac.addSingleElectron(SilentChemObjectBuilder.getInstance().newInstance(ISingleElectron.class, atom));
        }
    }

    private static int bondOrderSum(MolAtom atom) {
        int sum = 0;
        for (int i = 0; i < atom.getBondCount(); i++) {
            int t = atom.getBond(i).getType();
            sum += t >= 1 && t <= 3 ? t : 1;
        }
        return sum;
    }

    private static boolean hasAromaticBond(MolAtom atom) {
        for (int i = 0; i < atom.getBondCount(); i++) {
            if (atom.getBond(i).getType() == MolBond.AROMATIC) {
                return true;
            }
        }
        return false;
    }

    private static int majorMass(int atno) {
        try {
            IIsotope isotope = Isotopes.getInstance().getMajorIsotope(atno);
            return isotope == null ? 0 : isotope.getMassNumber();
        } catch (IOException e) {
            return 0;
        }
    }

    /** Appends the molecule as a V2000 molfile block, from the header to "M  END". */
    static void write(Molecule mol, StringBuilder sb) {
        int dim = mol.getDim();
        IAtomContainer ac = dim == 0 ? null : CDKBridge.toCDK(mol);
        if (dim == 2) {
            assignWedges(mol, ac);
        }
        String date = new SimpleDateFormat("MMddyyHHmm", Locale.ROOT).format(new Date());
        sb.append('\n');
        sb.append(String.format(Locale.ROOT, "  %-8s%s%s\n", PROGRAM, date, dim == 3 ? "3D" : "2D"));
        sb.append('\n');
        sb.append(String.format(Locale.ROOT, "%3d%3d  0  0%3d  0  0  0  0  0999 V2000\n",
                mol.getAtomCount(), mol.getBondCount(), mol.isAbsStereo() ? 1 : 0));
        // an aromatic atom whose H count the valence check would not give back (pyrrole N-H) gets its valence
        Molecule noH = mol.clone();
        for (int i = 0; i < noH.getAtomCount(); i++) {
            noH.getAtom(i).setImplicitHcount(0);
        }
        noH.valenceCheck();
        StringBuilder chg = new StringBuilder();
        StringBuilder rad = new StringBuilder();
        StringBuilder iso = new StringBuilder();
        for (int i = 0; i < mol.getAtomCount(); i++) {
            MolAtom atom = mol.getAtom(i);
            double x = 0, y = 0, z = 0;
            if (ac != null) {
                Point3d p3 = ac.getAtom(i).getPoint3d();
                Point2d p2 = ac.getAtom(i).getPoint2d();
                if (p3 != null) {
                    x = p3.x;
                    y = p3.y;
                    z = p3.z;
                } else if (p2 != null) {
                    x = p2.x;
                    y = p2.y;
                }
            }
            int atno = atom.getAtno();
            String symbol = atno > 0 && atno <= 118 ? Elements.ofNumber(atno).symbol() : "*";
            int charge = atom.getCharge();
            int chargeCode = charge != 0 && Math.abs(charge) <= 3 ? 4 - charge : 0;
            int h = atom.getQPropAsInt("H");
            int v = atom.getValenceProp();
            if (v < 0 && hasAromaticBond(atom) && atom.getImplicitHcount() != noH.getAtom(i).getImplicitHcount()) {
                v = bondOrderSum(atom) + atom.getImplicitHcount();
            }
            int parity = mol.getParity(i);
            sb.append(String.format(Locale.ROOT, "%10.4f%10.4f%10.4f %-3s 0%3d%3d%3d  0%3d  0  0  0%3d  0  0\n",
                    x, y, z, symbol, chargeCode, parity == 1 || parity == 2 ? parity : 0, h >= 0 ? h + 1 : 0,
                    v < 0 ? 0 : v == 0 ? 15 : v, atom.getAtomMap()));
            if (charge != 0) {
                chg.append(String.format(Locale.ROOT, " %3d %3d", i + 1, charge));
            }
            if (atom.getRadical() != 0) {
                rad.append(String.format(Locale.ROOT, " %3d %3d", i + 1, atom.getRadical() == 1 ? 2 : 3));
            }
            if (atom.getMassno() != 0) {
                iso.append(String.format(Locale.ROOT, " %3d %3d", i + 1, atom.getMassno()));
            }
        }
        for (int i = 0; i < mol.getBondCount(); i++) {
            MolBond bond = mol.getBond(i);
            int type = bond.getType();
            int mdlType = type == 0 ? 8 : type;
            int mark = (bond.getFlags() >> 12) & 0xf;
            int a1 = mol.indexOf(bond.getAtom1()) + 1;
            int a2 = mol.indexOf(bond.getAtom2()) + 1;
            int stereo = 0;
            int ct = mol.getStereo2(bond);
            if (type == MolBond.DOUBLE && (ct == 0x100 || ct == 0xc0)) {
                stereo = 3; // cis or trans unspecified
            } else if (ac != null && dim == 2) {
                IBond.Stereo wedge = ac.getBond(i).getStereo();
                stereo = wedge == IBond.Stereo.UP || wedge == IBond.Stereo.UP_INVERTED ? 1
                        : wedge == IBond.Stereo.DOWN || wedge == IBond.Stereo.DOWN_INVERTED ? 6
                        : wedge == IBond.Stereo.UP_OR_DOWN || wedge == IBond.Stereo.UP_OR_DOWN_INVERTED ? 4 : 0;
                boolean inverted = wedge == IBond.Stereo.UP_INVERTED || wedge == IBond.Stereo.DOWN_INVERTED
                        || wedge == IBond.Stereo.UP_OR_DOWN_INVERTED;
                IAtom narrow = inverted ? ac.getBond(i).getEnd() : ac.getBond(i).getBegin();
                if (stereo != 0 && ac.indexOf(narrow) + 1 != a1) {
                    a2 = a1; // the wedge starts at the first atom
                    a1 = ac.indexOf(narrow) + 1;
                }
            }
            sb.append(String.format(Locale.ROOT, "%3d%3d%3d%3d  0  0%3d\n", a1, a2, mdlType, stereo,
                    mark < RC_TO_MDL.length ? RC_TO_MDL[mark] : 0));
        }
        appendPropertyLines(sb, "CHG", chg);
        appendPropertyLines(sb, "RAD", rad);
        appendPropertyLines(sb, "ISO", iso);
        sb.append("M  END\n");
    }

    // in 2D a single bond from each atom with a configuration (to the ligand with the fewest bonds that has none
    // itself) gets a wedge, turned into a hash where the CDK reads the other configuration, and dropped where the
    // CDK reads none (the atom parity still tells it)
    private static void assignWedges(Molecule mol, IAtomContainer ac) {
        boolean any = false;
        for (int i = 0; i < mol.getAtomCount(); i++) {
            int parity = mol.getParity(i);
            if (parity != 1 && parity != 2) {
                continue;
            }
            MolAtom atom = mol.getAtom(i);
            IBond best = null;
            int bestScore = Integer.MAX_VALUE;
            for (int k = 0; k < atom.getBondCount(); k++) {
                IBond bond = ac.getBond(mol.indexOf(atom.getBond(k)));
                int p = mol.getParity(mol.indexOf(atom.getLigand(k)));
                int score = (p == 1 || p == 2 ? 100 : 0) + atom.getLigand(k).getBondCount();
                if (atom.getBond(k).getType() == MolBond.SINGLE && bond.getStereo() == IBond.Stereo.NONE
                        && score < bestScore) {
                    best = bond;
                    bestScore = score;
                }
            }
            if (best != null) {
                best.setStereo(ac.indexOf(best.getBegin()) == i ? IBond.Stereo.UP : IBond.Stereo.UP_INVERTED);
                any = true;
            }
        }
        if (!any) {
            return;
        }
        ac.setStereoElements(StereoElementFactory.using2DCoordinates(ac).createAll());
        Molecule read = CDKBridge.fromCDK(ac);
        for (IBond bond : ac.bonds()) {
            boolean up = bond.getStereo() == IBond.Stereo.UP;
            if (up || bond.getStereo() == IBond.Stereo.UP_INVERTED) {
                int i = ac.indexOf(up ? bond.getBegin() : bond.getEnd());
                int p = read.getParity(i);
                if (p != 1 && p != 2) {
                    bond.setStereo(IBond.Stereo.NONE);
                } else if (p != mol.getParity(i)) {
                    bond.setStereo(up ? IBond.Stereo.DOWN : IBond.Stereo.DOWN_INVERTED);
                }
            }
        }
    }

    // at most 8 entries of 8 characters on one line
    private static void appendPropertyLines(StringBuilder sb, String key, StringBuilder entries) {
        for (int start = 0; start < entries.length(); start += 64) {
            int end = Math.min(entries.length(), start + 64);
            sb.append("M  ").append(key).append(String.format(Locale.ROOT, "%3d", (end - start) / 8));
            sb.append(entries, start, end).append('\n');
        }
    }

    private static int intAt(String line, int from, int to) throws MolFormatException {
        if (line.length() <= from) {
            return 0;
        }
        String field = line.substring(from, Math.min(to, line.length())).trim();
        try {
            return field.isEmpty() ? 0 : Integer.parseInt(field);
        } catch (NumberFormatException e) {
            throw new MolFormatException("Bad number \"" + field + "\" in line: " + line);
        }
    }

    private static double doubleAt(String line, int from, int to) throws MolFormatException {
        String field = line.substring(from, Math.min(to, line.length())).trim();
        try {
            return Double.parseDouble(field);
        } catch (NumberFormatException e) {
            throw new MolFormatException("Bad coordinate \"" + field + "\" in line: " + line);
        }
    }
}
