/*
 * Runs one session over an HtsClient. The constructor reports the connection to the callback, then
 * starts reader threads according to mode. In mode 0 one reader rebuilds length-prefixed packets
 * from stdChannel and hands each to callback.write. In mode 1 one reader cuts the stdChannel byte
 * stream into 12-byte events for the server and acknowledges them in batches; a second
 * length-prefixed reader runs on genChannel when that id exceeds 10. A reader that sees the link
 * close calls disconnect, which tears down according to mode, and the write methods send on each
 * channel.
 */
package app.taltevio;

import android.util.Log;

import app.util.DeviceUtils;
import com.quavorio.smartlink.HtsClient;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class Connection {
    /**
     * Channel ids on rpc. stdChannel is read in both modes and also carries the acks, bulkChannel
     * is only used by writeBulk, and genChannel gets a reader only when it is above 10.
     */
    public int stdChannel;
    public int bulkChannel;
    int genChannel;
    private HtsClient rpc;
    /**
     * 0 starts the std packet reader and 1 the bulk event reader. Any other value starts no
     * reader, and disconnect handles it the same way as 0.
     */
    private byte mode;
    private ConnectionServer server;
    private TalteVioCallback callback;
    private Thread stdReaderThread = null;
    private Thread bulkReaderThread = null;
    private Thread genReaderThread = null;
    /**
     * Only the constructor sets this, when it starts the gen reader, so a later direct call to
     * startGenReader leaves it false.
     */
    private boolean active=false;

    public Connection(TalteVioCallback callback, int stdChn, int bulkChn, HtsClient htsClient, ConnectionServer server, byte mode,int genChn) {

        this.callback = callback;
        stdChannel = stdChn;
        bulkChannel = bulkChn;
        genChannel = genChn;
        rpc = htsClient;
        this.server = server;
        this.mode = mode;
        Log.d("CConnection", "CConnection " + bulkChannel + " " + stdChannel);
        // The callback learns of the connection before any reader thread exists, so nothing it
        // gets through callback.write can come before onConnected.
        callback.onConnected(this);

        if( mode == 0 )
            startStdReader();
        else if( 1 == mode) {
            startBulkReader();
            // This is the same threshold as hasGenChannel. A gen id of 10 or below leaves
            // genReaderThread null, which disconnect checks for.
            if(genChn >10){
                startGenReader();
                active = true;
            }
        }
    }

    /**
     * Each reader thread calls this as it exits. In mode 1 with a gen reader, each of the two
     * readers that ends runs this path, so stopMirroring and onDisconnected can run more than
     * once.
     */
    public void disconnect()
    {

        if( 1 == mode)
        {
            // Construction in mode 1 always starts the bulk reader, so bulkReaderThread is set on
            // this path. The reader loops never test the interrupt flag, so they end only when a
            // read returns zero or less.
            if(bulkReaderThread.isAlive())
                bulkReaderThread.interrupt();
        if(genReaderThread!=null)
        if( genReaderThread.isAlive())
            genReaderThread.interrupt();
            server.stopMirroring();
            DeviceUtils.writeToMirrorLogFile("mirroring - disconnect");
            callback.onDisconnected();
        }
        else {
            DeviceUtils.writeToMirrorLogFile("non mirroring - disconnect");
            callback.onDisconnected();
            // Unlike mode 1, the listener hears of the disconnect before the std reader is
            // interrupted and the server drops the channel.
            if (stdReaderThread!=null && stdReaderThread.isAlive())
            stdReaderThread.interrupt();
            Log.d("CConnection", "close()");
            // The server identifies this connection by its stdChannel id.
            server.removeConnection( stdChannel );
        }
    }
    public byte getMode() {
        return mode;
    }
    public boolean hasGenChannel() {
        return genChannel > 10;
    }
    public boolean getActive() {
        return active;
    }
    public void startGenReader()
    {
        // A single header buffer serves the thread's whole life and is refilled for every packet.
        final byte[] header = new byte[TalteVioCallback.HEADER_SIZE];
        genReaderThread = new Thread(new Runnable() {
            @Override
            public void run() {
                int totalBytes = header.length;
                boolean connected = true;
                while(connected)
                {
                    // A single read may return fewer bytes than asked, so this loops until the
                    // header is full, with readBytes as the offset for the next chunk. For
                    // example, reads of 3 and then HEADER_SIZE-3 bytes fill it in two calls.
                    int remainingBytes = totalBytes;
                    int readBytes = 0;
                    while( remainingBytes > 0 )
                    {
                        Log.d("CConnection", " <<<<<<< CConnection::stdGenchReader::run WAITING ON READ :>>>>>>>>>> " );
                        // rpc.sendData gets the buffer, the offset and the count still wanted, and
                        // its return is taken as the number of bytes placed there. A return of
                        // zero or less means the link closed.
                        int readNow = rpc.sendData(genChannel, header, readBytes, remainingBytes);
                        if( readNow <= 0 )
                        {
                            Log.d("CConnection", " <<<<<<< CConnection::stdGenchReader::run CONNECTION CLOSED :>>>>>>>>>> " );
                            connected = false;
                            break;
                        }

                        remainingBytes -= readNow;
                        readBytes += readNow;
                        Log.d("CConnection", " stdGenchReader::run remainingBytes : " + remainingBytes +" ReadBytes: " + readBytes );
                    }

                    // This logs even when a close cut the header short.
                    Log.d("CConnection", "Packet received = " +DeviceUtils.toHexString(header));
                    if( connected )
                    {
                        // The first four header bytes are read big-endian, and the value counts
                        // the whole packet, header included.
                        int packetLength = ByteBuffer.wrap(header).getInt();
                        Log.d("CConnection", "packetLength:"+packetLength);
                        // A length shorter than the header is logged and dropped. The next
                        // HEADER_SIZE bytes are then read as a fresh header, with no attempt to
                        // resync.
                        if( packetLength < TalteVioCallback.HEADER_SIZE || packetLength <= 0)
                        {
                            Log.d("CConnection", " ~~~~~~~~ Invalid packet length : packetLen ~~~~~~~~~ " );
                        }
                        else {
                            // read the pay load
                            int payLoadLength = packetLength - TalteVioCallback.HEADER_SIZE ;
                            Log.d("CConnection", "payloadLen: "+payLoadLength);
                            // For example, with packetLength equal to HEADER_SIZE + 10, the ten
                            // payload bytes are read in as many calls as needed. Header and
                            // payload are then copied into one array of packetLength bytes.
                            if(payLoadLength > 0) {
                                byte[] payloadData = new byte[payLoadLength];
                                int payLoadRemainingBytes = payLoadLength;
                                int payloadReadBytes = 0;
                                while (payLoadRemainingBytes > 0) {
                                    int readNow = rpc.sendData(genChannel, payloadData, payloadReadBytes, payLoadRemainingBytes);
                                    if (readNow <= 0) {
                                        Log.d("CConnection", " <<<<<<< CConnection::stdGenchReader::run CONNECTION CLOSED :>>>>>>>>>> ");
                                        connected = false;
                                        break;
                                    }
                                    payLoadRemainingBytes -= readNow;
                                    payloadReadBytes += readNow;
                                    Log.d("CConnection", " ----- CConnection::stdGenchReader::After Header remainingBytes : " + payLoadRemainingBytes + " ReadBytes: " + payloadReadBytes);
                                }
                                if (!connected)
                                    break; // a packet cut off by the close is not passed on
                                Log.d("CConnection", "****************************************");
                                byte[] completePacketData = new byte[packetLength];
                                System.arraycopy(header, 0, completePacketData, 0, TalteVioCallback.HEADER_SIZE);
                                System.arraycopy(payloadData, 0, completePacketData, TalteVioCallback.HEADER_SIZE, payLoadLength);
                                // Each packet with a payload gets a fresh array. A header-only
                                // packet is passed as the shared header buffer itself, which the
                                // next read overwrites.
                                callback.write( completePacketData );
                            }
                            else if (payLoadLength == 0)
                                callback.write( header ); // packet send !!
                            else
                                Log.d("CConnection", "PayLoad Length cannot be negative!!");
                        }
                    }
                }

                // This is reached only after a read returns zero or less, so the thread tears down
                // its own connection on the way out.
                disconnect();
                Log.d("CConnection", " <----- EXITING CConnection::stdGenchReader::run  ---->" );
            }
        });

        genReaderThread.start();
    }
    /**
     * Uses the same framing and steps as startGenReader, but reads stdChannel; the constructor
     * starts it in mode 0.
     */
    public void startStdReader()
    {
        final byte[] header = new byte[TalteVioCallback.HEADER_SIZE];
        stdReaderThread = new Thread( new Runnable(){
            @Override
            public void run()
            {
                int totalBytes = header.length;
                boolean connected = true;
                while(connected)
                {
                    int remainingBytes = totalBytes;
                    int readBytes = 0;
                    while( remainingBytes > 0 )
                    {
                        Log.d("CConnection", " <<<<<<< CConnection::stdchReader::run WAITING ON READ :>>>>>>>>>> " );
                        int readNow = rpc.sendData(stdChannel, header, readBytes, remainingBytes);
                        if( readNow <= 0 )
                        {
                            Log.d("CConnection", " <<<<<<< CConnection::stdchReader::run CONNECTION CLOSED :>>>>>>>>>> " );
                            connected = false;
                            break;
                        }

                        remainingBytes -= readNow;
                        readBytes += readNow;
                        Log.d("CConnection", " stdchReader::run remainingBytes : " + remainingBytes +" ReadBytes: " + readBytes );
                    }

                    Log.d("CConnection", "Packet received = " +DeviceUtils.toHexString(header));
                    if( connected )
                  {
                        int packetLength = ByteBuffer.wrap(header).getInt();
                      Log.d("CConnection", "packetLength:"+packetLength);
                        if( packetLength < TalteVioCallback.HEADER_SIZE || packetLength <= 0)
                        {
                            Log.d("CConnection", " ~~~~~~~~ Invalid packet length : packetLen ~~~~~~~~~ " );
                        }
                        else {
                            // read the pay load
                            int payLoadLength = packetLength - TalteVioCallback.HEADER_SIZE ;
                            Log.d("CConnection", "payloadLen: "+payLoadLength);
                            if(payLoadLength > 0) {
                                byte[] payloadData = new byte[payLoadLength];
                            int             payLoadRemainingBytes = payLoadLength;
                            int             payloadReadBytes = 0;
                                while (payLoadRemainingBytes > 0) {
                                    int readNow = rpc.sendData(stdChannel, payloadData, payloadReadBytes, payLoadRemainingBytes);
                                    if (readNow <= 0) {
                                    Log.d("CConnection", " <<<<<<< CConnection::stdchReader::run CONNECTION CLOSED :>>>>>>>>>> ");
                                        connected = false;
                                    break;
                                }
                                    payLoadRemainingBytes -= readNow;
                                    payloadReadBytes += readNow;
                                    Log.d("CConnection", " ----- CConnection::stdchReader::After Header remainingBytes : " + payLoadRemainingBytes + " ReadBytes: " + payloadReadBytes);
                                }
                                if (!connected)
                                    break; // a packet cut off by the close is not passed on
                                Log.d("CConnection", "****************************************");
                                byte[] completePacketData = new byte[packetLength];
                                System.arraycopy(header, 0, completePacketData, 0, TalteVioCallback.HEADER_SIZE);
                                System.arraycopy(payloadData, 0, completePacketData, TalteVioCallback.HEADER_SIZE, payLoadLength);
                                callback.write( completePacketData );
                            }
                            else if (payLoadLength == 0)
                                callback.write( header ); // packet send !!
                            else
                                Log.d("CConnection", "PayLoad Length cannot be negative!!");
                        }
                    }
                }

                // In mode 0 this interrupts this same thread and then removes stdChannel from the
                // server.
                disconnect();
                Log.d("CConnection", " <----- EXITING CConnection::stdchReader::run  ---->" );
            }
        });

        stdReaderThread.start();
    }
    /**
     * Reads raw bytes from stdChannel, up to 4096 per call, and splits them into 12-byte events
     * for server.forwardStreamData. Any partial event is carried into the next read.
     */
    public void startBulkReader()
    {
        Log.d("CConnection", " startStdChReader2() called## " );

        bulkReaderThread = new Thread(new Runnable() {

            @Override
            public void run() {
                boolean connected = true;
                // This buffer is reused for every read. remainingData holds the tail of a partial
                // event between reads, and ackCounter counts events not yet acknowledged.
                byte[] bulkBuff = new byte[4096];
                int readBytes = 0;
                byte[] remainingData = null;
                int totalProcessableBytes = 0;
                int ackCounter = 0;
                while(connected)
                {

                    Log.d("CConnection", " <<<<<<< CConnection::bulkChReader::run WAITING ON READ :>>>>>>>>>> " );
                    readBytes = rpc.sendData(stdChannel, bulkBuff, 0, bulkBuff.length);
                    Log.d("CConnection", " m_rpc.read() unblocked, readNow## =  " + readBytes);

                    if( readBytes <= 0 )
                    {
                        Log.d("CConnection", " <<<<<<< CConnection::bulkChReader::run CONNECTION CLOSED :>>>>>>>>>> " );
                        connected = false;
                        break;
                    }
                    int totalReadBytes =readBytes;
                    byte[] data = bulkBuff;

                    // Puts the leftover tail in front of the new bytes. The new array copies the
                    // whole 4096-byte buffer, but only totalReadBytes of it are used. For example,
                    // 5 leftover bytes plus a read of 31 give 36 bytes, which is three whole
                    // events with no tail.
                    if( remainingData != null) //combine both
                    {
                        totalReadBytes = readBytes + remainingData.length;
                        data = new byte[bulkBuff.length + remainingData.length];
                        System.arraycopy(remainingData, 0, data, 0, remainingData.length );
                        System.arraycopy(bulkBuff, 0, data, remainingData.length, bulkBuff.length );
                        remainingData = null;
                    }

                    if (readBytes > 0 ){
                        // check how many 12-byte events to read
                        ackCounter+=totalReadBytes/12;
                         // Rounds down to whole events. For example, 30 bytes with no leftover
                         // give 24 processable bytes, which is two events, and the last 6 bytes
                         // stay in remainingData.
                         totalProcessableBytes = (totalReadBytes/12)*12;
                        Log.d("CConnection", " totalProcessableBytes## =  " + totalProcessableBytes);
                        if(totalReadBytes - totalProcessableBytes > 0 )
                            remainingData = Arrays.copyOfRange(data, totalProcessableBytes, totalReadBytes);
                        // cre a packet & send to lisntener
                        for( int i = 0; i< totalProcessableBytes ; i = i + 12 ){
                            // Each event goes out as its own 12-byte copy. With a null server,
                            // events still count toward the ack but are dropped.
                            if( server != null) {
                                Log.d("CConnection", "notifying touch evnt##" );
                                server.forwardStreamData(Arrays.copyOfRange(data, i, i + 12));
                            }
                        }
                        // after every 300 events, send an ack to server
                        if(totalReadBytes/12 > 0 && ackCounter >= 300){
                            // Sends the one-byte ack 0xc on stdChannel. For example, a counter of
                            // 295 plus 10 new events reaches 305, so one ack goes out and 5 carry
                            // over. Only one ack is sent per read, so a counter of 600 or more
                            // takes several reads to drain.
                            byte[] ackData = {0xc};
                            writeStd(ackData, 1);
                            ackCounter -= 300;
                            Log.d("CConnection", "Ack sent: ack count##: "+ ackCounter);
                        }
                    }

                }

                // This runs after a failed read, and any partial event still in remainingData is
                // discarded.
                disconnect();
            }
        });

        bulkReaderThread.start();
    }

    /**
     * Sends the first writeLen bytes of data on stdChannel and returns whatever
     * rpc.sendDataWithReply returns. The bulk reader also sends its acks this way, from its own
     * thread.
     */
    public int writeStd(byte[] data, int writeLen)
    {
        return rpc.sendDataWithReply(stdChannel, data, 0, writeLen);
    }

    /**
     * Works like writeStd, but on bulkChannel.
     */
    public int writeBulk(byte[] data, int writeLen)
    {
        return rpc.sendDataWithReply(bulkChannel, data, 0, writeLen);
    }

    /**
     * Works like writeStd, but on genChannel.
     */
    public int writeGen(byte[] data, int writeLen) {
        Log.d("CConnection", "writeGenData method called");
        return rpc.sendDataWithReply(genChannel, data, 0, writeLen);
    }

}
