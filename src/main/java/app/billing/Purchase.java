package app.billing;

/**
 * One purchase the store reported, as the server requests send it (RequestWriter.writePurchase).
 * developerPayload is the uuid of the account that bought it.
 */
public final class Purchase {
    public String orderId;
    public String productId;
    public long purchaseTime;
    public String developerPayload;
    public String token;
    public boolean autoRenewing;
}
