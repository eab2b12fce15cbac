/*
 * Client side of a file-manager servlet: each public operation builds a servlet URL from the
 * configured address, the current session id and protocol parameters, POSTs it, and turns the
 * reply into GUI calls. Most replies are text whose first line is a status token (SUCCESS, FAILURE
 * or the error header), and a successful change triggers a fresh file-list fetch. Login and
 * account creation send a serialized BQUser and take the session id from the second reply line,
 * and later requests carry that id through UrlUtils.setSession. The restricted flag set at login
 * makes every mutating operation stop before any request is sent. The file list itself arrives as
 * a serialized Java List, read through a class-name filter.
 */
package org.calsalix.gui;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.calsalix.bqutils.BQProtocol;
import org.calsalix.bqutils.BQUser;
import org.calsalix.bqutils.FileUtils;
import org.calsalix.bqutils.UrlUtils;

public class ServerFileManager implements BQFileManager {
	// GUI
	private BQGUI myGUI = null;
	private Thread currentOperation = null;

	// file manager
	private String FILEMANAGERSERVLET_ADDRESS = "";
	/**
	 * Null means not logged in. It is set only on a SUCCESS reply to login or account creation and
	 * cleared by logout, and every request URL is built with it, including the login request
	 * itself, where it is usually still null.
	 */
	private String sessionId = null;
	/**
	 * Assigned on every login call, and not cleared by logout or account creation, so a new
	 * account keeps the value from the last login.
	 */
	private boolean restricted = false;

	/**
	 * The servlet address is read once here, so a later change in the program manager does not
	 * reach this instance.
	 */
	public ServerFileManager(BQGUI myGUI, ProgramManager myProgramManager) {
		this.myGUI = myGUI;
		this.FILEMANAGERSERVLET_ADDRESS = myProgramManager.getFileManagerServletAddress();
	}
	
	// LOGIN/LOGOUT
	public void login(String username, char[] password, boolean restricted) {
		// Recorded before the server is contacted, so even a failed login changes the restricted
		// state.
		this.restricted = restricted;
		BQUser user = new BQUser(username, password);
		BufferedReader results = null;

		// assemble address
		String servletURL = FILEMANAGERSERVLET_ADDRESS;
		servletURL = UrlUtils.setSession(servletURL, sessionId);
		servletURL = UrlUtils.addParameter(servletURL, BQProtocol.FILE_METHOD,
				BQProtocol.LOGIN);

		try {

			// make the server connection and create the client's output stream
			URL theServlet = new URL(servletURL);
			HttpURLConnection connect = (HttpURLConnection) theServlet
					.openConnection();
			connect.setRequestMethod("POST");
			connect.setDoInput(true);
			connect.setDoOutput(true);
			OutputStream out = connect.getOutputStream();
			// The credentials travel as a Java-serialized object in the POST body, so the servlet
			// must deserialize the same BQUser class.
			ObjectOutputStream objectOut = new ObjectOutputStream(out);

			// spew the object
			objectOut.writeObject(user);
			objectOut.flush();
			// Closing the object stream ends the request body; the exchange itself completes when
			// getInputStream is called below.
			objectOut.close();

			// receive servlet response
			InputStream theStream = connect.getInputStream();
			results = new BufferedReader(new InputStreamReader(theStream));
			// only reads the top line, treats it as status string
			String firstLine = results.readLine();
			// A null first line means the reply body was empty.
			if (firstLine == null) {
				myGUI
						.displayError("Error confirming password.\nPlease try again.");
				myGUI.loginFailed();
				return;
			} else if (firstLine.equals(BQProtocol.ERROR_MESSAGE_HEADER)) {
				// An error reply is the header line followed by one detail line, and both are
				// shown together.
				myGUI.displayError(firstLine + "\n" + results.readLine());
				myGUI.loginFailed();
				return;
			} else if (firstLine
					.equals(BQProtocol.FAILURE)) {
				myGUI
						.displayError("Authentication failed.\nUsername and/or password invalid");
				myGUI.loginFailed();
				return;
			} else if (firstLine
					.equals(BQProtocol.SUCCESS)) {
				// the next line is the sessionId
				String id = results.readLine();
				// The line after SUCCESS must hold the session id; without it the login is treated
				// as failed and sessionId keeps its old value.
				if (id == null) {
					myGUI
							.displayError("Error creating user session.\nPlease try again.");
					myGUI.loginFailed();
					return;
				} else {
					sessionId = id;
				}
				// The list is fetched with the new session before loginSucceeded fires, and
				// retrieveFileList's null result on failure is passed on unchecked, unlike in
				// updateFileList.
				myGUI.displayFileManager(retrieveFileList());
				myGUI.loginSucceeded();
				return;
			} else {
				myGUI
						.displayError("Problem communicating with Server.\nServer response not understood.");
				myGUI.loginFailed();
				return;
			}
		} catch (Exception ex) {
			// Every exception, whether from URL parsing, connecting, an HTTP error status or
			// reading, lands here and ends in loginFailed.
			myGUI
					.displayError("Problem logging in.\nThe server or the network may be down.\nPlease try again later.");
			myGUI.loginFailed();
			return;
		} finally {
			// results is still null if the failure came before the reply was opened.
			FileUtils.closeQuietly(results);
		}
	}

