/*
 * Moves values between a bean's getters and setters and the Swing components held in fields of
 * another object, matching a field to a property by name. It also turns a bean into Properties and
 * applies Properties or a Map back through setters. Methods are found by reflection over the
 * bean's public methods. Components come only from the non-private, non-protected fields that
 * getFields gathers. getProperties(bean, holder) fills components from getters,
 * setProperties(bean, holder) reads components into one-argument setters, and parseArgsOptions
 * builds a Properties that setProperties(bean, Map) can apply by converting text to String,
 * boolean or int.
 */
package se.dradedex.util;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JSlider;
import javax.swing.JTextField;

/**
 * A class to handle binding between Java Beans and Java Swing components
 */
public class BeanBinder {
    /**
     * Dump the properties of a bean
     */
    public static void debug(Object bean, Object jComponentHolder)
            throws Exception {
        // Prints property names as they stand after the get or is prefix, with case kept, so
        // getTitle prints Title; getClass is a public getter too and prints as Class.
        Class beanClass = bean.getClass();
        Method[] methods = beanClass.getMethods();

        System.out.println("Properties of bean:");
        for (int i = 0; i < methods.length; i++) {
            String name = methods[i].getName();
            if (name.startsWith("get") || name.startsWith("is")) {
                String property;
                if (name.startsWith("get"))
                    property = name.substring(3);
                else
                    property = name.substring(2);

                System.out.println(property);
            }
        }

        System.out.println("GUI componnents:");

        Class guiClass = jComponentHolder.getClass();
        Field[] fields = getFields(guiClass);

        for (int i = 0; i < fields.length; i++) {
            String name = fields[i].getName();
            // setAccessible runs before the modifier test, yet private and protected fields are
            // still skipped, so only package-private and public fields holding a JComponent are
            // listed.
            fields[i].setAccessible(true);
            int mods = fields[i].getModifiers();
            if (Modifier.isPrivate(mods) || Modifier.isProtected(mods)) {
                continue; // We only handle default & public
            } else {
                Object comp = fields[i].get(jComponentHolder);
                if (comp instanceof JComponent)
                    System.out.println(name + " " + comp.getClass().getName());
            }
        }
    }

    /**
     * Returns the declared fields of a class. For JComponentHolder classes the
     * fields of parent classes that are JComponentHolders are included too
     */
    static final Field[] getFields(Class guiClass) {
        // Only a JComponentHolder that has a superclass walks the hierarchy; any other class, or a
        // class with no superclass, gives just its own declared fields.
        Class parent = guiClass.getSuperclass();
        if (parent == null || !JComponentHolder.class.isAssignableFrom(guiClass))
            return guiClass.getDeclaredFields();
        Map fields = new HashMap();
        // Climbs while each class is still a JComponentHolder, so fields of the first ancestor
        // that is not a holder, and of everything above it, are left out.
        while (guiClass != null && JComponentHolder.class.isAssignableFrom(guiClass)) {

            Field[] f = guiClass.getDeclaredFields();

            for (int i = 0; i < f.length; i++) {
                // The subclass is visited first, so a field it declares hides a same-named field
                // of a parent; the HashMap returns the fields in no fixed order.
                if (!fields.containsKey(f[i].getName())) {
                    fields.put(f[i].getName(), f[i]);
                }
            }

            guiClass = guiClass.getSuperclass();
        }
        return (Field[]) fields.values().toArray(new Field[0]);
    }

    /**
     * Return the bean as a properties object
     */
    public static Properties getProperties(Object bean, boolean nullProperties,
            Properties existing) throws Exception {
        Class beanClass = bean.getClass();
        Method[] methods = beanClass.getMethods();

        // The given Properties is filled in place and returned, so the caller's own object
        // receives the entries.
        Properties props = existing;

        for (int j = 0; j < methods.length; j++) {
            String metName = methods[j].getName();
            if (metName.startsWith("get") || metName.startsWith("is")) {
                // Every public method whose name starts with get or is is invoked with no
                // arguments, inherited ones included, so getClass adds a class entry.
                Object ret = methods[j].invoke(bean, new String[0]);
                // With nullProperties a null result is stored as an empty string; otherwise the
                // key is not written, and any value it already had in existing stays.
                if (ret == null && nullProperties)
                    ret = "";
                if (ret != null) {
                    // The key is the name after the prefix with its first letter lowered, e.g.
                    // getImageWidth gives imageWidth and isVisible gives visible; the value is
                    // toString of the result.
                    if (metName.startsWith("get"))
                        props.setProperty(lowerInitial(metName.substring(3)),
                                ret.toString());
                    else
                        props.setProperty(lowerInitial(metName.substring(2)),
                                ret.toString());
                }
            }
        }

        return props;
    }

