package hr.zalritro.arthur.common;

import quavarel.ApiConstants;
import quavarel.ApiListener;
import quavarel.ApiResponse;

import hr.zalritro.arthur.common.services.APIMessengerService;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Routes API responses either to the local listener or to a remote client.
 */
public abstract class ApiResponseRouter
{
	public static final ApiListener responseListener = new ApiListener()
	{
		@Override
		public void onMessage(String message)
		{
			try {
				JSONObject reply = new JSONObject(message);
				// Replies are matched to pending requests by request_id, and a missing id reads as
				// 0. Replies with no pending match are dropped.
				ApiResponse request = ApiResponse.findPending(reply.optLong("request_id"));

				if (request != null)
					request.setResult(reply);
			}
            catch(JSONException e)
            {
                AppLog.warn(e.getLocalizedMessage());
            }
		}
		@Override
		public ApiResponse submit(boolean bringToForeground, ApiResponse request)
		{
			try
			{
				if (bringToForeground)
					request.getRequest().put("bring_to_foreground", true);
			}
			catch (JSONException e)
			{
			}
			// Registered first, so an answer the frame loop sends at once finds it. Target 0 routes
			// the answer back through sendResponse to this listener's onMessage.
			request.register();
			FrameScheduler.enqueueRequest(0, ApiConstants.routeUrl, request.getRequest().toString());
			return request;
		}
		@Override
		public void open() {}
	};



	/**
	 * Target 0 means the local listener; any other value names a remote client of the messenger
	 * service.
	 */
	static void sendResponse(int target, String message)
	{
		AppLog.info("sending API response");
		if (target == 0)
			responseListener.onMessage(message);
		else
			APIMessengerService.sendRemoteResponse(target, message);
	}
}
