/*
 * Adds nothing to LifecycleServices_ChangeMaturity_Base_MCAD, so promote and demote work exactly
 * as there.
 */
package com.lanvebex.lifecycle.implementations;

public class LifecycleServices_ChangeMaturity_MCADDrawing_default extends LifecycleServices_ChangeMaturity_Base_MCAD
		{

}
