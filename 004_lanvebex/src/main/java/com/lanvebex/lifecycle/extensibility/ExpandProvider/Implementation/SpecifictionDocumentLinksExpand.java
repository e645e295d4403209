/*
 * Expands root objects to the Document objects linked to them through SpecificationDocument
 * relationships, and returns those links as structure objects. expand logs the requested selects
 * and treats Branch as Duplicate. It then takes the database path in authoring mode and the index
 * path otherwise. The database path turns selected tags into attribute and value names, expands
 * each root one level inside a read-only transaction, and gives non-root nodes default action 2.
 * The index path builds one query for all roots and parses its answer, falling back to a partial
 * answer when the index reports one.
 */
package com.lanvebex.lifecycle.extensibility.ExpandProvider.Implementation;

import com.lanvebex.cv.query.exception.PartialAnswerException;
import com.lanvebex.lifecycle.expand.BOExpand;
import com.lanvebex.lifecycle.expand.IStructureObject;
import com.lanvebex.lifecycle.expand.Index;
import com.lanvebex.lifecycle.expand.MultiCVExpandQueryBuilder;
import com.lanvebex.lifecycle.expand.tagsToAttributes.AttributeName;
import com.lanvebex.lifecycle.expand.tagsToAttributes.AttributeType;
import com.lanvebex.lifecycle.expand.tagsToAttributes.TagToAttribute;
import com.lanvebex.lifecycle.extensibility.ExpandOption;
import com.lanvebex.lifecycle.extensibility.ExpandOptionValue;
import com.lanvebex.lifecycle.extensibility.ExpandOptions;
import com.lanvebex.lifecycle.extensibility.ExpandResult;
import com.lanvebex.lifecycle.extensibility.IAttributeSelect;
import com.lanvebex.lifecycle.extensibility.IExpandParser;
import com.lanvebex.lifecycle.extensibility.IExpandProvider;
import com.lanvebex.lifecycle.extensibility.IServiceLocator;
import com.lanvebex.lifecycle.extensibility.OperationType;
import com.lanvebex.lifecycle.extensibility.ServiceId;
import com.lanvebex.lifecycle.utils.EnoviaID;
import com.lanvebex.lifecycle.utils.ILogger;
import com.lanvebex.lifecycle.utils.Logger;
import com.lanvebex.lifecycle.utils.NullAutoCloseable;
import com.lanvebex.lifecycle.utils.PCSLogger;
import com.lanvebex.lifecycle.utils.ReadOnlyTransaction;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import matrix.db.Context;

public class SpecifictionDocumentLinksExpand extends ExpandProviderBase implements IExpandProvider {

	ILogger logger = new Logger();
	PCSLogger pcsLogger = new PCSLogger();

	/**
	 * Only expandIndex uses this, to fetch the expand parser.
	 */
	private IServiceLocator serviceLocator;

	public SpecifictionDocumentLinksExpand(IServiceLocator serviceLocator) {
		super();
		this.serviceLocator = serviceLocator;
	}

	@Override
	public ExpandResult expand(Context context, 
			List<String> objectIds, 
			ExpandOptions options, 
			IAttributeSelect select,
			List<ExpandOptionValue> customOptions) {
		logger.Log("SpecifictionDocumentLinksExpand expand of %d root(s)", objectIds.size());
		logger.Log("Authored:%b Levels:%d Filter:%s", options.isAuthoringMode, options.expandLevels, options.filter);

		StringBuilder busText = new StringBuilder();
		StringBuilder relText = new StringBuilder();

		busText.append("busAtts: ");
		for (String s : select.selectBO())
			busText.append("" + s + ", ");

		relText.append("relAtts: ");
		for (String s : select.selectRel()) {
			relText.append("" + s + ", ");
		}
		logger.Log(busText.toString());
		logger.Log(relText.toString());

		// The mapped type is written back into the caller's options object, so both expand paths
		// and the caller see Duplicate in place of Branch.
		options.operationType = options.operationType == OperationType.Branch ? OperationType.Duplicate : options.operationType;

		// Any exception from either path is logged and returned as an empty ExpandResult, so a
		// failure never propagates past this method.
		try {
			return options.isAuthoringMode ? expandDb(context, objectIds, options, select, customOptions)
					: expandIndex(context, objectIds, options, select, customOptions);
		} catch (Exception e) {
			logger.catching(e);
			return new ExpandResult();
		}
	}

	@Override
	public Optional<List<ExpandOption>> getCustomOptions() {
		return Optional.empty();
	}

