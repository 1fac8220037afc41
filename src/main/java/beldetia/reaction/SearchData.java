/*
 * Collects HitData entries for one molecule keyed by a grinvCC value. It also keeps a completion
 * flag that close() sets and clear() leaves untouched.
 */
package beldetia.reaction;

import java.util.ArrayList;

public class SearchData extends MoleculeData {

	private static final long serialVersionUID = 1L;

	private final ArrayList<HitData> hitDataList = new ArrayList<HitData>();
	/**
	 * Starts false and is only ever set to true by close(); nothing here resets it.
	 */
	private boolean complete = false;

	SearchData(long grinvCC) {
		super(grinvCC);
	}

	void clear() {
		hitDataList.clear();
	}

	void add(HitData hd) {
		hitDataList.add(hd);
	}

	HitData get(int index) {
		return hitDataList.get(index);
	}

	int size() {
		return hitDataList.size();
	}

	boolean isComplete() {
		return complete;
	}

	void close() {
		complete = true;
	}

}
