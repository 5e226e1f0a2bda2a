// Stand-in for the com.tradise.crypto signing library (see CryptoServiceProvider).
package com.tradise.crypto.signature.content.data;

import org.w3c.dom.Document;

public class DOMContent implements Content {

    private Document document;

    public DOMContent(Document document) {
        this.document = document;
    }

    public Document getDocument() {
        return document;
    }
}
