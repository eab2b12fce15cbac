package org.calsalix.query;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Hashtable;

import org.calsalix.bqutils.FileUtils;
import org.calsalix.bqutils.UrlUtils;
import org.calsalix.gui.ProgramManager;
import org.calsalix.gui.Support;
import org.jdom.Document;
import org.jdom.Element;
import org.junit.Test;

/** The date range of a search from code, and the rules that searches rest on. */
public class QueryTest {

	/**
	 * Reads one character at a time until read returns -1, so the whole rest of the reader is
	 * returned.
	 */
	static String read(BufferedReader reader) throws Exception {
		StringBuffer text = new StringBuffer();
		for (int c = reader.read(); c != -1; c = reader.read())
			text.append((char) c);
		return text.toString();
	}

	@Test
	public void dateRangeLimitsTheSearch() throws Exception {
		Support.startServer();
		new ProgramManager();
		Query query = QueryFactory.createQuery("NCBI PubMed");
		query.addQueryLine().setQueryText("p53");
		query.setSubmitLine(1);
		QuerySubmitter submitter = query.getQuerySubmitter();
		SimpleDateFormat day = new SimpleDateFormat("yyyy/MM/dd");
		// The range runs from 15 March 2020 to 1 January 2023.
		submitter.setStartDate(day.parse("2020/03/15"));
		submitter.setEndDate(day.parse("2023/01/01"));
		String results = read(submitter.getQueryResults());
		// Each id is followed directly by "</pre>" in the results.
		assertTrue(results.indexOf("PMID: 31000505</pre>") > 0);
		// 20 February 2020 lies before the range, 12 April 2019 too
		assertTrue(results.indexOf("31000202") < 0);
		assertTrue(results.indexOf("31000101") < 0);
	}

	@Test
	public void lineReferencesExpandAndOnlyEarlierNonBlankLinesMayBeReferenced() throws Exception {
		Query query = QueryFactory.createQuery("NCBI PubMed");
		query.addQueryLine().setQueryText("p53");
		query.addQueryLine().setQueryText("#1 and cancer[ti]");
		query.addQueryLine().setQueryText("#2 not #1");
		// Each reference is replaced by its line's expanded text in parentheses: "#2 not #1"
		// becomes "(#1 and cancer[ti]) not (p53)" and then "((p53) and cancer[ti]) not (p53)".
		assertEquals("((p53) and cancer[ti]) not (p53)", QuerySubmitter.parseQueryLine(query.getQueryLine(3)));
		assertEquals("(p53) AND cancer[ti] OR x NOT y", QuerySubmitter.convertOperatorCase("(p53) and cancer[ti] or x not y", true));
		// operators in any case
		assertEquals("p53 OR x AND y", QuerySubmitter.convertOperatorCase("p53 Or x and y", true));
		// With false, operators are made lower case, the reverse of true.
		assertEquals("a and b or c", QuerySubmitter.convertOperatorCase("a AND b Or c", false));
		// the character after a reference is kept
		query.getQueryLine(3).setQueryText("(#1)");
		// "(#1)" becomes "(" plus "(p53)" plus ")", keeping the closing parenthesis after the
		// number.
		assertEquals("((p53))", QuerySubmitter.parseQueryLine(query.getQueryLine(3)));
		query.getQueryLine(3).setQueryText("p53 #");
		try {
			QuerySubmitter.parseQueryLine(query.getQueryLine(3));
			fail("a reference with no number");
		} catch (InvalidQueryLineException ex) {
		}
		query.addQueryLine().setQueryText("#5 or p53");
		try {
			QuerySubmitter.parseQueryLine(query.getQueryLine(4));
			fail("a reference to a later line");
		} catch (InvalidQueryLineException ex) {
		}
		query.getQueryLine(1).setQueryText(" ");
		try {
			QuerySubmitter.parseQueryLine(query.getQueryLine(2));
			fail("a reference to a blank line");
		} catch (InvalidQueryLineException ex) {
		}
	}

	@Test
	public void deletingAndInsertingLinesRenumbersReferencesAndTheSubmitLine() throws Exception {
		Query query = QueryFactory.createQuery("NCBI PubMed");
		String[] lines = { "cancer", "p53", "#1", "#2 AND insulin" };
		for (int i = 0; i < lines.length; i++)
			query.addQueryLine().setQueryText(lines[i]);
		// line 3 refers to line 1 alone and goes with it; line 4 moves up two
		query.deleteQueryLine(1);
		assertEquals(2, query.size());
		assertEquals("#1 AND insulin", query.getQueryLine(2).getQueryText());
		assertEquals(2, query.getQueryLine(2).getLineNumber());
		query.setSubmitLine(2);
		query.insertQueryLine(1);
		assertEquals("#2 AND insulin", query.getSubmitLine().getQueryText());
	}

