package br.com.melbeza.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

/**
 * Sem conteúdo próprio: herda o motor do Capacitor (WebView). Registra o
 * plugin nativo e prepara o canal de push antes da primeira mensagem chegar.
 */
public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins must be registered before super.onCreate, which builds the bridge.
        registerPlugin(MelbezaNativoPlugin.class);
        super.onCreate(savedInstanceState);
        MelbezaMessagingService.criarCanal(this);
    }
}
