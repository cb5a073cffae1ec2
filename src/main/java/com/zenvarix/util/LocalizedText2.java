package com.zenvarix.util;

/**
 * One control of a resource-built form: its id, its text and up to two values, with the resources
 * it came from. The spec's first char is the control id and the rest its text; an absent entry
 * gives id 0 and an empty text.
 */
public class LocalizedText2 {
  public RscBase resourceName;
  public int id;
  public String text;
  public String value1;
  public String value2;

  public LocalizedText2(RscBase resources, String spec, String value1, String value2) {
    this.resourceName = resources;
    if (spec != null && spec.length() > 0) {
      this.id = spec.charAt(0);
      this.text = spec.substring(1);
    } else {
      this.text = "";
    }
    this.value1 = value1;
    this.value2 = value2;
  }
}
