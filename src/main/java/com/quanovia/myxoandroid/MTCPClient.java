/*
 * Keeps one outgoing TCP connection to a fixed address and port. Each message is framed as a
 * 4-byte little-endian length followed by the body. start() connects on the calling thread and
 * reports success or failure to MNetworkConnection.TCPLocalNetReceive with id -1. It then starts a
 * reader thread that rebuilds whole messages from the stream and hands each one over while holding
 * MainActivity's main-thread lock. sendDataToServer writes the same framing from whatever thread
 * calls it.
 */
package com.quanovia.myxoandroid;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Arrays;

public class MTCPClient{
    
    private static String TAG = "MYXO";
    /**
     * The first body allocation is capped at this size, and larger bodies grow the buffer by
     * doubling. A 10000-byte body uses 4096, then 8192, then 10000 bytes.
     */
    private static final int INITIAL_BUFFER_SIZE = 4096;
    
    private MTCPClient client;
    private Socket socket;
    /**
     * The read loop runs while this is true, and the reader's catch block tests it before
     * reporting an error.
     */
    private boolean active;
    private InputStream iStream = null;
    private OutputStream oStream = null;
    
    private String dstAddress;
    private int dstPort;
    /**
     * -1 means the reader is collecting header bytes; a positive value is the length of the body
     * being read.
     */
    private int packetBodySize = -1;
    /**
     * A read may return fewer bytes than asked, so this offset and dataHeaderLoc let each read
     * resume where the last one stopped.
     */
    private int dataBufferLoc = 0;
    private byte[] dataBuffer = null;
    private int dataHeaderLoc = 0;
    private byte[] dataHeader = new byte[4];

    public MTCPClient(String addr, int port) {
        Log.d(TAG, "MTCPClient::MTCPClient()");
        client = this;
        this.dstAddress = addr;
        this.dstPort = port;
    }

