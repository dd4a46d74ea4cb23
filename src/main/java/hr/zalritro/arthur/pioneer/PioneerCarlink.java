/*
 * Ties the app to a head unit's advanced app mode through PioneerKitWrapper, and serves as both
 * the car link and a location source. The constructor fails unless a known launcher package
 * exposes the external screen service. registerApplication loads the certificate from ConfigStore,
 * starts the kit with the mAAM2 callback object and installs an exception handler. When the kit
 * reports that advanced app mode has started, this object becomes the active link, PioneerActivity
 * is launched, a location listener may be registered and the car state is pushed to Natives; when
 * the mode stops, those steps are undone and PioneerActivity.INSTANCE is finished. While the kit
 * reports the mode as active, the activity lifecycle hooks replace other activities with
 * PioneerActivity.
 */
package hr.zalritro.arthur.pioneer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import androidx.annotation.NonNull;

import hr.zalritro.arthur.common.App;
import hr.zalritro.arthur.common.AppClass;
import hr.zalritro.arthur.common.Natives;
import hr.zalritro.arthur.common.carlink.CarLinks;
import hr.zalritro.arthur.common.carlink.ICarLink;
import hr.zalritro.arthur.common.plugins.IPluginLocation;

import jp.pioneer.ce.aam2.AAM2Kit_Lib.PioneerKitWrapper;
import jp.pioneer.mbg.pioneerkit.ExtCertifiedInfo;
import jp.pioneer.mbg.pioneerkit.ExtDeviceSpecInfo;
import jp.pioneer.mbg.pioneerkit.ExtLocation;
import jp.pioneer.mbg.pioneerkit.IExtLocationListener;
import jp.pioneer.mbg.pioneerkit.IExtRequiredListener;

import media.ConfigStore;

public class PioneerCarlink implements ICarLink, IPluginLocation {
	private final static String TAG = PioneerCarlink.class.getSimpleName();

	/**
	 * Null until registerApplication runs, and onRequireCertification hands back whatever is here,
	 * so a certification request made before registration receives null.
	 */
	private ExtCertifiedInfo mCertificate;

	/**
	 * Replaced on each kit fix and never cleared; getLocation hides it whenever no listener is
	 * registered, so a fix from an earlier session is not reported after a stop.
	 */
	private Location mLastLocation = null;
	private IExtLocationListener mLocationListener;

	/**
	 * True only while the kit reports that the drive is not stopping; both the start and the stop
	 * of advanced app mode reset it to false.
	 */
	private boolean mDriving;

	@SuppressLint( "SuspiciousIndentation" )
	public PioneerCarlink() {
		// Any code that creates this link must expect a RuntimeException on devices without a
		// matching launcher.
		if ( !checkPioneerService() ) {
			throw new RuntimeException( "Pioneer AAM launcher is not installed!" );
		}
	}

	/**
	 * Package names tried in order; both use the same service class name inside
	 * checkPioneerService.
	 */
	private final static String[] knownLaunchers = {
			"jp.pioneer.mbg.appradio.AppRadioLauncher",
			"jp.pioneer.mbgdop.appradio.AppRadioLauncher" };

	private static boolean checkPioneerService() {
		Intent intent = new Intent();
		intent.setAction( "com.extscreen.service" );

		// An installed launcher whose package does not resolve the service for this action and
		// component is skipped, and the next one is tried; the method returns false when no entry
		// qualifies.
		for ( String launcher : knownLaunchers ) {
			if ( hasLauncher( launcher ) ) {
				intent.setComponent( new ComponentName(
						launcher,
						"jp.pioneer.mbg.appradio.AppRadioService.app.ExtScreenService" ) );

				if ( !AppClass.getInstance().getPackageManager().queryIntentServices( intent, 0 ).isEmpty() ) {
					return true;
				}
			}
		}

		return false;
	}

	private IExtLocationListener createLocListener() {
		// Each ExtLocation is copied field by field into a Location with provider "AAM2"; the time
		// comes from the device only when isRealGpsTime is true, otherwise it is the current
		// wall-clock time.
		return extNextLocation -> {
			Location loc = new Location( "AAM2" );

			loc.setLatitude( extNextLocation.getLatitude() );
			loc.setLongitude( extNextLocation.getLongitude() );
			loc.setBearing( extNextLocation.getBearing() );
			loc.setAltitude( extNextLocation.getAltitude() );
			loc.setSpeed( extNextLocation.getSpeed() );
			loc.setAccuracy( extNextLocation.getAccuracy() );
			loc.setTime( extNextLocation.isRealGpsTime() ? extNextLocation.getTime() : System.currentTimeMillis() );

			mLastLocation = loc;
		};
	}

