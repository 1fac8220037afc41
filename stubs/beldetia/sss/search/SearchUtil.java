// Stand-in for the maker's toolkit class beldetia.sss.search.SearchUtil, written from its callers.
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

public class SearchUtil {
    public static int getAtomStereo(MolAtom a, int parity) { throw new UnsupportedOperationException("not yet"); }
    public static boolean areMatchingBondTypes(int t1, int t2) { throw new UnsupportedOperationException("not yet"); }
}
