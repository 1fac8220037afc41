// Stand-in for the maker's toolkit class beldetia.util.CLQ, written from its callers.
package beldetia.util;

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

public class CLQ {
    public CLQ(String[] args, String[] x) { throw new UnsupportedOperationException("not yet"); }
    public Parameter lookup(String shortName, String longName, String defaultValue, int n, boolean b1, boolean b2) { throw new UnsupportedOperationException("not yet"); }
    public static class Parameter {
        public String getString() { throw new UnsupportedOperationException("not yet"); }
    }
}
