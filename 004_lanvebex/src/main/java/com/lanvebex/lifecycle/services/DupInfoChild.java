/*
 * A child entry that adds its relationship id and relationship type, as "relid" and "reltype", to
 * the JSON object built by DupInfo.
 */
package com.lanvebex.lifecycle.services;

import com.lanvebex.lifecycle.utils.EnoviaID;

import javax.json.JsonObjectBuilder;

public class DupInfoChild extends DupInfo
{
  private EnoviaID relId;
  private String relType;

  public DupInfoChild(EnoviaID id, EnoviaID relId, String relType)
  {
    super(id);
    this.relId = relId;
    this.relType = relType;
  }

  @Override
  public JsonObjectBuilder buildJSON()
  {
    JsonObjectBuilder builder = super.buildJSON();
    builder.add("relid", relId.toString());
    builder.add("reltype", relType);
    return builder;
  }

  public EnoviaID getRelId() { return relId; }
  public String getRelType() { return relType; }
}
