/*
 * Drives the event runnables directly with a Context and a String[] argument array, and captures
 * the log each run writes to check which events were sent. The history text is args[0], possibly
 * several entries joined by newlines; args[1] and args[2] narrow the events and exclude a policy,
 * and the subscription runnable gets an object id and an operation. Store.reload resets the data
 * before each test.
 */
package com.lanvebex.lifecycle.events;

import static com.lanvebex.lifecycle.events.EventsRunnablesTest.PROMOTED;
import static com.lanvebex.lifecycle.events.EventsTransactionListenerTest.log;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.Store;

/** Rules of the event runnables: event filter, excluded policies, the utils runnable, subscriptions. */
class EventsRunnablesRulesTest {

	/**
	 * A creation entry for object 1001.1.1.1, joined with PROMOTED to give one history holding two
	 * events.
	 */
	static final String CREATED = "id=1001.1.1.1 type=businessobject triggerName=PublishLifecycleEvents history=create - user: Test Everything  time: 12/1/2026 9:00:00 AM  state: IN_WORK";

	@Test
	void onlyTheCheckedEventsOfNonExcludedPoliciesAreSent() throws Exception {
		Store.reload();
		// With "Created" as the second argument, only the creation entry of the two is reported.
		String onlyCreated = log(() -> new LifecycleEventProcessingRunnable(new matrix.db.Context(), new String[] { PROMOTED + "\n" + CREATED, "Created", "" }).run());
		assertFalse(onlyCreated.contains("statusChanged"), onlyCreated);
		assertTrue(onlyCreated.contains("event 'Created' on 1001.1.1.1"), onlyCreated);
		// Passing "VPLM_SMB_Definition" as the third argument suppresses the status change of the
		// promote.
		String excluded = log(() -> new LifecycleEventProcessingRunnable(new matrix.db.Context(), new String[] { PROMOTED, "", "VPLM_SMB_Definition" }).run());
		assertFalse(excluded.contains("statusChanged"), excluded);
	}

	@Test
	void aStatusChangeWithoutItsStateLeavesTheOtherEvents() throws Exception {
		Store.reload();
		// A promote entry with no state part; the creation entry after it must still be reported.
		String promoteWithoutState = "id=1001.4.1.4 type=businessobject triggerName=PublishLifecycleEvents history=promote - user: Test Everything";
		String log = log(() -> new LifecycleEventProcessingRunnable(new matrix.db.Context(), new String[] { promoteWithoutState + "\n" + CREATED, "", "" }).run());
		assertTrue(log.contains("event 'Created' on 1001.1.1.1"), log);
	}

	@Test
	void utilsRunnableSendsCreatedAndStatusChanged() throws Exception {
		Store.reload();
		// This runnable in the utils package takes only the history and reports both entries.
		String log = log(() -> new com.lanvebex.lifecycle.utils.LifecycleEventProcessingRunnable(new matrix.db.Context(), new String[] { PROMOTED + "\n" + CREATED }).run());
		assertTrue(log.contains("event 'StatusChanged' on 1001.4.1.4"), log);
		assertTrue(log.contains("event 'Created' on 1001.1.1.1"), log);
	}

	@Test
	void subscriptionRunnableNotifiesOnlyWhenTheObjectHasSubscribers() throws Exception {
		Store.reload();
		String none = log(() -> new LifecycleSubscriptionProcessingRunnable(new matrix.db.Context(), new String[] { "1001.4.1.4", "Promote", "" }).run());
		assertFalse(none.contains("notification not sent"), none);
		Store s = Store.get();
		// Linking a holder to the product and a Person to the holder gives the object one
		// subscriber, whose name then appears in users_target.
		Store.Obj holder = s.create("Publish Subscribe", "ps-1", "-", null, "Test Everything");
		s.connect("Publish Subscribe", s.obj("1001.4.1.4"), holder);
		s.connect("Subscribed Person", holder, s.create("Person", "Jane Reader", "-", null, "Test Everything"));
		String log = log(() -> new LifecycleSubscriptionProcessingRunnable(new matrix.db.Context(), new String[] { "1001.4.1.4", "Promote", "" }).run());
		assertTrue(log.contains("notification not sent"), log);
		assertTrue(log.contains("\"users_target\":[\"Jane Reader\"]"), log);
		assertTrue(log.contains("\"COLLAB_SPACE\":\"Common Space\""), log);
	}
}
