package org.calsalix;

import java.io.File;
import java.net.URL;

/**
 * The locator finds the location (jar or class directory) from which
 * this class was loaded.
 */

public class locator
{
    /**
     * Returns the current directory containing the class files (jar or points to directory)
     */
	public static File getEgo() {
		// The class is looked up once and cached in locatorClass.
		Class theClass = locatorClass == null ? (locatorClass = classForName("org.calsalix.locator")) : locatorClass;

		URL platform = theClass.getClassLoader().getResource("org/calsalix/locator.class");
		
		File ego = new File(file(platform));
		// For a jar the path is the jar file, so its parent directory is returned.
		if (!ego.isDirectory())
			ego = ego.getParentFile();
		System.out.println("EGO: "+ego);

		return ego;
	}
	static Class locatorClass;

	private static String file(URL u0) {
        URL u = u0;
        String up = u.toExternalForm();
        String path = null;
        // Jar resources look like "jar:file:/x/lib.jar!/org/calsalix/locator.class"; resolving "/"
        // against it gives the jar root.
        boolean jar = up.indexOf(".jar!")>0 || up.startsWith("jar:");
        if(jar) {
		    // resolve the root of the jar and strip the "!/" suffix
		    try {
                u = new java.net.URL(u, "/");
                path = u.getFile();
                if (path.endsWith("!/"))
                    path = path.substring(0, path.length() - 2);
		    } catch (Exception exc) { exc.printStackTrace(); }
		    }
		else
		    path = up;
		if (path.startsWith("file:"))
			path = path.substring(("file:").length()+1); // also drops the character following "file:"
		
		// ensure absolute
		File library = new File(path);
		if (!library.exists())
			library = new File("/"+path);

        if (!jar) 
            // back from org/calsalix/locator.class to the classpath root
            library = library.getParentFile().getParentFile().getParentFile();
        
		if (!library.exists()) {
		    // Only logged; the non-existent path is still returned.
		    System.out.println("PANIC: no library "+library.getAbsolutePath()+" as from "+u0.toExternalForm());
        }

		return library.getAbsolutePath();
	}
	
	static Class classForName(String s) {
		try {
			return Class.forName(s);
		} catch (ClassNotFoundException ex) {
			throw new NoClassDefFoundError(ex.getMessage());
		}
	}
}
