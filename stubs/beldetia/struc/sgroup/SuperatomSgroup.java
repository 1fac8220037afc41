// Stands in for the maker's toolkit class beldetia.struc.sgroup.SuperatomSgroup, written from its callers.
// A plain stand-in: data kept in memory only; nothing here creates superatoms.
package beldetia.struc.sgroup;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;

public class SuperatomSgroup implements Serializable {
    private static final long serialVersionUID = 1L;

    final List<MolAtom> attachAtoms = new ArrayList<MolAtom>();
    final Map<MolAtom, List<Integer>> attachmentPointOrders = new HashMap<MolAtom, List<Integer>>();
    final Map<Integer, MolBond> crossingBonds = new HashMap<Integer, MolBond>();

    public MolAtom[] getAllAttachAtoms() {
        return attachAtoms.toArray(new MolAtom[0]);
    }

    public List<Integer> getAttachmentPointOrders(MolAtom a) {
        List<Integer> orders = attachmentPointOrders.get(a);
        return orders == null ? new ArrayList<Integer>() : orders;
    }
}
