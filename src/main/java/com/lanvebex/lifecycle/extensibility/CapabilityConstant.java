/*
 * Holds fixed UUID keys, one per capability, parsed once when the class loads; a malformed string
 * would make class initialisation fail with an IllegalArgumentException.
 */
package com.lanvebex.lifecycle.extensibility;

import java.util.UUID;

public class CapabilityConstant {

	public final static UUID AddPrefix = UUID.fromString("045f08a0-5628-48e6-9f81-3822e3505378");
	
	/**
	 * Expand and RelatedObjects here carry different UUIDs from the same-named constants in
	 * ProviderConstants, so the two classes cannot be swapped.
	 */
	public final static UUID Expand = UUID.fromString("84a058e4-4e05-4fc3-8c2f-ed137631d5ae");
	
	public final static UUID RelatedObjects = UUID.fromString("d4b35923-c853-4522-81ae-cac5e67ac260");
	
	public final static UUID IncludeStructrualObjects = UUID.fromString("23216a08-c15f-4955-853d-79a5d194d04b");
	
	public final static UUID ClearConfigurations = UUID.fromString("d5db4946-a604-4471-97d0-cd4664154a61");
	
	public final static UUID Validation = UUID.fromString("f8cdc53d-3e7a-4336-97cb-9a7be4a1631d");
	
	public final static UUID ManageComposees = UUID.fromString("5be6a456-bebc-4649-8c91-8bd9433ef50d");
	
}
