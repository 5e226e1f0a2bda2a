/*
 * Maps the person-type codes F and J in the XML to the two constants, and back.
 */
package com.telnedor.business.formats.facturae31;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * Tipo de persona.
 */
@XmlType(name = "PersonTypeCodeType")
@XmlEnum
public enum PersonTypeCodeType {

	@XmlEnumValue("F")
	Persona_fisica,

	@XmlEnumValue("J")
	Persona_juridica
}
