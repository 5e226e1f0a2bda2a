/*
 * Binds the tax identification of a party: person type, residence type and number, written in that
 * order by propOrder. The enum fields convert to and from their letter codes. The setters fill a
 * new identification, and no getters are offered.
 */
package com.telnedor.business.formats.facturae30;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Identificación fiscal.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TaxIdentificationType", propOrder = {"personTypeCode", "residenceTypeCode", "taxIdentificationNumber"})
public class TaxIdentificationType {

	@XmlElement(name = "PersonTypeCode")
	protected PersonTypeCodeType personTypeCode;

	@XmlElement(name = "ResidenceTypeCode")
	protected ResidenceTypeCodeType residenceTypeCode;

	// Kept as a plain string; no format check is made here.
	@XmlElement(name = "TaxIdentificationNumber")
	protected String taxIdentificationNumber;

	public void setPersonTypeCode(PersonTypeCodeType value) {
		this.personTypeCode = value;
	}

	public void setResidenceTypeCode(ResidenceTypeCodeType value) {
		this.residenceTypeCode = value;
	}

	public void setTaxIdentificationNumber(String value) {
		this.taxIdentificationNumber = value;
	}
}
