package com.telnedor.business.formats.facturae30;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Persona jurídica.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "LegalEntityType", propOrder = {"corporateName", "addressInSpain"})
public class LegalEntityType {

	@XmlElement(name = "CorporateName")
	protected String corporateName;

	@XmlElement(name = "AddressInSpain")
	protected AddressType addressInSpain;

	public void setCorporateName(String value) {
		this.corporateName = value;
	}

	public void setAddressInSpain(AddressType value) {
		this.addressInSpain = value;
	}
}
