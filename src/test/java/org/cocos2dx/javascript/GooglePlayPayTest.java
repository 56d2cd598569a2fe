package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.util.Base64;

import com.android.billingclient.api.BillingClient;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class GooglePlayPayTest {

    private AppActivity activity;

    @Before
    public void start() throws Exception {
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        // Lets the billing connection finish, so each test starts with isInitedPay true.
        Start.settle(activity);
    }

    @After
    public void unpaid() throws Exception {
        setPaid(false);
    }

    @Test
    public void isInitedPayIsFalseUntilTheClientHasConnected() throws Exception {
        // Running init again makes isInitedPay false until the new connection's answer is run on
        // the main looper.
        GooglePlayPay.getInstance().initWithActivity(activity);
        assertFalse(GooglePlayPay.isInitedPay());
        Start.settle(activity);
        assertTrue(GooglePlayPay.isInitedPay());
    }

    @Test
    public void loadProductsAnswersTheKnownIdsOrRefusesBadJson() throws Exception {
        // Of the two ids only coins_1000 is answered; the unknown id is left out of products and
        // does not fail the call.
        GooglePlayPay.loadProducts("{\"product_ids\":[\"coins_1000\",\"no_such_product\"]}");
        Start.settle(activity);
        // Text that is not JSON is answered with code -1.
        GooglePlayPay.loadProducts("not json");
        Start.settle(activity);

        List<String> scripts = Start.scripts();
        JSONObject loaded = result(scripts.get(0));
        assertEquals(0, loaded.getInt("code"));
        assertEquals("[\"coins_1000\"]", loaded.getJSONObject("products").names().toString());
        // The quotes and the apostrophe in this description check that escaping inside the script
        // survives result().
        assertEquals("A \"chest\" of coins for the player's next runs.",
                loaded.getJSONObject("products").getJSONObject("coins_1000").getString("description"));
        assertEquals("GooglePlayManager.onLoadProducts('{\"code\":-1}');", scripts.get(1));
    }

    @Test
    public void payIsNotPaidForACatalogProductAndUnknownForOthers() throws Exception {
        GooglePlayPay.pay("coins_100", "player-7");
        Start.settle(activity);
        GooglePlayPay.pay("no_such_product", "player-7");
        Start.settle(activity);

        assertEquals(Arrays.asList(
                "GooglePlayManager.onPayResult('{\"code\":-5}');",
                "GooglePlayManager.onPayResult('{\"code\":-3}');"), Start.scripts());
    }

    @Test
    public void aPaidPurchaseIsOwnedUntilFinished() throws Exception {
        // With paid set, the flow buys: code 0, with the purchase JSON in Base64 carrying the
        // product and the account id given to pay.
        setPaid(true);
        GooglePlayPay.pay("coins_1000", "player-7");
        Start.settle(activity);
        setPaid(false);
        // Paying again for an owned product repeats the first answer exactly.
        GooglePlayPay.pay("coins_1000", "player-7");
        Start.settle(activity);
        // loadProducts attaches the owned purchase and its signature to the product.
        GooglePlayPay.loadProducts("{\"product_ids\":[\"coins_1000\"]}");
        Start.settle(activity);
        GooglePlayPay.finishPay("coins_1000");
        Start.settle(activity);
        // The first finish consumes the purchase and gives 0; the second finds nothing owned and
        // gives -3.
        GooglePlayPay.finishPay("coins_1000");
        Start.settle(activity);

        List<String> scripts = Start.scripts();
        JSONObject paid = result(scripts.get(0));
        assertEquals(0, paid.getInt("code"));
        JSONObject purchase = new JSONObject(new String(Base64.decode(paid.getString("purchase"), Base64.DEFAULT)));
        assertEquals("coins_1000", purchase.getString("productId"));
        assertEquals("player-7", purchase.getString("obfuscatedAccountId"));
        assertEquals("owned, so no new flow", paid.toString(), result(scripts.get(1)).toString());
        JSONObject product = result(scripts.get(2)).getJSONObject("products").getJSONObject("coins_1000");
        assertEquals(paid.getString("purchase"), product.getString("purchase"));
        assertEquals(paid.getString("signature"), product.getString("signature"));
        assertEquals("GooglePlayManager.onFinishPayResult('{\"code\":0}');", scripts.get(3));
        assertEquals("GooglePlayManager.onFinishPayResult('{\"code\":-3}');", scripts.get(4));
    }

    @Test
    public void evalutationOpensThePlayStoreAppElseTheBrowserElseNothing() {
        ShadowPackageManager packageManager = shadowOf(activity.getPackageManager());
        GooglePlayPay.evalutationGooglePlay();
        // When nothing resolves either intent, no activity is started.
        assertNull(shadowOf(activity).getNextStartedActivity());

        Intent page = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=org.cocos2dx.javascript"));
        // When only a browser handles the web page, it opens with no package set.
        packageManager.addResolveInfoForIntent(page, resolvedBy("org.browser"));
        GooglePlayPay.evalutationGooglePlay();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(page.getData(), started.getData());
        assertNull(started.getPackage());

        Intent store = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=org.cocos2dx.javascript"))
                .setPackage("com.android.vending");
        packageManager.addResolveInfoForIntent(store, resolvedBy("com.android.vending"));
        // Once the Play Store app also resolves the market link, that link is opened instead of
        // the browser page.
        GooglePlayPay.evalutationGooglePlay();
        started = shadowOf(activity).getNextStartedActivity();
        assertEquals(store.getData(), started.getData());
        assertEquals("com.android.vending", started.getPackage());
    }

    private static ResolveInfo resolvedBy(String packageName) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.name = packageName + ".Main";
        info.activityInfo.packageName = packageName;
        info.activityInfo.applicationInfo = new ApplicationInfo();
        info.activityInfo.applicationInfo.packageName = packageName;
        return info;
    }

    /**
     * The JSON that a GooglePlayManager script hands to the game: its string literal as a script
     * reads it, each escaped character standing for itself.
     */
    private static JSONObject result(String script) throws Exception {
        // Takes the text between the first (' and the last ') and replaces each backslash plus
        // character with that character, so an escaped quote becomes a plain quote; for
        // GooglePlayManager.onLoadProducts('{"code":-1}'); this leaves {"code":-1}.
        return new JSONObject(script.substring(script.indexOf("('") + 2, script.lastIndexOf("')")).replaceAll("\\\\(.)", "$1"));
    }

    /** The switch that only test code may turn: the billing stand-in then takes payment. */
    private static void setPaid(boolean paid) throws Exception {
        // paid is package-private in another package, hence reflection; because it is static, it
        // is set with a null instance.
        Field field = BillingClient.class.getDeclaredField("paid");
        field.setAccessible(true);
        field.setBoolean(null, paid);
    }
}
