// Stand-in for the platform's matrix.db.BusinessTypeList: a small working replacement, not the platform's code.
package matrix.db;

public class BusinessTypeList {
    public BusinessTypeList() {}
}