    public static Properties getProperties(Object bean, boolean nullProperties)
            throws Exception {
        return getProperties(bean, nullProperties, new Properties());
    }

    /**
     * Adds into existing and, like the one-argument form, writes nothing for getters that return
     * null.
     */
    public static Properties getProperties(Object bean, Properties existing)
            throws Exception {
        return getProperties(bean, false, existing);
    }

    public static Properties getProperties(Object bean) throws Exception {
        return getProperties(bean, false, new Properties());
    }

    /**
     * Copy properties from an object to GUI components
     */
    public static void getProperties(Object bean, Object jComponentHolder)
            throws Exception {
        // Writes bean values into components; how a value is shown depends on the component type,
        // and a value whose component is of no handled type is dropped.
        Class beanClass = bean.getClass();
        Method[] methods = beanClass.getMethods();

        Class guiClass = jComponentHolder.getClass();
        Field[] fields = getFields(guiClass);

        for (int i = 0; i < fields.length; i++) {
            String name = fields[i].getName();
            // A getter matches when its name equals get or is plus the field name ignoring case,
            // so a field named title matches getTitle.
            String getName = "get" + name;
            String isName = "is" + name;

            fields[i].setAccessible(true);
            int mods = fields[i].getModifiers();
            if (Modifier.isPrivate(mods) || Modifier.isProtected(mods)) {
                continue; // We only handle default & public
            } else {
                Object comp = fields[i].get(jComponentHolder);
                // ButtonGroup is not a JComponent, so it is accepted separately; fields of other
                // types are ignored.
                if (comp instanceof JComponent
                        || comp instanceof ButtonGroup) {
                    for (int j = 0; j < methods.length; j++) {
                        String metName = methods[j].getName();

                        if (metName.equalsIgnoreCase(getName)) {
                            Object ret = methods[j]
                                    .invoke(bean, new String[0]);
                            // A null getter result becomes an empty string, so a text field is
                            // cleared instead of being left unchanged.
                            if (ret == null)
                                ret = "";

                            if (comp instanceof JTextField)
                                ((JTextField) comp).setText(ret.toString());
                            else if (comp instanceof JComboBox) {
                                JComboBox jc = (JComboBox) comp;

                                // Hard-match items
                                boolean setOk = false;
                                // Exact match first: with Item entries, Item.equals compares the
                                // stored value, so a bean value "a" selects an entry shown as
                                // Alpha whose value is "a".
                                for (int k = 0; k < jc.getItemCount(); k++) {
                                    Object item = jc.getItemAt(k);
                                    if (item.equals(ret)) {
                                        jc.setSelectedIndex(k);
                                        setOk = true;
                                        break;
                                    }
                                }
                                // When no entry equals the value, it is handed to setSelectedItem,
                                // which on an editable combo box shows it as the current text.
                                if (!setOk) {
                                    // Just set it
                                    jc.setSelectedItem(ret);
                                }
                            } else if (comp instanceof JSlider) {
                                JSlider js = (JSlider) comp;
                                // A slider binding expects the getter to return an Integer, which
                                // is cast without conversion.
                                js.setValue(((Integer) ret).intValue());
                            } else if (comp instanceof ButtonGroup) {
                                ButtonGroup bg = (ButtonGroup) comp;
                                Enumeration buttons = bg.getElements();
                                while (buttons.hasMoreElements()) {
                                    AbstractButton button = (AbstractButton) buttons
                                            .nextElement();
                                    String actionCommand = button
                                            .getActionCommand();
                                    // Selects the first button whose action command equals the
                                    // value's text; if none matches, the group's selection stays
                                    // as it was.
                                    if (actionCommand != null
                                            && actionCommand.equals(ret
                                                    .toString())) {
                                        bg.setSelected(button.getModel(), true);
                                        break;
                                    }
                                }
                            }
                        } else if (metName.equalsIgnoreCase(isName)) {
                            // An is getter must return a Boolean, and the value reaches only a
                            // JCheckBox; other component types ignore it.
                            boolean ret = ((Boolean) methods[j].invoke(bean,
                                    new String[0])).booleanValue();
                            if (comp instanceof JCheckBox)
                                ((JCheckBox) comp).setSelected(ret);
                        }
                    }
                }
            }
        }
    }

