/*
 * Loads the workstation's settings from an XML properties file at a fixed path under the directory
 * returned by locator.getEgo(). The settings are servlet addresses, resource locations, view and
 * file-extension mappings, a default view class and a new-user-dialog flag, and the getters return
 * them from fields. The constructor parses everything once. The lookup methods match a View's
 * runtime class name or a file extension against the parsed ClassInfo lists and may create a view
 * by reflection. saveProxyInfo and setShowNewUserDialog copy the file to a .bak sibling, re-read
 * it, change one element and write it back, while proxy settings go into JVM system properties.
 */
package org.calsalix.gui;

import com.lorvetec.utils.FileUtilites;
import com.lorvetec.utils.JdomUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.calsalix.locator;
import org.jdom.Document;
import org.jdom.Element;

/**
 *  ProgramManager reads in the bq.xml file that contains URLs
 *  for Servlets, Views, Icons, Tutorial and help files.  If this workstation
 *  needs to be pointed to a different server/servlets all that needs to
 * be changed is this file; the source code does not need to be recompiled.
 */
public class ProgramManager {

    /**
     * The path is computed once when the class loads, so every instance reads and writes the same
     * file.
     */
    public static final String PropertiesFile = locator.getEgo() + File.separator + "META-INF" + File.separator + "bq.xml";
    private String BQPropertiesFile = PropertiesFile;
    private String submitQueryServletAddress = "";
    private String fileManagerServletAddress = "";
    private String iconFilesLocation = "";
    private String helpFilesLocation = "";
    private String tutorialFilesLocation = "";
    /**
     * Holds ClassInfo entries built from ViewType elements in document order; getExtensionForView
     * scans front to back, so the first entry with a matching class name wins.
     */
    private ArrayList views = new ArrayList();
    /**
     * Holds ClassInfo entries built from ExtensionType elements in document order;
     * getClassForExtension returns the first one whose extension equals the requested one.
     */
    private ArrayList fileExtensions = new ArrayList();
    private String defaultView = "";
    private boolean showNewUserDialog = false;

