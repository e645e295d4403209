/*
 * Navigates composition links between products and the embedded components or virtual parts they
 * contain, and classifies objects as one kind or the other. Each public method forwards to one of
 * four private routines. Each routine checks its arguments, runs one batched select over all given
 * ids, and walks the returned select lists in parallel by index to build a new map. No state is
 * kept between calls beyond the constants. A null context or id list raises INVALID_PARAMETER, and
 * a MatrixException from the query is rethrown as UNKNOWN_ERROR.
 */
package com.lanvebex.vplm.xcad.ec.nav.impl.v1;

import com.lanvebex.vplm.xcad.ec.nav.interfaces.IVPLMXCADECNav;
import com.lanvebex.vplm.xcad.ec.nav.utility.VPLMXCADECException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.BusinessObjectWithSelectList;
import matrix.db.Context;
import matrix.util.MatrixException;
import matrix.util.StringList;

/**
 * Default implementation of Object navigator for EC Object 
 *
 */
public class VPLMXCADECNav implements IVPLMXCADECNav {

	/**
	 * Relationship type that every navigation select expression is built on.
	 */
	protected static final String COMPOSITION_LINK_TYPE = "XCADComposition";
	/**
	 * Relationship ends used as prefixes of select expressions; putting FROM first selects links
	 * leaving the queried objects, and TO first selects links arriving at them.
	 */
	protected static final String FROM = "from";
	protected static final String TO = "to";
	/**
	 * Value of the usage attribute that separates a virtual part from a plain embedded component.
	 */
	protected static final String s3DPartUsage = "3DPart";

	/**
	 * Returns each found object's category string as produced by verifyECs, without reducing it to
	 * a boolean.
	 */
	public Map<String, String> isECorVP(Context ctx, List<String> objectIds) throws VPLMXCADECException {
		return verifyECs(ctx, objectIds);
	}

	@Override
	public Map<String,Boolean> isEC(Context ctx, List<String> objectIds) throws VPLMXCADECException {
		// Virtual parts are counted as embedded components here
		Map<String, String> verifyFromEcs = verifyECs(ctx, objectIds);

		Map<String,Boolean> islist = new HashMap<String, Boolean>();
		for (Map.Entry<String, String> set1 : verifyFromEcs.entrySet()) {
			// Both non-empty categories count as true. For example, an object with the
			// embedded-component interface and usage "3DPart" is mapped to "VirtualPart", which
			// gives true here; an object without the interface is mapped to "" and gives false.
			islist.put(set1.getKey(), set1.getValue().equals("EmbeddedComponent") || set1.getValue().equals("VirtualPart"));
		}
		return islist;
	}

	@Override
	public Map<String, List<String>> GetECsFromProducts(Context ctx, List<String> objectIds) throws VPLMXCADECException {
		return getComposedObjects(ctx, objectIds);
	}

	public Map<String, Map<String, List<String>>> GetECsAndVPsFromProducts(Context ctx, List<String> objectIds) throws VPLMXCADECException {
		return getComposedObjectsWithVP(ctx, objectIds);
	}

	/**
	 * Returns the single parent product of each component, built from getComposingObjects.
	 */
	public Map<String, String> GetProductFromECs(Context ctx, List<String> objectIds) throws VPLMXCADECException {

		Map<String, List<String>> pECparentsMap = getComposingObjects(ctx, objectIds);

		Map<String, String> mapParentECPart = new HashMap<String, String>();

		for (Map.Entry<String, List<String>> entrySet : pECparentsMap.entrySet()) {
			String son = entrySet.getKey();
			List<String> parentList = entrySet.getValue();
			// Lists are created only when a parent is added, so none is empty; this rejects
			// components with two or more parents. A component with no composition link has no
			// entry at all and is simply missing from the result.
			if(parentList.size() != 1) {
				throw new VPLMXCADECException("Multi Parent case not handled by GetProductFromECs !", VPLMXCADECException.ExceptionType.UNKNOWN_ERROR);
			}
			else {
				mapParentECPart.put(son, parentList.get(0));
			}


		}

		return mapParentECPart;
	}

