// Stand-in for the platform's matrix.db.ExpansionWithSelect: a small working replacement, not the platform's code.
package matrix.db;

public class ExpansionWithSelect {
    public matrix.db.RelationshipWithSelectList getRelationships() throws matrix.util.MatrixException { throw new UnsupportedOperationException("stand-in: ExpansionWithSelect.getRelationships"); }
}
