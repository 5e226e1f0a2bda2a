package com.telnedor.business.exception;

/**
 * The data is not an invoice of a known format.
 */
public class InvalidInvoiceException extends Exception {

	public InvalidInvoiceException() {
		super("No es una factura Facturae 3.0 o 3.1");
	}

	public InvalidInvoiceException(Throwable cause) {
		super("No es una factura Facturae 3.0 o 3.1", cause);
	}
}
