// Stand-in for the platform's matrix.db.RelationshipWithSelect: a small working replacement, not the platform's code.
package matrix.db;

public class RelationshipWithSelect extends matrix.db.Relationship {
    public matrix.db.BusinessObject getFrom() throws matrix.util.MatrixException { throw new UnsupportedOperationException("stand-in: RelationshipWithSelect.getFrom"); }
    public matrix.db.RelationshipType getRelationshipType() throws matrix.util.MatrixException { throw new UnsupportedOperationException("stand-in: RelationshipWithSelect.getRelationshipType"); }
    public java.lang.String getSelectData(java.lang.String a0) { throw new UnsupportedOperationException("stand-in: RelationshipWithSelect.getSelectData"); }
    public matrix.db.BusinessObjectWithSelect getTarget() throws matrix.util.MatrixException { throw new UnsupportedOperationException("stand-in: RelationshipWithSelect.getTarget"); }
    public java.lang.String getTargetSelectData(java.lang.String a0) throws matrix.util.MatrixException { throw new UnsupportedOperationException("stand-in: RelationshipWithSelect.getTargetSelectData"); }
    public matrix.db.BusinessObject getTo() throws matrix.util.MatrixException { throw new UnsupportedOperationException("stand-in: RelationshipWithSelect.getTo"); }
    public java.lang.String getTypeName() throws matrix.util.MatrixException { throw new UnsupportedOperationException("stand-in: RelationshipWithSelect.getTypeName"); }
}
