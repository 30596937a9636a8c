package se.dradedex.util;

/**
 * Marks a container whose component fields hold settings. PropertyBinder reads
 * and sets them, and BeanBinder also takes the fields of superclasses that are
 * JComponentHolders.
 */
public interface JComponentHolder {
}