	@Override
	public Map<String, List<String>> GetProductsFromECs(Context ctx, List<String> objectIds) throws VPLMXCADECException {
		return getComposingObjects(ctx, objectIds);
	}

	/**
	 * Classifies each object by reading its physical id, whether it carries the embedded-component
	 * interface, and its usage attribute. The result is keyed by physical id, not by the id that
	 * was passed in.
	 */
	private Map<String, String> verifyECs(Context ctx, List<String> objectIds) throws VPLMXCADECException {
		if (null == ctx || null == objectIds) {
			throw new VPLMXCADECException("Navigation failed on EC/Product", VPLMXCADECException.ExceptionType.INVALID_PARAMETER);
		}

		// Return map of object ids to their category (virtual part, embedded component or none).
		Map<String,String> resMap = new HashMap<String, String>();

		// List of ids for the query
		String[] idsArray= new String[objectIds.size()];
		objectIds.toArray(idsArray);

		BusinessObjectWithSelectList objects = null;

		List<String> objPattern = new ArrayList<String>();
		// The select order must match the index-based lookups into objPattern inside the loop.
		objPattern.add("physicalid");
		objPattern.add("interface[XCADEmbeddedCmp]");
		objPattern.add("attribute[PLMEntity.V_usage]");

		try {
			objects = BusinessObject.getSelectBusinessObjectData(
					ctx,
					idsArray,
					StringList.create(objPattern));

			for (Iterator<?> iterator = objects.iterator(); iterator
					.hasNext();) {
				BusinessObjectWithSelect bws = (BusinessObjectWithSelect) iterator
						.next();
				// The three select lists of one object are read in parallel, with index i in each
				// list referring to the same object.
				StringList ids = bws.getSelectDataList(objPattern.get(0));
				StringList isVPList = bws.getSelectDataList(objPattern.get(1));
				StringList usageList = bws.getSelectDataList(objPattern.get(2));

				if (null != ids && null != isVPList) {
					for (int i = 0; i < ids.size(); i++) {
						String id        = (String) ids.get(i);
						String isVP      = (String) isVPList.get(i);
						// A missing usage list is treated as no usage, which rules out the
						// virtual-part case.
						String usageType = (null != usageList) ? (String) usageList.get(i) : null;

						// A virtual part needs both the interface value "TRUE" and usage "3DPart";
						// the interface alone gives "EmbeddedComponent", and anything else gives
						// an empty category.
						if (s3DPartUsage.equals(usageType)  && isVP.equals("TRUE")) {
							resMap.put(id, "VirtualPart");
						}
						else if (isVP.equals("TRUE"))
							resMap.put(id, "EmbeddedComponent");
						else
							resMap.put(id, "");

					}

				}

			}

			return resMap;
		}

		catch (MatrixException e) {
			// The stack trace is printed before the database error is replaced by the generic
			// exception, which does not carry the original cause.
			e.printStackTrace();
			throw new VPLMXCADECException("Retrieve dependency link failed", VPLMXCADECException.ExceptionType.UNKNOWN_ERROR);

		}

	}

