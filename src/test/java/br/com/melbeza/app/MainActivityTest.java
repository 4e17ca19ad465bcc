/*
 * Checks that starting MainActivity registers the MelbezaNativo and FirebaseMessaging plugins on
 * the bridge. It also checks that start-up creates the MelbezaMessagingService.CANAL channel with
 * high importance, its description, its vibration pattern and lights. The test then edits that
 * channel and starts the activity again, showing that start-up does not overwrite a channel that
 * already exists.
 */
package br.com.melbeza.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.NotificationChannel;
import android.app.NotificationManager;

import com.getcapacitor.Bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void iniciaPonteComPluginsECanal() {
        MainActivity activity = Dispositivo.iniciar(null);
        Bridge bridge = activity.getBridge();
        assertNotNull(bridge.getPlugin("MelbezaNativo"));
        assertNotNull(bridge.getPlugin("FirebaseMessaging"));

        NotificationManager nm = activity.getSystemService(NotificationManager.class);
        NotificationChannel canal = nm.getNotificationChannel(MelbezaMessagingService.CANAL);
        assertEquals(NotificationManager.IMPORTANCE_HIGH, canal.getImportance());
        assertEquals("Avisos de consulta marcada, lembretes e confirmações", canal.getDescription());
        // Android reads the pattern as alternating off and on durations in milliseconds: wait 0,
        // vibrate 250, pause 150, vibrate 250.
        assertArrayEquals(new long[]{0, 250, 150, 250}, canal.getVibrationPattern());
        assertTrue(canal.shouldShowLights());

        // A second start leaves the channel that already exists as it is.
        canal.setDescription("Outra descrição");
        // Registering the channel again stores the edited description, so a later read reveals
        // whether the second start rewrote it.
        nm.createNotificationChannel(canal);
        // The second start runs in the same application, so the channel from the first start is
        // still registered.
        Dispositivo.iniciar(null);
        canal = nm.getNotificationChannel(MelbezaMessagingService.CANAL);
        assertEquals("Outra descrição", canal.getDescription());
        // The line only writes the plugin ids and the channel id to the test output and asserts
        // nothing.
        System.out.println("J1: ponte " + bridge.getPlugin("MelbezaNativo").getId() + ", "
            + bridge.getPlugin("FirebaseMessaging").getId() + "; canal " + canal.getId());
    }
}
