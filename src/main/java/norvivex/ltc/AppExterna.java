/*
 * Only holds two SistemaTerminal references and has no methods.
 */
package norvivex.ltc;

class AppExterna {

    /**
     * Package-private and null until other code assigns them.
     */
    SistemaTerminal android, ios;

}
