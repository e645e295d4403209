package com.lanvebex.lifecycle.events;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

import standin.Store;

/**
 * The data file names ENOLifecycleEventImportTransactionListener; on a commit the platform calls it, and it
 * sends a Created event for each object the transaction created (the message stand-in logs the event).
 */
class EventsTransactionListenerTest {

	/**
	 * Like Runnable, but it may throw checked exceptions, so lambdas can call start, create and
	 * commit directly.
	 */
	interface Work {
		void run() throws Exception;
	}

	/** What the work writes to the log (System.err, where slf4j-simple writes). */
	static String log(Work work) throws Exception {
		// System.err is restored in finally, so a failing work does not leave later tests writing
		// into this buffer.
		PrintStream err = System.err;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Autoflush, so nothing the work wrote is still held in the PrintStream when the buffer is
		// read.
		System.setErr(new PrintStream(out, true));
		try {
			work.run();
		} finally {
			System.setErr(err);
		}
		return out.toString();
	}

	static String createIn(matrix.db.Context ctx) {
		// Created under the context's user, inside the open transaction, so that the commit
		// reports it as a new object.
		return Store.get().create("VPMReference", "prd-new", "A", "VPLM_SMB_Definition", ctx.getUser()).id;
	}

	@Test
	void commitSendsCreatedForTheNewObject() throws Exception {
		Store.reload();
		matrix.db.Context ctx = new matrix.db.Context();
		String[] id = new String[1];
		String log = log(() -> {
			ctx.start(true);
			// The create must fall between start and commit. Otherwise the listener sees no object
			// created by the transaction.
			id[0] = createIn(ctx);
			ctx.commit();
		});
		assertTrue(log.contains("event 'Created' on " + id[0]), log);
	}

	@Test
	void noEventWhenThePublishingTriggerIsInactive() throws Exception {
		Store.reload();
		matrix.db.Context ctx = new matrix.db.Context();
		// the trigger parameters object of the lifecycle events is not Active
		Store.get().obj("1001.13.1.13").current = "Inactive";
		String inactive = log(() -> {
			ctx.start(true);
			createIn(ctx);
			ctx.commit();
		});
		assertFalse(inactive.contains("event 'Created'"), inactive);
	}
}
