// Stand-in for the maker's toolkit class beldetia.struc.Molecule, written from its callers.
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

public class Molecule extends MoleculeGraph {
    public Molecule() { throw new UnsupportedOperationException("not yet"); }
    public int getAtomCount() { throw new UnsupportedOperationException("not yet"); }
    public MolAtom getAtom(int i) { throw new UnsupportedOperationException("not yet"); }
    public int indexOf(MolAtom a) { throw new UnsupportedOperationException("not yet"); }
    public int indexOf(MolBond b) { throw new UnsupportedOperationException("not yet"); }
    public Molecule clone() { throw new UnsupportedOperationException("not yet"); }
    public void setProperty(String key, String value) { throw new UnsupportedOperationException("not yet"); }
    public String getProperty(String key) { throw new UnsupportedOperationException("not yet"); }
    public MPropertyContainer properties() { throw new UnsupportedOperationException("not yet"); }
    public int getPropertyCount() { throw new UnsupportedOperationException("not yet"); }
    public String getPropertyKey(int i) { throw new UnsupportedOperationException("not yet"); }
    public Object getPropertyObject(String key) { throw new UnsupportedOperationException("not yet"); }
    public void setPropertyObject(String key, Object value) { throw new UnsupportedOperationException("not yet"); }
    public long getGrinvCC() { throw new UnsupportedOperationException("not yet"); }
    public boolean isReaction() { throw new UnsupportedOperationException("not yet"); }
    public int getDim() { throw new UnsupportedOperationException("not yet"); }
    public void setDim(int d) { throw new UnsupportedOperationException("not yet"); }
    public MoleculeGraph newInstance() { throw new UnsupportedOperationException("not yet"); }
    public void aromatize() { throw new UnsupportedOperationException("not yet"); }
    public void dearomatize() { throw new UnsupportedOperationException("not yet"); }
    public int getChirality(int i) { throw new UnsupportedOperationException("not yet"); }
    public int getLocalParity(int i) { throw new UnsupportedOperationException("not yet"); }
    public int getParity(int i) { throw new UnsupportedOperationException("not yet"); }
    public void setParity(int[] p) { throw new UnsupportedOperationException("not yet"); }
    public int getStereo2(MolBond b, MolAtom a1, MolAtom a2) { throw new UnsupportedOperationException("not yet"); }
    public void removeBond(MolBond b) { throw new UnsupportedOperationException("not yet"); }
    public void add(MolAtom a) { throw new UnsupportedOperationException("not yet"); }
    public void add(MolBond b) { throw new UnsupportedOperationException("not yet"); }
    public MolAtom[] getAtomArray() { throw new UnsupportedOperationException("not yet"); }
    public MolBond[] getBondArray() { throw new UnsupportedOperationException("not yet"); }
    public int getFragCount(int opts) { throw new UnsupportedOperationException("not yet"); }
    public Molecule[] convertToFrags() { throw new UnsupportedOperationException("not yet"); }
    public void valenceCheck() { throw new UnsupportedOperationException("not yet"); }
    public void setAbsStereo(boolean b) { throw new UnsupportedOperationException("not yet"); }
    public boolean isAbsStereo() { throw new UnsupportedOperationException("not yet"); }
    public void clearCachedInfo(int what) { throw new UnsupportedOperationException("not yet"); }
    public void setGUIContracted(boolean b) { throw new UnsupportedOperationException("not yet"); }
    public boolean isGUIContracted() { throw new UnsupportedOperationException("not yet"); }
    public Sgroup[] getSgroupArray() { throw new UnsupportedOperationException("not yet"); }
    public void setSgroupParent(MolAtom a, Sgroup sg, boolean b) { throw new UnsupportedOperationException("not yet"); }
    public Sgroup findSgroupContaining(MolAtom a) { throw new UnsupportedOperationException("not yet"); }
    public void ungroupSgroup(Sgroup sg) { throw new UnsupportedOperationException("not yet"); }
    public Molecule getSimplifiedMolecule() { throw new UnsupportedOperationException("not yet"); }
    public MoleculeGraph getParent() { throw new UnsupportedOperationException("not yet"); }
}
