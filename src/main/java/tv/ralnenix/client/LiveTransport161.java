/*
 * Chooses the stream identifier for live playback. Only for connections whose base URL host is one
 * of two fixed hosts is an HLS stream swapped for the alternate identifier, and only if the
 * account lists ts. Null input or any exception returns the identifier unchanged.
 */
package tv.ralnenix.client;

import java.net.URI;

/** Switches HLS live streams to the alternate transport for one specific host. */
public final class LiveTransport161 {
    private static boolean affectedHost(Xtream.Connection connection){
        if(connection==null)return false;
        try{
            // A malformed base URL throws here and counts as unaffected.
            String host=URI.create(connection.scope.base).getHost();
            return "iptv-relay.example".equalsIgnoreCase(host)||
                "203.0.113.25".equals(host);
        }catch(Exception ignored){return false;}
    }
    public static String select(Xtream.Connection connection,String streamId){
        if(!affectedHost(connection)||streamId==null)return streamId;
        try{if("m3u8".equals(connection.liveFormat(streamId))&&
            connection.account.formats.contains("ts"))return connection.alternateLive(streamId);}
        catch(Exception ignored){}
        return streamId;
    }
}
