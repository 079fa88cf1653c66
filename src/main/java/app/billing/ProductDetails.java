package app.billing;

/**
 * The store's offer for one product: for a subscription its recurring price. amount is the price
 * in currency units without the symbol (for example "30"), formattedPrice the store's text for it.
 */
public final class ProductDetails {
    public String sku;
    public String formattedPrice;
    public String amount;
    public long priceAmountMicros;
    public String currencyCode;
}
