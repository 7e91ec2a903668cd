package com.dranelix.LaguRhomaIramaOffline.host;

import android.content.Intent;
import android.content.ServiceConnection;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Routes the app's bindService and unbindService to the running AppHost, which connects them to
 * the real service instances it runs. Without a host the usual Robolectric behaviour applies.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class HostContextShadow extends ShadowContextImpl {

    private static AppHost host() {
        AppHost host = AppHost.current();
        return (host != null && host.app == RuntimeEnvironment.getApplication()) ? host : null;
    }

    @Implementation
    @Override
    protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
        AppHost host = host();
        return host != null ? host.bind(intent, connection) : super.bindService(intent, connection, flags);
    }

    @Implementation
    @Override
    protected void unbindService(ServiceConnection connection) {
        AppHost host = host();
        if (host != null) {
            host.unbind(connection);
        } else {
            super.unbindService(connection);
        }
    }
}
