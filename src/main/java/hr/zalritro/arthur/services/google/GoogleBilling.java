/*
 * Drives Google Play in-app purchases through BillingClient and reports results to native code
 * through Natives. create builds an instance only if the store is supported, and init opens the
 * first connection. Each request then goes through executeServiceRequest, which runs the work at
 * once if the client is ready or reconnects first and runs it on success. pay records the SKU in
 * mLastItemId, and the asynchronous onPurchasesUpdated reads and clears it. Price lookups collect
 * SKUs in mRequestMap through queuePurchaseInfo until requestPurchaseInfos sends them in one
 * query.
 */
package hr.zalritro.arthur.services.google;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;

import hr.zalritro.arthur.common.AppLog;
import hr.zalritro.arthur.common.Natives;
import hr.zalritro.arthur.common.inapp.BillingManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import billing.BillingProvider;
import media.Base64Codec;
import media.CodecException;

public class GoogleBilling extends BillingProvider implements PurchasesUpdatedListener
{
	/**
	 * Receives the response code of a connection setup that did not return OK.
	 */
	private static interface IErrorHandler
	{
		void error(int responseCode);
	}

	private BillingManager mParent;
	private final BillingClient mBillingClient;
	/**
	 * SKU of the purchase in progress; null means onPurchasesUpdated has no pay call to answer.
	 */
	private String mLastItemId;
	/**
	 * SKUs waiting for price info; being a set, a SKU queued twice is queried and answered once.
	 */
	private final HashSet<String> mRequestMap;

	private GoogleBilling(Context context)
	{
		mRequestMap = new HashSet<>();
		mBillingClient = BillingClient.newBuilder(context).enablePendingPurchases().setListener(this).build();
	}

	private static boolean checkPermission(Context context)
	{
		return context.checkCallingOrSelfPermission("com.android.vending.BILLING") == 0;
	}

	/**
	 * Returns null if the store is unsupported; init always returns true, so an instance is
	 * otherwise returned even before the connection succeeds.
	 */
	public static BillingProvider create(Context context, BillingManager parent)
	{
		if (!isSupported(context))
			return null;

		GoogleBilling iap = new GoogleBilling(context);
		if (!iap.init(parent))
			return null;

		return iap;
	}

	private void executeServiceRequest(Runnable runnable, IErrorHandler failHandler)
	{
		// A lost connection is never reopened on its own; this check is what reconnects before the
		// next request.
		if (mBillingClient.isReady())
			runnable.run();
		else
			startServiceConnection(runnable, failHandler);
	}

	private static void failInfo(String id)
	{
		// A failed info result carries a zero price and no currency.
		Natives.setInfoResult(false, id, null, null, null, 0.0, "Google");
	}

	private void failPayment(String skuId, String errorMessage)
	{
		AppLog.error(this, "launchBillingFlow error " + errorMessage);
		// The second argument is the literal string "null", not a null reference.
		Natives.setPaymentResult(false, skuId, "null", "PlayStore error: " + errorMessage, "Google");
	}

