/*
 * Holds bucket counters and lists of type and provider names, which outside code fills in through
 * public fields, and renders them as a text report with CRLF line ends.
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
	
	public List<String> expandedTypes = new ArrayList<>();
	public List<String> providersUsed = new ArrayList<>();
	public List<String> unSupportedTypes = new ArrayList<>();
	/**
	 * A set, so repeated names collapse and print in hash order; the three lists keep duplicates
	 * and insertion order.
	 */
	public Set<String> providerRegisteredTypesUsed = new HashSet<>();
	
	public ExpanderStats()
		{}
	
	/**
	 * Prints each section header even when its collection is empty, in a fixed order.
	 */
	@Override
	public String toString()
		{
		StringBuilder builder = new StringBuilder();

		// Using %s on the int prints the same digits as %d.
		builder.append(String.format("num buckets:%s \r\n",numBucketsUsed));
		builder.append(String.format("next bucket id:%d \r\n",nextBucketId));
		
		builder.append("expanded real types\r\n");
		for (String s : expandedTypes)
			builder.append(String.format("type:%s \r\n",s));
		
		builder.append("Providers used\r\n");
		for (String s : providersUsed)
			builder.append(String.format("provider:%s \r\n",s));
		
		builder.append("Provider registered types used\r\n");
		for (String s : providerRegisteredTypesUsed)
			builder.append(String.format("type:%s \r\n",s));

				
		builder.append("unsupported types\r\n");
		for (String s : unSupportedTypes)
			builder.append(String.format("type:%s \r\n",s));
		
		return builder.toString();
		}
	}
