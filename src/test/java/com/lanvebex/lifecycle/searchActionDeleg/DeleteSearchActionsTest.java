/*
 * Loads the delete delegation class by name, as the search framework does, and asks it for the
 * actions on one object, given through an ActionsHelper whose request names the client app. The
 * checks read the actions the delegation stored on the helper's first object; their id, title and
 * multi-selection flag differ by app.
 */
package com.lanvebex.lifecycle.searchActionDeleg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.lanvebex.search_navigate.delegation.ISearchActionsDelegation;
import com.lanvebex.search_navigate.delegation.utils.ActionsHelper;
import com.lanvebex.search_navigate.delegation.utils.ObjectInfo;
import com.lanvebex.search_navigate.delegation.utils.SearchAction;

import jakarta.json.Json;
import matrix.db.Context;
import standin.Store;

/** The search framework asks the delegation it loads by name for the actions on the objects it shows. */
class DeleteSearchActionsTest {

	private static ActionsHelper helper(String app, String pid) {
		// The request JSON carries only the client app identifier.
		String request = "{\"applicativeInfo\":{\"clientAppInfo\":{\"identifier\":\"" + app + "\"}}}";
		return new ActionsHelper(new Context(), List.of(new ObjectInfo(pid)), Json.createReader(new StringReader(request)).readObject());
	}

	private static ISearchActionsDelegation delegation() throws Exception {
		// Class.forName with a reflective no-argument constructor mirrors loading by name and
		// fails the test if the class or that constructor is missing.
		return (ISearchActionsDelegation) Class.forName("com.lanvebex.lifecycle.searchActionDeleg.ENOLifecycleDeleteSearchActions")
				.getDeclaredConstructor().newInstance();
	}

	@Test
	void productGetsTheDeleteAction() throws Exception {
		Store.reload();
		ActionsHelper h = helper("3DSpace", "A0000000000000000000000000000001");
		ISearchActionsDelegation d = delegation();
		d.computeActions(h);
		List<SearchAction> actions = h.getObjects().get(0).getActionObject().getActions();
		assertEquals(1, actions.size());
		assertEquals("enovialifecycle_custo_delete_3DSpace", actions.get(0).getId());
		assertEquals("Delete", actions.get(0).getTitle());
		assertEquals(false, actions.get(0).isMultisel());
	}

	@Test
	void dashboardGetsTheMultiSelectionAction() throws Exception {
		Store.reload();
		ActionsHelper h = helper("3DDashboard", "A0000000000000000000000000000006");
		// This case calls getAllActions rather than computeActions and checks only the first
		// action.
		delegation().getAllActions(h);
		SearchAction action = h.getObjects().get(0).getActionObject().getActions().get(0);
		assertEquals("enovialifecycle_custo_newdelete_3DSpace", action.getId());
		assertTrue(action.isMultisel());
	}
}
