/*
 * Groups the input by folder in first-seen order, then for each folder reads its items' physical
 * ids once and adds only the items not already there, one at a time, so a failed add marks just
 * that item failed while items already present count as attached. A folder that cannot be opened
 * or read throws AttachToFolderException at once; items added to earlier folders stay added but no
 * result is returned.
 */
package com.lanvebex.lifecycle.services.attachToFolder;

import com.lanvebex.lifecycle.utils.EnoviaID;
import com.matrixone.apps.common.WorkspaceVault;
import com.matrixone.apps.domain.util.ContextUtil;
import com.matrixone.apps.domain.util.MapList;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.Context;
import matrix.util.StringList;

/**
 * Attaches items to folders (workspace vaults): each folder gets the items it does not already hold.
 */
public class AttachToFolder implements IAttachToFolder {
	private Context context;
	/**
	 * Never reset, so once set it stays true for every later Attach on the same instance.
	 */
	private boolean errorsEncountered = false;

	public AttachToFolder(Context context) {
		this.context = context;
	}

	/**
	 * @return true when an item could not be attached or a folder could not be used
	 */
	public boolean ErrorsEncountered() {
		return errorsEncountered;
	}

	@Override
	public Result Attach(List<AttachData> data) throws AttachToFolderException {
		Result result = new Result();

		// group the items by folder, keeping their order
		Map<EnoviaID, List<EnoviaID>> itemsByFolder = new LinkedHashMap<>();
		for (AttachData attach : data) {
			itemsByFolder.computeIfAbsent(attach.folder, k -> new ArrayList<>()).add(attach.item);
		}

		for (Map.Entry<EnoviaID, List<EnoviaID>> entry : itemsByFolder.entrySet()) {
			String folderId = entry.getKey().toString();
			WorkspaceVault folder;
			Set<String> existingIds = new HashSet<>();
			try {
				folder = new WorkspaceVault(folderId);
				MapList items;
				ContextUtil.pushContext(context);
				// The finally pops the pushed context even when getItems throws, so the read never
				// leaves it on the stack.
				try {
					items = folder.getItems(context, new StringList("physicalid"), new StringList(), "", "");
				} finally {
					ContextUtil.popContext(context);
				}
				if (items != null) {
					for (int i = 0; i < items.size(); i++) {
						existingIds.add((String) ((Map<?, ?>) items.get(i)).get("physicalid"));
					}
				}
			} catch (Exception e) {
				errorsEncountered = true;
				throw new AttachToFolderException("Cannot use folder " + folderId, e.getLocalizedMessage(), e);
			}

			for (EnoviaID item : entry.getValue()) {
				String itemId = item.toString();
				if (existingIds.contains(itemId)) {
					result.attached.add(item);
					continue;
				}
				try {
					folder.addItems(context, new String[] { itemId }, false);
					// Recording the id makes a repeated item for the same folder count as attached
					// without a second add.
					existingIds.add(itemId);
					result.attached.add(item);
				} catch (Exception e) {
					errorsEncountered = true;
					result.failed.add(item);
				}
			}
		}
		return result;
	}
}
