/*
 * Parses XML with the JDK SAX parser into IXMLElement trees that an IXMLElementFactory maps,
 * filters and creates. parseXML(File) first checks a static cache keyed by factory id and path. On
 * a miss it opens the file and hands the stream to parseXML(InputStream), which runs
 * ElementHandler. The handler copies each attribute into a property and keeps a stack of open
 * elements to attach children. Every successful parse is handed to factory.setRoot, and successful
 * parses with caching factories are stored with the file's modification time.
 */
package com.fenvavio.utils.xmlparser;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.eclipse.core.runtime.ILog;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Base of the XML parsers: a SAX parse that builds a tree of {@link IXMLElement}s through an
 * {@link IXMLElementFactory}, each attribute becoming a property. Files parsed with a factory that
 * uses the cache are parsed again only when they change.
 */
public abstract class XMLParser
{
	/** Parsed files by factory id and path, shared by all parsers. */
	private static final Map<String, CacheEntry> cache = new HashMap<String, CacheEntry>();

	private static class CacheEntry
	{
		final long lastModified;
		final Object[] root;

		CacheEntry(long lastModified, Object[] root)
		{
			this.lastModified = lastModified;
			this.root = root;
		}
	}

	/**
	 * Parses a file.
	 *
	 * @param file the XML file
	 * @return the top-level elements, or null when the file cannot be parsed
	 */
	public abstract Object[] parse(File file);

	/**
	 * Releases what the parser holds.
	 */
	public abstract void dispose();

	/**
	 * Parses a file with the factory. When the factory uses the cache and the file has not changed
	 * since it was last parsed with a factory of the same id, the earlier elements are returned.
	 *
	 * @param file the XML file
	 * @param factory the element factory
	 * @return the top-level elements, also handed to factory.setRoot; null on error (logged)
	 */
	protected Object[] parseXML(File file, IXMLElementFactory factory)
	{
		String path = file.getAbsolutePath();
		// A key such as "ids|/tmp/a.xml" keeps the elements of different factories for the same
		// file apart.
		String key = factory.getID() + '|' + path;
		// The time is read before parsing, so if the file changes during the parse, the stored
		// time is older and the next call parses the file again.
		long lastModified = file.lastModified();
		if (factory.useCache())
		{
			// The lock is held only around the lookup and the store, never during a parse, so two
			// threads can parse the same file at once; the later put wins.
			synchronized (cache)
			{
				CacheEntry entry = cache.get(key);
				if (entry != null && entry.lastModified == lastModified)
				{
					// On a hit setCurrentFile is not called, and every caller gets the same array
					// and the same element objects.
					factory.setRoot(entry.root);
					return entry.root;
				}
			}
		}
		// The current file is set before parsing so that describe can name the file in warnings
		// and errors.
		factory.setCurrentFile(path);
		Object[] root;
		try (InputStream in = new FileInputStream(file))
		{
			root = parseXML(in, factory);
		}
		catch (IOException e)
		{
			// This catches failures to open or close the file, including a missing file; read
			// errors during the parse are caught in parseXML(InputStream).
			ILog.of(XMLParser.class).error("Cannot read " + path, e); //$NON-NLS-1$
			return null;
		}
		// A failed parse is not cached, so a broken file is parsed again on every call.
		if (root != null && factory.useCache())
		{
			synchronized (cache)
			{
				cache.put(key, new CacheEntry(lastModified, root));
			}
		}
		return root;
	}

	/**
	 * Parses a document from a stream with the factory; the stream is not closed.
	 *
	 * @param in the document
	 * @param factory the element factory
	 * @return the top-level elements, also handed to factory.setRoot; null on error (logged)
	 */
	protected Object[] parseXML(InputStream in, IXMLElementFactory factory)
	{
		ElementHandler handler = new ElementHandler(factory);
		try
		{
			// A default SAXParserFactory is not namespace-aware, so the handler uses qName, the
			// name as written with any prefix.
			SAXParserFactory.newInstance().newSAXParser().parse(factory.filterStream(in), handler);
		}
		catch (ParserConfigurationException | SAXException | IOException e)
		{
			// setRoot is not called on failure, so the factory keeps its previous root.
			ILog.of(XMLParser.class).error("XML error in " + describe(factory) + ": " + e.getMessage(), e); //$NON-NLS-1$ //$NON-NLS-2$
			return null;
		}
		Object[] root = handler.roots.toArray();
		factory.setRoot(root);
		return root;
	}

	private static String describe(IXMLElementFactory factory)
	{
		String file = factory.getCurrentFile();
		// With no current file set, a factory with id "ids" is described as "ids document".
		return file == null ? factory.getID() + " document" : file; //$NON-NLS-1$
	}

	/**
	 * Builds the element tree; a skipped element is pushed as null so that everything inside it
	 * is skipped too.
	 */
	private static class ElementHandler extends DefaultHandler
	{
		private final IXMLElementFactory factory;
		private final List<IXMLElement> roots = new ArrayList<IXMLElement>();
		private final Deque<Object> open = new ArrayDeque<Object>();
		/**
		 * ArrayDeque does not accept null, so a shared marker object stands for a skipped element
		 * on the stack.
		 */
		private static final Object SKIPPED = new Object();

		ElementHandler(IXMLElementFactory factory)
		{
			this.factory = factory;
		}

		@Override
		public InputSource resolveEntity(String publicId, String systemId)
		{
			InputStream stream = factory.getStream(systemId);
			// Returning an empty source instead of null keeps the SAX parser from opening the
			// system id itself, so an entity the factory cannot resolve expands to nothing.
			return stream == null ? new InputSource(new ByteArrayInputStream(new byte[0])) : new InputSource(stream);
		}

		@Override
		public void startElement(String uri, String localName, String qName, Attributes atts)
		{
			// Everything inside a skipped element is pushed as a marker without asking the
			// factory, so it is never logged, and each push still pairs with a pop in endElement.
			if (!open.isEmpty() && open.peek() == SKIPPED)
			{
				open.push(SKIPPED);
				return;
			}
			// The mapped name goes to every factory call; the warning shows the name as written.
			String name = factory.mapElementName(qName);
			boolean ignored = factory.ignoreElement(name, atts);
			// ignoreElement is asked first, and an element it ignores is never logged as
			// unsupported.
			if (ignored || !factory.elementSupported(name))
			{
				if (!ignored && !factory.ignoreUnsupported(name))
				{
					ILog.of(XMLParser.class).warn("Unsupported element <" + qName + "> skipped in " + describe(factory)); //$NON-NLS-1$ //$NON-NLS-2$
				}
				open.push(SKIPPED);
				return;
			}
			IXMLElement element = factory.newElement(name);
			for (int i = 0; i < atts.getLength(); i++)
			{
				element.setProperty(atts.getQName(i), atts.getValue(i));
			}
			// An empty stack means a top-level element; otherwise the top is an element, because a
			// marker on top returned above.
			if (open.isEmpty())
			{
				roots.add(element);
			}
			else
			{
				((IXMLElement) open.peek()).addChild(element);
			}
			open.push(element);
		}

		@Override
		public void endElement(String uri, String localName, String qName)
		{
			// There is one pop for each push in startElement, skipped or not, so the stack stays
			// in step with the document's nesting.
			open.pop();
		}
	}
}
