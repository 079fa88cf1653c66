/*
 * Wraps one BillingClient. startSetup connects it and records setupResult and setupDone, which
 * every public call checks first, answering with notReady when setup did not succeed. Inventory,
 * purchase and consume calls each take the single async slot through flagStartAsync and free it
 * with flagEndAsync when their chain ends, so a second call meanwhile throws. Store callbacks are
 * re-posted through the main-looper handler, and listeners are skipped once dispose has set
 * disposed. A purchase flow parks its listener, SKU and type in fields until onPurchasesUpdated
 * picks them up.
 */
package com.lorrinor.iap;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.billing.BillingResult;
import app.billing.Inventory;
import app.billing.ProductDetails;
import app.billing.Purchase;
import app.config.BillingStoreInstance;

/**
 * In-app billing for one screen, over Google Play Billing: setup, inventory (owned purchases and
 * product offers), purchase flow and consume. Every answer comes from the store and reaches the
 * listeners on the UI thread; where the store is not there, setup answers with its failing result
 * and every later call answers with that result, so nothing is ever reported as bought.
 */
public class IabHelper implements PurchasesUpdatedListener {
    /**
     * The store's own product type strings, passed straight into its query and flow params and
     * compared in onPurchasesUpdated.
     */
    public static final String ITEM_TYPE_INAPP = BillingClient.ProductType.INAPP;
    public static final String ITEM_TYPE_SUBS = BillingClient.ProductType.SUBS;

    /**
     * Thrown by flagStartAsync when an inventory query, purchase or consume starts while another
     * has not finished.
     */
    public static final class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    public interface SetupFinishedListener {
        void onSetupFinished(BillingResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(BillingResult result, Inventory inventory);
    }

    public interface PurchaseFinishedListener {
        /** purchase is null unless result is a success. */
        void onPurchaseFinished(BillingResult result, Purchase purchase);
    }

    /**
     * The empty default body lets an implementer leave the callback out.
     */
    public interface ConsumeFinishedListener {
        default void onConsumeFinished(Purchase purchase, BillingResult result) {
        }
    }

    /** One step of a chained store query. */
    interface Step {
        /**
         * Receives the store's raw result of one query; the lambdas in queryInventoryAsync check
         * its code and either start the next query or finish.
         */
        void done(com.android.billingclient.api.BillingResult result);
    }

    public final Context context;
    /**
     * Bound to the main looper, so every posted answer runs on the UI thread whatever thread the
     * store called back on.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public BillingClient billingClient;
    /**
     * True only after a successful setup; dispose and a service disconnect set it back to false.
     */
    public boolean setupDone = false;
    /** The setup's answer; a failing one is given to every later call. */
    public BillingResult setupResult;
    /**
     * Once set, no listener is called and store answers posted later are dropped; nothing clears
     * it.
     */
    public boolean disposed = false;
    /**
     * Set and cleared only through flagStartAsync and flagEndAsync; asyncOperation names the
     * holder for the exception message.
     */
    public boolean asyncInProgress = false;
    public String asyncOperation = "";
    /**
     * Set just before launchBillingFlow, then read and cleared by onPurchasesUpdated, which needs
     * the SKU and type to pick the bought item and decide on acknowledging.
     */
    public PurchaseFinishedListener purchaseListener;
    public String purchasingSku;
    public String purchasingType;
    public boolean debugLog = false;
    public String debugTag = "IabHelper";

    public IabHelper(Context context) {
        this.context = context;
    }

    public void enableDebugLogging(boolean enable, String tag) {
        debugLog = enable;
        debugTag = tag;
    }

    /** Creates the store client; startSetup connects it. */
    public void initialize() {
        // Only one client per helper. The helper is its purchases listener, so every flow ends in
        // onPurchasesUpdated; pending purchases are enabled, and the code below skips those not
        // yet PURCHASED.
        if (billingClient == null) {
            billingClient = BillingClient.newBuilder(context).setListener(this).enablePendingPurchases().build();
        }
    }

