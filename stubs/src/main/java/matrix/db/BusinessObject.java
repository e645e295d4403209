// Stand-in for the platform's matrix.db.BusinessObject: a small working replacement, not the platform's code.
package matrix.db;

public class BusinessObject {
    public BusinessObject() {}
    public BusinessObject(java.lang.String a0) throws matrix.util.MatrixException {}
    public BusinessObject(java.lang.String a0, java.lang.String a1, java.lang.String a2, java.lang.String a3) throws matrix.util.MatrixException {}
    public void change(matrix.db.Context a0, java.lang.String a1, java.lang.String a2, java.lang.String a3, java.lang.String a4, java.lang.String a5) throws matrix.util.MatrixException { throw new UnsupportedOperationException("stand-in: BusinessObject.change"); }
    public boolean checkAccess(matrix.db.Context a0, short a1) throws matrix.util.MatrixException { throw new UnsupportedOperationException("stand-in: BusinessObject.checkAccess"); }
    public void close(matrix.db.Context a0) throws matrix.util.MatrixException { throw new UnsupportedOperationException("stand-in: BusinessObject.close"); }
    public void current(matrix.db.Context a0, java.lang.String a1) throws matrix.util.MatrixException { throw new UnsupportedOperationException("stand-in: BusinessObject.current"); }
    public void demote(matrix.db.Context a0) throws matrix.util.MatrixException { throw new UnsupportedOperationException("stand-in: BusinessObject.demote"); }
    public boolean exists(matrix.db.Context a0) throws matrix.util.MatrixException { throw new UnsupportedOperationException("stand-in: BusinessObject.exists"); }
    public static boolean exists(matrix.db.Context a0, java.lang.String a1) throws matrix.util.MatrixException { throw new UnsupportedOperationException("stand-in: BusinessObject.exists"); }
    public matrix.db.ExpansionWithSelect expandSelect(matrix.db.Context a0, java.lang.String a1, java.lang.String a2, matrix.util.StringList a3, matrix.util.StringList a4, boolean a5, boolean a6, short a7) throws matrix.util.MatrixException { throw new UnsupportedOperationException("stand-in: BusinessObject.expandSelect"); }
    public matrix.db.Attribute getAttributeValues(matrix.db.Context a0, java.lang.String a1) throws matrix.util.MatrixException { throw new UnsupportedOperationException("stand-in: BusinessObject.getAttributeValues"); }
    public matrix.db.BusinessInterfaceList getBusinessInterfaces(matrix.db.Context a0) throws matrix.util.MatrixException { throw new UnsupportedOperationException("stand-in: BusinessObject.getBusinessInterfaces"); }
    public matrix.db.ExpansionIterator getExpansionIterator(matrix.db.Context a0, java.lang.String a1, java.lang.String a2, matrix.util.StringList a3, matrix.util.StringList a4, boolean a5, boolean a6, short a7, java.lang.String a8, java.lang.String a9, short a10, boolean a11, boolean a12, short a13) throws matrix.util.MatrixException { throw new UnsupportedOperationException("stand-in: BusinessObject.getExpansionIterator"); }
    public java.lang.String getName() throws matrix.util.MatrixException { throw new UnsupportedOperationException("stand-in: BusinessObject.getName"); }
    public java.lang.String getNextMajorSequence(matrix.db.Context a0) throws matrix.util.MatrixException { throw new UnsupportedOperationException("stand-in: BusinessObject.getNextMajorSequence"); }
    public java.lang.String getNextSequence(matrix.db.Context a0) throws matrix.util.MatrixException { throw new UnsupportedOperationException("stand-in: BusinessObject.getNextSequence"); }
    public java.lang.String getObjectId() throws matrix.util.MatrixException { throw new UnsupportedOperationException("stand-in: BusinessObject.getObjectId"); }
    public java.lang.String getObjectId(matrix.db.Context a0) throws matrix.util.MatrixException { throw new UnsupportedOperationException("stand-in: BusinessObject.getObjectId"); }
    public matrix.db.User getOrganizationOwner(matrix.db.Context a0) throws matrix.util.MatrixException { throw new UnsupportedOperationException("stand-in: BusinessObject.getOrganizationOwner"); }
    public matrix.db.Policy getPolicy() throws matrix.util.MatrixException { throw new UnsupportedOperationException("stand-in: BusinessObject.getPolicy"); }
    public matrix.db.Policy getPolicy(matrix.db.Context a0) throws matrix.util.MatrixException { throw new UnsupportedOperationException("stand-in: BusinessObject.getPolicy"); }
    public matrix.db.User getProjectOwner(matrix.db.Context a0) throws matrix.util.MatrixException { throw new UnsupportedOperationException("stand-in: BusinessObject.getProjectOwner"); }
    public java.lang.String getRevision() throws matrix.util.MatrixException { throw new UnsupportedOperationException("stand-in: BusinessObject.getRevision"); }
    public static matrix.db.BusinessObjectWithSelectList getSelectBusinessObjectData(matrix.db.Context a0, java.lang.String[] a1, matrix.util.StringList a2) throws matrix.util.MatrixException { throw new UnsupportedOperationException("stand-in: BusinessObject.getSelectBusinessObjectData"); }
    public static matrix.db.BusinessObjectWithSelectList getSelectBusinessObjectData(matrix.db.Context a0, matrix.util.StringList a1, matrix.util.StringList a2) throws matrix.util.MatrixException { throw new UnsupportedOperationException("stand-in: BusinessObject.getSelectBusinessObjectData"); }
    public static matrix.db.BusinessObjectWithSelectList getSelectBusinessObjectData(matrix.db.Context a0, java.lang.String[] a1, matrix.util.StringList a2, boolean a3) throws matrix.util.MatrixException { throw new UnsupportedOperationException("stand-in: BusinessObject.getSelectBusinessObjectData"); }
    public java.lang.String getSelectData(java.lang.String a0) { throw new UnsupportedOperationException("stand-in: BusinessObject.getSelectData"); }
    public matrix.db.StateList getStates(matrix.db.Context a0) throws matrix.util.MatrixException { throw new UnsupportedOperationException("stand-in: BusinessObject.getStates"); }
    public java.lang.String getTypeName() { throw new UnsupportedOperationException("stand-in: BusinessObject.getTypeName"); }
    public java.lang.String getTypeName(matrix.db.Context a0) throws matrix.util.MatrixException { throw new UnsupportedOperationException("stand-in: BusinessObject.getTypeName"); }
    public java.lang.String getVault() throws matrix.util.MatrixException { throw new UnsupportedOperationException("stand-in: BusinessObject.getVault"); }
    public void open(matrix.db.Context a0) throws matrix.util.MatrixException { throw new UnsupportedOperationException("stand-in: BusinessObject.open"); }
    public void promote(matrix.db.Context a0) throws matrix.util.MatrixException { throw new UnsupportedOperationException("stand-in: BusinessObject.promote"); }
    public matrix.db.BusinessObjectWithSelect select(matrix.db.Context a0, matrix.util.StringList a1) throws matrix.util.MatrixException { throw new UnsupportedOperationException("stand-in: BusinessObject.select"); }
    public matrix.db.BusinessObjectWithSelect select(matrix.db.Context a0, matrix.util.StringList a1, boolean a2) throws matrix.util.MatrixException { throw new UnsupportedOperationException("stand-in: BusinessObject.select"); }
    public java.lang.String select(matrix.db.Context a0, java.lang.String a1, boolean a2) throws matrix.util.MatrixException { throw new UnsupportedOperationException("stand-in: BusinessObject.select"); }
    public void setAttributeValue(matrix.db.Context a0, java.lang.String a1, java.lang.String a2) throws matrix.util.MatrixException { throw new UnsupportedOperationException("stand-in: BusinessObject.setAttributeValue"); }
}
