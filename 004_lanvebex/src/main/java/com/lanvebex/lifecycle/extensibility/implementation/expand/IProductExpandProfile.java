/*
 * Supplies the expand settings that a product expansion runs with.
 */
package com.lanvebex.lifecycle.extensibility.implementation.expand;

import com.lanvebex.lifecycle.implementations.duplicate.interfaces.ExpandOptions;

public interface IProductExpandProfile {

	ExpandOptions getExpandOptions();
}
