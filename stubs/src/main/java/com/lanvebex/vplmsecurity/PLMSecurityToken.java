// Stand-in for the platform's com.lanvebex.vplmsecurity.PLMSecurityToken: a small working replacement, not the platform's code.
package com.lanvebex.vplmsecurity;

/** The parts of the context's security context "ctx::Role.Organization.Project" (loaded by name by the product). */
public class PLMSecurityToken {

    private final String role, organization, project;

    public PLMSecurityToken(matrix.db.Context context) {
        String sc = context.getRole() == null ? "" : context.getRole();
        if (sc.startsWith("ctx::")) sc = sc.substring(5);
        String[] parts = sc.split("\\.", 3);
        role = parts.length > 0 ? parts[0] : "";
        organization = parts.length > 1 ? parts[1] : "";
        project = parts.length > 2 ? parts[2] : "";
    }

    public String getRoleId() {
        return role;
    }

    public String getOrganizationId() {
        return organization;
    }

    public String getProjectId() {
        return project;
    }
}