    /**
     * Every section except Proxy and NewUserDialog is read outside a try block, so if one of them
     * is absent the constructor throws instead of returning a partly filled manager.
     */
    public ProgramManager() throws Exception {
        InputStream xmlInput = new FileInputStream(BQPropertiesFile);
        Document doc = JdomUtils.readDocFromStream(xmlInput);
        Element rootElement = doc.getRootElement();
        // The root-name check rejects well-formed XML that is not this application's properties
        // file before any child is read.
        if (rootElement.getName().equals("CalsaLixProperties") == false) {
            throw new IOException("Invalid or corrupt Properties file!\nMake sure file " +
                    BQPropertiesFile + " is a valid XML file with <CalsaLixProperties> as "
                    + "the first (root) element.");
        }
        Element servletAddress = rootElement.getChild("ServletAddresses");
        Element addressElement = servletAddress.getChild("SubmitQueryServlet");
        // Only SubmitQueryServlet is treated as optional; if it is absent the address keeps its
        // initial empty string.
        if (addressElement != null) {
            submitQueryServletAddress = addressElement.getAttributeValue("address");
        }
        addressElement = servletAddress.getChild("FileManagerServlet");
        fileManagerServletAddress = addressElement.getAttributeValue("address");

        Element viewsElement = rootElement.getChild("Views");
        // Each ViewType supplies name, class and extension attributes; JDOM's getAttributeValue
        // gives null for any attribute that is missing, and that null is stored as is.
        Iterator it = viewsElement.getChildren("ViewType").iterator();
        while (it.hasNext()) {
            Element viewType = (Element) it.next();
            String name = viewType.getAttributeValue("name");
            String className = viewType.getAttributeValue("class");
            String extension = viewType.getAttributeValue("extension");
            views.add(new ClassInfo(name, className, extension));
        }
        Element fileExtensionsElement = rootElement.getChild("FileExtensions");
        it = fileExtensionsElement.getChildren("ExtensionType").iterator();
        while (it.hasNext()) {
            Element extensionType = (Element) it.next();
            String name = extensionType.getAttributeValue("name");
            String className = extensionType.getAttributeValue("class");
            String extension = extensionType.getAttributeValue("extension");
            fileExtensions.add(new ClassInfo(name, className, extension));
        }
        Element defaultsElement = rootElement.getChild("Defaults");
        Element defaultViewElement = defaultsElement.getChild("DefaultView");
        // The default view is a fully qualified class name, which getViewForExtension uses when no
        // extension mapping matches.
        defaultView = defaultViewElement.getAttributeValue("class");

        Element fileLocationsElement = rootElement.getChild("FileLocations");
        Element iconFilesElement = fileLocationsElement.getChild("IconFiles");
        iconFilesLocation = iconFilesElement.getAttributeValue("location");
        Element helpFilesElement = fileLocationsElement.getChild("HelpFiles");
        helpFilesLocation = helpFilesElement.getAttributeValue("location");
        Element tutorialFilesElement = fileLocationsElement.getChild("TutorialFiles");
        tutorialFilesLocation = tutorialFilesElement.getAttributeValue("location");


        // The Proxy info is in a try block in case it's not there
        try {
            // If there is no Proxy element, proxyElement is null and the resulting exception is
            // caught below, leaving the JVM proxy properties untouched. If the element is present
            // but its host or port is blank, setProxy turns proxying off.
            Element proxyElement = rootElement.getChild("Proxy");
            String proxyHost = proxyElement.getAttributeValue("host");
            String proxyPort = proxyElement.getAttributeValue("port");
            setProxy(proxyHost, proxyPort);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // the NewUserDialog info is in a try block in case it isn't there
        try {
            Element newUserDialogElement = rootElement.getChild("NewUserDialog");
            String show = newUserDialogElement.getAttributeValue("show");
            // Only a case-insensitive "true" enables the dialog and any other value disables it; a
            // missing element or attribute leaves the initial false.
            if (show.equalsIgnoreCase("true")) {
                showNewUserDialog = true;
            } else {
                showNewUserDialog = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The new proxy is applied to the running JVM before any file work, so it takes effect even if
     * the backup, read or write fails afterwards.
     */
    public void saveProxyInfo(String proxyHost, String proxyPort) throws IOException {
        setProxy(proxyHost, proxyPort);
        backupPropertyFile();

        // The document written back is the one read here, so elements not held in this class's
        // fields are carried over unchanged and only Proxy is modified.
        InputStream xmlInput = new FileInputStream(BQPropertiesFile);
        Document doc = JdomUtils.readDocFromStream(xmlInput);
        Element rootElement = doc.getRootElement();
        if (rootElement.getName().equals("CalsaLixProperties") == false) {
            throw new IOException("Invalid or corrupt Properties file!\nMake sure file " +
                    BQPropertiesFile + " is a valid XML file with <CalsaLixProperties> as "
                    + "the first (root) element.");
        }
        Element proxyElement = rootElement.getChild("Proxy");
        if (proxyElement == null) {
            // No Proxy element.  Create one and add it
            proxyElement = new Element("Proxy");
            // A newly created Proxy element is appended as the last child of the root.
            rootElement.addContent(proxyElement);
        }
        proxyElement.setAttribute("host", proxyHost);
        proxyElement.setAttribute("port", proxyPort);

        // This overwrites the original path; the copy made by backupPropertyFile holds the
        // previous content.
        JdomUtils.writeDocToFile(doc, BQPropertiesFile, null);
    }

    /**
     * Unlike saveProxyInfo, this prints file errors instead of throwing them, so callers see no
     * failure. The in-memory flag is set first and stays changed even if the write fails.
     */
    public void setShowNewUserDialog(boolean show) {
        try {
            showNewUserDialog = show;
            backupPropertyFile();
            InputStream xmlInput = new FileInputStream(BQPropertiesFile);
            Document doc = JdomUtils.readDocFromStream(xmlInput);
            Element rootElement = doc.getRootElement();
            if (rootElement.getName().equals("CalsaLixProperties") == false) {
                throw new IOException("Invalid or corrupt Properties file!\nMake sure file " +
                        BQPropertiesFile + " is a valid XML file with <CalsaLixProperties> as "
                        + "the first (root) element.");
            }
            Element newUserDialogElement = rootElement.getChild("NewUserDialog");
            if (newUserDialogElement == null) {
                // No NewUserDialog element.  Create one and add it
                newUserDialogElement = new Element("NewUserDialog");
                rootElement.addContent(newUserDialogElement);
            }
            // The flag is written as the literal text "true" or "false", which the constructor's
            // case-insensitive check reads back.
            String showString = "false";
            if (showNewUserDialog) {
                showString = "true";
            }
            newUserDialogElement.setAttribute("show", showString);

            JdomUtils.writeDocToFile(doc, BQPropertiesFile, null);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    public String getSubmitQueryServletAddress() {
        return submitQueryServletAddress;
    }

    public String getFileManagerServletAddress() {
        return fileManagerServletAddress;
    }

    /**
     * Compares the view's runtime class name with each ViewType class attribute and returns null
     * when none matches, for example for a View subclass not listed in the file.
     */
    public String getExtensionForView(View view) {
        String className = view.getClass().getName();
        Iterator it = views.iterator();
        while (it.hasNext()) {
            ClassInfo ci = (ClassInfo) it.next();
            if (ci.className.equals(className)) {
                return ci.extension;
            }
        }
        return null;
    }

    /**
     * True only when the first ExtensionType mapping for this extension names exactly the view's
     * class; an unknown extension yields a null class name, and equals(null) gives false.
     */
    public boolean isExtensionValid(String extension, View view) {
        String passedClassName = view.getClass().getName();
        String foundClassName = getClassForExtension(extension);
        return passedClassName.equals(foundClassName);
    }

    /**
     * A linear scan using exact, case-sensitive String.equals, returning null when nothing
     * matches; if "abc" is mapped, a lookup of "ABC" still returns null.
     */
    public String getClassForExtension(String extension) {
        Iterator it = fileExtensions.iterator();
        while (it.hasNext()) {
            ClassInfo ci = (ClassInfo) it.next();
            if (ci.extension.equals(extension)) {
                return ci.className;
            }
        }
        return null;
    }

    /**
     * Falls back to defaultView when the extension is unmapped, then creates the class through its
     * no-argument constructor. Any failure, such as an unknown class, no usable constructor or a
     * class that is not a View, is printed and null is returned.
     */
    public View getViewForExtension(String extension) {
        try {
            String className = getClassForExtension(extension);
            if (className == null) {
                className = defaultView;
            }
            Class viewClass = Class.forName(className);
            return (View) viewClass.newInstance();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Returns a new list of extensions in document order, duplicates included, so a caller that
     * changes the list does not change the manager's own entries.
     */
    public List getAllFileExtensions() {
        List extensions = new ArrayList();
        Iterator it = fileExtensions.iterator();
        while (it.hasNext()) {
            extensions.add(((ClassInfo) it.next()).extension);
        }
        return extensions;
    }

    public String getIconFilesLocation() {
        return iconFilesLocation;
    }

    public String getHelpFilesLocation() {
        return helpFilesLocation;
    }

    public String getTutorialFilesLocation() {
        return tutorialFilesLocation;
    }

    public boolean getShowNewUserDialog() {
        return showNewUserDialog;
    }
    // PRIVATE METHODS

    private void setProxy(String proxyHost, String proxyPort) {
        // A null or blank host or port turns proxying off by setting proxySet to false; any
        // earlier proxyHost and proxyPort values are left as they were.
        if (proxyHost == null || proxyHost.trim().equals("") ||
                proxyPort == null || proxyPort.trim().equals("")) {
            // No proxy is set, or the data is invalid
            System.setProperty("proxySet", "false");
        } else {
            // System properties are global to the JVM, so these values are visible to all code in
            // the process, not just this class.
            System.setProperty("proxySet", "true");
            System.setProperty("proxyHost", proxyHost);
            System.setProperty("proxyPort", proxyPort);
        }
    }

    private void backupPropertyFile() {
        // Replaces the last three characters of the path with "bak", so META-INF/bq.xml is copied
        // to META-INF/bq.bak.
        String backupFileName = BQPropertiesFile.substring(0, BQPropertiesFile.length() - 3) + "bak";

        try {
            // A failed copy is only printed, and both callers go on to overwrite the properties
            // file anyway.
            FileUtilites.copyFile(BQPropertiesFile, backupFileName);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Holds one mapping row from either the Views section or the FileExtensions section; the
     * enclosing class reads its fields directly.
     */
    protected class ClassInfo {

        protected String name;
        protected String className;
        protected String extension;

        protected ClassInfo(String name, String className, String extension) {
            this.name = name;
            this.className = className;
            this.extension = extension;
        }

        public String toString() {
            return "Name: " + name + "  Class: " + className + "  extension: " + extension;
        }
    }

    /**
     * Lists every setting on its own line, then appends each view entry and each extension entry
     * using ClassInfo.toString.
     */
    public String toString() {
        String text = "Properties File: " + BQPropertiesFile + "\n" +
                "Submit Query Servlet: " + submitQueryServletAddress + "\n" +
                "File manager Servlet: " + fileManagerServletAddress + "\n" +
                "Icon Directory: " + iconFilesLocation + "\n" +
                "Help Directory: " + helpFilesLocation + "\n" +
                "Tutorial Directory: " + tutorialFilesLocation + "\n" +
                "Default View: " + defaultView + "\n" +
                "Display New User Dialog: " + showNewUserDialog + "\n";
        Iterator it = views.iterator();
        while (it.hasNext()) {
            text += it.next() + "\n";
        }
        it = fileExtensions.iterator();
        while (it.hasNext()) {
            text += it.next() + "\n";
        }
        return text;
    }
}
