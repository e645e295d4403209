package com.lanvebex.lifecycle.services.attachToFolder;

import com.lanvebex.lifecycle.utils.EnoviaID;

/**
 * An item to attach to a folder.
 */
public class AttachData {
	/**
	 * The item to attach and the folder it goes into, both fixed at construction.
	 */
	public final EnoviaID item;
	public final EnoviaID folder;

	public AttachData(EnoviaID item, EnoviaID folder) {
		this.item = item;
		this.folder = folder;
	}
}
