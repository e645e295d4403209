/*
 * Collects statistics about an expansion run in public fields that callers update directly.
 * toString renders them as a CRLF-separated report: two counter lines, then four headed sections
 * with one line per entry.
 */
package com.lanvebex.lifecycle.extensibility.expand;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ExpanderStats
{
	public int numBucketsUsed = 0;
	public int nextBucketId = 0;
	/**
	 * The two sets keep each type name once and print in no fixed order; the two lists keep
	 * duplicates and insertion order.
	 */
	public Set<String> expandedTypes = new HashSet<String>();
	public List<String> providersUsed = new ArrayList<String>();
	public List<String> unSupportedTypes = new ArrayList<String>();
	public Set<String> providerRegisteredTypesUsed = new HashSet<String>();

	@Override
	public String toString()
	{
		StringBuilder builder = new StringBuilder();
		// %s formats the int the same way %d would.
		builder.append(String.format("num buckets:%s \r\n", numBucketsUsed));
		builder.append(String.format("next bucket id:%d \r\n", nextBucketId));

		builder.append("expanded real types\r\n");
		for (String exType : expandedTypes)
		{
			builder.append(String.format("type:%s \r\n", exType));
		}

		builder.append("Providers used\r\n");
		for (String provider : providersUsed)
		{
			builder.append(String.format("provider:%s \r\n", provider));
		}

		builder.append("Provider registered types used\r\n");
		for (String select : providerRegisteredTypesUsed)
		{
			builder.append(String.format("type:%s \r\n", select));
		}

		builder.append("unsupported types\r\n");
		for (String type : unSupportedTypes)
		{
			builder.append(String.format("type:%s \r\n", type));
		}

		return builder.toString();
	}
}
