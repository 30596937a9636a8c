/*
 * Preferences panel of the album frame, with checkboxes for debug logging, update checks, layout
 * hints, comment writing and guide warnings, plus choices for language, look and feel and the
 * number of processing threads. Static helpers build the combo box contents when the panel is
 * created. jbInit then sets the defaults, wires the listeners and lays the controls out in titled
 * groups. Choosing a language or a look and feel takes effect at once through the two action
 * adapter classes, which call back into this panel and from there into the parent frame.
 */
package se.dradedex.jalbum;

import com.enterprisedt.util.debug.Level;
import com.enterprisedt.util.debug.Logger;
import com.incors.plaf.alloy.AlloyLookAndFeel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;

import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.UIManager;

import se.dradedex.component.ControlPanel;
import se.dradedex.util.Item;
import se.dradedex.util.LanguageMapper;

public class JPrefsPanel extends ControlPanel {
  JAlbumFrame parent;
  JCheckBox debugMode = new JCheckBox();
  JCheckBox checkForUpdates = new JCheckBox();
  JCheckBox useLayoutHints = new JCheckBox();
  JCheckBox autoWriteCommentsToFile = new JCheckBox();
  JCheckBox showWarnings;
  JCheckBox allowBlinkingHints;
  /**
   * Items are Integer thread counts from 1 up to the processor count.
   */
  JComboBox nThreads;
  /**
   * Filled during field initialization, before the constructor body runs, so Config and Msg must
   * already be usable at that point.
   */
  JComboBox language = new JComboBox(fillLanguages());
  JComboBox lookAndFeel = new JComboBox(fillLookAndFeels());
  JLabel rememberLabel = new JLabel();
  ImageIcon tipIcon = new ImageIcon();
  ControlPanel skins = new ControlPanel();
  ControlPanel editing = new ControlPanel();
  ControlPanel guides = new ControlPanel();
  ControlPanel multipleProcessors = new ControlPanel();
  JLabel nThreadsLabel;
  JLabel languageLabel;
  JLabel lookAndFeelLabel;

