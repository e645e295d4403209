/*
 * Expands each root one level along SpecificationDocument relationships and returns the found
 * nodes in an ExpandResult. expand logs the request and maps a Branch operation to Duplicate. In
 * authoring mode it then runs a database expand; otherwise it runs an index query. The database
 * path maps the requested attribute tags to attribute names through setBusAtts and setRelAtts,
 * expands every root inside one read-only transaction, and sets default action 2 on each non-root
 * node. The index paths build a query, run it and parse the text answer. If the index returns only
 * a partial answer, that answer is still parsed and used when it yields nodes.
 */
package com.lanvebex.lifecycle.extensibility.ExpandProvider.Implementation;

import com.lanvebex.cv.query.exception.PartialAnswerException;
import com.lanvebex.lifecycle.expand.BOExpand;
import com.lanvebex.lifecycle.expand.ExpandV2QueryBuilder;
import com.lanvebex.lifecycle.expand.IStructureObject;
import com.lanvebex.lifecycle.expand.Index;
import com.lanvebex.lifecycle.expand.IndexV2;
import com.lanvebex.lifecycle.expand.MultiCVExpandQueryBuilder;
import com.lanvebex.lifecycle.expand.tagsToAttributes.AttributeName;
import com.lanvebex.lifecycle.expand.tagsToAttributes.AttributeType;
import com.lanvebex.lifecycle.expand.tagsToAttributes.TagToAttribute;
import com.lanvebex.lifecycle.extensibility.ExpandOption;
import com.lanvebex.lifecycle.extensibility.ExpandOptionValue;
import com.lanvebex.lifecycle.extensibility.ExpandOptions;
import com.lanvebex.lifecycle.extensibility.ExpandResult;
import com.lanvebex.lifecycle.extensibility.IAttributeSelect;
import com.lanvebex.lifecycle.extensibility.IExpandNode;
import com.lanvebex.lifecycle.extensibility.IExpandParser;
import com.lanvebex.lifecycle.extensibility.IExpandProvider;
import com.lanvebex.lifecycle.extensibility.IServiceLocator;
import com.lanvebex.lifecycle.extensibility.OperationType;
import com.lanvebex.lifecycle.extensibility.ServiceId;
import com.lanvebex.lifecycle.extensibility.expand.parser.ExpandError;
import com.lanvebex.lifecycle.extensibility.expand.parser.ExpandParserException;
import com.lanvebex.lifecycle.extensibility.expand.parser.ExpandParserV2;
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

/**
 * Keeps a logger, a timing logger and the service locator; only expandIndex reads the locator, to
 * fetch the expand parser.
 */
public class SpecifictionDocumentLinksExpand extends ExpandProviderBase implements IExpandProvider
{
	ILogger logger = new Logger();
	PCSLogger pcsLogger = new PCSLogger();
	private IServiceLocator serviceLocator;

	public SpecifictionDocumentLinksExpand(IServiceLocator serviceLocator)
	{
		this.serviceLocator = serviceLocator;
	}

	/**
	 * The helper it calls returns an ExpandResult both on success and on handled failure, and
	 * expand passes that result straight back.
	 */
	public ExpandResult expand(Context context, List<String> rootPIDs, ExpandOptions options, IAttributeSelect attributeSelect, List<ExpandOptionValue> customOptions)
	{
		logger.Log("SpecifictionDocumentLinksExpand expand of %d root(s)", rootPIDs.size());
		logger.Log("Authored:%b Levels:%d Filter:%s", options.isAuthoringMode, options.expandLevels, options.filter);
		// These lists are joined only for logging, each item followed by ", "; for example,
		// selectBO [a, b] logs "busAtts: a, b, ".
		StringBuilder builder = new StringBuilder();
		StringBuilder builderRels = new StringBuilder();
		builder.append("busAtts: ");
		for(String bo : attributeSelect.selectBO())
		{
			builder.append(bo + ", ");
		}
		builderRels.append("relAtts: ");
		for(String rel : attributeSelect.selectRel())
		{
			builderRels.append(rel + ", ");
		}
		
		logger.Log(builder.toString());
		logger.Log(builderRels.toString());
		
		// This assignment changes the caller's options object, so after the call the caller sees
		// Duplicate where it passed Branch.
		if(options.operationType == OperationType.Branch)
		{
			options.operationType = OperationType.Duplicate;
		}
		
		// With both flags true, a non-authoring request goes to expandIndexV2.
		boolean useIndex = true;
		boolean useIndexV2 = true;
		try
		{
			if(options.isAuthoringMode)
				return expandDb(context, rootPIDs, options, attributeSelect, customOptions);
			else if (useIndex)
				if(useIndexV2)
					return expandIndexV2(context, rootPIDs, options, attributeSelect, customOptions);
				else
					return expandIndex(context, rootPIDs, options, attributeSelect, customOptions);
			else
				return expandDb(context, rootPIDs, options, attributeSelect, customOptions);
		}
		catch(Exception ex)
		{
			// expandDb does not catch its own exceptions, so they end up here and become a default
			// ExpandResult.
			logger.catching(ex);
			return new ExpandResult();
		}
	}

