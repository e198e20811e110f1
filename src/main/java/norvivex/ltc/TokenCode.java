package norvivex.ltc;

// Un codigo OTP y su ventana de validez [desde, hasta) en milisegundos
public class TokenCode {
    String codigo;
    long desde;
    long hasta;

    TokenCode(String codigo, long desde, long hasta) {
        this.codigo = codigo;
        this.desde = desde;
        this.hasta = hasta;
    }

    public String getCurrentCode() {
        long ahora = System.currentTimeMillis();
        return (ahora >= desde && ahora < hasta) ? codigo : null;
    }

    // parte restante de la ventana por 1000 (0 fuera de ella)
    public int getCurrentProgress() {
        long ahora = System.currentTimeMillis();
        if (ahora < desde || ahora >= hasta) {
            return 0;
        }
        return (int) ((hasta - ahora) * 1000 / (hasta - desde));
    }
}
