package org.calsalix.gui;

import org.calsalix.bqutils.BQUser;

/**
	* The interface for file management.  Allows the GUI
	* to save/open files on the server.
**/
public interface BQFileManager {
	
	
	//LOGIN functions
	
	/**
		* Logs user in.
	**/
	public void login(String username, char[] password, boolean restricted);
	
	/**
		* Logs user out.
	**/
	public void logout();

	/**
		* @return true if we're connected externally *and* a login has occured
	**/
	public boolean isLoggedIn();

	/**
		* Creates an account for the given user.
	**/
	public void createNewAccount(BQUser newUser);
	
	
	//FILE functions
	
	/**
		* Updates the view with any files not accounted for.
	**/
	public void updateFileList();

	/**
		* Opens the file with the given path.
	**/
	public void openFile(String filePath);
	
	/**
		* Creates a new folder on the server.
	**/
	public void createDirectory(String filepath);

	/**
		* Saves the given View's view information to the given filepath.
	**/
	public void saveFile(String filePath, View myView);

	/**
		* Deletes the file on a server.
	**/
	public void deleteFile(String filePath);
	
	/**
		* Moves a file or directory from one location on a server to another
	**/
	public void moveFile(String sourcePath, String destPath);
	
	/**
		* Copies a file or directory from one location on a server to another.
	**/
	public void copyFile(String sourcePath, String destPath);
	
	/**
		* Renames the file at the old filepath to the new name.
	**/
	public void renameFile(String oldFilePath, String newName);

	/**
		* Allows user to send feedback to developers
	**/
	public void sendFeedback(String feedbackString);

	/**
		* Tests basic connectivity to a server.
	**/
	public boolean ableToConnectToServer();
	
}
