/*
 * Converts a Query, with its descriptor and lines, to and from a JDOM tree, and reads or writes
 * that tree through JdomUtils. Writing builds a Query root whose attributes carry the query
 * settings, followed by a QueryDescriptor child, one QueryLine child per line and a SubmitLine
 * child; dates are stored as millisecond counts. Reading parses the document, and processElement
 * walks it depth-first. It creates the Query from the root's database attribute and then passes
 * that query down, so each child fills in descriptor fields, lines or the submit line. Missing or
 * empty attributes leave the created query's values as they are, and numbers that fail to parse
 * fall back to defaults or the current time.
 */
package org.calsalix.query;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;

import org.jdom.Document;
import org.jdom.Element;

public class QueryXmlConverter {
  // CalsaLixML: An attempt at a human-readable format for persist-storing Queries
  // This class is responsible for converting between Query/QueryLine objects and
  // an XML representation of themselves

  // Input: Query, Writable Object (either OutputStream, Writer, File, or String)
  // Output: <None>
  // Side Effects: writes to the outputStream
  // Writes the Query/QueryLine objects out to destination as CalsaLix ML
  // (an xml representation of the Object)
  public static void writeQuery(Query theQuery, Object destination)
                      throws IOException {
    // The tree is built before the destination is checked, so the query is read even when the
    // destination is then rejected.
    Document doc = convertQuery(theQuery);
    // Dispatches on the runtime type, and a String is taken as a file path.
    if(destination instanceof OutputStream)
      JdomUtils.writeDocToStream(doc, (OutputStream)destination, null);
    else if (destination instanceof Writer)
      JdomUtils.writeDocToStream(doc, (Writer)destination, null);
    else if (destination instanceof File){
      File file = (File)destination;
      // Resolves a relative File against the working directory before its path is handed on.
      JdomUtils.writeDocToFile(doc, file.getAbsolutePath(), null);
    }
    else if (destination instanceof String)
      JdomUtils.writeDocToFile(doc, (String)destination, null);
    else{
      // A null destination matches no instanceof test and also ends here.
      throw new IOException("destination not understood");
    }
  }

  // Input: Object(either InputStream, Reader, File/Filename)
  // Output: Query
  // Returns a Query-ized version of the CalsaLix ML
  // Reads in the Query/QueryLine objects from source as CalsaLix ML
  // (an xml representation of the Object)
  // The QueryDescriptor is added to the Query object from the file
  public static Query readQuery(Object source) throws Exception {
    // Read in the Document from the stream
    // Also try to read in a Query Descriptor from the same file
    Document doc = null;
    // Uses the same dispatch as writeQuery, with a String again taken as a filename.
    if(source instanceof InputStream)
      doc = JdomUtils.readDocFromStream((InputStream)source);
    else if(source instanceof Reader)
      doc = JdomUtils.readDocFromStream((Reader)source);
    else if(source instanceof File){
      File file = (File)source;
      doc = JdomUtils.readDocFromFile(file.getAbsolutePath());
    }
    else if(source instanceof String)
      doc = JdomUtils.readDocFromFile((String)source);
    else{
      throw new IOException("Source not understood.");
    }
    return createQueryFromDoc(doc);
  }


