/*
 * Base class for the panels of an activation dialog. It holds shared SWT widget builders and the
 * default handling of messages and buttons. Subclasses build their controls with the label, link,
 * text and checkbox helpers. Button ids arriving at onButtonPressed are routed to the
 * onFirstButton, onSecondButton and onThirdButton hooks. Status text goes through showMessage,
 * which rewrites server replies with processMessage, shows them in progressLabel when one is set,
 * and locks or unlocks the form fields.
 */
package org.zeroturnaround.eclipse.config.ui.newactivation;

import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.wb.swt.ResourceManager;
import org.zeroturnaround.eclipse.BrowserUtil;
import org.zeroturnaround.eclipse.RebelLog;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.ide.common.ui.activation.ActivationPanelMessage;
import org.zeroturnaround.jrebel.ide.common.utils.WebLink;

public abstract class PanelAbstract implements IPanel {
  private static final Log log = Log.getInstance(PanelAbstract.class);

  protected static final String LABEL_BUTTON_ACTIVATE = "Activate JRebel";

  /**
   * Volatile, so a write from one thread is seen by reads on other threads; this class only reads
   * the flag and clears it in resetUnderActivationFlag.
   */
  protected volatile boolean underActivation;

  /**
   * Package-private and filled by setDialog; it stays null until then, so anything that reaches
   * the dialog needs setDialog to have run first.
   */
  ActivationDialogNew dialog;

  final DialogController controller;

  private String nameForPanel;

  /**
   * Optional: when a subclass leaves it null, showMessage logs an error instead of displaying the
   * text, and clearMessage only re-enables the fields.
   */
  protected FieldProgressMessage progressLabel;

  public PanelAbstract(DialogController mainDialogController) {
    this.controller = mainDialogController;
  }

  boolean isUnderActivation() {
    return underActivation;
  }

  void resetUnderActivationFlag() {
    this.underActivation = false;
  }

  /** Creates a link that opens the given url in the external browser. */
  public Link buildLink(Composite container, String text, final String url) {
    final Link link = new Link(container, SWT.NONE);
    // Wrapping the text in an anchor tag makes the whole string the clickable part of the Link.
    link.setText("<A>"+text+"</A>");

    // Any selection event on the link opens the captured url.
    link.addListener (SWT.Selection, new Listener() {
      @Override
      public void handleEvent (Event event) {
          BrowserUtil.openUrlInExternalBrowser(url);
      }
    });

    return link;
  }


