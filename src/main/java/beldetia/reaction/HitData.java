/*
 * Records an ordered list of (map number, target atom index) pairs, appended through add and read
 * back by position with getMap and getAtomIndex. Equality, hash and text all delegate to that
 * list, so two instances are equal only when they hold the same pairs in the same order.
 */
package beldetia.reaction;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

/**
 *  Class to store map => atom index pairs parsed from mapping positions
 */
class HitData implements Serializable {

    private static final long serialVersionUID = 1L;

	private static class Map2Atom implements Serializable {

	    private static final long serialVersionUID = 1L;

	    private final int map;
		private final int targetAtomIndex;
		
		Map2Atom(int map, int targetAtomIndex) {
			this.map = map;
			this.targetAtomIndex = targetAtomIndex;
		}
		
		int getMap() {
			return map;
		}
		
		int getAtomIndex() {
			return targetAtomIndex;
		}
		
		@Override
		public int hashCode() {
			// Hashes the atom index first and then the map, the same order that toString uses.
			return Arrays.hashCode(new int[] {targetAtomIndex, map});
		}

		@Override
		public boolean equals(Object obj) {
			if(obj == this){
				return true;
			}
			if(!(obj instanceof Map2Atom)){
				return false;
			}
			
			Map2Atom other = (Map2Atom)obj;
			return targetAtomIndex == other.targetAtomIndex && map == other.map; 
		}

		@Override
		public String toString() {
			// Prints the atom index before the map, for example 7:3 for map 3 on atom 7.
			return targetAtomIndex+":"+map;
		}
	}
	
	private ArrayList<Map2Atom> ma = null;
	
	HitData() {
		ma = new ArrayList<Map2Atom>();
	}

	HitData(int initialCapacity) {
		ma = new ArrayList<Map2Atom>(initialCapacity);
	}
	
	int size() {
		return ma.size();
	}
	
	void add(int map, int targetAtomIndex) {
		ma.add(new Map2Atom(map, targetAtomIndex));
	}
	
	int getMap(int index) {
		// index is a position in the list of added pairs, not a map number; an index out of range
		// throws from ArrayList.get.
		return ma.get(index).getMap();
	}
	
	int getAtomIndex(int index) {
		return ma.get(index).getAtomIndex();
	}

	@Override
	public int hashCode() {
		return ma.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if(obj == this){
			return true;
		}
		if(!(obj instanceof HitData)){
			return false;
		}
		
		HitData other = (HitData)obj;
		
		return ma.equals(other.ma);
	}
	
	@Override
	public String toString() {
		return ma.toString();
	}
}
