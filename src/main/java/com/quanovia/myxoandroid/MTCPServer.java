/*
 * Accepts incoming TCP clients on port 61736, up to a maximum count. Each accepted socket runs as
 * its own Connection thread using the same framing as the client: a 4-byte little-endian size,
 * then the body. The accept thread, the connection threads and callers of the send and remove
 * methods share the conns list, guarded by this server's monitor. Each connection reports connect,
 * data and termination to MNetworkConnection.TCPLocalNetReceive with its client ID while holding
 * MainActivity's main-thread lock. close() stops accepting, closes every connection and then the
 * listening socket.
 */
package com.quanovia.myxoandroid;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MTCPServer {
    private static String TAG = "MYXO";
    private static final int INITIAL_BUFFER_SIZE = 4096;
    /**
     * The port actually bound, read by getPort(); it stays 0 if binding failed.
     */
    static int staticPORT =0;

    ServerSocket serverSocket;
    /**
     * The same object as this; the anonymous accept thread uses it as a lock and as each
     * Connection's owner.
     */
    private MTCPServer server;

    boolean active;
    private int clientMax = 0;
    /**
     * The last ID handed out. Pre-increment makes IDs start at 1, and they are never reused within
     * one server.
     */
    private int clientIDBase = 0;

    List<Connection> conns = new ArrayList<Connection>();

    public MTCPServer(int max )
    {
        Log.d(TAG, "MTCPServer::MTCPServer()");

        server=this;
        clientMax = max;
        try {
            // If binding fails the exception is only printed and serverSocket stays null, which
            // makes close() return at once.
            serverSocket = new ServerSocket(61736);
            staticPORT = serverSocket.getLocalPort();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void start( )
    {
        active=true;
        new Thread() {
            @Override
            public void run() {
                try {
                    while (active) {
                        // Blocks until a client arrives. Closing serverSocket makes this throw,
                        // which ends the loop through the empty catch blocks.
                        Socket s = serverSocket.accept();

                        // Clients beyond clientMax are closed right after accept; with a max of 2
                        // and two open connections, a third is refused.
                        if(conns.size()<clientMax){
                            Log.d(TAG, String.format("MTCPServer::start() a client connected:'%s'", s.getInetAddress().toString()));
                            Connection conn = new Connection(s, server, ++clientIDBase);
                            // Locks the same monitor as the synchronized methods, since server is
                            // this.
                            synchronized (server) {
                                conns.add(conn);
                            }
                            // Started only after the add, so sends and removals by ID already find
                            // it.
                            conn.start();

                            Log.d(TAG, "MTCPServer::start() create client Finished.");
                        }else {
                            Log.d(TAG, "MTCPServer::start() Error connect failed, client max!");
                            s.close();
                        }
                        
                    }
                }catch(SocketTimeoutException e){
                }catch(IOException e){
                }
            }
        }.start();
    }
    
    public int getPort() {
        return staticPORT;
    }

    
    /**
     * Writes on the calling thread while holding the server lock, so a slow write delays the
     * accept thread's list update and any removal.
     */
    public synchronized void sendDataToClients(byte[] bytes) {
        if(conns.size()!=0){
            for(int i=0;i<conns.size();i++){
                conns.get(i).send(bytes);
            }
        }
    }
    
    /**
     * Every connection with the given ID is sent to. IDs are unique, so at most one matches, and
     * an unknown ID sends nothing.
     */
    public synchronized void sendDataToClient(byte[] bytes, int cID) {
        if(conns.size()!=0){
            for(int i=0;i<conns.size();i++){
                if(conns.get(i).clientID == cID){
                    conns.get(i).send(bytes);
                }
            }
        }
    }
    
    /**
     * Closes and removes the first match; the break stops the loop right after the removal shifts
     * later indexes down.
     */
    public synchronized void removeClient(int cID) {
        if(conns.size()!=0){
            for(int i=0;i<conns.size();i++){
                if(conns.get(i).clientID == cID){
                    conns.get(i).closeSocket();
                    conns.remove(i);
                    break;
                }
            }
        }
        
    }
    
    /**
     * Connections are closed before the listening socket, and active is cleared first so the
     * accept loop ends after its current pass.
     */
    public void close()
    {
        if (null == serverSocket)
        {
            return;
        }

        try
        {
            Log.d(TAG, "MTCPServer::close()");
            active=false;
            closeConnections();
            serverSocket.close();
        }
        catch (IOException e)
        {
            Log.e(TAG, "MTCPServer::close() Error");
        }
    }
    
    // Called from a Connection thread.
    public synchronized void removeConnection(Connection conn)
    {
        Log.d(TAG, "MTCPServer::removeConnection() num of conns:"+conns.size());
        // A connection already dropped by removeClient or closeConnections is not in the list.
        // That is only logged, and the socket is closed anyway.
        if(!conns.remove(conn)){
            Log.e(TAG, "MTCPServer::removeConnection() no conn!");
        }
        conn.closeSocket();
    }
    
    
    /**
     * Closing each socket makes its thread's blocked read fail. isConnected is already false by
     * then, so those threads make no removal or termination report.
     */
    private synchronized void closeConnections() {
        Log.d(TAG, "MTCPServer::closeConnections() num of conns:"+conns.size());
        for(int i=0;i<conns.size();i++){
            conns.get(i).closeSocket();
        }
        conns.clear();
    }
    
    
    /**
     * One thread per accepted client; its fields hold that client's partial header and body
     * between reads.
     */
    private class Connection  extends Thread{

        /**
         * Loop condition for run(); closeSocket() sets it false.
         */
        public boolean isConnected = false;
        public int clientID = 0;
        
        private MTCPServer server;
        private Socket s=null;
        private InputStream iStream = null;
        private OutputStream oStream = null;
        private int packetBodySize = -1;
        private int dataBufferLoc = 0;
        private byte[] dataBuffer = null;
        private int dataHeaderLoc = 0;
        private byte[] dataHeader = new byte[4];
        

        Connection(Socket s, MTCPServer server, int cID)
        {
            this.clientID = cID;
            this.server = server;
            this.s = s;
            
            this.isConnected = true;
            try {
                iStream = this.s.getInputStream();
                oStream = this.s.getOutputStream();
            } catch (IOException e) {
                e.printStackTrace();
                Log.e(TAG, "Connection Error "+e.getLocalizedMessage());
            } 
        }
        
        /**
         * Called from other threads through the server's synchronized send methods, with framing
         * that matches the reader in run().
         */
        public void send(byte[] body){
            byte[] header = intToByte(body.length);
            
            Log.d(TAG, String.format("Connection::send() header:[%d %d %d %d]",
                                     header[0], header[1], header[2], header[3]));
            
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
        
        
      
        @Override
        public void run()
        {
            // Announced from here, once the server lists this connection.
            MainActivity.mMainAct.mMainThreadLock.lock();
            MNetworkConnection.TCPLocalNetReceive(null, 0, MNetworkConnection.kTCPSTATE_CONNECT_SUCCESS, clientID);
            MainActivity.mMainAct.mMainThreadLock.unlock();
            try {
                while(isConnected){
                    if(packetBodySize == -1){
                        // Reads only the missing header bytes, resuming at dataHeaderLoc after
                        // short reads.
                        int count = iStream.read(dataHeader,dataHeaderLoc, 4-dataHeaderLoc);
                        if(count < 0){
                            // The peer closed between messages, so the connection is unlisted and
                            // closed, then termination is reported with this client's ID.
                            server.removeConnection(this);
                            MainActivity.mMainAct.mMainThreadLock.lock();
                            MNetworkConnection.TCPLocalNetReceive(null, 0, MNetworkConnection.kTCPSTATE_CONNECT_TERMINATED, clientID);
                            MainActivity.mMainAct.mMainThreadLock.unlock();
                            return;
                        }
                        dataHeaderLoc += count;



                        if(dataHeaderLoc == 4 ){
                            packetBodySize = byteToInt(dataHeader);
                            resetBuffers();
                            // Zero or negative sizes have no body and return to header mode.
                            if(packetBodySize>0)
                                dataBuffer = new byte[Math.min(packetBodySize, INITIAL_BUFFER_SIZE)];
                            else
                                packetBodySize = -1;
                        }

                    }else if(packetBodySize>0){
                        if(dataBufferLoc == dataBuffer.length){
                            // Grows by doubling, capped at the body length; 2L keeps the doubling
                            // from overflowing int.
                            dataBuffer = Arrays.copyOf(dataBuffer, (int)Math.min(packetBodySize, 2L*dataBuffer.length));
                        }
                        int count = iStream.read(dataBuffer,dataBufferLoc, dataBuffer.length-dataBufferLoc);

                        if(count < 0){
                            // Closing first sets isConnected false; removeConnection then closes
                            // the socket once more.
                            closeSocket();
                            server.removeConnection(this);
                            MainActivity.mMainAct.mMainThreadLock.lock();
                            MNetworkConnection.TCPLocalNetReceive(null, 0, MNetworkConnection.kTCPSTATE_CONNECT_TERMINATED, clientID);
                            MainActivity.mMainAct.mMainThreadLock.unlock();
                            return;
                        }
                        dataBufferLoc += count;

                        // The buffer length equals packetBodySize here, so the whole array is the
                        // message.
                        if(dataBufferLoc == packetBodySize){
                            
                            // Bridge data from Connection
                            MainActivity.mMainAct.mMainThreadLock.lock();
                            MNetworkConnection.TCPLocalNetReceive(dataBuffer, packetBodySize, MNetworkConnection.kTCPSTATE_STREAM_READ_AVAILABLE, clientID);
                            MainActivity.mMainAct.mMainThreadLock.unlock();
                            
                            // Return to header mode for the next frame.
                            packetBodySize = -1;
                            resetBuffers();
                        }
                    }
                }
                } catch (IOException e) {
                    e.printStackTrace();
                    // Not after closeSocket(), which ends the read itself.
                    if(isConnected){
                        server.removeConnection(this);
                        MainActivity.mMainAct.mMainThreadLock.lock();
                        MNetworkConnection.TCPLocalNetReceive(null, 0, MNetworkConnection.kTCPSTATE_CONNECT_TERMINATED, clientID);
                        MainActivity.mMainAct.mMainThreadLock.unlock();
                    }
                }
        }      
        
        
       // Little-endian 4-byte header to int
       private int byteToInt(byte[] b){
           // Little-endian: [0 1 0 0] gives 256, and a set high bit in b[3] makes the result
           // negative.
           return (0xff&b[0]) | (0xff00&(b[1]<<8)) | (b[2]<<24>>>8) | (b[3]<<24);
       }
       
       private byte[] intToByte(int num){
           byte[] b = new byte[4];
           // The lowest byte goes to index 0, matching byteToInt.
           b[3] = (byte)(num >> 24);
           b[2] = (byte)(num >> 16);
           b[1] = (byte)(num >> 8);
           b[0] = (byte)num;
           return b;
       }
        
       private void resetBuffers(){
           this.dataBufferLoc = 0;
           this.dataHeaderLoc = 0;
           dataBuffer = null;
       }
        
       
       public void closeSocket()
       {
           Log.d(TAG, "Connection::closeSocket()");
           try
           {
               // Set first, since run() keeps looping and reporting only while it is true.
               isConnected = false;
               if(iStream!=null)
                   iStream.close();
               if (oStream!=null)
                   oStream.close();
               if (s!= null)
                   s.close();
           }
           catch (IOException e)
           {
               e.printStackTrace();
           }
       }
    }

}
