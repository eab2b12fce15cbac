package org.calsalix.gui;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import javax.swing.SwingUtilities;

import org.calsalix.bqutils.BQProtocol;
import org.calsalix.bqutils.FileUtils;
import org.calsalix.bqutils.UrlUtils;
import org.calsalix.query.Query;
import org.calsalix.query.QueryLine;
import org.calsalix.query.QueryXmlConverter;

/**
 *  The ServerQueryManager manages the execution of queries by sending them
 *  to a query server servlet.
 *
 */
public class ServerQueryManager implements QueryManager {
   private BQGUI myGUI;

   /**
    * Empty until the constructor copies the address from the ProgramManager; every request builds
    * on this base address.
    */
   private String SUBMITQUERYSERVLET_ADDRESS = "";
      
   public ServerQueryManager (BQGUI myGUI, ProgramManager myProgramManager) {
      this.myGUI = myGUI;
      this.SUBMITQUERYSERVLET_ADDRESS = myProgramManager.getSubmitQueryServletAddress();
   }
   
   //public instance methods
   
   /** 
    *  getQueryData() asks the query server to return query line data that
    *  includes the number of results for a query and the last execution date.
    *  <p>
    *  @param theQuery Query execute the query on.
    */
   public void getQueryData(Query theQuery) {
      String servletURL = SUBMITQUERYSERVLET_ADDRESS;
      servletURL = UrlUtils.addParameter(servletURL, BQProtocol.QUERY_METHOD, BQProtocol.GET_QUERY_DATA);
      BufferedReader data = null;
      try {
         URL theServlet = new URL(servletURL);
         // submitQuery returns null on any connection or write failure, so data stays null and
         // parseQueryData returns null.
         InputStream is = submitQuery(theQuery, theServlet);
         //submitQuery returns null when the request failed
         data = is == null ? null : new BufferedReader(new InputStreamReader(is));
      } catch (MalformedURLException ex) {
         //error
      }
      // A null list means no response or a "queryerror" from the server; the Query is then left
      // unchanged.
      List nums = parseQueryData(data);
      FileUtils.closeQuietly(data);
      if (nums!=null) {
         updateQuery(theQuery, nums);
      }
   }
   
   /** 
    *  getQueryResults() asks the query server to return the results of the query
    *  @param theQuery Query execute the query on.
    */   
   public void getQueryResults(Query theQuery, View receivingView) {
      String servletURL = SUBMITQUERYSERVLET_ADDRESS;
      servletURL = UrlUtils.addParameter(servletURL, BQProtocol.QUERY_METHOD, BQProtocol.GET_QUERY_RESULTS);
      InputStream results = null;
      try {
         URL theServlet = new URL(servletURL);
         results = submitQuery(theQuery, theServlet);
      } catch (MalformedURLException ex) {
         //error
      }
      if (results == null) {
         myGUI.displayError("Error reading Query results");
         return;
      }
      BufferedReader resultReader = new BufferedReader(new InputStreamReader(results));
      // parseQueryData consumes the reader up to and including "beginquerylineresults", so the
      // reads below start at the result body.
      List nums = parseQueryData(resultReader);
      // On null, whatever the reader still holds after the marker lines is shown as the error
      // text.
      if (nums==null) {
         String errorMessage = "";
         try {
            String aLine = resultReader.readLine();
            while (aLine!=null) {
               errorMessage = errorMessage + aLine + '\n';
               aLine = resultReader.readLine();
            }
            resultReader.close();
         } catch (Exception ex) {
             // Only the fallback message is used when nothing was read before the failure; partial
             // text is kept.
             if (errorMessage.equals("")) {
                 errorMessage = errorMessage + "Error reading Query results";
             }
         }
         myGUI.displayError(errorMessage);
         return;
      }
      // An empty list means no query line data arrived, so no update is scheduled, but results are
      // still shown.
      if (!nums.isEmpty()) {
         updateQuery(theQuery, nums);
      }
      String defaultName = theQuery.getName() + " line " + theQuery.getSubmitLineNumber();
      receivingView.setFileName(defaultName);
      StringBuffer resultText = new StringBuffer();
      // Copies the rest of the response in 4096-char chunks; read returns -1 only at end of
      // stream.
      char[] nextText = new char[4096];      
      try {
         int read = resultReader.read(nextText, 0, nextText.length);
         while (read > -1) {
            resultText.append(nextText, 0, read);
            read = resultReader.read(nextText, 0, nextText.length);
         }
         resultReader.close();
      } catch (IOException ex) {
          ex.printStackTrace();
          // a part of the results is not shown as if it were all of them
          myGUI.displayError(ex, "Error reading Query results");
          return;
      }
      // An empty body after the markers is reported as an error instead of opening an empty view.
      if (resultText.length() > 0) {
         myGUI.displayView(resultText, receivingView, null, null);
      } else {
         myGUI.displayError("No results to display");
      }
   }
   
