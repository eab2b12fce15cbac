package org.calsalix.query;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;

public class NCBIQuerySubmitter extends QuerySubmitter
{
	protected static String ESEARCH_ADDRESS =
		"http://www.ncbi.nlm.nih.gov/entrez/eutils/esearch.fcgi?";
	protected static String RETRIEVE_ADDRESS =
		"http://www.ncbi.nlm.nih.gov/entrez/query.fcgi?"+
		"cmd=retrieve";
	protected static int MAX_NUM_DISPLAYED = 500;
	protected String idListURL = "";
	
	protected NCBIQuerySubmitter()
	{
	}

	protected void setInitParams(HashMap parameters)
	{
		this.idListURL = (String)parameters.get("idListUrl");
	}

	public BufferedReader getQueryResults()
		throws InvalidQueryLineException, InvalidQueryException
	{
		String submittableText = getSubmittableText();

		BufferedReader results = null;

		List PMIDs = submitESearch(submittableText,
			myQuery.getStartDisplayNum(), myQuery.getEndDisplayNum());

		if( (PMIDs != null) && (!PMIDs.isEmpty()) )
		{
			//Format the query results
			if(myQuery.getCurrentFormat().equals("ID List"))
			{
				results = writeLinks(PMIDs);
			}
			else
			{
				results = submitRetrieveUrl(PMIDs);
			}
		}
		
		return results;
	}

	public BufferedReader getQueryData()
		throws InvalidQueryLineException, InvalidQueryException
	{
		BufferedReader data = null;
		String resultString = "";

		if(myQuery.size() < 1)
		{
			return data;
		}

		//For each queryLine
		for(int i=1; i<=myQuery.size(); i++)
		{
			QueryLine ql = myQuery.getQueryLine(i);
			if(ql.getUpdateNeeded())
			{
				//Get queryText of the queryline
				String queryText = QuerySubmitter.parseQueryLine(ql);
				queryText = parseQueryText(queryText);

				//If nothing but commands, then skip line
				if(!queryText.equals(""))
				{
					//submit queryLine
					List refCount = submitESearch(queryText, true);

					if(refCount != null)
					{
						//append ID and RefCount to results
	 					resultString +=
							String.valueOf(ql.getLineNumber()) + "\t";
						if(refCount.isEmpty())
						{
							resultString += "0\n";
						}
						else
						{
							resultString += ((String)refCount.get(0))+"\n";
						}
					}
				}
			}
		}

		data = new BufferedReader(new StringReader(resultString));
		return data;
	}

	/**
	 * Append the start and end dates and the date type
	 * as a filter to the given search text.
	 */
	protected String filterByDate(String eSearchURL)
	{
		String startText = "1900/00/00";
		if(startDate != null)
		{
			//convert startDate to proper format
			java.util.Calendar cal = java.util.Calendar.getInstance();
			cal.setTime(startDate);
			startText = new StringBuffer().append(cal.get(cal.YEAR)).
				append("/").append(cal.get(cal.MONTH) + 1).
				append("/").append(cal.get(cal.DAY_OF_MONTH)).toString();
		}

		Date end = null;
		String endText = "";
		if(endDate != null)
		{
			end = endDate;
		}
		else
		{
			//use today's date
			end = new Date();
		}

		//convert endDate to proper format
		java.util.Calendar cal = java.util.Calendar.getInstance();
		cal.setTime(end);
		endText = new StringBuffer().append(cal.get(cal.YEAR)).
			append("/").append(cal.get(cal.MONTH) + 1).
			append("/").append(cal.get(cal.DAY_OF_MONTH)).toString();


		//determine datetype from database
		String datetype = "mdat";//default value
		String database = myQuery.getDatabase();
		if(database.equals("NCBI PubMed")||
			database.equals("NCBI Taxonomy"))
		{
			datetype = "edat";
		}
		else if(database.equals("NCBI Protein")||
			database.equals("NCBI Nucleotide")||
			database.equals("NCBI PopSet")||
			database.equals("NCBI OMIM")||
			database.equals("NCBI Genome")||
			database.equals("NCBI Structure"))
		{
			datetype = "mdat";
		}

		eSearchURL += "&mindate="+startText+
			"&maxdate="+endText+
			"&datetype="+datetype;

		return eSearchURL;
	}

	//expects query text in native DB language
	protected String parseQueryText(String queryText)
	{
		//uppercase AND, OR, NOT
		queryText = QuerySubmitter.convertOperatorCase(queryText, true);

		//encode
		String finalText = "";
		for(int i=0; i<queryText.length(); i++)
		{
			char c = queryText.charAt(i);
			if(c == ' ')
			{
				finalText += "%20";
			}
			else if("%+#".indexOf(c) >= 0)
			{
				//reserved in a URL's query part; '&' stays, as the date filter is added with it
				finalText += "%" + Integer.toHexString(c).toUpperCase();
			}
			else
			{
				finalText += c;
			}
		}

		return finalText;
	}

