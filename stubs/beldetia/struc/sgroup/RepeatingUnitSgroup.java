// Stand-in for the maker's toolkit class beldetia.struc.sgroup.RepeatingUnitSgroup, written from its callers.
package beldetia.struc.sgroup;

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

public class RepeatingUnitSgroup extends Sgroup {
    public RepeatingUnitSgroup(Molecule parent, int x) { throw new UnsupportedOperationException("not yet"); }
    public void setConnectivity(String c) { throw new UnsupportedOperationException("not yet"); }
    public boolean isFlipped() { throw new UnsupportedOperationException("not yet"); }
    public void setFlipped(boolean b) { throw new UnsupportedOperationException("not yet"); }
    public void setSubscript(String s) { throw new UnsupportedOperationException("not yet"); }
    public void add(MolAtom a) { throw new UnsupportedOperationException("not yet"); }
}
