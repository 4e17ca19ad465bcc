/*
 * Drives the app's FCM service with data messages and checks what it posts: title, text, colour,
 * icon, channel, deep-link intents, action buttons and the tag that decides replacement. Each test
 * starts MainActivity so the channel and bridge exist, grants POST_NOTIFICATIONS, and builds the
 * service class the manifest registers for messaging events. receber delivers each message
 * synchronously through onMessageReceived. The shadow notification manager is then read by tag,
 * always with id 1.
 */
package br.com.melbeza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

@RunWith(RobolectricTestRunner.class)
public class MelbezaMessagingServiceTest {
    private MainActivity activity;
    private MelbezaMessagingService servico;
    private ShadowNotificationManager notificacoes;

    @Before
    public void iniciar() throws Exception {
        // The activity starts first so that the notification channel exists before the service
        // posts anything.
        activity = Dispositivo.iniciar(null);
        // The service posts only while this permission is held; naoMostraOQueNaoDeve revokes it to
        // show that.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // FCM delivers to the service that the manifest declares for MESSAGING_EVENT.
        String nome = activity.getPackageManager().queryIntentServices(
            new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(activity.getPackageName()), 0)
            .get(0).serviceInfo.name;
        // asSubclass throws if the manifest names a class that is not a MelbezaMessagingService.
        // create() runs the service's onCreate.
        servico = (MelbezaMessagingService) Robolectric.buildService(
            Class.forName(nome).asSubclass(MelbezaMessagingService.class)).create().get();
        notificacoes = shadowOf(activity.getSystemService(NotificationManager.class));
    }

    /**
     * Arguments alternate key then value, so an odd count throws on chavesEValores[i + 1]. For
     * example, receber("titulo", "A", "corpo", "B") adds two data entries.
     */
    private void receber(String... chavesEValores) {
        RemoteMessage.Builder mensagem = new RemoteMessage.Builder("melbeza@fcm.googleapis.com");
        for (int i = 0; i < chavesEValores.length; i += 2) {
            mensagem.addData(chavesEValores[i], chavesEValores[i + 1]);
        }
        // The call runs on the test thread, so any notification is already posted when receber
        // returns.
        servico.onMessageReceived(mensagem.build());
    }

    /**
     * Reads the data URI of the intent wrapped by a PendingIntent, which is where the tests check
     * the deep link.
     */
    private static String uri(PendingIntent intent) {
        return shadowOf(intent).getSavedIntent().getDataString();
    }

    @Test
    public void mostraPushDeDados() {
        // Registering a web listener first lets the test check that the push is also forwarded to
        // the web app, not only shown.
        String ouvinte = "{\"eventName\":\"notificationReceived\"}";
        Dispositivo.chamar(activity, "FirebaseMessaging", "addListener", ouvinte);
        receber("titulo", "Consulta amanhã", "corpo", "Às 9h", "cor", "#0EA5E9",
            "agendamento_id", "42", "acoes", "1", "url", "/teleconsulta/42");

        // esperar lets the bridge deliver the event to the WebView before the last script is read.
        Dispositivo.esperar();
        String webView = shadowOf(activity.getBridge().getWebView()).getLastEvaluatedJavascript();
        assertTrue(webView.contains("\"titulo\":\"Consulta amanhã\""));
        assertEquals(1, notificacoes.size());
        // The tag is "ag" followed by agendamento_id, so agendamento_id "42" gives tag ag42 with
        // id 1.
        Notification n = notificacoes.getNotification("ag42", 1);
        assertEquals("Consulta amanhã", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Às 9h", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The hex colour "#0EA5E9" is stored as the opaque ARGB value 0xFF0EA5E9.
        assertEquals(0xFF0EA5E9, n.color);
        assertEquals(0x7f070077, n.getSmallIcon().getResId());
        assertEquals(MelbezaMessagingService.CANAL, n.getChannelId());
        assertEquals("br.com.melbeza.app://teleconsulta/42", uri(n.contentIntent));
        // With acoes "1" there are two buttons, each a deep link to the appointment with an acao
        // query of confirmar or cancelar.
        assertEquals("Confirmar presença", n.actions[0].title.toString());
        assertEquals("br.com.melbeza.app://consulta/42?acao=confirmar", uri(n.actions[0].actionIntent));
        assertEquals("Não poderei ir", n.actions[1].title.toString());
        assertEquals("br.com.melbeza.app://consulta/42?acao=cancelar", uri(n.actions[1].actionIntent));
    }

    @Test
    @Config(qualifiers = "xxxhdpi") // where Android keeps a 192 px large icon as it is
    public void baixaImagemSoPorHttps() throws Exception {
        // The test's server: a certificate for 127.0.0.1 that keytool makes and the JVM is told to trust.
        File chaves = File.createTempFile("servidor", ".p12");
        // The temp file only supplies a unique name and is removed so that keytool writes a new
        // keystore at that path.
        chaves.delete();
        chaves.deleteOnExit();
        new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore",
            chaves.getPath(), "-storepass", "segredo", "-alias", "s", "-keyalg", "RSA", "-dname", "CN=127.0.0.1",
            "-ext", "san=ip:127.0.0.1").start().waitFor();
        // One keystore is both key store and trust store: the server presents the certificate and
        // the client trusts it.
        KeyStore loja = KeyStore.getInstance(chaves, "segredo".toCharArray());
        KeyManagerFactory km = KeyManagerFactory.getInstance("SunX509");
        km.init(loja, "segredo".toCharArray());
        TrustManagerFactory tm = TrustManagerFactory.getInstance("SunX509");
        tm.init(loja);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(km.getKeyManagers(), tm.getTrustManagers(), null);
        // Every HttpsURLConnection made afterwards in this JVM uses this context and trusts the
        // test server.
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        // Port 0 lets the system choose a free port, which is read back when the address is built.
        HttpsServer servidor = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        servidor.setHttpsConfigurator(new HttpsConfigurator(tls));
        // The served image is the project's drawable, read by a path relative to the working
        // directory.
        byte[] png = Files.readAllBytes(Paths.get("src/main/res/drawable/ic_stat_melbeza.png"));
        servidor.createContext("/i.png", troca -> {
            troca.sendResponseHeaders(200, png.length);
            troca.getResponseBody().write(png);
            troca.close();
        });
        servidor.start();
        // The address has no scheme, so the same server is requested once over https and once over
        // http.
        String endereco = "://127.0.0.1:" + servidor.getAddress().getPort() + "/i.png";
        try {
            // The two messages have different tipo values, so their tags (melbeza-https and
            // melbeza-http) differ and neither replaces the other.
            receber("titulo", "Com imagem", "tipo", "https", "imagem", "https" + endereco);
            receber("titulo", "Sem imagem", "tipo", "http", "imagem", "http" + endereco);
        } finally {
            // The server stops in finally, so a failing receber does not leave it listening.
            servidor.stop(0);
        }
        Bitmap imagem = shadowOf(notificacoes.getNotification("melbeza-https", 1).getLargeIcon()).getBitmap();
        assertEquals(192, imagem.getWidth());
        assertEquals(192, imagem.getHeight());
        // The http notification is still posted, since otherwise this call would fail on null, but
        // it carries no large icon.
        assertNull(notificacoes.getNotification("melbeza-http", 1).getLargeIcon());
    }

