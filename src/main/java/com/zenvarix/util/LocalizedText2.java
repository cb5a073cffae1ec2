package com.zenvarix.util;

/**
 * One control of a resource-built form: its id, with the resources it came from. The spec's first
 * char is the control id; an absent entry gives id 0.
 */
public class LocalizedText2 {
  public RscBase resourceName;
  public int id;

  public LocalizedText2(RscBase resources, String spec, String value1, String value2) {
    this.resourceName = resources;
    if (spec != null && spec.length() > 0) {
      // The id is the first char's numeric value; no other char of spec is read.
      this.id = spec.charAt(0);
    }
  }
}
