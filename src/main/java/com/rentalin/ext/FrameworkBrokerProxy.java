/*
 * Acts as a client stub: each broker operation becomes one request/response exchange over a fresh
 * URLConnection to the framework's tunnel address. Every public method follows the same order. It
 * serializes a one-byte command code from TunnelCommands and its arguments into an in-memory
 * ObjectOutputStream, posts those bytes, then reads the whole reply into memory. It then parses
 * the reply with an ObjectInputStream whose first byte is an OK or ERR status. The only state
 * shared between calls is the base URL, so calls are independent and each pays for its own
 * connection.
 */
package com.rentalin.ext;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.URL;
import java.net.URLConnection;
import java.util.Properties;

/**
 * Holds nothing but the base URL; no connection or stream outlives a single method call.
 */
class FrameworkBrokerProxy implements FrameworkBroker, Serializable {

    /*=============
      Construction
      =============*/
      FrameworkBrokerProxy(URL base) {
        // Kept as given and resolved against the tunnel request name on every call in getURL.
        _base = base;
    }
    
        
    /*=================
      FrameworkBroker 
      =================*/
    public void createSnaplet(String className, String instanceName)
    throws FrameworkException, IOException {
        // A new connection is opened per call; a malformed tunnel URL surfaces here as a
        // MalformedURLException, which is an IOException.
        URLConnection conn = this.getURL().openConnection();
        // Must run before getOutputStream, because doOutput cannot be changed once the connection
        // is open.
        this.setupConnection(conn);
        // Stays null until the reply stream is opened, so if the call fails earlier the close in
        // the finally block fails and that failure is swallowed there.
        BufferedInputStream bufInputStream = null;

        try {
            // send the msg
            ByteArrayOutputStream bufOutputStream = new ByteArrayOutputStream();
            // The ObjectOutputStream writes a serialization stream header before any data, so the
            // server side must read the body with an ObjectInputStream.
            ObjectOutputStream objOutputStream = new ObjectOutputStream(bufOutputStream);
            // write(int) keeps only the low eight bits; the command codes (100 to 111) all fit in
            // one byte.
            objOutputStream.write(TunnelCommands.createSnaplet1);
            // writeUTF emits a two-byte length and modified UTF-8; a null name throws
            // NullPointerException and a string over 65535 encoded bytes throws
            // UTFDataFormatException, both before anything is sent.
            objOutputStream.writeUTF(className);
            objOutputStream.writeUTF(instanceName);
            objOutputStream.flush();
            // Closing flushes the stream's internal block-data buffer; calling toByteArray before
            // this could return a truncated request.
            objOutputStream.close();

            byte[] buffer = bufOutputStream.toByteArray();
            DataOutputStream netOutputStream = new DataOutputStream(conn.getOutputStream());
            // The whole request goes out in one write of the fully built buffer.
            netOutputStream.write(buffer, 0, buffer.length);
            netOutputStream.flush();
            // The request body must be complete and closed before getInputStream, which for HTTP
            // is when the request is actually sent and the reply awaited.
            netOutputStream.close();

            // get the reply
            DataInputStream dataInputStream = new DataInputStream(conn.getInputStream());
            bufInputStream = new BufferedInputStream(dataInputStream);
            // Reads the entire reply body into memory first, so parsing below works on a complete,
            // fixed buffer rather than the live network stream.
            buffer = this.getData(bufInputStream);
            ByteArrayInputStream bufInputStream2 = new ByteArrayInputStream(buffer);
            // The constructor immediately reads and checks the stream header; a reply that is not
            // a Java serialization stream fails here with StreamCorruptedException.
            ObjectInputStream objInputStream = new ObjectInputStream(bufInputStream2);

            // read the state
            int state = objInputStream.read();
            // The first byte is the status; an empty payload after the header makes read() return
            // -1, which falls into the unknown-state branch.
            if (state == TunnelCommands.ERR) {
                // An ERR status is followed by a UTF message, which becomes part of the exception
                // text.
                String msg = objInputStream.readUTF();
                throw new FrameworkException("server error:" + msg);
            } else if ( !(state == TunnelCommands.OK) ) {
                // Any status other than OK or ERR is rejected.
                throw new FrameworkException("server error: unknown state");
            }
        } finally {
            try {
                // Closing the buffered stream also closes the connection's input stream it wraps;
                // any exception, including the null case, is ignored.
                bufInputStream.close();
            } catch (Exception e) {}
        }
    }
        
        
    /**
     * Same exchange as the two-string overload, but the constructor arguments travel as one
     * serialized object between the class and instance names.
     */
    public void createSnaplet(String className, Object [] args, String instanceName)
    throws FrameworkException, IOException {
        URLConnection conn = this.getURL().openConnection();
        this.setupConnection(conn);
        BufferedInputStream bufInputStream = null;

        try {
            // send the msg
            ByteArrayOutputStream bufOutputStream = new ByteArrayOutputStream();
            ObjectOutputStream objOutputStream = new ObjectOutputStream(bufOutputStream);
            objOutputStream.write(TunnelCommands.createSnaplet2);
            objOutputStream.writeUTF(className);
            // The array goes through Java serialization, so every element must be Serializable or
            // a NotSerializableException is thrown before the request is sent.
            objOutputStream.writeObject(args);
            objOutputStream.writeUTF(instanceName);
            objOutputStream.flush();
            objOutputStream.close();

            byte[] buffer = bufOutputStream.toByteArray();
            DataOutputStream netOutputStream = new DataOutputStream(conn.getOutputStream());
            netOutputStream.write(buffer, 0, buffer.length);
            netOutputStream.flush();
            netOutputStream.close();

            // get the reply
            DataInputStream dataInputStream = new DataInputStream(conn.getInputStream());
            bufInputStream = new BufferedInputStream(dataInputStream);
            buffer = this.getData(bufInputStream);
            ByteArrayInputStream bufInputStream2 = new ByteArrayInputStream(buffer);
            ObjectInputStream objInputStream = new ObjectInputStream(bufInputStream2);

            // read the state
            int state = objInputStream.read();
            if (state == TunnelCommands.ERR) {
                String msg = objInputStream.readUTF();
                throw new FrameworkException("server error:" + msg);
            } else if ( !(state == TunnelCommands.OK) ) {
                throw new FrameworkException("server error: unknown state");
            }
        } finally {
            try {
                bufInputStream.close();
            } catch (Exception e) {}
        }
    }
        
        
    /**
     * Same exchange again, with a Properties object carried in place of the argument array.
     */
    public void createSnaplet(String className, Properties properties, String instanceName)
    throws FrameworkException, IOException {
        URLConnection conn = this.getURL().openConnection();
        this.setupConnection(conn);
        BufferedInputStream bufInputStream = null;

        try {
            // send the msg
            ByteArrayOutputStream bufOutputStream = new ByteArrayOutputStream();
            ObjectOutputStream objOutputStream = new ObjectOutputStream(bufOutputStream);
            objOutputStream.write(TunnelCommands.createSnaplet3);
            objOutputStream.writeUTF(className);
            // Properties is serializable, so the whole table, including any defaults it holds, is
            // written as one object.
            objOutputStream.writeObject(properties);
            objOutputStream.writeUTF(instanceName);
            objOutputStream.flush();
            objOutputStream.close();

            byte[] buffer = bufOutputStream.toByteArray();
            DataOutputStream netOutputStream = new DataOutputStream(conn.getOutputStream());
            netOutputStream.write(buffer, 0, buffer.length);
            netOutputStream.flush();
            netOutputStream.close();

            // get the reply
            DataInputStream dataInputStream = new DataInputStream(conn.getInputStream());
            bufInputStream = new BufferedInputStream(dataInputStream);
            buffer = this.getData(bufInputStream);
            ByteArrayInputStream bufInputStream2 = new ByteArrayInputStream(buffer);
            ObjectInputStream objInputStream = new ObjectInputStream(bufInputStream2);

            // read the state
            int state = objInputStream.read();
            if (state == TunnelCommands.ERR) {
                String msg = objInputStream.readUTF();
                throw new FrameworkException("server error:" + msg);
            } else if ( !(state == TunnelCommands.OK) ) {
                throw new FrameworkException("server error: unknown state");
            }
        } finally {
            try {
                bufInputStream.close();
            } catch (Exception e) {}
        }
    }
        
        
    /**
     * Sends only the class name; success is signalled solely by an OK status with no payload read.
     */
    public void unRegisterSnaplet(String className)
    throws FrameworkException, IOException {
        URLConnection conn = this.getURL().openConnection();
        this.setupConnection(conn);
        BufferedInputStream bufInputStream = null;

        try {
            // send the msg
            ByteArrayOutputStream bufOutputStream = new ByteArrayOutputStream();
            ObjectOutputStream objOutputStream = new ObjectOutputStream(bufOutputStream);
            objOutputStream.write(TunnelCommands.unRegisterSnaplet);
            objOutputStream.writeUTF(className);
            objOutputStream.flush();
            objOutputStream.close();

            byte[] buffer = bufOutputStream.toByteArray();
            DataOutputStream netOutputStream = new DataOutputStream(conn.getOutputStream());
            netOutputStream.write(buffer, 0, buffer.length);
            netOutputStream.flush();
            netOutputStream.close();

            // get the reply
            DataInputStream dataInputStream = new DataInputStream(conn.getInputStream());
            bufInputStream = new BufferedInputStream(dataInputStream);
            buffer = this.getData(bufInputStream);
            ByteArrayInputStream bufInputStream2 = new ByteArrayInputStream(buffer);
            ObjectInputStream objInputStream = new ObjectInputStream(bufInputStream2);

            // read the state
            int state = objInputStream.read();
            if (state == TunnelCommands.ERR) {
                String msg = objInputStream.readUTF();
                throw new FrameworkException("server error:" + msg);
            } else if ( !(state == TunnelCommands.OK) ) {
                throw new FrameworkException("server error: unknown state");
            }
        } finally {
            try {
                bufInputStream.close();
            } catch (Exception e) {}
        }
    }
        
        
    /**
     * After an OK status the reply carries one more serialized object, expected to be a String
     * array.
     */
    public String[] getRegisteredSnaplets(String className)
    throws FrameworkException, IOException{
        URLConnection conn = this.getURL().openConnection();
        this.setupConnection(conn);
        BufferedInputStream bufInputStream = null;

        try {
            // send the msg
            ByteArrayOutputStream bufOutputStream = new ByteArrayOutputStream();
            ObjectOutputStream objOutputStream = new ObjectOutputStream(bufOutputStream);
            objOutputStream.write(TunnelCommands.getRegisteredSnaplets);
            objOutputStream.writeUTF(className);
            objOutputStream.flush();
            objOutputStream.close();

            byte[] buffer = bufOutputStream.toByteArray();
            DataOutputStream netOutputStream = new DataOutputStream(conn.getOutputStream());
            netOutputStream.write(buffer, 0, buffer.length);
            netOutputStream.flush();
            netOutputStream.close();

            // get the reply
            DataInputStream dataInputStream = new DataInputStream(conn.getInputStream());
            bufInputStream = new BufferedInputStream(dataInputStream);
            buffer = this.getData(bufInputStream);
            ByteArrayInputStream bufInputStream2 = new ByteArrayInputStream(buffer);
            ObjectInputStream objInputStream = new ObjectInputStream(bufInputStream2);

            // read the state
            int state = objInputStream.read();
            if (state == TunnelCommands.ERR) {
                String msg = objInputStream.readUTF();
                throw new FrameworkException("server error:" + msg);
            } else if ( !(state == TunnelCommands.OK) ) {
                throw new FrameworkException("server error: unknown state");
            }

            try {
                // A failed cast, an unknown class or a read error are all reported as the same
                // class-not-found FrameworkException.
                return (String[]) objInputStream.readObject();
            } catch (Exception e) {
                throw new FrameworkException("server error: class not found");
            }
        } finally {
            try {
                bufInputStream.close();
            } catch (Exception e) {}
        }
    }
        
        
    /**
     * The message is the class name followed by a single boolean byte.
     */
    public void enableAutoStart(String className, boolean state)
    throws FrameworkException, IOException {
        URLConnection conn = this.getURL().openConnection();
        this.setupConnection(conn);
        BufferedInputStream bufInputStream = null;

        try {
            // send the msg
            ByteArrayOutputStream bufOutputStream = new ByteArrayOutputStream();
            ObjectOutputStream objOutputStream = new ObjectOutputStream(bufOutputStream);
            objOutputStream.write(TunnelCommands.enableAutoStart);
            objOutputStream.writeUTF(className);
            // writeBoolean writes one byte, 1 for true and 0 for false.
            objOutputStream.writeBoolean(state);
            objOutputStream.flush();
            objOutputStream.close();

            byte[] buffer = bufOutputStream.toByteArray();
            DataOutputStream netOutputStream = new DataOutputStream(conn.getOutputStream());
            netOutputStream.write(buffer, 0, buffer.length);
            netOutputStream.flush();
            netOutputStream.close();

            // get the reply
            DataInputStream dataInputStream = new DataInputStream(conn.getInputStream());
            bufInputStream = new BufferedInputStream(dataInputStream);
            buffer = this.getData(bufInputStream);
            ByteArrayInputStream bufInputStream2 = new ByteArrayInputStream(buffer);
            ObjectInputStream objInputStream = new ObjectInputStream(bufInputStream2);

            // read the state
            int code = objInputStream.read();
            // The local is named code here only because the parameter already uses the name state.
            if (code == TunnelCommands.ERR) {
                String msg = objInputStream.readUTF();
                throw new FrameworkException("server error:" + msg);
            } else if ( !(code == TunnelCommands.OK) ) {
                throw new FrameworkException("server error: unknown state");
            }
        } finally {
            try {
                bufInputStream.close();
            } catch (Exception e) {}
        }
    }
        
        
    /**
     * Same single-name exchange as unRegisterSnaplet, differing only in the command byte.
     */
    public void startSnaplet(String className)
    throws FrameworkException, IOException {
        URLConnection conn = this.getURL().openConnection();
        this.setupConnection(conn);
        BufferedInputStream bufInputStream = null;

        try {
            // send the msg
            ByteArrayOutputStream bufOutputStream = new ByteArrayOutputStream();
            ObjectOutputStream objOutputStream = new ObjectOutputStream(bufOutputStream);
            objOutputStream.write(TunnelCommands.startSnaplet);
            objOutputStream.writeUTF(className);
            objOutputStream.flush();
            objOutputStream.close();

            byte[] buffer = bufOutputStream.toByteArray();
            DataOutputStream netOutputStream = new DataOutputStream(conn.getOutputStream());
            netOutputStream.write(buffer, 0, buffer.length);
            netOutputStream.flush();
            netOutputStream.close();

            // get the reply
            DataInputStream dataInputStream = new DataInputStream(conn.getInputStream());
            bufInputStream = new BufferedInputStream(dataInputStream);
            buffer = this.getData(bufInputStream);
            ByteArrayInputStream bufInputStream2 = new ByteArrayInputStream(buffer);
            ObjectInputStream objInputStream = new ObjectInputStream(bufInputStream2);

            // read the state
            int state = objInputStream.read();
            if (state == TunnelCommands.ERR) {
                String msg = objInputStream.readUTF();
                throw new FrameworkException("server error:" + msg);
            } else if ( !(state == TunnelCommands.OK) ) {
                throw new FrameworkException("server error: unknown state");
            }
        } finally {
            try {
                bufInputStream.close();
            } catch (Exception e) {}
        }
    }
        
        
    /**
     * Same single-name exchange, with the stop command byte.
     */
    public void stopSnaplet(String className)
    throws FrameworkException, IOException {
        URLConnection conn = this.getURL().openConnection();
        this.setupConnection(conn);
        BufferedInputStream bufInputStream = null;

        try {
            // send the msg
            ByteArrayOutputStream bufOutputStream = new ByteArrayOutputStream();
            ObjectOutputStream objOutputStream = new ObjectOutputStream(bufOutputStream);
            objOutputStream.write(TunnelCommands.stopSnaplet);
            objOutputStream.writeUTF(className);
            objOutputStream.flush();
            objOutputStream.close();

            byte[] buffer = bufOutputStream.toByteArray();
            DataOutputStream netOutputStream = new DataOutputStream(conn.getOutputStream());
            netOutputStream.write(buffer, 0, buffer.length);
            netOutputStream.flush();
            netOutputStream.close();

            // get the reply
            DataInputStream dataInputStream = new DataInputStream(conn.getInputStream());
            bufInputStream = new BufferedInputStream(dataInputStream);
            buffer = this.getData(bufInputStream);
            ByteArrayInputStream bufInputStream2 = new ByteArrayInputStream(buffer);
            ObjectInputStream objInputStream = new ObjectInputStream(bufInputStream2);

            // read the state
            int state = objInputStream.read();
            if (state == TunnelCommands.ERR) {
                String msg = objInputStream.readUTF();
                throw new FrameworkException("server error:" + msg);
            } else if ( !(state == TunnelCommands.OK) ) {
                throw new FrameworkException("server error: unknown state");
            }
        } finally {
            try {
                bufInputStream.close();
            } catch (Exception e) {}
        }
    }
        
        
    /**
     * Sends class, method name and serialized arguments in that order; the server must read them
     * back in the same order.
     */
    public Object invoke(String className, String method, Object [] args)
    throws FrameworkException, IOException {
        URLConnection conn = this.getURL().openConnection();
        this.setupConnection(conn);
        BufferedInputStream bufInputStream = null;

        try {
            // send the msg
            ByteArrayOutputStream bufOutputStream = new ByteArrayOutputStream();
            ObjectOutputStream objOutputStream = new ObjectOutputStream(bufOutputStream);
            objOutputStream.write(TunnelCommands.invoke);
            objOutputStream.writeUTF(className);
            objOutputStream.writeUTF(method);
            // A null array is written as a null reference; non-serializable elements fail before
            // sending.
            objOutputStream.writeObject(args);
            objOutputStream.flush();
            objOutputStream.close();

            byte[] buffer = bufOutputStream.toByteArray();
            DataOutputStream netOutputStream = new DataOutputStream(conn.getOutputStream());
            netOutputStream.write(buffer, 0, buffer.length);
            netOutputStream.flush();
            netOutputStream.close();
            
            // get the reply
            DataInputStream dataInputStream = new DataInputStream(conn.getInputStream());
            bufInputStream = new BufferedInputStream(dataInputStream);            
            buffer = this.getData(bufInputStream);
            ByteArrayInputStream bufInputStream2 = new ByteArrayInputStream(buffer);
            ObjectInputStream objInputStream = new ObjectInputStream(bufInputStream2);

            // read the state
            int state = objInputStream.read();
            if (state == TunnelCommands.ERR) {
                String msg = objInputStream.readUTF();
                throw new FrameworkException("server error:" + msg);
            } else if ( !(state == TunnelCommands.OK) ) {
                throw new FrameworkException("server error: unknown state");
            }

            try {
                // Returns whatever single object the server serialized after OK, which may itself
                // be null.
                return objInputStream.readObject();
            } catch (Exception e) {
                throw new FrameworkException("server error: class not found");
            }

        } finally {
            try {
                bufInputStream.close();
            } catch (Exception e) {}
        }
    }
        

