/*
 * Lays out all play times of one performance in a grid with a fixed column count, one
 * PlayTimeShowtimeItem per play time. setPlayTimes threads a running cell position through each
 * item's drawItem. This lets an item with attribute cells know which column it starts at and
 * whether it must move to the next row. The text layout constants here are shared by the cells of
 * every item.
 */
package uk.co.elvilia.androidapp.custom.playtimes;

import android.content.Context;
import android.util.Log;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.LinearLayout;

import java.util.LinkedList;

import uk.co.elvilia.androidapp.R;
import uk.co.elvilia.androidapp.interfaces.PlayTimesWidgetClickHandler;
import uk.co.elvilia.androidapp.model.data.PerformancePlayTime;

public class PlayTimesShowtimeGrid extends GridLayout {
    protected static final String TAG = PlayTimesShowtimeGrid.class.getSimpleName();
    /**
     * Shared instances: every cell text view of every item uses these same objects rather than its
     * own copy.
     */
    public static final FrameLayout.LayoutParams LAYOUT_PARAM_TEXT_CENTER = new FrameLayout.LayoutParams( FrameLayout.LayoutParams.WRAP_CONTENT,  FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
    public static final FrameLayout.LayoutParams LAYOUT_PARAM_TEXT_LEFT = new FrameLayout.LayoutParams( FrameLayout.LayoutParams.WRAP_CONTENT,  FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL | Gravity.LEFT);
    public static final FrameLayout.LayoutParams LAYOUT_PARAM_TEXT_RIGHT_BOTTOM = new FrameLayout.LayoutParams( FrameLayout.LayoutParams.WRAP_CONTENT,  FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM| Gravity.RIGHT);

    private int verticalPadding;
    private int columnCount = 4;
    private int tItemWidth;
    private int itemheight;
    private Context context;
    private PlayTimesWidgetClickHandler callbackHandler;

    private float scale;

    PlayTimesShowtimeGrid(Context context, int verticalPadding, int tItemWidth, int itemheight, int columnCount, PlayTimesWidgetClickHandler callbackHandler, boolean isPremiere) {
        super(context);
        this.context = context;
        // Keeps half of a positive padding and 0 otherwise; for example, 30 becomes 15.
        this.verticalPadding = verticalPadding > 0 ? verticalPadding /2 : 0;
        this.tItemWidth = tItemWidth;
        this.itemheight = itemheight;

        this.columnCount = columnCount;

        this.callbackHandler = callbackHandler;

        // Display density, passed to each item so it can convert dp sizes to pixels.
        this.scale = context.getResources().getDisplayMetrics().density;

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT,  LinearLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_HORIZONTAL;
        params.setMargins(0, 0, 0 , 0);


        this.setLayoutParams(params);

        this.setColumnCount(this.columnCount);
        if(isPremiere){
            this.setBackground(context.getResources().getDrawable(R.drawable.bg_gradient_premiere));
        }
    }

    /**
     * Items are added in list order. drawItem runs before addView so that the column span it sets
     * as layout params is used when the item joins the grid. Items without attributes set no
     * params and get the grid's defaults.
     */
    public void setPlayTimes(LinkedList<PerformancePlayTime> dataList) {

        int cPos = 0;
        for (PerformancePlayTime data: dataList) {
            Log.d(TAG, "PlayTimesWidget play times "+data.time);
            PlayTimeShowtimeItem item = new PlayTimeShowtimeItem(context, tItemWidth, itemheight, columnCount, callbackHandler, scale);
            item.setData(data);
            cPos = item.drawItem(cPos);
            this.addView(item);
        }
    }

}
