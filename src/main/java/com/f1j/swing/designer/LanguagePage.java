/*
 * Options page for choosing the language setting from the installed languages. loadValues finds
 * the UI language, fills a sorted list of language names and sets the filter box. Toggling the
 * filter box rebuilds the list from the filtered or the full set and tries to keep the chosen
 * language. saveValues stores the selected language id. The languages array stays parallel to the
 * list items because sortLanguageNames reorders it together with the names.
 */
package com.f1j.swing.designer;

import com.f1j.swing.tools.ListPane;
import com.zenvarix.util.Group;
import com.zenvarix.util.Locale;
import com.zenvarix.util.StringComparator;

import java.awt.event.ActionEvent;

import javax.swing.JCheckBox;

class LanguagePage extends OptionsPage {
  private ListPane languageList;
  private JCheckBox filterBox;
  /**
   * Language ids in list order: list item i stands for languages[i].
   */
  private int[] languages;

  LanguagePage(BaseOptionsDialog dialog) {
    super(dialog, 212);
  }

  public void actionPerformed(ActionEvent e) {
    if (e.getSource() == this.filterBox) {
      boolean filtered = this.filterBox.isSelected();
      int selected = this.languageList.getSelectedIndex();
      int uiLocale = this.getGroup().getUILocale();
      // 0 marks that nothing was selected, so no reselection happens below.
      int language = selected < 0 ? 0 : this.languages[selected];
      this.languages = Locale.getInstalledLanguages(filtered);
      this.languageList.clearItems();
      String[] names = Locale.getLanguageNames(this.languages, uiLocale);
      this.sortLanguageNames(names, selected);
      this.languageList.setItems(names);
      if (language != 0) {
        // reselect the previously chosen language in the new list
        for(int i = 0; i < this.languages.length; ++i) {
          // Ids are compared by the base language of their low 11 bits; with no break, the last
          // matching entry ends up selected.
          if (Locale.getBaseLanguage(this.languages[i] & 2047) == Locale.getBaseLanguage(language & 2047)) {
            this.languageList.setSelectedIndex(i);
          }
        }
      }

      this.languageList.invalidate();
    }

  }

  protected void loadValues() {
    int uiLocale = super.designer.getGroup().getUILocale();
    boolean filtered = true;
    int selected = -1;

    // look for the UI language first in the filtered list, then in the full one
    for(int pass = 0; pass < 2 && selected < 0; ++pass) {
      this.languages = Locale.getInstalledLanguages(filtered);

      for(int i = 0; i < this.languages.length; ++i) {
        if (Locale.getBaseLanguage(this.languages[i] & 2047) == Locale.getBaseLanguage(uiLocale & 2047)) {
          selected = i;
          break;
        }
      }

      if (selected < 0) {
        // If the UI language is missing from the filtered list, the second pass uses the full list
        // and the filter box is left unchecked.
        filtered = false;
      }
    }

    String[] names = Locale.getLanguageNames(this.languages, uiLocale);
    int sortedIndex = this.sortLanguageNames(names, selected);
    this.languageList.setItems(names);
    if (sortedIndex >= 0) {
      this.languageList.setSelectedIndex(sortedIndex);
    }

    this.filterBox.setSelected(filtered);
  }

  protected void createControls() {
    super.createControls();
    this.languageList = this.getSection(255);
    this.filterBox = super.controls.getCheckBox(256);
  }

  protected void saveValues() throws Throwable {
    try {
      // A selection index outside the array throws here and is swallowed, which leaves the stored
      // language unchanged.
      Designer.getSettings().setLanguage(this.languages[this.languageList.getSelectedIndex()]);
    } catch (Throwable e) {
      ;
    }

    int language = Designer.getSettings().getLanguage();
    int uiLocale = super.designer.getGroup().getUILocale();
    // A resource message is shown when the saved language differs from the current UI language.
    if (Locale.getBaseLanguage(language & 2047) != Locale.getBaseLanguage(uiLocale & 2047)) {
      super.designer.showMessage(this.getString(213));
    }

  }

  // shell sort of the names, moving the language ids along; returns the new index of the entry at selected
  private int sortLanguageNames(String[] names, int selected) {
    StringComparator comparator = null;
    Group group = super.designer.getGroup();
    group.getLock();

    try {
      int formatLocale = group.getFormatLocale();
      int uiLocale = group.getUILocale();
      comparator = Locale.s_localeInfoFactory.getStringComparator(group, formatLocale, uiLocale);
    } finally {
      group.releaseLock();
    }

    char[][] chars = new char[names.length][];

    for(int i = 0; i < names.length; ++i) {
      chars[i] = names[i].toCharArray();
    }

    if (names.length <= 1) {
      return selected;
    } else {
      // Gaps halve down to 1; for 5 names they are 2 and then 1.
      int gap = names.length;

      do {
        gap /= 2;

        for(int i = gap; i < names.length; ++i) {
          char[] key = chars[i];
          String name = names[i];
          int language = this.languages[i];
          boolean isSelected = selected == i;

          int j = i;
          // The comparator uses the group's format and UI locales; earlier entries shift right by
          // gap while they sort after the key.
          while (comparator.compare(chars[j - gap], 0, chars[j - gap].length, key, 0, key.length, true) > 0) {
            chars[j] = chars[j - gap];
            names[j] = names[j - gap];
            this.languages[j] = this.languages[j - gap];
            // If the selected entry is shifted, selected follows it to its new slot.
            if (selected == j - gap) {
              isSelected = false;
              selected = j;
            }

            j -= gap;
            if (j < gap) {
              break;
            }
          }

          chars[j] = key;
          names[j] = name;
          this.languages[j] = language;
          if (isSelected) {
            selected = j;
          }
        }
      } while (gap > 1);

      return selected;
    }
  }
}
