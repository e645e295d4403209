/*
 * Value kinds for expand options, shared by ExpandOption declarations and ExpandOptionValue
 * settings.
 */
package com.lanvebex.lifecycle.extensibility;

public enum ExpandOptionType {
	BOOL,
	STRING,
	INT,
}
