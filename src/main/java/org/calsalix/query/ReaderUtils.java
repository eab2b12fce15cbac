package org.calsalix.query;

import java.io.IOException;
import java.io.Reader;

public class ReaderUtils{
  // Utility methods to help you deal with readers
    
  public static void discardUntil(Reader source, String tag) throws IOException{
    // position counts how many tag characters have matched so far.
    int position = 0;
    int nextChar = -1;
    char tagArray[] = tag.toCharArray();
    
    nextChar = source.read();
    // Reaching end of input without the tag simply returns, leaving the reader exhausted.
    while(nextChar != -1){
      if(nextChar == tagArray[position]){
	position++;
	if(position >= tagArray.length){
	  // Found the tag, return
	  return;
	}
      } else {
	  // Restart at the longest end of the characters read that begins the tag again
	  String seen = tag.substring(0, position) + (char)nextChar;
	  do { seen = seen.substring(1); } while (!tag.startsWith(seen));
	  position = seen.length();
      }
      nextChar = source.read();
    }
  }

  public static void saveUntil(Reader source, StringBuffer destination, String tag) throws IOException{
    int position = 0;
    int nextChar = -1;
    char tagArray[] = tag.toCharArray();
    
    nextChar = source.read();
    while(nextChar != -1){
      if(nextChar == tagArray[position]){
	position++;
	if(position >= tagArray.length){
	  // Found the tag, write and return
	  destination.append((char)nextChar);
	  return;
	}
      } else {
	// Restart at the longest end of the characters read that begins the tag again
	String seen = tag.substring(0, position) + (char)nextChar;
	do { seen = seen.substring(1); } while (!tag.startsWith(seen));
	position = seen.length();
      }
      destination.append((char)nextChar);
      nextChar = source.read();
    }
  }
  public static void saveBetween(Reader source, StringBuffer destination, String startTag, String endTag) throws IOException{
    // Skips past the start tag, then copies up to and including the end tag.
    discardUntil(source, startTag);
    saveUntil(source, destination, endTag);
  }
  public static void discardBetween(Reader source, StringBuffer destination, String startTag, String endTag) throws IOException{
    // Keeps text up to and including the start tag, drops everything through the end tag, then
    // keeps the rest.
    saveUntil(source, destination, startTag);
    discardUntil(source, endTag);
    saveToEnd(source, destination);
  }
  
  public static void saveToEnd(Reader source, StringBuffer destination) throws IOException{
    int nextChar = -1;
    
    nextChar = source.read();
    while(nextChar != -1){
      destination.append((char)nextChar);
      nextChar = source.read();
    }
  }
}