    /**
     * Lowers only the first character, e.g. Title gives title; s must be non-empty.
     */
    private static String lowerInitial(String s) {
        return "" + Character.toLowerCase(s.charAt(0)) + s.substring(1);
    }

    /**
     * Parse command line options to a Properties object
     */
    public static Properties parseArgsOptions(String[] args) {
        Properties props = new Properties();
        // name holds an option that is still waiting for its value.
        String name = null;

        // Tracing -v -o out.txt x: -v sets name to v; -o starts with a dash, so v gets an empty
        // string and i stays put, letting -o be read again as a new name; out.txt becomes the
        // value of o; x follows no option and is skipped. Result: v is empty and o is out.txt.
        for (int i = 0; i < args.length;) {
            if (name == null) {
                // Each argument must be non-empty, since its first character is read; a value that
                // begins with a dash, such as -5, is taken as the next option name.
                if (args[i].charAt(0) == '-') {
                    name = args[i].substring(1);
                }
                i++;
            } else {
                if (args[i].charAt(0) == '-') {
                    // No value (so we simulate boolean flags)
                    props.put(name, "");
                } else {
                    // Got a value
                    props.put(name, args[i]);
                    i++;
                }
                name = null;
            }
        }
        // An option still open at the end, such as a final -q, is stored with an empty value like
        // any other flag.
        if (name != null)
            props.put(name, "");
        return props;
    }

    /**
     * Copy values from GUI components to a Java Bean
     */
    public static void setProperties(Object bean, Object jComponentHolder)
            throws BeanBinderException {
        // Make a list of the components
        try {
            // The first pass maps each eligible field name to its component or ButtonGroup; the
            // second pass looks setters up by name in that map.
            HashMap components = new HashMap();
            Class beanClass = bean.getClass();
            Method[] methods = beanClass.getMethods();

            Class guiClass = jComponentHolder.getClass();
            Field[] fields = getFields(guiClass);

            for (int i = 0; i < fields.length; i++) {
                String name = fields[i].getName();
                fields[i].setAccessible(true);
                int mods = fields[i].getModifiers();
                if (Modifier.isPrivate(mods) || Modifier.isProtected(mods)) {
                    continue; // We only handle default & public
                } else {
                    Object comp = fields[i].get(jComponentHolder);
                    if (comp instanceof JComponent
                            || comp instanceof ButtonGroup) {
                        components.put(name, comp);
                    }
                }
            }

            // Remove leading "set"
            for (int j = 0; j < methods.length; j++) {
                String metName = methods[j].getName();
                if (metName.startsWith("set")) {
                    // The setter name after set, with its first letter lowered, must equal the
                    // field name exactly, so setTitle binds only to a field named title and no
                    // case is ignored, unlike on the getter side. A method named just set yields
                    // an empty name, which the length check guards.
                    char[] chars = metName.substring(3).toCharArray();
                    if (chars.length > 0)
                        chars[0] = Character.toLowerCase(chars[0]);
                    String name = new String(chars);
                    Object comp = components.get(name);
                    if (comp != null) {
                        Class[] types = methods[j].getParameterTypes();
                        // Only one-parameter setters are used; the parameter type and the
                        // component type together choose the conversion.
                        if (types.length == 1) {
                            String type = types[0].getName();
                            // Its a setter with one parameter
                            try {
                                // Text that is not a whole number makes the int conversion throw
                                // NumberFormatException, which is caught below, so that setter is
                                // skipped and the rest still run.
                                Object val = null;
                                // A String comes from a text field, a combo box selection or a
                                // ButtonGroup's action command; a boolean only from a JCheckBox;
                                // an int from a slider's value or a text field parsed, e.g. "42"
                                // gives 42.
                                if (type.equals("java.lang.String")) {
                                    // A potential String setter
                                    if (comp instanceof JTextField)
                                        val = ((JTextField) comp).getText();
                                    else if (comp instanceof JComboBox) {
                                        Object sel = ((JComboBox) comp)
                                                .getSelectedItem();
                                        // An Item selection writes its value, not its shown item,
                                        // which mirrors how getProperties finds the entry again by
                                        // value; any other selection uses toString.
                                        if (sel != null && sel instanceof Item)
                                            val = ((Item) sel).value.toString();
                                        else
                                            val = sel != null ? sel.toString()
                                                    : null;
                                    } else if (comp instanceof ButtonGroup
                                            && ((ButtonGroup) comp).getSelection() != null) {
                                        // A group with no selected button gives no value, so its
                                        // setter is skipped.
                                        val = ((ButtonGroup) comp)
                                                .getSelection()
                                                .getActionCommand();
                                    }
                                } else if (type.equals("boolean")
                                        && comp instanceof JCheckBox) {
                                    // A boolean
                                    val = new Boolean(((JCheckBox) comp)
                                            .isSelected());
                                } else if (type.equals("int")
                                        && comp instanceof JTextField) {
                                    // A int
                                    val = new Integer(((JTextField) comp)
                                            .getText());
                                } else if (type.equals("int")
                                        && comp instanceof JSlider) {
                                    // A int
                                    val = new Integer(((JSlider) comp)
                                            .getValue());
                                }

                                // A null val, from an unhandled type pair, a group with nothing
                                // selected or an empty combo box, skips the setter. If the setter
                                // itself throws, its cause is wrapped in a BeanBinderException
                                // carrying the component; a ButtonGroup is not a JComponent and
                                // gives null there.
                                if (val != null)
                                    methods[j].invoke(bean, val);
                            } catch (InvocationTargetException ex) {
                                // This means that a setter caused an
                                // exception
                                throw new BeanBinderException(
                                        "Setting " + name + " caused:"
                                                + ex.getTargetException(), ex
                                                .getTargetException(),
                                        comp instanceof JComponent ? (JComponent) comp : null);
                            } catch (NumberFormatException ex) {
                                // Thrown if an int setter is bound to a
                                // text field that holds no valid number
                            }
                        }
                    }
                }
            }
        } catch (IllegalAccessException ex) {
            // An IllegalAccessException from reading a field or calling a setter is rethrown
            // unchecked, keeping only its text.
            throw new RuntimeException(ex.toString());
        }
    }

