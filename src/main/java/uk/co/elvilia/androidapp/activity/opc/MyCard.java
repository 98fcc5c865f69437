package uk.co.elvilia.androidapp.activity.opc;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import uk.co.elvilia.androidapp.Constants;
import uk.co.elvilia.androidapp.ELVILIAApplication;
import uk.co.elvilia.androidapp.R;

/**
 * Shows the member's card id and its barcode. The barcode image is loaded once from the API and
 * then read from the app's files.
 */
public class MyCard extends ElviliaPremiereClubBase {

    protected static final String TAG = MyCard.class.getSimpleName();

    protected ImageView barcodeView;
    protected ProgressBar progressBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_opc_mycard);
        ELVILIAApplication.getInstance().trackScreenView(activity, "OPC my card");
        setupToolbar(R.string.rewards_mycard_text);

        String cardId = ELVILIAApplication.getInstance().getCustomerDataPrefs().getString(Constants.CUSTOMER_PREFS_OPC_CARD, "");
        ((TextView) findViewById(R.id.myCardId)).setText(cardId);
        barcodeView = (ImageView) findViewById(R.id.myCardBarcode);
        progressBar = (ProgressBar) findViewById(R.id.myCardProgress);

        File barcodeFile = new File(getFilesDir(), String.format(Constants.BITMAP_OPC_CARD_BARCODE_FILE_NAME, cardId));
        Bitmap barcode = barcodeFile.exists() ? BitmapFactory.decodeFile(barcodeFile.getPath()) : null;
        if (barcode != null) {
            barcodeView.setImageBitmap(barcode);
        } else {
            progressBar.setVisibility(View.VISIBLE);
            new BarcodeTask(barcodeFile).execute(Constants.formatLocationApiUrlWithParams(Constants.API_URL_OPC_CARD_BARCODE, cardId));
        }
    }

    /**
     * Loads the barcode image from the API and stores it in the given file.
     */
    private class BarcodeTask extends AsyncTask<String, Void, Bitmap> {
        private final File file;

        BarcodeTask(File file) {
            this.file = file;
        }

        @Override
        protected Bitmap doInBackground(String... urls) {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(urls[0]).openConnection();
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return null;
                }
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try (InputStream in = connection.getInputStream()) {
                    byte[] buffer = new byte[4096];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        bytes.write(buffer, 0, n);
                    }
                }
                Bitmap bitmap = BitmapFactory.decodeByteArray(bytes.toByteArray(), 0, bytes.size());
                if (bitmap != null) {
                    try (FileOutputStream out = new FileOutputStream(file)) {
                        bytes.writeTo(out);
                    }
                }
                return bitmap;
            } catch (Exception e) {
                Log.e(TAG, "Failed to load the card barcode", e);
                return null;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            progressBar.setVisibility(View.GONE);
            if (bitmap != null) {
                barcodeView.setImageBitmap(bitmap);
            } else {
                Toast.makeText(MyCard.this, R.string.rewards_mycard_loading_failed, Toast.LENGTH_LONG).show();
            }
        }
    }
}
