/*
 * Holds one security context checked by SecurityContextFilter: the full string, its cs and role,
 * and two flags.
 */
package com.lanvebex.lifecycle.utils;

public class SecurityContextInfo {
    public String secCtx;
    public String cs;
    public String role;
    public boolean isFiltered;
    public boolean isPrivate;

    /**
     * isPrivate comes before isFiltered in this parameter list.
     */
    public SecurityContextInfo(String secCtx, String cs, String role, boolean isPrivate, boolean isFiltered) {
        this.secCtx = secCtx;
        this.cs = cs;
        this.role = role;
        this.isFiltered = isFiltered;
        this.isPrivate = isPrivate;
    }
}
