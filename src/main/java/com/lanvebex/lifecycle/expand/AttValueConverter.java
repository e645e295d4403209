/*
 * Adjusts a few values before they are stored: status values get the policy as a prefix, matrix
 * text gets extra components appended from the constants, and all other values pass through
 * unchanged.
 */
package com.lanvebex.lifecycle.expand;

import java.util.Map;

class AttValueConverter implements IAttValueConverter {
  @Override
  public String convert(String key, String value, Map<String, String> constants) {
    if(key.equals("ds6w:status")) {
      return constants.get("policy") + "." + value;
    } else if (key.equals("matrixtxt")) {
      if(value==null || value.isEmpty()) return "1.0,0.0,0.0,0.0,1.0,0.0,0.0,0.0,1.0,0.0,0.0,0.0";
      String ret = value;
      
      // The loop runs i from 2 to 12, so it appends eleven values; entries 10 to 12 are multiplied
      // by 1000, so 0.5 becomes 500.0.
      for (int i = 2; i < 13; i++) {
        String data = constants.get("LPAbstractInstance.V_matrix_" + i);
        // translation components are scaled by 1000
        if(i>9) data = Double.toString(Double.parseDouble(data) * 1000);
        ret += "," + data;
      }
      
      return ret;
    } else {
      return value;
    }
  }
}
