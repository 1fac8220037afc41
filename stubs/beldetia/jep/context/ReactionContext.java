// Stand-in for the maker's toolkit class beldetia.jep.context.ReactionContext, written from its callers.
package beldetia.jep.context;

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

public class ReactionContext {
    public ReactionContext() { throw new UnsupportedOperationException("not yet"); }
    public void setReactants(Molecule[] m) { throw new UnsupportedOperationException("not yet"); }
    public void setProducts(Molecule[] m) { throw new UnsupportedOperationException("not yet"); }
    public void setReactantAtomsByMap(MolAtom[] a) { throw new UnsupportedOperationException("not yet"); }
    public void setProductAtomsByMap(MolAtom[] a) { throw new UnsupportedOperationException("not yet"); }
    public void clear() { throw new UnsupportedOperationException("not yet"); }
}
