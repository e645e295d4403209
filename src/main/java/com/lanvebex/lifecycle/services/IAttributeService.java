/*
 * Reads attribute values of objects by id: as a map for one object, as name and value pairs for
 * one object, or as pair lists keyed by id for several objects.
 */
package com.lanvebex.lifecycle.services;

import com.lanvebex.lifecycle.utils.Pair;

import java.util.List;
import java.util.Map;

import matrix.util.MatrixException;

public interface IAttributeService {
    Map<String, String> getAttributesMap(String id, List<String> attributes) throws MatrixException;
    Map<String, List<Pair<String, String>>> getAttributes(List<String> ids, List<String> attributes) throws MatrixException;
    List<Pair<String, String>> getAttributes(String idString, List<String> attributes) throws MatrixException;
}
