/*
 * Maps the residence codes E, R and U to constants for a foreign party, a Spanish resident and an
 * EU resident, in both directions.
 */
package com.telnedor.business.formats.facturae31;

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
	Extranjero,

	@XmlEnumValue("R")
	Residente_espana,

	@XmlEnumValue("U")
	Residente_union_europea
}
