package com.zenvarix.util;

/**
 * Reads the action records of a menu resource. Each record is three chars: its type (0 end of
 * menu, 1 item, 2 submenu, 3 item group, 4 separator), its command id and its flags. Items and
 * submenus take their texts in turn from the '\n'-separated text list, where '&' marks the
 * mnemonic, and their descriptions from the description list. An absent entry gives no records.
 */
public class LocalizedAction {
  private final String records;
  private final String texts;
  private final String descriptions;
  private int pos;
  private int textPos;
  private int descriptionPos;

  public int type;
  public int id;
  public int flags;
  public String text;
  public char mnemonic;
  public String description;

  public LocalizedAction(String records, String texts, String descriptions) {
    this.records = records == null ? "" : records;
    this.texts = texts == null ? "" : texts;
    this.descriptions = descriptions == null ? "" : descriptions;
  }

  /**
   * Rewinds the records and both lists together, since they are read in step.
   */
  public void reset() {
    pos = 0;
    textPos = 0;
    descriptionPos = 0;
  }

  public boolean next() {
    // A trailing record of fewer than three chars ends the list as if it were absent.
    if (pos + 3 > records.length()) {
      return false;
    }
    type = records.charAt(pos++);
    id = records.charAt(pos++);
    flags = records.charAt(pos++);
    text = null;
    mnemonic = 0;
    description = null;
    // Only items and submenus take an entry from the text and description lists; the other types
    // have none there.
    if (type == 1 || type == 2) {
      int end = texts.indexOf('\n', textPos);
      if (end < 0) {
        end = texts.length();
      }
      // Past the last text, textPos is the length plus 1. The min keeps substring in range and
      // gives an empty label.
      String label = texts.substring(Math.min(textPos, end), end);
      textPos = end + 1;
      // Only the first '&' counts: "&File" gives mnemonic 'F' and text "File". A final '&' stays
      // in the text with no mnemonic.
      int amp = label.indexOf('&');
      if (amp >= 0 && amp + 1 < label.length()) {
        mnemonic = label.charAt(amp + 1);
        label = label.substring(0, amp) + label.substring(amp + 1);
      }
      text = label;
      end = descriptions.indexOf('\n', descriptionPos);
      if (end < 0) {
        end = descriptions.length();
      }
      description = descriptions.substring(Math.min(descriptionPos, end), end);
      descriptionPos = end + 1;
    }
    return true;
  }
}