   //private instance methods
   
   /*
    *  private method 
    *  updateQuery updates the last execution date an the number of results for a Query.
    *  The update runs on the Swing event thread because Query Lines have to be notified.
    *  <p>
    *  @param theQuery Query to update.
    *  @param nums List of parsed data for each Query Line
    */
   private void updateQuery(final Query theQuery, final List nums) {
      // Deferred to the event thread, so callers return before the Query Lines are updated.
      SwingUtilities.invokeLater(new Runnable() {
         public void run() {
            Iterator numsIt = nums.iterator();
            Date now = new Date();
            QueryLine ql = null;
            while (numsIt.hasNext()) {
               String aLine = (String)numsIt.next();
               StringTokenizer st = new StringTokenizer(aLine, BQProtocol.DELIMITER);
               // Lines with fewer than two tab-separated fields are skipped; extra fields after
               // the second are ignored.
               if (st.countTokens() > 1) {
                  try {
                     int queryLineNum = Integer.parseInt(st.nextToken());
                     int numReturned = Integer.parseInt(st.nextToken());
                     ql = theQuery.getQueryLine(queryLineNum);
                     // A bad number or unknown line number throws here and only that line is
                     // dropped.
                     ql.updateSubmission(numReturned, now);
                  } catch (Exception e){
                     //go to the next line                     
                  }
               }
            }
            // Observers get only the last QueryLine that was looked up, or null if none was.
            theQuery.notifyObservers(ql);
         }
      });
   }
   
   /*
    *  private method 
    *  parseQueryData reads the server response and collects the lines that follow
    *  "beginquerylinedata" up to "beginquerylineresults". Each collected line looks like
    *         query line number	numberReturned	...
    *  separated by tabs.
    *
    *  @param data the reader holding the server response
    *  @return the collected lines, or null if data is null or the server reported "queryerror"
    */
   private List parseQueryData(BufferedReader data) {
      if (data==null) {
         return null;
      }
      boolean isQueryData = false;
      ArrayList nums = new ArrayList();
      try {
          String aLine = data.readLine();
          while (aLine!=null) {
              // Checked before the marker tests, so the "beginquerylinedata" line itself is not
              // collected, but "beginquerylineresults" and "queryerror" are once collection has
              // started.
              if (isQueryData) {
                 nums.add(aLine);
              }
              if (aLine.equals(BQProtocol.BEGIN_QUERYLINE_DATA)) {
                 isQueryData = true;
              } else if (aLine.equals(BQProtocol.QUERY_ERROR)) {
                 // A "queryerror" line anywhere, even before the data section, discards everything
                 // collected.
                 return null;
              } else if (aLine.equals(BQProtocol.BEGIN_QUERYLINE_RESULTS)) {
                 return nums;
              }
              aLine = data.readLine();
          }   
      } catch (Exception e) {
      }
      // A read failure or end of stream without the results marker still returns the lines
      // collected so far.
      return nums;
   }
   
   /*
    *  private method 
    *  submitQuery will submit the Query via an HTTP Post to the submit servlet
    *  It returns an input stream that is the response from the servlet.
    */
   private InputStream submitQuery(Query theQuery, URL theServlet) {
      InputStream results = null;
      try {
          HttpURLConnection connect = (HttpURLConnection)theServlet.openConnection();
          connect.setRequestMethod("POST");
          connect.setDoInput(true);
          // setDoOutput must be set before getOutputStream, or the POST body cannot be written.
          connect.setDoOutput(true);
          OutputStream out = connect.getOutputStream();
          // The Query is sent as XML in the request body; getInputStream below completes the
          // request.
          QueryXmlConverter.writeQuery(theQuery, out);
          results = connect.getInputStream();
      } catch (Exception ex) {
          ex.printStackTrace();
      } finally {
          // Returning from finally yields null when anything above failed, after the stack trace
          // is printed.
          return results;
      }
   }
}
