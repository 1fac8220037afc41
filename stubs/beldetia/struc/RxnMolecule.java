// Stand-in for the maker's toolkit class beldetia.struc.RxnMolecule, written from its callers.
package beldetia.struc;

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

public class RxnMolecule extends Molecule {
    public static final int REACTANTS = 0;
    public static final int PRODUCTS = 0;
    public static final int AGENTS = 0;
    public RxnMolecule() { throw new UnsupportedOperationException("not yet"); }
    public static RxnMolecule getReaction(Molecule m) { throw new UnsupportedOperationException("not yet"); }
    public int getReactantCount() { throw new UnsupportedOperationException("not yet"); }
    public int getAgentCount() { throw new UnsupportedOperationException("not yet"); }
    public int getProductCount() { throw new UnsupportedOperationException("not yet"); }
    public Molecule getReactant(int i) { throw new UnsupportedOperationException("not yet"); }
    public Molecule getAgent(int i) { throw new UnsupportedOperationException("not yet"); }
    public Molecule getProduct(int i) { throw new UnsupportedOperationException("not yet"); }
    public Molecule[] getReactants() { throw new UnsupportedOperationException("not yet"); }
    public Molecule[] getAgents() { throw new UnsupportedOperationException("not yet"); }
    public Molecule[] getProducts() { throw new UnsupportedOperationException("not yet"); }
    public int getComponentCount(int type) { throw new UnsupportedOperationException("not yet"); }
    public Molecule getComponent(int type, int i) { throw new UnsupportedOperationException("not yet"); }
    public void removeComponent(int type, int i) { throw new UnsupportedOperationException("not yet"); }
    public void addComponent(Molecule m, int type) { throw new UnsupportedOperationException("not yet"); }
    public RxnMolecule clone() { throw new UnsupportedOperationException("not yet"); }
    public void rebuildStructures() { throw new UnsupportedOperationException("not yet"); }
}
