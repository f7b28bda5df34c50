/*
 * Reads an XML file whose root holds a map element of named, typed entries into a flat
 * String-to-String map. Parsing runs through parse(File) to build a DOM, then parse(Node) to find
 * the map element, then parseMap to copy each entry. No state is shared between calls. Every
 * failure yields null rather than an exception, and the public debug methods are empty.
 */
package jp.co.cyberagent.coinplaza.coinpusher;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import jp.co.cyberagent.common.CommonConstants;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * デバッグ用のUtilクラスです。
 *
 */
public final class DebugUtils implements CommonConstants {
    private static final boolean DEBUG = false;


    public static void resetLoginStatus(final Activity context, final boolean initCoinCount) {
    }

    public static void checkSharedPref(final Context context) {
    }

    private static void dump(final Map<String, String> map) {
    }

    /**
     * Parser setup errors, malformed XML and I/O errors are each logged as a warning and turned
     * into a null result, so callers must treat null as an unreadable file.
     */
    private static Map<String, String> parse(final File file) {
        final DocumentBuilderFactory fact = DocumentBuilderFactory.newInstance();
        // 外部エンティティを展開しない
        fact.setExpandEntityReferences(false);
        try {
            final DocumentBuilder builder = fact.newDocumentBuilder();
            final Document doc = builder.parse(file);
            return parse(doc);
        } catch (final ParserConfigurationException e) {
            Log.w("ABC", "", e);
        } catch (final SAXException e) {
            Log.w("ABC", "", e);
        } catch (final IOException e) {
            Log.w("ABC", "", e);
        }

        return null;
    }

    /**
     * Only the direct children of the given node are scanned, and a map is built for the first
     * element named map. Later map elements are ignored. Null comes back when there is none, for
     * example for a document whose root element is prefs.
     */
    private static Map<String, String> parse(final Node doc) {
        final NodeList children = doc.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            final Node child = children.item(i);

            if (child.getNodeType() == Node.ELEMENT_NODE) {
                final Element e = (Element) child;
                if (e.getTagName().equals("map")) {
                    final HashMap<String, String> map = new HashMap<String, String>();
                    parseMap(e, map);
                    return map;
                }
            }
        }

        return null;
    }

    /**
     * Copies each direct child element into the map, keyed by its name attribute, which DOM
     * returns as an empty string when the attribute is absent. A repeated name keeps the last
     * value. Tags other than string, boolean, int, long and float are skipped.
     */
    private static void parseMap(final Node node, final Map<String, String> map) {
        final NodeList children = node.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            final Node child = children.item(i);

            if (child.getNodeType() == Node.ELEMENT_NODE) {
                final Element e = (Element) child;
                if (e.getTagName().equals("string")) {

                    //
                    // テキストの値を保存
                    //
                    final Node text = e.getChildNodes().item(0);
                    // A string entry's value is its first child node. So <string
                    // name="a">xyz</string> stores "xyz", while <string name="a"/> has no child
                    // and stores an empty string.
                    map.put(e.getAttribute("name"), text != null ? text.getNodeValue() : "");
                } else if (e.getTagName().equals("boolean")) {

                    //
                    // value属性を保存
                    //
                    map.put(e.getAttribute("name"), e.getAttribute("value"));
                } else if (e.getTagName().equals("int")) {

                    //
                    // value属性を保存
                    //
                    map.put(e.getAttribute("name"), e.getAttribute("value"));
                } else if (e.getTagName().equals("long")) {

                    //
                    // value属性を保存
                    //
                    map.put(e.getAttribute("name"), e.getAttribute("value"));
                } else if (e.getTagName().equals("float")) {

                    //
                    // value属性を保存
                    //
                    map.put(e.getAttribute("name"), e.getAttribute("value"));
                }
            }
        }
    }

    /**
     * コンストラクタです。
     *
     */
    private DebugUtils() {

        // Do nothing
    }

}
