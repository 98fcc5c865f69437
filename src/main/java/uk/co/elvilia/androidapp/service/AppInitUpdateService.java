/*
 * Runs the app's start-up data refresh on a background intent: it opens the database, prunes the
 * API cache, then stops early with a status broadcast if there is no internet connection or no
 * chosen location. Otherwise it runs up to seven API calls in a fixed order: films, film
 * attributes, performance attributes, cinemas, offers, rewards and version update. Each call runs
 * only when its is...Necessary check says so, and its request comes from the matching get...
 * builder. Each request runs synchronously through UriRequestTask with a response handler, and its
 * Boolean result means changed, unchanged or failed (null). A failure ends the run at once with
 * FAILED. Otherwise site distances are recalculated and DONE_UPDATED or DONE_NOCHANGES is
 * broadcast.
 */
package uk.co.elvilia.androidapp.service;

import android.content.Intent;
import android.database.Cursor;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;

import uk.co.elvilia.androidapp.Constants;
import uk.co.elvilia.androidapp.ELVILIAApplication;
import uk.co.elvilia.androidapp.handler.AllCinemasResponseHandler;
import uk.co.elvilia.androidapp.handler.AllCurrentActiveFilmsResponseHandler;
import uk.co.elvilia.androidapp.handler.FilmAttributesResponseHandler;
import uk.co.elvilia.androidapp.handler.GetOffersResponseHandler;
import uk.co.elvilia.androidapp.handler.PerformanceAttributesResponseHandler;
import uk.co.elvilia.androidapp.handler.RewardsResponseHandler;
import uk.co.elvilia.androidapp.handler.VersionUpdateResponseHandler;
import uk.co.elvilia.androidapp.model.VersionUpdateInfo;
import uk.co.elvilia.androidapp.provider.DatabaseHelper;
import uk.co.elvilia.androidapp.provider.FilmContent;
import uk.co.elvilia.androidapp.provider.OfferContent;
import uk.co.elvilia.androidapp.provider.PerformanceContent;
import uk.co.elvilia.androidapp.provider.SiteContent;
import uk.co.elvilia.androidapp.sitedistance.SiteDistance;
import uk.co.elvilia.androidapp.task.RewardsTask;
import uk.co.elvilia.androidapp.util.http.UriRequestTask;

/**
 * Every return path from doHandleIntent broadcasts one terminal status from the base class's
 * simple status enum; RUNNING is the only intermediate status sent.
 */
public class AppInitUpdateService extends AbstractUpdateService<AbstractUpdateService.UpdateServiceSimpleStatus>{
	private static final String TAG = AppInitUpdateService.class.getSimpleName();

	/**
	 * Milliseconds handed to the WaitThread that runs alongside the API calls and is interrupted
	 * once they finish or fail.
	 */
	private static final int DEFAULT_WAIT_MS = 1000;
    /**
     * When false, no request carries a dataHash parameter even if the cache holds one; it is not
     * reassigned anywhere in this class.
     */
    private boolean dataHashEnabled = true;

    /**
     * The tag string doubles as the name passed to the base service.
     */
    public AppInitUpdateService()
    {
        super(TAG);
    }

