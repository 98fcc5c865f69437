/*
 * Robolectric tests that build three custom widgets from the application context and check what
 * they produce. They cover the HTML a WrappedWebView hands to its inner WebView, the bounds a
 * FastBitmapDrawable draws its source in, and the zoom and pan a PanZoomView reaches from a zoom
 * step and from a two-finger pinch. The pinch helper fakes two-pointer touch events in which only
 * the fingers' x positions vary.
 */
package uk.co.elvilia.androidapp.views;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import uk.co.elvilia.androidapp.custom.WrappedWebView;
import uk.co.elvilia.androidapp.custom.panzoom.PanZoomView;
import uk.co.elvilia.androidapp.util.drawable.FastBitmapDrawable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The custom views and drawables that no screen holds yet: the wrapped web view, the bitmap
 * drawable and the pan-and-zoom view.
 */
@RunWith(RobolectricTestRunner.class)
public class CustomViewsTest {

    @Test
    public void aWrappedPageCarriesItsColoursAsCssAndKeepsItsHashesAndPercents() {
        WrappedWebView view = new WrappedWebView(RuntimeEnvironment.getApplication());
        // The asserts below expect black as #000000 and the opaque link colour 0xFF0A64C8 as
        // #0A64C8, so only the RGB part reaches the CSS.
        view.setText("<p>Offer #1: 50% off</p>", Color.BLACK, 0xFF0A64C8);

        // The web view is the wrapper's first child, and its shadow keeps the last
        // loadDataWithBaseURL call so the page data can be read back.
        ShadowWebView.LoadDataWithBaseURL page = shadowOf((WebView) view.getChildAt(0)).getLastLoadDataWithBaseURL();
        assertTrue(page.data.contains("body { color: #000000; "));
        assertTrue(page.data.contains("a { color: #0A64C8; "));
        assertTrue(page.data.contains("<body><p>Offer #1: 50% off</p></body>"));
    }

    @Test
    public void aDrawableIsDrawnOverTheWholeBitmapMadeFromIt() {
        // A one-element array lets the anonymous drawable record its bounds from inside draw.
        Rect[] drawnIn = new Rect[1];
        new FastBitmapDrawable(new ColorDrawable(Color.RED) {
            @Override public int getIntrinsicWidth() { return 8; }
            @Override public int getIntrinsicHeight() { return 6; }
            @Override public void draw(Canvas canvas) { drawnIn[0] = new Rect(getBounds()); }
        });
        // Only the constructor has run before this check, so it must already have drawn the source
        // over its full 8 × 6 intrinsic size.
        assertEquals(new Rect(0, 0, 8, 6), drawnIn[0]);
    }

    private static MotionEvent pinch(int action, float x0, float x1) {
        MotionEvent.PointerProperties[] pointers = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        for (int i = 0; i < 2; i++) {
            pointers[i].id = i;
            coords[i].y = 200;
        }
        coords[0].x = x0;
        coords[1].x = x1;
        return MotionEvent.obtain(0, 0, action, 2, pointers, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void zoomButtonsKeepTheMiddleInPlaceAndAPinchThePointBetweenTheFingers() {
        PanZoomView view = new PanZoomView(RuntimeEnvironment.getApplication(), null) {
            @Override protected void onDrawContent(Canvas canvas) { }
            @Override protected float getMinZoom() { return 1; }
            @Override protected float getMaxZoom() { return 4; }
            @Override public float getZoomStep() { return 1; }
        };
        // An exact 400 × 400 layout puts the view's middle at x 200.
        int size = View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY);
        view.measure(size, size);
        view.layout(0, 0, 400, 400);

        view.zoomIn();
        assertEquals(2f, view.getZoom(), 0f);
        assertEquals(200f, view.translateX(200), 0.01f);
        // a centre left of the content's edge leaves the pan at the edge
        view.setZoom(2f, 0f, 0f, false);
        assertEquals(0f, view.translateX(0), 0.01f);

        // fingers 100 px apart around x 300 spread to 200 px: the zoom grows by 100 / 400
        view.onTouchEvent(pinch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 250, 350));
        view.onTouchEvent(pinch(MotionEvent.ACTION_MOVE, 200, 400));
        // From zoom 2, adding the spread change over the view width gives 2 + 100 / 400 = 2.25;
        // scaling by the 200 / 100 finger ratio would have given 4.
        assertEquals(2.25f, view.getZoom(), 0.001f);
        // Before the pinch, at zoom 2 with the pan at the edge, view x 300 lay over content x 150,
        // and it still does, so the point between the fingers stayed put.
        assertEquals(150f, view.translateX(300), 0.01f);
    }
}
