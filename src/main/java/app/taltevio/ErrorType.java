/*
 * Four error kinds, the type ConnectionListener.notifyError receives.
 */
package app.taltevio;

public enum ErrorType {
	eDummy,
	eRegistrationFailure,
	eHTSNotAvailable,
	eUnknown
}