    /**
     * Order matters: cache cleanup comes before any freshness check reads cache timestamps or
     * hashes, and the preconditions come before RUNNING is broadcast. The calls run one after
     * another on this thread, so a failure in an early call means later calls are never attempted.
     */
    @Override
    protected void doHandleIntent(Intent intent) {
        //Initialize database
        DatabaseHelper.getInstance(ELVILIAApplication.getInstance()).getReadableDatabase();
        // Runs before connectivity is checked, so the cache is pruned even on runs that end with
        // NO_CONNECTION or DONE_NOTREQ.
        ELVILIAApplication.getInstance().cleanUpApiCache();

        // Returning here happens before the wait thread exists, so the finally block below is
        // never involved and there is nothing to interrupt.
        if (!ELVILIAApplication.getInstance().hasInternetConnection()) {
            sendStatusNotifyBroadcastIntent(UpdateServiceSimpleStatus.NO_CONNECTION);
            return;
        }

        // Without a chosen location the run counts as successfully not required rather than
        // failed, and no API call is attempted.
        if(!ELVILIAApplication.getInstance().hasChoosenLocation())
        {
            sendStatusNotifyBroadcastIntent(UpdateServiceSimpleStatus.DONE_NOTREQ);
            return;
        }

        sendStatusNotifyBroadcastIntent(UpdateServiceSimpleStatus.RUNNING);

        // waitThread is inherited from the base class; it is started just before the try so that
        // the finally block interrupts it on every exit, including the early FAILED returns and
        // any RuntimeException thrown by a request builder.
        waitThread = new WaitThread(DEFAULT_WAIT_MS);
        waitThread.start();

        // Boxed Booleans because getLastResult signals failure with null; they start false so a
        // skipped call counts as unchanged in the final hasChanges OR.
        Boolean allCurrentActiveFilmsHasChange = false;
        Boolean filmAttributesHasChange = false;
        Boolean performanceAttributesHasChange = false;
        Boolean allCinemasHasChange = false;
        Boolean getOffersHasChange = false;
        Boolean rewardsHasChange = false;

        try {
            if (isAllCurrentActiveFilmsCallNecessary())
            {
                HttpPost httpPost = getAllCurrentActiveFilmsPost();
                AllCurrentActiveFilmsResponseHandler responseHandler = new AllCurrentActiveFilmsResponseHandler(getContentResolver());
                UriRequestTask uriRequestTask = new UriRequestTask(httpPost, responseHandler, this);
                uriRequestTask.run();
                allCurrentActiveFilmsHasChange = uriRequestTask.getLastResult();

                // Null is checked first; only a call that completed is then inspected for a server
                // message.
                if (allCurrentActiveFilmsHasChange == null)
                {
                    Log.e(TAG, "AllCurrentActiveFilms failed");
                    this.sendStatusNotifyBroadcastIntent(UpdateServiceSimpleStatus.FAILED);
                    return ;
                }
                else if (responseHandler.msgHeader != null && responseHandler.msgText != null)
                {
                    Log.e(TAG, "AllCurrentActiveFilms has a message (Header: " + responseHandler.msgHeader + ", Message: "+responseHandler.msgText+")");
                    this.sendStatusNotifyBroadcastIntent(UpdateServiceSimpleStatus.FAILED, responseHandler.msgHeader, responseHandler.msgText);
                    return ;
                }
            }

            if(isFilmAttributeCallNecessary())
            {
                HttpPost httpPost = getFilmAttributesPost();
                FilmAttributesResponseHandler responseHandler = new FilmAttributesResponseHandler(getContentResolver());
                UriRequestTask uriRequestTask = new UriRequestTask(httpPost, responseHandler, this);
                uriRequestTask.run();
                filmAttributesHasChange = uriRequestTask.getLastResult();
                if(filmAttributesHasChange == null)
                {
                    Log.e(TAG, "FilmAttributes failed");
                    this.sendStatusNotifyBroadcastIntent(UpdateServiceSimpleStatus.FAILED);
                    return ;
                }
                else if(responseHandler.msgHeader != null && responseHandler.msgText != null)
                {
                    Log.e(TAG, "FilmAttributes has a message (Header: " + responseHandler.msgHeader + ", Message: "+responseHandler.msgText+")");
                    this.sendStatusNotifyBroadcastIntent(UpdateServiceSimpleStatus.FAILED, responseHandler.msgHeader, responseHandler.msgText);
                    return ;
                }
            }

            if(isPerformanceAttributeCallNecessary())
            {
                HttpPost httpPost = getPerformanceAttributesPost();
                PerformanceAttributesResponseHandler responseHandler = new PerformanceAttributesResponseHandler(getContentResolver());
                UriRequestTask uriRequestTask = new UriRequestTask(httpPost, responseHandler, this);
                uriRequestTask.run();
                performanceAttributesHasChange = uriRequestTask.getLastResult();
                if(performanceAttributesHasChange == null)
                {
                    Log.e(TAG, "PerformanceAttributes failed");
                    this.sendStatusNotifyBroadcastIntent(UpdateServiceSimpleStatus.FAILED);
                    return ;
                }
                else if(responseHandler.msgHeader != null && responseHandler.msgText != null)
                {
                    Log.e(TAG, "PerformanceAttributes has a message (Header: " + responseHandler.msgHeader + ", Message: "+responseHandler.msgText+")");
                    this.sendStatusNotifyBroadcastIntent(UpdateServiceSimpleStatus.FAILED, responseHandler.msgHeader, responseHandler.msgText);
                    return ;
                }
            }

            // Unlike the three calls above, cinemas, offers and rewards look only for a null
            // result; any message their handlers carry is not consulted.
            if(isAllCinemasCallNecessary())
            {
                HttpPost httpPost = getAllCinemasPost();
                AllCinemasResponseHandler responseHandler = new AllCinemasResponseHandler(getContentResolver());
                UriRequestTask uriRequestTask = new UriRequestTask(httpPost, responseHandler, this);
                uriRequestTask.run();
                allCinemasHasChange = uriRequestTask.getLastResult();
                if(allCinemasHasChange == null)
                {
                    Log.e(TAG, "Sites failed");
                    this.sendStatusNotifyBroadcastIntent(UpdateServiceSimpleStatus.FAILED);
                    return ;
                }
            }

            if(isGetOffersCallNecessary())
            {
                HttpPost httpPost = getGetOffersPost();
                GetOffersResponseHandler responseHandler = new GetOffersResponseHandler(getContentResolver());
                UriRequestTask uriRequestTask = new UriRequestTask(httpPost, responseHandler, this);
                uriRequestTask.run();
                getOffersHasChange = uriRequestTask.getLastResult();
                if(getOffersHasChange == null)
                {
                    Log.e(TAG, "Offers failed");
                    this.sendStatusNotifyBroadcastIntent(UpdateServiceSimpleStatus.FAILED);
                    return ;
                }
            }

            // The rewards handler, unlike the others, is built without the content resolver, and
            // the request comes from RewardsTask rather than a local form POST.
            if(isRewardsCallNecessary())
            {
                HttpUriRequest request = getRewardsRequest();
                RewardsResponseHandler responseHandler = new RewardsResponseHandler();
                UriRequestTask uriRequestTask = new UriRequestTask(request, responseHandler, this);
                uriRequestTask.run();
                rewardsHasChange = uriRequestTask.getLastResult();
                if(rewardsHasChange == null)
                {
                    Log.e(TAG, "Rewards failed");
                    this.sendStatusNotifyBroadcastIntent(UpdateServiceSimpleStatus.FAILED);
                    return ;
                }
            }

            // The version call never fails the run and never feeds hasChanges. It reads the
            // handler's parsed object instead of the Boolean result.
            if(isVersionUpdateCallNecessary())
            {
                HttpPost httpPost = getVersionUpdatePost();
                VersionUpdateResponseHandler responseHandler = new VersionUpdateResponseHandler();
                UriRequestTask uriRequestTask = new UriRequestTask(httpPost, responseHandler, this);
                uriRequestTask.run();
                Object result = uriRequestTask.getHandlerResult();
                // A null handler result removes any stored version info, so stale update info does
                // not outlive a check that found none.
                if(result != null)
                {
                    VersionUpdateInfo versionUpdateInfo = (VersionUpdateInfo)result;
                    Log.d(TAG, "Version info found: "+versionUpdateInfo.newVersion);
                    ELVILIAApplication.getInstance().setVersionUpdateInfo(versionUpdateInfo);
                }
                else
                {
                    Log.d(TAG, "No Version info");
                    ELVILIAApplication.getInstance().removeVersionUpdateInfo();
                }
            }

        }
        finally
        {
           // Reached on normal completion and on every early return inside the try, so the wait
           // thread never outlives the calls.
           waitThread.interrupt();
        }

        // Only reached when no call failed; it runs even if every call was skipped by its
        // freshness check.
        SiteDistance.getInstance(getApplicationContext()).calculateSiteDistancesForCurrentLocation();

       // Safe to unbox: any null result has already returned above. For example, if only offers
       // changed, the OR is true and DONE_UPDATED is sent; if every call was skipped or reported
       // no change, all stay false and DONE_NOCHANGES is sent.
       boolean hasChanges = (allCurrentActiveFilmsHasChange
               				|| filmAttributesHasChange 
               				|| performanceAttributesHasChange
               				|| allCinemasHasChange
          					|| getOffersHasChange
          					|| rewardsHasChange
               				? true : false );
       Log.i(TAG, "AppInit done");
       this.sendStatusNotifyBroadcastIntent(hasChanges ? UpdateServiceSimpleStatus.DONE_UPDATED : UpdateServiceSimpleStatus.DONE_NOCHANGES);
    }

