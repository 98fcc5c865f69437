/*
 * Defines the contract for the provider's API call table: the authority, the MIME types for a
 * collection and for a single row, the content URI and the column names. Its constructors are
 * private, so it serves only as a holder of constants.
 */
package uk.co.elvilia.androidapp.provider;

import android.net.Uri;
import android.provider.BaseColumns;

public class CommonContent {
    public static final String AUTHORITY = "uk.co.elvilia.androidapp.provider.CommonContent";

    public static final class ApiCallColumns implements BaseColumns {
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.uk.co.elvilia.androidapp.apicall";
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.uk.co.elvilia.androidapp.apicall";
        /**
         * This addresses the whole collection; appending a row id, as in .../apicalls/3, addresses
         * a single row.
         */
        public static final Uri CONTENT_URI =
                Uri.parse("content://" + CommonContent.AUTHORITY + "/apicalls");

        // This class cannot be instantiated
        private ApiCallColumns() {
        }

        /**
         * The url of the API call
         * <P>Type: text</P>
         */
        public static final String URL = "url";

        /**
         * Type: text
         */
        public static final String DATA_HASH = "dataHash";

        /**
         * Type: text (long)
         */
        public static final String LAST_UPDATE_TS = "lastUpdateTS";
    }

    private CommonContent() {
    }

}
