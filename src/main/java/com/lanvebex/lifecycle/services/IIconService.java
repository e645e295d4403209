/*
 * Maps wrapped objects, keyed by id, to Icon beans that callers read back by the same id.
 */
package com.lanvebex.lifecycle.services;

import com.lanvebex.basicServicesClasses.beans.Icon;
import com.lanvebex.basicServicesClasses.itf.ObjectWrapperAbstract;

import java.util.Map;

public interface IIconService {
    Map<String,Icon> getIcons(Map<String, ObjectWrapperAbstract> mapIconObjectId);
}