	/**
	 * Maps each queried product's physical id to the physical ids of the children at the "to" end
	 * of its outgoing composition links.
	 */
	private Map<String, List<String>> getComposedObjects(Context ctx, List<String> objectIds) throws VPLMXCADECException {

		if (null == ctx || null == objectIds) {
			throw new VPLMXCADECException("Navigation failed on Product/EC", VPLMXCADECException.ExceptionType.INVALID_PARAMETER);
		}

		// Return map of children categorized in a subfolder of the returned map.
		Map<String, List<String>> resMap = new HashMap<String, List<String>>();

		// List of ids for the query
		String[] idsArray= new String[objectIds.size()];
		objectIds.toArray(idsArray);

		String[] objectEnds = { FROM, TO };

		BusinessObjectWithSelectList objects = null;

		List<String> objPattern = new ArrayList<String>();
		// The three selects follow each outgoing link to get the link id, the child id and the
		// parent id. The parent id, the queried object itself, becomes the map key.
		objPattern.add(objectEnds[0] + '[' + COMPOSITION_LINK_TYPE + ']' + ".physicalid");
		objPattern.add(objectEnds[0] + '[' + COMPOSITION_LINK_TYPE + ']' + ".to" + ".physicalid");
		objPattern.add(objectEnds[0] + '[' + COMPOSITION_LINK_TYPE + ']' + ".from" + ".physicalid");

		try {
			objects = BusinessObject.getSelectBusinessObjectData(
					ctx,
					idsArray,
					StringList.create(objPattern ));

			for (Iterator<?> iterator = objects.iterator(); iterator
					.hasNext();) {
				BusinessObjectWithSelect bws = (BusinessObjectWithSelect) iterator
						.next();
				StringList ids = bws.getSelectDataList(objPattern.get(0));
				StringList cids = bws.getSelectDataList(objPattern.get(1));
				StringList fids = bws.getSelectDataList(objPattern.get(2));

				if (null != ids && null != cids) {
					for (int i = 0; i < ids.size(); i++) {
						String id = (String) ids.get(i);
						String cid = (String) cids.get(i);
						String fid = (String) fids.get(i);

						// Import that is a "EC" object
						// insert in the identifier list in the map categorized in a key.
						List<String> idlist = null;
						// The first child seen for a parent creates its list, and later children
						// are appended. A parent linked to children c1 and c2 ends up as {parent:
						// [c1, c2]}.
						if ( resMap.get(fid) == null) {
							idlist = new ArrayList<String>();
							resMap.put(fid, idlist);
						} 
						resMap.get(fid).add( cid );
					}
				}
			}

			return resMap;
		}

		catch (MatrixException e) {
			throw new VPLMXCADECException("Retrieve dependency link failed", VPLMXCADECException.ExceptionType.UNKNOWN_ERROR);

		}

	}

	/**
	 * Works like getComposedObjects, but splits the children by their usage attribute into two
	 * nested maps.
	 */
	private Map<String, Map<String, List<String>>> getComposedObjectsWithVP(Context ctx, List<String> objectIds) throws VPLMXCADECException {

		if (null == ctx || null == objectIds) {
			throw new VPLMXCADECException("Navigation failed on Product/EC", VPLMXCADECException.ExceptionType.INVALID_PARAMETER);
		}

		// State About embedded components or virtual parts
		Map<String, Map<String, List<String>>> resMap = new HashMap<String, Map<String, List<String>>>();
		Map<String, List<String>> subEmbedd = new HashMap<String, List<String>>();
		Map<String, List<String>> subVParts = new HashMap<String, List<String>>();

		// Both category maps are placed in the result up front, so callers always find both keys,
		// even when a map stays empty.
		resMap.put("Embedded Component List", subEmbedd);
		resMap.put("Virtual Part List", subVParts);  

		// List of ids for the query
		String[] idsArray= new String[objectIds.size()];
		objectIds.toArray(idsArray);

		String[] objectEnds = { FROM, TO };

		BusinessObjectWithSelectList objects = null;

		List<String> objPattern = new ArrayList<String>();
		objPattern.add(objectEnds[0] + '[' + COMPOSITION_LINK_TYPE + ']' + ".physicalid");
		objPattern.add(objectEnds[0] + '[' + COMPOSITION_LINK_TYPE + ']' + ".to" + ".physicalid");
		objPattern.add(objectEnds[0] + '[' + COMPOSITION_LINK_TYPE + ']' + ".from" + ".physicalid");
		// The fourth select reads the usage of the child at the "to" end, not of the queried
		// product.
		objPattern.add(objectEnds[0] + '[' + COMPOSITION_LINK_TYPE + ']' + ".to" + ".attribute[PLMEntity.V_usage]");

		try {
			objects = BusinessObject.getSelectBusinessObjectData(
					ctx,
					idsArray,
					StringList.create(objPattern ));

			for (Iterator<?> iterator = objects.iterator(); iterator
					.hasNext();) {
				BusinessObjectWithSelect bws = (BusinessObjectWithSelect) iterator
						.next();
				StringList ids = bws.getSelectDataList(objPattern.get(0));
				StringList cids = bws.getSelectDataList(objPattern.get(1));
				StringList fids = bws.getSelectDataList(objPattern.get(2));
				StringList usageList = bws.getSelectDataList(objPattern.get(3));

				if (null != ids && null != cids) {
					for (int i = 0; i < ids.size(); i++) {
						String id = (String) ids.get(i);
						String cid = (String) cids.get(i);
						String fid = (String) fids.get(i);

						String usageType = (String) usageList.get(i);

						// A child with usage "3DPart" is filed as a virtual part under its parent.
						// Any other usage, including none, is filed as an embedded component.
						if (s3DPartUsage.equals(usageType) ) {
							List<String> idlist = null;
							if ( subVParts.get(fid) == null) {
								idlist = new ArrayList<String>();
								subVParts.put(fid, idlist);
							} 
							subVParts.get(fid).add( cid );
						} else {
							// Import that is a "EC" object
							// insert in the identifier list in the map categorized in a key.
							List<String> idlist = null;
							if ( subEmbedd.get(fid) == null) {
								idlist = new ArrayList<String>();
								subEmbedd.put(fid, idlist);
							} 
							subEmbedd.get(fid).add( cid );

						}
					}
				}
			}

			return resMap;
		}

		catch (MatrixException e) {
			throw new VPLMXCADECException("Retrieve dependency link failed", VPLMXCADECException.ExceptionType.UNKNOWN_ERROR);

		}

	}