	protected List submitESearch(String queryText, boolean count)
			throws InvalidQueryException
	{
		if(count)
		{
			//return count only
			return submitESearch(queryText, -1, -1);
		}
		else
		{
			return submitESearch(queryText,
				myQuery.getStartDisplayNum(), myQuery.getEndDisplayNum());
		}
	}

	//expects query text in native DB language
	protected List submitESearch(String queryText,
			int startNum, int endNum)
			throws InvalidQueryException
	{
		StringBuffer URLString =
                new StringBuffer(ESEARCH_ADDRESS);
        List PMIDs = null;

		//add database
		String databaseCode = getDatabaseCode();
		URLString.append("db=" + databaseCode);

		//set return type as either count or uilist
		startNum--;//adjust for parsing difference
		int total = endNum - startNum;
		if(startNum < 0)
		{
			//return count only
			URLString.append("&rettype=count");
		}
		else
		{
			//return uilist
            URLString.append("&rettype=uilist&retstart=" + startNum + "&retmax=" + total);
		}

		//set return format and turn off usehistory
		URLString.append("&retmode=xml&usehistory=n");

        //Append CalsaLix info
        URLString = addCalsaLixInfo(URLString);
        
		//Append query text
		URLString.append("&term=" + queryText);

		try
		{
			//send query
			BufferedReader theReader = submitURL(URLString);

			//xml results
			if(startNum < 0)
			{
				//one item, only count
				Document countResults =
					JdomUtils.readDocFromStream(theReader);
				String count = getCount(countResults).trim();

				//return count
				PMIDs = new ArrayList();
				PMIDs.add(count);
			}
			else
			{
				//multiple items, return all
				//skip the first two lines
				theReader.readLine();
				theReader.readLine();
				Document idResults =
					JdomUtils.readDocFromStream(theReader);
				PMIDs = getIDs(idResults);
			}
			theReader.close();
		}
		catch (MalformedURLException me)
		{
			me.printStackTrace();
		}
		catch (IOException ioe)
		{
			ioe.printStackTrace();
			throw new InvalidQueryException("The search could not be sent: " + ioe.getMessage());
		}

		return PMIDs;
	}

    protected StringBuffer addCalsaLixInfo(StringBuffer URLString)
    {
        return URLString.append("&tool=calsalix&email=contact@tool.example");
    }
    
	protected BufferedReader submitURL(StringBuffer URLString)
			throws IOException
	{
		System.out.println("\nSending:\n" + URLString + "\n");
        
		URL queryURL = new URL(URLString.toString());
		InputStream theStream =
			queryURL.openStream();

		return new BufferedReader(
				new InputStreamReader(theStream));
	}

	protected String getCount(Document doc)
	{
		String countTag = "Count";
		Element root = doc.getRootElement();
		Element count = root.getChild(countTag);

		if(count == null)
		{
			return "0";
		}

		return count.getText();
	}

		protected List getIDs(Document doc)
		{
			String parentTag = "IdList";
			String idTag = "Id";
			Element root = doc.getRootElement();
			Element parent = root.getChild(parentTag);
			//an error reply has no ID list
			if(parent == null)
			{
				return new ArrayList();
			}
			List elementList = parent.getChildren(idTag);

			//get text from elements
			List idList = new ArrayList();
			Iterator it = elementList.iterator();
			while(it.hasNext())
			{
				Element currentElement = (Element)(it.next());
				String id = currentElement.getText();
				idList.add(id);
			}

			return idList;
		}

	//returns entrez specific code for the database
	protected String getDatabaseCode()
		throws InvalidQueryException
	{
		String databaseCode = null;

		String database = myQuery.getDatabase();
		if(database.equals("NCBI PubMed"))
		{
			databaseCode = "pubmed";
		}
		else if(database.equals("NCBI Protein"))
		{
			databaseCode = "protein";
		}
		else if(database.equals("NCBI Nucleotide"))
		{
			databaseCode = "nucleotide";
		}
		else if(database.equals("NCBI Structure"))
		{
			databaseCode = "structure";
		}
		else if(database.equals("NCBI Genome"))
		{
			databaseCode = "genome";
		}
		else if(database.equals("NCBI Books"))
		{
			databaseCode = "books";
		}
		else if(database.equals("NCBI OMIM"))
		{
			databaseCode = "omim";
		}
		else if(database.equals("NCBI PopSet"))
		{
			databaseCode = "popset";
		}
		else if(database.equals("NCBI Taxonomy"))
		{
			databaseCode = "taxonomy";
		}
		else if(database.equals("NCBI Sequences"))
		{
			databaseCode = "sequences";
		}
		else
		{
			//No code could be found
			throw new InvalidQueryException("Database not recognized");
		}

		return databaseCode;
	}

