/*
 * Fills the cinema-format layout, which LuxeInfo also uses, with the premiere logo and text, and
 * records in the application object that this info has been seen.
 */
package uk.co.elvilia.androidapp.activity;

import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import uk.co.elvilia.androidapp.ELVILIAApplication;
import uk.co.elvilia.androidapp.R;

/**
 * Info page of the premiere cinema format. Opening it marks the premiere info as displayed.
 */
public class PremiereInfo extends Base {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cinema_format_info);
        initView();

        setActionBarTitle(R.string.premiere_info_title);
        ((ImageView) findViewById(R.id.info_logo)).setImageResource(R.drawable.logo_premiere);
        ((TextView) findViewById(R.id.info_text)).setText(R.string.premiere_info_text);

        // The flag is set on every creation, including a recreation after rotation.
        ELVILIAApplication.getInstance().setPremiereInfoDisplayed(true);
    }
}