	/**
	 * Builds a form-encoded POST carrying apiKey and, when a cached hash exists for this URL and
	 * hashing is enabled, the dataHash. The URL string must match the one used in the freshness
	 * check, because both index the same API cache entry.
	 */
	private HttpPost getAllCurrentActiveFilmsPost()
	{
		String url = Constants.formatLocationApiUrl("%s/android-3.7.1/api/all-current-active-films"); 
    	String dataHash = ELVILIAApplication.getInstance().getApiCacheDataHash(url);  
		HttpPost request = new HttpPost(url);

        List<NameValuePair> parameters = new ArrayList<NameValuePair>();
        parameters.add(new BasicNameValuePair("apiKey", "0.1")); 
        if(dataHashEnabled && dataHash!=null){
        	Log.d(TAG, "Use dataHash: "+ dataHash);
        	parameters.add(new BasicNameValuePair("dataHash", dataHash));
        }
        
        try {
        	UrlEncodedFormEntity postParams = new UrlEncodedFormEntity(parameters, HTTP.UTF_8);    
			request.setEntity(postParams);
		} catch (UnsupportedEncodingException e) {
			String msg = "Failed to build POST parameters all-current-active-films API call: " + e.getMessage();
			Log.e(TAG, msg, e);
			throw new RuntimeException(msg, e);
		}
        return request;
	}  
	
