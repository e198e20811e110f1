/*
 * Base for readers of a remote feed: the constructor parses the feed address into a URL, and
 * getInputStream opens an HTTP connection to it and returns the response stream.
 */
package norvivex.ltc;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class XMLParser {

    static String TAG = "XMLParser";
    protected URL feedUrl;

    /**
     * A malformed address is only logged, and feedUrl is left null.
     */
    protected XMLParser(String feedUrl) {
        try {
            this.feedUrl = new URL(feedUrl);
        } catch (Exception e) {
            Log.e(TAG, "url no valida: " + feedUrl);
        }
    }

    /**
     * Returns null after a logged IOException, so callers must check the stream before reading it.
     */
    protected InputStream getInputStream() {
        try {
            HttpURLConnection conexion = (HttpURLConnection) feedUrl.openConnection();
            return conexion.getInputStream();
        } catch (IOException e) {
            Log.e(TAG, "error leyendo " + feedUrl);
            return null;
        }
    }
}
