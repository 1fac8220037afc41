// Stand-in for the maker's toolkit class beldetia.sss.search.MolSearchOptions, written from its callers.
package beldetia.sss.search;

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

public class MolSearchOptions {
    public MolSearchOptions(int searchType) { throw new UnsupportedOperationException("not yet"); }
    public void setKeepQueryOrder(boolean b) { throw new UnsupportedOperationException("not yet"); }
    public void setStereoSearchType(int t) { throw new UnsupportedOperationException("not yet"); }
    public void setOrderSensitiveSearch(boolean b) { throw new UnsupportedOperationException("not yet"); }
    public void setDoubleBondStereoMatchingMode(int m) { throw new UnsupportedOperationException("not yet"); }
    public void setMarkushEnabled(boolean b) { throw new UnsupportedOperationException("not yet"); }
    public void setUndefinedRAtom(int v) { throw new UnsupportedOperationException("not yet"); }
    public void setBridgingRAllowed(boolean b) { throw new UnsupportedOperationException("not yet"); }
    public void setOptions(String s) { throw new UnsupportedOperationException("not yet"); }
    public boolean isExactBondMatching() { throw new UnsupportedOperationException("not yet"); }
    public boolean isReactionUnpairedMapMatching() { throw new UnsupportedOperationException("not yet"); }
}