	/**
	 * Notifies the server but ignores its answer and any IOException.
	 */
	public void logout() {
		String servletURL = FILEMANAGERSERVLET_ADDRESS;
		servletURL = UrlUtils.setSession(servletURL, sessionId);
		servletURL = UrlUtils.addParameter(servletURL, BQProtocol.FILE_METHOD,
				BQProtocol.LOGOUT);
		try {
			// The request is sent when the answer is read.
			postRequestGetResponse(servletURL, true, true).close();
		} catch (IOException e) {
			// this is ok, so swallow the exception
		}
		// The local session is dropped even when the server could not be reached, so isLoggedIn
		// turns false regardless.
		sessionId = null;
	}

	/**
	 * Only checks that a session id is held; the server is not asked whether the session is still
	 * valid.
	 */
	public boolean isLoggedIn() {
		if (sessionId == null)
			return false;
		else
			return true;
	}

	/**
	 * Same exchange as login, but the servlet creates the account first; a SUCCESS reply also logs
	 * the user in with the returned session id.
	 */
	public void createNewAccount(BQUser user) {
		BufferedReader results = null;
		// assemble address
		String servletURL = FILEMANAGERSERVLET_ADDRESS;
		servletURL = UrlUtils.setSession(servletURL, sessionId);
		servletURL = UrlUtils.addParameter(servletURL, BQProtocol.FILE_METHOD,
				BQProtocol.CREATE_NEW_ACCOUNT);
		try {
			// make the server connection and create the client's output stream
			URL theServlet = new URL(servletURL);
			HttpURLConnection connect = (HttpURLConnection) theServlet
					.openConnection();
			connect.setRequestMethod("POST");
			connect.setDoInput(true);
			connect.setDoOutput(true);
			OutputStream out = connect.getOutputStream();
			ObjectOutputStream objectOut = new ObjectOutputStream(out);

			// spew the object
			objectOut.writeObject(user);
			objectOut.flush();
			objectOut.close();

			// receive servlet response
			InputStream theStream = connect.getInputStream();
			results = new BufferedReader(new InputStreamReader(theStream));
			// only reads the top line, treats it as status string;
			// other info can follow in the output stream.
			String firstLine = results.readLine();
			if (firstLine == null) {
				myGUI
						.displayError("Problem contacting server.\nIf you use a proxy server to connect to the web\nyou may need to enter your proxy server settings.\nOn the menu bar: Account -> Configure Proxy Server");
				myGUI.loginFailed();
				return;
			} else if (firstLine.equals(BQProtocol.ERROR_MESSAGE_HEADER)) {
				myGUI.displayError(firstLine + "\n" + results.readLine());
				myGUI.loginFailed();
				return;
			} else if (firstLine
					.equals(BQProtocol.FAILURE)) {
				myGUI
						.displayError("Error creating account.\nUsername may be in use. Try another username.");
				myGUI.loginFailed();
				return;
			} else if (firstLine
					.equals(BQProtocol.SUCCESS)) {
				// the next line is the sessionId
				String id = results.readLine();
				if (id == null) {
					myGUI
							.displayError("Error logging in.\nTry logging in with your new username and password.");
					myGUI.loginFailed();
					return;
				} else {
					sessionId = id;
				}
				myGUI.displayFileManager(retrieveFileList());
				myGUI.loginSucceeded();
				return;
			} else {
				myGUI
						.displayError("Problem communicating with Server.\nServer response not understood.");
				myGUI.loginFailed();
				return;
			}
		} catch (Exception ex) {
			// Unlike login, an exception here only shows the error and does not call loginFailed.
			myGUI.displayError(ex);
			return;
		} finally {
			FileUtils.closeQuietly(results);
		}
	}