	/**
	 * Purely time-based: unlike the attribute, cinema and offer checks, an empty local table does
	 * not force this call.
	 */
	private boolean isAllCurrentActiveFilmsCallNecessary()
	{
		Log.i(TAG, "Checking whether a all-current-active-films call is necessary");
		long lastCallMsAgo = System.currentTimeMillis() -
				ELVILIAApplication.getInstance().getApiCacheLastTimestamp(Constants.formatLocationApiUrl("%s/android-3.7.1/api/all-current-active-films"));

        // Strictly greater than: if the interval were 10,800,000 ms and the last call was exactly
        // 10,800,000 ms ago, no call is made; one millisecond later it would be.
        boolean timeExpired = lastCallMsAgo > Constants.UPDATE_INTERVAL_FOR_CALL_ALL_CURRENT_ACTIVE_FILMS; //Once a week

		Log.i(TAG, String.format("Call all-current-active-films is%s necessary (by timestamp), last call is %d ms ago", (timeExpired ? "" : " not"), lastCallMsAgo));  	    
	    return timeExpired;
	}			
				
	/**
	 * Same shape as the films POST: apiKey always, dataHash only when one is cached for this exact
	 * URL and hashing is enabled.
	 */
	private HttpPost getFilmAttributesPost()
	{
		String url = Constants.formatLocationApiUrl("%s/android-3.7.1/api/film-attributes"); 
    	String dataHash = ELVILIAApplication.getInstance().getApiCacheDataHash(url);  
		HttpPost request = new HttpPost(url);

        List<NameValuePair> parameters = new ArrayList<NameValuePair>();
        parameters.add(new BasicNameValuePair("apiKey", "0.1")); 
        if(dataHashEnabled && dataHash!=null){
        	Log.d(TAG, "Use dataHash: "+ dataHash);
        	parameters.add(new BasicNameValuePair("dataHash", dataHash));
        }
        
        try {
        	UrlEncodedFormEntity postParams = new UrlEncodedFormEntity(parameters, HTTP.UTF_8);    
			request.setEntity(postParams);
		} catch (UnsupportedEncodingException e) {
			String msg = "Failed to build POST parameters film-attributes API call: " + e.getMessage();
			Log.e(TAG, msg, e);
			throw new RuntimeException(msg, e);
		}
        return request;
	}  	  

