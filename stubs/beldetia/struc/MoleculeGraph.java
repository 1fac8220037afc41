// Stand-in for the maker's toolkit class beldetia.struc.MoleculeGraph, written from its callers.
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

public class MoleculeGraph implements Serializable {
    public int getBondCount() { throw new UnsupportedOperationException("not yet"); }
    public MolBond getBond(int i) { throw new UnsupportedOperationException("not yet"); }
    public void fuse(MoleculeGraph g) { throw new UnsupportedOperationException("not yet"); }
    public void removeAtom(MolAtom a) { throw new UnsupportedOperationException("not yet"); }
    public boolean canBeCT(MolBond b) { throw new UnsupportedOperationException("not yet"); }
    public int getStereo2(MolBond b) { throw new UnsupportedOperationException("not yet"); }
}