  // Input: Query
  // Output: Document
  // Side Effects: none
  // Converts from Query to Document tree
  private static Document convertQuery(Query theQuery) {
    Element query = new Element("Query");
    String classname = theQuery.getClass().getName();
    // Nulls become empty strings so that every attribute is written; the reader treats an empty
    // value as absent.
    if(classname == null)classname = "";
    String name = theQuery.getName();
    if(name == null)name = "";
    String database = theQuery.getDatabase();
    if(database == null) database = "";
    String currentFormat = theQuery.getCurrentFormat();
    if(currentFormat == null) currentFormat = "";
    // Written as decimal text and read back with Integer.parseInt.
    String startDisplayNum = "" + theQuery.getStartDisplayNum();
    String endDisplayNum = "" + theQuery.getEndDisplayNum();
    // The reader fetches this value and discards it; the query type comes from the database
    // attribute instead.
    query.setAttribute("class", classname);
    query.setAttribute("name", name);
    query.setAttribute("database", database);
    query.setAttribute("currentFormat", currentFormat);
    query.setAttribute("startDisplayNum", startDisplayNum);
    query.setAttribute("endDisplayNum", endDisplayNum);


    // QueryDescriptor
    Query.QueryDescriptor descriptor = theQuery.getQueryDescriptor();
    Element queryDescriptor = new Element("QueryDescriptor");
    String filePath = descriptor.getFilePath();
    if(filePath == null) filePath = "";
    String emailAddress = descriptor.getEmailAddress();
    if(emailAddress == null) emailAddress = "";
    String saveDirectory = descriptor.getSaveDirectory();
    if(saveDirectory == null) saveDirectory = "";

    queryDescriptor.setAttribute("filePath", filePath);
      // Dates are stored as epoch milliseconds: getTime() of 1000 writes "1000", which
      // Long.parseLong and new Date(1000) turn back into the same instant.
      queryDescriptor.setAttribute("created", "" + descriptor.getCreated().getTime());
      queryDescriptor.setAttribute("lastSubmitted",
                "" + descriptor.getLastSubmitted().getTime());
      queryDescriptor.setAttribute("lastModified",
                "" + descriptor.getLastModified().getTime());
    queryDescriptor.setAttribute("submitLineNumber",
                "" + descriptor.getSubmitLineNumber());
    // Booleans are written as "true" or "false"; the reader compares them ignoring case and treats
    // any other value as false.
    queryDescriptor.setAttribute("autoSubmit",
                "" + descriptor.autoSubmitOn());
      queryDescriptor.setAttribute("submitReferencePoint",
                "" + descriptor.getReferencePoint().getTime());
    queryDescriptor.setAttribute("submitIncrement",
                "" + descriptor.getSubmitIncrement());
      queryDescriptor.setAttribute("nextSubmitDate",
                "" + descriptor.getNextSubmitDate().getTime());
    queryDescriptor.setAttribute("sendEmail",
                "" + descriptor.getSendEmail());
    queryDescriptor.setAttribute("saveToFile",
                "" + descriptor.getSaveToFile());
    queryDescriptor.setAttribute("emailAddress", emailAddress);
    queryDescriptor.setAttribute("saveDirectory", saveDirectory);

    query.addContent(queryDescriptor);


    // QueryLines
    QueryLine ql;
    // Lines are written in array order, but the reader places each one by its lineNumber
    // attribute, not by its position in the file.
    QueryLine[] lines = theQuery.getAllQueryLines();
    for(int i = 0; i < lines.length; i++){
      ql = lines[i];
      Element queryLine = new Element("QueryLine");
      String queryText = ql.getQueryText();
      if(queryText == null) queryText = "";
      queryLine.setAttribute("lineNumber", "" + ql.getLineNumber());
      queryLine.setAttribute("queryText", queryText);
      // numReturned is not saved here
      queryLine.setAttribute("lastSubmitted", "" +
                  ql.getLastSubmitted().getTime());
      query.addContent(queryLine);
    }

    // submit line number
    Element submitLine = new Element("SubmitLine");
    // This value comes from the Query itself, separately from the descriptor's submitLineNumber,
    // and both are written and restored.
    submitLine.setAttribute("lineNumber", "" + theQuery.getSubmitLineNumber());
    query.addContent(submitLine);

    return new Document(query);
  }

  // Input: Document
  // Output: Query
  // Side Effects: none
  // See readQuery above
  private static Query createQueryFromDoc(Document doc) throws IOException {
    Query theQuery = null;

    Element e = doc.getRootElement();
    // Starts with no query; only a root named Query with a usable database attribute creates one.
    theQuery = processElement(theQuery, e);
    // The query is null here if the root is not Query, its database attribute is missing, or the
    // factory threw an IOException, which was printed.
    if (theQuery == null)
      throw new IOException("The query's database is missing or not known.");
    // Runs only after the whole tree has been processed, so every line read from the file already
    // exists when it is called.
    theQuery.setAllUpdates(true);
    return theQuery;
  }


