package com.lanvebex.lifecycle.events;

import static com.lanvebex.lifecycle.events.EventsTransactionListenerTest.log;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.Store;

/**
 * The platform's trigger constructs the event runnables with (context, String[] args), args[0] being the
 * transaction history, and runs them: they send the lifecycle events the history holds.
 */
class EventsRunnablesTest {

	/** The transaction history of a promote of the frozen product to RELEASED, as the trigger passes it. */
	static final String PROMOTED = "id=1001.4.1.4 type=businessobject triggerName=PublishLifecycleEvents history=promote - user: Test Everything  time: 12/1/2026 9:00:00 AM  state: RELEASED";

	@Test
	void eventRunnableSendsStatusChanged() throws Exception {
		Store.reload();
		// Both empty: no event filter and no excluded policy, so the promote's statusChanged goes
		// out.
		String log = log(() -> new LifecycleEventProcessingRunnable(new matrix.db.Context(), new String[] { PROMOTED, "", "" }).run());
		// The events runnable names the event "statusChanged", while the utils runnable sends
		// "StatusChanged". Its Value is the history's "state:".
		assertTrue(log.contains("event 'statusChanged' on 1001.4.1.4"), log);
		assertTrue(log.contains("\"Value\":\"RELEASED\""), log);
	}
}
