package com.telnedor.business.data;

/**
 * An invoice read by InvoiceService: its format name and the JAXB object that holds it.
 */
public class Invoice {

	private String format;
	private Object underlyingJAXBObject;

	public Invoice(String format, Object underlyingJAXBObject) {
		this.format = format;
		this.underlyingJAXBObject = underlyingJAXBObject;
	}

	/**
	 * "Facturae30" or "Facturae31".
	 */
	public String getFormat() {
		return format;
	}

	public Object getUnderlyingJAXBObject() {
		return underlyingJAXBObject;
	}
}
