/*
 * Callbacks a listener implements for connection changes given as ShortPair, availability flags,
 * ErrorType errors and secondary-screen events. The listener also supplies the connection info and
 * a service class string.
 */
package app.taltevio;

import android.view.MotionEvent;

import app.model.HeadUnitMeta;

public interface ConnectionListener {
	public void connected(ShortPair conn);
	public void disconnected(ShortPair conn);

	public void notifySrvcAvlblity( Boolean avlbl);
	public void notifyDeviceAvlblity( Boolean avlbl, String publisherId,String publisherName);
	public void notifyError(ErrorType eError);
	ShortPair GetConnectionInfo();
	String GetServiceClass();
	void notifySecondaryScreenMotionEvent(MotionEvent event);
	void notifySecondaryScreenAvailability(HeadUnitMeta meta);
	void notifySecondaryScreenDisconnect();

}
