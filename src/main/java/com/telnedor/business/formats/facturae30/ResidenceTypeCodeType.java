/*
 * Maps the residence codes E, R and U to constants of the same letters, both when reading and when
 * writing.
 */
package com.telnedor.business.formats.facturae30;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * Tipo de residencia.
 */
@XmlType(name = "ResidenceTypeCodeType")
@XmlEnum
public enum ResidenceTypeCodeType {

	@XmlEnumValue("E")
	E,

	@XmlEnumValue("R")
	R,

	@XmlEnumValue("U")
	U
}
