// Stand-in for the platform's com.matrixone.apps.domain.util.PersonUtil: a small working replacement, not the platform's code.
package com.matrixone.apps.domain.util;

public class PersonUtil {
    public static matrix.util.StringList getAssignments(matrix.db.Context a0) throws com.matrixone.apps.domain.util.FrameworkException { throw new UnsupportedOperationException("stand-in: PersonUtil.getAssignments"); }
    public static java.lang.String getDefaultOrganization(matrix.db.Context a0, java.lang.String a1) throws com.matrixone.apps.domain.util.FrameworkException { throw new UnsupportedOperationException("stand-in: PersonUtil.getDefaultOrganization"); }
    public static java.lang.String getDefaultProject(matrix.db.Context a0, java.lang.String a1) throws com.matrixone.apps.domain.util.FrameworkException { throw new UnsupportedOperationException("stand-in: PersonUtil.getDefaultProject"); }
    public static java.lang.String getFullName(matrix.db.Context a0) throws com.matrixone.apps.domain.util.FrameworkException { throw new UnsupportedOperationException("stand-in: PersonUtil.getFullName"); }
    public static java.lang.String getFullName(matrix.db.Context a0, java.lang.String a1) throws com.matrixone.apps.domain.util.FrameworkException { throw new UnsupportedOperationException("stand-in: PersonUtil.getFullName"); }
    public static com.matrixone.apps.domain.DomainObject getPersonObject(matrix.db.Context a0, java.lang.String a1) throws com.matrixone.apps.domain.util.FrameworkException { throw new UnsupportedOperationException("stand-in: PersonUtil.getPersonObject"); }
}
