package org.calsalix.query;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.calsalix.locator;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

/**
 * A QueryFactory manages which queries are available to a user.  Once
 * a database for which to create a query has been selected, a user can
 * use this factory to create an empty query that they can customize,
 * submit search requests for, and eventually save to XML.<br>
 * 
 * To see a list of what databases are available for queries, simply look at
 * the querys.xml file.
 * 
 * @see Query
 * @see QueryEditor
 */
public class QueryFactory {
  /**
   * The path is fixed once, when the class loads, based on the directory returned by
   * locator.getEgo().
   */
  private static String xmlFile = locator.getEgo() + File.separator +
                                  "META-INF" + File.separator +
                                  "querys.xml";
  /**
   * The parsed root is cached for the life of the class. It is loaded lazily with no locking, so
   * concurrent first calls may each parse the file.
   */
  private static Element querys = null;

  public QueryFactory() {
  } //constructor

  /**
   * Return a list of databases for which an empty query can be created
   * using the QueryFactory's createQuery method.
   *
   * @return String List of databases from which an empty query can be created
   * @exception IOException if an IO exception occurs reading the data file
   * @see #createQuery
   */
  public static List getDatabaseList() throws IOException {

    // A failed load leaves the cache null, so the next call tries the file again.
    if (querys == null)
      loadQuerys();
    ArrayList allNames = new ArrayList();
    List children = querys.getChildren("query");
    Iterator it = children.iterator();
    while (it.hasNext()) {
      Element next = (Element) it.next();
      String database = next.getAttributeValue("database");
      // Entries without a database attribute are skipped.
      if (database != null) {
        allNames.add(database);
      }
    }

    return allNames;
  } //getDatabaseList

  /**
   * Return an empty query corresponding to the selected database String.
   * Typically this String will be one that came from the List returned
   * from getDatabaseList.
   *
   * @param database a database name corresponding to a database for which
   *   the user wishes to perform a query
   *
   * @return a Query object for the specified database, with no QueryLines
   * or other parameters yet set
   *
   * @exception IOException if an IO exception occurs reading the data file
   *
   * @see #getDatabaseList
   */
  public static Query createQuery(String database) throws IOException {

    if (querys == null)
      loadQuerys();
    Query newQuery = null;
    List children = querys.getChildren("query");
    Iterator it = children.iterator();
    while (it.hasNext()) {
      Element next = (Element) it.next();
      // A failure for one entry is printed and skipped, so the search moves on to the next entry.
      // A missing database attribute also lands here.
      try {
        //if this entry is for the requested database, use it
        if (next.getAttribute("database").getValue().equals(database)) {
          // No break follows, so if several entries share a database name, the last one that
          // succeeds wins. Null is returned if none matches.
          newQuery = createQueryInstance(next);
        }
      } catch (Exception ex) {
        ex.printStackTrace();
        if (database.equals(next.getAttributeValue("database")))
          throw new IOException("The query for " + database + " could not be created.");
      }
    }

    return newQuery;
  } //createQuery

  /**
   * Initial load of query data
   */
  private static void loadQuerys() throws IOException {

    InputStream xmlInput = new FileInputStream(xmlFile);
    Document doc = null;
    SAXBuilder builder = new SAXBuilder();
    //do not resolve external entities
    builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
    builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

    try {
      doc = builder.build(xmlInput);
    } catch (JDOMException ex) {
      ex.printStackTrace();
      // Parse errors are rethrown as IOException, so callers deal with a single exception type.
      throw new IOException(
          "Error parsing document. Stream contents not understood.");
    } finally {
      xmlInput.close();
    }

    //parse data
    querys = doc.getRootElement();

  } //loadQuerys

  /**
   * Create a fully initialized Query Object, and all of its associated
   * parameters replaced with those from the data file.
   *
   * @return  the instance of Query
   * @exception Exception if the Query or its QuerySubmitter can't be created
   */
  private static Query createQueryInstance(Element queryElement) throws
        Exception {

    //create a representative instance of a User-Defined Query
    //get the className and use it to create an instance
    String className = queryElement.getAttributeValue("class");
    Class queryClass = Class.forName(className);
    // The named class must have a public no-argument constructor and must extend Query. Otherwise
    // the cast or the construction throws, and createQuery then skips that entry.
    Query newQuery = (Query) queryClass.newInstance();

    //set initial information about query
    String database = queryElement.getAttributeValue("database");
    newQuery.setDatabase(database);
    String fileExtension = queryElement.getAttributeValue("extension");
    newQuery.setFileExtension(fileExtension);
    // A missing helppage, formats, currentformat, fields, init-params or querysubmitter child
    // causes a NullPointerException, and the entry fails.
    String helpURL = queryElement.getChild("helppage").getAttributeValue(
        "url");
    newQuery.setHelpURL(helpURL);

    //set list of formats
    List formats = queryElement.getChild("formats").getChildren("format");
    Iterator it = formats.iterator();
    while (it.hasNext()) {
    Element next = (Element) it.next();
    String name = next.getAttributeValue("name");
    String extension = next.getAttributeValue("extension");
    // The maxnumreturned attribute must be a decimal integer, or a NumberFormatException fails the
    // entry.
    int maxNumDisplayable = Integer.parseInt(next.getAttributeValue(
        "maxnumreturned"));
    newQuery.addFormat(name, extension, maxNumDisplayable);
  }

  //set currently selected format
  String currentFormat = queryElement.getChild("currentformat")
      .getAttributeValue("name");
  // The named format is not checked against the list above, so a mismatch makes
  // getMaxNumDisplayable throw later.
  newQuery.setCurrentFormat(currentFormat);

  //set list of fields
  List fields = queryElement.getChild("fields").getChildren("field");
  it = fields.iterator();
  while (it.hasNext()) {
  Element next = (Element) it.next();
  newQuery.addField(next.getAttributeValue("name"),
      next.getAttributeValue("code"));
}

//set list of keys for passing to the QuerySubmitter
HashMap parameters = new HashMap();
List paramNames = queryElement.getChild("init-params").
    getChildren("param");
it = paramNames.iterator();
while (it.hasNext()) {
Element next = (Element) it.next();
String name = next.getAttributeValue("name");
String value = next.getText();
// A repeated parameter name keeps its last value.
parameters.put(name, value);
  }

  //create the QuerySubmitter that will be used to submit the query
  String submitterClassName = queryElement.getChild("querysubmitter").
      getAttributeValue("class");
  Class submitterClass = Class.forName(submitterClassName);
  QuerySubmitter newSubmitter = (QuerySubmitter) submitterClass.newInstance();

  //set init params then set the query
  newSubmitter.setInitParams(parameters);
  newQuery.setQuerySubmitter(newSubmitter);

  return newQuery;
} //createQueryInstance

} //QueryFactory
