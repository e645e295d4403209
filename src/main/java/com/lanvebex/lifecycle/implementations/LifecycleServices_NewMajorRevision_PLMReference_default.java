package com.lanvebex.lifecycle.implementations;

import com.lanvebex.lifecycle.itf.ENOLifecycleNewMajorRevisionAdapter;

// Default new major revision implementation for PLMReference, using the adapter behaviour
public class LifecycleServices_NewMajorRevision_PLMReference_default extends ENOLifecycleNewMajorRevisionAdapter
{

}
