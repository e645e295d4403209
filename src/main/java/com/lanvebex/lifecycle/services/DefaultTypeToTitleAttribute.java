/*
 * Maps a type name to the attribute that holds its title. A fixed table covers a few types, and
 * any other type takes the entry of its nearest listed ancestor, which is found through the
 * injected type info and then stored in the same table.
 */
package com.lanvebex.lifecycle.services;

import com.lanvebex.lifecycle.utils.Logger;

import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import matrix.util.MatrixException;

public class DefaultTypeToTitleAttribute implements ITypeToTitleAttribute
{
	private IEnoviaDerivedTypeInfo typeInfo;
	private Map<String, String> type2att;
	private Logger logger = new Logger();

	public DefaultTypeToTitleAttribute(IEnoviaDerivedTypeInfo typeInfo)
	{
		this.typeInfo = typeInfo;
		this.type2att = Stream.of(
				new String[][] { { "Requirement Specification", "Title" }, { "Requirement", "Title" }, { "Requirement Group", "Title" }, { "Document", "Title" },
						{ "Chapter", "Title" }, { "Comment", "Title" }, { "PLMEntity", "PLMEntity.V_Name" } })
				.collect(Collectors.toMap(x -> x[0], x -> x[1]));
	}

	@Override
	public Optional<String> getTitleAtt(String type)
	{
		Optional<String> result;
		if (type2att.containsKey(type))
		{
			result = Optional.of(type2att.get(type));
		}
		else
		{
			try
			{
				// For example, a type whose parent is Document walks one step, finds Title, and
				// stores it under the type, so later calls hit the table directly.
				Optional<String> parentType = typeInfo.GetParentType(type);

				// walk up the type hierarchy and cache the first match for this type
				while (parentType.isPresent())
				{
					if (type2att.containsKey(parentType.get()))
					{
						String att = type2att.get(parentType.get());
						type2att.put(type, att);
						return Optional.of(att);
					}

					parentType = typeInfo.GetParentType(parentType.get());
				}

				// When no ancestor is listed, or when a MatrixException is logged below, the
				// result is empty and nothing is cached.
				result = Optional.empty();
			}
			catch (MatrixException e)
			{
				logger.catching(e);
				result = Optional.empty();
			}
		}
		return result;
	}
}
