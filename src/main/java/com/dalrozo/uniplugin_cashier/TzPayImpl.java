package com.dalrozo.uniplugin_cashier;

import org.json.JSONObject;

/**
 * Implemented by the caller: pays with the card ("openTzPay" from the cashier page). The caller
 * reports the outcome through CashierManager.setTzCardPayForResult().
 */
public interface TzPayImpl {
    void goTzCardPay(JSONObject jsonObject);
}
