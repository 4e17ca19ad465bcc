package br.com.melbeza.app;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.RemoteMessage;

import io.capawesome.capacitorjs.plugins.firebase.messaging.MessagingService;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * Recebe as notificações push (FCM) e exibe as mensagens "data-only".
 *
 * Estende o MessagingService do próprio plugin FCM do Capacitor — assim os
 * eventos continuam chegando também à webview (plugin JS) e esta classe entra
 * só para controlar a apresentação.
 */
public class MelbezaMessagingService extends MessagingService {
    /** Identificador estável do canal de notificações de consulta. */
    public static final String CANAL = "consultas";
    /**
     * The channel is created with importance high, vibration and lights. Once a channel exists,
     * Android ignores later code changes to those settings, so edits below reach only new installs
     * or a new CANAL value.
     */
    private static final String TAG = "MelbezaApp";

    @Override
    public void onMessageReceived(RemoteMessage message) {
        // Entrega à webview (plugin JS) primeiro.
        super.onMessageReceived(message);

        Map<String, String> dados = message.getData();
        // Mensagens com bloco `notification` não são exibidas aqui; só as
        // data-only precisam ser exibidas pelo app.
        if (message.getNotification() != null || dados == null) {
            return;
        }
        // Only data messages carrying a title key are shown. Any other message reaches the webview
        // alone.
        if (dados.containsKey("titulo") || dados.containsKey("title")) {
            try {
                mostrar(dados);
            } catch (Exception ex) {
                // Any display failure is logged here so it never escapes onMessageReceived.
                Log.e(TAG, "Falha ao exibir notificação", ex);
            }
        }
    }

    /**
     * Cria o canal de notificações (idempotente; no-op em Android < 8).
     * O MainActivity chama isto ao iniciar para o canal existir antes da
     * primeira mensagem.
     */
    public static void criarCanal(Context contexto) {
        // Notification channels exist only from API 26.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationManager nm =
            (NotificationManager) contexto.getSystemService(Context.NOTIFICATION_SERVICE);
        // An existing channel is left as is, which makes repeated calls harmless.
        if (nm == null || nm.getNotificationChannel(CANAL) != null) {
            return;
        }
            NotificationChannel canal = new NotificationChannel(
                CANAL, "Consultas", NotificationManager.IMPORTANCE_HIGH);
            canal.setDescription("Avisos de consulta marcada, lembretes e confirmações");
            canal.enableVibration(true);
            // The pattern means wait 0 ms, vibrate 250 ms, pause 150 ms, then vibrate 250 ms.
            canal.setVibrationPattern(new long[]{0, 250, 150, 250});
            canal.enableLights(true);
            canal.setLightColor(0xFF0EA5E9);
            canal.setShowBadge(true);
            canal.setLockscreenVisibility(NotificationCompat.VISIBILITY_PUBLIC);
            nm.createNotificationChannel(canal);
    }

    private void mostrar(Map<String, String> d) {
        // This runs on every message because the service may run in a process where MainActivity
        // never started.
        criarCanal(this);

        // A blank or whitespace-only agendamento_id counts as absent.
        String agendamentoId = vazio(d.get("agendamento_id")) ? null : d.get("agendamento_id");
        String titulo = !vazio(d.get("titulo"))
            ? d.get("titulo")
            : (!vazio(d.get("title")) ? d.get("title") : "MelbezaApp");
        String corpo  = !vazio(d.get("corpo"))
            ? d.get("corpo")
            : (!vazio(d.get("body")) ? d.get("body") : "");

        // Avisos de consulta têm id estável por agendamento; demais pushes
        // ganham id novo a cada envio.
        int id = agendamentoId != null
            ? numero(agendamentoId)
            : (int) (System.currentTimeMillis() & 0xFFFFF);
        // Fatias de requestCode separadas: o contentIntent usa `id * 3`, as
        // ações usam `id * 3 + 1`/`id * 3 + 2` (PendingIntents com mesmo
        // requestCode e extras diferentes colidiriam).
        NotificationCompat.Builder b = new NotificationCompat.Builder(this, CANAL)
            // Monocromático, exigência do Android para a status bar; a cor
            // vem do setColor abaixo.
            .setSmallIcon(R.drawable.ic_stat_melbeza)
            .setColor(cor(d.get("cor")))
            .setContentTitle(titulo)
            .setContentText(corpo)
            .setStyle(new NotificationCompat.BigTextStyle().bigText(corpo))
            // Em Android < 8 (sem canais) prioridade e setDefaults(DEFAULT_ALL)
            // garantem som, vibração e luzes.
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_REMINDER)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setDefaults(NotificationCompat.DEFAULT_ALL)
            .setWhen(System.currentTimeMillis())
            .setShowWhen(true)
            .setAutoCancel(true)
            .setContentIntent(abrir(agendamentoId, null, d.get("url"), id * 3));

