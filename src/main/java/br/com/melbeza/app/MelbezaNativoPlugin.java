/*
 * Capacitor plugin registered as "MelbezaNativo" that gives the web layer access to Android system
 * screens and device state. Three methods open settings (the app's notification screen, the
 * battery optimization list, or the app details page as a fallback) or an external link, starting
 * activities from the plugin's context. The other two return a JSObject describing notification
 * state, battery optimization, manufacturer, model, SDK level and installer. Each method ends by
 * resolving or rejecting its PluginCall. diagnostico shares the "consultas" channel with
 * MelbezaMessagingService and creates it before reading it.
 */
package br.com.melbeza.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import androidx.core.app.NotificationManagerCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "MelbezaNativo")
public class MelbezaNativoPlugin extends Plugin {
    @PluginMethod
    public void abrirAjustesNotificacoes(PluginCall call) {
        try {
            Intent intent;
            // The per-app notification settings screen exists only on API 26 and above, so older
            // versions land on the app details page instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, getContext().getPackageName());
            } else {
                intent = detalhesDoApp();
            }
            // NEW_TASK lets startActivity work even when the plugin context is not an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
            call.resolve();
        } catch (Exception ex) {
            call.reject("Não foi possível abrir os ajustes.", ex);
        }
    }

    @PluginMethod
    public void abrirAjustesBateria(PluginCall call) {
        Context ctx = getContext();
        try {
            // Where this screen is missing, startActivity throws, and the catch below opens the
            // app details page instead.
            Intent intent = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(intent);
            call.resolve();
        } catch (Exception ex) {
            // Algumas personalizações não expõem a lista global.
            try {
                Intent fallback = detalhesDoApp();
                fallback.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ctx.startActivity(fallback);
                call.resolve();
            } catch (Exception falha) {
                call.reject("Não foi possível abrir os ajustes.", falha);
            }
        }
    }

    @PluginMethod
    public void diagnostico(PluginCall call) {
        Context ctx = getContext();
        JSObject result = new JSObject();
        boolean notificacoes = NotificationManagerCompat.from(ctx).areNotificationsEnabled();
        // Defaults to true, so below API 26, where there are no channels, only the app-wide switch
        // decides.
        boolean canal = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating the channel first means a fresh install reports it as enabled instead of
            // absent; a null channel is still counted as enabled.
            MelbezaMessagingService.criarCanal(ctx);
            NotificationManager manager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel channel = manager != null
                ? manager.getNotificationChannel(MelbezaMessagingService.CANAL)
                : null;
            // Only importance NONE, meaning the user switched the channel off, makes this false.
            canal = channel == null || channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
        }
        PowerManager power = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
        // True when the system still applies battery optimization to this app; with no
        // PowerManager it reports false.
        boolean bateriaOtimizada = power != null
            && !power.isIgnoringBatteryOptimizations(ctx.getPackageName());

        result.put("notificacoes", notificacoes);
        result.put("canal", canal);
        result.put("bateriaOtimizada", bateriaOtimizada);
        result.put("fabricante", Build.MANUFACTURER);
        result.put("sdk", Build.VERSION.SDK_INT);
        call.resolve(result);
    }

    @PluginMethod
    public void info(PluginCall call) {
        JSObject result = new JSObject();
        result.put("instalador", instalador());
        result.put("fabricante", Build.MANUFACTURER);
        result.put("modelo", Build.MODEL);
        result.put("sdk", Build.VERSION.SDK_INT);
        call.resolve(result);
    }

    @PluginMethod
    public void abrirUrl(PluginCall call) {
        String url = call.getString("url");
        // Only http, https and market links reach startActivity; anything else, such as a file or
        // intent URI, is rejected without opening anything.
        if (url == null
            || (!url.startsWith("https://")
                && !url.startsWith("http://")
                && !url.startsWith("market://"))) {
            call.reject("Link inválido.");
            return;
        }
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
            call.resolve();
        } catch (Exception ex) {
            call.reject("Não foi possível abrir o link.", ex);
        }
    }

    private Intent detalhesDoApp() {
        return new Intent(
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.parse("package:" + getContext().getPackageName())
        );
    }

    private String instalador() {
        try {
            PackageManager pm = getContext().getPackageManager();
            String pacote = getContext().getPackageName();
            // API 30 and above read the installer through InstallSourceInfo; older versions use
            // getInstallerPackageName.
            String origem = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                ? pm.getInstallSourceInfo(pacote).getInstallingPackageName()
                : pm.getInstallerPackageName(pacote);
            // With no recorded installer, or on any exception, this returns an empty string, so
            // "instalador" is never null.
            return origem != null ? origem : "";
        } catch (Exception ignorada) {
            return "";
        }
    }
}
