/*
 * Wraps java.io.File operations on string paths, reporting most outcomes as a boolean or null
 * instead of throwing. retrieveFileList and loadFileList turn a directory tree into relative path
 * strings, and deleteFile collects a tree with getAllFiles and deletes it bottom-up. saveFile,
 * moveFile and copyFile all go through writeFile, which copies a stream byte by byte and keeps a
 * backup of any existing target until the copy succeeds.
 */
package com.lorvetec.utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class FileUtilites {

	//returns a list of all files & directories (as relative paths) under 
	// the directory path passed in
	public static List retrieveFileList(String path){
		List fileList = new ArrayList();
		File topFile = new File(path);
		// Returns null, not an empty list, when the path is missing or is a plain file.
		if (!topFile.exists()) return null;
		if (!topFile.isDirectory()) return null;
		
		// With "/" as separator, "/data/docs" holding a.txt and folder s with b.txt gives
		// "/docs/", "/docs/a.txt", "/docs/s/", "/docs/s/b.txt", with siblings in listFiles order.
		String fileLine = File.separator + topFile.getName() + 
			File.separator; //add trailing slash with each top level dir listing
		fileList.add(fileLine);
		loadFileList(fileList, topFile, fileLine);
		return fileList;
	}
	
	//opens the file at path.  Returns null if file or file path not found.
	public static InputStream openFile(String filePath) throws FileNotFoundException{
		File file = new File(filePath);
		if (!file.exists())
			return null;
		
		return new FileInputStream(file);
	}
	
	public static boolean createDirectory(String path){
		File newDir = new File(path);
		if (newDir.exists()){
			return false;
		} else {
			// mkdir creates only the last directory, so this is also false when a parent is
			// missing.
			return newDir.mkdir();
		}
	}
	
	public static boolean saveFile(InputStream is, String path) throws IOException{
		if (writeFile(is, path)) {
			return true;
		} else {
			return false;
		}
	}

	//deletes all files/directories under path. Returns false if all 
	// files/dirs not successfully deleted.
	public static boolean deleteFile(String path){
		File doomedFile = new File(path);
		if (!doomedFile.exists()) return false;
		
		List doomedList = getAllFiles(doomedFile);
		boolean success = true;
		File deadFileWalking;
		// getAllFiles puts every directory before its contents, so walking backwards empties each
		// directory before deleting it; one failed delete makes the result false, but the loop
		// goes on.
		for (int i=doomedList.size()-1; i>=0; i--){
			deadFileWalking = (File)doomedList.get(i);
			if (!deadFileWalking.delete()){
				success = false;
			}
		}
		return success;
	}
	
	public static boolean moveFile(String oldPath, String newPath) throws IOException{
		File oldFile = new File(oldPath);
		if (!oldFile.exists()) return false;
		FileInputStream fis = new FileInputStream(oldFile);
		if (writeFile(fis, newPath)){
			// The source is deleted only after a full copy, and writeFile has already closed fis.
			return deleteFile(oldPath);
		} else {
			return false;
		}
	}
	
	public static boolean copyFile(String oldPath, String newPath) throws IOException{
		File oldFile = new File(oldPath);
		if (!oldFile.exists()) return false;
		FileInputStream fis = new FileInputStream(oldFile);
		return writeFile(fis, newPath);
	}
	
	public static boolean renameFile(String oldPath, String newFileName){
		File oldFile = new File(oldPath);
		if (!oldFile.exists()) return false;
		// For "/a/b.txt" and "c.txt", index is 3 and the new path is "/a/c.txt"; without a
		// separator, index is 0 and the path is just newFileName.
		int index = oldPath.lastIndexOf(File.separator) + 1;
		String newPath = oldPath.substring(0, index) + newFileName;
		File newFile = new File(newPath);
		if (newFile.exists()) return false;
		return oldFile.renameTo(newFile);
	}
	
	private static boolean writeFile(InputStream is, String path) throws IOException{
		
		boolean success = false;
		if ((path==null) || (is==null)) return false;
		
		File newFile = new File(path);
		File tempFile = null;
		if (newFile.exists()) {
			// The existing target is kept as its path plus "tmp", so "/x/f.xml" becomes
			// "/x/f.xmltmp", and it can be put back if the copy fails.
			tempFile = new File(newFile.getAbsolutePath() + "tmp");
			if (tempFile.exists()){
				tempFile.delete();
			}
			newFile.renameTo(tempFile);
			newFile.delete();
		}
		FileOutputStream fos = null;
		try {
			newFile.createNewFile();

			fos = new FileOutputStream(newFile);
			// Both streams are closed on success and in the IOException handler, so callers should
			// not reuse the stream.
			BufferedInputStream bis = new BufferedInputStream(is);
			int nextByte = bis.read();
			while (nextByte != -1) {
				fos.write(nextByte);
				nextByte = bis.read();
			}
			fos.flush();
			success = true;
			fos.close();
			is.close();
			if ((tempFile != null) && (tempFile.exists())){
				tempFile.delete();
			}
		} catch (IOException ex){
			try {
				if (fos != null) fos.close();
				is.close();
			} catch (IOException closing) {
			}
			// After a failed copy, the partial target is removed and the backup is renamed into
			// its place.
			if ((tempFile != null) && (tempFile.exists())){
				if (newFile.exists()) newFile.delete();
				tempFile.renameTo(newFile);
				tempFile.delete();
			}
		} catch (Throwable e){
		}
		
		return success;
	}
	
	private static void loadFileList(List fileList, File dir, String origPath){
		String fileLine = null;
		File[] theFiles = dir.listFiles();
		int i=0;
		// Directory entries get a trailing separator and are recursed into at once, so their
		// contents follow them in the list.
		for (i=0; i<theFiles.length; i++){
			if (theFiles[i].isDirectory()){
				fileLine = origPath + theFiles[i].getName() + File.separator;
				fileList.add(fileLine);
				loadFileList(fileList, theFiles[i], fileLine);
			} else {
				fileLine = origPath + theFiles[i].getName();
				fileList.add(fileLine);
			}
		}
	}
	
	private static List getAllFiles(File parentDir){
		ArrayList subFiles = new ArrayList();
		subFiles.add(parentDir);
		int index = 0;
		File[] theFiles;
		File nextFile;
		int i;
		
		//iterate through all directories & subdirectories
		//  add all subdirs & files to list
		while (index < subFiles.size()){
			nextFile = (File)subFiles.get(index);
			if (nextFile.isDirectory()){
				theFiles = nextFile.listFiles();
				for (i = 0; i < theFiles.length; i++){
					subFiles.add(theFiles[i]);
				}
			}
			index++;
		}
		return subFiles;
	}
	
}
