/*
 * Plain holder of four strings: order, product, purchase data and signature.
 */
package com.belvifen.cards.model;

public class Order {
    public String orderId;
    public String productId;
    public String purchaseData;
    public String purchaseSignature;
}
