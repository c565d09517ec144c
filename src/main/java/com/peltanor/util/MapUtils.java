/*
 * Turns a trip's encoded path into map data and builds labelled marker images. decodeTrip decodes
 * the path and thins long paths. It then walks the path by cumulative distance to cut out the
 * speeding sections, using distanceBetween and interpolate, and returns everything with bounds in
 * a Decoded holder. The label methods draw with the static Resources taken from the application
 * context when the class loads, so that context must exist before MapUtils is first used.
 */
package com.peltanor.util;

import com.peltanor.R;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.text.TextUtils;

import com.peltanor.AutomaticApplication;
import com.peltanor.net.ResponsesInternal.Trips.Trip;
import com.peltanor.net.ResponsesInternal.Trips.Trip.SpeedingData;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MapUtils {

    /**
     * Immutable result of decodeTrip: the source trip, the path (thinned when long), the speeding
     * sections of at least two points each, and bounds covering every decoded point.
     */
    public static class Decoded {
        public Decoded(Trip trip, List<LatLng> points, List<List<LatLng>> segments, LatLngBounds bounds) {
            this.trip = trip;
            this.points = points;
            this.segments = segments;
            this.bounds = bounds;
        }

        public final Trip trip;
        public final List<LatLng> points;
        public final List<List<LatLng>> segments;
        public final LatLngBounds bounds;
    }

    /**
     * Read once at class initialization from the application context, which must already be
     * available then.
     */
    static Resources res = AutomaticApplication.getAppContext().getResources();

    /**
     * Returns null when the trip has no path, or when the string ends partway through a latitude
     * or longitude value.
     */
    public static Decoded decodeTrip(Trip trip) {
        // Decodes the trip's encoded polyline path and splits out the speeding sections

        String encoded = trip.path;

        List<LatLng> wholePath = new ArrayList<>();
        List<List<LatLng>> segments = new ArrayList<>();
        // Bounds receive every decoded point, including points later dropped by thinning.
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        if (encoded == null || encoded.isEmpty()) {
            return null;
        }

        int index = 0;
        int lat = 0, lng = 0;
        int encodedLength = encoded.length();

        // Encoded polyline format: each point stores latitude then longitude as deltas from the
        // previous point, scaled by 1e5, so lat and lng accumulate across iterations.
        while (index < encodedLength) {
            int b;
            int shift = 0;
            int result = 0;
            do {
                try {
                    // After subtracting 63, each character holds 5 data bits plus the continuation
                    // bit 0x20. A string cut partway through a value makes charAt run past the
                    // end, and the method returns null.
                    b = encoded.charAt(index++) - 63;
                } catch (StringIndexOutOfBoundsException e) {
                    return null;
                }
                result |= (b & 0x1f) << shift;
                shift += 5;
            } while (b >= 0x20);
            // The low bit carries the sign: result 3 gives ~(1) = -2, and result 4 gives 2.
            lat += ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));

            shift = 0;
            result = 0;
            do {
                try {
                    b = encoded.charAt(index++) - 63;
                } catch (StringIndexOutOfBoundsException e) {
                    return null;
                }
                result |= (b & 0x1f) << shift;
                shift += 5;
            } while (b >= 0x20);
            lng += ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));

            LatLng point = new LatLng((double)lat / 1E5, (double)lng / 1E5);
            wholePath.add(point);
            builder.include(point);
        }

        List<LatLng> path;
        // Paths of 200 or more points keep every delta-th point: 250 points gives delta 2 and 125
        // kept, and 1000 gives delta 10 and 100 kept. The last point is kept only when the step
        // lands on it.
        if (wholePath.size() >= 200) {
            int delta = wholePath.size() / 100;
            path = new ArrayList<>();
            for (int i = 0; i < wholePath.size(); i += delta) {
                path.add(wholePath.get(i));
            }
        } else {
            path = wholePath;
        }

        if (trip.speedingData.length > 0) {
            // The sort works on a copied array, but Arrays.copyOf copies only references, so the
            // merge below writes into the trip's own SpeedingData objects.
            List<SpeedingData> sorted = Arrays.asList(Arrays.copyOf(trip.speedingData, trip.speedingData.length));
            Collections.sort(sorted, new Comparator<SpeedingData>() {
                public int compareStartDistance(SpeedingData o1, SpeedingData o2) {
                    return o1.startDistance - o2.startDistance;
                }

                @Override
                public int compare(SpeedingData o1, SpeedingData o2) {
                    return compareStartDistance(o1, o2);
                }
            });

            // A section whose end equals the next section's start is joined with it: 0–100 and
            // 100–250 become 0–250.
            List<SpeedingData> merged = new ArrayList<>();
            merged.add(sorted.get(0));
            for (int sIdx = 1; sIdx < sorted.size(); sIdx++) {
                SpeedingData curr = merged.get(merged.size() - 1);
                SpeedingData next = sorted.get(sIdx);
                if (curr.endDistance == next.startDistance) {
                    curr.endTime = next.endTime;
                    curr.endDistance = next.endDistance;
                } else {
                    merged.add(next);
                }
            }

            // The current point, index and distance so far carry over from one speeding section to
            // the next, so the sections must be in ascending order, which the sort provides.
            LatLng currentPoint = path.get(0);
            int pathIdx = 1;
            int pathLength = path.size();
            float totalDist = 0;
            for (SpeedingData speeding : merged) {
                List<LatLng> section = new ArrayList<>();
                float beginMeters = speeding.startDistance;
                float endMeters = speeding.endDistance;

                // Trace with begin 100, end 300 and 150 m steps: the first step adds the
                // interpolated start and the 150 m vertex, and the second adds the 300 m vertex.
                // totalDist then reaches 300 and the loop stops with three points.
                while (totalDist < endMeters && pathIdx < pathLength) {
                    LatLng nextPoint = path.get(pathIdx);
                    float dist = distanceBetween(currentPoint, nextPoint);
                    // If the section start falls within this step, the start point is placed by
                    // interpolation: begin 100, total 0 and a 150 m step give fraction 0.667.
                    if (totalDist <= beginMeters && totalDist + dist >= beginMeters) {
                        float remainderNeeded = (beginMeters - totalDist) / dist;
                        section.add(interpolate(currentPoint, nextPoint, remainderNeeded));
                    }

                    // If the step ends inside the section, its endpoint is kept. If it overshoots
                    // the end, the interpolated end is added and the loop breaks without
                    // advancing, so the next section resumes from this same step.
                    if (totalDist + dist > beginMeters && totalDist + dist <= endMeters) {

                        section.add(nextPoint);
                    } else if (totalDist + dist > endMeters) {
                        float remainderNeeded = (endMeters - totalDist) / dist;
                        section.add(interpolate(currentPoint, nextPoint, remainderNeeded));
                        break;
                    }

                    totalDist += dist;
                    pathIdx++;
                    currentPoint = nextPoint;
                }

                // A section that gathered only one point, or none because the path ran out, is
                // dropped.
                if (section.size() > 1) {
                    segments.add(section);
                }
            }
        }

        return new Decoded(trip, path, segments, builder.build());
    }

    /**
     * With no label, returns the plain resource. Otherwise it draws the label in white bold text,
     * centred horizontally, onto a mutable decoded bitmap. An exception from the descriptor
     * factory is logged and yields null.
     */
    public static BitmapDescriptor createLabeledIcon(int iconId, String label) {
        if (TextUtils.isEmpty(label)) {
            try {
                return BitmapDescriptorFactory.fromResource(iconId);
            } catch (Exception e) {
                ALog.logWtf("MapUtils", e.getMessage());
                return null;
            }
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inMutable = true;
        Bitmap bitmap = BitmapFactory.decodeResource(res, iconId, options);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        paint.setTextSize(res.getDimension(R.dimen.map_marker_label_text_size));
        paint.setTextAlign(Paint.Align.CENTER);

        // drawText takes y as the text baseline, so the label sits just above the vertical centre.
        float y = bitmap.getHeight() / 2.0f;
        float x = bitmap.getWidth() / 2.0f;

        canvas.drawText(label, x, y, paint);
        try {
            return BitmapDescriptorFactory.fromBitmap(bitmap);
        } catch (Exception e) {
            ALog.logWtf("MapUtils", e.getMessage());
            return null;
        }
    }

    /**
     * Draws the same way as createLabeledIcon but returns a BitmapDrawable. The bitmap is decoded
     * as mutable before the label check, so both branches use it.
     */
    public static BitmapDrawable createLabeledDrawable(int iconId, String label) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inMutable = true;
        Bitmap bitmap = BitmapFactory.decodeResource(res, iconId, options);

        if (TextUtils.isEmpty(label)) {
            try {
                return new BitmapDrawable(res, bitmap);
            } catch (Exception e) {
                ALog.logWtf("MapUtils", e.getMessage());
                return null;
            }
        }

        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        paint.setTextSize(res.getDimension(R.dimen.map_marker_label_text_size));
        paint.setTextAlign(Paint.Align.CENTER);

        float y = bitmap.getHeight() / 2.0f;
        float x = bitmap.getWidth() / 2.0f;

        canvas.drawText(label, x, y, paint);
        try {
            return new BitmapDrawable(res, bitmap);
        } catch (Exception e) {
            ALog.logWtf("MapUtils", e.getMessage());
            return null;
        }
    }

    /**
     * With a one-element array, Location.distanceBetween writes only the distance in meters.
     */
    public static float distanceBetween(LatLng point1, LatLng point2) {
        float[] distance = new float[1];
        Location.distanceBetween(point1.latitude, point1.longitude, point2.latitude, point2.longitude, distance);

        return distance[0];
    }

    /**
     * Same as distanceBetween but takes raw coordinates.
     */
    public static float distanceMeters(double lat1, double lng1, double lat2, double lng2) {
        float[] distance = new float[1];
        Location.distanceBetween(lat1, lng1, lat2, lng2, distance);

        return distance[0];
    }

    /**
     * Linear blend in degrees: fraction 0 gives start, 1 gives end, and 0.5 the midpoint.
     */
    private static LatLng interpolate(LatLng start, LatLng end, float fraction) {
        double lat = start.latitude + (end.latitude - start.latitude) * fraction;
        double lng = start.longitude + (end.longitude - start.longitude) * fraction;

        return new LatLng(lat, lng);
    }

}
