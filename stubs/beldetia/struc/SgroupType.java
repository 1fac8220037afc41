// Stands in for the maker's toolkit enum beldetia.struc.SgroupType, written from its callers.
package beldetia.struc;

public enum SgroupType {
    SRU, DATA
}