	//returns text to send to the web
	protected String getSubmittableText()
		throws InvalidQueryLineException
	{
		//get the queryLine to submit
		QueryLine submitLine = myQuery.getSubmitLine();
		String queryText = QuerySubmitter.parseQueryLine(submitLine);//in NCBI lang

		//apply date filter
		if((startDate != null) || (endDate != null))
		{
			if((startDate == null) || (endDate == null) || startDate.before(endDate))
			{
				//there is a date filter
				queryText = filterByDate(queryText);
			}
		}

		//parse text to encode it
		return parseQueryText(queryText);//in NCBI lang (with &)
	}

	protected BufferedReader submitRetrieveUrl(List PMIDs)
			throws InvalidQueryException
	{
		//Get static part of URL
		StringBuffer url =
			new StringBuffer(RETRIEVE_ADDRESS);

		//add databaseCode
		url.append( "&db=" + getDatabaseCode());

		//add format
		url.append( "&dopt=" + myQuery.getCurrentFormat());

		//add max count
		url.append(  "&dispmax=" + (
				myQuery.getEndDisplayNum()-
				(myQuery.getStartDisplayNum()-1) ));

		//add id list
		url.append("&list_uids=");
		Iterator it = PMIDs.iterator();
		if(it.hasNext())
		{
			//add first id
			String nextId = (String)it.next();
			url.append(nextId);
		}
		while(it.hasNext())
		{
			url.append(",");
			String nextId = (String)it.next();
			url.append(nextId);
		}

		//send query to web server - returning dynamic webpage
		BufferedReader results = null;
		try
		{
			results = submitURL(url);

			//parse result- changing URL and checkbox info
			WebParser parser = new WebParser(results);
			results = parser.parseWebPage();
		}
		catch (IOException ex)
		{
			ex.printStackTrace();
			throw new InvalidQueryException("The results could not be fetched: " + ex.getMessage());
		}
		catch (Throwable e)
		{
			throw new InvalidQueryException("The results page could not be read: " + e);
		}

		return results;
	}

	protected BufferedReader writeLinks(List PMIDs)
	{
		//Generate HTML web page
		StringBuffer text = new StringBuffer(getResultsHeader());
		Iterator it = PMIDs.iterator();
		while(it.hasNext())
		{
			String id = (String)it.next();
			text.append("<a href=\"" + this.idListURL + id + "\">" + id + "</a><br>\n");
		}
		text.append(getResultsFooter());

		//Return BufferedReader containing web page
		return new BufferedReader(
			new StringReader(text.toString() ) );
	}

	protected String getResultsHeader()
	{
		String queryText = "";
		try
		{
			queryText = QuerySubmitter.parseQueryLine(myQuery.getSubmitLine());
		}
		catch (InvalidQueryLineException ex)
		{
			//keep the empty query text
		}

		String header =
			"<html><head><title>CalsaLix Results for: "+
					myQuery.getName()+"</title></head><body>"+
			"<p>Query: "+myQuery.getName()+"<br>"+
			"Database: "+
				myQuery.getDatabase()+"<br>"+
			"File: "+
				myQuery.getQueryDescriptor().getFilePath()+"<br>"+
			"Line number: "+
				myQuery.getSubmitLine().getLineNumber()+"<br>"+
			queryText+"</p>"+
			"BEGIN RESULTS<br>"+
			"Displaying items: "+
				myQuery.getStartDisplayNum()+
				" to "+
				myQuery.getEndDisplayNum() + "<br>" +
			"Submitted: "+new Date().toString()+"<br>";

		return header;
	}

	protected String getResultsFooter()
	{
		return "</body></html>";
	}

	private class WebParser
	{
		BufferedReader webpage = null;
		StringBuffer parsedPage = null;

		String ncbiRootAddress =
			NCBIQuerySubmitter.RETRIEVE_ADDRESS.substring(0,
				NCBIQuerySubmitter.RETRIEVE_ADDRESS.indexOf("/",8));

		String ncbiWorkingAddress =
			NCBIQuerySubmitter.RETRIEVE_ADDRESS.substring(0,
			NCBIQuerySubmitter.RETRIEVE_ADDRESS.lastIndexOf("/"));

