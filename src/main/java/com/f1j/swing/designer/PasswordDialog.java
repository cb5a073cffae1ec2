/*
 * Modal dialog for entering a password and a confirmation password, in two modes. Plain mode shows
 * both fields and a change button. That button hides this dialog, opens an editing-mode copy
 * seeded with the current values and the typed text, copies the copy's password, confirmation and
 * security level back, and disposes itself. Editing mode adds a security level choice. Before
 * applying, each changed non-empty field must be typed again in a prompt; applying stores the
 * field texts and turns empty text into null.
 */
package com.f1j.swing.designer;

import com.f1j.swing.tools.FormPanel;
import com.f1j.swing.tools.ListPane;
import com.zenvarix.util.Locale;
import com.zenvarix.util.LocalizedText2;

import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.text.Document;

public class PasswordDialog extends DesignerDialog {
  JTextField passwordField;
  JTextField confirmField;
  JButton changeButton;
  ListPane choice;
  boolean editing;
  String password;
  String confirmPassword;
  /**
   * Level 0 means unset; editing mode shows it as level 2.
   */
  short securityLevel;
  String pendingPassword;
  String pendingConfirmation;

  public PasswordDialog(Designer designer) {
    this(designer, false);
  }

  public PasswordDialog(Designer designer, boolean editing) {
    // Editing mode uses form 217 and plain mode uses 216, both with base id 216.
    super(designer, true, editing ? 217 : 216, 216);
    this.editing = editing;
  }

  public void actionPerformed(ActionEvent e) {
    if (e.getSource() == this.changeButton) {
      this.setVisible(false);
      PasswordDialog dialog = new PasswordDialog(super.designer, true);
      dialog.password = this.password;
      dialog.confirmPassword = this.confirmPassword;
      dialog.securityLevel = this.securityLevel;
      // The typed text goes into the pending fields instead of password, so onBeforeApply in the
      // editing dialog still sees it as changed and asks for it again.
      dialog.pendingPassword = this.passwordField.getText();
      dialog.pendingConfirmation = this.confirmField.getText();
      dialog.setVisible(true);
      this.password = dialog.password;
      this.confirmPassword = dialog.confirmPassword;
      this.securityLevel = dialog.securityLevel;
      this.dispose();
    } else {
      super.actionPerformed(e);
    }

  }

  public JComponent createComponent(LocalizedText2 spec) {
    // Only the ids later read as passwordField and confirmField get the limited field.
    return spec.id != 265 && spec.id != 267 ? super.createComponent(spec) : new JPasswordField(18) {
      // refuses input that would make the password longer than 15 characters
      public void replaceSelection(String text) {
        Document document = this.getDocument();
        if (document != null) {
          int replaced = 0;
          if (this.getSelectedText() != null) {
            replaced = this.getSelectedText().length();
          }

          // Example: 14 characters with 2 selected and 4 typed gives 14 + 4 - 2 = 16, so the field
          // beeps and inserts nothing.
          if (document.getLength() + text.length() - replaced > 15) {
            this.getToolkit().beep();
            return;
          }

          super.replaceSelection(text);
        }

      }
    };
  }

  protected JComponent getInitialFocus() {
    return this.passwordField;
  }

  protected void initialize() {
    super.initialize();
    this.passwordField = this.createTextField(265);
    this.confirmField = this.createTextField(267);
    if (this.editing) {
      this.passwordField.setText(this.pendingPassword);
      this.confirmField.setText(this.pendingConfirmation);
      this.choice = this.getSection(271);
      factory.setComboIndex(this.choice, 228, 2); // levels 1 and 2
      short level = this.securityLevel == 0 ? 2 : this.securityLevel;
      // The index is the level minus one, so an unset level 0 selects level 2 at index 1.
      this.choice.setSelectedIndex(level - 1);
    } else {
      this.passwordField.setText(this.password);
      this.confirmField.setText(this.confirmPassword);
      this.changeButton = this.getPanel(268);
      // the change button is hidden for this locale group
      if ((super.designer.getGroup().getFormatLocale() & 0x3ff800) == 430080 || (Locale.s_localeInfoFactory.getDefault() & 0x3ff800) == 430080) {
        this.changeButton.setVisible(false);
      }
    }

  }

  protected void onApply() throws Throwable {
    // Empty text is stored as null, so an empty field means no password.
    if (this.password == null || !this.password.equals(this.passwordField.getText())) {
      this.password = this.passwordField.getText();
      if (this.password != null && this.password.length() <= 0) {
        this.password = null;
      }
    }

    if (this.confirmPassword == null || !this.confirmPassword.equals(this.confirmField.getText())) {
      this.confirmPassword = this.confirmField.getText();
      if (this.confirmPassword != null && this.confirmPassword.length() <= 0) {
        this.confirmPassword = null;
      }
    }

    if (this.editing) {
      // The stored level is the selected index plus one, the reverse of initialize.
      this.securityLevel = (short)(this.choice.getSelectedIndex() + 1);
    }

  }

  // asks for each changed password a second time and rejects a mismatch
  protected void onBeforeApply() throws Throwable {
    String text = this.passwordField.getText();
    // Unchanged or empty text skips the prompt.
    if (text != null && !text.equals(this.password) && text.length() > 0) {
      String title = this.getString(218);
      String repeated = com.f1j.swing.tools.PasswordDialog.askPassword(this, super.designer.getGroup(), title, null, title + ":");
      // A cancelled prompt returns null and ends the check by throwing.
      if (repeated == null) {
        throw new Exception() {
        };
      }

      if (!text.equals(repeated)) {
        this.throwValidation(this.passwordField, 96);
      }
    }

    String confirmText = this.confirmField.getText();
    // The confirmation field is checked the same way against the applied confirmation.
    if (confirmText != null && !confirmText.equals(this.confirmPassword) && confirmText.length() > 0) {
      String title = this.getString(219);
      String repeated = com.f1j.swing.tools.PasswordDialog.askPassword(this, super.designer.getGroup(), title, null, title + ":");
      if (repeated == null) {
        throw new Exception() {
        };
      }

      if (!confirmText.equals(repeated)) {
        this.throwValidation(this.confirmField, 96);
      }
    }

  }
}
