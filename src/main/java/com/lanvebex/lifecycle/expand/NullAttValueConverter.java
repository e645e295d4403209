/*
 * Identity value converter: returns origVal unchanged and never consults the name or idToSymMap.
 */
package com.lanvebex.lifecycle.expand;

import java.util.Map;

class NullAttValueConverter implements IAttValueConverter
{
    @Override
    public String convert(String attrName, String origVal, Map<String, String> idToSymMap)
    {
        return origVal;
    }

}