	/**
	 * Two reasons force the call: the interval has elapsed, or the local film attribute table has
	 * no rows. The second covers an unexpired timestamp with no stored data.
	 */
	private boolean isFilmAttributeCallNecessary()
	{
		Log.i(TAG, "Checking whether a film-attributes call is necessary");  
		long lastCallMsAgo = System.currentTimeMillis() -
		ELVILIAApplication.getInstance().getApiCacheLastTimestamp(Constants.formatLocationApiUrl("%s/android-3.7.1/api/film-attributes"));

        boolean timeExpired = lastCallMsAgo > Constants.UPDATE_INTERVAL_FOR_CALL_FILM_ATTRIBUTES; //Once in three hours

		Log.i(TAG, String.format("Call film-attributes is%s necessary (by timestamp), last call is %d ms ago", (timeExpired ? "" : " not"), lastCallMsAgo));
		if(timeExpired) return true;

        // Only the id column is requested because the row count is all that is used.
        String[] projection = new String[]{ "_id" };
        Cursor cursor = null;
        try
        {
            cursor = this.getContentResolver().query(FilmContent.FilmAttributeColumns.CONTENT_URI, projection, null, null, null);
            // A null cursor is treated like an empty table, so a failed query also forces the
            // call.
            if(cursor == null || cursor.getCount() == 0)
            {
                return true;
            }
        }
        finally
        {
            // Runs on both the early return and the fall-through, so the cursor is closed
            // whichever way the check ends.
            if(cursor != null && !cursor.isClosed())
            {
                cursor.close();
            }
        }

        return false;
	}	
	
	/**
	 * Same shape as the other POST builders; the cached hash is looked up with the same URL string
	 * the freshness check below formats.
	 */
	private HttpPost getPerformanceAttributesPost()
	{
		String url = Constants.formatLocationApiUrl("%s/android-3.7.1/api/performance-attributes"); 
    	String dataHash = ELVILIAApplication.getInstance().getApiCacheDataHash(url);  
		HttpPost request = new HttpPost(url);

        List<NameValuePair> parameters = new ArrayList<NameValuePair>();
        parameters.add(new BasicNameValuePair("apiKey", "0.1")); 
        if(dataHashEnabled && dataHash!=null){
        	Log.d(TAG, "Use dataHash: "+ dataHash);
        	parameters.add(new BasicNameValuePair("dataHash", dataHash));
        }
        
        try {
        	UrlEncodedFormEntity postParams = new UrlEncodedFormEntity(parameters, HTTP.UTF_8);    
			request.setEntity(postParams);
		} catch (UnsupportedEncodingException e) {
			String msg = "Failed to build POST parameters performance-attributes API call: " + e.getMessage();
			Log.e(TAG, msg, e);  
			throw new RuntimeException(msg, e);
		}
        return request;
	}  	

	/**
	 * As with film attributes, either an elapsed interval or an empty performance attribute table
	 * forces the call.
	 */
	private boolean isPerformanceAttributeCallNecessary()
	{
		Log.i(TAG, "Checking whether a performance-attributes call is necessary");  
		long lastCallMsAgo = System.currentTimeMillis() -
		ELVILIAApplication.getInstance().getApiCacheLastTimestamp(Constants.formatLocationApiUrl("%s/android-3.7.1/api/performance-attributes"));

        boolean timeExpired = lastCallMsAgo > Constants.UPDATE_INTERVAL_FOR_CALL_PERFORMANCE_ATTRIBUTES; //Once in three hours

		Log.i(TAG, String.format("Call performance-attributes is%s necessary (by timestamp), last call is %d ms ago", (timeExpired ? "" : " not"), lastCallMsAgo));
		if(timeExpired) return true;

        String[] projection = new String[]{ "_id" };
        Cursor cursor = null;
        try
        {
            cursor = this.getContentResolver().query(PerformanceContent.PerformanceAttributeColumns.CONTENT_URI, projection, null, null, null);
            if(cursor == null || cursor.getCount() == 0)
            {
                return true;
            }
        }
        finally
        {
            if(cursor != null && !cursor.isClosed())
            {
                cursor.close();
            }
        }

        return false;
	}	
	
	/**
	 * Builds the cinemas POST with apiKey and the optional cached dataHash for this URL.
	 */
	private HttpPost getAllCinemasPost()
	{
		String url = Constants.formatLocationApiUrl("%s/android-3.7.1/api/all-cinemas"); 
    	String dataHash = ELVILIAApplication.getInstance().getApiCacheDataHash(url);  
		HttpPost request = new HttpPost(url);

        List<NameValuePair> parameters = new ArrayList<NameValuePair>();
        parameters.add(new BasicNameValuePair("apiKey", "0.1")); 
        if(dataHashEnabled && dataHash!=null){
        	Log.d(TAG, "Use dataHash: "+ dataHash);
        	parameters.add(new BasicNameValuePair("dataHash", dataHash));
        }
        
        try {
        	UrlEncodedFormEntity postParams = new UrlEncodedFormEntity(parameters, HTTP.UTF_8);    
			request.setEntity(postParams);
		} catch (UnsupportedEncodingException e) {
			String msg = "Failed to build POST parameters allCinemas API call: " + e.getMessage();
			Log.e(TAG, msg, e);  
			throw new RuntimeException(msg, e);
		}
        return request;
	}  	
	
