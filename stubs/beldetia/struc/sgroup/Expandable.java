// Stands in for the maker's toolkit interface beldetia.struc.sgroup.Expandable (Sgroups that can be
// expanded), written from its callers, which only test instanceof.
package beldetia.struc.sgroup;

public interface Expandable {
}
