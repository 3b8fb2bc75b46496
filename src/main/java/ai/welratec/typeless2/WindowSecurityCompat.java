/*
 * Static wrappers for two platform calls: turning off navigation bar contrast enforcement on a
 * window, and enabling TLS session tickets on an SSL socket.
 */
package ai.welratec.typeless2;

import android.net.ssl.SSLSockets;
import android.view.Window;

import javax.net.ssl.SSLSocket;

public abstract class WindowSecurityCompat {
    public static void disableNavigationBarContrast(Window window) {
        window.setNavigationBarContrastEnforced(false);
    }

    public static void enableSessionTickets(SSLSocket socket) {
        SSLSockets.setUseSessionTickets(socket, true);
    }
}
