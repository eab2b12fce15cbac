/*
 * Sends a query's data and result requests through the query's own QuerySubmitter and feeds the
 * replies into the GUI. getQueryData reads tab-separated lines of query line number and match
 * count, and updateQuery applies them to the query's lines on the Swing event thread before
 * notifying observers. getQueryResults always refreshes that data first, then passes the results
 * reader to the frame for display in the given view.
 */
package org.calsalix.gui;

import java.io.BufferedReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import javax.swing.SwingUtilities;

import org.calsalix.bqutils.BQProtocol;
import org.calsalix.query.Query;
import org.calsalix.query.QueryException;
import org.calsalix.query.QueryLine;
import org.calsalix.query.QuerySubmitter;

/*
 * A query manager that fetches query data and results
 * through the query's own submitter.
 */
public class LocalQueryManager implements QueryManager {

	private static String endLine = "\n";
	private BQFrame myFrame;
	
	public LocalQueryManager(BQFrame myFrame) {
		this.myFrame = myFrame;
	}
	
	/*
	 * Get the query number of results in the database now.
	 * This will update the query data from the database.
	 */ 
	public void getQueryData(Query theQuery) {
		QuerySubmitter submitter = theQuery.getQuerySubmitter();
		BufferedReader data = null;
		try {
			// A QueryException is only printed; data stays null and the method returns without any
			// update.
			data = submitter.getQueryData();
		} catch (QueryException ex){
			ex.printStackTrace();	
		}
		if (data == null)
			return;
		// parseQueryData returns null if the server reported a query error, and then nothing is
		// updated.
		List nums = parseQueryData(data);
		if (nums != null) {
			updateQuery(theQuery, nums);
		}
	}
	
	/* 
	 * Get the query results for the query now.
	 * The query data is updated first.
	 * 
	 * The results are then passed to the receiving view.
	 */
	public void getQueryResults(Query theQuery, View receivingView) {
		// The data update is queued with invokeLater, so it may not have been applied yet when the
		// results are displayed.
		getQueryData(theQuery);
		QuerySubmitter submitter = theQuery.getQuerySubmitter();
		BufferedReader results = null;
		try{
			results = submitter.getQueryResults();
			// ready() being false means no characters are available yet, and this is treated as an
			// empty result.
			if (results == null || !results.ready()) {
				myFrame.displayMessage("<html>No results to display.</html>");
				return;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			myFrame.displayError(ex, "<html>Error contacting database." +
									 "<br>Database server may be down." +
					 				 "<br>Try again later or try a different Search</html>");
			return;
		}	
		String defaultName = theQuery.getName() + " line " + theQuery.getSubmitLineNumber();
		receivingView.setFileName(defaultName);
		myFrame.displayView(results, receivingView,null,null);
	}

	/*
	 * Filter the result of getQueryData.
	 * Append the numbers returned to the executing query.
	 * Notify anyone that cares that a change occurred.
	 */
	private void updateQuery(final Query theQuery, final List nums) {
		
		// Deferred to the event dispatch thread so that query line changes and observer
		// notification happen alongside Swing updates.
		SwingUtilities.invokeLater(new Runnable() {
				
				public void run() {	
					Iterator numsIt = nums.iterator();
					String aLine;
					StringTokenizer st;
					// One timestamp is shared by every line updated in this batch.
					Date now = new Date();
					QueryLine ql = null;
					while (numsIt.hasNext()) {
						aLine = (String)numsIt.next();
						st = new StringTokenizer(aLine, BQProtocol.DELIMITER);
						int queryLineNum;
						int numReturned;
						if (st.countTokens() > 1) {
							try {
								queryLineNum = Integer.parseInt(st.nextToken());
								numReturned = Integer.parseInt(st.nextToken());
								ql = theQuery.getQueryLine(queryLineNum);
								// A number format error or a failed line lookup is swallowed, and
								// only that line is skipped.
								ql.updateSubmission(numReturned, now);
							} catch (Exception e) {}
						}
					}
					// Observers receive the last line that was looked up, or null if no line
					// qualified.
					theQuery.notifyObservers(ql);
				}
		});
	}
	
	/*
	 * Get the query number of matches and check for errors.
	 * updateQuery will append the number of matches to
	 * the executing query.
	 */ 
	private List parseQueryData (BufferedReader data ) {
		if (data == null)
			return null;
		ArrayList nums = new ArrayList();
		String aLine;
		try {
			aLine = data.readLine();
			while (aLine != null) {
				// A "queryerror" line anywhere in the reply discards every line, including those
				// already collected.
				if (aLine.equals(BQProtocol.QUERY_ERROR)) {
					return null;
				}
				nums.add(aLine);
				aLine = data.readLine();
			}
		} catch (Exception e) {
			// do nothing. 
		}
		// If reading fails, the lines read so far are still returned.
		return nums;
	}
}
