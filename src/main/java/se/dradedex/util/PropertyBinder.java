/*
 * Uses reflection to copy values between the fields of a JComponentHolder and a flat map keyed by
 * field name. getProperties reads each supported Swing component into a string, and syncUI writes
 * strings back into the components. Nested JComponentHolder fields are handled recursively into
 * the same namespace, so equal field names in different holders share one key. Only public and
 * package-private fields take part, and the string formats written by one method are the ones the
 * other parses.
 */
package se.dradedex.util;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JSlider;
import javax.swing.text.JTextComponent;

import se.dradedex.component.JColorSelector;

/**
 * Set properties from/to of buddy components.
 */
public class PropertyBinder {

    /**
     * Read the components of a user interface and return a collection
     * of properties.
     *
     * @param jComponentHolder a user interface with components
     * @param props a properties collection to be added to
     * @return the given properties collection with all properties in the user interface
     */
    public static Properties getProperties(JComponentHolder jComponentHolder,
                                           Properties props)
    {
        try {
            Class guiClass = jComponentHolder.getClass();
            Field[] fields = BeanBinder.getFields(guiClass);
            for(int i = 0; i < fields.length; i++) {
                String name = fields[i].getName();
                // Access is forced before the read so that package-private fields, or fields of a
                // non-public class, can be read. Private and protected fields are still skipped by
                // the check that follows.
                fields[i].setAccessible(true);
                int mods = fields[i].getModifiers();
                if(Modifier.isPrivate(mods) || Modifier.isProtected(mods))
                    continue;
                Object comp = fields[i].get(jComponentHolder);
                // The nested holder is read into its own Properties and merged. A key set earlier
                // is overwritten, and a later field with the same name overwrites the nested
                // value, so field order decides which value wins.
                if(comp instanceof JComponentHolder) {
                    Properties subProps =
                        getProperties((JComponentHolder) comp);
                    props.putAll(subProps);
                } else if(comp instanceof JComponent ) {
                    // Each component kind is matched in turn. A JComponent of any other kind
                    // produces no property.
                    if(comp instanceof JTextComponent) {
                        JTextComponent tc = (JTextComponent) comp;
                        props.setProperty(name, tc.getText());
                    } else if(comp instanceof JComboBox) {
                        JComboBox jc = (JComboBox) comp;
                        Object sel = jc.getSelectedItem();
                        // With no selection, nothing is written, so any value already in the given
                        // props for this name stays.
                        if(sel != null) {
                            if(sel instanceof Item) {
                                // For Item entries, the stored string is the item's value, not the
                                // item's own text.
                                sel = ((Item) sel).value.toString();
                            }
                            props.setProperty(name, sel.toString());
                        }
                    } else if(comp instanceof JCheckBox) {
                        JCheckBox cb = (JCheckBox) comp;
                        // Written as "true" or "false". syncUI also treats "yes" and "1" as
                        // checked.
                        props.setProperty(name, cb.isSelected()?"true":"false");
                    } else if(comp instanceof JColorSelector) {
                        JColorSelector cs = (JColorSelector) comp;
                        props.setProperty(name, cs.getHTMLColor());
                    } else if(comp instanceof JSlider) {
                        JSlider js = (JSlider) comp;
                        // Stored as a decimal string, which syncUI turns back into an int with
                        // Integer.parseInt.
                        props.setProperty(name, ""+js.getValue());
                    }
                } else if(comp instanceof ButtonGroup) {
                    ButtonGroup bg = (ButtonGroup) comp;
                    // Stores the action command of the selected button. For an AbstractButton
                    // whose command was never set, this is the button text. If no button is
                    // selected, no property is written.
                    for(Enumeration buttons=bg.getElements();
                        buttons.hasMoreElements();)
                    {
                        AbstractButton button = (AbstractButton)
                            buttons.nextElement();
                        if(button.isSelected()) {
                            props.setProperty(name, button.getActionCommand());
                        }
                    }
                } else if(comp instanceof Attributizer) {
		    Attributizer attr = (Attributizer) comp;
		    props.setProperty(name, attr.getAttributes());
		}
            }
        } catch(IllegalAccessException ex) {
            // Wrapped as an unchecked exception, so callers see only the message text and not the
            // cause.
            throw new RuntimeException(ex.toString());
        }
        return props;
    }