	@Test
	public void aWeekdayIncrementSubmitsEveryWeekOnThatDay() throws Exception {
		Query.QueryDescriptor descriptor = QueryFactory.createQuery("NCBI PubMed").getQueryDescriptor();
		descriptor.setSubmitIncrement("Monday");
		descriptor.setNextSubmitDate();
		Calendar next = Calendar.getInstance();
		next.setTime(descriptor.getNextSubmitDate());
		assertEquals(Calendar.MONDAY, next.get(Calendar.DAY_OF_WEEK));
		// The next Monday is at most seven days away.
		assertTrue(next.getTimeInMillis() - System.currentTimeMillis() <= 7 * 24 * 3600 * 1000L);
	}

	@Test
	public void readersFindATagAfterAPartOfIt() throws Exception {
		StringReader page = new StringReader("x <<pre>kept <</pre>rest");
		// The "<" just before "<pre>" starts a match that fails, and the tag still has to be found
		// right after it.
		ReaderUtils.discardUntil(page, "<pre>");
		StringBuffer saved = new StringBuffer();
		ReaderUtils.saveUntil(page, saved, "</pre>");
		// The saved text ends with the end tag, and the stray "<" before it is kept.
		assertEquals("kept <</pre>", saved.toString());
		assertEquals("rest", read(new BufferedReader(page)));
	}

	@Test
	public void documentsAreWrittenInTheirEncodingAndWriteErrorsReachTheCaller() throws Exception {
		// The u-umlaut is outside ASCII, so reading it back checks that the named encoding was
		// used for writing.
		Document doc = new Document(new Element("q").setText("M\u00fcller"));
		File file = File.createTempFile("doc", ".xml");
		JdomUtils.writeDocToFile(doc, file.getPath(), "ISO-8859-1");
		assertEquals("M\u00fcller", JdomUtils.readDocFromFile(file.getPath()).getRootElement().getText());
		com.lorvetec.utils.JdomUtils.writeDocToFile(doc, file.getPath(), "ISO-8859-1");
		assertEquals("M\u00fcller", JdomUtils.readDocFromFile(file.getPath()).getRootElement().getText());
		try {
			// The parent of the target is a regular file, not a folder, so the write has to fail
			// with an IOException.
			JdomUtils.writeDocToFile(doc, new File(file, "a.xml").getPath(), null);
			fail("no folder to write to");
		} catch (IOException ex) {
		}
		try {
			com.lorvetec.utils.JdomUtils.writeDocToFile(doc, new File(file, "a.xml").getPath(), null);
			fail("no folder to write to");
		} catch (IOException ex) {
		}
		// A stream whose every write throws, standing for a full disk.
		OutputStream full = new OutputStream() {
			public void write(int b) throws IOException {
				throw new IOException("disk full");
			}
		};
		try {
			com.lorvetec.utils.JdomUtils.writeDocToStream(doc, full, null);
			fail("the stream failed");
		} catch (IOException ex) {
		}
	}

	@Test
	public void pathsAndParametersKeepTheirForm() {
		// The first folder of the path is stripped, the name is the part after the last "/", and
		// the path string keeps everything up to and including that "/".
		assertEquals("/dir/a.qry", FileUtils.stripFirstDirFromPath("/name/dir/a.qry"));
		assertEquals("a.qry", FileUtils.getFileName("/name/dir/a.qry"));
		assertEquals("/name/dir/", FileUtils.getPathString("/name/dir/a.qry"));
		String url = UrlUtils.addParameter(UrlUtils.setSession("http://h/s", "id1"), "filemethod", "movefile");
		// The values hold a space, '+', '&', '=' and '?', which have to come back unchanged from
		// getAllParameters.
		url = UrlUtils.addParameter(UrlUtils.addParameter(url, "pathname", "/my dir/a b.qry"), "newfile", "/c+d & e=f?.qry");
		Hashtable params = UrlUtils.getAllParameters(url);
		assertEquals("movefile", params.get("filemethod"));
		assertEquals("/my dir/a b.qry", params.get("pathname"));
		assertEquals("/c+d & e=f?.qry", params.get("newfile"));
	}
}
