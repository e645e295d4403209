package com.lanvebex.lifecycle.services.attachToFolder;

import java.util.List;

/**
 * Attaches batches of items to folders and reports the outcome per item; folder failures are
 * thrown, not reported.
 */
public interface IAttachToFolder {
	/**
	 * Attaches each item to its folder.
	 * @param data the items and their folders
	 * @return the items attached and the items that failed
	 * @throws AttachToFolderException when a folder cannot be used
	 */
	public Result Attach(List<AttachData> data) throws AttachToFolderException;
}
