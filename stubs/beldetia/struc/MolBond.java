// Stand-in for the maker's toolkit class beldetia.struc.MolBond, written from its callers.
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

public class MolBond {
    public static final int SINGLE = 0;
    public static final int DOUBLE = 0;
    public static final int AROMATIC = 0;
    public MolBond(MolAtom a1, MolAtom a2) { throw new UnsupportedOperationException("not yet"); }
    public int getType() { throw new UnsupportedOperationException("not yet"); }
    public void setType(int t) { throw new UnsupportedOperationException("not yet"); }
    public int getFlags() { throw new UnsupportedOperationException("not yet"); }
    public void setFlags(int f) { throw new UnsupportedOperationException("not yet"); }
    public void setFlags(int f, int mask) { throw new UnsupportedOperationException("not yet"); }
    public MolAtom getAtom1() { throw new UnsupportedOperationException("not yet"); }
    public MolAtom getAtom2() { throw new UnsupportedOperationException("not yet"); }
    public MolAtom getOtherAtom(MolAtom a) { throw new UnsupportedOperationException("not yet"); }
    public MoleculeGraph getParent() { throw new UnsupportedOperationException("not yet"); }
    public int propertyCount() { throw new UnsupportedOperationException("not yet"); }
    public Set<String> propertyKeySet() { throw new UnsupportedOperationException("not yet"); }
    public Object getProperty(String key) { throw new UnsupportedOperationException("not yet"); }
    public boolean isQuery() { throw new UnsupportedOperationException("not yet"); }
    public void swap() { throw new UnsupportedOperationException("not yet"); }
    public void setStereo2Flags(MolAtom a1, MolAtom a2, int flags) { throw new UnsupportedOperationException("not yet"); }
}
