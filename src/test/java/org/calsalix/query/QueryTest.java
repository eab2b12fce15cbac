package org.calsalix.query;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.text.SimpleDateFormat;
import java.util.Hashtable;

import org.calsalix.bqutils.FileUtils;
import org.calsalix.bqutils.UrlUtils;
import org.calsalix.gui.ProgramManager;
import org.calsalix.gui.Support;
import org.junit.Test;

/** Job 22, the date range of a search from code, and the rules that searches rest on. */
public class QueryTest {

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
		submitter.setStartDate(day.parse("2020/03/15"));
		submitter.setEndDate(day.parse("2023/01/01"));
		String results = read(submitter.getQueryResults());
		assertTrue(results.indexOf("PMID: 31000505") > 0);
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
		assertEquals("((p53) and cancer[ti]) not (p53) ", QuerySubmitter.parseQueryLine(query.getQueryLine(3)));
		assertEquals("(p53) AND cancer[ti] OR x NOT y", QuerySubmitter.convertOperatorCase("(p53) and cancer[ti] or x not y", true));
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
	public void pathsAndParametersKeepTheirForm() {
		assertEquals("/dir/a.qry", FileUtils.stripFirstDirFromPath("/name/dir/a.qry"));
		assertEquals("a.qry", FileUtils.getFileName("/name/dir/a.qry"));
		assertEquals("/name/dir/", FileUtils.getPathString("/name/dir/a.qry"));
		String url = UrlUtils.addParameter(UrlUtils.setSession("http://h/s", "id1"), "filemethod", "movefile");
		url = UrlUtils.addParameter(UrlUtils.addParameter(url, "pathname", "/my dir/a b.qry"), "newfile", "/c.qry");
		Hashtable params = UrlUtils.getAllParameters(url);
		assertEquals("movefile", params.get("filemethod"));
		assertEquals("/my dir/a b.qry", params.get("pathname"));
		assertEquals("/c.qry", params.get("newfile"));
	}
}