	@Override
	public Optional<List<ExpandOption>> getCustomOptions()
	{
		return Optional.empty();
	}
	
	/**
	 * Builds duplicate-style expand options that restrict the expand to Document objects reached
	 * through SpecificationDocument relationships at level 1. It then expands each root with
	 * BOExpand and collects all nodes in root order.
	 */
	private ExpandResult expandDb(Context context, List<String> rootPIDs, ExpandOptions options, IAttributeSelect attributeSelect, List<ExpandOptionValue> customOptions) throws Exception
	{
		BOExpand expand = new BOExpand(context, logger);
		pcsLogger.Start("SpecifictionDocumentLinksExpand:expandDb");
		com.lanvebex.lifecycle.implementations.duplicate.interfaces.ExpandOptions dbOptions = new com.lanvebex.lifecycle.implementations.duplicate.interfaces.ExpandOptions();
		dbOptions.customAttNameConverter = new SpecDocAttNameConverter();
		dbOptions.busTypes = Arrays.asList("Document");
		dbOptions.relTypes = Arrays.asList("SpecificationDocument");
		dbOptions.filterRel = true;
		dbOptions.convertAttNamesToTags = true;
		dbOptions.level = 1;
		// The options carry a NullAutoCloseable, while the ReadOnlyTransaction below wraps the
		// loop over all roots.
		dbOptions.transaction = new NullAutoCloseable();
		dbOptions.operationType = options.operationType;
		
		// The bus and relationship attribute lists must be filled before the loop, because every
		// expand call reads dbOptions.
		setBusAtts(dbOptions, attributeSelect.selectBO());
		setRelAtts(dbOptions, attributeSelect.selectRel());
		List<IExpandNode> structureObjects = new ArrayList<IExpandNode>();
		// try-with-resources closes the transaction even when an expand throws; the exception
		// still reaches expand().
		try(AutoCloseable transaction =  new ReadOnlyTransaction(context))
		{
			for (String pid : rootPIDs)
			{
				pcsLogger.StartSub("dbExpand");
				List<IExpandNode> nodes = expand.expand(EnoviaID.parse(pid), dbOptions, true);
				pcsLogger.AccumulateSub("dbExpand");
				pcsLogger.StartSub("updateNodes");
				// Root nodes keep their action, and every other node gets default action 2 after
				// updateNodes has applied the computed bus selects.
				updateNodes(context, nodes, attributeSelect.computeSelectBO(), node -> 
				{
					if (node.isRoot())
						return;
					
					node.setDefaultAction(2);
				});
				pcsLogger.AccumulateSub("updateNodes");
				structureObjects.addAll(nodes);
			}
			// Stop is inside the try block, so it is skipped when an exception leaves the loop.
			pcsLogger.Stop();
		}
		
		return new ExpandResult(structureObjects, -1);
	}

