/*
 * Wraps a Google Play Billing client so that a caller can buy one in-app item or subscription at a
 * time and receive the outcome through the callback interfaces registered with the setters.
 * startConnect builds and connects the client. BuyInApp or BuySubs then reconnect if needed and
 * call queryInventory, which records the item code and SKU type in fields. The SKU details
 * listener and handlePurchase read those fields later, so each new request replaces them. The
 * listener launches the purchase screen, the purchases-updated listener receives the result, and
 * handlePurchase consumes in-app items or acknowledges subscriptions before reporting success.
 */
package com.meltafen.utils;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.ArrayList;
import java.util.List;

public class BillingUtils {
	private static final String TAG = "BillingUtils";

	/**
	 * _ItemCode and _SkuType describe the one request in progress: queryInventory writes them, and
	 * the SKU details listener and handlePurchase read them when their asynchronous callbacks
	 * arrive, so a second Buy call before the first completes changes what the first one's
	 * callbacks match and how they finish the purchase.
	 */
	private String _ItemCode;
	private String _SkuType;
	private String _DeveloperPayload;

	private Context mContext;
	/**
	 * Stays null until startConnect runs, is replaced by a newly built client on every
	 * startConnect call, and is set back to null by dismiss.
	 */
	public BillingClient mbillingClient;
	private onBillingResult _onBillingResult;
	private onQueryResult _onQueryResult;
	private onConsumeResult _onConsumeResult;
	private onAcknowledgePurchaseResult _onAcknowledgePurchaseResult;

	/**
	 * The context is cast to Activity when the billing flow is launched, so purchases need an
	 * Activity here; any other Context makes that cast throw inside the SKU listener, where the
	 * exception is only logged.
	 */
	public BillingUtils(Context context) {
		this.mContext = context;
	}

	public void setBillingResult(onBillingResult onbillingresult) {
		this._onBillingResult = onbillingresult;
	}

	public void setQueryResult(onQueryResult onqueryresult) {
		this._onQueryResult = onqueryresult;
	}

	public void setConsumeResult(onConsumeResult onconsumeresult) {
		this._onConsumeResult = onconsumeresult;
	}

	public void setAcknowledgePurchaseResult(onAcknowledgePurchaseResult onAcknowledgePurchaseResult) {
		this._onAcknowledgePurchaseResult = onAcknowledgePurchaseResult;
	}

	/**
	 * Only a result of 0 from GoogleApiAvailability counts as available; a null instance, any
	 * other result or a thrown exception all give false.
	 */
	public static boolean isGooglePlayServicesAvailable(Context context) {
		try {
			GoogleApiAvailability instance = GoogleApiAvailability.getInstance();
			if (instance == null) {
				return false;
			}
			if (instance.isGooglePlayServicesAvailable(context) == 0) {
				return true;
			}
		} catch (Exception e) {
			Log.e(TAG, "=== SDK Log ===_ isGooglePlayServicesAvailable catch", e);
		}
		return false;
	}

