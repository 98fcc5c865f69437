/*
 * Builds one showtime entry as a horizontal strip of fixed-size cells: a time cell, followed by
 * attribute cells when the performance has attributes or a screen name, which together span
 * several grid columns. The caller sets the data, then calls drawItem with the running grid
 * position and gets back the position for the next entry. Each cell gets a click listener that
 * reports through the handler. The listener uses the performance data and the trimmed attribute
 * count that drawItem leaves in its fields.
 */
package uk.co.elvilia.androidapp.custom.playtimes;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import uk.co.elvilia.androidapp.ELVILIAApplication;
import uk.co.elvilia.androidapp.R;
import uk.co.elvilia.androidapp.interfaces.PlayTimesWidgetClickHandler;
import uk.co.elvilia.androidapp.model.data.PerformancePlayTime;

public class PlayTimeShowtimeItem extends LinearLayout {
    protected static final String TAG = PlayTimeShowtimeItem.class.getSimpleName();
    protected static final String ITEM_TYPE_PLAYTIME = "PLAYTIME";
    protected static final String ITEM_TYPE_ATTRIBUTE = "ATTRIBUTE";

    /**
     * Number of cells after the time cell. drawItem sets it and clamps it to the columns left in a
     * row. By the end of drawing it counts only the attribute cells shown, and the attribute click
     * reports that count.
     */
    private int attribsLen=0;
    private boolean hasScreenName =false;
    private boolean isSoldout = false;
    private int attributeTextPaddingRight = 40;
    /**
     * Shared by every cell frame this item creates, so all cells have the width and height given
     * to the constructor.
     */
    private FrameLayout.LayoutParams layoutParamsItem;
    private Context context;
    private PlayTimesWidgetClickHandler callbackHandler;
    private PerformancePlayTime data;
    private int columnCount;
    private String performanceId;
    private float scale;

    public PlayTimeShowtimeItem(Context context, int itemWidth, int itemHeight, int columnCount, PlayTimesWidgetClickHandler callbackHandler, float scale) {
        super(context);
        this.context = context;
        this.columnCount = columnCount;
        this.callbackHandler = callbackHandler;

        this.scale = scale;
        // Converts 20 dp to pixels, rounded to the nearest whole pixel; for example, scale 2.0
        // gives 40.
        attributeTextPaddingRight = (int) (20 * scale + 0.5f);

        setOrientation(LinearLayout.HORIZONTAL);
        layoutParamsItem = new FrameLayout.LayoutParams(itemWidth, itemHeight);
    }

    public void setData(PerformancePlayTime data) {
        this.data = data;
    }

