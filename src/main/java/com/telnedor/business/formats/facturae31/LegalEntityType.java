package com.telnedor.business.formats.facturae31;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import org.w3c.dom.Element;

/**
 * Persona jurídica. Lo que va entre CorporateName y la dirección (TradeName, RegistrationData), una
 * dirección en el extranjero y ContactDetails se conservan tal como se han leído.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "LegalEntityType", propOrder = {"corporateName", "any", "addressInSpain", "contactDetails"})
public class LegalEntityType {

	@XmlElement(name = "CorporateName")
	protected String corporateName;

	@XmlAnyElement
	protected List<Element> any;

	@XmlElement(name = "AddressInSpain")
	protected AddressType addressInSpain;

	// Kept as read, apart from any because it follows the address
	@XmlElement(name = "ContactDetails")
	protected Object contactDetails;

	public void setCorporateName(String value) {
		this.corporateName = value;
	}

	public void setAddressInSpain(AddressType value) {
		this.addressInSpain = value;
	}
}
