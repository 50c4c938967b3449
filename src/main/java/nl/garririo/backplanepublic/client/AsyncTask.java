/*
 * Client-side handle for one remote task request. exec serializes the Request to JSON and sends it
 * through the NodeTransport; for synchronous requests it waits for the reply bytes and passes them
 * to update. update is also where pushed updates arrive: it stores a plain Response, opens a
 * one-shot latch that await and isDone read, and fans each update out to listeners filed by
 * response type and tag. Listeners added before exec are folded into the request's
 * auto-registration, while listeners added afterwards send a separate RegisterTaskListener
 * request. The task is also a Response, with its output preset to the request id, and a Runnable
 * whose run calls exec.
 */
package nl.garririo.backplanepublic.client;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import nl.garririo.backplanepublic.common.BinaryDataListener;
import nl.garririo.backplanepublic.common.ClientTask;
import nl.garririo.backplanepublic.common.DataPushListener;
import nl.garririo.backplanepublic.common.ExecuteException;
import nl.garririo.backplanepublic.common.LightContainerInterface;
import nl.garririo.backplanepublic.common.Listener;
import nl.garririo.backplanepublic.common.LogListener;
import nl.garririo.backplanepublic.common.MetricListener;
import nl.garririo.backplanepublic.common.NodeTransport;
import nl.garririo.backplanepublic.common.ProgressListener;
import nl.garririo.backplanepublic.common.Registration;
import nl.garririo.backplanepublic.common.RegistrationItem;
import nl.garririo.backplanepublic.common.Request;
import nl.garririo.backplanepublic.common.Response;
import nl.garririo.backplanepublic.common.ResponseListener;
import nl.garririo.backplanepublic.common.ResponseType;
import nl.garririo.backplanepublic.common.TaskInfoListener;
import nl.garririo.backplanepublic.common.TaskTimeoutException;
import nl.garririo.backplanepublic.common.TransportException;
import nl.garririo.backplanepublic.common.UpdateInterface;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AsyncTask extends Response implements Runnable,ClientTask {

    private static final Logger LOGGER = LoggerFactory.getLogger(AsyncTask.class);
    /**
     * Count of one, so only the first countDown matters. It is released by a plain Response in
     * update, or by exec when sending fails with an IO, execution, interrupt or timeout error.
     */
    private final CountDownLatch countDownLatch=  new CountDownLatch(1);
    /**
     * Last plain Response seen by update. It is still null after the latch opens when exec
     * released it without a reply, which await turns into NO_RESPONSE.
     */
    private volatile Response response;
    private final Request request;
    private final NodeTransport nodeTransport;
    private final LightContainerInterface node;
    private volatile boolean running;
    /**
     * Maps response type to tag name to listeners. Untagged listeners sit under the key "[ALL]".
     * The maps are concurrent, so listeners can be added while an update is delivered; each
     * listener set is locked while in use.
     */
    private final Map<ResponseType, Map<String,Set<Listener>>> listeners=new ConcurrentHashMap<>();
    /**
     * Chooses how addListener registers: false folds the registration into the request, true sends
     * it out at once. It is set by exec and by setExecutedOrExecuting.
     */
    private volatile boolean executedOrExecuting;

    /**
     * The task shares the request's id, so updates addressed to the request id are routed to this
     * object.
     */
    public AsyncTask(LightContainerInterface node,NodeTransport nodeTransport,Request request) {
        setId(request.getId());
        this.node = node;
        this.nodeTransport = nodeTransport;
        this.request=request;
        ObjectNode objectNode = createObject();
        objectNode.put("id",request.getId());
        setOutput(objectNode);
    }

    @Override
    public synchronized Response await(long timeOut,TimeUnit timeUnit) throws InterruptedException, ExecuteException {
        if(this.countDownLatch.await(timeOut, timeUnit)) {
            if(this.response ==null){
                throw new ExecuteException(ClientErrorCode.NO_RESPONSE,"No response ("+ request.getTaskIdentifier().getTaskName()+")");
            }
            if(this.response.hasError()) {
                throw new ExecuteException(this.response.getErrorNode());
            }
            return this.response;
        }
        throw new TaskTimeoutException("No response, timeout exceeded ("+ request.getTaskIdentifier().getTaskName()+")",timeOut,timeUnit);
    }

    @Override
    public void update(UpdateInterface updateInterface) {
        // The listener lookup comes before the Response check, so the latch is released even when
        // nothing listens for this response type.
        Map<String,Set<Listener>> listenersByTag = this.listeners.get(updateInterface.getResponseType());
        // Only the exact class counts as the final reply; subclasses of Response, such as
        // AsyncTask itself, neither release the latch nor replace the stored response.
        if(updateInterface.getClass()==Response.class) {
            // The response is stored before countDown, so a thread released from await reads it
            // rather than null.
            this.response = (Response) updateInterface;
            this.countDownLatch.countDown();
        }
        if(listenersByTag==null) {
            return;
        }
        // An update without a subtype reaches every tag set of its type, including "[ALL]". One
        // with a subtype reaches that tag's set and then "[ALL]". For example, a LOG update with
        // subtype "db" reaches listeners under "db" and "[ALL]" but not those under "net".
        if(updateInterface.getSubType()==null) {
            for( String name:listenersByTag.keySet()) {
                Set<Listener> tagListeners = listenersByTag.get(name);
                if(tagListeners==null) {
                    continue;
                }
                // The set's lock is held while listeners run, which keeps addListener from
                // changing the HashSet during iteration. A slow listener delays registrations for
                // the same tag.
                synchronized (tagListeners) {
                    for(Listener listener: tagListeners) {
                        listener.process(updateInterface);
                    }
                }
            }
        }
        else {
            Set<Listener> tagListeners = listenersByTag.get(updateInterface.getSubType());
            if(tagListeners!=null){
                synchronized (tagListeners) {
                    for(Listener listener: tagListeners) {
                        listener.process(updateInterface);
                    }
                }
            }
            tagListeners = listenersByTag.get("[ALL]");
            if(tagListeners==null) {
                return;
            }
            synchronized (tagListeners) {
                for(Listener listener: tagListeners) {
                    listener.process(updateInterface);
                }
            }
        }
    }

    @Override
    public AsyncTask exec() throws ExecuteException {
        // Set first, so any listener added from now on is registered remotely instead of being
        // folded into the request.
        executedOrExecuting = true;
        // Attached streams are uploaded only when the request names no node or a different node.
        // Each upload failure is logged and skipped, and the request is still sent.
        if (request.getNodeUuid()==null || !request.getNodeUuid().equals(node.getNodeUuid())) {
            for (String stream:request.getAttachedStreams()) {
                try {
                    nodeTransport.sendStream(stream,node.getSource(stream));
                } catch (Exception e) {
                    LOGGER.error("", e);
                }
            }
        }
        boolean sync = request.isSync();
        String taskName = request.getTaskIdentifier().getTaskName();
        // This login task always runs synchronously. The flag is written back into the request, so
        // the serialized JSON carries it too.
        if (taskName.equals("LoginWithUsernamePassword")) {
            request.setSync(true);
            sync = true;
        }
        // RESPONSE is always added to the auto-registration so the final reply comes back to this
        // task, whether or not any listener asked for it.
        Registration autoRegisterResponseTypes = request.getAutoRegisterResponseTypes();
        if (autoRegisterResponseTypes == null) {
            autoRegisterResponseTypes = new Registration(ResponseType.RESPONSE);
            request.setAutoRegisterResponseTypes(autoRegisterResponseTypes);
        } else {
            autoRegisterResponseTypes.add(new RegistrationItem(ResponseType.RESPONSE));
        }
        // The endpoint id is null before a login has connected. Login task names skip the error
        // log, and the null id is still set on the request below.
        if (nodeTransport.getOwnEndpointId() == null) {
            if (!taskName.equals("LoginWithUsernamePassword") && !taskName.equals("LoginWithToken") && !taskName.equals("LoginWithApiToken") && !taskName.equals("Login")) {
                LOGGER.error("NodeTransport does not have an endPointId " + nodeTransport);
            }
        }
        request.setEndPointId(nodeTransport.getOwnEndpointId());
        // -1 marks an unset submit time; a time already set by the caller is kept.
        if (request.getSubmitMillis() == -1) {
            request.setSubmitMillis(System.currentTimeMillis());
        }
        ObjectNode jsonNode = request.toJson();
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        try {
            OBJECT_MAPPER.writeValue(outputStream, jsonNode);
            // A transport that answers through pushes returns no holder; the reply then has to
            // arrive later through update.
            nl.garririo.backplane.ByteBufferHolder byteBufferHolder = nodeTransport.execute(outputStream.toByteArray());
            if (byteBufferHolder != null) {
                if (sync) {
                    // Only sync requests read the holder, waiting up to the request's own timeout;
                    // async requests get their reply later through update.
                    byte[] bytes = byteBufferHolder.get(request.getTimeOut(), request.getTimeUnit());
                    if (bytes != null) {
                        Response response = Response.fromBytes(bytes);
                        // This flag is set only once sync reply bytes have arrived.
                        running = true;
                        // Only a plain Response goes on to update, which stores it and opens the
                        // latch. Null bytes or another response class release nothing here, so
                        // await waits until its timeout.
                        if (response != null && response.getClass() == Response.class) {
                            if (sync) {
                                update(response);
                            }
                        }
                    }
                }
            }
        } catch (IOException e) {
            LOGGER.error("", e);
            // Opening the latch with no response lets await fail at once with NO_RESPONSE instead
            // of waiting out the full timeout.
            countDownLatch.countDown();
        } catch (ExecutionException e) {
            LOGGER.error("", e);
            countDownLatch.countDown();
        } catch (InterruptedException e) {
            LOGGER.error("", e);
            countDownLatch.countDown();
        } catch (TransportException e) {
            // A transport error becomes an error Response carrying the exception message. Through
            // update it opens the latch, so await throws ExecuteException with this message node.
            Response response = new Response(request.getId());
            ObjectNode objectNode = createObject();
            objectNode.put("message", e.getMessage());
            response.setError(objectNode);
            update(response);
        } catch (TimeoutException e) {
            LOGGER.error("", e);
            countDownLatch.countDown();
        }
        return this;
    }

    /**
     * Builds a new map from each response type to its registered tag names, with "[ALL]" standing
     * for untagged listeners. Types with no listener map or an empty one are left out.
     */
    public Map<ResponseType, Set<String>> getRegisteredResponseTypesMap() {
        Map<ResponseType, Set<String>> registeredResponseTypesMap = new HashMap<>();
        for (ResponseType responseType:ResponseType.values()) {
            Map<String, Set<Listener>> listenersByTag = getListenersByTag(responseType, false);
            if(listenersByTag.isEmpty()){
                continue;
            }
            Set<String> names = new HashSet<>();
            registeredResponseTypesMap.put(responseType,names);
            for(String name:listenersByTag.keySet()){
                names.add(name);
            }
        }
        return registeredResponseTypesMap;
    }

    @Override
	public ObjectNode toJson() {
		// The base JSON is kept, but its type is replaced with ASYNC_RESPONSE.
		ObjectNode objectNode = super.toJson();
		objectNode.put("type", ResponseType.ASYNC_RESPONSE.name());
		return objectNode;
	}

    @Override
    public AsyncTask addResponseListener(ResponseListener listener) {
        // Response, task-info, progress and metric listeners pass null tags, so they sit under
        // "[ALL]" and receive every update of their type.
        addListener(ResponseType.RESPONSE, null, listener);
        return this;
    }

    @Override
    public AsyncTask addLogListener(Set<String> tags,LogListener listener) {
        // A null tag set files the listener under "[ALL]"; otherwise it only gets updates whose
        // subtype is one of the tags, plus updates with no subtype.
        addListener(ResponseType.LOG, tags, listener);
        return this;
    }

    @Override
    public AsyncTask addTaskInfoListener(TaskInfoListener listener) {
        addListener(ResponseType.TASK_INFO, null, listener);
        return this;
    }

    /**
     * Only if every given tag already had a listener set is no remote registration sent. Before
     * exec, the registration is added to the request instead.
     */
    private void addListener(ResponseType responseType, Set<String> tags, Listener listener) {
        // The per-type map is created on first use. Untagged listeners count as already registered
        // when an "[ALL]" set exists.
        Map<String, Set<Listener>> listenersMap = listeners.get(responseType);
        boolean alreadyRegistered=false;
        if(listenersMap==null){
            listenersMap = new ConcurrentHashMap<>();
            listeners.put(responseType,listenersMap);
        }
        if(tags==null){
            String tag = "[ALL]";
            Set<Listener> tagListeners = listenersMap.get(tag);
            if (tagListeners == null) {
                tagListeners=new HashSet<>();
                listenersMap.put(tag,tagListeners);
            }
            else{
                alreadyRegistered=true;
            }
            synchronized (tagListeners) {
                tagListeners.add(listener);
            }
        }
        else {
            // Starts true and becomes false as soon as one tag has no set yet. Example: tags
            // {"a","b"} with only "a" known gives false, and the registration sent below names
            // both tags. An empty tag set leaves it true, so nothing is sent.
            alreadyRegistered=true;
            for (String tag : tags) {
                Set<Listener> tagListeners = listenersMap.get(tag);
                if (tagListeners == null) {
                    tagListeners = new HashSet<>();
                    listenersMap.put(tag, tagListeners);
                    alreadyRegistered=false;
                }
                synchronized (tagListeners) {
                    tagListeners.add(listener);
                }
            }
        }
        if(executedOrExecuting) {
            if(!alreadyRegistered) {
                // The registration carries the whole tag set (null for untagged), along with this
                // task's id in the input and the original request's auth.
                Registration registration = new Registration(responseType, tags);
                Request request = new Request();
                request.setEndPointId(nodeTransport.getOwnEndpointId());
                request.setTaskName("RegisterTaskListener");
                request.auth(this.request.getAuth());
                request.getObjectInput().put("id", getId());
                request.getObjectInput().set("responseTypes", registration.toJson());
                try {
                    // This blocks until the transport answers; a transport that answers through
                    // pushes returns no holder. A failure is thrown, though the listener stays
                    // registered locally.
                    nl.garririo.backplane.ByteBufferHolder byteBufferHolder = nodeTransport.execute(request.toBytes());
                    if (byteBufferHolder != null) {
                        byteBufferHolder.get();
                    }
                } catch (IOException e) {
                    // Checked failures are rethrown unchecked, so the add method that called this
                    // throws them to its caller.
                    throw new RuntimeException(e);
                } catch (InterruptedException e) {
                    // The interrupt flag is restored before rethrowing, so callers can still see
                    // the interrupt.
                    Thread.currentThread().interrupt();
                    throw new RuntimeException(e);
                } catch (ExecutionException e) {
                    throw new RuntimeException(e);
                } catch (TransportException e) {
                    throw new RuntimeException(e);
                }
            }
        }
        else{
            // Before exec, one RegistrationItem is added per tag, or a single untagged item, and
            // exec then sends them with the request.
            Registration autoRegisterResponseTypes = this.request.getAutoRegisterResponseTypes();
            if(autoRegisterResponseTypes==null){
                autoRegisterResponseTypes = new Registration();
                this.request.setAutoRegisterResponseTypes(autoRegisterResponseTypes);
            }
            if(tags!=null){
                for(String tag:tags){
                    autoRegisterResponseTypes.add(new RegistrationItem(responseType,tag));
                }
            }
            else {
                autoRegisterResponseTypes.add(new RegistrationItem(responseType));
            }
        }
    }


    /**
     * With create false, an immutable empty map is returned and nothing is stored; with true, a
     * new concurrent map is stored for the type.
     */
    private Map<String, Set<Listener>> getListenersByTag(ResponseType responseType,boolean create) {
        Map<String, Set<Listener>> listenersMap = listeners.get(responseType);
        if(listenersMap==null) {
            if (!create) {
                return Collections.emptyMap();
            }
            listenersMap = new ConcurrentHashMap<>();
            listeners.put(responseType,listenersMap);
        }
        return listenersMap;
    }

    /**
     * True only after exec has read reply bytes for a synchronous request; it stays false for
     * async requests.
     */
    public boolean isRunning() {
    	return running;
    }

    @Override
    public void run() {
        try {
            exec();
        } catch (Throwable e) {
            LOGGER.error("", e);
        }
    }

    @Override
    public AsyncTask addBinaryDataListener(Set<String> tags,BinaryDataListener listener) {
        addListener(ResponseType.BINARY_DATA_PUSH,tags,listener);
        return this;
    }

    @Override
    public AsyncTask addDataListener(Set<String> tags, DataPushListener listener) {
        addListener(ResponseType.DATA_PUSH, tags, listener);
        return this;
    }

    @Override
    public ClientTask addProgressListener(ProgressListener listener) {
        addListener(ResponseType.PROGRESS,null,listener);
        return this;
    }

    @Override
    public ClientTask addMetricListener(MetricListener listener) {
        addListener(ResponseType.METRIC_UPDATE,null,listener);
        return this;
    }


    @Override
    public void cleanup() {
    }

    /**
     * Switches addListener between folding registrations into the request and registering
     * remotely, without calling exec.
     */
    public void setExecutedOrExecuting(boolean executingOrExecuted) {
        this.executedOrExecuting = executingOrExecuted;
    }

    @Override
    public void send(String topic, JsonNode jsonNode) {
        Request request = new Request();
        request.setTaskName("SendToTopic");
        request.auth(this.request.getAuth());
        ObjectNode objectNode = request.createObject();
        objectNode.put("taskId",this.getId());
        objectNode.put("topicId",topic);
        request.setEndPointId(nodeTransport.getOwnEndpointId());
        objectNode.set("message",jsonNode);
        request.setInput(objectNode);
        try {
            nodeTransport.execute(request.toBytes());
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (TransportException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean isDone() {
        return countDownLatch.getCount() == 0;
    }

    @Override
    public Request getRequest() {
        return this.request;
    }

    @Override
    public Response await() throws InterruptedException, ExecuteException {
        return await(request.getTimeOut(),request.getTimeUnit());
    }
}
