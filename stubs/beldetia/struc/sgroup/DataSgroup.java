// Stands in for the maker's toolkit class beldetia.struc.sgroup.DataSgroup, written from its callers.
// A plain stand-in: data kept in memory only.
package beldetia.struc.sgroup;

import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;
import beldetia.struc.SgroupType;

public class DataSgroup extends Sgroup {
    private static final long serialVersionUID = 1L;

    private String data;
    private String fieldName;

    public DataSgroup(Molecule parent) {
        super(parent, SgroupType.DATA);
    }

    public String getData() {
        return data;
    }

    public void setData(String d) {
        data = d;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String n) {
        fieldName = n;
    }

    @Override
    protected Sgroup newInstance(Molecule m) {
        DataSgroup sg = new DataSgroup(m);
        sg.data = data;
        sg.fieldName = fieldName;
        return sg;
    }
}
