/*
 * Wraps the data block of a get-rewards answer. The transactions are parsed once, when the object
 * is built; the other getters read the stored JSON on each call. Missing string keys read as empty
 * strings, and missing film arrays read as empty lists.
 */
package uk.co.elvilia.androidapp.json;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The get-rewards answer's data block: the member's card, points, films and transactions, or an
 * error message for the user.
 */
public class Rewards {

    /**
     * One line of the member's points statement.
     */
    public static class Transaction {
        public final String date;
        public final String description;
        public final String points;

        public Transaction(final JSONObject json) {
            date = json.optString("date");
            description = json.optString("description");
            points = json.optString("points");
        }
    }

    /**
     * Filled in array order by the constructor and public, so callers can change it.
     */
    public final List<Transaction> transactions = new ArrayList<Transaction>();

    private final JSONObject data;

    public Rewards(final JSONObject data) {
        this.data = data;
        final JSONArray list = data.optJSONArray("transactions");
        // The null test in the loop condition covers a missing or non-array "transactions" entry.
        // Entries that are not objects are skipped below.
        for (int i = 0; list != null && i < list.length(); i++) {
            final JSONObject transaction = list.optJSONObject(i);
            if (transaction != null) {
                transactions.add(new Transaction(transaction));
            }
        }
    }

    public boolean hasError() {
        // True whenever the key is present, even if its value is empty.
        return data.has("error");
    }

    public String getError() {
        return data.optString("error");
    }

    public String getAccessToken() {
        return data.optString("accessToken");
    }

    public String getCustomerCardId() {
        return data.optString("customerCardId");
    }

    public String getCustomerFirstName() {
        return data.optString("customerFirstName");
    }

    public String getCustomerCardPointsBalance() {
        return data.optString("customerCardPointsBalance");
    }

    public String getCustomerCardExpiryDate() {
        return data.optString("customerCardExpiryDate");
    }

    public String getCustomerCardExpiryPoints() {
        return data.optString("customerCardExpiryPoints");
    }

    public List<Integer> getFilmsBookedAndRated() {
        return filmIds("filmsBookedAndRated");
    }

    public List<Integer> getFilmsBookedAndNotRated() {
        return filmIds("filmsBookedAndNotRated");
    }

    public List<Integer> getOtherRatedFilms() {
        return filmIds("otherRatedFilms");
    }

    /**
     * Builds a new list on each call.
     */
    private List<Integer> filmIds(final String key) {
        final List<Integer> ids = new ArrayList<Integer>();
        final JSONArray list = data.optJSONArray(key);
        for (int i = 0; list != null && i < list.length(); i++) {
            // optInt gives 0 for an entry that is not a number, so a bad entry becomes film id 0
            // rather than being skipped.
            ids.add(list.optInt(i));
        }
        return ids;
    }

    /**
     * The data block as received, which Rewards(JSONObject) reads back.
     */
    @Override
    public String toString() {
        return data.toString();
    }
}
