/*
 * Parses an XML file opened through MathUtil.openStream and returns its root element, or null if
 * reading, parsing or parser setup fails.
 */
package com.valvotia.xml;

import app.game.MathUtil;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * 加载xml文件并返回根元素
 */
public final class XmlLoader {
    /** Document工厂 */
    static DocumentBuilderFactory factory = null;
    /** 文档构造器 */
    static DocumentBuilder builder = null;
    /** 文档句柄 */
    static Document document = null;
    /** inputstream */
    static InputStream input = null;

    /**
     * All parser state lives in static fields, so each call replaces the previous call's factory,
     * builder, document and stream, and concurrent calls would share them.
     */
    public static Element parseXml(String xmlPath) {
        factory = DocumentBuilderFactory.newInstance();
        try {
            builder = factory.newDocumentBuilder();
            input = MathUtil.openStream(xmlPath);
            document = builder.parse(input);
            return document.getDocumentElement();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } finally {
            // The stream is closed on success and on failure alike, after the root element has
            // been taken.
            try {
                if (input != null) {
                    input.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }
}
