/*
 * Parses an XML string into a XOM document and returns it re-serialized as text, either canonical
 * or indented by two spaces; each call uses its own parser and buffer.
 */
package com.norvabex.io.xml;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import nu.xom.Builder;
import nu.xom.Document;
import nu.xom.ParsingException;
import nu.xom.Serializer;
import nu.xom.ValidityException;
import nu.xom.canonical.Canonicalizer;

public class XmlTransformer
{

  public static enum Op
  {
    CANONICALIZE, PRETTIFY
  }


  private static String canonicalize(Document inDoc) throws IOException
  {
    ByteArrayOutputStream outs = new ByteArrayOutputStream();
    new Canonicalizer(outs).write(inDoc);
    return outs.toString("UTF-8");
  }


  private static String prettify(Document inDoc) throws IOException
  {
    ByteArrayOutputStream outs = new ByteArrayOutputStream();
    Serializer s = new Serializer(outs);
    s.setIndent(2);
    s.setPreserveBaseURI(true);
    s.write(inDoc);
    // Flushing pushes the serializer's buffered output into outs before it is decoded.
    s.flush();
    return outs.toString("UTF-8");
  }


  /**
   * Использовать предпочтительно для быстрых однократных операций над документом.
   */
  public static String transform(String inXml, Op op) throws ValidityException, ParsingException, IOException
  {
    Builder b = new Builder();
    // Parsed as document text with no base URI; malformed input throws ParsingException here.
    Document inDoc = b.build(inXml, null);

    // Any op other than CANONICALIZE, null included, is prettified.
    if (op == Op.CANONICALIZE)
      return canonicalize(inDoc);
    else
      return prettify(inDoc);
  }


  private XmlTransformer()
  {
  }

}
