// Stand-in for the maker's toolkit class beldetia.jep.ChemJEP, written from its callers.
package beldetia.jep;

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

public class ChemJEP {
    public boolean evaluate_boolean(ReactionContext c) throws ParseException { throw new UnsupportedOperationException("not yet"); }
    public double[] evaluate_doubles(ReactionContext c) throws ParseException { throw new UnsupportedOperationException("not yet"); }
}
