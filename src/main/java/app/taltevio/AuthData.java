package app.taltevio;

/**
 * This class keeps the auth token and its fetch status.
 *
 */
public class AuthData {
	private String token;
	private  AuthStatus status= AuthStatus.FAILURE_REASON_UNKNOWN;
	public enum AuthStatus{
		//integers & string values are shown below for respective status
		SUCCESS                         (1,"DETAILS_FETCHED_SUCCESSFULLY"),
		SUCCESS_NO_DATA                 (2,"DETAILS_UNKNOWN"),
		FAILURE_HTS_NOT_BOUND           (-1,"FAILURE_HTS_NOT_BOUND"),
		FAILURE_REASON_UNKNOWN          (-10,"FAILURE_REASON_UNKNOWN");

		private int code;
		private String message;
		private AuthStatus(int code, String message) {
			this.code = code;
			this.message = message;
		}
	}

	void setStatus(AuthStatus status) {
		if (status != null)
			this.status = status;
	}
	void setToken(String token) {
		this.token = token;
	}	/**
	 * Returns the token value which could be null
	 * @return token
	 */
	public String getToken() {
		return token;
	}
}
