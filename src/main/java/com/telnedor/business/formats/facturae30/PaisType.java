/*
 * Binds the country code; ESP is the only code this enum can read or write.
 */
package com.telnedor.business.formats.facturae30;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * Código de país.
 */
@XmlType(name = "PaisType")
@XmlEnum
public enum PaisType {

	@XmlEnumValue("ESP")
	Espana
}
