/*
 * Holds one aggregated child: its DomainObject, physical id, type, and relation id and type.
 */
package com.lanvebex.lifecycle.services;

import com.matrixone.apps.domain.DomainObject;

public class AggregatedRepChild {
	
	public DomainObject domainObject; 
	
	public String pid; 
	public String type; 
	public String relPid; 
	public String relType; 

}