    public static void setProperties(Object bean, Map props)
            throws BeanBinderException {
        // Applies each entry whose key names a one-parameter setter, converting its text to the
        // parameter type; keys with no setter are ignored.
        Class beanClass = bean.getClass();
        Method[] methods = beanClass.getMethods();

        // Remove leading "set"
        for (int j = 0; j < methods.length; j++) {
            String metName = methods[j].getName();
            if (metName.startsWith("set")) {
                String property = lowerInitial(metName.substring(3));
                // Looks up the lowered name first and then the name as it appears in the setter,
                // so setWidth reads width and, if that key is absent, Width.
                Object val = props.get(property);
                String sval = val != null ? val.toString() : null;
                if (sval == null) {
                    val = props.get(metName.substring(3));
                    sval = val != null ? val.toString() : null;
                }
                if (sval != null) {
                    Class[] types = methods[j].getParameterTypes();
                    if (types.length == 1) {
                        String type = types[0].getName();
                        // Its a setter with one parameter
                        try {
                            val = null;
                            // Strings pass through. A boolean is false only for exactly "false",
                            // so "", "no" or "False" all give true, and an empty-valued flag from
                            // parseArgsOptions switches a boolean on. An int is parsed, e.g. "640"
                            // gives 640, and other parameter types leave val null.
                            if (type.equals("java.lang.String")) {
                                // A potential String setter
                                val = sval;
                            } else if (type.equals("boolean")) {
                                // A boolean
                                val = new Boolean(!sval.equals("false")); // Anything but "false" is true
                            } else if (type.equals("int")) {
                                // A int
                                val = new Integer(sval);
                            }

                            // A bad int string or a failing setter ends the whole call with a
                            // BeanBinderException, so setters not yet reached are not applied.
                            if (val != null)
                                methods[j].invoke(bean, val);
                        } catch (Exception ex) {
                            // The value could not be converted or the setter failed
                            throw new BeanBinderException(
                                    "Invalid value for property " + property
                                            + ": " + sval, ex);
                        }
                    }
                }
            }
        }
    }
}
