/*
 * Binds the country code; ESP is the only code this enum can read or write.
 */
package com.telnedor.business.formats.facturae31;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * Código de país.
 */
@XmlType(name = "CountryType")
@XmlEnum
public enum CountryType {

	@XmlEnumValue("ESP")
	Espana
}
