/*
 * Binds the third party that issues the invoice. TaxIdentification and LegalEntity become typed
 * objects, and any other child, such as Individual, is kept as DOM elements in any and written
 * back after LegalEntity.
 */
package com.telnedor.business.formats.facturae30;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import org.w3c.dom.Element;

/**
 * Tercero que expide la factura. Una persona física (Individual) se conserva tal como se ha leído.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ThirdPartyType", propOrder = {"taxIdentification", "legalEntity", "any"})
public class ThirdPartyType {

	@XmlElement(name = "TaxIdentification")
	protected TaxIdentificationType taxIdentification;

	// Null when the party is an individual; the individual's data then sits in any.
	@XmlElement(name = "LegalEntity")
	protected LegalEntityType legalEntity;

	@XmlAnyElement
	protected List<Element> any;

	public void setTaxIdentification(TaxIdentificationType value) {
		this.taxIdentification = value;
	}

	public void setLegalEntity(LegalEntityType value) {
		this.legalEntity = value;
	}
}
