/*
 * Parses a small pin description through XMLParser with a PinParserFactory subclass, then checks
 * the tree built and the static IXMLElement finders that search it. The XML covers an element
 * renamed from p to pin, an element dropped because of an attribute, an unknown element skipped
 * with its contents, a hex pin number and a nested pin. Both tests parse the same text, so every
 * count and name list below depends on it.
 */
package com.fenvavio.trueview.tests;

import static org.junit.jupiter.api.Assertions.*;

import com.fenvavio.trueview.render.chipview.PinElement;
import com.fenvavio.trueview.render.chipview.PinParserFactory;
import com.fenvavio.utils.xmlparser.IXMLElement;
import com.fenvavio.utils.xmlparser.IXMLElementFactory;
import com.fenvavio.utils.xmlparser.XMLParser;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.xml.sax.Attributes;

/** Issue 3: the xmlparser rules that the jobs rest on (the parser and the static finders). */
class I3XMLParserTest {

	/**
	 * One package root with four children: P0.0, P0.1 holding the nested P0.1a, a hidden p and a
	 * note. The inner pins of the last two must never reach the tree.
	 */
	private static final String XML = "<pins name='pkg'>"
			+ "<p name='P0.0' pin='1' register='PINSEL0'/>"
			+ "<pin name='P0.1' pin='0x2'><pin name='P0.1a' pin='9'/></pin>"
			+ "<p name='P0.2' hidden='true'><pin name='in-ignored'/></p>"
			+ "<note><pin name='in-unsupported'/></note>"
			+ "</pins>";

	/** Pin elements, with "p" mapped to "pin", hidden ones ignored, and the unsupported ones noted. */
	private static class Factory extends PinParserFactory {
		/**
		 * This list is filled by ignoreUnsupported in the order the parser asks, and the first
		 * test expects note to be the only name in it.
		 */
		final List<String> unsupported = new ArrayList<String>();

		@Override
		public String mapElementName(String element) {
			return "p".equals(element) ? "pin" : element;
		}

		@Override
		public boolean ignoreElement(String element, Attributes atts) {
			return "true".equals(atts.getValue("hidden"));
		}

		@Override
		public boolean ignoreUnsupported(String element) {
			unsupported.add(element);
			// Returning true tells the parser to skip the unknown element, and its children go
			// with it.
			return true;
		}
	}

	private static class Parser extends XMLParser {
		Object[] parse(String text, IXMLElementFactory factory) {
			// The text goes to parseXML as UTF-8 bytes, so these tests need no file on disk.
			return parseXML(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), factory);
		}

		/**
		 * This is overridden from XMLParser, but the tests here only call the string overload.
		 */
		@Override
		public Object[] parse(File file) {
			return parseXML(file, new PinParserFactory());
		}

		@Override
		public void dispose() {
		}
	}

	@Test
	void parserBuildsTheFactorysTree() {
		Factory factory = new Factory();
		Object[] roots = new Parser().parse(XML, factory);
		// The array returned is the factory's own root array, not a copy.
		assertSame(roots, factory.getRoot());
		assertEquals(1, roots.length);
		PinElement pkg = (PinElement) roots[0];
		assertEquals(PinElement.iTYPE_PACKAGE, pkg.getType());
		assertNull(pkg.getParent());

		Object[] pins = pkg.getChildren();
		// Of the four children only P0.0 and P0.1 remain; P0.1a stays under P0.1 and is not
		// counted here.
		assertEquals(2, pins.length); // the hidden one and <note> with its contents are left out
		assertEquals(List.of("note"), factory.unsupported);
		PinElement first = (PinElement) pins[0];
		assertEquals("pin", first.getTypeString()); // mapped from <p>
		assertEquals(PinElement.iTYPE_PIN, first.getType());
		assertEquals("PINSEL0", first.getProperty(PinElement.sATTR_REGISTER));
		// pin='0x2' is read back as the number 2, which shows that numeric properties accept hex
		// text.
		assertEquals(2, ((PinElement) pins[1]).getProperty("pin", 0L));
		IXMLElement nested = (IXMLElement) ((PinElement) pins[1]).getChildren()[0];
		assertSame(pins[1], nested.getParent());
		assertSame(pkg, nested.getRoot());
	}

	@Test
	void findersSearchTheWholeSubtree() {
		Object[] roots = new Parser().parse(XML, new Factory());
		IXMLElement pkg = (IXMLElement) roots[0];
		Object[] pins = IXMLElement.findType(roots, PinElement.iTYPE_PIN);
		assertEquals(List.of("P0.0", "P0.1", "P0.1a"), names(pins));
		assertEquals(names(pins), names(IXMLElement.findType(pkg, PinElement.iTYPE_PIN)));
		// With -1 as the type every element matches: pkg, P0.0, P0.1 and P0.1a make four. This
		// shows that the given roots are searched as well as everything under them.
		assertEquals(4, IXMLElement.findType(roots, -1).length); // the given elements too
		// Searching from pkg covers only its descendants, so pkg, the only package, is not found.
		assertEquals(0, IXMLElement.findType(pkg, PinElement.iTYPE_PACKAGE).length); // under pkg only

		// Property values are compared as text, so pin 9 is found through the string "9", and the
		// nested P0.1a is reached from the top.
		assertSame(pins[2], IXMLElement.findTypePropertyMatch(pkg, PinElement.iTYPE_PIN, "pin", "9"));
		assertSame(pins[2], IXMLElement.findTypePropertyMatch(pkg, -1, "name", "P0.1a"));
		// A type filter applies even when the name matches, so P0.1a is not returned as a package.
		assertNull(IXMLElement.findTypePropertyMatch(pkg, PinElement.iTYPE_PACKAGE, "name", "P0.1a"));
		assertEquals(List.of("pkg"), names(IXMLElement.findTypePropertyMatches(roots, -1, "name", "pkg")));
		// Among pkg's direct children only P0.0 carries register PINSEL0, so the search returns a
		// single name.
		assertEquals(List.of("P0.0"), names(IXMLElement.findTypePropertyMatches(pkg.getChildren(), 1, "register", "PINSEL0")));
	}

	/**
	 * Collects getName of each element in array order, so comparing the lists also checks the
	 * order the finders return.
	 */
	private static List<String> names(Object[] elements) {
		List<String> names = new ArrayList<String>();
		for (Object element : elements) {
			names.add(((IXMLElement) element).getName());
		}
		return names;
	}
}