  public JPrefsPanel(JAlbumFrame parent) {
    showWarnings = new JCheckBox();
    allowBlinkingHints = new JCheckBox();
    nThreadsLabel = new JLabel();
    nThreads = new JComboBox(fillNThreads());
    languageLabel = new JLabel();
    lookAndFeelLabel = new JLabel();
    this.parent = parent;
    try {
      jbInit();
    }
    catch(Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Builds language items from the .properties files in the texts folder of the program directory.
   * The code is the text after the first underscore up to the last dot, and a file with no
   * underscore counts as English: "x_sv.properties" gives "sv", "x_pt_BR.properties" gives
   * "pt_BR", and "x.properties" gives "en".
   */
  private static Object[] fillLanguages() {
    File dir = new File(Config.getConfig().progDir,"texts");
    File[] files = dir.listFiles(new FileFilter() {
      public boolean accept(File file) {
        return file.getName().endsWith(".properties");
      }
    });
    Object[] result = new Object[files.length+1];
    for (int i = 0; i < files.length; ++i) {
      String name = files[i].getName();
      String iso2;
      int underscoreIndex = name.indexOf('_');
      if (underscoreIndex == -1)
        iso2 = "en";
      else
        iso2 = name.substring(underscoreIndex+1,name.lastIndexOf('.'));
      result[i+1] = new Item(iso2,LanguageMapper.getFullName(iso2));
    }
    // Sorting from index 1 uses Item's natural ordering and leaves slot 0 free for the system
    // default, which is put there after the sort so it always comes first.
    Arrays.sort(result,1,result.length);
    result[0] = new Item("default",Msg.getString("prefs.systemDefault"));
    return result;
  }

  private static Object[] fillLookAndFeels() {
    UIManager.LookAndFeelInfo[] lafInfo = UIManager.getInstalledLookAndFeels();
    // Two extra slots: index 0 is the platform's system look and feel and index 1 is Alloy,
    // followed by each installed look and feel in UIManager's order, so the system one can appear
    // twice.
    Object[] result = new Object[lafInfo.length + 2];
    result[0] = new Item(UIManager.getSystemLookAndFeelClassName(), Msg.getString("prefs.systemDefault"));
    result[1] = new Item("com.incors.plaf.alloy.AlloyLookAndFeel", "Alloy");
    for (int i = 0; i < lafInfo.length; ++i)
      result[i+2] = new Item(lafInfo[i].getClassName(), lafInfo[i].getName());
    return result;
  }

  static Object[] fillNThreads() {
    // With 4 processors the list is 1, 2, 3, 4; a single processor gives just 1.
    Object[] result = new Object[Runtime.getRuntime().availableProcessors()];
    for (int i = 0; i < result.length; ++i)
      result[i] = new Integer(i+1);
    return result;
  }

  private void jbInit() throws Exception {
    useLayoutHints.setSelected(true);
    showWarnings.setSelected(true);
    allowBlinkingHints.setSelected(true);
    checkForUpdates.setSelected(true);
    // Selects the last entry, which equals the processor count.
    nThreads.setSelectedIndex(Runtime.getRuntime().availableProcessors()-1);
    tipIcon = new ImageIcon(JAlbumFrame.class.getResource("images/lightbulb_on.png"));
    setTexts();
    useLayoutHints.setSelected(true);
    debugMode.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // The property is written and then read back, so the level is DEBUG when the box is
        // checked and OFF otherwise.
        System.setProperty("log.level",debugMode.isSelected() ? "DEBUG" : "OFF");
        String logLevel = System.getProperty("log.level");
        if (logLevel == null || logLevel.equals("OFF"))
          Logger.setLevel(Level.OFF);
        else
          Logger.setLevel(Level.getLevel(logLevel));
      }
    });
    language.addActionListener(new JPrefsPanel_language_actionAdapter(this));
    lookAndFeel.addActionListener(new JPrefsPanel_lookAndFeel_actionAdapter(this));
    add("br",rememberLabel);
    add("p",languageLabel);
    add(language);
    add("tab",lookAndFeelLabel);
    add(lookAndFeel);
    add("p",debugMode);
    add(checkForUpdates);
    skins.add(useLayoutHints);
    add("br hfill",skins);
    editing.add(autoWriteCommentsToFile);
    add("br hfill",editing);
    guides.add(showWarnings);
    guides.add(allowBlinkingHints);
    add("br hfill",guides);
    multipleProcessors.add(nThreadsLabel);
    multipleProcessors.add(nThreads);
    add("br hfill",multipleProcessors);
    // With fewer than two processors the thread group is disabled, since its only choice is 1.
    if (Runtime.getRuntime().availableProcessors() < 2)
      multipleProcessors.setEnabled(false);
  }

  void language_actionPerformed(ActionEvent e) {
    Item lang = (Item)language.getSelectedItem();
    // Item.value holds the language code taken from the file name in fillLanguages, or "default"
    // for the first entry.
    String newLang = (String)lang.value;
    Config config = Config.getConfig();
    // Only a real change updates Config and relabels the parent frame; pack then resizes the frame
    // to fit the new texts.
    if (!config.getLanguage().equals(newLang)) {
      config.setLanguage(newLang);
      parent.setTexts();
      parent.pack();
    }
  }

  void lookAndFeel_actionPerformed(ActionEvent e) {
    String laf = (String)((Item)lookAndFeel.getSelectedItem()).value;
    Config config = Config.getConfig();
    // The choice is stored in Config before it is applied, so it stays recorded even if
    // setLookAndFeel fails, in which case only the status bar shows the exception.
    if (!config.getNewLookAndFeel().equals(laf)) {
      config.setNewLookAndFeel(laf);
      try {
        UIManager.setLookAndFeel(laf);
        // After switching, AlloyLookAndFeel.updateAllUIs is called and the parent frame is
        // revalidated.
        AlloyLookAndFeel.updateAllUIs();
        parent.validate();
      }
      catch (Exception ex) {
        parent.statusBar.setText(ex.toString());
      }
    }
  }

  /**
   * Sets every caption and tooltip from Msg in the current language; jbInit calls it once before
   * the controls are added.
   */
  public void setTexts() {
    languageLabel.setText(Msg.getString("prefs.language"));
    lookAndFeelLabel.setText(Msg.getString("prefs.lookAndFeel"));
    debugMode.setText(Msg.getString("ui.debugMode"));
    debugMode.setToolTipText(Msg.getString("ui.debugModeToolTip"));
    checkForUpdates.setText(Msg.getString("ui.checkForUpdates"));
    checkForUpdates.setToolTipText(Msg.getString("ui.checkForUpdatesToolTip"));
    useLayoutHints.setText(Msg.getString("ui.useLayoutHints"));
    useLayoutHints.setToolTipText(Msg.getString("ui.useLayoutHintsToolTip"));
    rememberLabel.setIcon(tipIcon);
    rememberLabel.setText(Msg.getString("prefs.tipLabel"));
    autoWriteCommentsToFile.setText(Msg.getString("prefs.autoWriteCommentsToFile"));
    skins.setTitle(Msg.getString("prefs.skinsBorder"));
    editing.setTitle(Msg.getString("prefs.imageEditingBorder"));
    guides.setTitle(Msg.getString("prefs.guidesBorder"));
    showWarnings.setText(Msg.getString("prefs.showWarnings"));
    allowBlinkingHints.setText(Msg.getString("prefs.allowBlinkingHints"));
    multipleProcessors.setTitle(Msg.getString("prefs.multipleProcessorsBorder"));
    nThreadsLabel.setText(Msg.getString("prefs.nThreadsLabel"));
  }
}
