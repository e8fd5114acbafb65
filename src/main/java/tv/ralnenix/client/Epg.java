/*
 * Turns a provider's short-EPG JSON body into a schedule of programmes without touching UI or
 * storage. `parse` checks cancellation and size, pre-scans bracket nesting, reads `epg_listings`,
 * and converts each row's times and text through `time` and `text`. It counts every dropped row in
 * `rejected`, sorts the kept rows by start and drops any that overlap. The resulting `Schedule`
 * answers current, next and freshness queries, and `range` and `progress` format a programme for
 * display.
 */
package tv.ralnenix.client;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Strict, cancellation-bound provider short-EPG parsing. It rejects malformed or absurd schedule rows without UI or storage work. */
final class Epg {
    static final int MAX_PROGRAMMES = 96;
    /**
     * Upper bound, in epoch milliseconds, for numeric timestamps accepted by `time`.
     */
    private static final long MAX_FUTURE_MILLIS = 7_258_118_400_000L;
    static final class Programme {
        final String title;
        final String description;
        final long start, end;
        Programme(String title, String description, long start, long end){ this.title=title; this.description=description; this.start=start; this.end=end;}
    }
    static final class Schedule {
        /**
         * `rejected` counts rows dropped at any stage; `fetched` is the reference instant that
         * `fresh` measures against.
         */
        final java.util.List<Programme> programmes; final int rejected; final long fetched;
        Schedule(java.util.List<Programme> programmes, int rejected, long fetched){ this.programmes=Collections.unmodifiableList(programmes); this.rejected=rejected; this.fetched=fetched;}
        /**
         * Start is inclusive and end exclusive. With a list from `parse`, which is sorted and free
         * of overlaps, at most one programme can match.
         */
        Programme current(long now){for(Programme p:programmes)if(p.start<=now&&now<p.end)return p;return null;}
        /**
         * Returns the first programme that starts after now and not before the current one ends.
         * For example, if 10:00–11:00 is current at 10:30, a programme at 11:00 qualifies. Sorted
         * order makes the first match the earliest.
         */
        Programme next(long now){Programme c=current(now);for(Programme p:programmes)if(p.start>now&&(c==null||p.start>=c.end))return p;return null;}
        /**
         * A schedule is fresh for under 60 seconds after `fetched`; a clock earlier than `fetched`
         * counts as stale.
         */
        boolean fresh(long now){return now>=fetched&&now-fetched<60_000L;}
    }
    /**
     * Returns the ID only on an exact match among the platform's zone IDs, otherwise an empty
     * string; a null value also gives an empty string.
     */
    static String timezone(String v){for(String id:TimeZone.getAvailableIDs())if(id.equals(v))return v;return "";}
    static long time(String v, String tz){
        // -1 is the failure result for every path, including null input.
        if(v==null)return-1; v=v.trim();
        try{
            // Values with 9–13 digits that fall below 100_000_000_000 are read as seconds, so
            // "1700000000" becomes 1_700_000_000_000 ms. Results outside the accepted window give
            // -1.
            if(v.matches("[0-9]{9,13}")){long n=Long.parseLong(v);if(n<100_000_000_000L)n*=1000L;return n<946_684_800_000L||n>MAX_FUTURE_MILLIS?-1:n;}
        }catch(NumberFormatException ignored){}
        String p=null;
        // Offsets are rewritten to the +hhmm form that the Z pattern letter parses: a trailing Z
        // becomes +0000, and "+05:30" becomes "+0530".
        if(v.matches("\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}(Z|[+-]\\d{2}:?\\d{2})")){
            p="yyyy-MM-dd'T'HH:mm:ssZ";
            v=v.endsWith("Z")?v.substring(0,v.length()-1)+"+0000":v.replaceFirst("([+-]\\d{2}):(\\d{2})$","$1$2");
        } else if(!timezone(tz).isEmpty()&&v.matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}")){
            p="yyyy-MM-dd HH:mm:ss";
        }
        if(p==null)return-1;
        // Non-lenient parsing rejects out-of-range fields such as month 13. An empty zone falls
        // back to UTC, while the ISO form carries its own offset.
        SimpleDateFormat f=new SimpleDateFormat(p,Locale.ROOT);f.setLenient(false);f.setTimeZone(TimeZone.getTimeZone(tz.isEmpty()?"UTC":tz));
        ParsePosition pos=new ParsePosition(0);java.util.Date d=f.parse(v,pos);
        // The parse must consume the whole string, so trailing characters give -1.
        if(d==null||pos.getIndex()!=v.length())return-1;
        // Reject local wall-clock times that map to more than one instant in the zone (e.g. around a clock change).
        if(p.equals("yyyy-MM-dd HH:mm:ss")) for(long off:new long[]{-7200000L,-3600000L,-1800000L,1800000L,3600000L,7200000L}) if(f.format(new java.util.Date(d.getTime()+off)).equals(v))return-1;
        return d.getTime();
    }
    static String text(String raw, int max){
        String s=raw==null?"":raw.trim();
        // Text that looks like base64 is decoded, and the decoded form replaces the raw text only
        // if it is valid UTF-8, has no controls other than newline, CR or tab, and is not blank. A
        // plain word whose length is a multiple of four also goes through this attempt and stays
        // unchanged when its decoding fails these checks.
        if(s.length()<=8192&&s.length()%4==0&&s.matches("[A-Za-z0-9+/]*={0,2}")){
            try{String d=new String(androidIndependentDecode(s),StandardCharsets.UTF_8);if(!d.contains("\uFFFD")&&!d.matches("(?s).*[\\p{Cc}&&[^\\n\\r\\t]].*")&&!d.trim().isEmpty())s=d;}catch(IllegalArgumentException ignored){}
        }
        // Replace control and format characters, including line breaks and tabs, with spaces.
        s=s.replaceAll("[\\p{Cc}\\p{Cf}]"," ").trim();
        // Truncation happens after cleanup and trimming, so `max` limits the visible characters.
        return s.substring(0,Math.min(max,s.length()));
    }
    /**
     * Stops at the first '=' and throws IllegalArgumentException for any character outside the
     * alphabet. Each character adds 6 bits, and a byte is written whenever 8 are available. "TWE="
     * gives 18 bits, which means 2 bytes with 2 bits dropped.
     */
    private static byte[] androidIndependentDecode(String s){
        java.io.ByteArrayOutputStream out=new java.io.ByteArrayOutputStream();
        int buffer=0,bits=0;
        String alphabet="ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
        for(char ch:s.toCharArray()){
            if(ch=='=')break;int v=alphabet.indexOf(ch);
            if(v<0)throw new IllegalArgumentException();
            buffer=(buffer<<6)|v;bits+=6;
            if(bits>=8){bits-=8;out.write((buffer>>bits)&0xff);}
        }
        return out.toByteArray();
    }
    static Schedule parse(byte[] bytes, String tz, long fetched) throws IOException {
        // Null or bodies over 1 MiB fail with a size error before any decoding.
        ProviderBody.cancelled();if(bytes==null||bytes.length>1048576)throw ProviderBody.size("EPG",1048576);
        java.util.List<Programme> result=new ArrayList<>();int rejected=0;
        try{
            String body=Xtream.decode(bytes);int depth=0;boolean quoted=false,escaped=false;
            // Counts brackets outside string literals, with backslash escapes honoured, so nesting
            // beyond 32 fails before `JSONObject` parses the body.
            for(int i=0;i<body.length();i++){char ch=body.charAt(i);if(quoted){if(escaped)escaped=false;else if(ch=='\\')escaped=true;else if(ch=='"')quoted=false;}else if(ch=='"')quoted=true;else if(ch=='{'||ch=='['){if(++depth>32)throw new Xtream.Failure("[EPG-SCHEMA] Provider schedule nesting exceeds safe bounds.");}else if(ch=='}'||ch==']')depth--;}
            JSONObject root=new JSONObject(body);JSONArray a=root.optJSONArray("epg_listings");
            if(a==null)throw new Xtream.Failure("[EPG-MISSING] Provider did not supply a short programme schedule.");
            // An oversized list fails the whole schedule rather than being trimmed.
            if(a.length()>MAX_PROGRAMMES)throw new Xtream.Failure("[EPG-SIZE] Provider short schedule exceeds "+MAX_PROGRAMMES+" programmes.");
            for(int i=0;i<a.length();i++){
                // Cancellation is checked for each row; entries that are not objects are counted
                // as rejected.
                ProviderBody.cancelled();JSONObject row=a.optJSONObject(i);if(row==null){rejected++;continue;}
                // `stop_timestamp` is preferred and `end_timestamp` is used when it is absent.
                // Missing keys yield "", which `time` turns into -1, so the plain `start`/`end`
                // fields are tried next.
                long start=time(row.optString("start_timestamp"),tz),end=time(row.optString("stop_timestamp",row.optString("end_timestamp")),tz);
                if(start<0)start=time(row.optString("start"),tz);if(end<0)end=time(row.optString("end"),tz);
                String title=text(row.optString("title"),180);
                // A negative end is already caught by `end<=start`, because `start` is
                // non-negative here. Programmes longer than 604_800_000 ms (7 days) are dropped.
                if(start<0||end<=start||end-start>604_800_000L||title.isEmpty()){rejected++;continue;}
                result.add(new Programme(title,text(row.optString("description"),1_200),start,end));
            }
        }catch(JSONException e){throw new Xtream.Failure("[EPG-SCHEMA] Provider returned an unreadable programme schedule.");}
        Collections.sort(result,(a,b)->Long.compare(a.start,b.start));java.util.List<Programme> clean=new ArrayList<>();
        // Each row is compared with the last kept row. If 10:00–11:00 is kept, 10:30–11:30 is
        // dropped and 11:00–12:00 is kept. The stable sort keeps the earlier row on equal starts.
        for(Programme p:result){if(!clean.isEmpty()&&p.start<clean.get(clean.size()-1).end){rejected++;continue;}clean.add(p);}
        return new Schedule(clean,rejected,fetched);
    }
    /**
     * Uses the device locale and the default time zone.
     */
    static String range(Programme p){SimpleDateFormat f=new SimpleDateFormat("EEE HH:mm",Locale.getDefault());return f.format(new java.util.Date(p.start))+" – "+f.format(new java.util.Date(p.end));}
    /**
     * The result is clamped to 0–100. Start 0, end 3_600_000 and now 900_000 give 25. `parse`
     * guarantees end > start, so there is no division by zero.
     */
    static int progress(Programme p,long now){return(int)Math.max(0,Math.min(100,(now-p.start)*100/(p.end-p.start)));}
}
