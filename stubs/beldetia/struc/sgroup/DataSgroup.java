// Stand-in for the maker's toolkit class beldetia.struc.sgroup.DataSgroup, written from its callers.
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

public class DataSgroup extends Sgroup {
    public DataSgroup(Molecule parent) { throw new UnsupportedOperationException("not yet"); }
    public String getData() { throw new UnsupportedOperationException("not yet"); }
    public void setData(String d) { throw new UnsupportedOperationException("not yet"); }
    public String getFieldName() { throw new UnsupportedOperationException("not yet"); }
    public void setFieldName(String n) { throw new UnsupportedOperationException("not yet"); }
}
