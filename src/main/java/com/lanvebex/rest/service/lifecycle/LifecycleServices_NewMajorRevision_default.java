/*
 * Default new-major-revision adapter that adds nothing: its constructor only calls the
 * ENOLifecycleNewMajorRevisionAdapter constructor, so all behavior is inherited.
 */
package com.lanvebex.rest.service.lifecycle;

import com.lanvebex.lifecycle.itf.ENOLifecycleNewMajorRevisionAdapter;

/**
 * Default extension of the ENOLifecycleNewMajorRevisionAdapter.
 */
class LifecycleServices_NewMajorRevision_default extends ENOLifecycleNewMajorRevisionAdapter
{
   /**
    * Default constructor
    */
   public LifecycleServices_NewMajorRevision_default()
   {
      super();
   }

}
