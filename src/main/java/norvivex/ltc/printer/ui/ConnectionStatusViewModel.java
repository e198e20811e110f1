/*
 * Keeps the latest printer connection status as LiveData for the UI. The value starts at
 * ScanStopped and follows the application's status stream from the moment observeConnectionStatus
 * subscribes to it. The subscription ends when observation restarts or when the ViewModel is
 * cleared.
 */
package norvivex.ltc.printer.ui;

import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import io.reactivex.disposables.Disposable;
import norvivex.ltc.Aplicacion;
import norvivex.ltc.printer.enums.ConnectionStatus;

// Pasa los estados del BehaviorSubject de Aplicacion (emitidos desde hilos BLE) a un LiveData en el hilo principal
public class ConnectionStatusViewModel extends ViewModel {

    private final MutableLiveData<ConnectionStatus> connectionStatusLD = new MutableLiveData<>(ConnectionStatus.ScanStopped);
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Disposable suscripcion;

    public void observeConnectionStatus(Aplicacion aplicacion) {
        // A second call drops the earlier subscription, so only one subscription ever writes to
        // the LiveData.
        if (suscripcion != null) {
            suscripcion.dispose();
        }
        suscripcion = aplicacion.getConnectionStatus().subscribe(estado -> {
            // setValue may only run on the main thread. Values from other threads are posted
            // through the main-looper handler, whose queue keeps them in arrival order.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                connectionStatusLD.setValue(estado);
            } else {
                handler.post(() -> connectionStatusLD.setValue(estado));
            }
        });
    }

    public LiveData<ConnectionStatus> getConnectionStatusLD() {
        return connectionStatusLD;
    }

    @Override
    protected void onCleared() {
        // Disposing here stops the application-wide stream from calling into a ViewModel that is
        // being destroyed.
        if (suscripcion != null) {
            suscripcion.dispose();
        }
    }
}
