package com.f1j.swing.tools;

import com.f1j.stdgui.Resources;

import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

/**
 * The open and save file dialog: its filters are ExtensionFileFilters, each naming a file type,
 * and a saved file gets the extension of the chosen type when its name has none.
 */
public class FileChooser extends JFileChooser {
  public static final long serialVersionUID = 1L;
  protected transient Resources resources;
  private final boolean save;

  public FileChooser(Resources resources, File currentDirectory, boolean save) {
    super(currentDirectory);
    this.resources = resources;
    this.save = save;
    setDialogType(save ? SAVE_DIALOG : OPEN_DIALOG);
    // Without the accept-all filter, the chosen filter is always an added one, or null while none
    // is added.
    setAcceptAllFileFilterUsed(false);
  }

  public void addFilter(ExtensionFileFilter filter) {
    addChoosableFileFilter(filter);
  }

  /**
   * Selects the filter of a file type; with none of that type the selection stays.
   */
  public void selectFileType(short type) {
    FileFilter[] filters = getChoosableFileFilters();
    for (int i = 0; i < filters.length; i++) {
      // The first filter with that type wins.
      if (filters[i] instanceof ExtensionFileFilter && ((ExtensionFileFilter) filters[i]).getFlags() == type) {
        setFileFilter(filters[i]);
        return;
      }
    }
  }

  /**
   * The file type of the selected filter, 0 when it names none.
   */
  public short getChosenFileType() {
    FileFilter filter = getFileFilter();
    return filter instanceof ExtensionFileFilter ? ((ExtensionFileFilter) filter).getFlags() : 0;
  }

  /**
   * The selected file; in a save dialog a name without extension gets that of the chosen type.
   */
  public File getChosenFile() {
    File file = getSelectedFile();
    // A name with a dot anywhere is kept as it is, so "report.v2" gets no extension. Open dialogs
    // never change the name.
    if (file == null || !save || file.getName().indexOf('.') >= 0) {
      return file;
    }
    FileFilter filter = getFileFilter();
    if (filter instanceof ExtensionFileFilter && ((ExtensionFileFilter) filter).getExtensionCount() > 0) {
      String extension = ((ExtensionFileFilter) filter).getExtension(0);
      // ".*" stands for any extension and is not appended. Other extensions are appended as
      // stored, so they carry their own dot.
      if (!extension.equals(".*")) {
        file = new File(file.getPath() + extension);
      }
    }
    return file;
  }

  /**
   * Proposes a file: its folder, when it names one that exists, becomes the current one, and its
   * name is selected there.
   */
  public void setSuggestedFile(File file) {
    File parent = file.getParentFile();
    if (parent != null && parent.isDirectory()) {
      setCurrentDirectory(parent);
    }
    // When the folder is missing, the name alone is proposed in the current folder.
    setSelectedFile(new File(getCurrentDirectory(), file.getName()));
  }
}
