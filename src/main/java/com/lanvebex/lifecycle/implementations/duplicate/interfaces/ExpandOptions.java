/*
 * Holds mutable public settings for expanding a structure: callers fill in the level, type lists,
 * selectables and filters, then read them back as query fragments. createBusSelects and
 * createRelSelects merge plain selectables with attribute names wrapped as attribute[name]. The
 * type-string methods fall back to the wildcard when no types are listed. The where-clause methods
 * turn excluded types into a conjunction of kindof tests, except that a non-empty relWhere
 * replaces the relationship clause entirely.
 */
package com.lanvebex.lifecycle.implementations.duplicate.interfaces;

import com.lanvebex.lifecycle.expand.IAttNameConverter;
import com.lanvebex.lifecycle.expand.IAttValueConverter;
import com.lanvebex.lifecycle.expand.IStructureObject;
import com.lanvebex.lifecycle.extensibility.OperationType;
import com.lanvebex.lifecycle.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import matrix.util.StringList;

public class ExpandOptions 
{
    public int level = -1;
    public List<String> relTypes = new ArrayList<>();
    public List<String> busTypes = new ArrayList<>();
    public List<String> excludedRelTypes = new ArrayList<>();
    public List<String> excludedBusTypes = new ArrayList<>();
    public ArrayList<String> busValues = new ArrayList<>();
    public ArrayList<String> relValues = new ArrayList<>();
    public List<String> busAttributes = new ArrayList<>();
    public ArrayList<String> relAttributes = new ArrayList<>();
    public boolean filterRel;
    /**
     * Defaults to accepting every object, so nothing is filtered out unless a caller replaces it.
     */
    public Predicate<IStructureObject> filterPredicate = (x) -> true;
    public boolean convertAttNamesToTags;
    public IAttNameConverter customAttNameConverter = null;
    public IAttValueConverter customAttValueConverter = null;
    public OperationType operationType = OperationType.Duplicate;
    public AutoCloseable transaction = null;
    public boolean preventDups = false;
    public String relWhere = "";

    public StringList createBusSelects()
    {
        return createSelects(busValues, busAttributes);
    }

    public StringList createRelSelects()
    {
        return createSelects(relValues, relAttributes);
    }

    /**
     * Plain selectables come first in list order, then attributes; values [id] with attributes
     * [Title] give [id, attribute[Title]].
     */
    private StringList createSelects(List<String> values, List<String> attributes)
    {
        StringList list = new StringList();

        for (String value : values) list.add(value);

        for (String attribute : attributes) list.add(String.format("attribute[%s]", attribute));

        return list;
    }

    public String createRelTypesString()
    {
        // An empty list yields the wildcard "*"; otherwise ["A","B"] becomes "A,B".
        if (relTypes.isEmpty()) return "*";

        return String.join(",", relTypes);
    }

    public String createBusTypesString()
    {
        if (busTypes.isEmpty()) return "*";

        return String.join(",", busTypes);
    }

    public String createBusWhereClause() {
        if (excludedBusTypes.size() == 0) {
            return "";
        }

        StringBuffer busWhereClauseBuffer = new StringBuffer();

        // Each excluded type becomes a kindof test, joined by &&; [A,B] gives (type.kindof[A] ==
        // 'FALSE') && (type.kindof[B] == 'FALSE').
        for (int i = 0; i < excludedBusTypes.size(); i++) {
            busWhereClauseBuffer.append("(type.kindof[" + excludedBusTypes.get(i) + "] == 'FALSE')");
            if (i != excludedBusTypes.size() - 1) {
                busWhereClauseBuffer.append(" && ");
            }
        }

        return busWhereClauseBuffer.toString();
    }

    public String createRelWhereClause() {
        // A non-empty relWhere takes precedence, so excludedRelTypes is ignored whenever it is
        // set.
        if (!StringUtil.isNullOrEmpty(relWhere)) return relWhere;

        if (excludedRelTypes.size() == 0) {
            return "";
        }

        StringBuffer relWhereClauseBuffer = new StringBuffer();

        for (int i = 0; i < excludedRelTypes.size(); i++) {
            relWhereClauseBuffer.append("(type.kindof[" + excludedRelTypes.get(i) + "] == 'FALSE')");
            if (i != excludedRelTypes.size() - 1) {
                relWhereClauseBuffer.append(" && ");
            }
        }

        return relWhereClauseBuffer.toString();
    }
}
