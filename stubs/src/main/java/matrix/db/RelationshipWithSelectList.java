// Stand-in for the platform's matrix.db.RelationshipWithSelectList: a small working replacement, not the platform's code.
package matrix.db;

public class RelationshipWithSelectList extends java.util.ArrayList<matrix.db.RelationshipWithSelect> {
}
