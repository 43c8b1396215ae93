/*
 * Holds one node of a parsed XML tree: its name, its attributes in document order, its children,
 * and a parent link that addChild sets. Typed getProperty overloads convert attribute text and
 * fall back to a default. Type numbers come from subclasses, which pass their array of supported
 * names to getType(String[]); the base getType gives -1. The static finders all go through
 * collect, a recursive pre-order walk, so a parent is always found before its descendants.
 */
package com.fenvavio.utils.xmlparser;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An element of a parsed XML document: its element name (type string), its attributes as
 * properties, its children and its parent. Subclasses give the type number as the index of the
 * type string in their list of supported element names.
 */
public class IXMLElement implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final String typeString;
	/**
	 * A LinkedHashMap keeps attributes in the order they were set; setting a name again replaces
	 * its value and keeps its position.
	 */
	private final Map<String, String> properties = new LinkedHashMap<String, String>();
	private final List<IXMLElement> children = new ArrayList<IXMLElement>();
	/**
	 * Only addChild sets this link, and getRoot follows it.
	 */
	private IXMLElement parent = null;

	/**
	 * @param typeString the element name
	 */
	public IXMLElement(String typeString)
	{
		this.typeString = typeString;
	}

	/**
	 * @param supported the supported element names
	 * @param name an element name
	 * @return true when name is one of supported
	 */
	protected static boolean isSupported(String[] supported, String name)
	{
		return indexOf(supported, name) >= 0;
	}

	private static int indexOf(String[] supported, String name)
	{
		// This is a linear search with equals that returns the first match; for example, supported
		// {"a","b"} and name "b" give 1, and a null name gives -1.
		for (int i = 0; i < supported.length; i++)
		{
			if (supported[i].equals(name))
			{
				return i;
			}
		}
		return -1;
	}

	/**
	 * @return the type number; -1 here, subclasses return {@link #getType(String[])}
	 */
	public int getType()
	{
		// In the finders, -1 is also the wildcard type, so an element of this base class is found
		// only by searches for any type.
		return -1;
	}

	/**
	 * @param supported the supported element names
	 * @return the index of the type string in supported, -1 when absent
	 */
	protected int getType(String[] supported)
	{
		return indexOf(supported, typeString);
	}

	/**
	 * @return the element name
	 */
	public String getTypeString()
	{
		return typeString;
	}

	/**
	 * Sets a property (the parser sets one per attribute).
	 *
	 * @param name the property name
	 * @param value the value
	 */
	public void setProperty(String name, String value)
	{
		properties.put(name, value);
	}

	/**
	 * @param name the property name
	 * @return the value, or null when the element does not have it
	 */
	public String getProperty(String name)
	{
		return properties.get(name);
	}

	/**
	 * @param name the property name
	 * @param def the default
	 * @return the value, or def when the element does not have it
	 */
	public String getProperty(String name, String def)
	{
		String value = properties.get(name);
		// An attribute that is present but empty gives "", not def.
		return value == null ? def : value;
	}

	/**
	 * @param name the property name
	 * @param def the default
	 * @return the value as a number (decimal, 0x hex or 0 octal), or def when absent or not a
	 *         number
	 */
	public long getProperty(String name, long def)
	{
		String value = properties.get(name);
		try
		{
			// trim lets the text have spaces around it. For example, "0x1F" gives 31, "010" gives
			// 8 and "-5" gives -5. A value out of the range of long also throws
			// NumberFormatException and so gives def.
			return value == null ? def : Long.decode(value.trim());
		}
		catch (NumberFormatException e)
		{
			return def;
		}
	}

	/**
	 * @param name the property name
	 * @param def the default
	 * @return true when the value is "true" (any case), def when absent
	 */
	public boolean getProperty(String name, boolean def)
	{
		String value = properties.get(name);
		// Any text other than "true" in some case, such as "yes", "1" or "", gives false rather
		// than def.
		return value == null ? def : Boolean.parseBoolean(value.trim());
	}

	/**
	 * @return the "id" property
	 */
	public String getID()
	{
		return getProperty("id"); //$NON-NLS-1$
	}

	/**
	 * @return the "name" property
	 */
	public String getName()
	{
		return getProperty("name"); //$NON-NLS-1$
	}

	/**
	 * @return the "description" property
	 */
	public String getDescription()
	{
		return getProperty("description"); //$NON-NLS-1$
	}

	/**
	 * Appends a child and makes this element its parent.
	 *
	 * @param child the child
	 */
	public void addChild(IXMLElement child)
	{
		// The parent is set before the child is appended, so the child's getRoot already ends at
		// this element's root.
		child.parent = this;
		children.add(child);
	}

	/**
	 * @return the parent, null for a top-level element
	 */
	public IXMLElement getParent()
	{
		return parent;
	}

	/**
	 * @return the top-level element this element belongs to (itself when it has no parent)
	 */
	public IXMLElement getRoot()
	{
		IXMLElement root = this;
		while (root.parent != null)
		{
			root = root.parent;
		}
		return root;
	}

	/**
	 * @return the children in document order, an empty array when there are none
	 */
	public Object[] getChildren()
	{
		// toArray returns a new array each time, so changing the returned array does not change
		// the children list.
		return children.toArray();
	}

	/**
	 * @return true when the element has children
	 */
	public boolean hasChildren()
	{
		return !children.isEmpty();
	}

	/**
	 * Finds the elements of a type among the given elements and all their descendants, depth
	 * first in document order.
	 *
	 * @param elements the elements to search, may be null
	 * @param type the type number, -1 for any
	 * @return the elements found, an empty array when none
	 */
	public static Object[] findType(Object[] elements, int type)
	{
		return findTypePropertyMatches(elements, type, null, null);
	}

	/**
	 * Finds the elements of a type among the descendants of an element, depth first in document
	 * order (the element itself is not included).
	 *
	 * @param element the element to search under
	 * @param type the type number, -1 for any
	 * @return the elements found, an empty array when none
	 */
	public static Object[] findType(IXMLElement element, int type)
	{
		return findType(element.getChildren(), type);
	}

	/**
	 * Finds the first descendant of root, depth first in document order, of a type whose property
	 * equals value.
	 *
	 * @param root the element to search under (not included)
	 * @param type the type number, -1 for any
	 * @param property the property name
	 * @param value the value to match; null matches nothing
	 * @return the element, or null when none matches
	 */
	public static Object findTypePropertyMatch(IXMLElement root, int type, String property, String value)
	{
		// Returning on a null value keeps property matching from being skipped, since in collect a
		// null property would match every element.
		if (root == null || value == null)
		{
			return null;
		}
		Object[] matches = findTypePropertyMatches(root.getChildren(), type, property, value);
		// All matches are collected before the first is taken, so the whole subtree is walked even
		// when an early element matches.
		return matches.length == 0 ? null : matches[0];
	}

	/**
	 * Finds all elements of a type whose property equals value, among the given elements and all
	 * their descendants, depth first in document order.
	 *
	 * @param elements the elements to search, may be null
	 * @param type the type number, -1 for any
	 * @param property the property name; null matches every element of the type
	 * @param value the value to match
	 * @return the elements found, an empty array when none
	 */
	public static Object[] findTypePropertyMatches(Object[] elements, int type, String property, String value)
	{
		List<Object> found = new ArrayList<Object>();
		collect(elements, type, property, value, found);
		return found.toArray();
	}

	private static void collect(Object[] elements, int type, String property, String value, List<Object> found)
	{
		if (elements == null)
		{
			return;
		}
		for (Object object : elements)
		{
			if (object instanceof IXMLElement)
			{
				IXMLElement element = (IXMLElement) object;
				// For a tree A(B(C),D) with type -1 and a null property, the order is A, B, C, D.
				// With a property given, a missing attribute yields null, which never equals
				// value.
				if ((type == -1 || element.getType() == type)
						&& (property == null || (value != null && value.equals(element.getProperty(property)))))
				{
					found.add(element);
				}
				// The walk descends into every element, matched or not; objects that are not
				// IXMLElement are passed over together with anything under them.
				collect(element.getChildren(), type, property, value, found);
			}
		}
	}
}
