/*
 * Holds the UUID for the expand parser service, parsed once at class load.
 */
package com.lanvebex.lifecycle.extensibility;

import java.util.UUID;

public class ServiceId {

	public final static UUID ExpandParser = UUID.fromString("4bea9d66-8f7c-4742-8ac8-53ecadcc120a");
	
}
