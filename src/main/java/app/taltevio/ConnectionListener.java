package app.taltevio;

import android.view.MotionEvent;

import app.headunit.HeadUnitMeta;

public interface ConnectionListener {
	public void connected(PoiCategory conn);
	public void disconnected(PoiCategory conn);

	public void notifySrvcAvlblity( Boolean avlbl);
	public void notifyDeviceAvlblity( Boolean avlbl, String publisherId,String publisherName);
	public void notifyError(ErrorType eError);
	PoiCategory GetConnectionInfo();
	String GetServiceClass();
	void notifySecondaryScreenMotionEvent(MotionEvent event);
	void notifySecondaryScreenAvailability(HeadUnitMeta meta);
	void notifySecondaryScreenDisconnect();

}
