package com.telnedor.business;

/**
 * Hands out the invoice service.
 */
public class InvoiceServiceFactory {

	public static InvoiceService newService() {
		return new InvoiceService();
	}
}
