/*
 * Shows a command-line snippet in a read-only, horizontally scrolling text box, with colours
 * picked by one regular expression, and a copy icon that puts the snippet on the clipboard. The
 * constructor trims the text, fills the box, colours it with highlight, packs it, and then caps
 * the box height at maxHeight. highlight walks the regex matches and hands each one to setStyle,
 * which turns the matched capture group into a StyleRange. rawText is kept so that doCopy copies
 * the plain text, without styles.
 */
package org.zeroturnaround.eclipse.config.ui.startupinstructions.swt;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseTrackListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.wb.swt.ResourceManager;
import org.zeroturnaround.eclipse.config.util.ClipboardUtil;

public class CodeSnippetPanel extends Composite {

  /**
   * The words are split on whitespace into regex alternatives, and earlier alternatives win at the
   * same position, so "java.exe" is listed before "java" to let the whole word match.
   */
  private static final String COMMANDS =
      "ant devmode $JAVA_OPTS -XX: -XX:MaxPermSize -Xms -Xmx %REBEL_HOME% $JAVA_OPTS $OC4J_JVM_ARGS %JAVA_OPTS% -javaagent: @echo echo set call export run #!/bin/bash off on if then else java.exe java";
  private final static Pattern COMMANDS_PATTERN;

  private final String rawText;

  static {
    StringBuilder buffer = new StringBuilder();
    for (String word : COMMANDS.split("\\s")) {
      if (buffer.length() > 0) {
        buffer.append('|');
      }

      // \Q...\E makes characters such as $, %, #, ! and . literal, so "java.exe" becomes
      // "\Qjava.exe\E" rather than a wildcard.
      buffer.append("\\Q").append(word).append("\\E");
    }

    // At each position the alternatives are tried in this order: group 1 is a listed command word,
    // group 2 is the text between double quotes, group 3 is a name followed by optional spaces and
    // then '=', and group 4 is any other run without whitespace, '=' or quotes.
    COMMANDS_PATTERN = Pattern.compile("(?<=\\b|\\W)?(" +
        buffer.toString()
        + ")|[\\\"](.*?)[\\\"]|\\b([^\\s=\\\"\\']+?)\\s*(?=\\=)|([^\\s=\\\"\\']+)");
  }

  /**
   * Indexes into the theme arrays; both arrays must keep this order.
   */
  private static final int COLOR_BACKGROUND = 0;
  private static final int COLOR_STRING = 1;
  private static final int COLOR_VAR = 2;
  private static final int COLOR_KEYWORD = 3;
  private static final int COLOR_OTHER = 4;

  private static final int[] THEME_LIGHT = new int[] {
      0xffffff, 0x785589, 0x3f7cac, 0x337357, 0x333333
  };

  /**
   * Differs from the light theme only in the background entry.
   */
  private static final int[] THEME_DARK = new int[] {
      0xacacae, 0x785589, 0x3f7cac, 0x337357, 0x333333
  };

  /**
   * Unpacks 0xRRGGBB, e.g. 0x3f7cac gives RGB(63, 124, 172). The Color is the shared one that
   * ResourceManager keeps for that value, so panels and tokens allocate none of their own.
   */
  private Color color(int theme[], int index) {
    int color = theme[index];
    return ResourceManager.getColor(new RGB((color >>> 16), ((color >>> 8) & 0xff), (color & 0xff)));
  }

