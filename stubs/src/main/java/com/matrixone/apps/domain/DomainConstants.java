// Stand-in for the platform's com.matrixone.apps.domain.DomainConstants: a small working replacement, not the platform's code.
package com.matrixone.apps.domain;

import matrix.util.StringList;

/** Schema names and select expressions the product uses through DomainConstants/DomainObject. */
public interface DomainConstants {
    String SELECT_ID = "id";
    String SELECT_TYPE = "type";
    String SELECT_NAME = "name";
    String SELECT_CURRENT = "current";
    String SELECT_OWNER = "owner";
    String SELECT_ORIGINATOR = "attribute[Originator]";
    String SELECT_ATTRIBUTE_TITLE = "attribute[Title]";
    String SELECT_ATTRIBUTE_VNAME = "attribute[PLMEntity.V_Name]";
    String SELECT_ATTRIBUTE_SYNOPSIS = "attribute[PLMEntity.V_description]";
    String ATTRIBUTE_DESIGNATED_USER = "Designated User";
    String TYPE_ORGANIZATION = "Organization";
    String TYPE_PERSON = "Person";
    String TYPE_PROJECT = "Project";
    String TYPE_WORKSPACE = "Workspace";
    String TYPE_WORKSPACE_VAULT = "Workspace Vault";
    StringList EMPTY_STRINGLIST = new StringList();

    /** Logical access names of the ownership model. */
    enum DOMAIN_ACCESS_MASK {
        FULL("Full"), OWNER("Owner"), READ_WRITE("Read Write"), ADD("Add"), REMOVE("Remove"), ADD_REMOVE("Add Remove"),
        AUTHOR("Author"), READ("Read"), READER("Reader"), BASIC("Basic"), VIEWER("Viewer");

        private final String label;

        DOMAIN_ACCESS_MASK(String label) {
            this.label = label;
        }

        @Override
        public String toString() {
            return label;
        }
    }
}
