package org.calsalix.gui;

import java.util.List;

/**
	* The BQGUI interface allows the ProgramManager to do anything it wants
	* to the software GUI.
	<P>
	NOTE: Features very few methods, basically allows ProgramManager to
	request a file manager/view and to then display that view.
**/

public interface BQGUI {
	
	//Pointers and such
	/**
		* Displays the Strings given in an fileTree folder-like manner.
		* The List gets eaten by the GUI, so the calling code should
		* make *sure* it hands this function a new copy of the file list.
	**/
	public void displayFileManager(List fileList);
	
	/**
		* Displays the given content onscreen.
	**/
	public void displayView(Object content, View myView, String filePath, String fileName);

	//Login Functions.
	/**
		* Tells GUI that there is a valid login.
	**/
	public void loginSucceeded();

	/**
		* Tells GUI that there is *not* a valid login.
		* The ProgramManager should keep trying until a valid
		* login occurs.
	**/
	public void loginFailed();
	
	//Error/Message Functions
	/**
		* Displays an error message to the user.
	**/
	public void displayError(String err);
	
	/**
		* Displays an error message to the user.
	**/
	public void displayError(Exception e);
	
	/**
		* Displays an error message to the user.
	**/
	public void displayError(Exception e, String additionalInfo);
	
	/**
		* Displays a message to the user
	**/
	public void displayMessage(String msg);
	
	
}
