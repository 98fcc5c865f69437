package uk.co.elvilia.androidapp.activity;

import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import uk.co.elvilia.androidapp.ELVILIAApplication;
import uk.co.elvilia.androidapp.R;

/**
 * Info page of the Luxe cinema format, or of its Vista variant when the "isVista" extra is set.
 * Opening it marks the Luxe info as displayed.
 */
public class LuxeInfo extends Base {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cinema_format_info);
        initView();

        // A missing extra reads as false and shows the plain Luxe page.
        boolean isVista = getIntent().getBooleanExtra("isVista", false);
        setActionBarTitle(isVista ? R.string.luxe_info_vista_title : R.string.luxe_info_title);
        ((ImageView) findViewById(R.id.info_logo)).setImageResource(R.drawable.logo_luxe);
        ((TextView) findViewById(R.id.info_text)).setText(isVista ? R.string.luxe_info_vista_text : R.string.luxe_info_text);

        // Set on every open, so the Vista variant marks the same Luxe flag as the plain page.
        ELVILIAApplication.getInstance().setLuxeInfoDisplayed(true);
    }
}
