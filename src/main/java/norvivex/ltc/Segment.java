/*
 * Stores one route step as a mutable value. It keeps a LatLng start point, an instruction string,
 * an int length, a double distance and a text form of the distance. Each of these is set and read
 * through its own accessor pair, and copy produces an independent holder.
 */
package norvivex.ltc;

import com.google.android.gms.maps.model.LatLng;

public class Segment
{
    private LatLng start;
    private String instruction;
    private int length;
    private double distance;

    private String distanciatxt;

    /**
     * Stored separately from setDistance; nothing here derives one from the other.
     */
    public void setDistanciaTxt(String distance)
    {
        distanciatxt = distance;
    }

    public String getDistanciaTxt()
    {
        return distanciatxt;
    }

    public void setInstruction(String instruction)
    {
        this.instruction = instruction;
    }

    public String getInstruction()
    {
        return instruction;
    }

    public void setPoint(LatLng point)
    {
        start = point;
    }

    /**
     * Returns the point given to setPoint, or null if setPoint was never called.
     */
    public LatLng startPoint()
    {
        return start;
    }

    /**
     * Makes a new Segment with every field assigned, so later setter calls on either object do not
     * affect the other; the LatLng and strings are shared references.
     */
    public Segment copy()
    {
        Segment segment = new Segment();
        segment.start = this.start;
        segment.instruction = this.instruction;
        segment.length = this.length;
        segment.distance = this.distance;
        segment.distanciatxt = this.distanciatxt;

        return segment;
    }

    /**
     * Length and distance are independent fields, and no check keeps them consistent.
     */
    public void setLength(int length)
    {
        this.length = length;
    }

    public int getLength()
    {
        return length;
    }

    public void setDistance(double distance)
    {
        this.distance = distance;
    }

    public double getDistance()
    {
        return distance;
    }
}