    /**
     * Builds a help URL by combining a path prefix supplied by the server with the caller's
     * content name, resolved against the base URL.
     */
    public String getSnapletHelpURLString(String className, String contentName)
    throws FrameworkException, IOException {
        URLConnection conn = this.getURL().openConnection();
        this.setupConnection(conn);
        BufferedInputStream bufInputStream = null;

        try {
            // send the msg
            ByteArrayOutputStream bufOutputStream = new ByteArrayOutputStream();
            ObjectOutputStream objOutputStream = new ObjectOutputStream(bufOutputStream);
            // Only the class name is sent; contentName is applied locally after the reply.
            objOutputStream.write(TunnelCommands.getSnapletHelpURLString);
            objOutputStream.writeUTF(className);
            objOutputStream.flush();
            objOutputStream.close();
    
            byte[] buffer = bufOutputStream.toByteArray();
            DataOutputStream netOutputStream = new DataOutputStream(conn.getOutputStream());
            netOutputStream.write(buffer, 0, buffer.length);
            netOutputStream.flush();
            netOutputStream.close();

            // get the reply
            DataInputStream dataInputStream = new DataInputStream(conn.getInputStream());
            bufInputStream = new BufferedInputStream(dataInputStream);
            buffer = this.getData(bufInputStream);
            ByteArrayInputStream bufInputStream2 = new ByteArrayInputStream(buffer);
            ObjectInputStream objInputStream = new ObjectInputStream(bufInputStream2);

            // read the state
            int state = objInputStream.read();
            if (state == TunnelCommands.ERR) {
                String msg = objInputStream.readUTF();
                throw new FrameworkException("server error:" + msg);
            } else if ( !(state == TunnelCommands.OK) ) {
                throw new FrameworkException("server error: unknown state");
            }

	    // Normalizes to one leading slash before concatenation: "index.html" becomes "/index.html"
	    // and "/index.html" is kept. A null contentName throws NullPointerException here.
	    String path = (contentName.startsWith("/")) ? contentName : "/" + contentName; 

            try {
                // The server's reply after OK is a path prefix; with prefix "docs/v2" and path
                // "/index.html" the joined string is "docs/v2/index.html".
                String versionPath = (String) objInputStream.readObject();
                URL url = new URL(_base, versionPath + path);
                return url.toString();

            } catch (Exception e) {
                // Any failure here (bad cast, unknown class, read error or malformed URL) is
                // reported with this single message.
                throw new FrameworkException("Malformed URL");
            }
        } finally {
            try {
                bufInputStream.close();
            } catch (Exception e) {}
        }
    }


