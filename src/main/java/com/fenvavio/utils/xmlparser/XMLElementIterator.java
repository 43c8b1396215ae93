/*
 * Iterates over a snapshot of an element's children taken at construction, one by one in document
 * order.
 */
package com.fenvavio.utils.xmlparser;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iterates over the children of an element, in document order.
 */
public class XMLElementIterator implements Iterator<Object>
{
	private final Object[] children;
	private int next = 0;

	/**
	 * @param element the element whose children are iterated
	 */
	public XMLElementIterator(IXMLElement element)
	{
		// getChildren returns a fresh array, so children added after this point are not seen by
		// the iterator.
		children = element.getChildren();
	}

	/**
	 * @return true while children are left
	 */
	@Override
	public boolean hasNext()
	{
		return next < children.length;
	}

	/**
	 * @return the next child
	 */
	@Override
	public Object next()
	{
		if (!hasNext())
		{
			throw new NoSuchElementException();
		}
		return children[next++];
	}
}
