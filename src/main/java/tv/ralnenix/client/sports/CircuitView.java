/*
 * Draws a circuit outline and car markers on a dark canvas from world x/y samples. outline() keeps
 * the valid points and their bounding box, and onDraw() rebuilds a scaled, centred path from them
 * whenever the outline or the view size has marked the geometry dirty. setDrivers() supplies the
 * roster that decides which car numbers are drawn and gives their colours and labels. location()
 * keeps the newest live sample per driver, while replayFrame() fills a separate map that is drawn
 * instead of the live positions whenever it holds any entry.
 */
package tv.ralnenix.client.sports;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.view.View;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import tv.ralnenix.premium.F1Motion;

/** Local circuit preview. Coordinates stay on the TV; no map tiles are requested. */
final class CircuitView extends View {
    private final Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG);
    private final List<JSONObject> track=new ArrayList<>();
    private final Map<Integer,JSONObject> positions=new LinkedHashMap<>();
    private final Map<Integer,JSONObject> drivers=new LinkedHashMap<>();
    private String favourite="";
    /**
     * Bounding box of the accepted outline points and the world-to-pixel factor; left and top are
     * pixel offsets that centre the scaled box, and they are only current after onDraw has rebuilt
     * the geometry.
     */
    private double minX,maxX,minY,maxY,scale;
    private float left,top;
    private boolean bounds;
    private boolean geometryDirty=true;
    private final Path trackPath=new Path();
    /**
     * Scratch buffer that every timeline sample writes into, so a replay frame allocates only for
     * drivers seen for the first time.
     */
    private final double[] replayPoint=new double[2];
    private final java.util.Map<Integer,double[]> replayPositions=new java.util.LinkedHashMap<>();

    CircuitView(Context context){
        super(context);
        setFocusable(false);
        setMinimumHeight(F1Ui.dp(context,250));
        setContentDescription("F1 circuit with approximate driver positions and team colours");
    }
    /**
     * Entries without a number get key 0 through optInt, and a later entry with the same number
     * replaces the earlier one; a car whose number is absent from this map is never drawn.
     */
    void setDrivers(JSONArray roster,String favouriteName){
        drivers.clear();favourite=favouriteName;
        for(int i=0;i<roster.length();i++){
            JSONObject d=roster.optJSONObject(i);
            if(d!=null)drivers.put(d.optInt("driver_number"),d);
        }
        invalidate();
    }
    void outline(List<JSONObject> points){
        // Infinite starting values make the first valid point become both the minimum and the
        // maximum.
        track.clear();minX=minY=Double.POSITIVE_INFINITY;maxX=maxY=Double.NEGATIVE_INFINITY;
        for(JSONObject p:points){
            double x=p.optDouble("x",Double.NaN),y=p.optDouble("y",Double.NaN);
            if(!valid(x,y))continue;
            track.add(p);minX=Math.min(minX,x);maxX=Math.max(maxX,x);minY=Math.min(minY,y);maxY=Math.max(maxY,y);
        }
        // Needs more than ten points and a non-zero span on both axes, because the spans are later
        // divisors in the scale; otherwise onDraw shows the placeholder text.
        bounds=track.size()>10&&maxX>minX&&maxY>minY;
        geometryDirty=true;
        invalidate();
    }
    void clearCars(){positions.clear();replayPositions.clear();invalidate();}
    /**
     * A driver the timeline cannot sample at this instant is removed, so its marker disappears
     * instead of freezing; existing arrays are reused in place and the redraw waits for the next
     * animation frame.
     */
    void replayFrame(ReplayTimeline timeline,long instantMilliseconds){
        for(Integer driver:timeline.drivers()){
            if(timeline.sample(driver,instantMilliseconds,replayPoint)){
                double[] point=replayPositions.get(driver);
                if(point==null)replayPositions.put(driver,point=new double[2]);
                point[0]=replayPoint[0];point[1]=replayPoint[1];
            }else replayPositions.remove(driver);
        }
        postInvalidateOnAnimation();
    }
    /**
     * A new size changes scale and offsets, so the cached path must be rebuilt on the next draw.
     */
    @Override protected void onSizeChanged(int w,int h,int oldW,int oldH){super.onSizeChanged(w,h,oldW,oldH);geometryDirty=true;}
    void location(JSONObject point){
        F1Motion.location(this,point);
        int driver=point.optInt("driver_number",-1);
        double x=point.optDouble("x",Double.NaN),y=point.optDouble("y",Double.NaN);
        // optInt yields -1 when the number is missing, so such samples are dropped along with
        // invalid coordinates.
        if(driver<0||!valid(x,y))return;
        JSONObject old=positions.get(driver);
        // Equal timestamps replace, so a repeated date still moves the car; an unparseable date
        // counts as 0 and can only replace another 0-dated sample.
        if(old==null||F1Data.time(point.optString("date"))>=F1Data.time(old.optString("date"))){positions.put(driver,point);invalidate();}
    }
    /**
     * Rejects NaN, infinities, the exact origin and any magnitude of one million or more.
     */
    private static boolean valid(double x,double y){return !Double.isNaN(x)&&!Double.isNaN(y)&&!Double.isInfinite(x)&&!Double.isInfinite(y)&&(x!=0||y!=0)&&Math.abs(x)<1_000_000&&Math.abs(y)<1_000_000;}
    static int colour(JSONObject d){
        // Accepts colours with or without a leading '#', e.g. "3671C6" becomes "#3671C6"; a null
        // driver or any parse failure gives a fixed fallback colour.
        String raw=d==null?"":d.optString("team_colour"); try{return Color.parseColor(raw.startsWith("#")?raw:"#"+raw);}catch(Exception ignored){return 0xffa995cf;}
    }
    @Override protected void onDraw(Canvas canvas){
        F1Motion.beforeDraw(this);
        super.onDraw(canvas);canvas.drawColor(0xff0b0b0b);
        if(!bounds){paint.setColor(0xffadadad);paint.setTextSize(F1Ui.dp(getContext(),14));paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText("Circuit appears when position data is available",getWidth()/2f,getHeight()/2f,paint);return;}
        if(geometryDirty){
            float pad=F1Ui.dp(getContext(),32);
            // The smaller axis ratio wins so the whole box fits inside a 32dp margin with its
            // aspect kept; e.g. a 1000x500 view at density 1 leaves 936x436, and spans of 2000 by
            // 1000 give min(0.468, 0.436) = 0.436.
            scale=Math.min(Math.max(1f,getWidth()-2*pad)/(maxX-minX),Math.max(1f,getHeight()-2*pad)/(maxY-minY));
            // Centres the scaled box; in that example left = (1000 - 872) / 2 = 64 and top = (500
            // - 436) / 2 = 32.
            left=(float)((getWidth()-(maxX-minX)*scale)/2.0);top=(float)((getHeight()-(maxY-minY)*scale)/2.0);
            trackPath.reset();
            for(int i=0;i<track.size();i++){
                // Y is flipped with maxY - y so larger world y is drawn higher on screen.
                JSONObject p=track.get(i);float x=(float)(left+(p.optDouble("x")-minX)*scale),y=(float)(top+(maxY-p.optDouble("y"))*scale);
                if(i==0)trackPath.moveTo(x,y);else trackPath.lineTo(x,y);
            }
            JSONObject first=track.get(0),last=track.get(track.size()-1);
            // The path is closed only when the first and last points lie within 15% of the larger
            // span, so a partial lap stays open.
            if(Math.hypot(first.optDouble("x")-last.optDouble("x"),first.optDouble("y")-last.optDouble("y"))<Math.max(maxX-minX,maxY-minY)*.15)trackPath.close();
            geometryDirty=false;
        }
        // A wide dark stroke is drawn first, and the thin light stroke then goes over it as the
        // centre line.
        paint.setStyle(Paint.Style.STROKE);paint.setStrokeJoin(Paint.Join.ROUND);paint.setStrokeCap(Paint.Cap.ROUND);paint.setStrokeWidth(F1Ui.dp(getContext(),10));paint.setColor(0xff404040);canvas.drawPath(trackPath,paint);
        paint.setStrokeWidth(F1Ui.dp(getContext(),2));paint.setColor(0xffb6b6b6);canvas.drawPath(trackPath,paint);
        paint.setStyle(Paint.Style.FILL);
        if(replayPositions.isEmpty()){
            for(Map.Entry<Integer,JSONObject> entry:positions.entrySet()){
                JSONObject p=entry.getValue();
                drawCar(canvas,entry.getKey(),p.optDouble("x"),p.optDouble("y"));
            }
        }else for(Map.Entry<Integer,double[]> entry:replayPositions.entrySet())
            drawCar(canvas,entry.getKey(),entry.getValue()[0],entry.getValue()[1]);
    }
    /**
     * Uses the same transform as the path; markers that fall outside the view are skipped.
     */
    private void drawCar(Canvas canvas,int number,double worldX,double worldY){
        JSONObject d=drivers.get(number);if(d==null)return;
        float x=(float)(left+(worldX-minX)*scale),y=(float)(top+(maxY-worldY)*scale);
        if(x<0||y<0||x>getWidth()||y>getHeight())return;
        // The favourite is matched by exact full_name and gets a larger dot and bold label.
        boolean fav=favourite.equals(d.optString("full_name"));float r=F1Ui.dp(getContext(),fav?8:5);
        paint.setColor(0xffffffff);canvas.drawCircle(x,y,r+F1Ui.dp(getContext(),1),paint);paint.setColor(colour(d));canvas.drawCircle(x,y,r,paint);
        paint.setColor(0xfff5f5f5);paint.setTextAlign(Paint.Align.LEFT);paint.setTypeface(fav?Typeface.DEFAULT_BOLD:Typeface.DEFAULT);
        // The label sits above and to the right of the dot and falls back to the car number when
        // there is no acronym.
        paint.setTextSize(F1Ui.dp(getContext(),fav?12:10));canvas.drawText(d.optString("name_acronym",String.valueOf(number)),x+r+3,y-r-2,paint);
    }
}