  // Input: Query(possibly null), Element
  // Output: Query
  // Side Effects: none
  // recursively creates Query object by going depth-first through the XML tree
  private static Query processElement(Query theQuery, Element el) {
    // based on the element name, process/create a Query/QueryDescriptor
    // /QueryLine/SubmitLine
    if(el.getName().equals("Query")) {
      // Database must be instantiated before any other attributes can be processed
      el.getAttributeValue("class");
      String name = el.getAttributeValue("name");
      String database = el.getAttributeValue("database");
      String currentFormat = el.getAttributeValue("currentFormat");
        String startDisplayString = el.getAttributeValue("startDisplayNum");
        String endDisplayString = el.getAttributeValue("endDisplayNum");

      // Any factory exception is printed, and the early return below then passes null back up.
      if(database != null){
          try{
              theQuery = QueryFactory.createQuery(database);
          }catch(IOException ex){
              ex.printStackTrace();
          }
      }

      // didn't create a "New" Query object, exit/return theQuery (may be null)
      if(theQuery == null) return theQuery;
      // An empty name keeps whatever name the factory gave the query.
      if(name != null && !name.equals("")) theQuery.setName(name);
      if(currentFormat != null && !currentFormat.equals(""))
        theQuery.setCurrentFormat(currentFormat);

        // An unparseable start falls back to 0 and an unparseable end to 10, e.g.
        // endDisplayNum="abc" sets 10; a missing attribute keeps the query's own value.
        if(startDisplayString != null && !startDisplayString.equals("")){
            int num = 0;
            try{
                num = Integer.parseInt(startDisplayString);
            } catch (NumberFormatException ex){
                num = 0;
            }
            theQuery.setStartDisplayNum(num);
        }
        if(endDisplayString != null && !endDisplayString.equals("")){
            int num = 10;
            try{
                num = Integer.parseInt(endDisplayString);
            } catch (NumberFormatException ex){
                num = 10; // Default to 10
            }
            theQuery.setEndDisplayNum(num);
        }

    }else if(el.getName().equals("QueryDescriptor")){
      // The query here is the one passed down from the Query root, since this branch is reached
      // only through the recursion below.
      String filePath = el.getAttributeValue("filePath");
      String created = el.getAttributeValue("created");
      String lastSubmitted = el.getAttributeValue("lastSubmitted");
      String lastModified = el.getAttributeValue("lastModified");
      String submitLineNumber = el.getAttributeValue("submitLineNumber");
        String autoSubmit = el.getAttributeValue("autoSubmit");
      String submitReferencePoint =
                        el.getAttributeValue("submitReferencePoint");
      String submitIncrement = el.getAttributeValue("submitIncrement");
        String nextSubmitDate = el.getAttributeValue("nextSubmitDate");
        String sendEmail = el.getAttributeValue("sendEmail");
        String saveToFile = el.getAttributeValue("saveToFile");
        String emailAddress = el.getAttributeValue("emailAddress");
        String saveDirectory = el.getAttributeValue("saveDirectory");

      // Query Descriptor
      Query.QueryDescriptor descriptor = theQuery.getQueryDescriptor();

      if(filePath != null && !filePath.equals("")) descriptor.setFilePath(filePath);
      // Each unparseable timestamp in this branch becomes the current time.
      if(created != null && !created.equals("")){
          Date dateCreated = null;
          try{
              long num = Long.parseLong(created);
              dateCreated = new Date(num);
          } catch (NumberFormatException ex){
              dateCreated = new Date();
          }
          descriptor.setCreated(dateCreated);
      }
      if(lastSubmitted != null && !lastSubmitted.equals("")) {
          Date dateLastSubmitted = null;
          try{
              long num = Long.parseLong(lastSubmitted);
              dateLastSubmitted = new Date(num);
          } catch (NumberFormatException ex){
              dateLastSubmitted = new Date();
          }
          descriptor.setLastSubmitted(dateLastSubmitted);
      }
      if(lastModified != null && !lastModified.equals("")) {
          Date dateLastModified = null;
          try{
              long num = Long.parseLong(lastModified);
              dateLastModified = new Date(num);
          } catch (NumberFormatException ex){
              dateLastModified = new Date();
          }
          descriptor.setLastModified(dateLastModified);
      }
      // An unparseable number sets 0.
      if(submitLineNumber != null && !submitLineNumber.equals("")){
          int num = 0;
          try{
              num = Integer.parseInt(submitLineNumber);
          } catch (NumberFormatException ex){
              num = 0;
          }
          descriptor.setSubmitLineNumber(num);
      }
      // A missing attribute leaves the flag unchanged, while any value other than "true" turns it
      // off.
      if(autoSubmit != null){
        if(autoSubmit.equalsIgnoreCase("true")){
            descriptor.setAutoSubmit(true);
        }else{
            descriptor.setAutoSubmit(false);
        }
      }
      if(submitReferencePoint != null && !submitReferencePoint.equals("")){
          Date referencePoint = null;
          try{
              long num = Long.parseLong(submitReferencePoint);
              referencePoint = new Date(num);
          } catch (NumberFormatException ex){
              referencePoint = new Date();
          }
          descriptor.setReferencePoint(referencePoint);
      }
      if(submitIncrement != null && !submitIncrement.equals("")){
          int num = 0;
          try{
              num = Integer.parseInt(submitIncrement);
          } catch (NumberFormatException ex){
              // A bad increment falls back to weekly, while a missing or empty one leaves the
              // descriptor value unchanged.
              num = Calendar.WEEK_OF_YEAR; // Default to weekly
          }
          descriptor.setSubmitIncrement(num);
      }
      if(nextSubmitDate != null && !nextSubmitDate.equals("")){
          Date dateNextSubmitDate = null;
          try{
              // A valid number is set directly; a bad one advances the next submit date through
              // incrementNextSubmitDate instead of using the current time.
              long num = Long.parseLong(nextSubmitDate);
              dateNextSubmitDate = new Date(num);
              descriptor.setNextSubmitDate(dateNextSubmitDate);
          } catch (NumberFormatException ex){
              descriptor.incrementNextSubmitDate();
          }
      }
      // Follows the same rule as autoSubmit.
      if(sendEmail != null){
        if(sendEmail.equalsIgnoreCase("true")){
          descriptor.setSendEmail(true);
        }else{
          descriptor.setSendEmail(false);
        }
      }
      if(saveToFile != null){
        if(saveToFile.equalsIgnoreCase("true")){
          descriptor.setSaveToFile(true);
        }else{
          descriptor.setSaveToFile(false);
        }
      }
      if(emailAddress != null && !emailAddress.equals("")) {
        descriptor.setEmailAddress(emailAddress);
      }
      if(saveDirectory != null && !saveDirectory.equals("")) {
        descriptor.setSaveDirectory(saveDirectory);
      }
    }else if(el.getName().equals("QueryLine")){
      // QueryLine
      // <QueryLine lineNumber="1" queryText="small p53*[min]" .../>
      String lineString = el.getAttributeValue("lineNumber");
      String queryText = el.getAttributeValue("queryText");
      String lastSubmitted = el.getAttributeValue("lastSubmitted");
      QueryLine ql = null;
      // A missing or empty lineNumber skips the element.
      if(lineString != null && !lineString.equals("")){
          int lineNumber = 0;
          try{
              lineNumber = Integer.parseInt(lineString);
              while(theQuery.size() < lineNumber){
                  theQuery.addQueryLine();
              }
              ql = theQuery.getQueryLine(lineNumber);
              // Query Line text
              if(queryText != null && !queryText.equals(""))
                  ql.setQueryText(queryText);
              // last submitted
              if(lastSubmitted != null && !lastSubmitted.equals("")){
                  Date dateLastSubmitted = null;
                  try{
                      long num = Long.parseLong(lastSubmitted);
                      dateLastSubmitted = new Date(num);
                  } catch (NumberFormatException ex){
                      dateLastSubmitted = new Date();
                  }
                  // A bad timestamp is stored as the current time.
                  ql.setLastSubmitted(dateLastSubmitted);
              }
          } catch (NumberFormatException e) {}
      }

      if(ql != null){
        try{
            // Stores the line back under its own number; a rejection is printed and reading
            // continues.
            theQuery.setQueryLine(ql.getLineNumber(), ql);
        }catch(InvalidQueryLineException ex){
          ex.printStackTrace();
        }
      }
    }else if(el.getName().equals("SubmitLine")){
      // Submit Line Number
      // <SubmitLine lineNumber="4"/>
      String submitLineString = el.getAttributeValue("lineNumber");
      // Any exception, whether from parsing or from setSubmitLine, leaves the submit line
      // unchanged.
      if(submitLineString != null && !submitLineString.equals("")){
        int num = 0;
        try{
            num = Integer.parseInt(submitLineString);
            theQuery.setSubmitLine(num);
        }catch(Exception ex){
            num = 0;
        }
      }
    }

    // recurse through any child elements, processing each into the Query
    java.util.List children = el.getContent();
    Iterator iterator = children.iterator();
    while(iterator.hasNext()) {
      Object thing = iterator.next();
      if(thing instanceof Element) {
        Element childElement = (Element)thing;
        processElement(theQuery, childElement);
      }
    }

    return theQuery;
  }
}
