// Stand-in for the maker's toolkit class beldetia.standardizer.Standardizer, written from its callers.
package beldetia.standardizer;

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

public class Standardizer {
    public Standardizer(File config) { throw new UnsupportedOperationException("not yet"); }
    public Standardizer(String config) { throw new UnsupportedOperationException("not yet"); }
    public Standardizer(Standardizer other) { throw new UnsupportedOperationException("not yet"); }
    public void standardize(Molecule m) { throw new UnsupportedOperationException("not yet"); }
    public void setActiveGroups(String[] groups) { throw new UnsupportedOperationException("not yet"); }
    public void setFinalClean() { throw new UnsupportedOperationException("not yet"); }
    public void setLicenseEnvironment(String env) { throw new UnsupportedOperationException("not yet"); }
}
