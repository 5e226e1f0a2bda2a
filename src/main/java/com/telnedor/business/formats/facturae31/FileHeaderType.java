/*
 * Header of a 3.1 invoice. The four named children are bound in propOrder order, and anything
 * after ThirdParty is kept as DOM elements in any, so a round trip writes those elements back
 * after ThirdParty. SchemaVersion and Modality are only carried through; setters exist for the
 * issuer type and the third party.
 */
package com.telnedor.business.formats.facturae31;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import org.w3c.dom.Element;

/**
 * Cabecera del fichero. Lo que sigue a ThirdParty (Batch...) se conserva tal como se ha leído.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "FileHeaderType", propOrder = {"schemaVersion", "modality", "invoiceIssuerType", "thirdParty", "any"})
public class FileHeaderType {

	@XmlElement(name = "SchemaVersion")
	protected String schemaVersion;

	@XmlElement(name = "Modality")
	protected String modality;

	@XmlElement(name = "InvoiceIssuerType")
	protected InvoiceIssuerTypeType invoiceIssuerType;

	// Left null when the header has no ThirdParty, and marshalling then omits the element.
	@XmlElement(name = "ThirdParty")
	protected ThirdPartyType thirdParty;

	@XmlAnyElement
	protected List<Element> any;

	public void setInvoiceIssuerType(InvoiceIssuerTypeType value) {
		this.invoiceIssuerType = value;
	}

	public void setThirdParty(ThirdPartyType value) {
		this.thirdParty = value;
	}
}