	/**
	 * Either an elapsed interval or no rows from the site content URI forces the cinemas call.
	 */
	private boolean isAllCinemasCallNecessary()
	{
		Log.i(TAG, "Checking whether a all-cinemas call is necessary");  
		long lastCallMsAgo = System.currentTimeMillis() -
				ELVILIAApplication.getInstance().getApiCacheLastTimestamp(Constants.formatLocationApiUrl("%s/android-3.7.1/api/all-cinemas"));

        boolean timeExpired = lastCallMsAgo > Constants.UPDATE_INTERVAL_FOR_CALL_ALL_CINEMAS; //Once in three hours

		Log.i(TAG, String.format("Call all-cinemas is%s necessary (by timestamp), last call is %d ms ago", (timeExpired ? "" : " not"), lastCallMsAgo));
		if(timeExpired) return true;

        // The id column is qualified with the table name here, unlike the attribute queries; keep
        // the qualifier if the projection changes.
        String[] projection = new String[]{ "Site._id" };
        Cursor cursor = null;
        try
        {
            cursor = this.getContentResolver().query(SiteContent.SiteColumns.CONTENT_URI, projection, null, null, null);
            if(cursor == null || cursor.getCount() == 0)
            {
                return true;
            }
        }
        finally
        {
            if(cursor != null && !cursor.isClosed())
            {
                cursor.close();
            }
        }

        return false;
	}	
	
	/**
	 * dataHash stays null when no rewards data is stored locally, even if the cache holds a hash
	 * for the URL. The request also carries the stored login username and access token; the other
	 * two arguments are passed as null.
	 */
	private HttpUriRequest getRewardsRequest()
	{
		RewardsTask rewardsTask = new RewardsTask(null);
		String dataHash = null;
		if(dataHashEnabled && ELVILIAApplication.getInstance().getCustomerDataRewards()!=null)
		{  
			dataHash = ELVILIAApplication.getInstance().getApiCacheDataHash(Constants.formatLocationApiUrl("%s/android-3.7.1/api/get-rewards"));
			Log.d(TAG, "Use dataHash: "+ dataHash);
		}		
    	
		return rewardsTask.createRequest(ELVILIAApplication.getInstance().getCustomerLoginUsername(), 
				null, 
				dataHash, 
				null, 
				ELVILIAApplication.getInstance().getCustomerLoginAccessToken()); 		
	}
	
	/**
	 * Runs only for a customer login stored in preferences; with no login it returns false and the
	 * rewards flag stays false. Stored login with no rewards data forces the call regardless of
	 * the timestamp.
	 */
	private boolean isRewardsCallNecessary()
	{
       if(ELVILIAApplication.getInstance().hasCustomerLoginInPrefs())
       {
           Log.i(TAG, "Checking whether a get-rewards call is necessary");
           if(ELVILIAApplication.getInstance().getCustomerDataRewards() == null)
           {
               Log.i(TAG, "Call get-rewards is necessary (by data), data is empty!");
               return true;
           }

           // Same cache key as the one getRewardsRequest reads the hash from, so the two stay in
           // step.
           long lastCallMsAgo =
               System.currentTimeMillis() - ELVILIAApplication.getInstance().getApiCacheLastTimestamp(Constants.formatLocationApiUrl("%s/android-3.7.1/api/get-rewards"));

           // Fifteen minutes, much shorter than the other calls, since rewards belong to the
           // logged-in customer.
           boolean timeExpired = lastCallMsAgo > Constants.UPDATE_INTERVAL_FOR_CALL_GET_REWARDS; //Once in 15 mins

           Log.i(TAG, String.format("Call get-rewards is%s necessary (by timestamp), last call is %d ms ago", (timeExpired ? "" : " not"), lastCallMsAgo));
           return timeExpired;
       }
       return false;
	}	
		
