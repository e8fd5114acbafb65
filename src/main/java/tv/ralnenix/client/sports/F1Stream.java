/*
 * Connects to the OpenF1 MQTT broker over TLS and passes each message on a fixed set of topics to
 * a Listener as JSON, along with status text. An empty credential does nothing. Otherwise a client
 * is created, callbacks are installed, and the connection is opened asynchronously with automatic
 * reconnect. Subscribing happens in connectComplete, so it is repeated after every reconnect.
 * stop() sets closed, which silences the callbacks, and disconnects on a daemon thread so the
 * caller does not block.
 */
package tv.ralnenix.client.sports;

import java.util.UUID;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONObject;

/** OpenF1 MQTT adapter; the credential is used as the connection password. */
final class F1Stream {
    interface Listener {void status(String message);void sample(String topic,JSONObject body);}
    private volatile boolean closed; private volatile MqttAsyncClient client;

    void connect(String credential,Listener listener)throws Exception{
        if(credential.isEmpty())return;
        // The client id is a fixed prefix plus the first 16 characters of a random UUID, so
        // parallel connections do not share an id.
        MqttAsyncClient mqtt=new MqttAsyncClient("ssl://mqtt.openf1.org:8883","Ralnenix-"+UUID.randomUUID().toString().substring(0,16),new MemoryPersistence());this.client=mqtt;
        mqtt.setCallback(new MqttCallbackExtended(){
            @Override public void connectComplete(boolean reconnect,String uri){
                // If stop() ran before the connection completed, the client is torn down here; the
                // zero-filled array subscribes every topic at QoS 0.
                if(closed){stop();return;}try{String[] topics={"v1/location","v1/position","v1/intervals","v1/laps","v1/stints","v1/weather_data","v1/race_control"};mqtt.subscribe(topics,new int[topics.length]);listener.status("Connected · waiting for current-session data");}catch(Exception e){listener.status("Live connection unavailable");}
            }
            @Override public void connectionLost(Throwable cause){if(!closed)listener.status("Live feed disconnected · reconnecting");}
            @Override public void messageArrived(String topic,MqttMessage message){
                // Payloads over 64 KiB are dropped, and payloads that are not JSON objects are
                // ignored.
                if(closed||message.getPayload().length>64*1024)return;try{listener.sample(topic,new JSONObject(new String(message.getPayload(),"UTF-8")));}catch(Exception ignored){}
            }
            @Override public void deliveryComplete(IMqttDeliveryToken token){}
        });
        // With a clean session the broker keeps no subscriptions across connections, which is why
        // connectComplete subscribes each time.
        MqttConnectOptions options=new MqttConnectOptions();options.setUserName("Ralnenix");options.setPassword(credential.toCharArray());options.setCleanSession(true);options.setConnectionTimeout(10);options.setKeepAliveInterval(30);options.setAutomaticReconnect(true);options.setHttpsHostnameVerificationEnabled(true);
        mqtt.connect(options,null,new IMqttActionListener(){@Override public void onSuccess(IMqttToken token){}@Override public void onFailure(IMqttToken token,Throwable error){if(!closed)listener.status("Live access failed · check your subscription/token");}});
    }
    /**
     * The client reference is cleared first so a second stop() returns early; the closer forces a
     * disconnect within one second, then closes the client.
     */
    void stop(){closed=true;final MqttAsyncClient current=client;client=null;if(current==null)return;Thread closer=new Thread(new Runnable(){@Override public void run(){try{if(current.isConnected())current.disconnectForcibly(0,1000,false);current.close(true);}catch(Exception ignored){}}},"Ralnenix-F1-close");closer.setDaemon(true);closer.start();}
}
