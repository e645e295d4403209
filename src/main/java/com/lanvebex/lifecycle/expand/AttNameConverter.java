/*
 * Maps a select or tag name back through TagToAttribute's reverse lookup, and returns the input
 * name unchanged when that lookup yields null or empty.
 */
package com.lanvebex.lifecycle.expand;

import com.lanvebex.lifecycle.expand.tagsToAttributes.TagToAttribute;
import com.lanvebex.lifecycle.utils.StringUtil;

class AttNameConverter implements IAttNameConverter {
  @Override
  public String convert(String att, String type) {
    String attName = TagToAttribute.lookrev(att);
    if(StringUtil.isNullOrEmpty(attName)) {
      attName = att;
    }
    return attName;
  }
}
