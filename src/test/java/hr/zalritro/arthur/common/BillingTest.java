/*
 * Tests the Google Play billing path, BillingManager and GoogleBilling, on a device whose Play
 * Store cannot answer. In some tests the Store is missing; in others it is installed with the
 * billing permission but has no billing service to bind. Results reach the engine as recorded
 * native calls: initBilling with the store object (null when unsupported), setInfoResult for each
 * product, setPaymentResult for each payment outcome, and finishRestore. The tests count and read
 * those calls, and feed purchase updates straight into onPurchasesUpdated as if the Store had sent
 * them.
 */
package hr.zalritro.arthur.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.util.Base64;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import hr.zalritro.arthur.common.inapp.BillingManager;
import hr.zalritro.arthur.services.google.GoogleBilling;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** In-app purchases as the engine runs them, with no Play Store or with one whose billing never answers. */
@RunWith(RobolectricTestRunner.class)
public class BillingTest {
  /**
   * An OK result used when the test feeds purchase updates as if the Store had answered.
   */
  private static final BillingResult OK =
      BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build();

  @Before
  public void setUp() {
    ShadowNatives.reset();
  }

  private static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** A recent Play Store and the billing permission, but no billing service to bind: a store that does not answer. */
  private static GoogleBilling silentStore() {
    Application app = RuntimeEnvironment.getApplication();
    PackageInfo store = new PackageInfo();
    store.packageName = "com.android.vending";
    store.versionCode = 3002300;
    shadowOf(app.getPackageManager()).installPackage(store);
    shadowOf(app).grantPermissions("com.android.vending.BILLING");
    BillingManager.create();
    idle();
    // The store object handed to the engine by initBilling is the one the tests drive.
    return (GoogleBilling) ShadowNatives.last("initBilling").args[0];
  }

  private static List<ShadowNatives.Call> payments() {
    return ShadowNatives.calls("setPaymentResult");
  }

  /** purchaseState 0 is purchased, 4 pending. */
  private static Purchase purchase(int state, boolean acknowledged) throws JSONException {
    // The token is built from the state and the acknowledged flag, so each variant gets its own
    // token; for example, purchase(0, true) has "t-0true".
    return new Purchase("{\"productId\":\"gold\",\"purchaseToken\":\"t-" + state + acknowledged + "\",\"purchaseState\":" + state
        + ",\"acknowledged\":" + acknowledged + "}", "c2lnbmVk");
  }

  private static void pay(GoogleBilling store) {
    store.pay("gold", "", "user", "Gold", "", "", 1.99, 1.99, 1.0);
    idle();
  }

  @Test
  public void setUpWithoutAnsweringStoreLeavesBillingUnsupported() {
    Activity main = StartTest.startApp(true);

    assertEquals(1, ShadowNatives.calls("initBilling").size());
    // With no Play Store installed, initBilling receives null.
    assertNull(ShadowNatives.last("initBilling").args[0]);
    assertSame(main, BillingManager.instance().getParentActivity());
    assertFalse(Callback.instance().featureAvailable("google_play"));

    BillingManager.destroy();
    // Billing is destroyed and created again with the silent store. Even with a store object, the
    // google_play feature stays unavailable.
    assertNotNull(silentStore());
    assertFalse(Callback.instance().featureAvailable("google_play"));
  }

  @Test
  public void productInfoFailsPerQueuedProductWhenTheStoreDoesNotAnswer() {
    GoogleBilling store = silentStore();
    store.queuePurchaseInfo("gold");
    store.queuePurchaseInfo("gold");
    // Gold is queued twice and silver once.
    store.queuePurchaseInfo("silver");
    store.requestPurchaseInfos();
    idle();

    Set<Object> failed = new HashSet<>();
    for (ShadowNatives.Call info : ShadowNatives.calls("setInfoResult")) {
      assertEquals(false, info.args[0]);
      failed.add(info.args[1]);
    }
    // Two results, not three: the duplicate product is merged, and one failure is reported for
    // each distinct product.
    assertEquals(2, ShadowNatives.calls("setInfoResult").size());
    assertEquals(Set.of("gold", "silver"), failed);
  }

  @Test
  public void onlyAnAcknowledgedPurchasedPurchaseIsReportedPaid() throws JSONException {
    GoogleBilling store = silentStore();
    pay(store);
    assertEquals(1, payments().size());
    // The store does not answer, so the first payment fails at once with a single false result.
    assertEquals(false, payments().get(0).args[0]);

    store.onPurchasesUpdated(OK, List.of(purchase(4, false)));
    pay(store);
    // The pending purchase (state 4) adds nothing; the second result comes from the second pay
    // call.
    assertEquals("a pending purchase is not reported", 2, payments().size());

    store.onPurchasesUpdated(OK, List.of(purchase(0, false)));
    idle();
    assertEquals("the acknowledgment the store does not answer fails it", 3, payments().size());
    // The purchased but unacknowledged purchase triggers an acknowledgment the store never
    // answers, so a third result, false, is reported.
    assertEquals(false, payments().get(2).args[0]);

    pay(store);
    Purchase paid = purchase(0, true);
    store.onPurchasesUpdated(OK, List.of(paid));
    // The pay call adds a fourth result, a failure. The acknowledged purchase then adds the fifth,
    // at index 4, reported as paid.
    ShadowNatives.Call result = payments().get(4);
    assertEquals(true, result.args[0]);
    assertEquals("gold", result.args[1]);
    // The receipt is the purchase's original JSON, base64-encoded without wrapping or padding,
    // joined to the signature by "&".
    assertEquals(Base64.encodeToString(paid.getOriginalJson().getBytes(), Base64.NO_WRAP | Base64.NO_PADDING) + "&c2lnbmVk",
        result.args[2]);
  }

  @Test
  public void restoreFinishesOnceWhenTheStoreDoesNotAnswer() {
    silentStore().restoreTransactions();
    idle();

    // Even with no answer from the store, restore finishes exactly once and reports no payments.
    assertEquals(1, ShadowNatives.calls("finishRestore").size());
    assertTrue(payments().isEmpty());
  }
}
