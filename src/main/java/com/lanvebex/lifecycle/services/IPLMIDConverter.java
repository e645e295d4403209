/*
 * Converts physical ids to PLMID identifiers, singly or as an array, and a PLMID back to an
 * EnoviaID.
 */
package com.lanvebex.lifecycle.services;

import com.lanvebex.lifecycle.utils.EnoviaID;

public interface IPLMIDConverter {
    String PLIDIdentifierFromPID(String pid) throws Exception;
    String[] PLIDIdentifiersFromPIDs(String[] pids) throws Exception;
    EnoviaID PhysicalIDFromPLMIDv2(String plmid) throws Exception;
}
