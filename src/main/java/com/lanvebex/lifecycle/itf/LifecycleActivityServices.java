/*
 * Builds activity objects for a list of business object ids and runs pluggable parsers over them.
 * parseActivities wraps each id in an ActivityObject, tags it with the object's interface names
 * and adds one ActivityData per history entry. It then passes the whole list through each
 * ServiceLoader provider whose class name appears in the configured parser list, in that list's
 * order, with each parser receiving the previous parser's output. One shared instance owns the
 * loader.
 */
package com.lanvebex.lifecycle.itf;

import com.matrixone.apps.domain.DomainObject;
import com.matrixone.apps.domain.util.EnoviaResourceBundle;
import com.matrixone.apps.domain.util.MqlUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.ServiceLoader;

import matrix.db.BusinessInterface;
import matrix.db.BusinessInterfaceList;
import matrix.db.Context;

public class LifecycleActivityServices
{
	/**
	 * Lazily created singleton; getInstance is synchronized so concurrent first calls still build
	 * only one instance and one loader.
	 */
	private static LifecycleActivityServices service;
	private ServiceLoader<ENOLifecycleActivityItf> loader;

	private LifecycleActivityServices()
	{
		// ServiceLoader caches the providers it instantiates, so the same parser instances are
		// reused across later parseActivities calls on this singleton.
		loader = ServiceLoader.load(ENOLifecycleActivityItf.class);
		loader.reload();
	}

	synchronized public static LifecycleActivityServices getInstance()
	{
		if (service == null)
		{
			service = new LifecycleActivityServices();
		}

		return service;
	}

	@SuppressWarnings({"deprecation", "unchecked"})
	public ArrayList<ActivityObject> parseActivities(Context context, ArrayList<String> ids) throws Exception
	{
		ArrayList<ActivityObject> objs = new ArrayList<ActivityObject>();

		Iterator<ENOLifecycleActivityItf> ptrs = loader.iterator();

		// Keyed by fully qualified class name, so if two providers share a class, the later one
		// replaces the earlier.
		Hashtable<String, ENOLifecycleActivityItf> allparsers = new Hashtable<String, ENOLifecycleActivityItf>();

		while (ptrs.hasNext())
		{
			ENOLifecycleActivityItf nextPtr = ptrs.next();
			String nextName = getParserName(context, nextPtr);
			allparsers.put(nextName, nextPtr);
		}

		for (int cnt = 0; cnt < ids.size(); cnt++)
		{
			String nextid = ids.get(cnt);
			ActivityObject oAO = new ActivityObject(nextid);

			addInterfaces(context, nextid, oAO);

			// History entries are added in the order the MQL dump returns them; an object whose
			// history cannot be read simply gets no activity data.
			ArrayList<String> history = getHistoryFromObject(context, nextid);

			for (int hcnt = 0; hcnt < history.size(); hcnt++)
			{
				String oAD = history.get(hcnt);
				oAO.addActivityData(new ActivityData(oAD));
			}

			objs.add(oAO);
		}

		// Parsers run in configuration order, not discovery order; a name with no matching
		// provider is skipped, and a provider whose name is not listed never runs.
		ArrayList<String> desiredparserorder = getKnownParsersInOrder(context);
		
		// run the registered parsers in the configured order, each one gets the previous result
		for (int kppo=0; kppo<desiredparserorder.size(); kppo++)
		{
			String nextParserName = desiredparserorder.get(kppo);
			if (allparsers.containsKey(nextParserName))
			{
				System.out.println("nextParserName:"+nextParserName);
				objs = allparsers.get(nextParserName).parseActivityForObjects(context, objs);
			}
		}

		return objs;
	}

	/**
	 * Prints the object's history with a pipe separator and keeps each non-empty piece; any MQL
	 * failure is swallowed and yields an empty list rather than an exception.
	 */
	public static ArrayList<String> getHistoryFromObject(Context context, String objectoid)
	{
		ArrayList<String> items = new ArrayList<String>();

		try
		{
			String sresult = MqlUtil.mqlCommand(context, "print bus $1 select history dump $2", new String[]
			{ objectoid, "|" });

			if (sresult != null)
			{
				// The pipe is escaped because String.split takes a regular expression, in which a
				// bare | means alternation.
				String[] splitoff = sresult.split("\\|");

				for (int cnt = 0; cnt < splitoff.length; cnt++)
				{
					String nextentry = splitoff[cnt];
					if (null != nextentry && !nextentry.isEmpty())
					{
						items.add(nextentry);
					}
				}

			}

		}
		catch (Exception ex)
		{
		}

		return items;
	}

	/**
	 * Reads the comma-separated property activity.parser.list from the
	 * emxENOServicesActivityParsers bundle for the context locale; entries are not trimmed, so
	 * names must follow commas with no spaces to match class names.
	 */
	private ArrayList<String> getKnownParsersInOrder(Context ctx)
	{
		ArrayList<String> alist = new ArrayList<String>();

		String eboModuleBundle = "emxENOServicesActivityParsers";
		String parserlist = EnoviaResourceBundle.getProperty(ctx, eboModuleBundle, ctx.getLocale(), "activity.parser.list");
		
		System.out.println("parserlist:"+parserlist);
		
		String[] splitoff = parserlist.split(",");

		for (int cnt = 0; cnt < splitoff.length; cnt++)
		{
			String nextentry = splitoff[cnt];
			alist.add(nextentry);
		}

		return alist;
	}

	/**
	 * A parser is identified by its provider's fully qualified class name, which is exactly what
	 * the configured list must contain.
	 */
	private String getParserName(Context context, ENOLifecycleActivityItf nextPtr) throws Exception
	{
		return nextPtr.getClass().getName();
	}

	/**
	 * Records each business interface name of the object on the activity object; an id whose
	 * object does not exist adds nothing and raises no error.
	 */
	@SuppressWarnings("unchecked")
	public void addInterfaces(Context context, String nextid, ActivityObject oAO) throws Exception
	{
		DomainObject object = new DomainObject(nextid);

		if (null != object && object.exists(context))
		{
			@SuppressWarnings("deprecation")
			BusinessInterfaceList interfaces_list = object.getBusinessInterfaces(context);
			for (int bic = 0; bic < interfaces_list.size(); bic++)
			{
				BusinessInterface intf = (BusinessInterface) interfaces_list.get(bic);
				oAO.setInterface(intf.getName());
			}
		}

		return;

	}
}
