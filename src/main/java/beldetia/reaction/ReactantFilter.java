package beldetia.reaction;

import beldetia.sss.search.SearchException;
import beldetia.struc.Molecule;
import beldetia.util.MolFilter;

import com.beldetia.search.SimpleSearcher;

/**
 * MolFilter that makes the Reactor able to preselect Molecules so it won't send to the
 * ReactionEnumerator all Molecules from the ReactantIterator but only those combinations
 * of molecules that are realistic to give result.
 */
class ReactantFilter implements MolFilter {
	private SimpleSearcher searcher;

	public void setMolSearch(SimpleSearcher searcher) {
		this.searcher = searcher;
	}

	public boolean accept(Molecule mol) {
		if (mol == null) {
			return false;
		}
		searcher.setTarget(mol);
		try {
			return (searcher.findNextHit() != null);
		} catch (SearchException e) {
			return true;
		}
	}
}