    /**
     * Read the components of a user interface and return a collection
     * of properties.
     *
     * @param jComponentHolder a user interface with components
     * @return a properties collection with all properties in the user interface
     */
    public static Properties getProperties(JComponentHolder jComponentHolder) {
        return getProperties(jComponentHolder,new Properties());
    }

    /**
     * Set the user interface according to the collection of properties.
     * 
     * @param props the properties to set; a {@link java.util.Map}
     * @param jComponentHolder a user interface with components
     */
    public static void syncUI(Map props, JComponentHolder jComponentHolder) {
        try {
            Class guiClass = jComponentHolder.getClass();
            Field[] fields = BeanBinder.getFields(guiClass);
            for(int i = 0; i < fields.length; i++) {
                String name = fields[i].getName();
                fields[i].setAccessible(true);
                int mods = fields[i].getModifiers();
                if(Modifier.isPrivate(mods) || Modifier.isProtected(mods))
                    continue;
                Object comp = fields[i].get(jComponentHolder);
                // Nested holders are always entered, even with no key of their own name. Other
                // fields are touched only when the map has their name.
                if(props.containsKey(name) || comp instanceof JComponentHolder)
                {
                    if(comp instanceof JComponentHolder) {
                        syncUI(props,(JComponentHolder) comp);
                    } else {
                        // Any map value is converted with toString, so non-String values such as
                        // Integers can be used.
                        String value = props.get(name).toString();
                        if(comp instanceof JComponent) {
                            if(comp instanceof JTextComponent) {
                                JTextComponent tc = (JTextComponent) comp;
                                tc.setText(value);
                            } else if(comp instanceof JComboBox) {
                                JComboBox jc = (JComboBox) comp;
                                boolean setOk = false;
                                // Selects the first item whose text equals the value. Integer
                                // items are turned into strings first, so "5" matches an Integer
                                // 5; other item types are compared with equals directly.
                                for(int k=0; k<jc.getItemCount(); k++) {
                                    Object item = jc.getItemAt(k);
                                    if(item instanceof Integer) {
                                        item = ((Integer) item).toString();
                                    }
                                    if(item.equals(value)) {
                                        jc.setSelectedIndex(k);
                                        setOk = true;
                                        break;
                                    }
                                }
                                if(!setOk) {
                                    // With no match the raw string is set. On a combo box that is
                                    // not editable, Swing ignores an object that is not in the
                                    // list, so the selection stays unchanged.
                                    jc.setSelectedItem(value);
                                }
                            } else if(comp instanceof JCheckBox) {
                                JCheckBox cb = (JCheckBox) comp;
                                // The match is exact and case-sensitive. For example, "TRUE" or
                                // "on" unchecks the box.
                                cb.setSelected(value.equals("true") || value.equals("yes") || value.equals("1"));
                            } else if(comp instanceof JColorSelector) {
                                JColorSelector cs = (JColorSelector) comp;
                                cs.setColor(value);
                            } else if(comp instanceof JSlider) {
                                JSlider js = (JSlider) comp;
                                // A non-numeric value throws NumberFormatException, which is not
                                // caught here and reaches the caller.
                                js.setValue(Integer.parseInt(value));
                            }
                        } else if(comp instanceof ButtonGroup) {
                            ButtonGroup bg = (ButtonGroup) comp;
                            // Selects the first button whose action command equals the value, and
                            // ButtonGroup deselects the others. If nothing matches, the group is
                            // left as it was.
                            for(Enumeration buttons=bg.getElements();
                                buttons.hasMoreElements();)
                            {
                                AbstractButton button = (AbstractButton)
                                    buttons.nextElement();
                                String ac = button.getActionCommand();
                                if(ac != null && ac.equals(value)) {
                                    bg.setSelected(button.getModel(),true);
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        } catch(IllegalAccessException ex) {
            throw new RuntimeException(ex.toString());
        }
    }

}