	private ExpandResult expandIndex(Context context, List<String> rootPIDs, ExpandOptions options, IAttributeSelect attributeSelect, List<ExpandOptionValue> customOptions)
	{
		Index index = new Index(context);
		// The cast assumes the locator holds an IExpandParser under ServiceId.ExpandParser.
		IExpandParser parser = (IExpandParser) serviceLocator.getService(ServiceId.ExpandParser);
		try
		{
			MultiCVExpandQueryBuilder query = new MultiCVExpandQueryBuilder();
			query.addComputeSelectBO(attributeSelect.computeSelectBO());  //computed bus selects go in request
			query.addRoots(rootPIDs); //PID list
			query.addSelectBO(attributeSelect.selectBO()); //list of atts to return in expand
			// physicalid is added to the object and relationship selects, and type to the
			// relationship selects, whatever the caller selected.
			query.addSelectBO("physicalid"); //always want this
			query.addSelectRel(attributeSelect.selectRel());
			query.addSelectRel("physicalid"); //always want this
			query.addSelectRel("type"); //always want this
			query.addtypeFilterBO("Document");
			query.addtypeFilterRel("SpecificationDocument");

			
			String expandResult = index.expand(query); //execute expand
			
			try
			{
				List<IExpandNode> nodes = parser.parse(expandResult, options.operationType, 2);
				return new ExpandResult(nodes, -1);
			}
			catch(Exception e)
			{
				logger.catching(e);
				return new ExpandResult();
			}
		}
		catch(PartialAnswerException expandException)
		{
			logger.catching(expandException);
			logger.Log("PartialAnswer error: %s", expandException.getPartialAnswer());
			try
			{
				// Unlike the full-answer parse above, this call passes no third argument.
				List<IExpandNode> nodes = parser.parse(expandException.getPartialAnswer(), options.operationType);
				// A partial answer that parses to no nodes becomes a result with code 3 and the
				// exception's localized message.
				if (nodes.isEmpty())
				{
					return new ExpandResult(3, expandException.getLocalizedMessage());
				}

				return new ExpandResult(nodes, -1);
			}
			catch(Exception e)
			{
				logger.catching(e);
				return new ExpandResult();
			}
			
		}
		catch(Exception expandException)
		{
			logger.catching(expandException);
			return new ExpandResult();
		}
	}
	
	
	private ExpandResult expandIndexV2(Context context, List<String> rootPIDs, ExpandOptions options, IAttributeSelect attributeSelect, List<ExpandOptionValue> customOptions)
	{
		IndexV2 index = new IndexV2(context);
		boolean useListOfRoots = false;
		try
		{
			List<IExpandNode> nodes = new ArrayList<>();
			
			ExpandV2QueryBuilder query = new ExpandV2QueryBuilder();
			if(options.isRoot)
			{
			}
			// Unlike expandIndex, this query sets no Document type filter on objects. It restricts
			// only the relationship type, through the AND condition below.
			query.addRootPids(rootPIDs); //PID list
			query.addAttributes(attributeSelect); //list of atts to return in expand
			query.addSelObj("physicalid"); //always want this
			query.addSelRel("physicalid"); //always want this
			query.addGraphRelConditionAND("type", "SpecificationDocument");
			String expandResult = null;
			
			pcsLogger.StartSub("CVExpand V2");
			// The "CVExpand V2" sub-timer brackets only the index call, not the parse.
			expandResult = index.expand(query.build());
			pcsLogger.StopSub("CVExpand V2");
				
			try
			{
				nodes.addAll(ExpandParserV2.parse(expandResult, options.operationType, 2));
			}
			catch(ExpandParserException exception)
			{
				logger.Log("ExpandParserException");
				for(ExpandError error :exception.getErrors())
				{
					logger.Log(String.format("code:%s, reason:%s", error.code, error.reason));
				}
				
				if(useListOfRoots)
                    return new ExpandResult(new ArrayList<IStructureObject>(), -1);
                else
                    return new ExpandResult();
				
			}
			catch(Exception e)
			{
				logger.catching(e);
				return new ExpandResult();
			}
			return new ExpandResult(nodes, -1);
		}
		catch(PartialAnswerException expandException)
		{
			logger.catching(expandException);
			logger.Log("PartialAnswer error: %s", expandException.getPartialAnswer());
			try
			{
				List<IExpandNode> nodes = ExpandParserV2.parse(expandException.getPartialAnswer(), options.operationType);
				if (nodes.isEmpty())
				{
					return new ExpandResult(3, expandException.getLocalizedMessage());
				}

				return new ExpandResult(nodes, -1);
			}
			catch(Exception e)
			{
				logger.catching(e);
				return new ExpandResult();
			}
			
		}
		catch(Exception expandException)
		{
			logger.catching(expandException);
			return new ExpandResult();
		}
	}
	
	/**
	 * For each requested tag, this finds attribute names and files each one once, either into
	 * busAttributes (type Attribute) or into busValues (any other type). For example, "ds6w:label"
	 * adds both "Title" and "PLMEntity.V_Name" to busAttributes.
	 */
	private void setBusAtts(com.lanvebex.lifecycle.implementations.duplicate.interfaces.ExpandOptions options, List<String> attributes)
	{
		List<AttributeName> names;
		for(String tag: attributes)
		{
			names = new ArrayList<AttributeName>();
			
			if(tag.equals("ds6w:label"))
			{
				names = new ArrayList<AttributeName>();
				names.add(new AttributeName("Title",  AttributeType.Attribute));
				names.add(new AttributeName("PLMEntity.V_Name",  AttributeType.Attribute));
			}
			else
			{
				// isEmpty is called on the result, so lookup must return a list rather than null.
				names = TagToAttribute.lookup(tag);
				
				// A tag with no mapping is passed through as a plain bus select unless it contains
				// "attribute". Such a tag with no mapping adds nothing.
				if(names.isEmpty() && !tag.contains("attribute") && !options.busValues.contains(tag))
					options.busValues.add(tag);
			}
			
			for(AttributeName name : names)
			{
				if(name.Type == AttributeType.Attribute)
				{
					if(!options.busAttributes.contains(name.Name))
						options.busAttributes.add(name.Name);
				}
				else
				{
					if(!options.busValues.contains(name.Name))
						options.busValues.add(name.Name);
				}
			}
		}
	}
	
	/**
	 * Works like setBusAtts without the label case or the pass-through, so a relationship tag with
	 * no mapping is dropped.
	 */
	private void setRelAtts(com.lanvebex.lifecycle.implementations.duplicate.interfaces.ExpandOptions options, List<String> attributes)
	{
		List<AttributeName> names;
		for(String tag: attributes)
		{
			names = TagToAttribute.lookup(tag);
			
			for(AttributeName name : names)
			{
				if(name.Type == AttributeType.Attribute)
				{
					if(!options.relAttributes.contains(name.Name))
						options.relAttributes.add(name.Name);
				}
				else
				{
					if(!options.relValues.contains(name.Name))
						options.relValues.add(name.Name);
				}
			}
		}
	}
}