	// UPDATING FILELIST, READING FILES
	public void updateFileList() {
		// A null list (fetch failed) and an empty list are both reported as an unavailable file
		// system.
		List fileList = retrieveFileList();
		if ((fileList == null) || (fileList.isEmpty()))
			myGUI
					.displayError("File system not available.\nTry pressing Window->Refresh");
		else {
			myGUI.displayFileManager(fileList);
		}
	}

	/**
	 * The reply is either the file's raw content or a plain-text error; there is no status line
	 * for this request.
	 */
	public void openFile(String path) {
		InputStream content;

		// assemble account data into a url
		String servletURL = FILEMANAGERSERVLET_ADDRESS;
		servletURL = UrlUtils.setSession(servletURL, sessionId);
		servletURL = UrlUtils.addParameter(servletURL, BQProtocol.FILE_METHOD,
				BQProtocol.OPEN_FILE);
		servletURL = UrlUtils.addParameter(servletURL, BQProtocol.FILE_PATH,
				path);

		try {
			content = postRequestGetResponse(servletURL, true, true);
			// isServerError peeks at the start of the stream and rewinds it, so the view receives
			// the content from its first byte.
			if (isServerError(content)) {
				//is an error
				byte[] bytes = new byte[4096];
				// A single read of at most 4096 bytes; a longer message is cut short, and a read
				// returning -1 or 0 yields an empty message.
				int count = content.read(bytes);
				String message = (count > 0) ? new String(bytes, 0, count) : "";
				myGUI.displayError(message);
			} else {
				//not error
				myGUI.displayView(content, null, path, FileUtils.getFileName(path));	
			}
				
			

		} catch (Exception ex) {
			myGUI.displayError(ex);
		}
	}

	// FILE FUNCTIONS
	public void createDirectory(String path) {
		// A restricted account gets the message from isRestricted and no request is sent.
		if (isRestricted())
			return;
		BufferedReader theReader = null;

		// assemble address
		String servletURL = FILEMANAGERSERVLET_ADDRESS;
		servletURL = UrlUtils.setSession(servletURL, sessionId);
		servletURL = UrlUtils.addParameter(servletURL, BQProtocol.FILE_METHOD,
				BQProtocol.CREATE_DIRECTORY);
		servletURL = UrlUtils.addParameter(servletURL, BQProtocol.FILE_PATH,
				path);

		try {
			InputStream theResponse = postRequestGetResponse(servletURL, true,
					true);
			theReader = new BufferedReader(new InputStreamReader(theResponse));
			// Only the first line is examined; any further lines in the reply are ignored.
			String aLine = theReader.readLine();
			if (aLine == null)
				myGUI.displayError("Error contacting server.");
			else if (aLine.equals(BQProtocol.ERROR_MESSAGE_HEADER))
				myGUI.displayError("Error processing request on server.");
			else if (aLine.equals(BQProtocol.FAILURE))
				myGUI
						.displayError("Could not create directory.\nA directory or file may already exist with that name,\nor the path may be invalid.");
			else if (aLine.equals(BQProtocol.SUCCESS))
				myGUI.displayFileManager(retrieveFileList());
			else
				myGUI.displayError("Server Error.\nServer response not understood");
			theReader.close();
		} catch (Exception ex) {
			myGUI.displayError(ex);
		}
	}

