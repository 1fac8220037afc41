// Stand-in for the maker's toolkit class beldetia.util.concurrent.WorkUnit, written from its callers.
package beldetia.util.concurrent;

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

public interface WorkUnit {
}
