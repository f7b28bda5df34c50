/*
 * Replacement for the GClue font library's FntXmlParser: reads a BMFont XML (.fnt) file into
 * FntData (common line metrics, pages and chars).
 */
package com.gclue.util.font;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class FntXmlParser {

    public FntData parse(InputStream in) throws IOException {
        Document document;
        try {
            document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("not a BMFont XML file", e);
        } finally {
            in.close();
        }
        FntData data = new FntData();
        NodeList common = document.getElementsByTagName("common");
        if (common.getLength() == 0) {
            throw new IOException("no common element");
        }
        data.lineHeight = number((Element) common.item(0), "lineHeight");
        NodeList pages = document.getElementsByTagName("page");
        for (int i = 0; i < pages.getLength(); i++) {
            Element page = (Element) pages.item(i);
            data.pages.put(number(page, "id"), page.getAttribute("file"));
        }
        NodeList chars = document.getElementsByTagName("char");
        for (int i = 0; i < chars.getLength(); i++) {
            Element element = (Element) chars.item(i);
            FntData.Glyph glyph = new FntData.Glyph();
            glyph.x = number(element, "x");
            glyph.y = number(element, "y");
            glyph.width = number(element, "width");
            glyph.height = number(element, "height");
            glyph.xoffset = number(element, "xoffset");
            glyph.yoffset = number(element, "yoffset");
            glyph.xadvance = number(element, "xadvance");
            glyph.page = number(element, "page");
            data.glyphs.put(number(element, "id"), glyph);
        }
        return data;
    }

    private static int number(Element element, String name) throws IOException {
        String value = element.getAttribute(name);
        try {
            return value.isEmpty() ? 0 : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            throw new IOException("bad " + name + ": " + value, e);
        }
    }
}
