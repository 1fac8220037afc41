// Stand-in for the maker's toolkit class beldetia.formats.MolExporter, written from its callers.
package beldetia.formats;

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

public class MolExporter {
    public MolExporter(OutputStream os, String format) { throw new UnsupportedOperationException("not yet"); }
    public void write(Molecule m) { throw new UnsupportedOperationException("not yet"); }
    public void close() { throw new UnsupportedOperationException("not yet"); }
    public static String exportToFormat(Molecule m, String format) throws IOException { throw new UnsupportedOperationException("not yet"); }
}
