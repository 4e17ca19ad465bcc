/*
 * Gives Robolectric tests the device pieces that Capacitor's bridge needs. iniciar sets a current
 * WebView package and then builds and starts MainActivity. chamar feeds one bridge message through
 * the WebView's JavaScript interface and returns the reply script. esperar drains every looper so
 * that asynchronous work finishes before a test asserts. The shadowed getInstance lets bridge
 * start-up obtain a ServiceWorkerController when no WebView implementation exists.
 */
package br.com.melbeza.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import com.getcapacitor.MessageHandler;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/**
 * Plays the device for the tests: what a phone gives Capacitor's bridge and Robolectric lacks, a current
 * WebView package and a ServiceWorkerController (robolectric.properties names this shadow).
 */
@Implements(ServiceWorkerController.class)
public class Dispositivo {
    /**
     * While this shadow is configured, Robolectric routes every
     * ServiceWorkerController.getInstance call here, and each call builds a new controller.
     */
    @Implementation
    protected static ServiceWorkerController getInstance() {
        return new ServiceWorkerController() {
            @Override
            public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                // The controller hands out no settings and ignores any client it is given.
                return null;
            }

            @Override
            public void setServiceWorkerClient(ServiceWorkerClient client) {
            }
        };
    }

    /** Android launching MainActivity, as the launcher does or with the intent given. */
    static MainActivity iniciar(Intent intent) {
        // The package is set before setup() runs the activity's creation, which is where the
        // bridge is built.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "131.0.6778.39";
        ShadowWebView.setCurrentWebViewPackage(webView);
        // setup() drives the activity through create, start and resume, so the returned activity
        // already holds its bridge.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /** Lets the bridge's thread, then the main thread, finish what they were handed. */
    static void esperar() {
        // The other loopers are idled first so that anything they post back to the main thread is
        // waiting when the main looper is idled last.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            shadowOf(looper).idle();
        }
        ShadowLooper.idleMainLooper();
    }

    /**
     * Plays the web app: posts to the bridge the message that Capacitor's JavaScript posts, and returns
     * the script that the bridge sends back to the WebView.
     */
    static String chamar(MainActivity activity, String plugin, String metodo, String opcoes) {
        // The JSON is spliced together as raw text, so opcoes must already be valid JSON such as
        // "{}". The callbackId is always "1".
        ShadowWebView webView = shadowOf(activity.getBridge().getWebView());
        ((MessageHandler) webView.getJavascriptInterface("androidBridge")).postMessage("{\"callbackId\":\"1\","
            + "\"pluginId\":\"" + plugin + "\",\"methodName\":\"" + metodo + "\",\"options\":" + opcoes + "}");
        esperar();
        // Only the last evaluated script comes back, so any earlier results the bridge sent during
        // esperar are not returned.
        return webView.getLastEvaluatedJavascript();
    }
}
