/*
 * Holds one line of a query: its text in a Swing PlainDocument, its position, and the hit count
 * and time of its last submission. The setters for number, text, count and time call setChanged on
 * the owning Query. setQueryText also raises updateNeeded, and updateSubmission clears it after
 * recording a new count and time. getAllValues and toString render the same four fields, one as a
 * list of strings and the other as tab-separated text.
 */
package org.calsalix.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.text.Document;
import javax.swing.text.PlainDocument;
import javax.swing.text.SimpleAttributeSet;

/**
 *  This is a representation of a QueryLine.
 */
public class QueryLine implements Serializable {

  /**
   * Owning query. Two constructors read size() from it, and the setters call setChanged on it.
   */
  private Query           myQuery         = null;

  private int             lineNumber   = -1;     // 1..n (duh)
  private PlainDocument   queryText    = new PlainDocument();   // The text of the actual query line
  /**
   * Stays -1 until setNumReturned or updateSubmission records a count, and is printed as "-1"
   * until then.
   */
  private int             numReturned  = -1;     // How many hits were returned last time this was submitted
  private Date            lastSubmitted= new Date();  // When this line was last submitted


  /**
   * Raised by setQueryText and cleared by updateSubmission, so while it is true the stored count
   * and time describe older text.
   */
  private boolean         updateNeeded = false;

  // Constructors
  protected QueryLine(Query myQuery) {
    this.myQuery = myQuery;
    lineNumber = myQuery.size() + 1;
  }

  protected QueryLine(Query myQuery, int lineNumber) {
    this.myQuery = myQuery;
    this.lineNumber = lineNumber;
  }

  protected QueryLine(Query myQuery, String text) {
    this.myQuery = myQuery;
    this.lineNumber = myQuery.size() + 1;
    try{
      // Inserts at offset 0 of the still-empty document; a failure is only printed and leaves the
      // text empty.
      queryText.insertString(0, text, new SimpleAttributeSet());
    }catch (Exception e) {e.printStackTrace();}
  }

  protected QueryLine(Query myQuery, int lineNumber, String text) {
    this.myQuery = myQuery;
    this.lineNumber = lineNumber;
    try{
      queryText.insertString(0, text, new SimpleAttributeSet());
    }catch (Exception e) {e.printStackTrace();}
  }

  public Query getQuery() {
    return myQuery;
  }

  public void setLineNumber(int lineNum) {
    this.lineNumber = lineNum;
    myQuery.setChanged();
  }

  public int getLineNumber() {
    return  lineNumber;
  }

  public void setQueryText(String text){
    try{
      // Clearing the whole document first makes this a replacement, not an append; even if this
      // fails, the flag and setChanged below still run.
      queryText.remove(0, queryText.getLength());
      queryText.insertString(0, text, new SimpleAttributeSet());
    }catch (Exception e) {e.printStackTrace();}
    setUpdateNeeded(true);
    myQuery.setChanged();
  }

  public String getQueryText(){
    String text = "";
    try{
      text = queryText.getText(0, queryText.getLength());
    }catch (Exception e) {
      e.printStackTrace();
    }finally{
      // Returning from finally yields the empty string set above whenever the read fails.
      return text;
    }
  }

  /**
   * Returns the live document, so edits made through it bypass setQueryText and trigger neither
   * updateNeeded nor setChanged.
   */
  public Document getQueryLineDocument(){
    return queryText;
  }

  public void setNumReturned(int numReturned) {
    this.numReturned = numReturned;
    myQuery.setChanged();
  }

  public int getNumReturned() {
    return numReturned;
  }

  public void setLastSubmitted(Date lastSubmitted) {
    this.lastSubmitted = lastSubmitted;
    myQuery.setChanged();
  }

  public Date getLastSubmitted() {
    return lastSubmitted;
  }


  /**
   * Records a submission in one step, and unlike the two separate setters it also clears
   * updateNeeded.
   */
  public void updateSubmission(int numReturned, Date lastSubmitted) {
    this.numReturned = numReturned;
    this.lastSubmitted = lastSubmitted;
    this.updateNeeded = false;
    myQuery.setChanged();
  }

  public boolean getUpdateNeeded() {
    return updateNeeded;
  }

  /**
   * Unlike the other setters, this does not call setChanged on the query.
   */
  public void setUpdateNeeded(boolean update) {
    updateNeeded = update;
  }

  /**
   * Returns four strings in this order: line number, text, count, and the date as Date.toString
   * gives it.
   */
  public List getAllValues() {
    String text = "";
    try{
      text = queryText.getText(0, queryText.getLength());
    }catch (Exception e) {
      e.printStackTrace();
    }
    ArrayList allValues = new ArrayList();
    allValues.add(Integer.toString(lineNumber));
    allValues.add(text);
    allValues.add(Integer.toString(numReturned));
    allValues.add(lastSubmitted.toString());

    return allValues;
  }


  public String toString() {
    String text = "";
    try{
      text = queryText.getText(0, queryText.getLength());
    }catch (Exception e) {
      e.printStackTrace();
    }
    // Joins the same fields as getAllValues with tabs, e.g. "2\tp53\t-1\t" followed by the date.
    String allValues = Integer.toString(lineNumber);
    allValues += "\t" + text;
    allValues += "\t" + Integer.toString(numReturned);
    allValues += "\t" + lastSubmitted.toString();

    return allValues;
  }
}
