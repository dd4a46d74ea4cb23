package billing;

import hr.zalritro.arthur.common.inapp.BillingManager;

/**
 * One app store's billing, as BillingManager sets it up and hands it to the engine
 * (Natives.initBilling). The engine calls pay, queuePurchaseInfo, requestPurchaseInfos and
 * restoreTransactions on it and hears the outcomes through Natives.setPaymentResult,
 * setInfoResult and finishRestore.
 */
public abstract class BillingProvider
{
	/** False when the provider cannot be used. */
	public abstract boolean init(BillingManager parent);

	public abstract void destroy();

	public abstract int pay(String skuId,
		String payload, String username, String name, String imageURL, String details,
		double amount, double originalAmount, double defaultExchangeRate);

	public abstract int queuePurchaseInfo(String skuId);

	public abstract int requestPurchaseInfos();

	public abstract int restoreTransactions();

	/** The store's feature name, as Callback.featureAvailable asks for it. */
	public abstract String getName();
}
