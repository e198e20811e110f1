// Stand-in for TedPermission (io.github.ParkSangGwon:tedpermission-normal): reports the real permission state to the listener.
package com.gun0912.tedpermission.normal;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import com.gun0912.tedpermission.PermissionListener;

import java.util.ArrayList;
import java.util.List;

public class TedPermission {

    public static Builder create() {
        return new Builder();
    }

    public static class Builder {

        PermissionListener listener;
        String[] permisos = new String[0];

        public Builder setPermissionListener(PermissionListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder setDeniedMessage(CharSequence mensaje) {
            return this;
        }

        public Builder setGotoSettingButtonText(CharSequence texto) {
            return this;
        }

        public Builder setDeniedCloseButtonText(CharSequence texto) {
            return this;
        }

        public Builder setPermissions(String... permisos) {
            this.permisos = permisos;
            return this;
        }

        /**
         * Unlike TedPermission, which asks the user for missing permissions and can show a denied
         * dialog, this stub only checks current grants and reports them. The message and button
         * setters are ignored.
         */
        public void check() {
            Context contexto;
            try {
                contexto = (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            List<String> denegados = new ArrayList<>();
            for (String permiso : permisos) {
                if (ContextCompat.checkSelfPermission(contexto, permiso) != PackageManager.PERMISSION_GRANTED) denegados.add(permiso);
            }
            if (listener == null) return;
            if (denegados.isEmpty()) listener.onPermissionGranted();
            else listener.onPermissionDenied(denegados);
        }
    }
}
