package org.calsalix.gui;

import java.io.IOException;
import java.lang.reflect.Method;

/*
	*This is a class that contains static methods for displaying pages in a web browser from a Java app.
	*                                                                               * */

public class BrowserControl
{
	private static final String WIN_ID = "Windows";
	private static final String WIN_PATH = "rundll32";
	private static final String WIN_FLAG = "url.dll,FileProtocolHandler";
	private static final String UNIX_PATH = "netscape";
	private static final String UNIX_FLAG = "-remote openURL";

	private static final String MAC_ID = "Mac";
	private static final String MRJFILEUTILS_CLASS =
		"com.apple.mrj.MRJFileUtils";
	private static final String OPENURL_METHOD = "openURL";

	/**
	 * Display a file in the system browser.  If you want to display a
	 * file, you must include the absolute path name.
	 *
	 * @param url the URL or file path to display
	 * @return true if the browser was started successfully
	 */

	public static boolean displayURL(String url)
	{
		boolean success = false;
		String cmd = null;

		try
		{
			if(isWindows())
			{
				// cmd = 'rundll32 url.dll,FileProtocolHandler http://...'
				cmd = WIN_PATH+" "+WIN_FLAG+" "+url;
				// waitFor blocks the calling thread, which may be the GUI thread, until rundll32
				// exits; a non-zero exit counts as failure.
				Process p = Runtime.getRuntime().exec(cmd);
				try {
					int exitCode = p.waitFor();
					if (exitCode == 0) {
						success = true;
					}
				}
				catch (Exception ex) {
					ex.printStackTrace();
				}
			}

			else if(isMac())
			{
				try {
					Class mrjFileUtils = Class.forName(MRJFILEUTILS_CLASS);
					Class[] paramTypes = new Class[1];
					// The method is looked up by the exact String parameter type, since this is a
					// reflective call.
					paramTypes[0] = url.getClass();
					Method openURL =
						mrjFileUtils.getDeclaredMethod(OPENURL_METHOD, paramTypes);
					Object[] params = new Object[1];
					params[0] = url;
					// Invoked statically with a null target; any reflection failure is printed and
					// success stays false.
					openURL.invoke(null, params);
					success = true;
				}
				catch (Exception ex) {
					ex.printStackTrace();
				}

			}

			//assume Unix browser
			else
			{
				// This builds the string "-remote openURL(url)" as one command, which exec splits
				// on whitespace.
				cmd = UNIX_PATH+" "+UNIX_FLAG+"("+url+")";
				Process p = Runtime.getRuntime().exec(cmd);

				try {
					int exitCode = p.waitFor();
					if (exitCode == 0) {
						success = true;
					} else {
						// If the remote command fails, a second attempt launches the browser
						// directly with the URL.
						cmd = UNIX_PATH+" "+url;
						p = Runtime.getRuntime().exec(cmd);
						try {
							exitCode = p.waitFor();
							if (exitCode == 0) {
								success = true;
							}
						} catch (Exception ex) {
							ex.printStackTrace();
						}

					}
				} catch (InterruptedException ex) {
					System.err.println("Error bringing up browser, cmd='"+cmd+"'");
					ex.printStackTrace();
				}
			}
		}
		catch(IOException x)
		{
			// couldn't exec browser
			System.err.println("Could not invoke browser, command="+cmd);
			System.err.println("Caught: "+x);
		}
		catch(Throwable e)
		{
			// ignore any other failure
		}

		return success;
	} //displayURL


	public static boolean isWindows()
	{
		String os = System.getProperty("os.name");
		// The check is a prefix match on os.name, so every name starting with "Windows" matches; a
		// missing property means not Windows.
		if(os != null && os.startsWith(WIN_ID))
			return true;
		else
			return false;
	}

	public static boolean isMac()
	{
		String os = System.getProperty("os.name");
		if(os != null && os.startsWith(MAC_ID))
			return true;
		else
			return false;
	}

}//BrowserControl
