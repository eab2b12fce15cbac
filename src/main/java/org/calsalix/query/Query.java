package org.calsalix.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Observable;
import java.util.StringTokenizer;

/**
 * A Query is an abstraction for a bioinformatics program or URL which is
 * submitted a query over the Internet, and which returns results. A Query
 * may or may not manage its communication with remote programs which provide
 * the service it represents. It is responsible for obtaining and providing
 * access to user input data for submitting a query, as well as organizing
 * multiple submissions and results.
 *
 * Users typically query Query objects in the context of objects such as
 * QueryEditors and QueryFactories.  This class provides limited testing to
 * ensure valid API use.
 * 
 * @see QueryEditor
 * @see QueryFactory
 */
public class Query
extends Observable
implements Serializable {
  public static final int OR = 11;     //Boolean operators
  public static final int AND = 12;
  /**
   * Operator codes 11 to 14 are distinct from the Calendar field numbers used for submit
   * increments, so the two never collide.
   */
  public static final int NOT = 13;
  public static final int NEAR = 14;

  private QuerySubmitter myQuerySubmitter = null; //Performs query submission
  private String name = "";                       //Instance's name
  private String database = "";                   //Instance's database
  private String helpURL = "";                    //Instance's help page
  private ArrayList queryLines = new ArrayList(); //Where query lines are kept
  private String fileExtension = "";              //Default file extension
  private HashMap formats = new HashMap();        //Formatted extensions
  private HashMap maxDisplayForFormat = new HashMap(); //Max displayable
  private String currentFormat = "";              //The Query's current format
  private HashMap fields = new HashMap();          //The Query's current fields
  private int startDisplayNum = 1;                //Byte starting to display
  private int endDisplayNum = 10;                 //Byte ending to display
  private QueryDescriptor myDescriptor = new QueryDescriptor(); //Descriptor
  /**
   * Line numbers are 1-based throughout; 0 means no line has been chosen, and getQueryLine(0)
   * yields null.
   */
  private int submitLine = 0;             //Line to submit or 0 if not ready

  /* package */
  /**
   * Create an empty Query.
   */
  Query() {
  } //constructor

  /**
   * Return a descriptor for the Query which describes the Query's
   * file path, created date, etc.
   *
   * @return QueryDescriptor that describes the Query
   * @see QueryDescriptor
   */
  public QueryDescriptor getQueryDescriptor() {
    return myDescriptor;
  } //getQueryDescriptor

  /**
   * Add a QueryLine object at the end of this Query's QueryLine objects.
   * The new QueryLine object is returned to the caller.
   *
   * @return QueryLine newly added
   * @see QueryLine
   */
  public QueryLine addQueryLine() {
    // The new line is handed this Query so that it can refer back to its owner.
    QueryLine newQueryLine = new QueryLine(this);
    queryLines.add(newQueryLine);
    // setChanged only marks the Query as dirty; observers hear of it only when notifyObservers is
    // called elsewhere.
    setChanged();
    return newQueryLine;
  } //addQueryLine

  /**
   * Set the Query's 'friendly' name.
   *
   * @param name to set as the Query's friendly name
   * @see #getName
   */
  public void setName(String name) {
    this.name = name;
    setChanged();
  } //setName

  /**
   * Return the Query's 'friendly' name.
   *
   * @return Query's name
   * @see #setName
   */
  public String getName() {
    return name;
  } //getName

  /**
   * Return the name of the database that this Query accesses.
   *
   * @return name of database
   * @see #setDatabase
   */
  public String getDatabase() {
    return database;
  } //getDatabase

  /**
   * Set the name of the database that this Query accesses.
   *
   * @param name the name of the database the Query accesses
   * @see #getDatabase
   */
  protected void setDatabase(String name) {
    database = name;
    setChanged();
  } //setDatabase

  /**
   * Return a string containing a URL of the help page which describes this
   * Query.
   *
   * @return String containing a URL string for a help page describing
   *         the Query
   * @see #setHelpURL
   */
  public String getHelpURL() {
    return helpURL;
  } //getHelpURL

  /**
   * Set the URL describing the help page for this Query.
   *
   * @param helpURL the URL of the help page
   * @see #getHelpURL
   */
  protected void setHelpURL(String helpURL) {
    this.helpURL = helpURL;
    setChanged();
  } //setHelpURL

  /**
   * Return the file extension that will be given to query result files
   * if the result format for a particular query line is unknown
   * (or the Query uses a single format)
   *
   * @return the file extension that query result files will receive
   * @see #setFileExtension
   */
  public String getFileExtension() {
    return fileExtension;
  } //getFileExtension

  /**
   * Set the file extension that this file will receive.
   *
   * @param fileExtension the file extension to give result files
   * @see #getFileExtension
   */
  public void setFileExtension(String fileExtension) {
    // Unlike the other setters, this one does not mark the Query as changed, so observers are not
    // told of a new extension.
    this.fileExtension = fileExtension;
  } //setFileExtension

  /**
   * Set a QueryLine object for this Query to encapsulate.
   *
   * @param lineNum the line number on which to place the QueryLine object
   * @param queryLine the QueryLine object to set
   *
   * @exception InvalidQueryLineException thrown if the line number is
   *                                      invalid or missing
   * @see #getQueryLine
   * @see QueryLine
   */
  public void setQueryLine(int lineNum, QueryLine queryLine)
    throws InvalidQueryLineException {
    try {
      // Converts the 1-based line number to a list index; line 1 is index 0.
      int index = lineNum - 1;
      // Replaces an existing line in place, or appends when lineNum is exactly size()+1. Any
      // larger number, or a number below 1, makes the list throw, which is rethrown below.
      if (queryLines.size() > index)
        queryLines.set(index, queryLine);
      else
        queryLines.add(index, queryLine);
    }
    catch (IndexOutOfBoundsException ex) {
      throw new InvalidQueryLineException("Invalid Line Number", ex);
    }
    setChanged();
  } //setQueryLine

  /**
   * Return the specified QueryLine object, or null if none is there.
   *
   * @param lineNum the line number to return the QueryLine for
   * @return QueryLine at that line number, or null if none
   * @see #setQueryLine
   */
  public QueryLine getQueryLine(int lineNum) {
    // Numbers of 0 or below, and numbers past the last line, give null instead of throwing, so
    // callers can probe freely.
    if (lineNum > 0) {
      if (lineNum >  queryLines.size())
        return null;

      int index = lineNum - 1;
      return (QueryLine)queryLines.get(index);
    }
    else
      return null;
  } //getQueryLine

  /**
   * Return all the QueryLines as an array.
   *
   * @return an array of Query lines, or empty array if Query has none
   * @see #getQueryLine
   * @see QueryLine
   */
  public QueryLine[] getAllQueryLines() {
    // The array is presized to the exact count, so toArray fills it and returns the same array;
    // with no lines it is an empty array.
    QueryLine[] lines = new QueryLine[size()];
    return (QueryLine[]) queryLines.toArray(lines);
  } //getAllQueryLines

  /**
   * Query the number of QueryLine objects contained in this Query.
   *
   * @return the number of QueryLine objects
   * @see #getAllQueryLines
   * @see QueryLine
   */
  public int size() {
    return queryLines.size();
  } //size

  /**
   * Set the query line to submit.
   *
   * @param lineNum the line to submit
   *
   * @exception InvalidQueryLineException the line number doesn't exist
   *                                      yet
   * @see #getSubmitLine
   */
  public void setSubmitLine(int lineNum)
    throws InvalidQueryLineException {
    // Only the upper bound is checked. Zero is accepted to mean "no submit line", and a negative
    // number is stored but getSubmitLine then returns null.
    if (lineNum > queryLines.size())
      throw new InvalidQueryLineException("Invalid Line Number.");

    submitLine = lineNum;
  } //setSubmitLine

  /**
   * Combine all the Query's QueryLines into a single new QueryLine.
   *
   * @param bool the Boolean operator to connect the Query Lines by
   *        (OR, AND, NOT or NEAR)
   * @see #addQueryLine
   */
  public void summateQueryLines(String bool) {
    // A null or empty operator leaves the Query untouched, and no line is added.
    if (bool == null || bool.equals(""))
      return;

    // Builds references to every existing line, for example three lines with "AND" give "#1 AND #2
    // AND #3". With no lines the text is empty, and an empty line is still added.
    String queryText = "";

    for (int i = 1; i <= queryLines.size(); i++) {
      queryText += "#" + i; //point the query line
      if (i < queryLines.size())
        queryText += " " + bool + " ";
    }

    // The combined line is appended after the lines it refers to, so it never refers to itself.
    addQueryLine().setQueryText(queryText);
    setChanged();
  } //summateQueryLines

  /**
   * Obtain the Boolean operators as Strings.
   *
   * @return the Boolean operators as Strings
   */
  public static String[] getBooleanOperators() {
    // A new array is returned on each call, so callers may change it without affecting later
    // calls. The order matches the OR, AND, NOT, NEAR constants.
    String[] booleanOperators = {"OR", "AND", "NOT", "NEAR"};
    return booleanOperators;
  } //getBooleanOperators

  /**
   * Return the QueryLine to submit for this Query.
   *
   * @return QueryLine to submit, or null if none have yet been
   *         specified
   * @see #setSubmitLine
   * @see #getSubmitLineNumber
   */
  public QueryLine getSubmitLine() {
    // Goes through getQueryLine, so a submit line of 0 or one past the end gives null instead of
    // an exception.
    return (getQueryLine(submitLine));
  } //getSubmitLine

  /**
   * Return the number of the QueryLine to submit for this Query.
   *
   * @return submit line number, or 0 if none have yet been specified
   * @see #setSubmitLine
   * @see #getSubmitLine
   */
  public int getSubmitLineNumber() {
    return submitLine;
  } //getSubmitLineNumber

  /**
   * Set flag indicating existing user query help parameters have been
   * changed since the last time the query was performed, so that
   * they need to be updated before the query can be performed properly.
   *
   * @param queryLineNum  the number of the query line to set the flag for
   * @param update  whether the query is in need of updating or not
   * @see #getUpdate
   * @see #setAllUpdates
   */
  public void setUpdate(int queryLineNum, boolean update) {
    // An unknown line number is silently ignored, and no change is flagged.
    QueryLine ql = getQueryLine(queryLineNum);
    if (ql == null)
      return;

    ql.setUpdateNeeded(update);
    setChanged();
  } //setUpdate

  /**
   * Return flag indicating existing user query help parameters have been
   * changed since the last time the query was performed, so that
   * they need to be updated before the query can be performed properly.
   *
   * @param queryLineNum  the number of the query line to obtain the flag of
   *
   * @return whether user query help parameters need to be updated or not
   * @see #setUpdate
   */
  public boolean getUpdate(int queryLineNum) {
    QueryLine ql = getQueryLine(queryLineNum);
    if (ql == null)
      return false;

    return ql.getUpdateNeeded();
  } //getUpdate

  /**
   * Set all flags indicating whether an update is required to a particular
   * value.
   *
   * @param update a boolean indicated whether a given query line
   *               requires an update
   *
   * @see #setUpdate
   */
  public void setAllUpdates(boolean update) {
    // Unlike setUpdate, this does not mark the Query as changed.
    Iterator it = queryLines.iterator();
    while (it.hasNext()) {
      QueryLine ql = (QueryLine)it.next();
      ql.setUpdateNeeded(update);
    }
  } //setAllUpdates

  /**
   * Set the start number of the range of result bytes to be displayed.
   *
   * @param startNum  the start number of the range of results to show
   *
   * @see #getStartDisplayNum
   * @see #setEndDisplayNum
   */
  public void setStartDisplayNum(int startNum) {
    startDisplayNum = startNum;
    setChanged();
  } //setStartDisplayNum

  /**
   * Obtain the start number for the range of result bytes for a results file
   * that will be displayed.
   *
   * @return the start number of the range of result bytes that will be
   *         displayed
   *
   * @see #setStartDisplayNum
   * @see #getEndDisplayNum
   */
  public int getStartDisplayNum() {
    return startDisplayNum;
  } //getStartDisplayNum

  /**
   * Set the end number of the range of result bytes to be displayed.
   *
   * @param endNum  the end number of the range of results to show
   *
   * @see #getEndDisplayNum
   * @see #setStartDisplayNum
   */
  public void setEndDisplayNum(int endNum) {
    endDisplayNum = endNum;
    setChanged();
  } //setEndDisplayNum

  /**
   * Obtain the end number for the range of result bytes to be displayed.
   *
   * @return the end number of the range of result bytes that will be
   *         displayed
   *
   * @see #setEndDisplayNum
   * @see #getStartDisplayNum
   */
  public int getEndDisplayNum() {
    return endDisplayNum;
  } //getEndDisplayNum

  /**
   * Add a format to this Query, specifying the format's common name
   * (like "GIF"), file extension used with files with this format
   * (like ".gif"), and maximum number of sequences that can be
   * displayed in this format at one time.
   *
   * @param commonName the format's common name
   * @param extension the format's file extension
   * @param maxNumDisplayable the maximum number of sequences displayable
   *                          with this format at one time
   * @see #getExtensionForFormat
   * @see #getMaxNumDisplayable
   */
  protected void addFormat(String commonName, String extension,
                           int maxNumDisplayable) {
    formats.put(commonName, extension);
    // Both maps are keyed on the common name, so adding the same name again overwrites its
    // extension and its limit together.
    maxDisplayForFormat.put(commonName, new Integer(maxNumDisplayable));
    setChanged();
  } //addFormat

  /**
   * Given the current formatting string, find the corresponding
   * extension or return null if it can't be found.
   *
   * @return current file extension for the Query's current format or
   *         null otherwise
   * @see #addFormat
   * @see #setCurrentFormat
   */
  public String getExtensionForFormat() {
    try {
      // An unknown current format gives null from the map. The catch does not handle that case, so
      // null is returned as the absence value.
      return (String)formats.get(currentFormat);
    }
    catch (Exception ex) {
      return null;
    }
  } //getExtensionForFormat

  /**
   * Given the current formatting string, find the corresponding
   * maximum number of sequences that can be returned.
   *
   * @return the maximum number of sequences that can be returned in the
   *         current format.
   */
  public int getMaxNumDisplayable() {
    // Throws NullPointerException if the current format was never added through addFormat, because
    // the lookup returns null.
    return ((Integer)maxDisplayForFormat.get(currentFormat)).
      intValue();
  } //getMaxNumDisplayable

  /**
   * Return a map of format extensions, keyed on the format name.
   *
   * @return a Map of format extensions
   * @see #addFormat
   */
  public Map getAllFormats() {
    // Returns the live map, so changes made by the caller alter this Query directly and do not
    // mark it as changed.
    return formats;
  } //getAllFormats

  /**
   * Specify the format to be used for query results.
   *
   * @param aFormat  the format name to use
   * @see #getCurrentFormat
   */
  public void setCurrentFormat(String aFormat) {
    currentFormat = aFormat;
    setChanged();
  } //setCurrentFormat

  /**
   * Return the current format string.
   *
   * @return current holder for the text that the query will be formatted
   *         with
   * @see #setCurrentFormat
   */
  public String getCurrentFormat() {
    return currentFormat;
  } //getCurrentFormat

  /**
   * Add a field that this query will use to limit its results.
   *
   * @param commonName  the most human readable name for the field
   * @param submittedName  the name that will be submitted to the server,
   *                       corresponding to the commonName
   *
   * @see #getAllFields
   * @see #getFieldCode
   */
  public void addField(String commonName, String submittedName) {
    fields.put(commonName, submittedName);
    setChanged();
  } //addField

  /**
   * Return a Map of the names of fields by which this query can be
   * limited, keyed by human readable name, with submitted names as values.
   *
   * @return all field names by which this query can be limited
   * @see #addField
   * @see #getFieldCode
   */
  public Map getAllFields() {
    // Returns the live map, as getAllFormats does.
    return fields;
  } //getAllFields

  /**
   * Obtain the name that needs to be submitted to the server,
   * corresponding to the most human readable 'field name'
   *
   * @param fieldName  the human readable field name of the field
   *
   * @return the name that should be submitted to the server to correspond
   *         to the most human readable version, or null if it is not known
   * @see #addField
   * @see #getAllFields
   */
  public String getFieldCode(String fieldName) {
    return (String)fields.get(fieldName);
  } //getFieldCode

  /**
   * Insert a new QueryLine object above the specified line number, and
   * fix any QueryLines that had a query pointing to any QueryLine above
   * the one being inserted, so that they now refer to the proper line.
   *
   * @param lineNum  the line number to insert the new QueryLine above
   *
   * @see #getQueryLine
   * @see #deleteQueryLine
   * @see #addQueryLine
   */
  public void insertQueryLine(int lineNum) throws InvalidQueryLineException {
    //Renumber any queries that contain a pointer to a line at or above
    //the one being inserted
    for (int j = lineNum; j <= size(); j++) {
      // Inserting with lineNum past size() skips this loop, and the add below then throws
      // IndexOutOfBoundsException, which is not turned into InvalidQueryLineException.
      QueryLine ql = getQueryLine(j);
      ql.setLineNumber(j + 1);
      String finalText = "";            //the new query line field
      String currentWord = null;        //the current pointer field
      String previousWord = null;       //just in case we need it

      // Spaces are put around parentheses first, so that a reference such as "(#2" becomes its own
      // token.
      String queryLineText = expandParentheses(ql.getQueryText());
      // The text is rebuilt from whitespace-separated tokens, each with a leading space that is
      // trimmed at the end. A rewritten line loses its original spacing.
      StringTokenizer st = new StringTokenizer(queryLineText);

      while (st.hasMoreTokens()) {
        previousWord = currentWord;
        currentWord = st.nextToken();

        //if we find it to be a real pointer
        if (currentWord.startsWith("#")) {
          int oldLineNum;

          try {
            // Tokens such as "#abc" are not line references and are copied through unchanged.
            oldLineNum = Integer.parseInt(currentWord.substring(1));
          }
          catch (NumberFormatException ex) {
            finalText += " " + currentWord;
            continue;
          }

          //if we've found a pointer to a query line that is
          //being moved up by the insertion
          if (oldLineNum >= lineNum) {
            oldLineNum++;
            finalText += " #" + oldLineNum;
          }
          else {
            finalText += " " + currentWord;
          }
        }
        else {
          finalText += " " + currentWord;
        }
      }
      finalText = finalText.trim();

      /* set new query line text only if it was changed */
      if (!finalText.equals(ql.getQueryText())) {
        ql.setQueryText(finalText);
        ql.setUpdateNeeded(true);
      }
    }

    //finally ready to insert the query line
    //create a new QueryLine
    QueryLine queryLine = new QueryLine(this, lineNum, "");

    //and insert it into the Query
    queryLines.add(lineNum - 1, queryLine);
    if (submitLine >= lineNum)
      submitLine++;
    if (myDescriptor.getSubmitLineNumber() >= lineNum)
      myDescriptor.setSubmitLineNumber(myDescriptor.getSubmitLineNumber() + 1);
    setChanged();
  } //insertQueryLine

  /**
   * Delete the QueryLine contained at the specified line number, moving
   * all higher lines down by one and adjusting QueryLines that were
   * pointing to the QueryLine being deleted or to QueryLines above it.
   *
   * @param lineNum  the line number to delete QueryLine from
   * @see #getQueryLine
   * @see #addQueryLine
   * @see #insertQueryLine
   */
  public void deleteQueryLine(int lineNum)
    throws InvalidQueryLineException {
    //Renumber any query lines that contain a pointer to a line above
    //the one being deleted
    for (int j = lineNum + 1; j <= size(); j++) {
      // size() is read again on every pass, because the recursive delete below can shrink the list
      // while the loop runs.
      QueryLine ql = getQueryLine(j);
      ql.setLineNumber(j - 1);
      String finalText = "";        //the new query line field
      String currentWord = null;    //the current pointer field
      String previousWord = null;   //just in case we need it

      String queryLineText = expandParentheses(ql.getQueryText());
      StringTokenizer st = new StringTokenizer(queryLineText);

      while (st.hasMoreTokens()) {
        previousWord = currentWord;
        currentWord = st.nextToken();

        //if we find it to be a real pointer
        if (currentWord.startsWith("#")) {
          int oldLineNum;

          try {
            oldLineNum = Integer.parseInt(currentWord.substring(1));
          }
          catch (NumberFormatException ex) {
            finalText += " " + currentWord;
            continue;
          }

          //if we've found a pointer to a query line above the one
          //being deleted, move it down by one
          if (oldLineNum > lineNum) {
            oldLineNum--;
            finalText += " #" + oldLineNum;
          }
          //handle special cases if the QueryLine we are dealing
          //with is pointing at the Query Line being deleted or
          //at any of the characters right around it
          else if (oldLineNum == lineNum) {
            //if the pointer being found is not the first word in
            //the text
            if (previousWord != null) {
              //drop the pointer, and the reserved word before it
              //if there is one
              if (isReservedWord(previousWord)) {
                // Cuts the text back to just before the last occurrence of the operator, removing
                // "OR #2" from "#1 OR #2". lastIndexOf finds the text anywhere, so it can also
                // match inside an earlier token.
                finalText = finalText.substring(0,
                                                finalText.lastIndexOf(previousWord));
              }
            }
            else { //it is the first word being found
                   //see if the next word is a reserved word. if it is
                   //ignore it, otherwise include it

              if (st.hasMoreTokens()) {
                // When the reference is the first token, the token after it is consumed here. An
                // operator is dropped, so "#2 AND #4" becomes "#3" after the later shift.
                previousWord = currentWord;
                currentWord = st.nextToken();
                if (isReservedWord(currentWord)) {
                  continue;
                }
                finalText += " " + currentWord;
              }

            }
          }
          else {
            finalText += " " + currentWord;
          }
        }
        else {
          finalText += " " + currentWord;
        }
      }

      finalText = finalText.trim();
      //If we've determined we have to delete this query line; the line after it has moved to j
      if (finalText == null || finalText.trim().equals(""))
        deleteQueryLine(j--);
      else {
        /* set new query line text only if it was changed */
        if (!finalText.equals(ql.getQueryText())) {
          ql.setQueryText(finalText);
          ql.setUpdateNeeded(true);
        }
      }
    }
    // The target is removed only after the later lines have been rewritten, so that
    // getQueryLine(j) still sees the old numbering during the loop.
    queryLines.remove(lineNum - 1);

    //Take care of the two spots where we keep a persistent
    //line number

    //Fix submitLine
    if (submitLine >= lineNum)
      submitLine--;
    //Fix the submit line number kept in the QueryDescriptor
    if (myDescriptor.getSubmitLineNumber() >= lineNum)
      myDescriptor.setSubmitLineNumber(myDescriptor.getSubmitLineNumber()
                                       -1);

    setChanged();
  } //deleteQueryLine

  /**
   * Find out if the String is a reserved word.
   *
   * @param word  the String reference to the word that will be examined
   */
  private boolean isReservedWord(String word) {
    word = word.trim();

    // The comparison ignores case, so "and", "AND" and "And" all count, matching the names in
    // getBooleanOperators.
    if (word.equalsIgnoreCase("and") || word.equalsIgnoreCase("or") ||
      word.equalsIgnoreCase("not") || word.equalsIgnoreCase("near")) {
      return true;
    }
    return false;
  } //isReservedWord

  /**
   * Expand all parentheses in a query so that they can be
   * tokenized.
   *
   * @param initialText  the initial text
   *
   * @return query text with parentheses surrounded by two spaces
   */
  private String expandParentheses(String initialText)
    throws InvalidQueryLineException {
    // finalText receives the inserted spaces, while initialText is kept in step with it so that
    // indexOf positions match the buffer. For example "(#1)" becomes "( #1 )".
    StringBuffer finalText = new StringBuffer(initialText);
    int parenPosition;
    boolean updateText = false;
    char[] paren = {
      '(', ')'};

    for (int i = 0; i < paren.length; i++) {
      parenPosition = initialText.indexOf(paren[i], 0);
      while (parenPosition >= 0) {
        // A parenthesis at position 0 needs no space before it.
        if (parenPosition > 0) { //if paren pos is zero, there is no char before
          if ( (finalText.charAt(parenPosition - 1)) != ' ') {
            finalText.insert(parenPosition, ' ');
            // After a space is inserted, the parenthesis has moved one place right, so the
            // position follows it.
            parenPosition++;
            updateText = true;
          }
        }
        // Now points just past the parenthesis, where a following space may be needed. A
        // parenthesis at the end of the text gets none.
        parenPosition++;
        if (parenPosition < finalText.length()) {
          if ( (finalText.charAt(parenPosition)) != ' ') {
            finalText.insert(parenPosition, ' ');
            updateText = true;
          }
        }
        // Once any insertion has happened, initialText is resynchronised from the buffer each
        // pass, so the next indexOf searches the shifted text.
        if (updateText) {
          initialText = finalText.toString();
        }
        parenPosition = initialText.indexOf(paren[i], parenPosition);

      }
    }

    return finalText.toString();
  } //expandParentheses

  /**
   * Specify that the object has changed so that observers can be
   * notified.
   */
  protected void setChanged() {
    // Overridden only to widen the caller's reach within this package and subclasses; it simply
    // delegates.
    super.setChanged();
  } //setChanged

  /**
   * Return a textual description of the Query that can be used
   * for testing.
   *
   * @return string
   */
  public String toString() {
    StringBuffer queryText = new StringBuffer();

    queryText.append(getClass() + "\n");
    queryText.append(getName() + "\n");
    queryText.append(getDatabase() + "\n");
    queryText.append(getHelpURL() + "\n");
    queryText.append(getStartDisplayNum() + "\n");
    queryText.append(getEndDisplayNum() + "\n");
    queryText.append(getCurrentFormat() + "\n");
    // May append "null" when the current format is unknown.
    queryText.append(getExtensionForFormat() + "\n");
    queryText.append(getSubmitLineNumber() + "\n");
    // Appends the line's own toString, or "null" when no submit line is set.
    queryText.append(getSubmitLine() + "\n");

    //Get each of the Query's Query Lines and paste all their
    //attributes into the text to return.
    QueryLine[] lines = getAllQueryLines();
    for (int i = 0; i < lines.length; i++) {
      QueryLine ql = lines[i];
      Iterator itt = ql.getAllValues().iterator();

      while (itt.hasNext()) {
        queryText.append(itt.next() + " ");
      }
      queryText.append("\n");
    }

    //Do the same for the Query Descriptor
    QueryDescriptor qd = getQueryDescriptor();
    queryText.append(qd.getFilePath() + "\n");
    queryText.append(qd.getCreated() + "\n");
    queryText.append(qd.getLastSubmitted() + "\n");
    queryText.append(qd.getLastModified() + "\n");
    queryText.append(qd.getSubmitLineNumber() + "\n");
    queryText.append(qd.autoSubmitOn() + "\n");
    queryText.append(qd.getReferencePoint() + "\n");
    queryText.append(qd.getSubmitIncrement() + "\n");
    queryText.append(qd.getNextSubmitDate() + "\n");

    return queryText.toString();

  } //toString

  /**
   * Return the QuerySubmitter currently set in this Query.
   *
   * @return QuerySubmitter
   */
  public QuerySubmitter getQuerySubmitter() {
    return myQuerySubmitter;
  } //getQuerySubmitter

  /**
   * Set the QuerySubmitter for this Query.
   *
   * @param newSubmitter the new QuerySubmitter to use
   */
  protected void setQuerySubmitter(QuerySubmitter newSubmitter) {
    myQuerySubmitter = newSubmitter;
    // Links the submitter back to this Query. A null submitter throws NullPointerException after
    // it has already been stored.
    myQuerySubmitter.setQuery(this);
  } //setQuerySubmitter

  /**
   * A Query Descriptor is an object for a Query which maintains
   * information such as a Query's file path, the date it was created,
   * and when it was last used.
   *
   * Users typically query these object in the context of objects
   * such as Queries and QueryEditors.  This class provides minimal honesty
   * checks.
   *
   * @see Query
   */
  public class QueryDescriptor
    implements Serializable {
    private String filePath = "";      //Where this Query is stored
    private Date created = new Date(); //When originally created
    private Date lastSubmitted = null; //When last submitted

    private Date lastModified = null;  //Last time someone changed it
    private boolean autoSubmit = false;//Whether this is an autosubmit

    /**
     * Defaults to 1, unlike Query.submitLine, which defaults to 0.
     */
    private int submitLineNumber = 1;  //Number of auto submit line
    private Date submitReferencePoint = null; //Reference Date for
                                              // next submit
    private int submitIncrement = Calendar.WEEK_OF_YEAR; //Date Increment -- a Calendar
                                       //field number
    private int incrementNumber = 1;   //How many increments to
                                       //advance to obtain next submit
                                       //date
    private Date nextSubmitDate = null;   //Date of next submit
    private boolean sendEmail = false;    //whether results should be
                                          //sent by email
    private boolean saveToFile = false;   //whether results should be
                                          //saved to a file
    private String emailAddress = null;   //address to send results to
    private String saveDirectory = null;  //directory to save results to

    /**
     * Create a QueryDescriptor and get its creation and last
     * submitted date set properly.
     */
    private QueryDescriptor() {
      // All of these dates share the same Date object as created. Changing one of them in place
      // changes all of them.
      lastSubmitted = created;
      lastModified = created;
      submitReferencePoint = created; //for autosubmissions
      nextSubmitDate = created;
    } //constructor

    /**
     * Return the file path taken by the Query as an XML file.
     *
     * @return path to the Querys file
     * @see #setFilePath
     */
    public String getFilePath() {
      return filePath;
    } //getFilePath

    /**
     * Set the file path to the Query as the specified path.
     *
     * @param path file path to user's Query
     * @see #getFilePath
     */
    public void setFilePath(String path) {
      filePath = path;
    } //setFilePath

    /**
     * Return the date the Query was created as a Date Object.
     *
     * @return date Object of creation date
     * @see #setCreated
     */
    public Date getCreated() {
      return created;
    } //getCreated

    /**
     * Set the date the Query was created.
     *
     * @param dateCreated Date Object of Query's creation date
     * @see #getCreated
     */
    protected void setCreated(Date dateCreated) {
      created = dateCreated;
    } //setCreated

    /**
     * Return a Date Object for the last time the Query was submitted.
     *
     * @return Date
     * @see #setLastSubmitted
     * @see #updateLastSubmitted
     */
    public Date getLastSubmitted() {
      return lastSubmitted;
    } //getLastSubmitted

    /**
     * Manually set the last submitted date of a Query (useful when
     * creating a query from data loaded from  previous sessions)
     *
     * @param dateLastSubmitted Date Object of the last date a query was
     *        submitted
     * @see #getLastSubmitted
     * @see #updateLastSubmitted
     */
    public void setLastSubmitted(Date dateLastSubmitted) {
      lastSubmitted = dateLastSubmitted;
    } //setLastSubmitted

    /**
     * Update the last submitted date of a Query to be the current
     * date (most common usage, by far)
     *
     * @see #getLastSubmitted
     * @see #setLastSubmitted
     */
    public void updateLastSubmitted() {
      lastSubmitted = new Date();
    } //updateLastSubmitted

    /**
     * Return a Date Object for the last time the Query was modified.
     *
     * @return Date
     * @see #setLastModified
     * @see #updateLastModified
     */
    public Date getLastModified() {
      return lastModified;
    } //getLastModified

    /**
     * Manually set the last Modified date of a Query (useful when
     * creating a query from data loaded from  previous sessions)
     *
     * @param dateLastModified Date Object of the last date a query was
     *        modified
     * @see #getLastModified
     * @see #updateLastModified
     */
    public void setLastModified(Date dateLastModified) {
      lastModified = dateLastModified;
    } //setLastModified

    /**
     * Update the last modified date of a Query to be the current
     * date (most common usage, by far)
     *
     * @see #getLastModified
     * @see #setLastModified
     */
    public void updateLastModified() {
      lastModified = new Date();
    } //updateLastModified

    /**
     * Return whether automatic submission is on for this Query.
     */
    public boolean autoSubmitOn() {
      return autoSubmit;
    } //autoSubmitOn

    /**
     * Set whether automatic submission is on for this Query.
     *
     * @param submit whether to set the Query to auto submit or not
     * @see #autoSubmitOn
     */
    public void setAutoSubmit(boolean submit) {
      autoSubmit = submit;
    } //setAutoSubmit

    /**
     * Return the Query line that will be used for auto submission.
     *
     * @return autosubmitted Query Line number
     * @see #setSubmitLineNumber
     */
    public int getSubmitLineNumber() {
      return submitLineNumber;
    } //getSubmitLineNumber

    /**
     * Set the Query line to be automatically submitted.
     *
     * @param lineNum Query line number to be autosubmitted
     * @see #getSubmitLineNumber
     */
    public void setSubmitLineNumber(int lineNum) {
      submitLineNumber = lineNum;
    } //setSubmitLineNumber

    /**
     * Get the Reference Point date for automatic submissions.
     *
     * @return Date Reference Point
     * @see #setReferencePoint
     */
    public Date getReferencePoint() {
      return submitReferencePoint;
    } //getReferencePoint

    /**
     * Set the Reference Point date for automatic submissions
     *
     * @param date Date Reference Point
     * @see #getReferencePoint
     */
    public void setReferencePoint(Date date) {
      submitReferencePoint = date;
    } //setReferencePoint

    /**
     * Get the time increment for auto submissions.
     */
    public String getSubmitIncrementText() {
      // Returns null when the stored number has no entry in timeIncrements.
      return getTimeUnit(submitIncrement);
    } //getSubmitIncrementText

    /**
     * Get the time increment for auto submissions.
     *
     * @return int time increment for auto submissions
     */
    public int getSubmitIncrement() {
      return submitIncrement;
    } //getSubmitIncrement

    /**
     * Set the time increment for auto submissions.
     *
     * @param increment the submit increment
     */
    public void setSubmitIncrement(int increment) {
      submitIncrement = increment;
    } //setSubmitIncrement

    /**
     * Set the time increment for auto submissions, passing the unit as
     * a String.
     *
     * @param unit - the submit increment
     */
    public void setSubmitIncrement(String unit) {
      int unitNumber = getTimeUnit(unit);
      // Sunday to Saturday give their day of the week: the query then steps by weeks from that day.
      if (unitNumber != -1 && Arrays.asList(getTimeIncrements()).indexOf(unit) > 2) {
        GregorianCalendar gc = new GregorianCalendar();
        gc.setTime(submitReferencePoint);
        gc.set(Calendar.DAY_OF_WEEK, unitNumber);
        submitReferencePoint = gc.getTime();
        unitNumber = Calendar.WEEK_OF_YEAR;
      }
      // An unknown name leaves the increment unchanged instead of storing -1.
      if (unitNumber != -1) {
        submitIncrement = unitNumber;
      }
    } //setSubmitIncrement

    /**
     * Obtain the number of the time increment for automatic submissions.
     * (i.e. every 4 days)
     *
     * @return the number of increments for automatic submissions.
     */
    public int getIncrementNumber() {
      return incrementNumber;
    } //getIncrementNumber

    /**
     * Set the number of time increments for automatic submissions.
     * (i.e. every 4 days)
     *
     * @param number the number of increments for automatic submissions.
     */
    public void setIncrementNumber(int number) {
      incrementNumber = number;
    } //setIncrementNumber

    /**
     * Return the date the Query will be submitted next.
     *
     * @return Date
     * @see #setNextSubmitDate
     */
    public Date getNextSubmitDate() {
      return nextSubmitDate;
    } //getNextSubmitDate

    /**
     * Set the date for the next automatic submission
     *
     * @see #getNextSubmitDate
     */
    public void setNextSubmitDate() {
      //use referencePoint and increment to increment next submit date
      GregorianCalendar gc = new GregorianCalendar();
      // The reference point must not be null, or the calendar rejects it.
      gc.setTime(submitReferencePoint);
      Date now = new Date();

      //increment reference date one increment past now
      while (gc.getTime().before(now))
        gc.add(submitIncrement, 1);

      //increment reference date the specified number of increments
      for (int i = 1; i < incrementNumber; i++) {
        gc.add(submitIncrement, 1);
      }

      nextSubmitDate = gc.getTime();
    } //setNextSubmitDate

    /**
     * Manually set the next submission date, to allow the user to
     * modify the next submission date without needing to change
     * the reference point date.
     *
     * @param date  the new date of the next submission
     */
    public void setNextSubmitDate(Date date) {
      nextSubmitDate = date;
    }

    /**
     * Increment the next submit date -- used after a query has
     * been submitted to make sure it is not submitted again
     * when the program is restarted.
     */
    public void incrementNextSubmitDate() {
      // Moving the reference one step past the date just used makes the next date at least one
      // step later.
      GregorianCalendar gc = new GregorianCalendar();
      gc.setTime(nextSubmitDate);
      gc.add(submitIncrement, 1);
      submitReferencePoint = gc.getTime();
      setNextSubmitDate();
    }

    /**
     * Get boolean representing whether to send results of query by email.<br>
     * This information is only meaningful for automatic submits.
     *
     * @return boolean whether to send results by email or not
     */
    public boolean getSendEmail() {
      return sendEmail;
    }

    /**
     * Set whether to send query results to the user's email address or not.<br>
     * This information is only meaningful for automatic submits.
     *
     * @param sendEmail whether to send query results by email or not
     */
    public void setSendEmail(boolean sendEmail) {
      this.sendEmail = sendEmail;
    }

    /**
     * Get boolean representing whether to save results of query
     * to a local file.<br>
     * This information is only meaningful for automatic submits.
     *
     * @return boolean whether to send results to a local file or not
     */
    public boolean getSaveToFile() {
      return saveToFile;
    }

    /**
     * Set whether to send query results to a file or not.<br>
     * This information is only meaningful for automatic submits.
     *
     * @param saveToFile whether to send results to a file or not
     */
    public void setSaveToFile(boolean saveToFile) {
      this.saveToFile = saveToFile;
    }

    /**
     * Get the email address that the results of the query should be
     * sent to -- only applies to automatic submits.<br>
     *
     * This information is only meaningful for automatic queries.<br>
     * This information is only meaningful if sendEmail is true.
     *
     * @return email address that the query results should be sent to.
     */
    public String getEmailAddress() {
      return emailAddress;
    }

    /**
     * Set the email address that the results of the query should be
     * sent to -- only applies to automatic submits.<br>
     *
     * This information is only meaningful for automatic queries.<br>
     * This information is only meaningful if sendEmail is true.
     *
     * @param emailAddress the email address to send results to
     */
    public void setEmailAddress(String emailAddress) {
      this.emailAddress = emailAddress;
    }

    /**
     * Return the directory where the user has asked that the results of
     * an automatic query be saved.
     *
     * @return the directory automatic query results should be saved to
     */
    public String getSaveDirectory() {
      return saveDirectory;
    }

    /**
     * Set the directory where the user wants to save results of automatic
     * queries.
     *
     * @param saveDirectory
     */
    public void setSaveDirectory(String saveDirectory) {
      this.saveDirectory = saveDirectory;
    }

    /**
     * Return the names of the available time increments.
     *
     * @return the time increment names
     */
    public String[] getTimeIncrements() {
      String[] units = new String[timeIncrements.length];
      for (int i = 0; i < timeIncrements.length; i++) {
        units[i] = timeIncrements[i][0];
      }

      return units;
    } //getTimeIncrements

    //Time increment names paired with the numbers stored as submitIncrement
    private String[][] timeIncrements = {
      {
      "Day", "5"}
      , {
      "Week", "3"}
      , {
      "Month", "2"}
      , {
      "Sunday", "1"}
      , {
      "Monday", "2"}
      , {
      "Tuesday", "3"}
      , {
      "Wednesday", "4"}
      , {
      "Thursday", "5"}
      , {
      "Friday", "6"}
      , {
      "Saturday", "7"}
      , };

    /**
     * Maps a Calendar field number back to its name by a text match, returning the first entry
     * found, or null if there is none.
     */
    public String getTimeUnit(int unit) {
      String increment = "" + unit;

      for (int i = 0; i < timeIncrements.length; i++) {
        if (increment.equals(timeIncrements[i][1])) {
          return timeIncrements[i][0];
        }
      }
      return null;
    } //getTimeUnit

    /**
     * Maps a name to its field number. The match is case-sensitive, and null or an unknown name
     * gives -1.
     */
    public int getTimeUnit(String unit) {
      if (unit == null) {
        return -1;
      }

      for (int i = 0; i < timeIncrements.length; i++) {
        if (unit.equals(timeIncrements[i][0])) {
          return Integer.parseInt(timeIncrements[i][1]);
        }
      }

      return -1;
    } //getTimeUnit
  } //QueryDescriptor
} //Query
