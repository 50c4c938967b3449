/*
 * NodeTransport over Jetty's HTTP/2 client. execute posts request bytes to the target's /api path
 * and returns a ByteBufferHolder that is filled when the response completes; sendStream posts a
 * stream to /upload and blocks until the reply. Pushed updates come through a separate
 * NodeHttpAsyncTransport, which connectAsync opens at the target's /wsc WebSocket path with a
 * login object; until then getOwnEndpointId is null. Connection state is not tracked: isConnected
 * is always true and connect returns an already completed future. close stops the push transport,
 * then the HTTP client, then the HTTP/2 client.
 */
package nl.garririo.backplanepublic.client;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.base.Throwables;
import com.google.common.io.ByteSource;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeoutException;

import nl.garririo.backplanepublic.common.AsyncCallback;
import nl.garririo.backplanepublic.common.EndPointId;
import nl.garririo.backplanepublic.common.NodeHttpAsyncTransport;
import nl.garririo.backplanepublic.common.NodeTransport;
import nl.garririo.backplanepublic.common.StreamSendException;
import nl.garririo.backplanepublic.common.TransportException;

import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.api.Request;
import org.eclipse.jetty.client.api.Response;
import org.eclipse.jetty.client.api.Result;
import org.eclipse.jetty.client.util.BufferingResponseListener;
import org.eclipse.jetty.client.util.ByteBufferContentProvider;
import org.eclipse.jetty.client.util.InputStreamContentProvider;
import org.eclipse.jetty.http2.client.HTTP2Client;
import org.eclipse.jetty.http2.client.http.HttpClientTransportOverHTTP2;
import org.eclipse.jetty.util.FuturePromise;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpAsyncTransportHighLevel extends AbstractHttpAsyncTransport implements NodeTransport {

    private static final Logger LOGGER = LoggerFactory.getLogger(HttpAsyncTransportHighLevel.class);
    private NodeHttpAsyncTransport nodeHttpAsyncTransport;
    private AsyncCallback asyncCallback;
    private HTTP2Client http2Client;
    private HttpHost target;
    private SslContextFactory sslContextFactory;
    private HttpClient client;
    private String name;

    /**
     * Both clients are started here and share one SSL context factory, so a start failure is
     * thrown from the constructor.
     */
    public HttpAsyncTransportHighLevel(String scheme,String address, int port,String name) throws Exception {
        LOGGER.info("New transport "+scheme+"://"+address+":"+port+" ("+name+")");
        this.name = name;
        this.target = new HttpHost(scheme,address, port);
        this.sslContextFactory = new SslContextFactory.Client(false);

        http2Client = new HTTP2Client();
        http2Client.addBean(sslContextFactory);
        // Jetty takes this in milliseconds, so idle HTTP/2 connections close after five minutes.
        http2Client.setIdleTimeout(300000L);
        http2Client.setMaxConcurrentPushedStreams(1000);
        http2Client.start();

        client = new HttpClient(new HttpClientTransportOverHTTP2(http2Client),sslContextFactory);
        client.start();
    }

    @Override
    public boolean isConnected() {
        return true;
    }

    @Override
    public Future<Void> connect() throws InterruptedException, ExecutionException, TimeoutException {
        return new FuturePromise<>(null);
    }

    @Override
    public void close() throws Exception {
        if(nodeHttpAsyncTransport !=null){
            nodeHttpAsyncTransport.close();
        }
        client.stop();
        http2Client.stop();
    }

    @Override
    public synchronized nl.garririo.backplane.ByteBufferHolder  execute(byte[] bytes) throws IOException, InterruptedException, ExecutionException, TransportException {
        long start = System.nanoTime();
        if(!isConnected()){
            throw new ExecutionException("Not connected",null);
        }
        nl.garririo.backplane.ByteBufferHolder byteBufferHolder=new nl.garririo.backplane.ByteBufferHolder();
        client.POST(target.toString()+"/api")
        		.header("Content-Type", "application/json")
                .content(new ByteBufferContentProvider(ByteBuffer.wrap(bytes)))
                .send(new BufferingResponseListener() {
                    @Override
                    public void onComplete(Result result) {
                        try {
                            byteBufferHolder.set(getContent());
                            byteBufferHolder.close();
                        } catch (Throwable e) {
                            LOGGER.error("",e);
                        }
                    }

                    @Override
                    public void onFailure(Response response, Throwable failure) {
                        LOGGER.error("",failure);
                        byteBufferHolder.exception((Exception) failure);
                        LOGGER.info((System.nanoTime()-start)/(1000*1000)+" ms");
                    }
                });
        return byteBufferHolder;
    }

    @Override
    public void setAsyncCallback(AsyncCallback asyncCallback) {
        this.asyncCallback = asyncCallback;
    }

    @Override
    public void connectAsync(ObjectNode loginObject) {
        int port = target.getPort();
        String urlString = (target.getSchema().equals("https")?"wss":"ws") + "://";
        urlString += target.getHost();
        if ((!target.getSchema().equals("https") || port != 443) && (!target.getSchema().equals("http") || port != 80)) {
            urlString += ":" + port;
        }
        urlString +="/wsc";
        // The push transport reuses the started HTTP client and replaces any earlier instance.
        nodeHttpAsyncTransport = new NodeHttpAsyncTransport(loginObject,asyncCallback,urlString, client);
        try {
            // A failed connect is logged and thrown, so the login does not carry on without pushes.
            nodeHttpAsyncTransport.connect();
        } catch (Throwable e) {
            LOGGER.error("",e);
            Throwables.throwIfUnchecked(e);
            throw new IllegalStateException(e);
        }
    }

    @Override
	public void sendStream(String id, ByteSource source) throws StreamSendException, ExecutionException {
        if(!isConnected()){
            throw new ExecutionException("Not connected",null);
        }
        // The stream is posted to /upload with its id in a header. send() blocks until the reply,
        // and errors are thrown as ExecutionException.
        Request request = client.POST(target.toString() + "/upload");
        request.header("identifier",id);
        request.header("Content-Type","text/plain;charset=UTF-8");
        try {
            // The stream is opened from the ByteSource for this upload; an IOException from
            // opening it is thrown as ExecutionException.
            request.content(new InputStreamContentProvider(source.openStream()));
            request.send();
        } catch (InterruptedException e) {
            // The interrupt flag is restored before wrapping, so the interrupt is not lost.
            Thread.currentThread().interrupt();
            throw new ExecutionException(e);
        } catch (TimeoutException e) {
            throw new ExecutionException(e);
        } catch (ExecutionException e) {
            throw e;
        } catch (IOException e) {
            throw new ExecutionException(e);
        }
    }

    @Override
    public String toString() {
        return target.toString();
    }

    @Override
    public void connectInternal() throws InterruptedException, ExecutionException, TimeoutException {
    }

    @Override
    public void ping() {
    }

    @Override
    public void setNodeClient(Object nodeClient) {
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public EndPointId getOwnEndpointId() {
        // Null until connectAsync has created the push transport; after that it comes from the
        // push transport, which may not have received one yet.
        if(nodeHttpAsyncTransport==null){
            return null;
        }
        return nodeHttpAsyncTransport.getEndPointId();
    }

    @Override
    public Future<Void> receiveStream(String streamId, OutputStream out) {
        return null;
    }
}