	private ExpandResult expandDb(Context context, 
			List<String> objectIds, 
			ExpandOptions options, 
			IAttributeSelect select,
			List<ExpandOptionValue> customOptions) throws Exception {
		BOExpand expand = new BOExpand(context, logger);

		pcsLogger.Start("SpecifictionDocumentLinksExpand:expandDb");

		// The full package name is needed because this ExpandOptions class has the same simple
		// name as the imported extensibility ExpandOptions parameter.
		com.lanvebex.lifecycle.implementations.duplicate.interfaces.ExpandOptions expandOptions = new com.lanvebex.lifecycle.implementations.duplicate.interfaces.ExpandOptions();

		expandOptions.customAttNameConverter = new SpecDocAttNameConverter();
		// The database expand is limited to Document objects reached through SpecificationDocument
		// relationships, one level deep, matching the type filters of the index path.
		expandOptions.busTypes = Arrays.asList(new String[] { "Document" });
		expandOptions.relTypes = Arrays.asList(new String[] { "SpecificationDocument" });
		expandOptions.filterRel = true;
		expandOptions.convertAttNamesToTags = true;
		expandOptions.level = 1;

		expandOptions.transaction = new NullAutoCloseable();
		expandOptions.operationType = options.operationType;

		setBusAtts(expandOptions, select.selectBO());
		setRelAtts(expandOptions, select.selectRel());

		List<IStructureObject> expandObjects = new ArrayList<>();

		// One read-only transaction covers the expands of all roots, and try-with-resources closes
		// it even when an expand throws; pcsLogger.Stop is reached only when every root finished
		// without an exception.
		try (ReadOnlyTransaction t = new ReadOnlyTransaction(context)) {
			for (String oid : objectIds) {

				pcsLogger.StartSub("dbExpand");

				List<IStructureObject> data = expand.expand(EnoviaID.parse(oid), expandOptions, true);

				pcsLogger.AccumulateSub("dbExpand");

				pcsLogger.StartSub("updateNodes");

				// non-root nodes get default action 2
				updateNodes(context, data, select.computeSelectBO(), e -> {
					if (e.isRoot())
						return;

					e.setDefaultAction(2);
				});

				pcsLogger.AccumulateSub("updateNodes");

				// Results are appended in objectIds order, and nodes that appear under more than
				// one root are not merged.
				expandObjects.addAll(data);
			}

			pcsLogger.Stop();
		}

		return new ExpandResult(expandObjects, -1);
	}

	private ExpandResult expandIndex(Context context, 
			List<String> objectIds, 
			ExpandOptions options, 
			IAttributeSelect select,
			List<ExpandOptionValue> customOptions) {
		Index index = new Index(context);
		// The parser is fetched outside the try, so a failure here propagates to expand's catch
		// rather than being handled below.
		IExpandParser parser = (IExpandParser) this.serviceLocator.getService(ServiceId.ExpandParser);
		try {

			MultiCVExpandQueryBuilder builder = new MultiCVExpandQueryBuilder();

			builder.addComputeSelectBO(select.computeSelectBO());
			builder.addRoots(objectIds);
			builder.addSelectBO(select.selectBO());
			// physicalid is always requested on both objects and relationships, whatever the
			// caller selected.
			builder.addSelectBO("physicalid");
			builder.addSelectRel(select.selectRel());
			builder.addSelectRel("physicalid");
			builder.addtypeFilterBO("Document");
			builder.addtypeFilterRel("SpecificationDocument");

			String result = index.expand(builder);
			try {
				// This parse passes 2 as a third argument, while the partial-answer parse below
				// omits it.
				List<IStructureObject> list = parser.parse(result, options.operationType, 2);
				return new ExpandResult(list, -1);
			} catch (Exception e) {
				logger.catching(e);
				return new ExpandResult();
			}
		} catch (PartialAnswerException p) {
			logger.catching(p);
			logger.Log("PartialAnswer error: %s", p.getPartialAnswer());
			try {
				List<IStructureObject> list = parser.parse(p.getPartialAnswer(), options.operationType);
				if (!list.isEmpty())
					return new ExpandResult(list, -1);
			} catch (Exception e) {
				logger.catching(e);
				return new ExpandResult();
			}

			return new ExpandResult(3, p.getLocalizedMessage());
		} catch (Exception e) {
			logger.catching(e);
			return new ExpandResult();
		}
	}

	/**
	 * Builds the bus attribute and value lists from the selected tags; the contains checks keep
	 * both lists free of duplicates, so selecting ds6w:label twice still adds Title and
	 * PLMEntity.V_Name once each.
	 */
	private void setBusAtts(com.lanvebex.lifecycle.implementations.duplicate.interfaces.ExpandOptions expandOptions, List<String> busAtts) {
		for (String a : busAtts) {
			List<AttributeName> names = new ArrayList<>();

			if (a.equals("ds6w:label")) {
				names = new ArrayList<>();
				names.add(new AttributeName("Title", AttributeType.Attribute));
				names.add(new AttributeName("PLMEntity.V_Name", AttributeType.Attribute));
			} else {
				names = TagToAttribute.lookup(a);

				// An unmapped tag without the text "attribute" is passed through as a raw bus
				// value, while an unmapped tag containing "attribute" adds nothing.
				if (names.isEmpty() && !a.contains("attribute") && !expandOptions.busValues.contains(a))
					expandOptions.busValues.add(a);
			}

			for (AttributeName attributes : names) {
				if (attributes.Type == AttributeType.Attribute) {
					if (!expandOptions.busAttributes.contains(attributes.Name))
						expandOptions.busAttributes.add(attributes.Name);
				} else {
					if (!expandOptions.busValues.contains(attributes.Name))
						expandOptions.busValues.add(attributes.Name);
				}
			}
		}
	}

	/**
	 * Works like setBusAtts but has no ds6w:label special case and no pass-through, so an unmapped
	 * relationship tag adds nothing.
	 */
	private void setRelAtts(com.lanvebex.lifecycle.implementations.duplicate.interfaces.ExpandOptions expandOptions, List<String> relAtts) {
		for (String a : relAtts) {
			for (AttributeName attributes : TagToAttribute.lookup(a)) {
				if (attributes.Type == AttributeType.Attribute) {
					if (!expandOptions.relAttributes.contains(attributes.Name))
						expandOptions.relAttributes.add(attributes.Name);
				} else {
					if (!expandOptions.relValues.contains(attributes.Name))
						expandOptions.relValues.add(attributes.Name);
				}
			}
		}
	}
}
