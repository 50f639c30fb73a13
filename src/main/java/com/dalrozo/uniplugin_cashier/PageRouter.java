/*
 * Routes to a page chosen by a type string, such as these constants.
 */
package com.dalrozo.uniplugin_cashier;

public interface PageRouter {
    String TYPE_LARGE_PAYMENTS = "LargePayments";

    String TYPE_E_CNY = "E_CNY";

    void navigation(String type);
}
