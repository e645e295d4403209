/*
 * Holds two parallel sets of expand results, one in the noDup fields and one in the withDup
 * fields: relationship and object id lists, counts, a time string, a log string and a free-memory
 * difference.
 */
package com.lanvebex.rest.service.response;

import java.util.ArrayList;
import java.util.List;

public class ProdExpandTest {
	public List<String> noDupRelIds = new ArrayList<String>();
	public List<String> noDupObjIds = new ArrayList<String>();
	public int noDupNumRels;
	public int noDupNumObjs;
	public int noDupNumUniqueRels;
	public String noDupTime = ""; 
	public String noDupLog = ""; 
	public long noDupFreeMemDiff = 0;
	

	public List<String> withDupRelIds = new ArrayList<String>();
	public List<String> withDupObjIds = new ArrayList<String>();
	public int withDupNumRels;
	public int withDupNumObjs;
	public int withDupNumUniqueRels;

	public String withDupTime = ""; 
	public String withDuplog = "";
	public long withDupFreeMemDiff = 0;
}
