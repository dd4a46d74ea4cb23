package hts;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Stand-in for a car head unit reached through the HTS service of another app on the phone (a
 * device, not part of this project). Installed under Robolectric, the package manager finds its
 * service for action org.android.service.htsService and binding it (by component or by package)
 * hands out this binder, which answers the HTS transactions (1 profile message, 2 query, 3 read
 * from a channel, 4 write to a channel, 6 register the callback) and sends the unit's control
 * messages through the registered callback (transaction 1). The session's registration and audio
 * format queries are answered Resp_<query>,<class>,1, the remote info query with the unit's
 * description (or Resp_Con_Not_Available while it has none), the auth data query with authData;
 * the app's own answers to the unit get "". Channels carry bytes both ways; the app's writes are
 * kept one packet per write.
 */
public class HeadUnit extends Binder {
    public static final String ACTION = "org.android.service.htsService";
    private static final String TOKEN = "com.quavorio.smartlink.htsInterface";
    private static final String CALLBACK_TOKEN = "com.quavorio.smartlink.htsCallbackInterface";
    private static final byte[] CLOSED = new byte[0];

    public final ComponentName component;
    /** Every string the app sent the HTS, queries and profile messages, oldest first. */
    public final List<String> received = Collections.synchronizedList(new ArrayList<>());
    /** The unit's description (PartNumberInfo JSON); null while no unit is connected. */
    public volatile String remoteInfo;
    /** What the HTS answers an auth data query. */
    public volatile String authData;
    private volatile IBinder callback;
    private final Map<Integer, BlockingQueue<byte[]>> toApp = new HashMap<>();
    private final Map<Integer, byte[]> toAppRest = new HashMap<>();
    private final Map<Integer, BlockingQueue<byte[]>> fromApp = new HashMap<>();

    private HeadUnit(ComponentName component) {
        this.component = component;
    }

    /** Puts the HTS app (packageName, versionCode) on the phone, as installed before the app starts. */
    public static HeadUnit install(Application app, String packageName, int versionCode) {
        HeadUnit unit = new HeadUnit(new ComponentName(packageName, packageName + ".HtsService"));
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionCode = versionCode;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(app.getPackageManager()).installPackage(info);
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(unit.component);
        shadowOf(app.getPackageManager()).addIntentFilterForService(unit.component, new IntentFilter(ACTION));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(ACTION).setComponent(unit.component), unit.component, unit);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(ACTION).setPackage(packageName), unit.component, unit);
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false); // as on a phone
        return unit;
    }

    public boolean hasCallback() {
        return callback != null;
    }

    /** A control message of the unit, e.g. "Req_Remote_Client_Con,NaviService,3,4". */
    public void send(String message) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(CALLBACK_TOKEN);
            data.writeString(message);
            callback.transact(1, data, reply, 0);
            reply.readException();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    /** The first string the app sent that starts with prefix, waiting up to timeoutMs; null if none. */
    public String awaitReceived(String prefix, long timeoutMs) throws InterruptedException {
        for (long waited = 0; ; waited += 5) {
            synchronized (received) {
                for (String s : received)
                    if (s.startsWith(prefix))
                        return s;
            }
            if (waited >= timeoutMs)
                return null;
            Thread.sleep(5);
        }
    }

    /** The unit writes bytes on a channel for the app to read. */
    public void write(int channel, byte[] bytes) {
        queue(toApp, channel).add(bytes);
    }

    /** The unit closes a channel: the app's reads on it return -1 from then on. */
    public void close(int channel) {
        queue(toApp, channel).add(CLOSED);
    }

    /** The next packet the app wrote on the channel, or null if there is none yet. */
    public byte[] poll(int channel) {
        return queue(fromApp, channel).poll();
    }

    /** A call packet: size, type (1, an API call), opcode and checksum, then the payload. */
    public static byte[] packet(int opcode, int checksum, byte[] payload) {
        return ByteBuffer.allocate(16 + payload.length).putInt(16 + payload.length).putInt(1)
                .putInt(opcode).putInt(checksum).put(payload).array();
    }

    /** The unit goes away: its channels close and the HTS service's process dies. */
    public void goAway(Application app) {
        synchronized (toApp) {
            for (BlockingQueue<byte[]> q : toApp.values())
                q.add(CLOSED);
        }
        shadowOf(app).declareActionUnbindable(ACTION);
        for (ServiceConnection c : new ArrayList<>(shadowOf(app).getBoundServiceConnections()))
            c.onServiceDisconnected(component);
    }

    private static BlockingQueue<byte[]> queue(Map<Integer, BlockingQueue<byte[]>> map, int channel) {
        synchronized (map) {
            return map.computeIfAbsent(channel, c -> new LinkedBlockingQueue<>());
        }
    }

    /** Up to len bytes the unit wrote on the channel, blocking until there are some; -1 once closed. */
    private int readFromUnit(int channel, byte[] buf, int off, int len) throws InterruptedException {
        byte[] chunk;
        synchronized (toAppRest) {
            chunk = toAppRest.remove(channel);
        }
        if (chunk == null)
            chunk = queue(toApp, channel).take();
        if (chunk == CLOSED) {
            queue(toApp, channel).add(CLOSED);
            return -1;
        }
        int n = Math.min(len, chunk.length);
        System.arraycopy(chunk, 0, buf, off, n);
        if (n < chunk.length) {
            byte[] rest = new byte[chunk.length - n];
            System.arraycopy(chunk, n, rest, 0, rest.length);
            synchronized (toAppRest) {
                toAppRest.put(channel, rest);
            }
        }
        return n;
    }

    private String answer(String query) {
        String[] f = query.split(",");
        switch (f[0]) {
            case "Req_Remote_Info":
                return remoteInfo == null ? "Resp_Con_Not_Available," + f[1] : "Resp_Remote_Info," + f[1] + "," + remoteInfo;
            case "Req_Auth_Data":
                return authData;
            case "Register_Service":
            case "Unregister_Service":
            case "Set_Audio_Format":
                return "Resp_" + f[0] + "," + f[1] + ",1";
            default:
                return "";
        }
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code < 1 || code > 6 || code == 5)
            return super.onTransact(code, data, reply, flags);
        data.enforceInterface(TOKEN);
        switch (code) {
            case 1:
                received.add(data.readString());
                reply.writeNoException();
                return true;
            case 2: {
                String query = data.readString();
                received.add(query);
                reply.writeNoException();
                reply.writeString(answer(query));
                return true;
            }
            case 3:
            case 4: {
                int channel = data.readInt();
                byte[] buf = data.createByteArray();
                int off = data.readInt();
                int len = data.readInt();
                int n;
                if (code == 4) {
                    byte[] packet = new byte[len];
                    System.arraycopy(buf, off, packet, 0, len);
                    queue(fromApp, channel).add(packet);
                    n = len;
                } else {
                    try {
                        n = readFromUnit(channel, buf, off, len);
                    } catch (InterruptedException e) {
                        n = -1;
                    }
                }
                reply.writeNoException();
                reply.writeInt(n);
                reply.writeByteArray(buf);
                return true;
            }
            default:
                callback = data.readStrongBinder();
                reply.writeNoException();
                return true;
        }
    }
}
