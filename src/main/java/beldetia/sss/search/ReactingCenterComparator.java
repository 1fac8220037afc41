package beldetia.sss.search;

import beldetia.common.util.ArrayTools;
import beldetia.reaction.Reaction;
import beldetia.reaction.ReactionException;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

/**
 * Comparator for reactions having Reacting Center Marks on bonds
 */
public class ReactingCenterComparator extends MolComparator{
    /**
     * Reacting center marks are the 0xf000 bits of the bond flags, for example 8192 or 12288.
     */
    int[] qRc;   // query bond reacting center marks
    /**
     * Indexed by original target bond index, where 0 means the bond does not change.
     */
    int[] tRc;   // target bond reacting center marks
    Reaction reaction  = null;
    private boolean isReaction = true;
    private boolean targetIsInitialized = false;

    private boolean hasRc(Molecule m){
        final int nb = m.getBondCount();
        for (int i=0;i<nb;i++){
            final MolBond b = m.getBond(i);
            final int rc = b.getFlags() & 0xf000;
            if (rc == 0 ) continue;
            return true;
        }
        return false;
    }//hasRc

    /**
     * The target's reaction data is rebuilt lazily on the next comparison, not here.
     */
    @Override
    public void setTarget(Molecule t) {
        super.setTarget(t);
        this.targetIsInitialized = false;
    }

    public void initialize() {
        if ( !targetIsInitialized) {
            initReaction(this.target);
            this.targetIsInitialized = true;
        }
    }
    /**
     * initializes a Reaction object with the input Molecule
     */
    private void initReaction(Molecule t) {
        // Without reaction data every marked query bond is accepted, as if no comparator were set.
        if (!(t instanceof RxnMolecule)) {
            //no RXN_MOLECULE, so we set helpers to null, and the matchers behave like without a comparator
            reaction  = null;
            isReaction = false;
            return;
        }
        isReaction = true;
        reaction = new Reaction();
        try {
            reaction.setRequiredData(Reaction.DATA_BONDS);
            reaction.setReaction(t, false, false, false, false);
        } catch (ReactionException e) {
            e.printStackTrace();
            //no reacting center info, so the matchers behave like without a comparator, as for no RXN_MOLECULE
            reaction = null;
            isReaction = false;
            return;
        }
        //we gather reacting center info for target bonds.
        int[][] cbd = reaction.getChangingBondData(false);
        final int bc = t.getBondCount();
        this.tRc = ArrayTools.createArray(bc, 0);
        // Each row gives the reactant bond at index 0 and the product bond at index 3, with -1
        // when absent. A bond listed in several rows keeps the last value.
        for (int i = 0; i < cbd.length; i++) {
            int[] cbdr = cbd[i];
            int reactantBond = cbdr[0];
            int productBond = cbdr[3];
            if (reactantBond == -1 && productBond == -1) {
                continue;
            }
            else if (reactantBond == -1) { // bond only on the product side
                tRc[productBond] = 8192;
            }
            else if (productBond == -1) { // bond only on the reactant side
                tRc[reactantBond] = 8192;
            }
            else { // bond present on both sides with changed order
                tRc[reactantBond] = 12288;
                tRc[productBond] = 12288;
            }
        }
    }//initReaction

    public boolean compareBonds(int b1, int b2){
        initialize();
        int b1m = getOrigQueryBond(b1);
        // Query bonds without an original index match any target bond.
        if (b1m == -1) return true;
        final MolBond b = query.getBond(b1m);
        final int rc = b.getFlags() & 0xf000;
        if (rc == 0 || !isReaction){
            return true;
        }
        //in the following, we know, we have to check the reacting center stuff.
        final int b2m = getOrigTargetBond(b2);
        int trcv;
        // Such a bond has no entry in tRc, so its value comes from hydrogen counts.
        if (b2m == -1){
            trcv = calculateImplicitHReactingCenterValue(b2);
        } else {
            trcv = tRc[b2m];
        }
        // 4096 and 16384 accept any change, 8192 and 12288 need that exact change, and 20480 and
        // 24576 need an unchanged bond. Any other mark accepts.
        switch(rc)
        {
            case 4096:
            case 16384:
                return trcv != 0;
            case 8192:
                return trcv == 8192;
            case 12288:
                return trcv == 12288;
            case 20480:
            case 24576:
                return trcv == 0;
            default:
        }//switch
        return true;

    }//compareBonds


    // for a bond to an implicit hydrogen: reports a made/broken bond if the
    // mapped counterpart of the heavy atom has a different hydrogen count

    private int calculateImplicitHReactingCenterValue(int bInt) {

        int a1 = getOrigTargetAtom1(bInt);
        int a2 = getOrigTargetAtom2(bInt);
        int heavyAtom = a1;
        if(heavyAtom == -1) {
            heavyAtom = a2;
        }
        if (heavyAtom == -1) {
            return 0;
        }
        final MolAtom heavyMA = target.getAtom(heavyAtom);
        final int heavyMap = heavyMA.getAtomMap();
        if (heavyMap == 0) {
            return 0; // no RC
        }
        // The counterpart is another atom with the same map number. If several exist, the last one
        // is used.
        int corrHeavyAtom = getCorrespondingAtom(heavyMap, heavyAtom);
        if (corrHeavyAtom == -1) {
            return 0;
        }
        int hCount1 = heavyMA.getImplicitHcount() + heavyMA.getExplicitHcount();
        MolAtom corrMA = target.getAtom(corrHeavyAtom);
        int hCount2 = corrMA.getImplicitHcount() + corrMA.getExplicitHcount();
        // For example, 3 hydrogens on the heavy atom and 2 on its counterpart give 8192, a bond to
        // hydrogen made or broken.
        if (hCount1 != hCount2) {
            return 8192;
        }

        return 0;
    }//calculateImplicitHReactingCenterValue

    private int getCorrespondingAtom(int heavyMap, int heavyAtom) {
        int corrHeavyAtom = -1;
        for (int i = 0; i <  target.getAtomCount() ; i++) {
            int map2 =  target.getAtom(i).getAtomMap();
            if(map2 == heavyMap && i != heavyAtom) {
                corrHeavyAtom = i;
            }
        }
        return corrHeavyAtom;
    }

    public int isUsefulForQuery() {
        if (searchOptions.isExactBondMatching() || !hasRc(query) ){
            return 2;
        }
        return 1;
    }

    public int isUsefulForTarget() {
        initialize();
        if (target.getSimplifiedMolecule() instanceof RxnMolecule){
            return 0;
        }
        return 2;
    }

}//class ReactingCenterComparator