    @Test
    public void naoMostraOQueNaoDeve() {
        Bundle comBloco = new Bundle();
        comBloco.putString("titulo", "Com bloco notification");
        // With the gcm.n. keys the message carries a notification block, which the service leaves
        // for FCM to display.
        comBloco.putString("gcm.n.e", "1");
        comBloco.putString("gcm.n.title", "Exibida pelo FCM");
        servico.onMessageReceived(new RemoteMessage(comBloco));
        // A message with neither titulo nor title is dropped, whereas a blank titulo in
        // usaOsPadroes still posts with the default title.
        receber("corpo", "Sem título");
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        receber("titulo", "Sem permissão");
        // None of the three messages produces a notification.
        assertEquals(0, notificacoes.size());
    }

    @Test
    public void usaOsPadroes() {
        // The English keys title and body are used when the Portuguese ones are absent. "azul" is
        // not a parseable colour, so the default colour applies. tipo "lembrete" gives tag
        // melbeza-lembrete.
        receber("title", "Title", "body", "Body", "cor", "azul", "tipo", "lembrete", "url", "/agenda/hoje");
        // The blank title becomes MelbezaApp and the missing body becomes empty text. No tipo
        // gives tag melbeza-aviso. The javascript: url is not used, so the link falls back to
        // inicio.
        receber("titulo", " ", "url", "javascript:alert(1)");
        Notification n = notificacoes.getNotification("melbeza-lembrete", 1);
        assertEquals("Title", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Body", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(0xFF0369A1, n.color);
        assertEquals("br.com.melbeza.app://agenda/hoje", uri(n.contentIntent));
        n = notificacoes.getNotification("melbeza-aviso", 1);
        assertEquals("MelbezaApp", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("br.com.melbeza.app://inicio", uri(n.contentIntent));
    }

    @Test
    public void mesmoAgendamentoSubstitui() {
        receber("titulo", "Consulta marcada", "agendamento_id", "7");
        // The same agendamento_id gives the same tag ag7 and id 1, so the second notification
        // replaces the first. With no url, the link points at consulta/7.
        receber("titulo", "Consulta remarcada", "agendamento_id", "7");
        assertEquals(1, notificacoes.size());
        Notification n = notificacoes.getNotification("ag7", 1);
        assertEquals("Consulta remarcada", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("br.com.melbeza.app://consulta/7", uri(n.contentIntent));
    }

    @Test
    public void toqueAbreAConsulta() throws Exception {
        receber("titulo", "Consulta", "agendamento_id", "42");
        // Sending the content intent records the activity start in the shadow application, where
        // the next line picks it up.
        notificacoes.getNotification("ag42", 1).contentIntent.send();
        Intent aberta = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), aberta.getComponent().getClassName());
        // Starting MainActivity with that intent shows that the bridge takes the deep link as its
        // intent URI.
        MainActivity destino = Dispositivo.iniciar(aberta);
        assertEquals("br.com.melbeza.app://consulta/42", destino.getBridge().getIntentUri().toString());
    }
}
