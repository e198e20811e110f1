/*
 * Plain holder for one map entry: a numeric type plus name, contact, coordinate and company
 * strings, all set once by the constructor.
 */
package norvivex.ltc;

public class ElementoMapa {


    public int tipoelemento;
    public String nombretipo,name, dir, telf, mail, latitud, longitud;

        /**
         * Unlike the fields above, these two are package-private.
         */
        String nomempresa,idempresa;

    ElementoMapa (int _tipoelemento,String _nombretipo, String _name, String _dir, String _telf, String _mail, String _latitud, String _longitud,String _nomempresa, String _idempresa ){
        tipoelemento=_tipoelemento;
        nombretipo=_nombretipo;
        name=_name;
        dir=_dir;
        telf=_telf;
        mail=_mail;
        latitud=_latitud;
        longitud=_longitud;
        nomempresa=_nomempresa;
        idempresa=_idempresa;

    }
}
