/*
 * Reads and writes JDOM XML documents and searches an element tree by name. The writers build an
 * XMLOutputter that indents with two spaces and adds newlines, using the given encoding, or the
 * library default when encoding is null. The readers share createBuilder, whose entity resolver
 * answers every external entity with empty input, so a referenced DTD is never fetched. Parse
 * errors are printed and rethrown as IOException, so callers handle one exception type.
 */
package org.calsalix.query;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.util.Iterator;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class JdomUtils
{
	public static void writeDocToFile(Document document, String filename, String encoding) throws IOException
	{
		XMLOutputter outputter= null;
		if(encoding == null)
		{
			outputter = new XMLOutputter ("  ", true);
		}
		else
		{
			outputter = new XMLOutputter ("  ", true, encoding);
		}
		File file = new File(filename);
		
		// The outputter writes the stream in the encoding its declaration names.
		OutputStream out;
		// An IOException from opening, writing or closing is printed and rethrown unchanged, and
		// the finally block closes the stream even when output fails.
		try
		{
			out = new FileOutputStream(file);
			try
			{
				outputter.output(document, out);
			}
			finally
			{
				out.close();
			}
		}
		catch(IOException ex)
		{
			ex.printStackTrace();
			throw ex;
		}
	}

	public static void writeDocToStream(Document document, OutputStream out, String encoding) throws IOException
	{
		XMLOutputter outputter= null;
		if(encoding == null)
		{
			outputter = new XMLOutputter ("  ", true);
		}
		else
		{
			outputter = new XMLOutputter ("  ", true, encoding);
		}
		
		try
		{
			// The caller's stream is left open; closing it is the caller's job.
			outputter.output(document, out);
		}
		catch(IOException ex)
		{
			ex.printStackTrace();
			throw ex;
		}
	}

	public static void writeDocToStream(Document document, Writer out, String encoding) throws IOException
	{
		XMLOutputter outputter= null;
		if(encoding == null)
		{
			outputter = new XMLOutputter ("  ", true);
		}
		else
		{
			outputter = new XMLOutputter ("  ", true, encoding);
		}
		
		try
		{
			outputter.output(document, out);
		}
		catch(IOException ex)
		{
			ex.printStackTrace();
			throw ex;
		}
	}

	public static Document readDocFromFile(String filename) throws IOException
	{
		Document doc = null;
		File file= new File(filename);
		
		// This check makes a missing file raise FileNotFoundException rather than a parse error.
		if(!file.exists())
		{
			throw new FileNotFoundException("File not found");
		}
		
		SAXBuilder sb = createBuilder();
		try
		{
			doc = sb.build(file);
		}
		catch(JDOMException ex)
		{
			ex.printStackTrace();
			// The parser's detail appears only in the printed trace, because the thrown
			// IOException has a fixed message.
			throw new IOException("Error parsing file.  File contents not understood.");
		}
		
		return doc;
	}
    
	public static Document readDocFromStream(InputStream in) throws IOException
	{
		Document doc = null;
		
		SAXBuilder sb = createBuilder();
		try
		{
			doc = sb.build(in);
		}
		catch(JDOMException ex)
		{
			ex.printStackTrace();
			throw new IOException("Error parsing document. Stream contents not understood.");
		}
		
		return doc;
	}

	public static Document readDocFromStream(Reader in) throws IOException
	{
		Document doc = null;
		
		SAXBuilder sb = createBuilder();
		try
		{
			doc = sb.build(in);
		}
		catch(JDOMException ex)
		{
			ex.printStackTrace();
			throw new IOException("Error parsing document. Stream contents not understood.");
		}
		
		return doc;
	}

	private static SAXBuilder createBuilder()
	{
		SAXBuilder sb = new SAXBuilder();
		sb.setEntityResolver(new EntityResolver()
		{
			public InputSource resolveEntity(String publicId, String systemId)
			{
				return new InputSource(new StringReader(""));
			}
		});
		return sb;
	}

	/**
	 * Depth-first, pre-order search. Each child is tested before its descendants, and a whole
	 * subtree is searched before later siblings. So for <a><b><c/></b><c/></a>, searching a for
	 * "c" returns the c inside b. The parent itself is never matched, and the result is null when
	 * nothing matches.
	 */
	public static Element findElement(Element parent, String name)
	{
		List children = parent.getChildren();
		for(Iterator it=children.iterator(); it.hasNext(); )
		{
			Element next = (Element)(it.next());
			if(next.getName().equals(name))
			    return next;
			else
			{
			    Element kid = findElement(next, name);
			    if(kid != null)
        			return kid;
			}
		}
		
		return null;
	}
}
