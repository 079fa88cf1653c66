package app.config;

import app.account.UserAccount;

/**
 * The billing and ad state shared by the screens: how many store purchases the last inventory
 * query found, and whether ads are shown (free accounts only, once the ads closed more than a day
 * ago have expired).
 */
public final class BillingStoreInstance {
    public static final class PurchaseInfo {
        /** Purchases the store reported owned; 0 until an inventory query found some. */
        public int purchaseCount = 0;
    }

    private static PurchaseInfo purchaseInfo;

    private BillingStoreInstance() {
    }

    public static synchronized PurchaseInfo getPurchaseInfo() {
        if (purchaseInfo == null) {
            purchaseInfo = new PurchaseInfo();
        }
        return purchaseInfo;
    }

    public static boolean isAdEnabled() {
        UserAccount account = ConfigClient.instance.getUserInfo();
        if (account != null && account.accountType > 0) {
            return false;
        }
        return ConfigClient.instance.isAdsExpired();
    }

    /** Drops the kept state; the next getPurchaseInfo starts empty. */
    public static synchronized void release() {
        purchaseInfo = null;
    }
}