    public boolean start() {
        try {
            // Connects synchronously, so start() blocks its caller until the connection succeeds
            // or fails.
            socket = new Socket(dstAddress, dstPort);
            iStream = socket.getInputStream();
            oStream = socket.getOutputStream();
        } catch (UnknownHostException e) {
            MNetworkConnection.TCPLocalNetReceive(null, 0, MNetworkConnection.kTCPSTATE_CONNECT_FAILED, -1);
            return false;
        } catch (IOException e) {
            MNetworkConnection.TCPLocalNetReceive(null, 0, MNetworkConnection.kTCPSTATE_CONNECT_FAILED, -1);
            return false;
        }
        MNetworkConnection.TCPLocalNetReceive(null, 0, MNetworkConnection.kTCPSTATE_CONNECT_SUCCESS, -1);

        // Set before the reader thread starts, so its first loop test sees true.
        active = true;
        {
            new Thread(){
                @Override
                public void run()
                {
                    try {
                        while(active){
                            if(packetBodySize == -1){
                                // Asks only for the header bytes still missing; after reads of 3
                                // and then 1 byte, dataHeaderLoc reaches 4.
                                int count = iStream.read(dataHeader,dataHeaderLoc, 4-dataHeaderLoc);
                                // A negative count means the peer closed the stream.
                                if(count < 0){
                                    MNetworkConnection.closeClient();
                                    return;
                                }
                                dataHeaderLoc += count;
                            
                                if(dataHeaderLoc == 4 ){
                                    Log.d(TAG, String.format("Connection::read() header:[%d %d %d %d]",
                                                             dataHeader[0], dataHeader[1], dataHeader[2], dataHeader[3]));
                                    packetBodySize = byteToInt(dataHeader);
                                    // Clears both offsets and drops the previous body buffer
                                    // before the new body is sized.
                                    resetBuffers();
                                    
                                    Log.d(TAG, "\t\tdata body size:"+packetBodySize);
                                    if(packetBodySize>0){
                                        dataBuffer = new byte[Math.min(packetBodySize, INITIAL_BUFFER_SIZE)];
                                    }else{
                                        // A zero or negative length, which a set high bit in the
                                        // last header byte produces, has no body, so the loop goes
                                        // back to reading a header.
                                        packetBodySize = -1;
                                    }
                                        
                                }
                            }else {
                                if (packetBodySize>0) {
                                    if(dataBufferLoc == dataBuffer.length){
                                        // When the buffer is full it doubles, but never past the
                                        // body length. The 2L keeps the doubling in long
                                        // arithmetic so it cannot overflow int before the min.
                                        dataBuffer = Arrays.copyOf(dataBuffer, (int)Math.min(packetBodySize, 2L*dataBuffer.length));
                                    }
                                    int count = iStream.read(dataBuffer,dataBufferLoc, dataBuffer.length-dataBufferLoc);
                                    
                                    Log.d(TAG, "\tread data body:"+count);
                                    
                                if(count < 0){
                                    MNetworkConnection.closeClient();
                                    return;
                                }
                                    dataBufferLoc += count;
                                // Only a complete body is delivered. The buffer is exactly
                                // packetBodySize long here because growth stops at that size.
                                if(dataBufferLoc == packetBodySize){
                                        Log.d(TAG, "\t\tread data body finish:"+count);
                                        // Lock!!!
                                        MainActivity.mMainAct.mMainThreadLock.lock();
                                        // Handed over while the main-thread lock taken just above
                                        // is held, so delivery is serialized with other holders of
                                        // that lock.
                                        MNetworkConnection.TCPLocalNetReceive(dataBuffer, packetBodySize, MNetworkConnection.kTCPSTATE_STREAM_READ_AVAILABLE, -1);
                                        // Lock!!!
                                        MainActivity.mMainAct.mMainThreadLock.unlock();
                                        
                                    // Back to header mode for the next message.
                                    packetBodySize = -1;
                                        resetBuffers();

                                    }
                                }
                            }
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        // Not after close(), which ends the read itself.
                        if(active){
                            MNetworkConnection.closeClient();
                        }
                    }
                    
                }
            }.start();
        }

        
        return true;
    }
    
    public void close() {
        Log.d(TAG, "MTCPClient::close()");
        try {
            // Cleared before the streams close, so the reader thread's failing read is not treated
            // as a connection error.
            active = false;
            if(iStream!=null)
                iStream.close();
            if(oStream!=null)
                oStream.close();
            if (socket != null) {
                socket.close();
            }
            
            // Termination is reported only if every close call succeeded; an IOException skips it.
            MNetworkConnection.TCPLocalNetReceive(null, 0, MNetworkConnection.kTCPSTATE_CONNECT_TERMINATED, -1);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    
    public void sendDataToServer(byte[] body) {
        // Example: a 300-byte body gives header [44 1 0 0], since 300 is 0x012C and bytes are
        // written lowest first.
        byte[] header = intToByte(body.length);
        
        Log.d(TAG, String.format("Connection::send() header:[%d %d %d %d]",
                                 header[0], header[1], header[2], header[3]));
        
        // Header and body are joined into one array so a single write sends the whole frame.
        byte[] data = new byte[body.length+header.length];
        
        System.arraycopy(header, 0, data, 0, header.length);
        System.arraycopy(body, 0, data, header.length, body.length);
        
        try {
            oStream.write(data);
            
            Log.d(TAG, "Connection::send() size:"+data.length);
        } catch (IOException e) {
            e.printStackTrace();
            Log.d(TAG, "Connection::send() Error!");
        }
    }


    private void resetBuffers(){
        dataBufferLoc = 0;
        dataHeaderLoc = 0;
        dataBuffer = null;
    }
    
    
   // Little-endian 4-byte header to int
   private int byteToInt(byte[] b){
       // Masks keep sign extension out. b[0] and b[1] are masked to their own bits, b[2] is
       // shifted to the top and logically back to bits 16-23, and b[3] supplies the top byte and
       // sign. Example: [16 2 0 0] gives 16 + 512 = 528.
       return (0xff&b[0]) | (0xff00&(b[1]<<8)) | (b[2]<<24>>>8) | (b[3]<<24);
   }
   
   private byte[] intToByte(int num){
       byte[] b = new byte[4];
       b[3] = (byte)(num >> 24);
       b[2] = (byte)(num >> 16);
       b[1] = (byte)(num >> 8);
       b[0] = (byte)num;
       return b;
   }
    
}
