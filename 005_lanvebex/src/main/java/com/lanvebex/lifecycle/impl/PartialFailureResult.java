package com.lanvebex.lifecycle.impl;

/**
 * Generic class containing results after a partial failure processing
 */
class PartialFailureResult {
	/**
	 * The number of iteration failures for a specific order to trigger in a partial failure case
	 */
	private int counterForPartialFailure = 0;

	/**
	 * The Boolean that tells if there is a need to launch a Partial Failure Mode. Put to true by any Worker that detects a partial failure case
	 */
	private boolean isEventualPartialFailure = false;

	public PartialFailureResult() {
	}

	public int getCounterForPartialFailure() {
		return counterForPartialFailure;
	}
	public void setCounterForPartialFailure(int i) {
		counterForPartialFailure = i;
	}

	public boolean isEventualPartialFailure() {
		return isEventualPartialFailure;
	}

	public void setEventualPartialFailure(boolean status) {
		isEventualPartialFailure = status;
	}



}
