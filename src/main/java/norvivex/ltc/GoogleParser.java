package norvivex.ltc;

import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.DTDHandler;
import org.xml.sax.DocumentHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Parser;
import org.xml.sax.SAXException;

/**
 *	Parser para Google Directions API
 */

public class GoogleParser extends XMLParser implements Parser {

    /**
     * Running sum of step distances in metres; parse resets it, so repeated calls do not
     * accumulate.
     */
    private int distance = 0;

    public GoogleParser(String feedUrl) {
        super(feedUrl);
    }

    // Converts a stream to a String
    private static String convertStreamToString(InputStream is){

        // Lines are joined without their line breaks, which JSON parsing accepts because
        // whitespace between tokens is optional.
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();

        String line = null;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
        } catch (IOException e) {
            // On a read error, the text read so far is still returned, and the finally block
            // closes the stream either way.
            Log.e(e.getMessage(), "Google parser, stream2string");
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                Log.e(e.getMessage(), "Google parser, stream2string");
            }
        }

        return sb.toString();
    }


    /**
     * Returns null on any JSONException, including an index beyond the routes array or a missing
     * key.
     */
    public Route parse(int index) {

        String result = convertStreamToString(this.getInputStream());
        Route route = new Route();
        Segment segment = new Segment();
        this.distance = 0;

        try {
            // We start parsing the Google Directions
            JSONObject jsonObject = new JSONObject(result);
            JSONArray routes = jsonObject.getJSONArray("routes");
            // Get the indexed route
            JSONObject jsonRoute = routes.getJSONObject(index);

            // Get the legs, only the first one is used
            JSONArray legs = jsonRoute.getJSONArray("legs");
            // Only the first leg is read, so a route with waypoints yields just its first leg's
            // name, length, texts and steps.
            JSONObject leg = legs.getJSONObject(0);

            // Get steps for given leg
            JSONArray steps = leg.getJSONArray("steps");
            // Number of steps for use in for loop
            int numSteps = steps.length();

            // Set the name of this route using the start & end addresses
            route.setName(leg.getString("start_address") + " a " + leg.getString("end_address"));

            route.setCopyright(jsonRoute.getString("copyrights"));
            // The length is the integer metre value; distance and duration keep the service's
            // display text.
            route.setLength(leg.getJSONObject("distance").getInt("value"));
            route.setDistance(leg.getJSONObject("distance").getString("text"));
            route.setDuration(leg.getJSONObject("duration").getString("text"));
            JSONArray warnings = jsonRoute.getJSONArray("warnings");
            // isNull(0) is also true for an empty warnings array, so no warning is set when none
            // are reported.
            if (!warnings.isNull(0)) {
                route.setWarning(jsonRoute.getJSONArray("warnings").getString(0));
            }

            // Loop through the steps, creating a segment for each one
            for (int i = 0; i < numSteps; i++) {
                // Get the individual step
                JSONObject step = steps.getJSONObject(i);
                JSONObject start_loc = step.getJSONObject("start_location");

                // Create LatLng object containing coordinates of where
                // this step starts
                LatLng position = new LatLng(start_loc.getDouble("lat"), start_loc
                        .getDouble("lng"));

                // Add to segment
                segment.setPoint(position);
                int segmentDistance = step.getJSONObject("distance").getInt("value");
                // Example: steps of 400 and 1250 metres give the second segment a length of 1250
                // and a cumulative distance of 1650 / 1000.0 = 1.65 km.
                this.distance += segmentDistance;
                segment.setLength(segmentDistance);
                segment.setDistance(this.distance / 1000.0);
                segment.setDistanciaTxt(step.getJSONObject("distance").getString("text"));
                // The non-greedy tag pattern removes HTML markup, leaving the plain instruction
                // text.
                segment.setInstruction(step.getString("html_instructions").replaceAll(
                        "<(.*?)*>", ""));

                // get the points for this step and add to possible route
                List<LatLng> points = decodePolyLine(step.getJSONObject("polyline").getString(
                        "points"));
                route.addPoints(points);
                // The same Segment object is refilled on every step, so the route stores the
                // result of copy() rather than segment itself.
                route.addSegment(segment.copy());
            } 

        } catch (JSONException e) {
            Log.e(e.getMessage(), "Google JSON Parser - " + this.feedUrl);
            return null;
        } 

        return route;
    }

    /**
     * Decodes the encoded polyline format. Each character minus 63 gives a 6-bit value: bits 0x1f
     * carry 5 data bits, lowest chunk first, and bit 0x20 means another chunk follows. Latitude
     * and longitude deltas alternate and are summed into running totals.
     */
    private List<LatLng> decodePolyLine(final String poly) {
        int len = poly.length();
        int index = 0;
        List<LatLng> decoded = new LinkedList<LatLng>();
        int lat = 0;
        int lng = 0;

        while (index < len) {
            int b;
            int shift = 0;
            int result = 0;
            do {
                b = poly.charAt(index++) - 63;
                result |= (b & 0x1f) << shift;
                shift += 5;
            } while (b >= 0x20);
            // The low bit holds the sign. For example, result 3 gives ~(1) = -2 and result 4 gives
            // 2.
            int dlat = (((result & 1) != 0) ? ~(result >> 1) : (result >> 1));
            lat += dlat;

            shift = 0;
            result = 0;
            do {
                b = poly.charAt(index++) - 63;
                result |= (b & 0x1f) << shift;
                shift += 5;
            } while (b >= 0x20);
            int dlng = (((result & 1) != 0) ? ~(result >> 1) : (result >> 1));
            lng += dlng;

            // The totals are in units of 1e-5 degrees; for example, lat 3850000 becomes 38.5.
            double x = (double) (lat) / 1e5;
            double y = (double) (lng) / 1e5;
            LatLng p = new LatLng(x, y);
            decoded.add(p);
        }
        return decoded;
    }
    /**
     * These implement the SAX Parser interface with empty bodies; routes are read through
     * parse(int).
     */
    public void parse(String arg0) throws SAXException, IOException { }
    public void parse(InputSource arg0) throws SAXException, IOException { }
    public void setDTDHandler(DTDHandler arg0) { }
    public void setDocumentHandler(DocumentHandler arg0) { }
    public void setEntityResolver(EntityResolver arg0) { }
    public void setErrorHandler(ErrorHandler arg0) { }
    public void setLocale(Locale arg0) throws SAXException { }	

}
