/*
 * Handles three broadcast actions: link updates, a connection-established event and a service
 * heartbeat. Link updates and connection events push a hardware type into the TalteVioService
 * singleton and make the HtsClient singleton rebind when the package it is connected to differs
 * from the wanted one. The heartbeat starts RegistrationRenewalService when TalteVioService
 * reports running services. The receiver keeps no state of its own; all effects go through these
 * singletons.
 */
package com.quavorio.smartlink;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import app.taltevio.TalteVioService;
import app.util.DeviceUtils;
import com.quavorio.smartlink.taltevio.RegistrationRenewalService;

/**
 * Receives broadcasts from the HTS service about link updates, established
 * connections and the service heartbeat.
 */
public class HtsBroadcastReceiver extends BroadcastReceiver {

    private static final String TAG = "HtsBroadcastReceiver";

    /**
     * Only messages whose msg_type extra equals this value are acted on; other types in the
     * connection action are ignored.
     */
    private final String linkUpdateType = "link_update";
    private final String msgTypeKey = "msg_type";


    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "onReceive: CALLED");

        if ("hts.events.connection".equals(intent.getAction())) {
            String linkMsg = intent.getStringExtra(msgTypeKey);
            // A missing or empty message type, or a missing TalteVioService, ends handling before
            // any other extra is read.
            if (TextUtils.isEmpty(linkMsg))
                return;
            if(TalteVioService.getInstance()==null)
                return;
            if (linkMsg.equals(linkUpdateType)) {
                final String packageName = intent.getStringExtra("package_name");
                String linkType = intent.getStringExtra("link_type");
                String linkState = intent.getStringExtra("link_state");
                String hwType = intent.getStringExtra("hw_type");

                // update taltevio session
                if(!TextUtils.isEmpty(hwType) && TalteVioService.getInstance()!=null){
                    TalteVioService.getInstance().updateHwType(hwType, HtsClient.getInstance().getHwListener());
                    Log.d(TAG, "HW type updated : "+hwType);}

                // Only link_up can trigger a rebind, and only when the announced package differs
                // from the connected one. A null connected package counts as different, so the
                // first link_up after a disconnect binds.
                if (linkState != null && linkState.equals("link_up")) {
                    if (packageName != null && HtsClient.getInstance() != null
                                            && !packageName.equals(HtsClient.getInstance().getConnectedPackage())){
                        Log.d(TAG, "Different HTS connected : "+packageName);
                        HtsClient.getInstance().bindHtsService(packageName);
                    } else {
                        Log.d(TAG, "Ignoring the message since right HTS already bound OR something was null");
                        Log.d(TAG, "packageName: "+packageName+" instance: "+HtsClient.getInstance());
                    }
                } else if (linkState != null && linkState.equals("link_down")) {
                    // do nothing
                }
            }
        } else if("com.quavorio.smartlink.connection_established".equals(intent.getAction())){

            String hwType = intent.getStringExtra("hw_type");
            Log.d(TAG,"HW type : "+hwType);
            // A missing or empty hardware type is replaced with a fixed default before it is
            // applied.
            if(TextUtils.isEmpty(hwType))
                hwType="TML-X104"; // Revert to default if no HW type
            // Both singletons must exist; otherwise the event is dropped without an update or a
            // bind.
            if(TalteVioService.getInstance()!=null && HtsClient.getInstance()!=null) {
                TalteVioService.getInstance().updateHwType(hwType, HtsClient.getInstance().getHwListener());
                Log.d(TAG, "HW type updated :: " + hwType);
                // Binds to a fixed package unless that package is already the connected one.
                if (HtsClient.getInstance() != null
                        && !"com.tml.connectnextappone".equals(HtsClient.getInstance().getConnectedPackage())){
                    Log.d(TAG, "Different HTS connected : "+"com.tml.connectnextappone");
                    HtsClient.getInstance().bindHtsService("com.tml.connectnextappone");
                } else {
                    Log.d(TAG, "Ignoring the message since right HTS already bound OR something was null");
                    Log.d(TAG, "packageName: com.tml.connectnextappone instance: "+HtsClient.getInstance());
                }
            }
        } else if ("com.quavorio.smartlink.service_hb".equals(intent.getAction())) {
            DeviceUtils.writeToMirrorLogFile("service_hb triggered. init: "+(TalteVioService.getInstance()!=null));
            // Renewal runs only when TalteVioService exists and reports at least one service; the
            // service is started from the application context.
            if (TalteVioService.getInstance()!=null && TalteVioService.getInstance().getServiceCount()>0) {
                DeviceUtils.writeToMirrorLogFile("srvc count: " + TalteVioService.getInstance().getServiceCount());
                context.getApplicationContext().startService(new Intent(context.getApplicationContext(), RegistrationRenewalService.class));
            }
        }

    }



}
