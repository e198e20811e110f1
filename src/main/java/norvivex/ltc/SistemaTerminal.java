/*
 * Package-private holder for two strings, URLScheme and URLMarket, with no behavior.
 */
package norvivex.ltc;

class SistemaTerminal
{
    String URLScheme;
    String URLMarket;
}
