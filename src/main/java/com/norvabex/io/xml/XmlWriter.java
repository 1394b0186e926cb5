/*
 * Turns method calls into SAX events on a JAXP identity TransformerHandler, which serializes them
 * as XML to the given Writer. The caller drives it like a SAX source: startDocument first, then
 * balanced start and end element calls with text between, and endDocument last. Name-only
 * overloads pass null namespace URI and local name, so elements and attributes are known by
 * qualified name alone. The attribute shortcuts all refill one shared AttributesImpl, so two
 * threads must not use one instance at once.
 */
package com.norvabex.io.xml;

import com.norvabex.StringUtil;

import java.io.Writer;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Класс упрощает запись XML сценариев.
 * 
 */
public class XmlWriter
{
  /**
   * One factory serves every writer; the cast needs the platform's default TransformerFactory to
   * support SAX, or class initialization fails with ClassCastException.
   */
  private static final SAXTransformerFactory factory;
  static
  {
    factory = (SAXTransformerFactory) TransformerFactory.newInstance();
  }

  private final TransformerHandler h;
  /**
   * Reused attribute list: each Attr shortcut clears and refills it before its start event.
   */
  private final AttributesImpl atCache = new AttributesImpl();


  public XmlWriter(Writer w, boolean writeHeader, int indentAmmount)
  {
    try
    {
      h = factory.newTransformerHandler();
    } catch (TransformerConfigurationException e)
    {
      throw new IllegalStateException(e);
    }
    Transformer t = h.getTransformer();
    t.setOutputProperty(OutputKeys.METHOD, "xml");
    t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
    // A positive indentAmmount turns indenting on with that width; zero or negative turns it off.
    if (indentAmmount > 0)
    {
      t.setOutputProperty(OutputKeys.INDENT, "yes");
      // величина отступа задаётся под обоими вариантами ключа Xalan
      String ia = String.valueOf(indentAmmount);
      t.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", ia);
      t.setOutputProperty("{http://xml.apache.org/xalan}indent-amount", ia);
    }
    else
    {
      t.setOutputProperty(OutputKeys.INDENT, "no");
    }
    // The value is inverted because the output property names the omission of the declaration, not
    // its presence.
    t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, writeHeader ? "no" : "yes");
    // With a Writer target the serializer emits characters, and turning them into bytes is the
    // Writer's job.
    Result out = new StreamResult(w);
    h.setResult(out);
  }
  
  
  /**
   * Создаёт элемент с тэгом start и текстовым содержимым value.
   */
  public void addElement(String start, String value) throws SAXException
  {
    startElement(start);
    characters(value);
    endElement(start);
  }


  /**
   * Вывод символьной строки.
   */
  public void characters(char ch[], int start, int length) throws SAXException
  {
    h.characters(ch, start, length);
  }


  /**
   * Unlike the char-array form, the string is first passed through StringUtil.makeSafe and then
   * sent as one characters event.
   */
  public void characters(String val) throws SAXException
  {
    char d[] = StringUtil.makeSafe(val).toCharArray();
    h.characters(d, 0, d.length);
  }


  /**
   * Лаконичная запись тэга только с биндингом атрибутов.
   */
  public void emptyElement(String qName, Attributes atts) throws SAXException
  {
    emptyElement(null, null, qName, atts);
  }


  /**
   * Пишет пустой тэг qName с атрибутами atts. 
   */
  public void emptyElement(String uri, String localName, String qName, Attributes atts)
      throws SAXException
  {
    startElement(uri, localName, qName, atts);
    endElement(uri, localName, qName);
  }


  /**
   * Пишет пустой тэг qName с одним атрибутом.
   */
  public void emptyElementAttr(String qName, String attrName, String attrValue) throws SAXException
  {
    // Clearing first drops attributes left from the previous shortcut call; without it they would
    // be written again on this tag.
    atCache.clear();
    atCache.addAttribute(null, null, attrName, "CDATA", attrValue);
    emptyElement(null, null, qName, atCache);
  }


  /**
   * Пишет пустой тэг qName с двумя атрибутами.
   */
  public void emptyElementAttr(String qName, String attr1Name, String attr1Value, String attr2Name,
      String attr2Value) throws SAXException
  {
    atCache.clear();
    atCache.addAttribute(null, null, attr1Name, "CDATA", attr1Value);
    atCache.addAttribute(null, null, attr2Name, "CDATA", attr2Value);
    emptyElement(null, null, qName, atCache);
  }


  /**
   * Ends the SAX sequence that startDocument opened; call it once, after the last element is
   * closed.
   */
  public void endDocument() throws SAXException
  {
    h.endDocument();
  }


  public void endElement(String name) throws SAXException
  {
    h.endElement(null, null, name);
  }


  public void endElement(String uri, String localName, String qName) throws SAXException
  {
    h.endElement(uri, localName, qName);
  }


  public void setDocumentLocator(Locator locator)
  {
    h.setDocumentLocator(locator);
  }


  /**
   * Must be called before any element or text event is sent.
   */
  public void startDocument() throws SAXException
  {
    h.startDocument();
  }


  public void startElement(String name) throws SAXException
  {
    startElement(null, null, name, null);
  }


  /**
   * Открывает тэг name с атрибутами atts.
   */
  public void startElement(String name, Attributes atts) throws SAXException
  {
    startElement(null, null, name, atts);
  }


  public void startElement(String uri, String localName, String qName) throws SAXException
  {
    startElement(uri, localName, qName, null);
  }


  public void startElement(String uri, String localName, String qName, Attributes att)
      throws SAXException
  {
    h.startElement(uri, localName, qName, att);
  }


  /**
   * Открывает тэг name с одним атрибутом.
   */
  public void startElementAttr(String name, String attrName, String attrValue) throws SAXException
  {
    atCache.clear();
    atCache.addAttribute(null, null, attrName, "CDATA", attrValue);
    startElement(null, null, name, atCache);
  }


  /**
   * Открывает тэг name с двумя атрибутами.
   */
  public void startElementAttr(String name, String attr1Name, String attr1Value, String attr2Name,
      String attr2Value) throws SAXException
  {
    atCache.clear();
    atCache.addAttribute(null, null, attr1Name, "CDATA", attr1Value);
    atCache.addAttribute(null, null, attr2Name, "CDATA", attr2Value);
    startElement(null, null, name, atCache);
  }


  public void startElementAttr(String name, String attr1Name, String attr1Value, String attr2Name,
      String attr2Value, String attr3Name, String attr3Value) throws SAXException
  {
    atCache.clear();
    atCache.addAttribute(null, null, attr1Name, "CDATA", attr1Value);
    atCache.addAttribute(null, null, attr2Name, "CDATA", attr2Value);
    atCache.addAttribute(null, null, attr3Name, "CDATA", attr3Value);
    startElement(null, null, name, atCache);
  }


  /**
   * Создаёт тэг с текстовым содержимым и одним атрибутом. 
   */
  public void textElement(String name, String attrName, String attrValue, String text)
      throws SAXException
  {
    // Ends the element through the handler directly, with null URI and local name, just as
    // endElement(name) does.
    startElementAttr(name, attrName, attrValue);
    characters(text);
    h.endElement(null, null, name);
  }


  /**
   * Создаёт тэг name с текстовым содержимым text.
   */
  public void textElement(String name, String text) throws SAXException
  {
    // Mind the argument order: the three-argument form takes text second and attributes third,
    // unlike textElement(name, attrName, attrValue, text).
    this.textElement(name, text, null);
  }


  public void textElement(String name, String text, Attributes attrs) throws SAXException
  {
    // Skips the wrapper methods but sends the same start, text and end events; attrs is null when
    // called from textElement(name, text).
    h.startElement(null, null, name, attrs);
    characters(text);
    h.endElement(null, null, name);
  }
}
