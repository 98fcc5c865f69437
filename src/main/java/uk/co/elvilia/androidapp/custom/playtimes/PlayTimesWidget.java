/*
 * Renders a film's showtimes grouped by format. For each key of the data map it adds a format
 * logo, then for each performance an optional date heading and a PlayTimesShowtimeGrid, with thin
 * dividers between entries. Colors, padding and the date flag come from custom XML attributes read
 * in the constructor. Drawing happens on attach and again on each setDataMap once attached, and
 * each draw clears and rebuilds all child views. The click handler and date flag are read while
 * drawing, so changes take effect only on the next draw.
 */
package uk.co.elvilia.androidapp.custom.playtimes;

import android.content.Context;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Set;

import uk.co.elvilia.androidapp.ELVILIAApplication;
import uk.co.elvilia.androidapp.R;
import uk.co.elvilia.androidapp.interfaces.PlayTimesWidgetClickHandler;
import uk.co.elvilia.androidapp.model.data.PerformanceData;

public class PlayTimesWidget extends LinearLayout {
    protected static final String TAG = PlayTimesWidget.class.getSimpleName();
    private Context context;
    private PlayTimesWidgetClickHandler callbackHandler;

    /**
     * Recomputed on each draw from the screen width.
     */
    private int showtimeColumns = 4;
    private int filmAttributeBackgroundColor;
    private boolean isAttached = false;
    /**
     * Shared margins for date headings. drawElements mutates it for each performance, which is why
     * addText copies it.
     */
    private LinearLayout.LayoutParams paramsPadding = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,  LinearLayout.LayoutParams.WRAP_CONTENT);
    /**
     * Static, so the format logos of every widget share one layout params object.
     */
    private static LinearLayout.LayoutParams paramsFull = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,  LinearLayout.LayoutParams.WRAP_CONTENT);
    private LinkedHashMap<String, LinkedList<PerformanceData>> dataMap;


    private int deviderColorLuxe;
    private int deviderColor;
    private int textTitleColor;
    private int verticalPadding;
    private float scale;
    private boolean showDate;

    private static final SimpleDateFormat inputDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
    private static final SimpleDateFormat outputDateFormat = new SimpleDateFormat("EEE / dd LLL", Locale.ENGLISH);


    /**
     * Reads resource references from the app namespace. An absent attribute yields 0, which the
     * helpers turn into 0xFFFFFF for colors and 0 for the padding. Without attrs, all these fields
     * keep their zero defaults and dates stay hidden.
     */
    public PlayTimesWidget(Context context, AttributeSet attrs){
        super(context,attrs);

        this.context = context;
        scale = context.getResources().getDisplayMetrics().density;

        if(attrs!=null){

            deviderColorLuxe = getColorFromResource(attrs.getAttributeResourceValue("http://schemas.android.com/apk/res-auto", "deviderColorLuxe", 0));
            deviderColor = getColorFromResource(attrs.getAttributeResourceValue("http://schemas.android.com/apk/res-auto", "deviderColor", 0));
            textTitleColor = getColorFromResource(attrs.getAttributeResourceValue("http://schemas.android.com/apk/res-auto", "textTitleColor", 0));
            verticalPadding = getDimensionFromResource(attrs.getAttributeResourceValue("http://schemas.android.com/apk/res-auto", "verticalPadding", 0));
            showDate = attrs.getAttributeBooleanValue("http://schemas.android.com/apk/res-auto", "showDate", false);
            filmAttributeBackgroundColor  = getColorFromResource(attrs.getAttributeResourceValue("http://schemas.android.com/apk/res-auto", "filmAttributeBackgroundColor", 0));
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Draws before setting the flag, so a map given to setDataMap before attachment is drawn
        // here.
        drawElements();
        isAttached = true;
    }

    /**
     * Grids receive the handler when they are built, so it must be set before the data is drawn.
     * Later calls don't reach existing cells.
     */
    public void setClickHandler(PlayTimesWidgetClickHandler callbackHandler){
        this.callbackHandler = callbackHandler;
    }

    public void setDataMap(LinkedHashMap<String, LinkedList<PerformanceData>> dataMap) {
        this.dataMap = dataMap;
        // Before attachment only the map is stored; onAttachedToWindow draws it.
        if(isAttached)  {
            drawElements();
        }
    }

    private void drawElements () {
        // The Runnable is run at once on the calling thread, so drawing is synchronous.
        new Runnable() {
            @Override
            public void run() {
                // Clears the previous rendering first, so each call rebuilds the whole widget. A
                // null map leaves the widget empty.
                removeAllViews();
                if (dataMap == null)  return;

                paramsPadding.setMargins(verticalPadding, 10,  verticalPadding, 0);
                paramsPadding.gravity = Gravity.CENTER_HORIZONTAL;

                int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
                // The column count is the whole number of 73 dp slots in the usable width, and
                // each item gets an equal share. For example, 1080 px wide, density 3 and no
                // padding gives 1080 / 219 = 4 columns of 270 px, with items 180 px tall.
                showtimeColumns = (int) ((screenWidth-verticalPadding)/(scale * 73));
                int tItemWidth = (screenWidth-verticalPadding)/showtimeColumns;
                int itemheight = (int) (60 * scale + 0.5f);

                int performanceCount, pIndex;
                Calendar today = Calendar.getInstance();

                boolean isLuxeCinema = ELVILIAApplication.getInstance().isLuxeCinema() || ELVILIAApplication.getInstance().isPremiereCinema();
                Set<String> attributeKeys = dataMap.keySet();
                int attributeKeyCount = attributeKeys.size();
                Iterator<String> keys = attributeKeys.iterator();

                while (keys.hasNext()) {
                    String key = keys.next();
                    // DRAWING FILM ATTRIBUTES (e.g. IMAX, REAL3D, etc.)
                    LinkedList<PerformanceData> performances = dataMap.get(key);
                    // The first performance decides premiere styling for the group's logo. An
                    // empty group gets the plain logo and nothing else.
                    boolean isPremiere = performances.size() > 0 && performances.getFirst().isPremiere;
                    drawFilmAttribute(key, isPremiere);

                    performanceCount = performances.size();
                    pIndex = 0;
                    for (PerformanceData data : performances) {
                        pIndex++;

                        // Premiere headings get 20 px above and below; others get 10 px above
                        // only.
                        if(showDate){
                            if(data.isPremiere) {
                                paramsPadding.topMargin = 20;
                                paramsPadding.bottomMargin = 20;
                            }else{
                                paramsPadding.topMargin = 10;
                                paramsPadding.bottomMargin = 0;
                            }

                            try {

                                Calendar cal = Calendar.getInstance();
                                cal.setTime(new Date(data.performanceDate));
                                // A performance whose day of the year matches today's is headed
                                // with the "today" string resource. Any other gets its abbreviated
                                // weekday, two-digit day and abbreviated month in upper case.
                                if(cal.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR)){
                                    addText(PlayTimesWidget.this.context.getText(R.string.cinema_title_today).toString(), paramsPadding, data.isPremiere);
                                }
                                else{
                                    addText(outputDateFormat.format(cal.getTime()).toUpperCase(), paramsPadding, data.isPremiere);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        PlayTimesShowtimeGrid playTimesHolder = new PlayTimesShowtimeGrid(context, verticalPadding, tItemWidth, itemheight, showtimeColumns, callbackHandler, data.isPremiere);
                        playTimesHolder.setPlayTimes(data.playTimes);
                        addView(playTimesHolder);

                        // Dividers go between performances of a group, never after its last one
                        // and never after a premiere.
                        if(performanceCount > 1 && ( pIndex<performanceCount) && !data.isPremiere)
                            addDivider(isLuxeCinema);

                    }
                    // DRAWING THE DIVIDER
                    if( attributeKeyCount>1 &&  keys.hasNext() && performanceCount==1  && !showDate) {
                        addDivider(isLuxeCinema);
                    }
                }

            }
        }.run();
    }

    private void drawFilmAttribute(String mode, boolean isPremiere) {

        // Keys are matched case-insensitively. A key outside this list gets no logo, though its
        // performances are still drawn. Premiere groups use the white variants.
        if (mode.equalsIgnoreCase("2D")) {
            addImg(isPremiere ? R.drawable.attribute_2d_white : R.drawable.attribute_2d_black, paramsFull);
        } else if (mode.equalsIgnoreCase("3D")) {
            addImg(isPremiere ? R.drawable.attribute_real3d_white : R.drawable.attribute_real3d_black, paramsFull);
        }

        else if (mode.equalsIgnoreCase("IMAX")) {
            addImg(isPremiere ? R.drawable.attribute_imax_white : R.drawable.attribute_imax_black, paramsFull);
        }
        else if (mode.equalsIgnoreCase("IMAX3D")) {
            addImg(isPremiere ? R.drawable.attribute_imax_3d_white : R.drawable.attribute_imax_3d_black, paramsFull);
        }

        else if (mode.equalsIgnoreCase("ISENSE")) {
            addImg(isPremiere ? R.drawable.attribute_isense2d_white : R.drawable.attribute_isense2d_black, paramsFull);
        }
        else if (mode.equalsIgnoreCase("ISENSE3D")) {
            addImg(isPremiere ? R.drawable.attribute_isense3d_white : R.drawable.attribute_isense3d_black, paramsFull);
        }

        else if (mode.equalsIgnoreCase("DOLBY2D")) {
            addImg(isPremiere ? R.drawable.attribute_dolby_2d_white : R.drawable.attribute_dolby_2d_black, paramsFull);
        }

        else if (mode.equalsIgnoreCase("DOLBY3D")) {
            addImg(isPremiere ? R.drawable.attribute_dolby_3d_white : R.drawable.attribute_dolby_3d_black, paramsFull);
        }

    }

    private void addImg(int resId, LinearLayout.LayoutParams params) {
        // 10 dp, truncated, above and below the logo; this local hides the field of the same name.
        int verticalPadding = (int) (10 * scale );
        ImageView iv = new ImageView(context);
        iv.setLayoutParams(params);
        iv.setPadding(0, verticalPadding, 0, verticalPadding);
        iv.setImageResource(resId);
        iv.setBackgroundColor(filmAttributeBackgroundColor);
        addView(iv);
    }
    private void addText(String text, LinearLayout.LayoutParams params, boolean isPremiere) {
        TextView tv = new TextView(context);
        // Copies params, since the caller keeps changing the shared instance for later headings.
        tv.setLayoutParams(new LinearLayout.LayoutParams(params));
        tv.setGravity(Gravity.CENTER);

        if(isPremiere)
            tv.setTextColor(ContextCompat.getColor(context, R.color.textColorPrimary));
        else
            tv.setTextColor(textTitleColor);

        // Non-premiere headings get the style after the color is set, so a text color defined in
        // that style takes precedence over textTitleColor.
        if(!isPremiere) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                tv.setTextAppearance(R.style.simpleTextMediumDark);
            } else {
                tv.setTextAppearance(context, R.style.simpleTextMediumDark);
            }
        }

        tv.setText(text);
        addView(tv);
    }

    private void addDivider(Boolean isLuxe) {

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // A 2 px line inset by the side padding, with 10 px below it.
        params.setMargins(verticalPadding, 0,  verticalPadding, 10);
        params.height = 2;

        FrameLayout fl = new FrameLayout(context);
        fl.setLayoutParams(params);

        Log.i(TAG, "IS_LUXE: " + isLuxe);
        Log.i(TAG, "LUXE COLOR: " + deviderColorLuxe);
        Log.i(TAG, "NORMAL COLOR: " + deviderColor);
        // isLuxe comes from the application's luxe-or-premiere cinema flag.
        fl.setBackgroundColor(isLuxe ? deviderColorLuxe : deviderColor);
        addView(fl);

    }
    /**
     * Converts a dimension resource to whole pixels by truncation; returns 0 when no resource was
     * given.
     */
    private int getDimensionFromResource(int resId) {
        int val = 0;
        if (resId != 0) {
            val = (int) context.getResources().getDimension(resId);
        }
        return val;
    }



    private int getColorFromResource(int resId) {
        // fully transparent white when no resource is set
        if (resId == 0) return 0xFFFFFF;

        // The theme-aware getColor overload needs API 23.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return context.getResources().getColor(resId, context.getTheme());
        } else {
            return context.getResources().getColor(resId);
        }
    }


    /**
     * Does not redraw; the new value applies from the next drawElements.
     */
    public void setShowDate(boolean showDate) {
        this.showDate = showDate;
    }
}