    /**
     * Adds the cells for the current data and returns the grid position after them. With no data
     * nothing is added and cPos comes back unchanged.
     */
    public int drawItem(int cPos) {
        if (data == null) return cPos;

        String performancePlayTime = data.time;
        performanceId = data.performanceId;

        if (data.attributes.size() > 0)
            attribsLen = data.attributes.size();

        if (data.screenName != null && !data.screenName.isEmpty()) {
            hasScreenName = true;
            attribsLen+=1;
        }

        isSoldout = data.isSoldout;


        if (attribsLen > 0) {
            // Keeps one column for the time cell, so with 4 columns at most 3 extra cells are
            // drawn. Attributes beyond that are summarised later as a "+N" label.
            attribsLen = attribsLen > (columnCount - 1) ? (columnCount - 1) : attribsLen;
        }

        // add time item
        boolean isLuxe = ( ELVILIAApplication.getInstance().isLuxeCinema() || ELVILIAApplication.getInstance().isPremiereCinema() );

        if(attribsLen>0) { // IS 3D OR OTHER EXTRAS
            addNewItem(isLuxe ? R.drawable.bg_showtime_item_with_attribute_luxe : R.drawable.bg_showtime_item_with_attribute ,R.style.simpleTextMediumBoldWhite, PlayTimesShowtimeGrid.LAYOUT_PARAM_TEXT_CENTER,  performancePlayTime, true);
        }
        else {
            addNewItem(isLuxe ? R.drawable.bg_showtime_item_luxe : R.drawable.bg_showtime_item,R.style.simpleTextMediumBoldWhite,  PlayTimesShowtimeGrid.LAYOUT_PARAM_TEXT_CENTER, performancePlayTime, true);
        }


        if(attribsLen>0) { // IS 3D OR OTHER EXTRAS

            GridLayout.LayoutParams layoutParamsTime;
            // calc next grid cPos
            int mod = cPos % columnCount;


            // A span of attribsLen + 1 cells starting at mod only fits when mod + attribsLen <
            // columnCount; otherwise the item starts at column 0 of the next row.
            if(mod+attribsLen >= columnCount)  mod=0;


            layoutParamsTime = new GridLayout.LayoutParams();
            layoutParamsTime.columnSpec = GridLayout.spec(mod, attribsLen + 1);

            setLayoutParams(layoutParamsTime);

            // Moves past the span, first skipping to the next row start when the item was wrapped.
            // For example, with 4 columns, cPos 6 and attribsLen 2, mod 2 wraps to 0, so cPos
            // becomes 6 + (4 - 2) + 3 = 11, the position after the three cells placed at 8 to 10.
            cPos += mod==0 ? (columnCount -  (cPos % columnCount) + (attribsLen+1))  : attribsLen + 1;


            // The screen name takes the first extra cell and uses the tail background only when it
            // is the only extra cell. The decrement leaves attribsLen as the number of attribute
            // cells still to draw.
            if(hasScreenName) {
                addNewItem(1==attribsLen ? (isLuxe ? R.drawable.bg_showtime_item_attribute_tail_luxe : R.drawable.bg_showtime_item_attribute_tail) : isLuxe ? R.drawable.bg_showtime_item_attribute_luxe : R.drawable.bg_showtime_item_attribute ,R.style.simpleTextXSmallDark,  PlayTimesShowtimeGrid.LAYOUT_PARAM_TEXT_LEFT,  data.screenName, false);
                attribsLen--;
            }
            for (int i = 0; i < attribsLen; i++) {
                // Only the last attribute cell gets the tail background.
                addNewItem(i<(attribsLen-1) ? (isLuxe ? R.drawable.bg_showtime_item_attribute_luxe : R.drawable.bg_showtime_item_attribute) : (isLuxe ? R.drawable.bg_showtime_item_attribute_tail_luxe : R.drawable.bg_showtime_item_attribute_tail) ,R.style.simpleTextXSmallDark,  PlayTimesShowtimeGrid.LAYOUT_PARAM_TEXT_LEFT,   data.attributes.get(i), false);
            }


            // Attributes cut off by the clamp are counted onto the last cell. For example, 5
            // attributes with 3 shown puts "+2" in its bottom-right corner.
            if(data.attributes.size()>attribsLen) {
                FrameLayout base =  (FrameLayout) this.getChildAt(this.getChildCount()-1);
                String extraAttribsText = "+"+(data.attributes.size() - attribsLen);
                TextView text = getTextView(R.style.simpleTextSmall, PlayTimesShowtimeGrid.LAYOUT_PARAM_TEXT_RIGHT_BOTTOM, extraAttribsText);
                text.setPadding(0,0, (int) (15 * scale + 0.5f),  25);
                base.addView(text);
            }

        } else {
            cPos++;
        }

        return cPos;
    }

    private TextView getTextView(int style, FrameLayout.LayoutParams layoutParams, String text) {
        TextView tv = new TextView(context);
        tv.setText(text);
        tv.setLayoutParams(layoutParams);
        // setTextAppearance(int) exists only from API 23; older versions need the Context
        // overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            tv.setTextAppearance(style);
        } else {
            tv.setTextAppearance(context, style);
        }

        return tv;
    }

    private FrameLayout getNewFrameLayout( int backgroundResId) {
        FrameLayout newItem = new FrameLayout(context);
        newItem.setLayoutParams(layoutParamsItem);
        newItem.setBackgroundResource(backgroundResId);

        return  newItem;
    }

    /**
     * The tag marks the cell type for the click listener. The time cell gets a text shadow and
     * attribute cells get right padding so text clears the background edge.
     */
    private void addNewItem(int backgroundResId, int style, FrameLayout.LayoutParams layoutParams, String text,   boolean hasPlayTime) {
        FrameLayout newItem = getNewFrameLayout(backgroundResId);

        TextView newItemText = getTextView(style, layoutParams, text);
        if(hasPlayTime) {
            newItem.setTag(ITEM_TYPE_PLAYTIME);
            newItemText.setShadowLayer(1, 1, 1, Color.BLACK);
            setClickListener(newItem);
        }else{
            newItemText.setPadding(0,0, attributeTextPaddingRight,  0);
            newItem.setTag(ITEM_TYPE_ATTRIBUTE);
            setClickListener(newItem);
        }
        newItem.addView(newItemText);
        this.addView(newItem);
    }

    private void setClickListener(FrameLayout item) {
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Without a handler, taps do nothing. A sold-out performance reports only the
                // sold-out event, whichever cell is tapped.
                if (callbackHandler != null) {
                    if(isSoldout){
                        callbackHandler.itemSoldoutClicked();
                        return;
                    }

                        String type = (String) v.getTag();

                        if(type!=null) {
                            // Time cells report the performance and film. Every other tagged cell
                            // reports the full attribute list together with the count actually
                            // shown.
                            if (type.equals(ITEM_TYPE_PLAYTIME))
                                callbackHandler.itemPlayTimeClicked(performanceId, data.filmId, data.isPremiere);
                            else
                                callbackHandler.itemAttributeClicked(performanceId, data.filmId, data.attributes, attribsLen, data.isPremiere);
                        }
                    }
            }
        });
    }



}
