/*
 * Builds the managed channel lineup from a provider's channel list and a JSON spec, sorting
 * channels into classes with regexes over upper-cased group and name text. managed sends schema 3
 * specs to custom. Any other spec without a uk or uk-us region policy goes straight to
 * Hybrid198.managedLegacy, while those two region policies first drop US and other-country
 * channels. With uk-us, the remaining US channels are appended under "US | " groups. custom maps
 * the spec's reviewed entries to provider channels by supplier id or by name key.
 */
package tv.ralnenix.client;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class RegionalLineup {
    /**
     * Null becomes the empty string, so no classifier sees null; Locale.UK fixes the case mapping.
     */
    static String upper(String value){return value==null?"":value.toUpperCase(Locale.UK);}
    /**
     * String.matches must match the whole text, which is why each pattern wraps its alternatives
     * in (?s).* on both sides.
     */
    static boolean marked(String value,String pattern){return upper(value).matches(pattern);}
    static boolean uk(Playlist.Channel channel){return marked(channel.group,("(?s).*(?:\\bUK\\b|UNITED KINGDOM|BRITISH).* ").trim());}
    static boolean us(Playlist.Channel channel){
        // A UK-marked group always wins over US markers; a US match comes from the group text or
        // from a name prefix such as [US], "US:", "US|" or "US-".
        return !uk(channel) && (marked(channel.group,("(?s).*(?:\\bUS\\b|\\bUSA\\b|UNITED STATES|AMERICAN|\\bNFL\\b|\\bNBA\\b|\\bMLB\\b|\\bNHL\\b|\\bNCAA\\b|COLLEGE SPORTS).* ").trim())
            || marked(channel.name,("^(?:\\[US\\]|\\[USA\\]|US\\s*[:|\\-]|USA\\s*[:|\\-]).*")));
    }
    static boolean other(Playlist.Channel channel){return marked(channel.group,("(?s).*(?:\\b(?:FR|DE|ES|IT|PT|AR|TR|PL|IN|PK|CA|AU)\\s*[:|\\-]|FRANCE|GERMANY|SPAIN|ITALY|PORTUGAL|ARABIC|TURKEY|POLAND|INDIA|PAKISTAN|CANADA|AUSTRALIA).* ").trim());}
    /**
     * Adult is tested on group and name together, so either field can mark a channel.
     */
    static boolean adult(Playlist.Channel channel){return marked(channel.group+" "+channel.name,("(?s).*(?:ADULT|XXX|18\\+|PORN|HUSTLER|BRAZZERS|PLAYBOY|PENTHOUSE|REDLIGHT|DORCEL|VIVID|SEX).* ").trim());}

    static String group(Playlist.Channel channel){
        String text=upper(channel.group+" "+channel.name);
        // Buckets are tested in this order and the first match wins. Adult beats every sport, and
        // a channel named "NBA News" lands in NBA, not News. Anything unmatched becomes
        // Entertainment.
        return adult(channel)?"Adult":text.matches("(?s).*\\bNFL\\b.*")?"NFL":text.matches("(?s).*\\bNBA\\b.*")?"NBA":text.matches("(?s).*\\bMLB\\b.*")?"MLB":text.matches("(?s).*\\bNHL\\b.*")?"NHL":text.matches("(?s).*(?:NCAA|COLLEGE|BIG TEN|SEC NETWORK|ACC NETWORK).*")?"College Sports":text.matches("(?s).*(?:\\bPPV\\b|PAY PER VIEW|EVENTS|UFC|WWE|BOXING).*")?"PPV & Events":text.matches("(?s).*(?:SPORT|ESPN|FOX SPORTS|\\bFS[12]\\b|GOLF|TENNIS|FANDUEL|BALLY).*")?"Sports":text.matches("(?s).*(?:NEWS|CNN|MSNBC|CNBC|BLOOMBERG|NEWSMAX|C-SPAN|WEATHER).*")?"News":text.matches("(?s).*(?:KIDS|DISNEY|NICKELODEON|NICK JR|CARTOON|BOOMERANG|PBS KIDS).*")?"Kids":text.matches("(?s).*(?:DOCUMENT|DISCOVERY|NATIONAL GEOGRAPHIC|NAT GEO|HISTORY|ANIMAL PLANET|SMITHSONIAN|SCIENCE).*")?"Documentaries":text.matches("(?s).*(?:MOVIE|CINEMA|HBO|CINEMAX|SHOWTIME|STARZ|MGM).*")?"Movies":text.matches("(?s).*(?:MUSIC|MTV|VH1|CMT|BET JAMS).*")?"Music":text.matches("(?s).*(?:LOCAL|REGIONAL|\\bABC\\b|\\bCBS\\b|\\bNBC\\b|\\bFOX\\b|\\bPBS\\b|\\bCW\\b).*")?"Local & Regional":"Entertainment";
    }

    /**
     * Position in this list is the sort order for US groups; an unknown name gets 99 and sorts
     * last.
     */
    static int rank(String group){String[] names={"Entertainment","Movies","Sports","NFL","NBA","MLB","NHL","College Sports","PPV & Events","News","Kids","Documentaries","Music","Local & Regional","Adult"};for(int i=0;i<names.length;i++)if(names[i].equals(group))return i;return 99;}

    public static List<Playlist.Channel> managed(List<Playlist.Channel> all,JSONObject spec)throws Exception{
        Catchup209.configure(spec);
        // schema defaults to 2 when absent, so only an explicit 3 takes the custom path.
        if(spec.optInt("schema",2)==3)return custom(all,spec);
        JSONObject policy=spec.optJSONObject("policy");String regions=policy==null?"":policy.optString("regions","");
        // A missing policy or any other region value hands the full, unfiltered list to the legacy
        // lineup.
        if(!(regions.equals("uk")||regions.equals("uk-us")))return Hybrid198.managedLegacy(all,spec);
        // Channels marked US or another country are hidden before the legacy pass; with uk-us the
        // US ones come back below.
        List<Playlist.Channel> visible=new ArrayList<>();for(Playlist.Channel ch:all)if(!us(ch)&&!other(ch))visible.add(ch);List<Playlist.Channel> out=new ArrayList<>(Hybrid198.managedLegacy(visible,spec));
        // US channels already in the output are skipped by id. Adult ones need policy adult true,
        // and PPV & Events needs ppv, which defaults to true. substring(5) strips the
        // five-character "US | " prefix before ranking: "US | NFL" ranks 3, and ties sort by name,
        // ignoring case.
        if(regions.equals("uk-us")){List<Playlist.Channel> us=new ArrayList<>();Set<String> used=new HashSet<>();for(Playlist.Channel ch:out)used.add(ch.id);for(Playlist.Channel ch:all)if(us(ch)&&!used.contains(ch.id)&&(!adult(ch)||policy.optBoolean("adult",false))){String g=group(ch);if(g.equals("PPV & Events")&&!policy.optBoolean("ppv",true))continue;us.add(new Playlist.Channel(ch.id,ch.name,"US | "+g,ch.url,ch.epgId,ch.logoUrl,true));used.add(ch.id);}Collections.sort(us,new Comparator<Playlist.Channel>(){public int compare(Playlist.Channel a,Playlist.Channel b){int r=rank(a.group.substring(5))-rank(b.group.substring(5));return r==0?a.name.compareToIgnoreCase(b.name):r;}});out.addAll(us);}
        return out;
    }

    static List<Playlist.Channel> custom(List<Playlist.Channel> all,JSONObject spec)throws Exception{
        // Only selection mode custom is accepted; a missing selection, policy or entries key makes
        // the org.json getters throw.
        if(!"custom".equals(spec.getJSONObject("selection").getString("mode")))throw new IllegalArgumentException("Unsupported member channel selection");
        JSONObject policy=spec.getJSONObject("policy");JSONArray reviewed=spec.getJSONArray("entries");List<Playlist.Channel> out=new ArrayList<>();Set<String> used=new HashSet<>();Map<String,Playlist.Channel> byProviderId=new HashMap<>();Map<String,List<Playlist.Channel>> byName=new HashMap<>();
        // Adult channels stay out of both lookups unless policy adult is true. A repeated provider
        // id keeps the last channel, and each name key keeps all its channels in list order.
        for(Playlist.Channel ch:all){if(adult(ch)&&!policy.optBoolean("adult",false))continue;byProviderId.put(Hybrid198.providerId(ch),ch);String key=Hybrid198.channelKey(ch.name);if(!byName.containsKey(key))byName.put(key,new ArrayList<Playlist.Channel>());byName.get(key).add(ch);}
        for(int i=0;i<reviewed.length();i++){
            JSONObject entry=reviewed.getJSONObject(i);String providerId=entry.optString("supplierId","");Playlist.Channel raw=byProviderId.get(providerId);
            // With a supplierId, only that exact channel can match, and an already-used one skips
            // the entry. Without one, the unused candidate with the highest Hybrid198.quality
            // under the same name key is chosen, and the earlier candidate wins a tie.
            if(!providerId.isEmpty()){if(raw==null||used.contains(raw.id))continue;}
            else{List<Playlist.Channel> candidates=byName.get(Hybrid198.channelKey(entry.getString("name")));raw=null;if(candidates!=null)for(Playlist.Channel candidate:candidates)if(!used.contains(candidate.id)&&(raw==null||Hybrid198.quality(candidate)>Hybrid198.quality(raw)))raw=candidate;}
            // used.add also rejects a channel already taken. The entry JSON gains
            // matchedSupplierId. The new channel takes its id, name and category from entry
            // fields, and its stream, EPG id and logo from the provider channel.
            if(raw==null||!used.add(raw.id))continue;entry.put("matchedSupplierId",Hybrid198.providerId(raw));out.add(new Playlist.Channel(Xtream.identifier("https://media.portal.example",entry.getString("dispatcharrId")),entry.getString("name"),entry.getString("category"),raw.url,raw.epgId,raw.logoUrl,true));
        }
        return out;
    }
}
