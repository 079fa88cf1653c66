package app.billing;

import java.util.HashMap;
import java.util.Map;

/** What an inventory query found: the owned purchases and the product offers, by SKU. */
public final class Inventory {
    public final Map<String, Purchase> purchaseMap = new HashMap<>();
    public final Map<String, ProductDetails> skuMap = new HashMap<>();
}
