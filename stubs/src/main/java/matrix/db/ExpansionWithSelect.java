// Stand-in for the platform's matrix.db.ExpansionWithSelect: a small working replacement, not the platform's code.
package matrix.db;

public class ExpansionWithSelect {
    private final RelationshipWithSelectList relationships;

    public ExpansionWithSelect(RelationshipWithSelectList relationships) { this.relationships = relationships; }

    public matrix.db.RelationshipWithSelectList getRelationships() throws matrix.util.MatrixException { return relationships; }
}