		String refTag = "href=";
		String changeTag = "<input name=\"uid\" type=\"";
		String changeFrom = "checkbox";
		String changeTo = "hidden";
		String startEntryTag = "<dl";
		String endEntryTag = "</dl>";
		String startPreTag = "<pre";
		String endPreTag = "</pre>";
		String startPopupLinks = "vascript:window.showMenu";
		String endPopupLinks = "</a>";

		char[] startEntryArray = startEntryTag.toCharArray();
		char[] endEntryArray = endEntryTag.toCharArray();
		char[] startPreArray = startPreTag.toCharArray();
		char[] endPreArray = endPreTag.toCharArray();
		char[] refTagArray = refTag.toCharArray();
		char[] changeTagArray = changeTag.toCharArray();
		char[] startPopupLinksArray = startPopupLinks.toCharArray();

		int startEntryPosition = 0;
		int endEntryPosition = 0;
		int startPrePosition = 0;
		int endPrePosition = 0;
		int refTagPosition = 0;
		int changeTagPosition = 0;
		int startPopupLinksPosition = 0;

		boolean insideAnEntry = false;

		WebParser(BufferedReader webpage)
		{
			this.webpage = webpage;
			parsedPage = new StringBuffer(getResultsHeader());
		}

		public BufferedReader parseWebPage()
		{
			try
			{
				int nextChar = webpage.read();
				while(nextChar != -1)
				{
					if(insideAnEntry)
					{
						parseEntry(nextChar);
					}
					else
					{
						findEntry(nextChar);
					}

					//Get next char
					nextChar = webpage.read();
				}//while
				webpage.close();
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
			}
			catch (Throwable e)
			{
				throw new IllegalStateException("The results page could not be rewritten.", e);
			}

			//close the page
			parsedPage.append(getResultsFooter());

			return new BufferedReader(
				new StringReader(parsedPage.toString()) );
		}

		private void parseEntry(int nextChar) throws IOException
		{
			if(!stillInEntry(nextChar))
			{
				//the last character of the end tag is kept too
				parsedPage.append( (char)nextChar );
				return;
			}


			//Process this character
			nextChar = removePopupLinks(nextChar);
			nextChar = inflateRelativeLinks(nextChar);
			hideCheckBoxes(nextChar);

			//Append if appropriate
			parsedPage.append( (char)nextChar );
		}

		private int removePopupLinks(int nextChar) throws IOException
		{
			//Check popup links
			if(nextChar == startPopupLinksArray[startPopupLinksPosition])
			{
				//we are in popup link
				startPopupLinksPosition++;
				if(startPopupLinksPosition >= startPopupLinksArray.length)
				{
					//remove preceding characters
					int endDelete = parsedPage.length();
					int startDelete = endDelete - startPopupLinks.length() - 37;
					parsedPage.delete(startDelete, endDelete);
					parsedPage.setLength(
						parsedPage.length() - startPopupLinks.length());

					//discard characters until link ends
					ReaderUtils.discardUntil(this.webpage, endPopupLinks);

					//prepare to add a space instead of the
					//  startPopupLinksArray character
					nextChar = ' ';
					startPopupLinksPosition=0;
				}
			}
			else
			{
				//not in popup link
				startPopupLinksPosition = 0;
			}

			return nextChar;
		}

		private void hideCheckBoxes(int nextChar) throws IOException
		{
			//Check for checkboxes
			if(nextChar == changeTagArray[changeTagPosition])
			{
				//we may be in a foundChange string
				changeTagPosition++;
				if(changeTagPosition >= changeTagArray.length)
				{
					//change input type from checkbox to hidden
					parsedPage.append(changeTo);

					//discard characters until changeFrom string is found
					ReaderUtils.discardUntil(webpage, changeFrom);

					changeTagPosition = 0;
				}
			}
			else
			{
				//not in string change
				changeTagPosition = 0;
			}
		}

		private int inflateRelativeLinks(int nextChar) throws IOException
		{
			//Check for relative links
			if(nextChar == refTagArray[refTagPosition])
			{
				//we may be in a refTag
				refTagPosition++;
				if(refTagPosition >= refTagArray.length)
				{
					//we are in a source tag - href=
					//append the refTag
					parsedPage.append((char)nextChar);

					//check for quote, newline, return, or space
					char aChar = (char)webpage.read();
					while(aChar== '\"' ||//quotation mark
						aChar == ' ' ||//space
						aChar == '\n' ||//new line
						aChar == '\r')//return
					{
						parsedPage.append(aChar);
						aChar = (char)webpage.read();
					}

					if(aChar=='/')
					{
						//use root directory
						parsedPage.append(ncbiRootAddress);
					}
					else if(aChar=='h'||//http
						aChar == 'f')//ftp
					{
						//pass the character - already absolute
					}
					else
					{
						//assume working directory
						//this won't work if relative to this directory
						parsedPage.append(ncbiWorkingAddress + "/");
					}

					//use aChar as the nextChar to append
					nextChar = aChar;
					refTagPosition = 0;
				}
			}
			else
			{
				//not in refTag
				refTagPosition = 0;
			}

			return nextChar;
		}

