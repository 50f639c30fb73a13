package com.dalrozo.uniplugin_cashier;

/**
 * Receives the order status when the cashier page closes.
 */
public interface PaymentCallback {
    void paymentResult(String orderStatus);
}
