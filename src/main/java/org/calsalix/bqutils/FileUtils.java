package org.calsalix.bqutils;

import java.io.Closeable;
import java.io.IOException;
import java.util.StringTokenizer;

public class FileUtils {
    
    /**
     * The first character of the path is taken as the separator, so paths must start with one,
     * e.g. "/a/b" gives "/".
     */
    public static String getFileSeparator(String path){
        String separator = null;
        if (path!=null){
            if (path.length()>0){
                separator = path.substring(0, 1);
            }
        }
        return separator;
    }
    
    public static String[] getPath(String path){
        String separator = getFileSeparator(path);
        String[] dirs = null;
        if (path==null) return dirs;
        if (separator!=null){
            // StringTokenizer skips empty tokens, so "/a//b/" gives {"a", "b"}.
            StringTokenizer st = new StringTokenizer(path, separator);
            int num = st.countTokens();
            dirs = new String[num];
            for (int i=0; i<num; i++){
                dirs[i] = st.nextToken();
            }
        }
        return dirs;
    }
    
    //returns the entire file path minus file name.  Returns the path itself if passed
    // a directory
    public static String getPathString(String path){
        if (isDirectory(path)) return path;
        String fileSeparator = getFileSeparator(path);
        if (fileSeparator == null) return "";
        // With no later separator, index is 0 and the result is just the leading separator.
        int index = path.lastIndexOf(fileSeparator);
        String newPath = null;
        try {
            newPath = path.substring(0, index+1);
        } catch (NullPointerException ex){
            return null;
        }
        return newPath;
    }
    
    //returns file name at the end of the path.
    // returns null if passed path is a directory
    public static String getFileName(String filePath){
        // A trailing separator marks a directory, so "/a/b/" returns null.
        if (isDirectory(filePath)) return null;
        String[] names = getPath(filePath);
        if ((names != null)&&(names.length>0)){
            return names[names.length-1];
        } else {
            return null;
        }
    }
    
    public static String getFileExtension(String fileName){
        String extension = null;
        int periodPosition = 0;
        try {
            // Without a period the extension is empty; null input returns null.
            periodPosition = fileName.lastIndexOf(".");
            periodPosition++;
            extension =  periodPosition == 0 ? "" : fileName.substring(periodPosition);
        }catch (Exception e){
            // return the null string
        }catch (Throwable e){
        }
        return extension;
    }
    
    public static String stripFileExtension(String fileName){
        int periodPosition = 0;
        try {
            periodPosition = fileName.lastIndexOf(".");
            // A leading period, as in ".profile", is kept so the name is not emptied.
            if (periodPosition>0){
              fileName = fileName.substring(0, periodPosition);
            }
        }catch (Exception e){
            // return the name unchanged
        }catch (Throwable e){
        }
        return fileName;
    }
    
    public static boolean isDirectory(String path){
        if (path==null) return false;
        String separator = getFileSeparator(path);
        if (separator != null){
            // Paths that end in their first character count as directories, e.g. "/a/".
            return path.endsWith(separator);
        } else {
            return false;
        }
    }
    
    // returns path minus first dir.  ie: for "/dir1/dir2/bar.html" returns "/dir2/bar.html"
    public static String stripFirstDirFromPath(String path){
        String strippedPath = null;
        try {
            // Searching from index 1 skips the leading separator; with no second separator the
            // exception keeps the path unchanged.
            strippedPath = path.substring(path.indexOf(getFileSeparator(path), 1));
        } catch (Exception ex){
            strippedPath = path;
        } catch (Throwable e){
        }
        return strippedPath;
    }
    
    //closes a stream that may be null, when a failure is already being handled
    public static void closeQuietly(Closeable stream){
        try {
            if (stream != null) stream.close();
        } catch (IOException e){
        }
    }
}
