/*
 * Delays creating a JFileChooser, of a class given at construction, until a dialog is first shown.
 * Before that, setters store their values in fields and getters return them. instantiate creates
 * the chooser through its no-argument constructor and copies the stored values onto it. From then
 * on every getter and setter works directly on the chooser.
 */
package se.dradedex.jalbum;

import java.awt.Component;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

public class DeferredChooser {
    JFileChooser chooser;
    Class chooserClass;
    File currentDirectory;
    FileFilter fileFilter;
    /**
     * -1 marks a mode that was never set, so the chooser keeps its own default mode.
     */
    int fileSelectionMode = -1;

    File selectedFile;
    public DeferredChooser(Class chooserClass) {
        this.chooserClass = chooserClass;
    }

    public File getCurrentDirectory() {
        if(chooser==null)
            return currentDirectory;
        else
            return chooser.getCurrentDirectory();
    }

    public File getSelectedFile() {
        if(chooser==null)
            return selectedFile;
        else
            return chooser.getSelectedFile();
    }

    /**
     * If the class cannot be created, both exceptions are ignored and chooser stays null.
     */
    private void instantiate() {
        try {
            chooser = (JFileChooser)chooserClass.newInstance();
            if(fileFilter!=null) chooser.setFileFilter(fileFilter);
            if(fileSelectionMode!=-1)
                chooser.setFileSelectionMode(fileSelectionMode);
            if(currentDirectory!=null) chooser.setCurrentDirectory(currentDirectory);
            // Applied after the directory because JFileChooser.setSelectedFile moves to the file's
            // parent directory when that is not already the current one.
            if(selectedFile!=null) chooser.setSelectedFile(selectedFile);
        } catch(IllegalAccessException ex) {
        } catch(InstantiationException ex) {
        }
    }

    public void setCurrentDirectory(File dir) {
        if(chooser==null) currentDirectory = dir;
        else chooser.setCurrentDirectory(dir);
    }


    public void setFileFilter(FileFilter filter) {
        if(chooser==null) fileFilter = filter;
        else chooser.setFileFilter(filter);
    }

    public void setFileSelectionMode(int mode) {
        if(chooser==null) fileSelectionMode = mode;
        else chooser.setFileSelectionMode(mode);
    }

    public void setSelectedFile(File file) {
        if(chooser==null) selectedFile = file;
        else chooser.setSelectedFile(file);
    }

    public int showOpenDialog(Component parent) {
        if(chooser==null) instantiate();
        return chooser.showOpenDialog(parent);
    }

    public int showSaveDialog(Component parent) {
        if(chooser==null) instantiate();
        return chooser.showSaveDialog(parent);
    }


}