	/**
	 * Reverse of getComposedObjects: maps each queried component's physical id to the parents at
	 * the "from" end of its incoming composition links.
	 */
	private Map<String, List<String>> getComposingObjects(Context ctx, List<String> objectIds) throws VPLMXCADECException {

		if (null == ctx || null == objectIds) {
			throw new VPLMXCADECException("Navigation failed on EC/Product", VPLMXCADECException.ExceptionType.INVALID_PARAMETER);
		}

		// Return map of parents categorized in a subfolder of the returned map.
		Map<String, List<String>> resMap = new HashMap<String, List<String>>();

		// List of ids for the query
		String[] idsArray= new String[objectIds.size()];
		objectIds.toArray(idsArray);

		// TO comes first here, so the selects follow links arriving at the queried objects rather
		// than links leaving them.
		String[] objectEnds = { TO, FROM };

		BusinessObjectWithSelectList objects = null;

		List<String> objPattern = new ArrayList<String>();
		objPattern.add(objectEnds[0] + '[' + COMPOSITION_LINK_TYPE + ']' + ".physicalid");
		// In this routine cid holds the parent id and fid holds the queried component's own id,
		// which becomes the map key.
		objPattern.add(objectEnds[0] + '[' + COMPOSITION_LINK_TYPE + ']' + ".from" + ".physicalid");
		objPattern.add(objectEnds[0] + '[' + COMPOSITION_LINK_TYPE + ']' + ".to" + ".physicalid");

		try {
			objects = BusinessObject.getSelectBusinessObjectData(
					ctx,
					idsArray,
					StringList.create(objPattern ));

			for (Iterator<?> iterator = objects.iterator(); iterator
					.hasNext();) {
				BusinessObjectWithSelect bws = (BusinessObjectWithSelect) iterator
						.next();
				StringList ids = bws.getSelectDataList(objPattern.get(0));
				StringList cids = bws.getSelectDataList(objPattern.get(1));
				StringList fids = bws.getSelectDataList(objPattern.get(2));

				if (null != ids && null != cids) {
					for (int i = 0; i < ids.size(); i++) {
						String id = (String) ids.get(i);
						String cid = (String) cids.get(i);
						String fid = (String) fids.get(i);

						// insert in the parent list in the list categorized in a key.
						if ( ! resMap.containsKey(fid)) {
							List<String> idlist = new ArrayList<String>();
							resMap.put(fid, idlist);
						} 
						// A component used by two products collects both parent ids in one list,
						// which is the case GetProductFromECs rejects.
						resMap.get(fid).add( cid );
					}
				}
			}

			return resMap;
		}

		catch (MatrixException e) {
			throw new VPLMXCADECException("Retrieve dependency link failed", VPLMXCADECException.ExceptionType.UNKNOWN_ERROR);

		}

	}

}