  /**
   * Makes the control span hspan columns of a GridLayout without grabbing extra space.
   */
  public void setControlHspan(Control label, int hspan) {
    label.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, hspan, 1));
  }

  /**
   * Fills horizontally in a single column; both indents are in pixels.
   */
  public GridData buildGridDataWithIndent(int horizontalIndent, int verticalIndent) {
    GridData ret = new GridData(GridData.FILL_HORIZONTAL);

    ret.horizontalIndent = horizontalIndent;
    ret.verticalIndent = verticalIndent;

    return ret;
  }

  public GridData buildGridDataWithIndent(int horizontalIndent, int verticalIndent, int hSpan, int gridDataStyle) {
    GridData ret = new GridData(gridDataStyle);

    ret.horizontalIndent = horizontalIndent;
    ret.verticalIndent = verticalIndent;
    ret.horizontalSpan = hSpan;

    return ret;
  }

  public GridData buildGridDataWithIndent(int horizontalIndent, int verticalIndent, int hSpan) {
    return buildGridDataWithIndent(horizontalIndent, verticalIndent, hSpan, GridData.FILL_HORIZONTAL);
  }

  protected void createNewLine(Composite container, int hSpan) {
    Label newline = new Label(container, SWT.NONE);
    // The spaces give the empty label a line height, so it acts as a vertical gap across hSpan
    // columns.
    newline.setText("   ");
    newline.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, hSpan, 1));
  }

  protected static Label createImage(Composite container, String imageFileName) {
    Label image = new Label(container, SWT.NONE);
    // The image is looked up by file name inside the named plug-in bundle.
    image.setImage(ResourceManager.getPluginImage("org.zeroturnaround.eclipse.config", imageFileName));
    return image;
  }

  protected FieldProgressMessage createProgressLabel(Composite container, int hCols, Widget parent) {
    return new FieldProgressMessage(container, hCols, parent);
  }

  /**
   * Passes SWT.NONE as the font style, which gives a plain weight.
   */
  protected Label createLabel(Composite container, String text, int fontHeight, int sytemColorIndex) {
    return createLabel(container, text, fontHeight, sytemColorIndex, SWT.NONE);
  }

  protected Label createLabel(Composite container, String text, int fontHeight, int sytemColorIndex, int fontStyle) {
    Label ret = new Label(container, SWT.NONE);
    // SWT treats a single ampersand as a mnemonic marker, so each one is doubled to display
    // literally; "A & B" becomes "A && B".
    if (text.contains("&")) {
      text = text.replace("&", "&&");
    }
    ret.setText(text);
    FontData[] fontData = ret.getFont().getFontData();
    // fontHeight is a percentage of the default height, and the arithmetic uses integer division:
    // a 9-point default at 200 gives 18, and at 150 gives 13. Only the first FontData entry is
    // changed.
    fontData[0].setHeight(fontData[0].getHeight() * fontHeight / 100);
    fontData[0].setStyle(fontStyle);
    // The new Font is an operating-system resource owned by this label, so the dispose listener
    // releases it when the label is disposed.
    final Font f = new Font(container.getDisplay(), fontData[0]);
    ret.setFont(f);
    ret.addDisposeListener(new DisposeListener() {
      @Override
      public void widgetDisposed(DisposeEvent e) {
        f.dispose();
      }
    });

    // -1 keeps the default foreground; any other value is passed to getSystemColor as an SWT color
    // constant.
    if (sytemColorIndex != -1) {
      ret.setForeground(container.getDisplay().getSystemColor(sytemColorIndex));
    }

    return ret;
  }

  /**
   * Works like the system-color overload, except the caller supplies the Color, which is always
   * applied and is not disposed here.
   */
  protected Label createLabel(Composite container, String text, int fontHeight, Color color, int fontStyle) {
    Label ret = new Label(container, SWT.NONE);
    if (text.contains("&")) {
      text = text.replace("&", "&&");
    }
    ret.setText(text);
    FontData[] fontData = ret.getFont().getFontData();
    fontData[0].setHeight(fontData[0].getHeight() * fontHeight / 100);
    fontData[0].setStyle(fontStyle);
    final Font f = new Font(container.getDisplay(), fontData[0]);
    ret.setFont(f);
    ret.addDisposeListener(new DisposeListener() {
      @Override
      public void widgetDisposed(DisposeEvent e) {
        f.dispose();
      }
    });

    ret.setForeground(color);

    return ret;
  }


  protected Text createMultilineText(Composite container, final Runnable modifyListener) {
    final Text text = new Text(container, SWT.MULTI | SWT.BORDER | SWT.WRAP | SWT.V_SCROLL);
    GridData liceseCodeGridData = new GridData(GridData.FILL_HORIZONTAL);
    // The box is eight text lines tall whatever its content; the vertical scroll bar handles
    // longer input.
    liceseCodeGridData.heightHint = text.getLineHeight() * 8;
    text.setLayoutData(liceseCodeGridData);

    // A null callback adds no listener; otherwise the callback runs on every text modification.
    if (modifyListener != null) {
      text.addModifyListener(new ModifyListener() {
        @Override
        public void modifyText(ModifyEvent e) {
          modifyListener.run();
        }
      });
    }

    return text;
  }


  /**
   * Builds a three-column row of checkbox, agreement link and spacer label that spans hCols
   * columns of container. It returns the checkbox so callers can read its selection.
   */
  protected Button createTosCheckbox(final Composite container, int hCols, final Runnable onSelectionChanged) {


    Composite wrapper = new Composite(container, SWT.NONE);
    GridLayout containerLayout = new GridLayout(3, false);
    containerLayout.horizontalSpacing = 0;
    wrapper.setLayout(containerLayout);
    wrapper.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true, hCols, 1));

    // The custom tab handling is installed only when the OS string is exactly "linux".
    boolean setSWTdetectKeys = "linux".equals(Platform.getOS());
    final Button checkboxUseIDEProxySettings = new Button(wrapper, SWT.CHECK);
    if (setSWTdetectKeys) {
      // on Linux, tabbing out of the checkbox moves focus to the control after the wrapper
      checkboxUseIDEProxySettings.addListener(SWT.Traverse, new Listener() {
        @Override
        public void handleEvent(Event event) {
          switch(event.detail) {
            case SWT.TRAVERSE_TAB_NEXT:
              // Finds the wrapper in the container's tab order and focuses the next entry,
              // wrapping to the start: with three entries and the wrapper at index 2, focus goes
              // to index 0. If the wrapper is not in the tab list, nothing happens.
              Control[] control = container.getTabList();
              int thePosition = -1;
              for (int pos = 0; pos < control.length; pos++) {
                if (control[pos] == checkboxUseIDEProxySettings.getParent()) {
                  thePosition = pos;
                  break;
                }
              }
              if (thePosition >= 0) {

                thePosition++;
                if (thePosition >= control.length) {
                  thePosition = 0;
                }
                control[thePosition].setFocus();
              }
              break;
          }
        }
      });
    }
    // The doubled ampersand shows as a single literal ampersand.
    checkboxUseIDEProxySettings.setText("I agree with the terms && conditions of the ");
    checkboxUseIDEProxySettings.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false, 1, 1));

    Link url = buildLink(wrapper, "JRebel License Agreement", WebLink.JREBEL_EULA);
    final GridData urlData = new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1);
    urlData.horizontalIndent = 0;
    url.setLayoutData(urlData);
    // This filler label occupies the third column of the wrapper layout.
    new Label(wrapper, SWT.NONE).setText("    ");

    SelectionListener selectionListener = new SelectionListener() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        // Only a plain selection triggers the callback; a default selection is ignored.
        if (onSelectionChanged != null) {
          onSelectionChanged.run();
        }
      }

      @Override
      public void widgetDefaultSelected(SelectionEvent e) {
      }
    };

    checkboxUseIDEProxySettings.addSelectionListener(selectionListener);

    return checkboxUseIDEProxySettings;
  }


  public void setNameForPanel(String nameForPanel) {
    this.nameForPanel = nameForPanel;
  }

  @Override
  public final String getNameForPanel() {
    return this.nameForPanel;
  }

  @Override
  public ActivationDialogNew getDialog() {
    return this.dialog;
  }

  @Override
  public void setDialog(ActivationDialogNew dialog) {
    this.dialog = dialog;
  }

  @Override
  public ButtonData[] getButtonData() {
    // Returns null by default; panels that show buttons override this.
    return null;
  }

  @Override
  public void onButtonPressed(int buttonId) {
    log.trace("PanelAbstract.buttonPressed() " + buttonId);
    // The three ids map in order to the first, second and third hook; any other id is ignored.
    switch (buttonId) {
      case 1025:
        onFirstButton();
        break;
      case 1026:
        onSecondButton();
        break;
      case 1027:
        onThirdButton();
        break;
      default:
        break;
    }
  }

  /**
   * These hooks are empty; subclasses override the ones that match the buttons they return from
   * getButtonData.
   */
  protected void onFirstButton() {
  }

  protected void onSecondButton() {
  }

  protected void onThirdButton() {
  }


  @Override
  public void showMessage(ActivationPanelMessage message) {
    log.trace("PanelAbstract.showMessage() " + message.getType() + " " + message.getText());
    String newMessage = processMessage(message.getText());
    log.trace(" ********* new mess " + newMessage);
    // setIcon returns the label so the calls can chain; the icon and the text color both follow
    // the message type.
    if (progressLabel != null) {
      progressLabel.setIcon(translateMessageTypeToIconName(message)).setText(newMessage)
              .setTextColor(translateMessageTypeToColor(message)).show();
    } else {
      log.debug(newMessage);
      // With no progress label, the text goes to the Eclipse error log, wrapped in a
      // RuntimeException for a stack trace.
      RebelLog.eclipseError("Could not show the message. Container is null.", new RuntimeException(newMessage));
    }

    // IN_PROGRESS locks the form while work runs; every other type, ERROR included, unlocks it.
    if (message.getType().equals(ActivationPanelMessage.Type.IN_PROGRESS)) {
      disableFormFields();
    } else {
      enableFormFields();
    }
  }


  private static String translateMessageTypeToIconName(ActivationPanelMessage message) {
    switch (message.getType()) {
      case ERROR:
        return "icons/message-error18.png";
      case IN_PROGRESS:
        return "icons/message-info18.png";
      case SUCCESS:
        return "icons/ok16x16.png";
      default:
        return "missing";
    }
  }

  private static int translateMessageTypeToColor(ActivationPanelMessage message) {
    switch (message.getType()) {
      case ERROR:
        return SWT.COLOR_RED;
      case IN_PROGRESS:
        return SWT.COLOR_BLUE;
      case SUCCESS:
        return SWT.COLOR_DARK_GREEN;
      default:
        return SWT.COLOR_BLACK;
    }
  }

  /**
   * Turns raw server text into a user message. Null or empty input gives "". A "revalidate" reply
   * names the first matching field, in the order first name, last name, phone, organization,
   * email, and marks that field invalid. Any remaining text containing "Exception" becomes a
   * generic connection error; all other text is returned unchanged.
   */
  protected String processMessage(String message) {
    if (message == null || message.length() == 0) {
      return "";
    }
    if (message.contains("\"revalidate\"")) {
      // This check matches the bare key, while the checks after it look for the key in quotes.
      if (message.contains("first_name")) {
        setFieldToInvalid("first_name");
        return "Please provide your first name.";
      } else if (message.contains("\"last_name\"")) {
        setFieldToInvalid("last_name");
        return "Please provide your last name.";
      } else if (message.contains("\"phone\"")) {
        setFieldToInvalid("phone");
        return "Please provide your phone number.";
      } else if (message.contains("\"organization\"")) {
        setFieldToInvalid("organization");
        return "Please specify your organization name.";
      } else if (message.contains("\"email\"")) {
        setFieldToInvalid("email");
        // For example, a revalidate reply containing "email" and "already used" gives the
        // already-used text; without "already used" it gives "Email invalid.".
        if (message.contains("already used")) {
          return "This email has already been used for a trial license.";
        } else {
          return "Email invalid.";
        }
      }
    }
    // A revalidate reply that names none of the five fields falls through to this check.
    if (message.contains("Exception")) {
      return "Connection failed, please try again.";
    }

    return message;
  }


  @Override
  public void clearMessage() {
    // Hides any shown message and unlocks the form, undoing the effect of an IN_PROGRESS
    // showMessage.
    if (progressLabel != null) {
      progressLabel.hide();
    }
    enableFormFields();
  }


  /**
   * These three methods do nothing by default; panels with form fields override them to mark, lock
   * and unlock their fields.
   */
  @Override
  public void setFieldToInvalid(String fieldName) {

  }


  @Override
  public void disableFormFields() {
    
  }

  @Override
  public void enableFormFields() {
    
  }

  @Override
  public void onClose() {
  }
}
