/*
 * Implements a related-objects provider with a fixed UUID. For a given object id, it asks a
 * DrawingLocator built on the session context for the linked objects and wraps each one in a
 * RelatedNode.
 */
package com.lanvebex.lifecycle.extensibility.RelatedObjectProvider.Implementation;

import com.lanvebex.lifecycle.extensibility.IAttributeSelect;
import com.lanvebex.lifecycle.extensibility.IRelatedNode;
import com.lanvebex.lifecycle.extensibility.IRelatedObjectsProvider;
import com.lanvebex.lifecycle.extensibility.RelatedNode;
import com.lanvebex.lifecycle.services.DrawingLocator;
import com.lanvebex.lifecycle.utils.ILogger;
import com.lanvebex.lifecycle.utils.Logger;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import matrix.db.Context;

public class Drawing implements IRelatedObjectsProvider {
	public static final UUID id = UUID.fromString("2d87658f-32ca-4a17-a151-3f0263839f48");
	ILogger logger = new Logger();

	@Override
	public UUID getId() {
		return id;
	}

	@Override
	public List<IRelatedNode> get(Context context, String oid, IAttributeSelect attributes) {
		// Return a 'linked' Drawing object
		try {
			// Any exception from the locator or the wrapping is rethrown as a RuntimeException
			// with the original as its cause, so callers get no partial list.
			return Arrays.stream(new DrawingLocator(context).GetObjects(oid)).map(RelatedNode::new).collect(Collectors.toList());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
