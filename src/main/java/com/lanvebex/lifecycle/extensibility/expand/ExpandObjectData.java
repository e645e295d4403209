/*
 * Entry queued by ExpandProviderBucket, holding a pid, its type and whether it is a root; entries
 * are ordered by comparing pids as strings.
 */
package com.lanvebex.lifecycle.extensibility.expand;

class ExpandObjectData implements Comparable<ExpandObjectData> {
	public boolean isRoot;
	public String pid;
	public String type;

	public ExpandObjectData(String pid, String type, boolean isRoot){
		this.pid = pid;
		this.type = type;
		this.isRoot = isRoot;
	}

	@Override
	public int compareTo(ExpandObjectData other) {
		return this.pid.compareTo(other.pid);
	}
}