        // "1" (não true/boolean): o payload FCM é todo de String.
        if ("1".equals(d.get("acoes")) && agendamentoId != null) {
            // Toque na ação abre o app na própria consulta com a ação na query.
            b.addAction(0, "Confirmar presença",
                abrir(agendamentoId, "confirmar", null, id * 3 + 1));
            b.addAction(0, "Não poderei ir",
                abrir(agendamentoId, "cancelar", null, id * 3 + 2));
        }

        // The download blocks for up to the connect and read timeouts before posting.
        Bitmap imagem = baixarImagem(d.get("imagem"));
        if (imagem != null) {
            b.setLargeIcon(imagem);
        }

        // From API 33 the notification is built but dropped when the permission is missing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            Log.w(TAG, "Notificação não exibida: permissão POST_NOTIFICATIONS negada");
            return;
        }
        // Postar sob a mesma tag sobrescreve em vez de empilhar.
        String tag = agendamentoId != null
            ? "ag" + agendamentoId
            : "melbeza-" + (vazio(d.get("tipo")) ? "aviso" : d.get("tipo"));
        // The int id is always 1, so only the tag tells notifications apart. The `id` above feeds
        // requestCodes only.
        NotificationManagerCompat.from(this).notify(tag, 1, b.build());
    }

    private static boolean vazio(String valor) {
        return valor == null || valor.trim().isEmpty();
    }

    /** "#RRGGBB" validado → inteiro ARGB; inválido cai na cor padrão. */
    private static int cor(String hex) {
        try {
            if (hex != null && hex.matches("^#[0-9a-fA-F]{6}$")) {
                // For example, "#0EA5E9" parses to 0x0EA5E9 and becomes 0xFF0EA5E9 with full
                // alpha.
                return (int) (0xFF000000L | Long.parseLong(hex.substring(1), 16));
            }
        } catch (Exception ex) { /* cai no padrão */ }
        return 0xFF0369A1;
    }

    /**
     * Monta o PendingIntent de abertura do app: path com só segmentos seguros.
     * `acao` (confirmar|cancelar) segue como query.
     */
    private PendingIntent abrir(String agendamentoId, String acao, String url,
            int requestCode) {
        String path;
        // The teleconsulta path is used only for the plain tap and only when url matches this
        // appointment exactly. For example, agendamentoId "42" with url "/teleconsulta/42" gives
        // "teleconsulta/42".
        if (agendamentoId != null && acao == null
            && url != null && url.equals("/teleconsulta/" + agendamentoId)) {
            path = "teleconsulta/" + agendamentoId;
        } else if (agendamentoId != null) {
            path = "consulta/" + agendamentoId + (acao != null ? "?acao=" + acao : "");
        } else if (url != null && url.matches("^/[A-Za-z0-9/_\\-]*$")
            && !url.substring(1).isEmpty()) {
            path = url.substring(1);
        } else {
            path = "inicio";
        }
        // The scheme is the package name, e.g. "<package>://consulta/42?acao=confirmar".
        Intent abrirApp = new Intent(Intent.ACTION_VIEW,
            Uri.parse(getPackageName() + "://" + path),
            this, MainActivity.class);
        abrirApp.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
            | Intent.FLAG_ACTIVITY_SINGLE_TOP
            | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_UPDATE_CURRENT refreshes an existing PendingIntent with the same requestCode, and
        // FLAG_IMMUTABLE is required when targeting API 31+.
        return PendingIntent.getActivity(this, requestCode, abrirApp,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** Deriva um id estável (< 100000) do agendamento. */
    private static int numero(String id) {
        try {
            // For example, "123456" gives 23456. Ids that differ by a multiple of 100000 share the
            // same value.
            return Integer.parseInt(id) % 100000;
        } catch (NumberFormatException ex) {
            return Math.abs(id.hashCode()) % 100000;
        }
    }

    /**
     * Baixa a imagem para o ícone grande da notificação. Best-effort com
     * timeout curto — rodamos no serviço FCM, fora da thread principal.
     */
    private static Bitmap baixarImagem(String url) {
        // Only https URLs are fetched. Anything else, including null, means no large icon.
        if (url == null || !url.startsWith("https://")) {
            return null;
        }
        HttpURLConnection conexao = null;
        try {
            conexao = (HttpURLConnection) new URL(url).openConnection();
            conexao.setConnectTimeout(4000);
            conexao.setReadTimeout(4000);
            try (InputStream in = conexao.getInputStream()) {
                Bitmap original = BitmapFactory.decodeStream(in);
                if (original == null) {
                    return null;
                }
                // Reduz para 192x192 px.
                return Bitmap.createScaledBitmap(original, 192, 192, true);
            }
        } catch (Exception ex) {
            return null; // sem imagem a notificação sai igual
        } finally {
            if (conexao != null) {
                // The connection is released on every path, including early returns and
                // exceptions.
                conexao.disconnect();
            }
        }
    }
}
