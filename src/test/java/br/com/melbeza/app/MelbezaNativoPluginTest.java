/*
 * Calls the MelbezaNativo plugin through the bridge as the web app would, then checks the JSON
 * results and any activities started. The covered methods open notification and battery settings,
 * report a diagnostic and device info, and open external links. iniciar starts MainActivity and
 * clears the activities launched during start-up, so getNextStartedActivity returns only what the
 * plugin opened. tela limits which settings screens resolve, which lets a test steer the battery
 * method's fallback.
 */
package br.com.melbeza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class MelbezaNativoPluginTest {
    private MainActivity activity;
    private ShadowApplication app;

    @Before
    public void iniciar() {
        activity = Dispositivo.iniciar(null);
        app = shadowOf(activity.getApplication());
        // Without this, the next started activity would be the one from start-up rather than the
        // plugin's.
        app.clearNextStartedActivities();
    }

    /**
     * The result is the reply script the bridge sent, so the tests check it by substring.
     */
    private String chamar(String metodo, String opcoes) {
        return Dispositivo.chamar(activity, "MelbezaNativo", metodo, opcoes);
    }

    /** Lets the device open this screen alone; no other can be started. */
    private void tela(Intent intent) {
        // With checking on, an intent that has no registered resolver cannot start an activity, so
        // only the screen added here opens.
        app.checkActivities(true);
        ResolveInfo tela = new ResolveInfo();
        tela.activityInfo = new ActivityInfo();
        tela.activityInfo.packageName = "com.android.settings";
        tela.activityInfo.name = intent.getAction();
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(intent, tela);
    }

    @Test
    public void abreAjustesDeNotificacoes() {
        // tela() is not called here, so checking stays off and any intent the plugin sends can
        // start.
        assertTrue(chamar("abrirAjustesNotificacoes", "{}").contains("\"success\":true"));
        Intent aberta = app.getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, aberta.getAction());
        assertEquals("br.com.melbeza.app", aberta.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }

    @Test
    public void abreAjustesDeBateria() {
        // When the battery optimisation list resolves, the plugin opens that list.
        tela(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
        assertTrue(chamar("abrirAjustesBateria", "{}").contains("\"success\":true"));
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, app.getNextStartedActivity().getAction());
    }

    @Test
    public void bateriaCaiNosDetalhesDoAppOuRejeita() {
        // When only the app details screen resolves, the plugin falls back to it, using a package:
        // URI for this app.
        Intent detalhes = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:br.com.melbeza.app"));
        tela(detalhes);
        assertTrue(chamar("abrirAjustesBateria", "{}").contains("\"success\":true"));
        Intent aberta = app.getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, aberta.getAction());
        assertEquals("package:br.com.melbeza.app", aberta.getDataString());

        // Checking is still on, so removing the only resolvable screen makes every attempt fail.
        // The plugin then rejects with the message and starts nothing.
        shadowOf(activity.getPackageManager()).removeResolveInfosForIntent(detalhes, "com.android.settings");
        assertTrue(chamar("abrirAjustesBateria", "{}").contains("Não foi possível abrir os ajustes."));
        assertNull(app.getNextStartedActivity());
    }

    @Test
    public void diagnosticaOAparelho() {
        ShadowBuild.setManufacturer("samsung");
        // On a fresh emulated device, notifications are on, the channel is enabled and the app is
        // under battery optimisation. sdk is the API level the test runs at.
        assertTrue(chamar("diagnostico", "{}").contains("{\"notificacoes\":true,\"canal\":true,"
            + "\"bateriaOtimizada\":true,\"fabricante\":\"samsung\",\"sdk\":35}"));

        // The user turns notifications off, blocks the channel and takes the app off battery optimisation.
        NotificationManager nm = activity.getSystemService(NotificationManager.class);
        shadowOf(nm).setNotificationsEnabled(false);
        // The channel is registered again at IMPORTANCE_NONE, which diagnostico then reports as
        // canal false.
        nm.createNotificationChannel(new NotificationChannel(
            MelbezaMessagingService.CANAL, "Consultas", NotificationManager.IMPORTANCE_NONE));
        shadowOf(activity.getSystemService(PowerManager.class))
            .setIgnoringBatteryOptimizations(activity.getPackageName(), true);
        assertTrue(chamar("diagnostico", "{}").contains("{\"notificacoes\":false,\"canal\":false,"
            + "\"bateriaOtimizada\":false,"));
    }

    @Test
    public void informaInstaladorEAparelho() {
        ShadowBuild.setManufacturer("motorola");
        ShadowBuild.setModel("moto g54");
        // With no install source recorded, instalador is an empty string rather than absent.
        assertTrue(chamar("info", "{}").contains(
            "{\"instalador\":\"\",\"fabricante\":\"motorola\",\"modelo\":\"moto g54\",\"sdk\":35}"));
        // Once an installer package is recorded for the app, info reports that package.
        shadowOf(activity.getPackageManager())
            .setInstallSourceInfo(activity.getPackageName(), "com.android.vending", "com.android.vending");
        assertTrue(chamar("info", "{}").contains("{\"instalador\":\"com.android.vending\","));
    }

    @Test
    public void abreLinksValidos() {
        // The https, http and market schemes are accepted; each opens ACTION_VIEW with the URL
        // unchanged.
        for (String url : new String[]{"https://melbeza.com.br/ajuda", "http://melbeza.com.br", "market://details?id=x"}) {
            assertTrue(chamar("abrirUrl", "{\"url\":\"" + url + "\"}").contains("\"success\":true"));
            Intent aberta = app.getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, aberta.getAction());
            assertEquals(Uri.parse(url), aberta.getData());
        }
    }

    @Test
    public void rejeitaLinksInvalidos() {
        // javascript:, file: and a missing url are all rejected with the same message.
        for (String opcoes : new String[]{"{\"url\":\"javascript:alert(1)\"}", "{\"url\":\"file:///sdcard/x\"}", "{}"}) {
            assertTrue(chamar("abrirUrl", opcoes).contains("\"message\":\"Link inválido.\""));
        }
        // None of the three calls started an activity.
        assertNull(app.getNextStartedActivity());
    }
}
