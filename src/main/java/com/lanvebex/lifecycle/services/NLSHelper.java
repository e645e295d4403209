/*
 * Looks up localized strings for the context's locale from resource catalogs. The getNLSString
 * variants normalize the key and delegate to EnoviaResourceBundle.getProperty with the lifecycle
 * or framework catalog. getNLSStringDefault chains a type-label lookup, an SNResourceServices
 * lookup and finally the raw key.
 */
package com.lanvebex.lifecycle.services;

import com.lanvebex.SNResourceServices.SNResourceServices;
import com.matrixone.apps.domain.util.EnoviaResourceBundle;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import matrix.db.Context;
import matrix.util.MatrixException;

public class NLSHelper
{
  private static final String NLS_CATALOG = "emxENOLifecycleServicesStringResource";
  private static final String NLS_CATALOG_FRAMEWORK = "emxFrameworkStringResource";

  public static String getNLSStringS(String key, String nls_catalog,Context context)
  {
    // Spaces become underscores, e.g. "In Work" is looked up as "In_Work".
    key = key.replaceAll(" ", "_");
    // The PLMServerActionErrors catalog name is redirected to another catalog with a prefixed key,
    // e.g. key Lock becomes emxVPLMSynchro.Failed.Lock.
    if (nls_catalog.equals("PLMServerActionErrors"))
    {
      nls_catalog = "emxVPLMSynchroStringResource";
      key = "emxVPLMSynchro.Failed." + key;
    }
    String state_nls_value = EnoviaResourceBundle.getProperty(context, nls_catalog,context.getLocale(), key);
    return state_nls_value;

  }

  /**
   * Instance form of getNLSStringS(key, context); it uses no instance state.
   */
  public String getNLSString(String key,Context context)
  {
    String state_nls_value = NLSHelper.getNLSStringS(key, NLS_CATALOG, context);
    return state_nls_value;

  }
  public static String getNLSStringS(String key,Context context)
  {
    return getNLSStringS(key, NLS_CATALOG, context);
  }

  public static String getNLSStringFrameworkS(String key,Context context)
  {
    return getNLSStringS(key, NLS_CATALOG_FRAMEWORK, context);
  }

  // Get the NLS Value in local language
  public static String getNLSStringDefault(String nlsKey, Context context)
  {
    SNResourceServices.SNResourceType GET_NLS_IN_SERVICE = SNResourceServices.SNResourceType.TYPE;
    Locale locale = context.getLocale();
    String nlsValue = null;
    String key = null;
    String key3DS = null;
    boolean forceKeyUse = false;

    key = nlsKey;
    key3DS = key;

    List<String> keyList = new ArrayList<String>();

    // First get the nls from Typedefinition or Framework
    try
    {
      nlsValue = EnoviaResourceBundle.getTypeI18NString(context, key, locale.getLanguage());
    }
    catch (MatrixException e)
    {
      nlsValue = null;
    }

    keyList.add(key3DS);
    // A missing value, or one still starting with emxFramework, is treated as unresolved and
    // triggers the service lookup.
    if (nlsValue == null || nlsValue.startsWith("emxFramework"))
    {

      forceKeyUse = true;
      if (GET_NLS_IN_SERVICE != null)
      {
        for (String k : keyList)
        {
          nlsValue = SNResourceServices.getNLSValue(context, GET_NLS_IN_SERVICE, k, locale);
          // Values starting with either prefix count as a miss, so the loop goes on to the next
          // key.
          forceKeyUse = nlsValue.startsWith("x3DSpaceNlsResources") || nlsValue.startsWith("emxFramework");
          if (!"".equals(nlsValue) && !forceKeyUse)
          {
            break;
          }
        }
      }

      // With no usable translation, the key itself is returned.
      if (nlsValue.isEmpty() || forceKeyUse)
      {
        nlsValue = key;
      }

      if (nlsValue == null)
      {
        String[] tmp = nlsKey.split("\\.");
        nlsValue = tmp[tmp.length - 1];
      }
    }

    return nlsValue;
  }

}