  public CodeSnippetPanel(Composite parent, int style, boolean darkTheme, String snippetText, int maxHeight) {
    super(parent, style);

    // For "  java -jar x  " this stores "java -jar x\n", and that is exactly what the copy icon
    // places on the clipboard; a null snippet throws here.
    this.rawText = snippetText.trim() + '\n';

    GridLayout layout = new GridLayout(2, false);
    setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 1, 1));
    setLayout(layout);

    ScrolledComposite scompo = new ScrolledComposite(this, SWT.BORDER | SWT.H_SCROLL);
    scompo.setExpandVertical(true);

    StyledText styledText = new StyledText(scompo, SWT.MULTI | SWT.READ_ONLY);
    styledText.setLayout(new FillLayout());
    scompo.setContent(styledText);

    styledText.setText(this.rawText);
    // Styles have to be applied before pack so that the measured height reflects the final text.
    highlight(styledText, darkTheme);
    styledText.pack();

    int styledTextHeight = styledText.getBounds().height;

    GridData stgd = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
    // A 300 px tall text with maxHeight 200 gets a hint of 200; shorter text keeps its own height.
    stgd.heightHint = Math.min(maxHeight, styledTextHeight);

    scompo.setLayoutData(stgd);

    final Label label = new Label(this, SWT.NONE);
    final Image copyBlack = ResourceManager.getPluginImage("org.zeroturnaround.eclipse.config", "icons/copy_black.png");
    final Image copyGreen = ResourceManager.getPluginImage("org.zeroturnaround.eclipse.config", "icons/copy_green.png");
    label.setImage(copyBlack);
    label.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false, 1, 1));
    label.setToolTipText("Copy to clipboard");
    label.setCursor(Display.getDefault().getSystemCursor(SWT.CURSOR_HAND));

    // Swaps the black icon for the green one while the pointer is over the label, as hover
    // feedback.
    label.addMouseTrackListener(new MouseTrackListener() {
      @Override
      public void mouseEnter(MouseEvent e) {
        label.setImage(copyGreen);
      }

      @Override
      public void mouseExit(MouseEvent e) {
        label.setImage(copyBlack);
      }

      @Override
      public void mouseHover(MouseEvent e) {
      }
    });

    label.addMouseListener(new MouseListener() {

      @Override
      public void mouseDoubleClick(MouseEvent e) {
      }

      @Override
      public void mouseDown(MouseEvent e) {
      }

      @Override
      public void mouseUp(MouseEvent e) {
        // Copies on release of any mouse button; press and double-click do nothing.
        doCopy();
      }

    });

  }

  private void setStyle(StyledText styledText, int start, int length, int[] colorTheme, int colorIndex, boolean bold) {
    // Only the foreground comes from the theme; the background is the widget's, which highlight
    // has already set to the theme background.
    StyleRange range = new StyleRange(start, length, color(colorTheme, colorIndex), styledText.getBackground(), SWT.NONE);
    if (bold)
      range.fontStyle = SWT.BOLD;

    styledText.setStyleRange(range);
  }

  /**
   * For `set JAVA_OPTS="-Xmx512m"`, "set" is group 1 (bold keyword), JAVA_OPTS is group 3
   * (variable), the '=' is left unstyled, and -Xmx512m is group 2 (string, quotes not coloured).
   */
  private void highlight(StyledText styledText, boolean darkTheme) {
    int[] theme = darkTheme ? THEME_DARK : THEME_LIGHT;
    styledText.setBackground(color(theme, COLOR_BACKGROUND));

    Matcher cmd = COMMANDS_PATTERN.matcher(styledText.getText());

    while (cmd.find()) {
      // Only one group is non-null per match, so the first non-null group decides the colour.
      if (cmd.group(1) != null) {
        setStyle(styledText, cmd.start(1), cmd.end(1) - cmd.start(1), theme, COLOR_KEYWORD, true);
      }
      else if (cmd.group(2) != null) {
        setStyle(styledText, cmd.start(2), cmd.end(2) - cmd.start(2), theme, COLOR_STRING, false);
      }
      else if (cmd.group(3) != null) {
        setStyle(styledText, cmd.start(3), cmd.end(3) - cmd.start(3), theme, COLOR_VAR, false);
      }
      else if (cmd.group(4) != null) {
        setStyle(styledText, cmd.start(4), cmd.end(4) - cmd.start(4), theme, COLOR_OTHER, false);
      }
    }
  }

  private void doCopy() {
    ClipboardUtil.setTextContents(Display.getDefault(), rawText);
  }
}
