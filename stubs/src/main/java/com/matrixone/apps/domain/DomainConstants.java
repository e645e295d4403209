// Stand-in for the platform's com.matrixone.apps.domain.DomainConstants: a small working replacement, not the platform's code.
package com.matrixone.apps.domain;

public interface DomainConstants {
    java.lang.Object ATTRIBUTE_DESIGNATED_USER = null;
    java.lang.String DOMAIN_ACCESS_MASK = "DOMAIN_ACCESS_MASK";
    matrix.util.StringList EMPTY_STRINGLIST = null;
    java.lang.String SELECT_ATTRIBUTE_SYNOPSIS = "SELECT_ATTRIBUTE_SYNOPSIS";
    java.lang.Object SELECT_ATTRIBUTE_TITLE = null;
    java.lang.String SELECT_ATTRIBUTE_VNAME = "SELECT_ATTRIBUTE_VNAME";
    java.lang.String SELECT_CURRENT = "SELECT_CURRENT";
    java.lang.String SELECT_ID = "SELECT_ID";
    java.lang.String SELECT_NAME = "SELECT_NAME";
    java.lang.String SELECT_ORIGINATOR = "SELECT_ORIGINATOR";
    java.lang.Object SELECT_OWNER = null;
    java.lang.Object SELECT_TYPE = null;
    java.lang.Object TYPE_ORGANIZATION = null;
    java.lang.Object TYPE_PERSON = null;
    java.lang.Object TYPE_PROJECT = null;
    java.lang.Object TYPE_WORKSPACE = null;
    java.lang.Object TYPE_WORKSPACE_VAULT = null;
}