		private boolean stillInEntry(int nextChar)
		{
			//Check the appropriate end tag
			if(nextChar == endEntryArray[endEntryPosition])
			{
				//we may be in a endEntry string
				endEntryPosition++;
				if(endEntryPosition >= endEntryArray.length)
				{
					insideAnEntry = false;
					endEntryPosition = 0;
				}
			}
			else
			{
				//not in endEntry string
				endEntryPosition = 0;
			}

			if(nextChar == endPreArray[endPrePosition])
			{
				//we may be in a endPre string
				endPrePosition++;
				if(endPrePosition >= endPreArray.length)
				{
					insideAnEntry = false;
					endPrePosition = 0;
				}
			}
			else
			{
				//not in endPre string
				endPrePosition = 0;
			}

			return insideAnEntry;
		}

		private boolean findEntry(int nextChar)
		{
			//we are looking for entries
			//Check for start tags
			if(nextChar == startEntryArray[startEntryPosition])
			{
				startEntryPosition++;
				if(startEntryPosition >= startEntryArray.length)
				{
					//we are inside of a startEntry
					insideAnEntry = true;
					parsedPage.append(startEntryTag);
					startEntryPosition = 0;
				}
			}
			else
			{
				//no longer in a startEntry tag
				startEntryPosition = 0;
			}

			//Check for start tag
			if(nextChar == startPreArray[startPrePosition])
			{
				startPrePosition++;
				if(startPrePosition >= startPreArray.length)
				{
					//we are inside of a startEntry
					insideAnEntry = true;
					parsedPage.append(startPreTag);
					startPrePosition = 0;
				}
			}
			else
			{
				//no longer in a startPreArray tag
				startPrePosition = 0;
			}
		return insideAnEntry;
		}
	}
	protected static String EFETCH_ADDRESS =
		"http://www.ncbi.nlm.nih.gov/entrez/eutils/efetch.fcgi?";
	protected static String EFETCH_MODE = "txt";
	
	protected BufferedReader submitEFetch(List PMIDs)
		throws InvalidQueryException
	{
		StringBuffer URLString =
			new StringBuffer(EFETCH_ADDRESS);

		//add database
		String databaseCode = getDatabaseCode();
		URLString.append("db=" + databaseCode);

		//add list with all IDs
		URLString.append("&id=");
		Iterator it = PMIDs.iterator();
		if(it.hasNext())
		{
			URLString.append((String)it.next());
		}
		while(it.hasNext())
		{
			URLString.append(",");
			URLString.append((String)it.next());
		}

		//Set format
		String theFormat = getFormatCode(myQuery);
		URLString.append("&rettype=" + theFormat);

		//set retmode
		URLString.append("&retmode=" + EFETCH_MODE);

        //Append CalsaLix info
        URLString = addCalsaLixInfo(URLString);
        
		BufferedReader results = null;
		try
		{
			results = submitURL(URLString);
		}
		catch (IOException ioe)
		{
			ioe.printStackTrace();
		}

		return results;
	}

	//returns entrez specific code for the format
	protected String getFormatCode(Query theQuery)
		throws InvalidQueryException
	{
		String formatCode = null;

		String format = myQuery.getCurrentFormat();
		if(format.equals("GenBank"))
		{
			formatCode = "gb";
		}
		else if(format.equals("GenPept"))
		{
			formatCode = "gp";
		}
		else if(format.equals("ASN.1"))
		{
			formatCode = "native";
		}
		else if(format.equals("XML"))
		{
			formatCode = "xml";
		}
		else if(format.equals("FASTA"))
		{
			formatCode = "fasta";
		}
		else if(format.equals("DocSum"))
		{
			formatCode = "docsum";
		}
		else if(format.equals("Abstract"))
		{
			formatCode = "abstract";
		}
		else if(format.equals("Brief"))
		{
			formatCode = "brief";
		}
		else if(format.equals("Citation"))
		{
			formatCode = "citation";
		}
		else if(format.equals("Medline"))
		{
			formatCode = "medline";
		}
		else
		{
			//No code could be found
			throw new InvalidQueryException("format not recognized");
		}

		return formatCode;
	}
}
