/*
 * Reads and writes the server host under key "server_host" in the private "tunnel" preferences
 * file, giving empty text when none was saved.
 */
package appdata;

import android.content.Context;
import android.content.SharedPreferences;

// The tunnel's settings, kept in the app's SharedPreferences.
public class TunnelConfig {
    public SharedPreferences preferences;

    public TunnelConfig(Context context) {
        preferences = context.getSharedPreferences("tunnel", Context.MODE_PRIVATE);
    }

    public String getServerHost() {
        return preferences.getString("server_host", "");
    }

    public void setServerHost(String host) {
        // apply updates the in-memory values at once and writes to disk in the background.
        preferences.edit().putString("server_host", host).apply();
    }
}
