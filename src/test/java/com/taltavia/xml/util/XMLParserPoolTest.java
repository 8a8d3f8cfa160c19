/*
 * Checks that a validating DocumentBuilder from XMLParserPool still validates after it is returned
 * with putDocumentBuilder, taken again and its DTD file deleted. The second parse therefore
 * depends on the DTD the first one loaded.
 */
package com.taltavia.xml.util;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

import javax.xml.parsers.DocumentBuilder;

import org.junit.Test;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;

public class XMLParserPoolTest {

    /**
     * Prefixes the body with a DOCTYPE naming root r and pointing at the DTD file's URI.
     */
    static InputSource doc(File dtd, String body) {
        return new InputSource(new ByteArrayInputStream(("<!DOCTYPE r SYSTEM '" + dtd.toURI()
            + "'>" + body).getBytes()));
    }

    @Test
    public void validatingBuilderRejectsInvalidDocumentWithCachedDTD() throws Exception {
        File dtd = File.createTempFile("pool", ".dtd");
        Files.write(dtd.toPath(), "<!ELEMENT r (x)><!ELEMENT x EMPTY>".getBytes());
        DocumentBuilder builder = XMLParserPool.getDocumentBuilder(true, 0L);
        builder.parse(doc(dtd, "<r><x/></r>"));
        XMLParserPool.putDocumentBuilder(builder, 0L);
        // the DTD now comes from the entity cache
        assertTrue(dtd.delete());
        builder = XMLParserPool.getDocumentBuilder(true, 0L);
        try {
            // Element y is not declared in the DTD, so a validating parse must throw, and fail
            // runs only if it does not.
            builder.parse(doc(dtd, "<r><y/></r>"));
            fail("invalid document accepted");
        } catch (SAXParseException e) {
            // The message check ties the failure to the undeclared element rather than to another
            // error, such as the DTD file not being found.
            assertTrue(e.getMessage(), e.getMessage().contains("\"y\" must be declared"));
        }
    }
}