	/**
	 * The request body is the view's own content written by dumpContentToStream, not a serialized
	 * object, and the path travels as a URL parameter.
	 */
	public void saveFile(String path, View viewToSave) {
		if (isRestricted())
			return;
		// assemble address
		String servletURL = FILEMANAGERSERVLET_ADDRESS;
		servletURL = UrlUtils.setSession(servletURL, sessionId);
		servletURL = UrlUtils.addParameter(servletURL, BQProtocol.FILE_METHOD,
				BQProtocol.SAVE_FILE);
		servletURL = UrlUtils.addParameter(servletURL, BQProtocol.FILE_PATH,
				path);

		InputStream in = null;
		try {
			URL theServlet = new URL(servletURL);
			HttpURLConnection connect = (HttpURLConnection) theServlet
					.openConnection();
			connect.setRequestMethod("POST");
			connect.setDoInput(true);
			connect.setDoOutput(true);
			OutputStream out = connect.getOutputStream();
			viewToSave.dumpContentToStream(out);
			out.flush();
			// Closing the body finishes the upload; the server's status is read from
			// getInputStream next.
			out.close();

			in = connect.getInputStream();
			BufferedReader theReader = new BufferedReader(
					new InputStreamReader(in));
			String aLine = theReader.readLine();
			if (aLine == null)
				myGUI.displayError("Error contacting server.");
			else if (aLine.equals(BQProtocol.ERROR_MESSAGE_HEADER))
				myGUI.displayError("Error processing request on server.");
			else if (aLine.equals(BQProtocol.FAILURE))
				myGUI.displayError("Server could not save file.");
			else if (aLine.equals(BQProtocol.SUCCESS)) {
				// The list is refreshed before the confirmation is shown.
				updateFileList();
				myGUI.displayMessage("File Saved.");
			} else
				myGUI.displayError("Server Error.\nServer response not understood");

		} catch (Exception ex) {
			myGUI.displayError(ex);
		} finally {
			// Closing the underlying stream also releases the reader wrapped around it.
			FileUtils.closeQuietly(in);
		}
	}

	public void deleteFile(String path) {
		if (isRestricted())
			return;
		BufferedReader theReader = null;

		// assemble address
		String servletURL = FILEMANAGERSERVLET_ADDRESS;
		servletURL = UrlUtils.setSession(servletURL, sessionId);
		servletURL = UrlUtils.addParameter(servletURL, BQProtocol.FILE_METHOD,
				BQProtocol.DELETE_FILE);
		servletURL = UrlUtils.addParameter(servletURL, BQProtocol.FILE_PATH,
				path);

		try {
			InputStream theResponse = postRequestGetResponse(servletURL, true,
					true);
			theReader = new BufferedReader(new InputStreamReader(theResponse));
			String aLine = theReader.readLine();
			// Same status handling as createDirectory; only SUCCESS refreshes the list, and every
			// other outcome shows an error without refreshing.
			if (aLine == null)
				myGUI.displayError("Error contacting server.");
			else if (aLine.equals(BQProtocol.ERROR_MESSAGE_HEADER))
				myGUI.displayError("Error processing request on server.");
			else if (aLine.equals(BQProtocol.FAILURE))
				myGUI
						.displayError("Server reported failure.\nCould not delete file.");
			else if (aLine.equals(BQProtocol.SUCCESS))
				updateFileList();
			else
				myGUI.displayError("Server Error.\nServer response not understood");
			theReader.close();
		} catch (Exception ex) {
			myGUI.displayError(ex);
		}
	}

