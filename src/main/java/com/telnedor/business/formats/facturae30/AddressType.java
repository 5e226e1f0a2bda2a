/*
 * Binds the Spanish address of a party. JAXB reads and writes the five fields directly and in
 * propOrder order, so Address, PostCode, Town, Province and CountryCode are written in that
 * sequence. The setters fill a new address; there are no getters.
 */
package com.telnedor.business.formats.facturae30;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Dirección en España.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AddressType", propOrder = {"address", "postCode", "town", "province", "countryCode"})
public class AddressType {

	@XmlElement(name = "Address")
	protected String address;

	@XmlElement(name = "PostCode")
	protected String postCode;

	@XmlElement(name = "Town")
	protected String town;

	@XmlElement(name = "Province")
	protected String province;

	// PaisType holds a single constant, so ESP is the one country code this field carries.
	@XmlElement(name = "CountryCode")
	protected PaisType countryCode;

	public void setAddress(String value) {
		this.address = value;
	}

	public void setPostCode(String value) {
		this.postCode = value;
	}

	public void setTown(String value) {
		this.town = value;
	}

	public void setProvince(String value) {
		this.province = value;
	}

	public void setCountryCode(PaisType value) {
		this.countryCode = value;
	}
}
