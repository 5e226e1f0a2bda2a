/*
 * Root of a Facturae 3.1 document in the v3.1 namespace. FileHeader is bound to typed classes, and
 * every element that follows it is held as a raw DOM Element in any, so marshalling writes those
 * elements back after the header unchanged.
 */
package com.telnedor.business.formats.facturae31;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import org.w3c.dom.Element;

/**
 * Factura Facturae 3.1. Todo lo que sigue a FileHeader se conserva tal como se ha leído.
 */
@XmlRootElement(name = "Facturae", namespace = "http://www.facturae.es/Facturae/2007/v3.1/Facturae")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Facturae", propOrder = {"fileHeader", "any"})
public class Facturae {

	@XmlElement(name = "FileHeader")
	protected FileHeaderType fileHeader;

	// Catches every child of the root not named FileHeader, in document order.
	@XmlAnyElement
	protected List<Element> any;

	public FileHeaderType getFileHeader() {
		return fileHeader;
	}
}
