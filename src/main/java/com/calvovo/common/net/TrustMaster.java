/*
 * Provides a process-wide SSLSocketFactory that builds TLS sockets from one SSLContext and limits
 * every socket it creates to a fixed protocol set and cipher list. The first call to
 * getSocketFactory constructs the single instance. That constructor initialises the context with
 * default key and trust managers, computes the protocol and cipher arrays once, and installs the
 * instance as HttpsURLConnection's default factory. All five createSocket overloads delegate to
 * the context's own factory and then apply the two stored arrays, so both must be filled before
 * any socket is requested, which the constructor's order ensures.
 */
package com.calvovo.common.net;

import android.support.annotation.NonNull;
import android.util.Log;

import com.calvovo.common.utils.DebugUtils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * SSL socket factory enabling the wanted TLS protocols supported by this device and its default cipher suites.<br>
 * Creating it also sets it as the default HttpsURLConnection socket factory.
 */

public class TrustMaster extends SSLSocketFactory
{
    private static final String TAG = "DS_NetConnect";
    private static TrustMaster singleton = null;

    private String[] protocols;
    private String[] ciphers;
    private SSLContext context;

    @NonNull
    public static SSLSocketFactory getSocketFactory() throws KeyManagementException, NoSuchAlgorithmException
    {
        // Only the first call builds the instance and so registers it with HttpsURLConnection;
        // later calls return the same object without registering again.
        if (singleton == null)
            singleton = new TrustMaster();
        return singleton;
    }

    private TrustMaster() throws NoSuchAlgorithmException, KeyManagementException
    {
        super();
        // The context must be initialised before getProtocolList and getCipherList run, because
        // both call context.getSocketFactory(); the factory installs itself as the default only
        // after both arrays are set.
        context = SSLContext.getInstance("TLS");
        // Default trust managers: server certificates are verified
        context.init(null, null, new java.security.SecureRandom());

        protocols = getProtocolList();
        ciphers = getCipherList();
        HttpsURLConnection.setDefaultSSLSocketFactory(this);
    }

    /**
     * Returns the context's default suites, as computed once in the constructor.
     */
    @Override
    public String[] getDefaultCipherSuites()
    {
        return ciphers;
    }

    /**
     * Reports the same list as getDefaultCipherSuites, so callers see the default suites as the
     * full supported set.
     */
    @Override
    public String[] getSupportedCipherSuites()
    {
        return ciphers;
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException
    {
        // The cast holds because the context's factory returns SSLSocket instances; the stored
        // protocols and ciphers then replace whatever that factory enabled.
        SSLSocket r = (SSLSocket) context.getSocketFactory().createSocket(s, host, port, autoClose);
        r.setEnabledProtocols(protocols);
        r.setEnabledCipherSuites(ciphers);
        return r;
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException
    {
        SSLSocket r = (SSLSocket) context.getSocketFactory().createSocket(host, port);
        r.setEnabledProtocols(protocols);
        r.setEnabledCipherSuites(ciphers);
        return r;
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException
    {
        SSLSocket r = (SSLSocket) context.getSocketFactory().createSocket(host, port, localHost, localPort);
        r.setEnabledProtocols(protocols);
        r.setEnabledCipherSuites(ciphers);
        return r;
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException
    {
        SSLSocket r = (SSLSocket) context.getSocketFactory().createSocket(host, port);
        r.setEnabledProtocols(protocols);
        r.setEnabledCipherSuites(ciphers);
        return r;
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException
    {
        SSLSocket r = (SSLSocket) context.getSocketFactory().createSocket(address, port, localAddress, localPort);
        r.setEnabledProtocols(protocols);
        r.setEnabledCipherSuites(ciphers);
        return r;
    }

    @NonNull
    private String[] getProtocolList()
    {
        // Kept in this order and filtered against the device; a device supporting TLSv1 to TLSv1.2
        // yields those three and drops TLSv1.3. If none of them match, the result is an empty
        // array.
        String[] protocolsListWanted = {"TLSv1", "TLSv1.1", "TLSv1.2", "TLSv1.3"};
        List<String> protocolList = new ArrayList<>();
        SSLSocket socket = null;
        try
        {
            // An unconnected socket is created only to ask which protocols the device supports;
            // the finally block closes it.
            socket = (SSLSocket) context.getSocketFactory().createSocket();
            String[] supportedProtocols = socket.getSupportedProtocols();
            // Keep the wanted protocols that the device supports
            for (String p : protocolsListWanted)
            {
                if (Arrays.asList(supportedProtocols).contains(p))
                {
                    if (DebugUtils.isDebugMode)
                        Log.v(TAG, "Protocol: " + p);
                    protocolList.add(p);
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // Any failure while querying falls back to TLSv1 alone; the finally block still runs
            // and closes the socket.
            return new String[]{"TLSv1"};
        }
        finally
        {
            try
            {
                if (socket != null)
                    socket.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        return protocolList.toArray(new String[protocolList.size()]);
    }

    @NonNull
    private String[] getCipherList()
    {
        // Get the List
        String[] cipherSuites = context.getSocketFactory().getDefaultCipherSuites();
        List<String> cipherList = new ArrayList<>();
        for (String cipher : cipherSuites)
        {
            if(DebugUtils.isDebugMode)
                Log.v("CipherSuite type: ",cipher);
            cipherList.add(cipher);
        }
        return cipherList.toArray(new String[cipherList.size()]);
    }
}
