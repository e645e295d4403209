package com.lanvebex.lifecycle.expand;

import com.lanvebex.lifecycle.services.LifecycleAttributes;
import com.matrixone.apps.domain.util.FrameworkException;
import com.matrixone.apps.domain.util.MqlUtil;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import matrix.db.Context;

public class IconBuilder {
    private Context context = null;
    private String _baseURL = null;
    private HashMap<String, IconData> typeToIcon;
    private HashMap<String, Boolean> interfaceToDiscipline;

    public IconBuilder(Context context, String baseURL) {
        typeToIcon = new HashMap<>();
        interfaceToDiscipline = new HashMap<>();
        this.context = context;
        _baseURL = baseURL;
    }

    // Add ObjectMap element to table
    public void add(IStructureObject element, int index) {
        // is object valid?
        Map attributeMap = element.getAttributeMap();
        if (attributeMap == null || !attributeMap.containsKey("type"))
            return;

        String type = (String)attributeMap.get("type");
        String isEmbeddedStr = (String)attributeMap.get("attribute[XCADEmbeddedCmp.V_IsEmbeddedComponent]");
        String interfaceStr = (String)attributeMap.get("interface");
        String[] interfaceList = null;
        // split interface list into individual strings
        if (interfaceStr != null && !interfaceStr.isEmpty()) {
            interfaceList = interfaceStr.split(Character.toString(0x07));
        }
        if (interfaceList == null) {
            interfaceList = new String[0]; // create 0 size array to standardize loop logic
        }

        // if dashboard object: replace type with V_usage value
        String usageValue = "";
        if (attributeMap.containsKey("attribute[PLMEntity.V_usage]")) {
            usageValue = (String)attributeMap.get("attribute[PLMEntity.V_usage]");
        }
        if (type.contentEquals("VPMReference") && usageValue.equals("3DPart")) {
            type = "3DPart";
            if (!typeToIcon.containsKey(type)) {
                String smallIcon = _baseURL + "/snresources/images/icons/small/I_3DPart.png";
                String unknownIcon = _baseURL + "/snresources/images/icons/large/iconLargeDefault.png";
                typeToIcon.put(type, new IconData(smallIcon, unknownIcon));
            }
        }

        // if embedded component: replace type displayed with "EmbeddedComponent"
        if (isEmbeddedStr != null && !isEmbeddedStr.isEmpty() && isEmbeddedStr.equals("TRUE")) {
            type = "EmbeddedComponent";
            if (!typeToIcon.containsKey(type)) {
                String smallIcon = _baseURL + "/snresources/images/icons/small/I_EmbeddedComponent.png";
                String unknownIcon = _baseURL + "/snresources/images/icons/large/iconLargeDefault.png";
                typeToIcon.put(type, new IconData(smallIcon, unknownIcon));
            }
        }

        // check if listed interfaces appears is in the discipline list, replace the type icon if it
        // does
        if (interfaceList.length > 0) {
            for (String i : interfaceList) {
                if (interfaceList != null && !i.isEmpty() && isIterfacePrimaryType(i)) {
                    type = i;
                    break;
                }
            }
        }

        // if type not in set yet, generate it so that data can be added in following steps
        if (!typeToIcon.containsKey(type)) {
            String smallIcon = _baseURL + LifecycleAttributes.getIcon(context, type);
            String unknownIcon = _baseURL + "/snresources/images/icons/large/iconLargeDefault.png";
            typeToIcon.put(type, new IconData(smallIcon, unknownIcon));
        }

        typeToIcon.get(type).add(Integer.toString(index));
    }

    public Collection<IconData> getIcons() {
        return typeToIcon.values();
    }

    // check interface status
    private boolean isIterfacePrimaryType(String i) {
        // return memorized values
        if (interfaceToDiscipline.containsKey(i))
            return interfaceToDiscipline.get(i);

        // if need get data from matrix
        try {
            // run mql command print to get interface properties
            String propertyNames = MqlUtil.mqlCommand(context,
                    "print interface $1 select $2 dump", new String[] {i, "property.name"});
            String propertyValues = MqlUtil.mqlCommand(context,
                    "print interface $1 select $2 dump", new String[] {i, "property.value"});
            // separate properties into array
            String[] names = propertyNames.split(",");
            String[] values = propertyValues.split(",");
            // get index for th discpline property if it exists
            int i_discipline = -1;
            for (int j = 0; j < names.length; j++) {
                if (names[j].equals("Discipline"))
                    i_discipline = j;
            }
            // if discipline ("Discipline" property) appears in interface properties
            if (i_discipline >= 0 && i_discipline < values.length) {
                String v = values[i_discipline];
                Boolean result = false;
                // set value for result according to property value
                if (v.equals("TRUE"))
                    result = true;
                // store recent value
                interfaceToDiscipline.put(i, result);
                return result;
            }
        } catch (FrameworkException e) {
            System.out.println("DataAnalyzeResource FrameworkException " + e.toString());
            e.printStackTrace();
        }
        // if no data can be collected, assume all other interfaces are not primary types
        // assignm field as false and return false
        Boolean result = false;
        interfaceToDiscipline.put(i, result);
        return result;
    }
}
