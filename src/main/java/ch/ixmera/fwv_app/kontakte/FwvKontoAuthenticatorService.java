package ch.ixmera.fwv_app.kontakte;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import kotlin.jvm.internal.Intrinsics;

public final class FwvKontoAuthenticatorService extends Service {
    private FwvKontoAuthenticator authenticator;

    @Override
    public IBinder onBind(Intent intent) {
        // onCreate sets the field before onBind can run; if it is still null, this branch ends by
        // throwing an UninitializedPropertyAccessException.
        if (authenticator == null) {
            Intrinsics.throwUninitializedPropertyAccessException("authenticator");
        }
        return authenticator.getIBinder();
    }

    @Override
    public void onCreate() {
        authenticator = new FwvKontoAuthenticator(this);
    }
}
