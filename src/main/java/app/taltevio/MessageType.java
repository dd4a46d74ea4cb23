/*
 * Six message kinds, with no fields or methods of their own.
 */
package app.taltevio;

public enum MessageType {
	eInvalid,
	eApiCall,
	eApiResponse,
	eCallback,
	eBulkCallback,
	eUnknown
}
