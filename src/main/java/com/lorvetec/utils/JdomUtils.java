/*
 * Reads and writes JDOM documents as XML and finds elements by name in a tree. Each writer builds
 * an XMLOutputter with a two-space indent and new lines, using the named encoding or the
 * outputter's default when encoding is null, and prints then rethrows any IOException. Each reader
 * makes a SAXBuilder, runs it through disableExternalEntities before building, and turns
 * JDOMException parse failures into IOException with a generic message.
 */
package com.lorvetec.utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.util.Iterator;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

public class JdomUtils {
	
	public static void writeDocToFile(Document document, String filename, String encoding) throws IOException{
		XMLOutputter outputter;
		if (encoding == null){
			outputter = new XMLOutputter("  ", true);
		} else {
			outputter = new XMLOutputter("  ", true, encoding);	
		}
		File file = new File(filename);
		// Only the file writer normalizes text, so the same document's text whitespace can differ
		// between file and stream output.
		outputter.setTextNormalize(true);
		
		try {
			// The outputter writes the stream in the encoding the XML declaration names.
			OutputStream out = new FileOutputStream(file);
			try {
				outputter.output(document, out);
			} finally {
				// This method opens the file stream, so it closes it here even when output fails.
				out.close();
			}
		} catch (IOException ex){
			// Write errors are printed and thrown on to the caller.
			ex.printStackTrace();
			throw ex;
		}
	}
	
	public static void writeDocToStream(Document document, OutputStream out, String encoding) throws IOException{
		XMLOutputter outputter;
		if (encoding == null){
			outputter = new XMLOutputter("  ", true);
		} else {
			outputter = new XMLOutputter("  ", true, encoding);	
		}

		try {
			// The caller's stream is left open, and the caller must close it.
			outputter.output(document, out);
		} catch (IOException ex){
			ex.printStackTrace();
			throw ex;
		}
	}
	
	public static void writeDocToStream(Document document, Writer out, String encoding) throws IOException{
		XMLOutputter outputter;
		if (encoding == null){
			outputter = new XMLOutputter("  ", true);
		} else {
			outputter = new XMLOutputter("  ", true, encoding);
		}

		try {
			// A Writer encodes characters itself, so its charset should agree with the encoding
			// written in the declaration.
			outputter.output(document, out);
		} catch (IOException ex){
			ex.printStackTrace();
			throw ex;
		}
	}
	
	public static Document readDocFromFile(String filename) throws IOException{
		Document doc = null;
		File file = new File(filename);
		if (!file.exists()){
			// The check runs before parsing, so a missing file gives FileNotFoundException, a
			// subclass of IOException.
			throw new FileNotFoundException("File not found");
		}
		SAXBuilder sb = new SAXBuilder();
		disableExternalEntities(sb);
		
		try {
			doc = sb.build(file);
		} catch (JDOMException ex){
			ex.printStackTrace();
			// Parse details reach only the printed stack trace; the thrown message does not carry
			// them.
			throw new IOException("Error parsing file.  File contents not understood.");
		}
		return doc;
	}

	public static Document readDocFromStream(InputStream in) throws IOException{
		Document doc = null;
		SAXBuilder sb = new SAXBuilder();
		disableExternalEntities(sb);
		
		try {
			doc = sb.build(in);
		} catch (JDOMException ex){
			ex.printStackTrace();
			throw new IOException("Error parsing document. Stream contents not understood.");
		}
		return doc;
	}
	
	public static Document readDocFromStream(Reader in) throws IOException{
		Document doc = null;
		SAXBuilder sb = new SAXBuilder();
		disableExternalEntities(sb);
		
		try {
			doc = sb.build(in);
		} catch (JDOMException ex){
			ex.printStackTrace();
			throw new IOException("Error parsing document. Stream contents not understood.");
		}
		return doc;
	}
	
	//keeps the parser from resolving external entities
	private static void disableExternalEntities(SAXBuilder sb){
		// The builder must get these settings before build is called, which is why each reader
		// calls this right after creating its builder.
		sb.setFeature("http://xml.org/sax/features/external-general-entities", false);
		sb.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	}
	
	//depth-first search for the first descendant element with the given name
	public static Element findElement(Element parent, String name){
		
		List children = parent.getChildren();
		Iterator it = children.iterator();
		Element next = null;
		Element kid = null;
		// Children are checked in document order, and each subtree is searched before the next
		// sibling. With children A (which holds x) and x, the x inside A is returned. The parent
		// itself is never matched.
		while (it.hasNext()){
			next = (Element)it.next();
			if (next.getName().equals(name)){
				return next;
			}
			kid = findElement(next, name);
			if (kid != null) return kid;
		}
		return null;
	}

}
