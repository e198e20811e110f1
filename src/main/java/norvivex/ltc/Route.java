package norvivex.ltc;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class Route
{
    private String name, copyright, distance, duration, warning;
    private int length;
    /**
     * The list is created once and never replaced, so the points from several addPoints calls
     * accumulate in call order.
     */
    private final List<LatLng> points = new ArrayList<LatLng>();
    private final List<Segment> segments = new ArrayList<Segment>();

    public void setName(String name) { this.name = name; }

    public void setCopyright(String copyright) { this.copyright = copyright; }

    public void setLength(int length) { this.length = length; }

    public void setDistance(String distance) { this.distance = distance; }

    public void setDuration(String duration) { this.duration = duration; }

    public void setWarning(String warning) { this.warning = warning; }

    public void addPoints(List<LatLng> points) { this.points.addAll(points); }

    public void addSegment(Segment segment) { segments.add(segment); }
}
