package org.calsalix.query;

import java.io.BufferedReader;
import java.util.Date;
import java.util.HashMap;

/**
 *  This is the interface to be implemented by all the other query submitters
 */
public abstract class QuerySubmitter {
  // Interface for CalsaLix Query Submitters
  protected Query          myQuery;
  protected Date           startDate = null;
  protected Date           endDate = null;


  // Input: Query
  // Output: <None>
  // Side Effects: saves Query to QuerySubmitter
  protected void setQuery(Query myQuery) {
    this.myQuery = myQuery;
  }

  // Input: HashMap of query parameters
  // Output: <none>
  // Side Effects: sets query's initial parameters
  protected void setInitParams(HashMap parameters) {
      // default: does nothing
  }

  // Input: QueryLine
  // Output: String(substituted query line)
  // Side Effects: none
  // Gets a query line and substitutes for references (if any)
  public static String parseQueryLine(QueryLine queryLine)
                throws InvalidQueryLineException {
    String initialText = queryLine.getQueryText();
    String finalText = "";
    for (int i = 0; i < initialText.length(); i++) {
      char c = initialText.charAt(i);
      // A reference is '#' followed by digits, e.g. "#2 and tp53" on line 3 becomes "(text of line
      // 2) and tp53". A '#' with no digits, also as the last character, ends in an empty number
      // that is rejected below.
      if (c == '#') {
        String number = "";
        i++;
        c = i < initialText.length() ? initialText.charAt(i) : ' ';
        while (Character.isDigit(c)) {
          number += c;
          i++;
          if (initialText.length() <= i) break;
          c = initialText.charAt(i);
        }
        // The for loop advances to the character that ended the number, which is copied next.
        i--;
          try {
              int lineNum = Integer.parseInt(number);
              // Only earlier lines may be referenced, which also keeps the recursion below from
              // looping.
              if (lineNum >= queryLine.getLineNumber())
                  throw new InvalidQueryLineException("Invalid Line Number in this Query Line");
              // Check to make sure that the line clicked on is not blank
              if(queryLine.getQuery().getQueryLine(lineNum).getQueryText().trim().length() < 1)
			      throw new InvalidQueryLineException("Cannot reference a blank line");

              // Referenced lines are expanded recursively, so their own references are substituted
              // too.
              String insertText = parseQueryLine(queryLine.getQuery().getQueryLine(lineNum));
              // don't parenthesize a blank string
              insertText = insertText.trim();
              if(!insertText.equals(""))
                insertText = "(" + insertText + ")";
              finalText = finalText + insertText;
          }catch (NumberFormatException ex) {
              throw new InvalidQueryLineException("Invalid Line Number in this Query Line", ex);
          }
      }else{
        finalText = finalText + c;
      }
    }
    return finalText;
  }

  // Input: String(text), boolean(upper(true)/lower(false))
  // Output: string with correct case
  // Swaps all the operators in a query line to the correct case
  public static String convertOperatorCase(String initialText, boolean toUpperCase) {
    // Spaces on both sides keep words such as "android" or "north" from being matched.
    String[] operators = {" and ", " or ", " not ", " near "};
    StringBuffer text = new StringBuffer(initialText);
    // Operators are found in any case.
    String lowerText = initialText.toLowerCase();

    for (int i = 0; i < operators.length; i++) {
      String newOperator;
      if(!toUpperCase)
        newOperator = operators[i].toLowerCase();
      else
        newOperator = operators[i].toUpperCase();
      int from = 0;
      int nextOp = lowerText.indexOf(operators[i], from);
      // Matches are found in the original text and replaced in the copy by an equal-length string,
      // so indexes stay aligned; overlapping matches such as " and and " change only the first.
      while (nextOp >= 0) {
        text.replace(nextOp, nextOp + operators[i].length(), newOperator);
        from = nextOp + operators[i].length();
        nextOp = lowerText.indexOf(operators[i], from);
      }
    }

    return text.toString();
  }

  // Input: <None> (reads Query from Query.queryLines)
  // Output: BufferedReader
  // Submits the Query and returns the results
  public abstract BufferedReader getQueryResults()
                         throws InvalidQueryLineException, InvalidQueryException;

  public abstract BufferedReader getQueryData()
                         throws InvalidQueryLineException, InvalidQueryException;

  public boolean setStartDate(Date start){
      this.startDate = start;
      return true;
  }

  public void resetStartDate(){
      this.startDate = null;
  }

  public boolean setEndDate(Date end){
      this.endDate = end;
      return true;
  }

  public void resetEndDate(){
      this.endDate = null;
  }


}