	/**
	 * Builds the offers POST with apiKey and, if cached for this URL and enabled, the dataHash.
	 */
	private HttpPost getGetOffersPost()
	{
		String url = Constants.formatLocationApiUrl("%s/android-3.7.1/api/get-offers"); 
    	String dataHash = ELVILIAApplication.getInstance().getApiCacheDataHash(url);  
		HttpPost request = new HttpPost(url);

        List<NameValuePair> parameters = new ArrayList<NameValuePair>();
        parameters.add(new BasicNameValuePair("apiKey", "0.1")); 
        if(dataHashEnabled && dataHash!=null){
        	Log.d(TAG, "Use dataHash: "+ dataHash);
        	parameters.add(new BasicNameValuePair("dataHash", dataHash));
        }
        
        try {
        	UrlEncodedFormEntity postParams = new UrlEncodedFormEntity(parameters, HTTP.UTF_8);    
			request.setEntity(postParams);
		} 
        catch (UnsupportedEncodingException e) {
			String msg = "Failed to build POST parameters getOffers API call: " + e.getMessage();
			Log.e(TAG, msg, e);  
			throw new RuntimeException(msg, e);
		}
        return request;
	}  
	
	/**
	 * Either an elapsed interval or no rows at the offer content URI forces the call.
	 */
	private boolean isGetOffersCallNecessary()
	{
		Log.i(TAG, "Checking whether a get-offers call is necessary");  
		long lastCallMsAgo = System.currentTimeMillis() -
		ELVILIAApplication.getInstance().getApiCacheLastTimestamp(Constants.formatLocationApiUrl("%s/android-3.7.1/api/get-offers"));

        boolean timeExpired = lastCallMsAgo > Constants.UPDATE_INTERVAL_FOR_CALL_GET_OFFERS; //Once in three hours

		Log.i(TAG, String.format("Call get-offers is%s necessary (by timestamp), last call is %d ms ago", (timeExpired ? "" : " not"), lastCallMsAgo));
		if(timeExpired) return true;

        // The id column is table-qualified, as in the cinemas query.
        String[] projection = new String[]{ "Offer._id" };
        Cursor cursor = null;
        try
        {
            cursor = this.getContentResolver().query(OfferContent.OfferColumns.CONTENT_URI, projection, null, null, null);
            if(cursor == null || cursor.getCount() == 0)
            {
                return true;
            }
        }
        finally
        {
            if(cursor != null && !cursor.isClosed())
            {
                cursor.close();
            }
        }

        return false;
	}			
	
	/**
	 * Only apiKey is sent; this request never carries a dataHash, whatever dataHashEnabled holds.
	 */
	private HttpPost getVersionUpdatePost()
	{
		String url = Constants.formatLocationApiUrl("%s/android-3.7.1/api/update");
		HttpPost request = new HttpPost(url);

        List<NameValuePair> parameters = new ArrayList<NameValuePair>();
        parameters.add(new BasicNameValuePair("apiKey", "0.1"));

        try {
        	UrlEncodedFormEntity postParams = new UrlEncodedFormEntity(parameters, HTTP.UTF_8);    
			request.setEntity(postParams);
		} catch (UnsupportedEncodingException e) {
			String msg = "Failed to build POST parameters version update API call: " + e.getMessage();
			Log.e(TAG, msg, e);  
			throw new RuntimeException(msg, e);
		}
        return request;
	}  	
	
	/**
	 * Purely time-based; no local state can force the version call.
	 */
	private boolean isVersionUpdateCallNecessary()
	{
		Log.i(TAG, "Checking whether a version update call is necessary");  
		long lastCallMsAgo = System.currentTimeMillis() -
				ELVILIAApplication.getInstance().getApiCacheLastTimestamp(Constants.formatLocationApiUrl("%s/android-3.7.1/api/update"));

        // Uses the same strict greater-than comparison as the other checks, so a call exactly one
        // interval ago is not repeated.
        boolean timeExpired = lastCallMsAgo > Constants.UPDATE_INTERVAL_FOR_CALL_VERSION_UPDATE; //Once in three hours

		Log.i(TAG, String.format("Call version update is%s necessary (by timestamp), last call is %d ms ago", (timeExpired ? "" : " not"), lastCallMsAgo));  	    
		return timeExpired;
	}

	/**
	 * Action name for this service's status broadcasts; receivers must match this exact string.
	 */
	@Override
    public String getStatusNotifyActionName()
    {
        return "appinit_status";
    }
}