	public void moveFile(String oldPath, String newPath) {
		if (isRestricted())
			return;
		BufferedReader theReader = null;

		// assemble address
		String servletURL = FILEMANAGERSERVLET_ADDRESS;
		servletURL = UrlUtils.setSession(servletURL, sessionId);
		servletURL = UrlUtils.addParameter(servletURL, BQProtocol.FILE_METHOD,
				BQProtocol.MOVE_FILE);
		servletURL = UrlUtils.addParameter(servletURL, BQProtocol.FILE_PATH,
				oldPath);
		// NEW_FILE carries the full destination path here, whereas renameFile puts only the new
		// name in the same parameter.
		servletURL = UrlUtils.addParameter(servletURL, BQProtocol.NEW_FILE,
				newPath);

		try {
			InputStream theResponse = postRequestGetResponse(servletURL, true,
					true);
			theReader = new BufferedReader(new InputStreamReader(theResponse));
			String aLine = theReader.readLine();
			if (aLine == null)
				myGUI.displayError("Error contacting server.");
			else if (aLine.equals(BQProtocol.ERROR_MESSAGE_HEADER))
				myGUI.displayError("Error processing request on server.");
			else if (aLine.equals(BQProtocol.FAILURE))
				myGUI.displayError("Server reported failure.\nCould not move file.");
			else if (aLine.equals(BQProtocol.SUCCESS))
				updateFileList();
			else
				myGUI.displayError("Server Error.\nServer response not understood");
			theReader.close();
		} catch (Exception ex) {
			myGUI.displayError(ex);
		}
	}

	public void copyFile(String oldPath, String newPath) {
		if (isRestricted())
			return;
		BufferedReader theReader = null;

		// assemble address
		String servletURL = FILEMANAGERSERVLET_ADDRESS;
		servletURL = UrlUtils.setSession(servletURL, sessionId);
		servletURL = UrlUtils.addParameter(servletURL, BQProtocol.FILE_METHOD,
				BQProtocol.COPY_FILE);
		servletURL = UrlUtils.addParameter(servletURL, BQProtocol.FILE_PATH,
				oldPath);
		// The source stays in place; on SUCCESS the refreshed list shows both entries.
		servletURL = UrlUtils.addParameter(servletURL, BQProtocol.NEW_FILE,
				newPath);

		try {
			InputStream theResponse = postRequestGetResponse(servletURL, true,
					true);
			theReader = new BufferedReader(new InputStreamReader(theResponse));
			String aLine = theReader.readLine();
			if (aLine == null)
				myGUI.displayError("Error contacting server.");
			else if (aLine.equals(BQProtocol.ERROR_MESSAGE_HEADER))
				myGUI.displayError("Error processing request on server.");
			else if (aLine.equals(BQProtocol.FAILURE))
				myGUI.displayError("Server reported failure.\nCould not copy file.");
			else if (aLine.equals(BQProtocol.SUCCESS))
				updateFileList();
			else
				myGUI.displayError("Server Error.\nServer response not understood");
			theReader.close();
		} catch (Exception ex) {
			myGUI.displayError(ex);
		}
	}

	public void renameFile(String oldPath, String newName) {
		if (isRestricted())
			return;
		BufferedReader theReader = null;

		// assemble address
		String servletURL = FILEMANAGERSERVLET_ADDRESS;
		servletURL = UrlUtils.setSession(servletURL, sessionId);
		servletURL = UrlUtils.addParameter(servletURL, BQProtocol.FILE_METHOD,
				BQProtocol.RENAME_FILE);
		servletURL = UrlUtils.addParameter(servletURL, BQProtocol.FILE_PATH,
				oldPath);
		// Only the new name is sent, and the server resolves it against oldPath's location.
		servletURL = UrlUtils.addParameter(servletURL, BQProtocol.NEW_FILE,
				newName);

		try {
			InputStream theResponse = postRequestGetResponse(servletURL, true,
					true);
			theReader = new BufferedReader(new InputStreamReader(theResponse));
			String aLine = theReader.readLine();
			if (aLine == null)
				myGUI.displayError("Error contacting server.");
			else if (aLine.equals(BQProtocol.ERROR_MESSAGE_HEADER))
				myGUI.displayError("Error processing request on server.");
			else if (aLine.equals(BQProtocol.FAILURE))
				myGUI
						.displayError("Server reported failure.\nCould not rename file.");
			else if (aLine.equals(BQProtocol.SUCCESS))
				updateFileList();
			else
				myGUI.displayError("Server Error.\nServer response not understood");
			theReader.close();
		} catch (Exception ex) {
			myGUI.displayError(ex);
		}
	}

