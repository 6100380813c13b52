package com.fenletor.hivemq.util.xml;

import java.io.File;
import java.io.IOException;
import java.net.URL;

import javax.xml.XMLConstants;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.SchemaFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

/**
 * Validates XML files against an XML schema.
 */
public class XMLValidator {

    private static final Logger log = LoggerFactory.getLogger(XMLValidator.class);

    /**
     * @return true if the file is valid against the schema; false if it is not, or if the file or
     * the schema cannot be read
     */
    public boolean validateXMLAgainstXSD(final File xmlFile, final URL xsd) {
        if (xsd == null) {
            log.error("No XML schema found to validate {} against", xmlFile.getAbsolutePath());
            return false;
        }
        try {
            SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI).newSchema(xsd).newValidator()
                    .validate(new StreamSource(xmlFile));
            return true;
        } catch (final SAXException e) {
            log.error("{} is not valid: {}", xmlFile.getAbsolutePath(), e.getMessage());
            log.debug("Original exception", e);
            return false;
        } catch (final IOException e) {
            log.error("Could not read {}", xmlFile.getAbsolutePath(), e);
            return false;
        }
    }
}
