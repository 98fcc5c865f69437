/*
 * Draws one fixed-size seat icon by handing its canvas to a ManikinPainter on each redraw. The
 * icon's fill is taken from the current color field, and its second color is always black.
 */
package uk.co.elvilia.androidapp.custom.seatplan;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

import uk.co.elvilia.androidapp.custom.painter.ManikinPainter;

public class SeatIconImageView extends View {

    public static int COLOR_UNPLACED = 0xFFFFFFFF;
    public static int COLOR_PLACED = 0xFF808080;

    /**
     * The color is read in every onDraw, so a change shows only after the view is redrawn.
     */
    public int color = COLOR_UNPLACED;

    public SeatIconImageView(Context context) {
        super(context);

        // 30 dp is converted to pixels using the screen density and truncated by the cast; for
        // example, it becomes 90 px at density 3.0.
        int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30,
                getResources().getDisplayMetrics());
        int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30,
                getResources().getDisplayMetrics());
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(width, height);
        this.setLayoutParams(params);

    }

    @Override
    protected void onDraw(Canvas canvas) {

        // The painter is rebuilt on every draw from the clip bounds, so it keeps no state between
        // frames.
        ManikinPainter p = new ManikinPainter(
                new RectF(
                        canvas.getClipBounds().left, canvas.getClipBounds().top,
                        canvas.getClipBounds().right, canvas.getClipBounds().bottom),
                color,
                0xFF000000,
                this.getResources().getDisplayMetrics().density
        );

        p.paint(canvas);
    }
}
