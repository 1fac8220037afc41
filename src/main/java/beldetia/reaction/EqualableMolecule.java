/*
 * Wraps a molecule so that hash-based collections treat structurally identical molecules as equal.
 * Equality runs a perfect structure search with the wrapped molecule as target and the other as
 * query, and the hash comes from a structure hash code. Reaction molecules are instead compared
 * and hashed through an EqualableMoleculeArray of their products, so two reactions match when
 * their products match in order. The hash is computed on first use and cached.
 */
package beldetia.reaction;

import beldetia.formats.MolExporter;
import beldetia.sss.screen.HashCode;
import beldetia.sss.search.MolSearchOptions;
import beldetia.sss.search.SearchException;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import com.beldetia.search.AromatizationMethod;
import com.beldetia.search.SimpleSearcher;
import com.beldetia.search.SimpleSearcherFactory;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
* Molecule wrapper whose equality is decided by a perfect structure search.
*/
public class EqualableMolecule extends Molecule {

	private static final long serialVersionUID = 1L;

	private static final Logger logger = Logger.getLogger(EqualableMolecule.class.getName());

	private static final int HASHCODE_RECURSION_LEVEL = 15;
	
	private Molecule mol = null;
	private int hashcode = 0;

	public EqualableMolecule(Molecule mol) {
		this.mol = mol;
	}

	public Molecule getMolecule() {
		return mol;
	}
	
	/**
	 * A new searcher is built on every equals call, so no search state is shared between
	 * comparisons.
	 */
	private SimpleSearcher initPerfectSearcher() {
		MolSearchOptions searchOptions = new MolSearchOptions(5);
		searchOptions.setKeepQueryOrder(true);
		searchOptions.setStereoSearchType(0);
		return SimpleSearcherFactory.createAromatizedSearcher(AromatizationMethod.GENERAL, searchOptions);
	}


	public boolean equals(Object o) {
    	if(o == this){
    		return true;
    	}
    	if(!(o instanceof EqualableMolecule)){
    		return false;
    	}
    	
    	EqualableMolecule other = (EqualableMolecule)o;
		// Products are compared only when both sides are reactions; a reaction against a plain
		// molecule goes to the structure search below.
		if (mol instanceof RxnMolecule && other.mol instanceof RxnMolecule) {
			EqualableMoleculeArray molArray = new EqualableMoleculeArray(((RxnMolecule)mol).getProducts());
			EqualableMoleculeArray otherMolArray = new EqualableMoleculeArray(((RxnMolecule)other.mol).getProducts());
			return molArray.equals(otherMolArray);
		}

		try {
			SimpleSearcher perfectSearcher = initPerfectSearcher();
			perfectSearcher.setTarget(mol);
			perfectSearcher.setQuery(other.mol);
			return perfectSearcher.findNextHit() != null;
		} catch (SearchException e) {
			logger.log(Level.SEVERE, "Error occurred during search.", e);
		}

		return false;
    }

    public int hashCode() {
    	// Zero marks a hash that has not been computed yet, so a hash that really is zero is
    	// recomputed on each call.
    	if(hashcode == 0){
    		regenHashCode();
    	}
    	return hashcode;
    }

	private void regenHashCode() {
		if (mol instanceof RxnMolecule) {
			EqualableMoleculeArray ema = new EqualableMoleculeArray(((RxnMolecule)mol).getProducts());
			hashcode = ema.hashCode();
		}
		else {
			hashcode = new HashCode().getHashCode(mol, HASHCODE_RECURSION_LEVEL);
		}
	}


	public String toString(){
		try {
			return MolExporter.exportToFormat(mol, "cxsmiles:u");
		} catch (IOException e) {
			throw new IllegalArgumentException(e);
		}
	}

}