	private void getExistingPurchaseAsync(final String skuId)
	{
		executeServiceRequest(() ->
		{
			mBillingClient.queryPurchasesAsync("inapp", (result, purchaseList) ->
			{
				int response = result.getResponseCode();
				if (response != 0)
				{
					failPayment(skuId, response);
					return;
				}

				// The first purchase that contains the SKU ends the search. Only a PURCHASED one
				// is reported, as "restored"; a match in any other state returns without reporting
				// anything.
				for (Purchase purchase : purchaseList)
				{
					if (!purchase.getSkus().contains(skuId))
						continue;

					if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED)
						successfulPayment(purchase, "restored");

					return;
				}

				failPayment(skuId, "SkuID does not exist on GooglePlay :" + skuId);
			});
		}, (responseCode) -> failPayment(skuId, responseCode));
	}

	private static boolean isSupported(Context context)
	{
		// Both checks must pass: the billing permission has to be granted, and the store package
		// has to be installed with a version code at or above the fixed threshold.
		if (!checkPermission(context))
			return false;

		try
		{
			PackageInfo info = context.getPackageManager().getPackageInfo("com.android.vending", 0);
			return (info.versionCode >= 3002300);
		}
		catch (PackageManager.NameNotFoundException e)
		{
			return false;
		}
	}

	@NonNull
	private String makeQuattroQuery(Purchase purchase)
	{
		// The result is the Base64 of the purchase JSON, followed by '&' and the signature run
		// back through Base64Codec, as "J&S". If the signature is empty or fails to decode, only
		// "J" is returned.
		StringBuilder query = new StringBuilder();
		String signature = purchase.getSignature();
		String newQuery = Base64Codec.encode(purchase.getOriginalJson().getBytes(), false);
		query.append(newQuery);

		if (!TextUtils.isEmpty(signature))
		{
			try
			{
				byte[] encodedSignature = Base64Codec.decode(signature);
				String encodedSignatureStr = Base64Codec.encode(encodedSignature, false);
				query.append('&').append(encodedSignatureStr);
			}
			catch (CodecException e)
			{
				AppLog.info(e.getMessage());
			}
		}

		return query.toString();
	}

	private void startServiceConnection(final Runnable executeOnSuccess, final IErrorHandler executeOnFail)
	{
		mBillingClient.startConnection(new BillingClientStateListener()
		{
			@Override
			public void onBillingSetupFinished(@NonNull BillingResult billingResult)
			{
				int responseCode = billingResult.getResponseCode();
				AppLog.info(this, "Billing setup finished. Response code: " + responseCode);

				if (responseCode == BillingClient.BillingResponseCode.OK)
				{
					if (executeOnSuccess != null)
						executeOnSuccess.run();
				}
				else
				{
					if (executeOnFail != null)
						executeOnFail.error(responseCode);
				}
			}

			@Override
			public void onBillingServiceDisconnected()
			{
				// Disconnection is only logged; isReady then turns false and the next
				// executeServiceRequest reconnects.
				AppLog.warn(GoogleBilling.this, "Billing service disconnected");
			}
		});
	}

	private void successfulPayment(Purchase purchase, String purchaseType)
	{
		// A purchase covering several SKUs sends one success per SKU, each with the same query
		// string.
		for (String skuId : purchase.getSkus())
			Natives.setPaymentResult(true, skuId, makeQuattroQuery(purchase), purchaseType, "Google");
	}

	@Override
	public void destroy()
	{
		try
		{
			mBillingClient.endConnection();
		}
		catch (Exception e)
		{
			AppLog.error(e.getLocalizedMessage());
		}
	}

	@Override
	public boolean init(BillingManager parent)
	{
		mParent = parent;
		// The provider type is added to the parent's supported list only after the first
		// connection answers OK; a failure is only logged.
		startServiceConnection(() -> mParent.addSupported(1),
			i -> AppLog.error("Error in Google Billing initialization: " + GoogleBilling.billingErrorMessage(i)));

		return true;
	}

	@Override
	public void onPurchasesUpdated(@NonNull final BillingResult billingResult, @Nullable final List<Purchase> purchaseList)
	{
		// Updates that arrive without a pending pay call are ignored.
		if (mLastItemId == null)
		{
			AppLog.warn(this, "onPurchasesUpdated: pay was not called");
			return;
		}

		int responseCode = billingResult.getResponseCode();
		if ((responseCode == BillingClient.BillingResponseCode.OK) && (purchaseList != null))
		{
			for (Purchase purchase : purchaseList)
			{
				if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED)
					continue;

				// An already acknowledged purchase is reported right away and ends handling of the
				// list.
				if (purchase.isAcknowledged())
				{
					successfulPayment(purchase, null);
					return;
				}

				// An unacknowledged purchase is acknowledged first and reported only if the
				// acknowledgement answers OK.
				AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
					.setPurchaseToken(purchase.getPurchaseToken())
					.build();
				// Copied because mLastItemId is cleared below before the acknowledgement callback
				// runs.
				final String itemId = mLastItemId;
				mBillingClient.acknowledgePurchase(params, (response) ->
				{
					if (response.getResponseCode() != BillingClient.BillingResponseCode.OK)
						failPayment(itemId, response.getResponseCode());
					else
						successfulPayment(purchase, null);
				});
			}

			mLastItemId = null;
		}
		else if (responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED)
		{
			AppLog.error(this, "onPurchasesUpdated - item already owned");
			// An owned item is looked up among existing purchases and reported as "restored"
			// instead of failing.
			getExistingPurchaseAsync(mLastItemId);
		}
		else
			failPayment(mLastItemId, responseCode);

		mLastItemId = null;
	}

	@Override
	public int pay(String skuId,
		final String payload, final String username, final String name, final String imageURL, final String details,
		final double amount, final double originalAmount, final double defaultExchangeRate)
	{
		// The lambdas below read mLastItemId when their callbacks run, not when pay is called. The
		// return value does not report the purchase outcome, which arrives later through Natives.
		mLastItemId = skuId;
		executeServiceRequest(() ->
		{
			SkuDetailsParams params = SkuDetailsParams.newBuilder()
				.setSkusList(Collections.singletonList(mLastItemId))
				.setType("inapp")
				.build();
			mBillingClient.querySkuDetailsAsync(params, (result, skuDetails) ->
			{
				if (result.getResponseCode() != BillingClient.BillingResponseCode.OK)
				{
					failPayment(mLastItemId, result.getResponseCode());
					return;
				}

				if ((skuDetails == null) || (skuDetails.size() == 0))
				{
					failPayment(mLastItemId, "querySkuDetailsAsync list is empty");
					return;
				}

				SkuDetails skuDetail = skuDetails.get(0);
				BillingFlowParams flowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetail).build();
				// Without an activity the flow cannot launch, so it fails with a fixed code that
				// billingErrorMessage turns into text.
				Activity parent = mParent.getParentActivity();
				if (parent == null)
				{
					failPayment(mLastItemId, 5);
					return;
				}

				int response = mBillingClient.launchBillingFlow(parent, flowParams).getResponseCode();
				if (response != BillingClient.BillingResponseCode.OK)
				{
					if (response == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED)
						getExistingPurchaseAsync(mLastItemId);
					else
						failPayment(mLastItemId, response);
				}
			});
		}, (responseCode) ->
		{
			failPayment(mLastItemId, responseCode);
		});

		return 0;
	}

	@Override
	public int queuePurchaseInfo(String skuId)
	{
		// Nothing is queried until requestPurchaseInfos is called.
		mRequestMap.add(skuId);

		return 1;
	}

	@Override
	public int requestPurchaseInfos()
	{
		executeServiceRequest(() ->
		{
			// The query snapshots the set; the callback below removes answered SKUs from the live
			// set.
			final ArrayList<String> skuList = new ArrayList<>(mRequestMap);
			SkuDetailsParams.Builder sp = SkuDetailsParams.newBuilder()
				.setSkusList(skuList)
				.setType("inapp");

			mBillingClient.querySkuDetailsAsync(sp.build(), (result, skuDetailsList) ->
			{
				int responseCode = result.getResponseCode();
				if (responseCode != BillingClient.BillingResponseCode.OK)
				{
					AppLog.error(GoogleBilling.this, "requestPurchaseInfos failed: " + billingErrorMessage(responseCode));

					for (String id : mRequestMap)
						failInfo(id);
					mRequestMap.clear();
					return;
				}

				if (skuDetailsList != null)
				{
					for (SkuDetails skuDetail : skuDetailsList)
					{
						// Prices come in micro-units, for example 1990000 micros gives 1.99.
						double priceDouble = skuDetail.getPriceAmountMicros() / 1E6;
						String priceCurrency = skuDetail.getPriceCurrencyCode();

						Natives.setInfoResult(true, skuDetail.getSku(), null, null, priceCurrency, priceDouble, "Google");
						mRequestMap.remove(skuDetail.getSku());
					}
				}

				// Every SKU the store did not return gets a failure, so each queued SKU is
				// answered exactly once, and the set is emptied for the next batch.
				for (String id : mRequestMap)
					failInfo(id);
				mRequestMap.clear();
			});
		}, (responseCode) ->
		{
			AppLog.error(this, "requestPurchaseInfo error: " + billingErrorMessage(responseCode));

			// A failed connection fails the whole batch the same way.
			for (String id : mRequestMap)
				failInfo(id);
			mRequestMap.clear();
		});

		return 1;
	}

	@Override
	public int restoreTransactions()
	{
		// Every path through these callbacks, including a failed connection, ends with
		// Natives.finishRestore.
		executeServiceRequest(() ->
		{
			mBillingClient.queryPurchasesAsync("inapp", (result, purchaseList) ->
			{
				if (result.getResponseCode() != BillingClient.BillingResponseCode.OK)
				{
					Natives.finishRestore();
					return;
				}

				for (Purchase purchase : purchaseList)
				{
					if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED)
						successfulPayment(purchase, "restored");
				}

				Natives.finishRestore();
			});
		}, (responseCode) ->
		{
			AppLog.error(this, "restoreTransactions error: " + billingErrorMessage(responseCode));
			Natives.finishRestore();
		});

		return 1;
	}

	/**
	 * Turns a billing response code into text through billingErrorMessage and passes it to the
	 * string version.
	 */
	private void failPayment(String skuId, int errorCode)
	{
		failPayment(skuId, billingErrorMessage(errorCode));
	}

	private static String billingErrorMessage(int errorCode)
	{
		switch (errorCode)
		{
			case BillingClient.BillingResponseCode.OK:
				return "OK";
			case BillingClient.BillingResponseCode.USER_CANCELED:
				return "User canceled";
			case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
				return "Network connection is down";
			case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
				return "Billing API version is not supported for the type requested";
			case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
				return "Requested product is not available for purchase";
			case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
				return "Invalid arguments provided to the API (app not signed)";
			case BillingClient.BillingResponseCode.ERROR:
				return "Fatal error during the API action";
			case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
				return "Item is already owned";
			case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
				return "Failure to consume since item is not owned";

			case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
				return "Service disconnected";
			case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
				return "Feature not supported";
		}

		// Codes missing from the switch give "Unknown error".
		return "Unknown error";
	}

	public String getName()
	{
		return "google_play";
	}
}
