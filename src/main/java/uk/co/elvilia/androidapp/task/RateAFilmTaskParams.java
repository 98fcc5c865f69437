/*
 * Mutable holder bundling the email, access token, rating and film master id used for rating a
 * film. The constructor sets all four and each has a getter and setter. Nothing is validated, so
 * null strings and any int rating are accepted.
 */
package uk.co.elvilia.androidapp.task;

public class RateAFilmTaskParams {

	private String email = null;

	private String accessToken = null;

	private int rating = 0;

	private int filmMasterId = 0;

	public RateAFilmTaskParams(String email, String accessToken, int rating, int filmMasterId) {
		super();
		this.email = email;
		this.accessToken = accessToken;
		this.rating = rating;
		this.filmMasterId = filmMasterId;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	public int getRating() {
		return rating;
	}

	public void setRating(int rating) {
		this.rating = rating;
	}

	public int getFilmMasterId() {
		return filmMasterId;
	}

	public void setFilmMasterId(int filmMasterId) {
		this.filmMasterId = filmMasterId;
	}

}