	/**
	 * The NameNotFoundException from getPackageInfo is the only sign of a missing package; the
	 * returned info is not used.
	 */
	private static boolean hasLauncher( String launcherName ) {
		try {
			PackageManager packageManager = AppClass.getInstance().getPackageManager();
			packageManager.getPackageInfo( launcherName, 0 );
			return true;
		} catch ( PackageManager.NameNotFoundException e ) {
			return false;
		}
	}

	/**
	 * NEW_TASK is needed because the application context, not an activity, starts the activity;
	 * CLEAR_TOP brings an existing PioneerActivity forward instead of stacking another one.
	 */
	private void startPioneerActivity() {
		AppClass.getInstance().startActivity( new Intent( Intent.ACTION_MAIN )
				.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TOP )
				.setClass( AppClass.getInstance(), PioneerActivity.class ) );
	}

	@Override
	public boolean call( String number ) {
		return ICarLink.super.call( number );
	}

	@Override
	public boolean canCall() {
		return ICarLink.super.canCall();
	}

	@Override
	public int dpi( View parent ) {
		return ICarLink.super.dpi( parent );
	}

	/**
	 * The same object is passed to pStartPioneerKit and pStopPioneerKit, and the activity hooks
	 * below also call its onReceiveDriveStopping directly.
	 */
	private final IExtRequiredListener mAAM2 = new IExtRequiredListener() {
		@Override
		public void onStartAdvancedAppMode( ExtDeviceSpecInfo info ) {
			Log.d( TAG, "onAAM2StartAdvancedAppMode" );

			mDriving = false;

			CarLinks.getInstance().setActiveLink( PioneerCarlink.this );

			startPioneerActivity();
			PioneerKitWrapper.pSetSoundCategory( 0x02 );

			// A listener is registered only when the device spec reports a non-zero location
			// device; if registration fails, the field goes back to null, so hasLocation and
			// getLocation report no location.
			if ( info.getLocationDevice() != 0x00 ) {
				mLocationListener = createLocListener();

				if ( !PioneerKitWrapper.pRegisterLocationListener( mLocationListener ) ) {
					mLocationListener = null;
				}
			}

			Natives.carStateChanged( 5, 1 );

			// Reads the current drive-stopping state at once, so Natives gets a drive state
			// without waiting for the first kit callback.
			onReceiveDriveStopping( PioneerKitWrapper.pIsDriveStopping() );
		}

		@Override
		public void onStopAdvancedAppMode() {
			Log.d( TAG, "onAAM2StopAdvancedAppMode" );

			mDriving = false;

			CarLinks.getInstance().setActiveLink( null );

			Natives.carStateChanged( 5, 0 );

			if ( mLocationListener != null ) {
				PioneerKitWrapper.pUnregisterLocationListener( mLocationListener );
				mLocationListener = null;
			}

			// PioneerActivity is finished, and the app restarted, only when an instance is live;
			// otherwise the stop just clears the link state above.
			Activity activity = PioneerActivity.INSTANCE;

			if ( activity != null ) {
				activity.finish();
				App.restartApp( AppClass.getInstance() );
			}
		}

		@Override
		public void onReceiveParkingInfo( boolean parking ) {
		}

		@Override
		public void onReceiveDriveStopping( boolean stopping ) {
			// A drive that is stopping counts as not driving; Natives gets state 2 with 1 while
			// driving and 0 otherwise.
			mDriving = !stopping;

			Log.d( TAG, "onAAM2ReceiveDriveStopping " + stopping );

			Natives.carStateChanged( 2, mDriving ? 1 : 0 );
		}

		@Override
		public void onReceiveParkingSwitch( boolean on ) {
		}

		@Override
		public void onCertifiedResult( boolean certified ) {
			Log.d( TAG, "onAAM2CertifiedResult " + certified );
		}

		@Override
		public ExtCertifiedInfo onRequireCertification() {
			return mCertificate;
		}
	};

	@Override
	public int externalLocationType() {
		return IPluginLocation.super.externalLocationType();
	}

	@Override
	public void exitApplication( Application app ) {
		PioneerKitWrapper.pStopPioneerKit( app, mAAM2 );
	}

	@Override
	public Location getLocation() {
		// Null both before the first fix arrives and whenever no location listener is registered.
		return mLocationListener != null ? mLastLocation : null;
	}

	@Override
	public String getProperty( String name ) {
		return ICarLink.super.getProperty( name );
	}

	@Override
	public String getVehicleID() {
		return ICarLink.super.getVehicleID();
	}

	@Override
	public boolean hasLocation() {
		return mLocationListener != null;
	}

	@Override
	public boolean inCall() {
		return false;
	}

	@Override
	public boolean isConnected() {
		// Asks the kit on every call; no connection state is cached here.
		return PioneerKitWrapper.pIsAdvancedAppMode();
	}

	public boolean isDriving() {
		return mDriving;
	}

	@Override
	public long locationTimestamp() {
		return IPluginLocation.super.locationTimestamp();
	}

	@Override
	public int lockedOrientation() {
		return ICarLink.super.lockedOrientation();
	}

	@Override
	public int mainScreenFlags() {
		return ICarLink.super.mainScreenFlags();
	}

	@Override
	public int mapKey( int keycode, KeyEvent event ) {
		return ICarLink.super.mapKey( keycode, event );
	}

	@Override
	public void onActivityCreated( final Activity activity ) {
		Log.d( TAG, "onActivityCreated" );

		// While the mode is active, any newly created activity is finished and replaced by
		// PioneerActivity; unlike the started and resumed hooks, this one does not refresh the
		// drive state.
		if ( isConnected() ) {
			activity.finish();

			startPioneerActivity();
		}
	}

	@Override
	public void onActivityDestroyed( final Activity activity ) {
		Log.d( TAG, "onActivityDestroyed" );
	}

	@Override
	public void onActivityPaused( final Activity activity ) {
		Log.d( TAG, "onActivityPaused" );
	}

	@Override
	public void onActivityResumed( final Activity activity ) {
		Log.d( TAG, "onActivityResumed" );

		if ( isConnected() ) {
			activity.finish();

			startPioneerActivity();

			mAAM2.onReceiveDriveStopping(
					PioneerKitWrapper.pIsDriveStopping() );
		}
	}

	@Override
	public void onActivityStarted( final Activity activity ) {
		Log.d( TAG, "onActivityStarted" );

		if ( isConnected() ) {
			activity.finish();

			startPioneerActivity();

			mAAM2.onReceiveDriveStopping(
					PioneerKitWrapper.pIsDriveStopping() );
		}
	}

	@Override
	public void onActivityStopped( final Activity activity ) {
		ICarLink.super.onActivityStopped( activity );
	}

	@Override
	public void onSplashFinished( Activity activity ) {
		ICarLink.super.onSplashFinished( activity );
	}

	@Override
	public boolean playFile( String filename ) {
		return ICarLink.super.playFile( filename );
	}

	@Override
	public boolean playToFile() {
		return ICarLink.super.playToFile();
	}

	@Override
	public void registerApplication( Application application ) {
		// The three values come from the config keys pioneer_Manufacturer, pioneer_Package and
		// pioneer_Key.
		ConfigStore configStore = new ConfigStore();
		mCertificate = new ExtCertifiedInfo( configStore.get( "pioneer_Manufacturer" ),
				configStore.get( "pioneer_Package" ),
				configStore.get( "pioneer_Key" ) );

		// A failed start is only logged; the handler below is still installed.
		if ( !PioneerKitWrapper.pStartPioneerKit( application, mAAM2 ) ) {
			Log.d( TAG, "AAM2Kit.pStartAAM2Kit FAILED!" );
		}

		// The type check keeps a second registration from wrapping the handler again.
		if ( !( Thread.getDefaultUncaughtExceptionHandler() instanceof PioneerEH ) ) {
			Thread.setDefaultUncaughtExceptionHandler( new PioneerEH() );
		}
	}

	@Override
	public void registerDialog( Dialog dialog ) {
		ICarLink.super.registerDialog( dialog );
	}

	@Override
	public void showHomeScreen() {
		ICarLink.super.showHomeScreen();
	}

	@Override
	public boolean showNotification( boolean show ) {
		return ICarLink.super.showNotification( show );
	}

	@Override
	public void startLocationUpdates( int interval ) {
		IPluginLocation.super.startLocationUpdates( interval );
	}

	@Override
	public void stopLocationUpdates() {
		IPluginLocation.super.stopLocationUpdates();
	}

	private static class PioneerEH implements Thread.UncaughtExceptionHandler {
		/**
		 * Captured when the handler is constructed, which is just before it replaces the default,
		 * so it holds the previous default handler.
		 */
		final Thread.UncaughtExceptionHandler oldHandler = Thread.getDefaultUncaughtExceptionHandler();

		@Override
		public void uncaughtException( @NonNull Thread t, @NonNull Throwable e ) {
			// Drops only an IllegalArgumentException whose stack has a frame in a class containing
			// jp.pioneer.mbg.pioneerkit and a method containing onServiceDisconnected; every other
			// throwable goes to the previous handler.
			if ( e instanceof IllegalArgumentException ) {
				StackTraceElement[] stackTrace = e.getStackTrace();

				for ( StackTraceElement elem : stackTrace ) {
					if ( elem.getMethodName().contains( "onServiceDisconnected" ) ) {
						if ( elem.getClassName().contains( "jp.pioneer.mbg.pioneerkit" ) ) {
							// don't propagate this
							return;
						}
					}
				}
			}

			oldHandler.uncaughtException( t, e );
		}
	}
}