    /**
     * Unlike the other operations it declares only IOException, so every server-reported failure
     * is raised as an IOException instead.
     */
    public String getFrameworkVersion() throws IOException {
        URLConnection conn = this.getURL().openConnection();
        this.setupConnection(conn);
        BufferedInputStream bufInputStream = null;

        try {
            // send msg
            ByteArrayOutputStream bufOutputStream = new ByteArrayOutputStream();
            ObjectOutputStream objOutputStream = new ObjectOutputStream(bufOutputStream);
            // The request carries only the command byte, with no arguments after it.
            objOutputStream.write(TunnelCommands.getFrameworkVersion);
            objOutputStream.flush();
            objOutputStream.close();
            
            byte[] buffer = bufOutputStream.toByteArray();
            DataOutputStream netOutputStream = new DataOutputStream(conn.getOutputStream());
            netOutputStream.write(buffer, 0, buffer.length);
            netOutputStream.flush();
            netOutputStream.close();
            
            // get the reply
            DataInputStream dataInputStream = new DataInputStream(conn.getInputStream());
            bufInputStream = new BufferedInputStream(dataInputStream);
            buffer = this.getData(bufInputStream);
            ByteArrayInputStream bufInputStream2 = new ByteArrayInputStream(buffer);
            ObjectInputStream objInputStream = new ObjectInputStream(bufInputStream2);

            // read the state
            int state = objInputStream.read();
            // The ERR message handling matches the other methods but uses IOException.
            if (state == TunnelCommands.ERR) {
                String msg = objInputStream.readUTF();
                throw new IOException("server error:" + msg);
            } else if ( !(state == TunnelCommands.OK) ) {
                throw new IOException("server error: unknown state");
            }

            try {
                // A non-String reply, unknown class or read error all become the same IOException
                // message.
                return (String) objInputStream.readObject();
            } catch (Exception e) {
                throw new IOException("server error: class not found");
            }
        } finally {
            try {
                bufInputStream.close();
            } catch (Exception e) {}
        }
    }
        
        
    private URL getURL() throws IOException {
        return new URL(_base, TunnelCommands.TunnelReq);
    }
        
 
    /**
     * Configures the connection for a two-way exchange; must be called before any stream is
     * requested.
     */
    private void setupConnection(URLConnection conn) {
        conn.setDoInput(true);
        conn.setDoOutput(true);
        // Disabling caches keeps a stored response from being returned in place of sending the
        // command.
        conn.setUseCaches(false);
        // Sets a form-encoded content type header even though the body is a binary serialization
        // stream.
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
    }
        
        
    /**
     * Copies the stream one byte at a time until end of stream; the BufferedInputStream keeps each
     * single-byte read cheap, and the output array grows to hold the whole body.
     */
    private byte[] getData(BufferedInputStream in) 
    throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int i;

        while ((i = in.read ()) != -1) {
            out.write (i);
        }

        return out.toByteArray();
    }
        
        
    /* ======================
      Members
      ======================*/
    private URL _base;
}
