package hr.zalritro.arthur.pioneer;

import android.app.Activity;
import android.os.Bundle;
import android.view.WindowManager;

import hr.zalritro.arthur.common.AppClass;
import hr.zalritro.arthur.common.AppLog;

/**
 * INSTANCE is set only once the app is ready and cleared when that instance is destroyed;
 * PioneerCarlink finishes it through this field when advanced app mode stops.
 */
public class PioneerActivity extends Activity {
	static PioneerActivity INSTANCE;
	private PioneerSurfaceView mMainView;

	@Override
	public void onCreate( final Bundle savedInstanceState ) {
		AppLog.log( this, "onCreate | " );

		super.onCreate( savedInstanceState );

		if ( !AppClass.getInstance().isInitialized() ) {
			AppClass.getInstance().initialize();
		} else {
			INSTANCE = this;

			getWindow().addFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN );

			setContentView( mMainView = new PioneerSurfaceView( this ) );
		}
	}

	@Override
	public void onDestroy() {
		AppLog.log( this, "onDestroy" );

		super.onDestroy();

		// A newer instance, created before this one is destroyed, stays.
		if ( INSTANCE == this ) INSTANCE = null;
	}

	@Override
	public void onStart() {
		AppLog.log( this, "onStart " );

		super.onStart();

		if ( mMainView != null ) mMainView.onResume();
	}

	@Override
	public void onStop() {
		AppLog.log( this, "onStop" );

		// The GL view is paused before super.onStop so rendering halts while the activity can
		// still be seen stopping.
		if ( mMainView != null ) mMainView.onPause();

		super.onStop();
	}
}
