package com.lanvebex.lifecycle.services.attachToFolder;

import com.lanvebex.lifecycle.utils.EnoviaID;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The items that are in their folder after an attachment, and the items that could not be attached.
 */
public class Result {
	/**
	 * Insertion-ordered and duplicate-free, so a repeated item appears once, in first-seen order.
	 */
	public Set<EnoviaID> attached = new LinkedHashSet<>();
	public Set<EnoviaID> failed = new LinkedHashSet<>();
}
