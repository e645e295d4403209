/*
 * Returns the title attribute name for a type, if there is one.
 */
package com.lanvebex.lifecycle.services;

import java.util.Optional;

public interface ITypeToTitleAttribute {
	Optional<String> getTitleAtt(String typeECMORW);
}
