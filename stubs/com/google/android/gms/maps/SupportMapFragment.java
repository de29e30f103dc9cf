// Stand-in for Google Maps' SupportMapFragment: its view draws the GoogleMap stand-in's circles and
// markers as plain shapes on a Web Mercator projection around the camera target, and describes them
// in getContentDescription(). No Google services, no tiles.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

public class SupportMapFragment extends Fragment {
    private final GoogleMap map = new GoogleMap();

    /**
     * Returns the map even before onCreateView has run; the library's getMap returns null until
     * the fragment's view is ready.
     */
    public GoogleMap getMap() {
        return map;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        map.view = new MapView(inflater.getContext(), map);
        return map.view;
    }

    private static class MapView extends View {
        private static final double EARTH_RADIUS = 6378137;
        private final GoogleMap map;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        MapView(Context context, GoogleMap map) {
            super(context);
            this.map = map;
            setBackgroundColor(0xffe5e3df);
            paint.setTextSize(12 * getResources().getDisplayMetrics().density);
        }

        /** Width of the whole world in pixels at the camera zoom (256 dp at zoom 0). */
        private double worldSize() {
            return 256 * Math.pow(2, map.getCameraZoom()) * getResources().getDisplayMetrics().density;
        }

        /** Web Mercator pixel position of a point. */
        private float[] point(LatLng p) {
            double sin = Math.sin(Math.toRadians(p.latitude));
            return new float[] {(float) ((p.longitude + 180) / 360 * worldSize()),
                    (float) ((0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldSize())};
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float[] t = point(map.getCameraTarget());
            canvas.translate(getWidth() / 2f - t[0], getHeight() / 2f - t[1]);
            for (Circle c : map.getCircles()) {
                float[] p = point(c.getCenter());
                float r = (float) (c.getRadius() * worldSize()
                        / (2 * Math.PI * EARTH_RADIUS * Math.cos(Math.toRadians(c.getCenter().latitude))));
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(c.getFillColor());
                canvas.drawCircle(p[0], p[1], r, paint);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(c.getStrokeWidth());
                paint.setColor(c.getStrokeColor());
                canvas.drawCircle(p[0], p[1], r, paint);
            }
            paint.setStyle(Paint.Style.FILL);
            for (Marker m : map.getMarkers()) {
                float[] p = point(m.getPosition());
                paint.setColor(Color.RED);
                canvas.drawCircle(p[0], p[1], paint.getTextSize() / 2, paint);
                if (m.getTitle() != null) {
                    paint.setColor(Color.BLACK);
                    canvas.drawText(m.getTitle(), p[0] + paint.getTextSize(), p[1], paint);
                }
            }
        }

        @Override
        public CharSequence getContentDescription() {
            return map.toString();
        }
    }
}
