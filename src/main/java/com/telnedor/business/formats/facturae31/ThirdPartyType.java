package com.telnedor.business.formats.facturae31;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Tercero que expide la factura.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ThirdPartyType", propOrder = {"taxIdentification", "legalEntity"})
public class ThirdPartyType {

	@XmlElement(name = "TaxIdentification")
	protected TaxIdentificationType taxIdentification;

	@XmlElement(name = "LegalEntity")
	protected LegalEntityType legalEntity;

	public void setTaxIdentification(TaxIdentificationType value) {
		this.taxIdentification = value;
	}

	public void setLegalEntity(LegalEntityType value) {
		this.legalEntity = value;
	}
}