	/**
	 * Each call builds a fresh client carrying the purchases listener below and starts connecting
	 * it; the outcome arrives asynchronously through the given onConnectResult, and an exception
	 * while building reports onConnectError at once.
	 */
	public void startConnect(final onConnectResult _onConnectResult) {
		try {
			PurchasesUpdatedListener mPurchasesUpdatedListener = new PurchasesUpdatedListener() {
				// Receives the result of every billing flow this client launches and of purchases
				// the library pushes on its own, and routes each finished purchase to
				// handlePurchase.
				@Override
				public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
					try {
						int responseCode = billingResult.getResponseCode();
						Logs("PurchasesUpdatedListener ResponseCode=" + responseCode);
						// Non-OK codes are passed unchanged to onPurchaseFail, while an OK result
						// with a null list is reported as onPurchaseError code 98; in both cases
						// no purchase is handled.
						if (responseCode != BillingClient.BillingResponseCode.OK) {
							if (_onBillingResult != null)
								_onBillingResult.onPurchaseFail(responseCode);
							return;
						}

						if (purchases == null) {
							Logs("PurchasesUpdatedListener purchases is null");
							if (_onBillingResult != null)
								_onBillingResult.onPurchaseError(98, "purchases is null(PurchasesUpdatedListener)");
							return;
						}
						String tmpOrderSN = "";
						for (Purchase purchase : purchases) {
							Log.e(TAG, String.format("=== SDK Log === ===================================== 回调的内购信息 ============================================="));
							Log.e(TAG, String.format("=== SDK Log === PurchasesUpdatedListener purchase.OrderId=%s", purchase.getOrderId()));
							Log.e(TAG, String.format("=== SDK Log === PurchasesUpdatedListener purchase.Skus=%s", purchase.getSkus()));
							Log.e(TAG, String.format("=== SDK Log === PurchasesUpdatedListener purchase.PurchaseState=%s", purchase.getPurchaseState()));
							Log.e(TAG, String.format("=== SDK Log === ================================= END 回调的内购信息 END ========================================="));

							// Only consecutive entries with the same order ID are skipped: for
							// order IDs A, A, B handlePurchase runs for A and then B, but for A,
							// B, A it runs three times.
							if (!tmpOrderSN.equals(purchase.getOrderId())) {
								tmpOrderSN = purchase.getOrderId();
								handlePurchase(purchase);
							}

						}
					} catch (Exception e) {
						Log.e(TAG, "=== SDK Log ===_ onSkuDetailsResponse catch", e);
					}
				}
			};
			mbillingClient = BillingClient.newBuilder(mContext)
					.setListener(mPurchasesUpdatedListener)
					.enablePendingPurchases()
					.build();
			// Connection setup reports success only for an OK response code; every other code goes
			// to onConnectError.
			this.mbillingClient.startConnection(new BillingClientStateListener() {
				@Override
				public void onBillingSetupFinished(BillingResult result) {
					int responseCode = result.getResponseCode();
					if (responseCode != BillingClient.BillingResponseCode.OK) {
						Logs("onBillingSetupFinished onConnectError responseCode=" + responseCode);
						_onConnectResult.onConnectError();
					} else {
						Logs("onBillingSetupFinished onConnectSuccess");
						_onConnectResult.onConnectSuccess();
					}
				}

				// A later disconnect also calls onConnectError, so the same callback can receive
				// an error after it has already received a success.
				@Override
				public void onBillingServiceDisconnected() {
					Logs("onBillingServiceDisconnected");
					_onConnectResult.onConnectError();
				}
			});
		} catch (Exception e) {
			Log.e(TAG, "=== SDK Log ===_ startConnect catch", e);
			_onConnectResult.onConnectError();
		}
	}

	public interface onConnectResult {
		void onConnectSuccess();

		void onConnectError();
	}

	/**
	 * Returns without any callback when startConnect has never been called; when the client exists
	 * but is not ready, it reconnects first and queries the item only after a successful
	 * connection, otherwise it reports onPurchaseError code 99.
	 */
	public void BuyInApp(final String ItemCode) {
		if (mbillingClient == null)
			return;

		if (!mbillingClient.isReady()) {

			startConnect(new onConnectResult() {
				@Override
				public void onConnectSuccess() {
					queryInventory(ItemCode, "inapp");
				}

				@Override
				public void onConnectError() {
					if (_onBillingResult != null)
						_onBillingResult.onPurchaseError(99, "Google play in-app purchase server connection failed(BuyInApp)");
				}
			});

		} else {
			queryInventory(ItemCode, "inapp");
		}
	}

	/**
	 * Same flow as BuyInApp but with the "subs" SKU type, so the purchase ends in an
	 * acknowledgement rather than a consume.
	 */
	public void BuySubs(final String ItemCode) {
		if (mbillingClient == null)
			return;

		if (!mbillingClient.isReady()) {

			startConnect(new onConnectResult() {
				@Override
				public void onConnectSuccess() {
					queryInventory(ItemCode, "subs");
				}

				@Override
				public void onConnectError() {
					if (_onBillingResult != null)
						_onBillingResult.onPurchaseError(99, "Google play in-app purchase server connection failed(BuySubs)");
				}
			});

		} else {
			queryInventory(ItemCode, "subs");
		}
	}

	/**
	 * Shared listener for queryInventory's SKU details queries: it checks the response, picks the
	 * details matching _ItemCode and launches the purchase screen for that SKU.
	 */
	private SkuDetailsResponseListener mSkuDetailsResponseListener = new SkuDetailsResponseListener() {
		@Override
		public void onSkuDetailsResponse(BillingResult result, List<SkuDetails> skuDetailsList) {

			try {
				int responseCode = result.getResponseCode();
				if (responseCode != BillingClient.BillingResponseCode.OK) {
					Logs("SkuDetailsResponseListener ResponseCode=" + responseCode);
					if (_onQueryResult != null)
						_onQueryResult.onQueryFail(responseCode);
					return;
				}

				// A null list, an empty list or a list without the requested SKU are all reported
				// as onQueryFail code 199, and no billing flow starts.
				if (skuDetailsList == null) {
					Logs("SkuDetailsResponseListener skuDetailsList is null");
					if (_onQueryResult != null)
						_onQueryResult.onQueryFail(199);
					return;
				}

				if (skuDetailsList.size() <= 0) {
					Logs("SkuDetailsResponseListener skuDetailsList size <= 0");
					if (_onQueryResult != null)
						_onQueryResult.onQueryFail(199);
					return;
				}

				SkuDetails skuDetails = null;
				// Keeps the last entry whose SKU equals _ItemCode; for a one-item query the result
				// is that item or null.
				for (SkuDetails details : skuDetailsList) {
					if (!details.getSku().equals(_ItemCode))
						continue;
					skuDetails = details;
				}

				if (skuDetails == null) {
					Logs("SkuDetailsResponseListener skuDetails is null");
					if (_onQueryResult != null)
						_onQueryResult.onQueryFail(199);
					return;
				}
				// onQuerySuccess receives the whole returned list and the stored SKU type, not
				// just the matched entry, and is called before the flow is launched.
				if (_onQueryResult != null)
					_onQueryResult.onQuerySuccess(_SkuType, skuDetailsList);

				BillingFlowParams mBillingFlowParams = BillingFlowParams
						.newBuilder()
						.setSkuDetails(skuDetails)
						.build();

				// The launch result is only logged; whether the user actually pays arrives later
				// through onPurchasesUpdated.
				int responseCode2 = mbillingClient.launchBillingFlow((Activity) mContext, mBillingFlowParams).getResponseCode();

				if (responseCode2 == BillingClient.BillingResponseCode.OK) {

					Logs("mSkuDetailsResponseListener.mbillingClient.launchBillingFlow responseCode = OK 启动支付界面成功");

				} else {
					Logs("mSkuDetailsResponseListener.mbillingClient.launchBillingFlow responseCode = " + responseCode2 + " 启动支付界面失败");

				}

			} catch (Exception e) {
				Log.e(TAG, "=== SDK Log ===_ onSkuDetailsResponse catch", e);
			}

		}
	};

	/**
	 * Records the requested item and type for the shared listener, then queries SKU details; for
	 * in-app items it first checks for purchases the account already owns.
	 */
	private void queryInventory(final String itemCode, final String skuType) {
		_ItemCode = itemCode;
		_SkuType = skuType;
		try {

			List<String> ListItemCode = new ArrayList<String>();
			ListItemCode.add(itemCode);

			final SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();

			if (_SkuType == "inapp") {
				params.setSkusList(ListItemCode).setType(BillingClient.SkuType.INAPP);

				// Unfinished in-app purchases are handled first; only then is the new item queried
				mbillingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, new PurchasesResponseListener() {
					// An empty owned list lets the new item's details be queried. Otherwise each
					// owned purchase goes through handlePurchase and no new purchase is started in
					// this call, so the caller has to request the item again afterwards.
					@Override
					public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
						if (list.size() == 0) {
							mbillingClient.querySkuDetailsAsync(params.build(), mSkuDetailsResponseListener);
						} else {
							String tmpOrderSN = "";
							for (Purchase purchase : list) {
								Log.e(TAG, String.format("=== SDK Log === 发现有GP支付订单没有进行GM订单结账，正在调用补单功能"));
								Log.e(TAG, String.format("=== SDK Log === ===================================== 回调的内购信息 ============================================="));
								Log.e(TAG, String.format("=== SDK Log === PurchasesUpdatedListener purchase.OrderId=%s", purchase.getOrderId()));
								Log.e(TAG, String.format("=== SDK Log === PurchasesUpdatedListener purchase.Skus=%s", purchase.getSkus()));
								Log.e(TAG, String.format("=== SDK Log === PurchasesUpdatedListener purchase.PurchaseState=%s", purchase.getPurchaseState()));
								Log.e(TAG, String.format("=== SDK Log === ================================= END 回调的内购信息 END ========================================="));
								if (!tmpOrderSN.equals(purchase.getOrderId())) {
									tmpOrderSN = purchase.getOrderId();
									handlePurchase(purchase);
								}
							}
						}
					}
				});
				return;
			}
			// Subscriptions skip the owned-purchase check and go straight to the SKU details
			// query.
			if (_SkuType.equals("subs")) {
				params.setSkusList(ListItemCode).setType(BillingClient.SkuType.SUBS);
				mbillingClient.querySkuDetailsAsync(params.build(), mSkuDetailsResponseListener);
			}
		} catch (Exception e) {
			Log.e(TAG, "=== SDK Log ===_ queryInventory catch", e);
		}
	}

	/**
	 * Sends the results straight to the caller's listener. It leaves _ItemCode and _SkuType alone
	 * and never launches a purchase. A null skuType throws at skuType.equals; the exception is
	 * caught and logged.
	 */
	public void queryInventory(List<String> ListItemCode, final String skuType, SkuDetailsResponseListener skuDetailsResponseListener) {
		try {
			final SkuDetailsParams.Builder buildParams = SkuDetailsParams.newBuilder();
			if ("inapp".equals(skuType)) {
				buildParams.setSkusList(ListItemCode).setType(BillingClient.SkuType.INAPP);
			} else if (skuType.equals("subs")) {
				buildParams.setSkusList(ListItemCode).setType(BillingClient.SkuType.SUBS);
			}
			mbillingClient.querySkuDetailsAsync(buildParams.build(), skuDetailsResponseListener);
		} catch (Exception e) {
			Log.e(TAG, "=== SDK Log ===_ queryInventory catch", e);
		}

	}

	/**
	 * Finishes one purchase according to the stored _SkuType, and reports onPurchaseSuccess only
	 * after the consume or acknowledgement succeeds.
	 */
	private void handlePurchase(final Purchase purchase) {
		final int purchaseState = purchase.getPurchaseState();
		final String PurchaseToken = purchase.getPurchaseToken();

		// Any state other than PURCHASED, such as pending, is reported as onPurchaseError code 96
		// and the purchase is left neither consumed nor acknowledged.
		if (purchaseState != Purchase.PurchaseState.PURCHASED) {
			Logs("handlePurchase purchase.PurchaseState=" + purchaseState);
			if (_onBillingResult != null)
				_onBillingResult.onPurchaseError(96, "PurchaseState is " + purchaseState);
			return;
		}

		// In-app items are consumed; on success onConsumeResult is notified first and
		// onBillingResult second, and on failure only onConsumeFail receives the code.
		if (_SkuType.equals("inapp")) {
			ConsumeParams cp = ConsumeParams.newBuilder()
					.setPurchaseToken(PurchaseToken)
					.build();

			mbillingClient.consumeAsync(cp, (billingResult, purchaseToken) -> {
				int responseCode = billingResult.getResponseCode();
				if (responseCode != BillingClient.BillingResponseCode.OK) {

					Logs("consumeAsync ResponseCode=" + billingResult.getResponseCode() + " , ResponseCode=" + billingResult.getDebugMessage());
					if (_onConsumeResult != null)
						_onConsumeResult.onConsumeFail(responseCode);
					return;
				}

				if (_onConsumeResult != null)
					_onConsumeResult.onConsumeSuccess(purchaseToken);
				if (_onBillingResult != null)
					_onBillingResult.onPurchaseSuccess(purchase);
			});

		} else if (_SkuType.equals("subs")) {

			// A subscription that is already acknowledged is reported as onAcknowledgePurchaseFail
			// code 199 and does not produce onPurchaseSuccess.
			if (purchase.isAcknowledged()) {
				if (_onAcknowledgePurchaseResult != null)
					_onAcknowledgePurchaseResult.onAcknowledgePurchaseFail(199);
				return;
			}
			AcknowledgePurchaseParams acknowledgePurchaseParams =
					AcknowledgePurchaseParams.newBuilder()
							.setPurchaseToken(PurchaseToken)
							.build();
			mbillingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
				@Override
				public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
					int responseCode = billingResult.getResponseCode();
					if (responseCode != BillingClient.BillingResponseCode.OK) {
						Logs("AcknowledgePurchaseResponseListener ResponseCode=" + responseCode);
						if (_onAcknowledgePurchaseResult != null)
							_onAcknowledgePurchaseResult.onAcknowledgePurchaseFail(responseCode);
					} else {
						if (_onAcknowledgePurchaseResult != null)
							_onAcknowledgePurchaseResult.onAcknowledgePurchaseSuccess(PurchaseToken);
						if (_onBillingResult != null)
							_onBillingResult.onPurchaseSuccess(purchase);
					}
				}
			});
		}

	}

	/**
	 * Consumes a purchase by token and reports only through onConsumeResult; unlike handlePurchase
	 * it never calls onBillingResult.
	 */
	public void consumeAsync(final String purchaseToken) {
		ConsumeParams cp = ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build();
		mbillingClient.consumeAsync(cp, new ConsumeResponseListener() {
			@Override
			public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
				int responseCode = billingResult.getResponseCode();
				if (responseCode != BillingClient.BillingResponseCode.OK) {

					Logs("consumeAsync ResponseCode=" + billingResult.getResponseCode() + " , ResponseCode=" + billingResult.getDebugMessage());
					if (_onConsumeResult != null)
						_onConsumeResult.onConsumeFail(responseCode);
					return;
				}

				if (_onConsumeResult != null)
					_onConsumeResult.onConsumeSuccess(purchaseToken);

			}
		});
	}

	/**
	 * Drops every callback and the pending request; the client is ended and released only when it
	 * reports ready, otherwise the field keeps its current client.
	 */
	public void dismiss() {
		_onBillingResult = null;
		_onAcknowledgePurchaseResult = null;
		_onQueryResult = null;
		_onConsumeResult = null;
		_ItemCode = null;
		_SkuType = null;
		if (mbillingClient != null) {
			if (mbillingClient.isReady()) {
				this.mbillingClient.endConnection();
				this.mbillingClient = null;
			}
		}


	}

	/**
	 * onPurchaseFail carries billing library response codes unchanged, while onPurchaseError
	 * carries this class's own codes 96, 98 or 99 with a message.
	 */
	public interface onBillingResult {
		void onPurchaseSuccess(Purchase purchase);

		void onPurchaseError(int ErrorCode, String ErrorMessage);

		void onPurchaseFail(int responseCode);
	}

	/**
	 * onQueryFail receives either a billing library response code or 199 for a missing or empty
	 * result.
	 */
	public interface onQueryResult {
		void onQuerySuccess(String qureySKUType, List<SkuDetails> skuDetailsList);

		void onQueryFail(int responseCode);
	}

	public interface onConsumeResult {
		void onConsumeSuccess(String purchaseToken);

		void onConsumeFail(int responseCode);
	}

	public interface onAcknowledgePurchaseResult {
		void onAcknowledgePurchaseSuccess(String purchaseToken);

		void onAcknowledgePurchaseFail(int responseCode);
	}

	/**
	 * Info-level log line with a fixed prefix, used for the non-exception traces above.
	 */
	public void Logs(String msg) {
		Log.i(TAG, "=== SDK Log ===: " + msg);
	}
}
