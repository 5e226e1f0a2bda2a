/*
 * Maps the issuer-type codes EM, RE and TE in the XML to the three constants, and back.
 */
package com.telnedor.business.formats.facturae30;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * Tipo de emisor de la factura.
 */
@XmlType(name = "InvoiceIssuerTypeType")
@XmlEnum
public enum InvoiceIssuerTypeType {

	@XmlEnumValue("EM")
	Emisor,

	@XmlEnumValue("RE")
	Receptor,

	@XmlEnumValue("TE")
	Tercero
}