    /**
     * Needs no prior initialize call. Call this before the other operations, which otherwise
     * answer with notReady.
     */
    public void startSetup(final SetupFinishedListener listener) {
        initialize();
        logDebug("Starting in-app billing setup.");
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(com.android.billingclient.api.BillingResult result) {
                // setupResult and setupDone are written on the store's callback thread before the
                // listener is posted, so the listener may start queries at once.
                final BillingResult answer = toResult(result);
                setupResult = answer;
                setupDone = answer.isSuccess();
                logDebug("Setup finished: " + result.getResponseCode());
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (!disposed && listener != null) listener.onSetupFinished(answer);
                    }
                });
            }

            @Override
            public void onBillingServiceDisconnected() {
                // After a disconnect, later calls answer with notReady until startSetup connects
                // again; no listener is told.
                setupDone = false;
                setupResult = result(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED, "Billing service disconnected.");
            }
        });
    }

    /**
     * Reads the owned purchases (in-app and subscriptions) and, when querySkuDetails is true, the
     * offers of the given SKUs.
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreItemSkus,
                                    final List<String> moreSubsSkus, final QueryInventoryFinishedListener listener)
            throws IabAsyncInProgressException {
        // Filled step by step by the store answers below and handed over even when a step fails,
        // holding whatever was read up to then.
        final Inventory inventory = new Inventory();
        // Without setup the listener still gets an answer, with an empty inventory.
        if (!setupDone) {
            deliverInventory(notReady(), inventory, listener);
            return;
        }
        // Throws if another operation holds the slot; each branch below ends in finishInventory,
        // which frees it.
        flagStartAsync("refresh inventory");
        // Four queries run in turn: in-app purchases, subscriptions, then, if asked, in-app and
        // subscription offers. The first non-OK code ends the chain; for example a failing
        // subscription query delivers that code with only the in-app purchases filled.
        queryPurchases(ITEM_TYPE_INAPP, inventory, r1 -> {
            if (r1.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                finishInventory(r1, inventory, listener);
                return;
            }
            queryPurchases(ITEM_TYPE_SUBS, inventory, r2 -> {
                // When querySkuDetails is false the chain ends here with the subscription query's
                // result.
                if (r2.getResponseCode() != BillingClient.BillingResponseCode.OK || !querySkuDetails) {
                    finishInventory(r2, inventory, listener);
                    return;
                }
                queryDetails(ITEM_TYPE_INAPP, moreItemSkus, inventory, r3 -> {
                    if (r3.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                        finishInventory(r3, inventory, listener);
                        return;
                    }
                    queryDetails(ITEM_TYPE_SUBS, moreSubsSkus, inventory, r4 -> finishInventory(r4, inventory, listener));
                });
            });
        });
    }

    /**
     * Opens the store's purchase screen for sku ("subs" or "inapp"); payload (the account uuid) is
     * kept with the purchase as its developerPayload.
     */
    public void launchPurchaseFlow(final Activity activity, final String sku, final String itemType,
                                   final PurchaseFinishedListener listener, final String payload)
            throws IabAsyncInProgressException {
        // Answers with the setup's failure, or SERVICE_DISCONNECTED, and a null purchase instead
        // of opening anything.
        if (!setupDone) {
            deliverPurchase(notReady(), null, listener);
            return;
        }
        flagStartAsync("launchPurchaseFlow");
        List<QueryProductDetailsParams.Product> products = new ArrayList<>();
        products.add(QueryProductDetailsParams.Product.newBuilder().setProductId(sku).setProductType(itemType).build());
        // The details are fetched first because the flow params take a details object, not the
        // SKU.
        billingClient.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList(products).build(),
                (result, detailsList) -> post(() -> {
                    // After dispose the answer is dropped without reaching the listener.
                    if (disposed) {
                        return;
                    }
                    // A store error passes its own code; an OK answer with no details becomes
                    // ITEM_UNAVAILABLE naming the SKU.
                    if (result.getResponseCode() != BillingClient.BillingResponseCode.OK || detailsList == null || detailsList.isEmpty()) {
                        flagEndAsync();
                        deliverPurchase(result.getResponseCode() != BillingClient.BillingResponseCode.OK ? toResult(result)
                                : result(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE, "No such product: " + sku), null, listener);
                        return;
                    }
                    // Only the first entry is used, as a single SKU was asked for.
                    com.android.billingclient.api.ProductDetails details = detailsList.get(0);
                    BillingFlowParams.ProductDetailsParams.Builder item = BillingFlowParams.ProductDetailsParams.newBuilder()
                            .setProductDetails(details);
                    List<com.android.billingclient.api.ProductDetails.SubscriptionOfferDetails> offers = details.getSubscriptionOfferDetails();
                    // A subscription needs an offer token and the first offer's is taken; in-app
                    // items have no offers and skip this.
                    if (offers != null && !offers.isEmpty()) {
                        item.setOfferToken(offers.get(0).getOfferToken());
                    }
                    BillingFlowParams.Builder params = BillingFlowParams.newBuilder()
                            .setProductDetailsParamsList(Collections.singletonList(item.build()));
                    if (payload != null) {
                        params.setObfuscatedAccountId(payload);
                    }
                    // Set before the flow opens because its outcome arrives later in
                    // onPurchasesUpdated, which reads these fields.
                    purchaseListener = listener;
                    purchasingSku = sku;
                    purchasingType = itemType;
                    com.android.billingclient.api.BillingResult launched = billingClient.launchBillingFlow(activity, params.build());
                    // If the screen could not open, no onPurchasesUpdated is waited for, so the
                    // slot is freed and the failure is delivered here.
                    if (launched.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                        purchaseListener = null;
                        flagEndAsync();
                        deliverPurchase(toResult(launched), null, listener);
                    }
                }));
    }

    /** The end of a purchase flow, from the store. */
    @Override
    public void onPurchasesUpdated(final com.android.billingclient.api.BillingResult result,
                                   final List<com.android.billingclient.api.Purchase> purchases) {
        // Runs on the UI thread, in order with the posted code in launchPurchaseFlow that wrote
        // the fields read here.
        post(() -> {
            final PurchaseFinishedListener listener = purchaseListener;
            final String sku = purchasingSku;
            final String type = purchasingType;
            // Clearing first makes a repeated update find no listener; an update with no flow
            // waiting is ignored and leaves the slot alone.
            purchaseListener = null;
            purchasingSku = null;
            purchasingType = null;
            if (listener == null) {
                return;
            }
            flagEndAsync();
            // A cancel or store error is passed on with its code and no purchase.
            if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                deliverPurchase(toResult(result), null, listener);
                return;
            }
            com.android.billingclient.api.Purchase bought = null;
            if (purchases != null) {
                // Only a PURCHASED entry holding the requested SKU counts; with several matches
                // the last one wins.
                for (com.android.billingclient.api.Purchase p : purchases) {
                    if (p.getPurchaseState() == com.android.billingclient.api.Purchase.PurchaseState.PURCHASED
                            && p.getProducts().contains(sku)) {
                        bought = p;
                    }
                }
            }
            if (bought == null) {
                // An OK answer without such a purchase, for example one still pending, is reported
                // as ERROR.
                deliverPurchase(result(BillingClient.BillingResponseCode.ERROR, "The purchase is not complete."), null, listener);
                return;
            }
            // Subscriptions must be acknowledged; an in-app item is acknowledged by consuming it.
            if (!bought.isAcknowledged() && ITEM_TYPE_SUBS.equals(type)) {
                // The purchase is delivered without waiting for this call; its result is only
                // logged.
                billingClient.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(bought.getPurchaseToken()).build(), r -> logDebug("Acknowledged: " + r.getResponseCode()));
            }
            // The purchase carries the requested SKU as its productId even when it covers more
            // products.
            deliverPurchase(toResult(result), toPurchase(bought, sku), listener);
        });
    }

    /**
     * Consumes by the purchase's token; the listener gets back the same Purchase object with the
     * store's result.
     */
    public void consumeAsync(final Purchase purchase, final ConsumeFinishedListener listener)
            throws IabAsyncInProgressException {
        if (!setupDone) {
            final BillingResult failed = notReady();
            // Without setup the failing result is posted without calling the store.
            post(() -> listener.onConsumeFinished(purchase, failed));
            return;
        }
        flagStartAsync("consume");
        billingClient.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(purchase.token).build(),
                (result, token) -> post(() -> {
                    // The slot is freed even after dispose; only the listener call is skipped.
                    flagEndAsync();
                    if (!disposed) listener.onConsumeFinished(purchase, toResult(result));
                }));
    }

    /** The store's screens answer through onPurchasesUpdated, so no activity result is ours. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    /**
     * Ends the store connection and drops the client; afterwards public calls answer with
     * notReady, and answers still queued skip their listeners.
     */
    public void dispose() {
        disposed = true;
        setupDone = false;
        purchaseListener = null;
        if (billingClient != null) {
            billingClient.endConnection();
            billingClient = null;
        }
    }

    /**
     * Synchronized with flagEndAsync, so the check and set of asyncInProgress happen as one step
     * whatever thread calls.
     */
    public synchronized void flagStartAsync(String operation) throws IabAsyncInProgressException {
        if (asyncInProgress) {
            throw new IabAsyncInProgressException("Can't start async operation (" + operation
                    + ") because another async operation (" + asyncOperation + ") is in progress.");
        }
        asyncOperation = operation;
        asyncInProgress = true;
    }

    public synchronized void flagEndAsync() {
        asyncOperation = "";
        asyncInProgress = false;
    }

    /**
     * Adds each PURCHASED purchase of this type to the inventory once per product it covers, keyed
     * by SKU, so a later duplicate replaces the earlier one. next gets the store's result whether
     * OK or not.
     */
    public void queryPurchases(final String type, final Inventory inventory, final Step next) {
        billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(type).build(),
                (result, purchases) -> post(() -> {
                    if (disposed) {
                        return;
                    }
                    if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
                        for (com.android.billingclient.api.Purchase p : purchases) {
                            if (p.getPurchaseState() != com.android.billingclient.api.Purchase.PurchaseState.PURCHASED) {
                                continue;
                            }
                            for (String sku : p.getProducts()) {
                                inventory.purchaseMap.put(sku, toPurchase(p, sku));
                            }
                        }
                    }
                    next.done(result);
                }));
    }

    public void queryDetails(final String type, final List<String> skus, final Inventory inventory, final Step next) {
        // With no SKUs the store is not asked; next runs at once, on the caller's thread, with a
        // built OK result.
        if (skus == null || skus.isEmpty()) {
            next.done(com.android.billingclient.api.BillingResult.newBuilder()
                    .setResponseCode(BillingClient.BillingResponseCode.OK).build());
            return;
        }
        List<QueryProductDetailsParams.Product> products = new ArrayList<>();
        for (String sku : skus) {
            products.add(QueryProductDetailsParams.Product.newBuilder().setProductId(sku).setProductType(type).build());
        }
        billingClient.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList(products).build(),
                (result, detailsList) -> post(() -> {
                    if (disposed) {
                        return;
                    }
                    // Products that toDetails cannot price are left out of skuMap.
                    if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && detailsList != null) {
                        for (com.android.billingclient.api.ProductDetails d : detailsList) {
                            ProductDetails details = toDetails(d);
                            if (details != null) inventory.skuMap.put(details.sku, details);
                        }
                    }
                    next.done(result);
                }));
    }

    public void finishInventory(com.android.billingclient.api.BillingResult result, Inventory inventory,
                                QueryInventoryFinishedListener listener) {
        // Every inventory chain ends here, so this is where its slot is freed.
        flagEndAsync();
        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            // Updated only on full success, and it counts SKUs, not purchases: one purchase
            // covering two products gives 2.
            BillingStoreInstance.getPurchaseInfo().purchaseCount = inventory.purchaseMap.size();
        }
        deliverInventory(toResult(result), inventory, listener);
    }

    /**
     * Posting means the listener runs on the UI thread after the current callback returns, and not
     * at all once disposed.
     */
    public void deliverInventory(final BillingResult result, final Inventory inventory, final QueryInventoryFinishedListener listener) {
        post(() -> {
            if (!disposed && listener != null) listener.onQueryInventoryFinished(result, inventory);
        });
    }

    public void deliverPurchase(final BillingResult result, final Purchase purchase, final PurchaseFinishedListener listener) {
        post(() -> {
            if (!disposed && listener != null) listener.onPurchaseFinished(result, purchase);
        });
    }

    /**
     * A failed setup's own code reaches callers. Otherwise, when setup has not finished or its
     * result was not a failure, the answer is SERVICE_DISCONNECTED.
     */
    public BillingResult notReady() {
        return setupResult != null && setupResult.isFailure() ? setupResult
                : result(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED, "Billing is not set up.");
    }

    public void post(Runnable runnable) {
        handler.post(runnable);
    }

    public void logDebug(String message) {
        if (debugLog) Log.d(debugTag, message);
    }

    /**
     * Builds the app's own BillingResult, so listeners never see the store library's class.
     */
    public static BillingResult result(int code, String message) {
        BillingResult result = new BillingResult();
        result.responseCode = code;
        result.debugMessage = message;
        return result;
    }

    public static BillingResult toResult(com.android.billingclient.api.BillingResult result) {
        return result(result.getResponseCode(), result.getDebugMessage());
    }

    /**
     * Maps one store purchase to the app's Purchase for one of its products; with no account
     * identifiers, developerPayload stays null.
     */
    public static Purchase toPurchase(com.android.billingclient.api.Purchase p, String sku) {
        Purchase purchase = new Purchase();
        purchase.orderId = p.getOrderId();
        purchase.productId = sku;
        purchase.purchaseTime = p.getPurchaseTime();
        purchase.token = p.getPurchaseToken();
        purchase.autoRenewing = p.isAutoRenewing();
        purchase.developerPayload = p.getAccountIdentifiers() != null
                ? p.getAccountIdentifiers().getObfuscatedAccountId() : null;
        return purchase;
    }

    /** The offer's price: the one-time price, or a subscription's recurring (last) phase. */
    public static ProductDetails toDetails(com.android.billingclient.api.ProductDetails d) {
        ProductDetails details = new ProductDetails();
        details.sku = d.getProductId();
        com.android.billingclient.api.ProductDetails.OneTimePurchaseOfferDetails once = d.getOneTimePurchaseOfferDetails();
        List<com.android.billingclient.api.ProductDetails.SubscriptionOfferDetails> offers = d.getSubscriptionOfferDetails();
        // A one-time offer wins over subscription offers when both exist.
        if (once != null) {
            details.formattedPrice = once.getFormattedPrice();
            details.priceAmountMicros = once.getPriceAmountMicros();
            details.currencyCode = once.getPriceCurrencyCode();
        } else if (offers != null && !offers.isEmpty()) {
            List<com.android.billingclient.api.ProductDetails.PricingPhase> phases = offers.get(0).getPricingPhases().getPricingPhaseList();
            if (phases.isEmpty()) {
                return null;
            }
            // Takes the last phase of the first offer; for example, a free trial followed by a
            // monthly price gives the monthly price.
            com.android.billingclient.api.ProductDetails.PricingPhase phase = phases.get(phases.size() - 1);
            details.formattedPrice = phase.getFormattedPrice();
            details.priceAmountMicros = phase.getPriceAmountMicros();
            details.currencyCode = phase.getPriceCurrencyCode();
        } else {
            // With no priced offer, null makes queryDetails skip this product.
            return null;
        }
        // Micros become a plain decimal string: 1990000 gives 1.990000, trimmed to 1.99; 10000000
        // gives 10.000000, stripped to 1E+1 and printed as 10.
        details.amount = BigDecimal.valueOf(details.priceAmountMicros, 6).stripTrailingZeros().toPlainString();
        return details;
    }
}
