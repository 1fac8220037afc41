// Stand-in for the maker's toolkit class beldetia.struc.MolAtom, written from its callers.
package beldetia.struc;

import java.io.*;
import java.util.*;
import java.util.concurrent.*;
import beldetia.struc.*;
import beldetia.struc.sgroup.*;
import beldetia.sss.search.*;
import beldetia.sss.search.model.*;
import beldetia.sss.search.molstack.*;
import beldetia.formats.*;
import beldetia.util.*;
import beldetia.util.iterator.*;
import beldetia.util.concurrent.*;
import beldetia.jep.*;
import beldetia.jep.context.*;
import com.beldetia.search.*;
import com.beldetia.mapper.*;
import org.nfunk.jep.ParseException;

public class MolAtom {
    public MolAtom(int atno) { throw new UnsupportedOperationException("not yet"); }
    public int getAtomMap() { throw new UnsupportedOperationException("not yet"); }
    public void setAtomMap(int m) { throw new UnsupportedOperationException("not yet"); }
    public int getReactionStereo() { throw new UnsupportedOperationException("not yet"); }
    public void setReactionStereo(int s) { throw new UnsupportedOperationException("not yet"); }
    public int getImplicitHcount() { throw new UnsupportedOperationException("not yet"); }
    public void setImplicitHcount(int h) { throw new UnsupportedOperationException("not yet"); }
    public int getExplicitHcount() { throw new UnsupportedOperationException("not yet"); }
    public int getAtno() { throw new UnsupportedOperationException("not yet"); }
    public int getBondCount() { throw new UnsupportedOperationException("not yet"); }
    public MolBond getBond(int i) { throw new UnsupportedOperationException("not yet"); }
    public MolAtom getLigand(int i) { throw new UnsupportedOperationException("not yet"); }
    public MolAtom[] getLigands() { throw new UnsupportedOperationException("not yet"); }
    public MolBond getBondTo(MolAtom other) { throw new UnsupportedOperationException("not yet"); }
    public MoleculeGraph getParent() { throw new UnsupportedOperationException("not yet"); }
    public MolAtom clone() { throw new UnsupportedOperationException("not yet"); }
    public int getCharge() { throw new UnsupportedOperationException("not yet"); }
    public void setCharge(int c) { throw new UnsupportedOperationException("not yet"); }
    public int getRadicalValue() { throw new UnsupportedOperationException("not yet"); }
    public int getRadical() { throw new UnsupportedOperationException("not yet"); }
    public void setRadical(int r) { throw new UnsupportedOperationException("not yet"); }
    public int getStereoGroupType() { throw new UnsupportedOperationException("not yet"); }
    public void setStereoGroupType(int t) { throw new UnsupportedOperationException("not yet"); }
    public int getStereoGroupNumber() { throw new UnsupportedOperationException("not yet"); }
    public void setStereoGroupNumber(int n) { throw new UnsupportedOperationException("not yet"); }
    public int getQPropAsInt(String name) { throw new UnsupportedOperationException("not yet"); }
    public void setQProp(String name, int value) { throw new UnsupportedOperationException("not yet"); }
    public void clearQProps() { throw new UnsupportedOperationException("not yet"); }
    public int getMassno() { throw new UnsupportedOperationException("not yet"); }
    public void setMassno(int m) { throw new UnsupportedOperationException("not yet"); }
    public int getValenceProp() { throw new UnsupportedOperationException("not yet"); }
    public void setValenceProp(int v) { throw new UnsupportedOperationException("not yet"); }
    public boolean isImplicitizableH(int opts) { throw new UnsupportedOperationException("not yet"); }
    public void setFlags(int f, int mask) { throw new UnsupportedOperationException("not yet"); }
    public void valenceCheck() { throw new UnsupportedOperationException("not yet"); }
    public static int paritySign(int a, int b, int c, int d) { throw new UnsupportedOperationException("not yet"); }
    public static boolean isSameParityClass(int a1, int b1, int c1, int d1, int a2, int b2, int c2, int d2) { throw new UnsupportedOperationException("not yet"); }
    protected MolAtom() {}
}
