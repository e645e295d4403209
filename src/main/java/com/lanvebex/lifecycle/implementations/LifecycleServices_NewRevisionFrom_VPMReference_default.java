/*
 * Inherits all new-revision-from behavior from ENOLifecycleNewRevisionFromAdapter, overriding
 * nothing.
 */
package com.lanvebex.lifecycle.implementations;

import com.lanvebex.lifecycle.itf.ENOLifecycleNewRevisionFromAdapter;

public class LifecycleServices_NewRevisionFrom_VPMReference_default extends ENOLifecycleNewRevisionFromAdapter {
	
}