	/**
	 * Allowed for restricted accounts and when not logged in; the session id, possibly null, is
	 * still attached.
	 */
	public void sendFeedback(String message) {
		BufferedReader theReader = null;

		String servletURL = FILEMANAGERSERVLET_ADDRESS;
		servletURL = UrlUtils.setSession(servletURL, sessionId);
		servletURL = UrlUtils.addParameter(servletURL, BQProtocol.FILE_METHOD,
				BQProtocol.SEND_FEEDBACK);

		String failMessage = "Sorry, there was an error sending your message:\n\nYour message is important to us!\n"
				+ "Please visit www.project-site.example and email us through \n"
				+ "our web site.  Thanks!\n";

		try {
			// make the server connection and create the client's output stream
			URL theServlet = new URL(servletURL);
			HttpURLConnection connect = (HttpURLConnection) theServlet
					.openConnection();
			connect.setRequestMethod("POST");
			connect.setDoInput(true);
			connect.setDoOutput(true);
			OutputStream out = connect.getOutputStream();
			// OutputStreamWriter without a charset argument encodes the text in the platform
			// default encoding.
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(
					out));

			// send the message text
			writer.write((message));
			writer.flush();
			writer.close();

			// receive servlet response
			InputStream theStream = connect.getInputStream();
			theReader = new BufferedReader(new InputStreamReader(theStream));

			// only reads the top line, treats it as status string
			String firstLine = theReader.readLine();
			// Only SUCCESS shows the thank-you text; any other line shows failMessage, and an
			// empty reply raises an exception whose handler shows the same failMessage.
			if (firstLine.equals(BQProtocol.SUCCESS))
				myGUI
						.displayMessage("<html><body>"
								+ "<p>Message sent.<br>Thank you for your feedback.</p>"
								+ "<p>&nbsp;</p>"
								+ "<p><font size=\"-1\">We read all messages, usually the same day.<br>"
								+ "Thank you for your suggestions, bug reports, and comments!</font></p>"
								+ "</body></html>");
			else
				myGUI.displayError(failMessage);
			theReader.close();
			return;
		} catch (Exception ex) {
			// fall through, display error
			myGUI.displayError(ex, failMessage);
			return;
		}
	}

	// General FileManager-specific Utility methods
	public boolean ableToConnectToServer() {
		// Sends a request with an empty method and no session. Only a reply whose first line is
		// the error header counts as reachable, because the servlet is expected to reject the
		// empty method; any other first line, even SUCCESS, returns false.
		boolean ableToConnect = false;
		try {
			String servletURL = FILEMANAGERSERVLET_ADDRESS;
			// try to get the servlet to respond;
			// it may complain, but that's ok: by getting a response, we
			// know we can talk to the server.
			servletURL = UrlUtils.addParameter(servletURL, BQProtocol.FILE_METHOD, "");
			InputStream in = postRequestGetResponse(servletURL, true, true);
			BufferedReader theReader = new BufferedReader(new InputStreamReader(
					in));
			String firstLine = theReader.readLine();
			if (firstLine.equals(BQProtocol.ERROR_MESSAGE_HEADER))
				ableToConnect = true;
			theReader.close();
		} catch (IOException e) {
			// this is ok, so swallow it
		} catch (Throwable e) {
			// this is ok, so swallow it
		}
		return ableToConnect;
	}

	/**
	 * Sends a POST with an empty body and returns the reply stream. Every caller in this class
	 * passes true for both flags; with output false, HttpURLConnection.getOutputStream throws. A
	 * non-2xx HTTP status makes getInputStream throw IOException, which callers treat as a failed
	 * request.
	 */
	private InputStream postRequestGetResponse(String servletURL,
			boolean input, boolean output) throws IOException {
		URL theServlet = new URL(servletURL);
		HttpURLConnection connect = (HttpURLConnection) theServlet
				.openConnection();
		connect.setRequestMethod("POST");
		connect.setDoInput(input);
		connect.setDoOutput(output);
		// Opening and closing the output stream without writing anything sends a zero-length body.
		OutputStream theRequest = connect.getOutputStream();
		theRequest.flush();
		theRequest.close();

		return connect.getInputStream();
	}

	/**
	 * Fetches the current session's file list as a serialized List and returns null on any
	 * failure, so callers must check for null.
	 */
	private List retrieveFileList() {
		InputStream theResponse;
		String servletURL = FILEMANAGERSERVLET_ADDRESS;
		servletURL = UrlUtils.setSession(servletURL, sessionId);
		servletURL = UrlUtils.addParameter(servletURL, BQProtocol.FILE_METHOD,
				BQProtocol.UPDATE_FILE_LIST);
		List fileList = null;
		try {
			theResponse = postRequestGetResponse(servletURL, true, true);
			// resolveClass is called for each class descriptor in the stream before that class is
			// loaded, so a name outside the allowed prefixes aborts the read with
			// InvalidClassException.
			ObjectInputStream ois = new ObjectInputStream(theResponse) {
				protected Class resolveClass(ObjectStreamClass desc)
						throws IOException, ClassNotFoundException {
					if (!isFileListClass(desc.getName()))
						throw new InvalidClassException(desc.getName(),
								"unexpected class in file list");
					return super.resolveClass(desc);
				}
			};
			// Unchecked cast; the element types are whatever classes passed the name filter.
			fileList = (List)ois.readObject();
			theResponse.close();
		} catch (Exception ex) {
			// Exceptions are printed, while other Throwables such as errors are dropped silently;
			// both paths return null.
			ex.printStackTrace();
			// exceptions swallowed, null fileList returned
		} catch (Throwable t) {
			// exceptions swallowed, null filelist returned
		}
		return fileList;
	}

	/**
	 * Accepts class names from the serialization stream. For example "[Ljava.lang.String;" loses
	 * "[" to give "Ljava.lang.String;", then loses the L and ; to give "java.lang.String", which
	 * is accepted. "[I" reduces to "I" and is accepted, and "com.x.Foo" is rejected.
	 */
	private static boolean isFileListClass(String name) {
		String n = name;
		// Strips every array dimension, so "[[I" and "[I" are judged alike.
		while (n.startsWith("["))
			n = n.substring(1);
		if (n.length() == 1)
			return true;
		// Object array elements appear as "L<name>;" and are unwrapped to the plain class name.
		if (n.startsWith("L") && n.endsWith(";"))
			n = n.substring(1, n.length() - 1);
		return n.startsWith("java.") || n.startsWith("org.calsalix.");
	}

	/**
	 * Peeks at the start of the stream to detect a plain-text "Server Error:" reply, then rewinds
	 * so the caller still reads from the beginning.
	 */
	private boolean isServerError(InputStream content) {
		boolean isError = false;
		
		// Streams without mark support are never inspected and always count as not an error.
		if (content.markSupported()) {
			// The 2048-byte read limit covers the 1024-byte peek below, so reset stays valid.
			content.mark(2048);
			byte[] bytes = new byte[1024];
			
			try {
				// One read call may return fewer than 1024 bytes, and the prefix must arrive
				// within that first read.
				if (content.read(bytes) > 0) {
					// The whole buffer, including unfilled zero bytes, is decoded with the default
					// charset; startsWith only looks at the front, so the zeros do not affect the
					// test.
					String response = new String(bytes);
					System.out.println(response);
					if (response.startsWith("Server Error:"))
						isError = true;
				}
			} catch (IOException ex) {
				// A failed peek is treated as an error reply.
				isError = true;
			} 
		}
		
		// Without mark support reset throws and the exception is ignored; nothing was consumed in
		// that case, so the stream is still at its start.
		try { content.reset(); } catch (IOException e){}
		return isError;
	}
	
	public BQGUI getMyGUI() {
		return myGUI;
	}

	/**
	 * Later status and error messages from this manager go to the new GUI.
	 */
	public void setMyGUI(BQGUI myGUI) {
		this.myGUI = myGUI;
	}

	/**
	 * Has a side effect: when restricted it already shows the message, so callers just return
	 * silently.
	 */
	private boolean isRestricted() {
		if (restricted) {
			myGUI
					.displayError("<html>Account Restricted<br>Cannot perform that function from the Demo account.<br>Please create your own account to gain full file access.</html>");

		}
		return restricted;
	}
} //end ServerFileManager
