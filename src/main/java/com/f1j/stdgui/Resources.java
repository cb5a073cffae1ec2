package com.f1j.stdgui;

import com.zenvarix.util.Group;
import com.zenvarix.util.LocaleObj;
import com.zenvarix.util.LocaleObjCache;
import com.zenvarix.util.RscBase;

import java.awt.Image;
import java.awt.Toolkit;
import java.util.StringTokenizer;

/**
 * The translated resources of the Swing user interface (menus, toolbars, key bindings, dialog
 * forms, messages and images). Their data is hidden: the table holds no entries, so every lookup
 * finds an absent entry and RscBase gives the empty value.
 */
public class Resources extends RscBase {
  private static final String[] resourceStrings = new String[0];
  /**
   * Drawn once when the class loads, and passed both to RscBase and to every lookup, so each
   * instance and lookup carries this class's own type.
   */
  private static int objectType = LocaleObj.getNextObjType();
  private static LocaleObjCache instanceCache = new LocaleObjCache(4);

  public Resources() {
    super(objectType);
  }

  public String getResourceData(int index) {
    return resourceEntry(resourceStrings, index);
  }

  public static Resources getResources(Group group) {
    // A null group reads locale 0.
    return getResources(group, group == null ? 0 : group.getUILocale());
  }

  public static Resources getResources(Group group, int lcid) {
    return (Resources) getResources(group, lcid, objectType, instanceCache, Resources.class);
  }

  /**
   * The name of a command as an undo record shows it: the first line of its text, empty when the
   * entry is absent.
   */
  public String getCommandName(int id) {
    String name = getFirstLineResource(id);
    // A missing first line becomes "", so callers never get null.
    return name == null ? "" : name;
  }

  /**
   * An absent entry gives the blank image of getRawBytesResource.
   */
  public Image getImage(int id) {
    return Toolkit.getDefaultToolkit().createImage(getRawBytesResource(id));
  }

  /**
   * Splits a list such as "txt;csv" at its ';' separators; an empty list gives an empty array.
   */
  public String[] getStringArray(String list) {
    StringTokenizer tokens = new StringTokenizer(list == null ? "" : list, ";");
    // StringTokenizer drops empty items between separators, so "txt;;csv" gives two entries, while
    // " ; csv" gives an empty first entry once trimmed. A null list counts as empty.
    String[] result = new String[tokens.countTokens()];
    for (int i = 0; i < result.length; i++) {
      result[i] = tokens.nextToken().trim();
    }
    return result;
  }
}
