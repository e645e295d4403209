/*
 * Holds a module name, a branch name and a branch UUID that starts as an empty string.
 */
package com.lanvebex.lifecycle.itf;

public class MIBModuleBranchPair {

	public String module;
	public String branch;
	public String branch_uuid;

	public MIBModuleBranchPair(String module, String branch) {
		this.module = module;
		this.branch = branch;
		this.branch_uuid = "";
	}

	/**
	 * Uses the UUID once it is non-empty, otherwise the branch name; for example, module m and
	 * branch b with no UUID gives m/b.
	 */
	@Override
	public String toString() {
		if (this.branch_uuid != null && !this.branch_uuid.isEmpty()) {
			return this.module + "/" + this.branch_uuid;
		} else {
			return this.module + "/" + this.branch;
		}
	}

}
