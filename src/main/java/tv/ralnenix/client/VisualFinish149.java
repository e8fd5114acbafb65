/*
 * Styles buttons, player controls, guide labels and list menu items with small stroked vector
 * icons that Glyph draws in a 24-unit square scaled to its bounds. kind maps a label's exact text,
 * or a few prefixes, to a glyph type. button, playerButton, toggle, guide and menu each use that
 * type to decide whether to add a left compound drawable, a state-based rounded background or a
 * leading-margin span. button, toggle, player, playerButton and guide swallow exceptions, and menu
 * falls back to the original items. heartBadge paints a filled heart inside a dark circle over a
 * drawable's top-right corner.
 */
package tv.ralnenix.client;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.Layout;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.LeadingMarginSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.regex.Pattern;

// Button, guide and menu icons are drawn as drawables rather than font glyphs.
public final class VisualFinish149 {
 /**
  * Named glyph types that kind returns; Glyph.draw also handles the plain numbers 0 to 9 and 13.
  */
 static final int TYPE_FAVORITES = 10, TYPE_SEARCH = 11, TYPE_SPORTS = 12;
 /**
  * Built once and shared: Glyph strokes it and heartBadge fills it, so it must not be modified.
  */
 public static final Path HEART = heart();

 public static final class Glyph extends Drawable {
 /**
  * Selects the branch in draw; a type with no case draws nothing.
  */
 final int type;
 private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
 /**
  * The stroke width is in viewport units, so the canvas scale in draw widens it too: 1.8px at 24px
  * bounds, 3.6px at 48px.
  */
 public Glyph(int type) { this.type = type; p.setColor(0xFFF3F3F5); p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(1.8f); p.setStrokeCap(Paint.Cap.ROUND); p.setStrokeJoin(Paint.Join.ROUND); }
 /**
  * Any state set without state_enabled gives the dimmer grey. It returns true only when the colour
  * actually changes, so a redraw happens only then.
  */
 @Override protected boolean onStateChange(int[] s){ boolean en=false; for (int v:s) if (v==android.R.attr.state_enabled) en=true; int c=en?0xFFF3F3F5:0xFFA6A3AC; if (p.getColor()==c) return false; p.setColor(c); invalidateSelf(); return true; }
 /**
  * Must report stateful, or views never pass state changes to onStateChange.
  */
 @Override public boolean isStateful(){ return true; }
 @Override public void draw(Canvas canvas){
  // Fits the viewport to a centred square whose side is the shorter bound. For bounds 0,0,36,48:
  // s=36, translate(0,6) and scale 1.5, so 24 units span 36px.
  Rect b = getBounds();int save=canvas.save();float s=Math.min(b.width(),b.height());canvas.translate(b.centerX()-s/2f,b.centerY()-s/2f);canvas.scale(s/24f,s/24f);Path path=new Path();switch(type){
  case 0:path.moveTo(8,4);path.lineTo(20,12);path.lineTo(8,20);path.close();canvas.drawPath(path,p);break;
  case 1:canvas.drawLine(8,4,8,20,p);canvas.drawLine(16,4,16,20,p);break;
  case 2:canvas.drawRoundRect(new RectF(2,4,22,20),3,3,p);canvas.drawLine(5,10,9,10,p);canvas.drawLine(13,10,19,10,p);canvas.drawLine(5,15,12,15,p);canvas.drawLine(16,15,19,15,p);break;
  case 3:path.moveTo(3,9);path.lineTo(7,9);path.lineTo(12,4);path.lineTo(12,20);path.lineTo(7,15);path.lineTo(3,15);path.close();canvas.drawPath(path,p);canvas.drawArc(new RectF(10,6,21,18),-65,130,false,p);break;
  case 4:canvas.drawLine(3,9,3,4,p);canvas.drawLine(3,4,9,4,p);canvas.drawLine(15,4,21,4,p);canvas.drawLine(21,4,21,9,p);canvas.drawLine(3,15,3,20,p);canvas.drawLine(3,20,9,20,p);canvas.drawLine(15,20,21,20,p);canvas.drawLine(21,20,21,15,p);break;
  case 5:canvas.drawRoundRect(new RectF(2,4,22,18),2,2,p);canvas.drawLine(8,22,16,22,p);canvas.drawLine(12,18,12,22,p);break;
  case 6:canvas.drawCircle(5,12,1,p);canvas.drawCircle(12,12,1,p);canvas.drawCircle(19,12,1,p);break;
  // Types 7 and 8 are mirror images: 7 starts its arc at -60 degrees with the arrow on the left,
  // and 8 starts at 0 with it on the right. The shared paint is switched to FILL for the "10"
  // label and back to STROKE, because every later draw reuses it.
  case 7: case 8:RectF r=new RectF(3,4,21,22);float sw=type==7?-60:0;canvas.drawArc(r,sw,300,false,p);path.moveTo(type==7?3:21,3);path.lineTo(type==7?3:21,9);path.lineTo(type==7?9:15,9);canvas.drawPath(path,p);p.setStyle(Paint.Style.FILL);p.setTextSize(9);p.setTextAlign(Paint.Align.CENTER);canvas.drawText("10",12,16,p);p.setStyle(Paint.Style.STROKE);break;
  case 9:canvas.drawLine(3,6,6,6,p);canvas.drawLine(10,6,21,6,p);canvas.drawLine(3,12,14,12,p);canvas.drawLine(18,12,21,12,p);canvas.drawLine(3,18,8,18,p);canvas.drawLine(12,18,21,18,p);canvas.drawCircle(8,6,2,p);canvas.drawCircle(16,12,2,p);canvas.drawCircle(10,18,2,p);break;
  case TYPE_FAVORITES:canvas.drawPath(HEART,p);break;case TYPE_SEARCH:canvas.drawCircle(10,10,7,p);canvas.drawLine(15,15,21,21,p);break;
  case TYPE_SPORTS:path.moveTo(7,3);path.lineTo(17,3);path.lineTo(17,8);path.cubicTo(17,15,7,15,7,8);path.close();canvas.drawPath(path,p);path.reset();path.moveTo(7,5);path.lineTo(3,5);path.lineTo(3,8);path.cubicTo(3,11,5,12,8,12);canvas.drawPath(path,p);path.reset();path.moveTo(17,5);path.lineTo(21,5);path.lineTo(21,8);path.cubicTo(21,11,19,12,16,12);canvas.drawPath(path,p);canvas.drawLine(12,14,12,20,p);canvas.drawLine(8,21,16,21,p);break;
  // Clock face used by guide for time ranges.
  case 13:canvas.drawCircle(12,12,9,p);canvas.drawLine(12,6,12,12,p);canvas.drawLine(12,12,16,15,p);break;
  }canvas.restoreToCount(save);
 }
 /**
  * Alpha and filter live on the single paint, so they affect every shape this glyph draws.
  */
 @Override public void setAlpha(int a){p.setAlpha(a);invalidateSelf();}
 @Override public void setColorFilter(ColorFilter cf){p.setColorFilter(cf);invalidateSelf();}
 /**
  * Strokes leave most pixels transparent, hence TRANSLUCENT.
  */
 @Override public int getOpacity(){return PixelFormat.TRANSLUCENT;}
  }
 // Heart icon path in a 24-unit viewport.
 private static Path heart() { Path h=new Path();h.moveTo(12,20);h.cubicTo(10,18,3,13,3,8);h.cubicTo(3,3,9,2,12,6);h.cubicTo(15,2,21,3,21,8);h.cubicTo(21,13,14,18,12,20);h.close();return h; }
 // Maps a button or menu label to a glyph type; -1 when the label gets no glyph.
 private static int kind(String s){
 if ("Play".equals(s)||"Watch".equals(s)||"Watch now".equals(s)) return 0; if ("Pause".equals(s)) return 1; if ("Subtitles".equals(s)) return 2; if ("Audio language".equals(s)||"Audio".equals(s)) return 3; if ("Fit".equals(s)||"Fill".equals(s)||s.startsWith("Fit (")||s.startsWith("Fill (")) return 4; if ("Channels".equals(s)) return 5; if ("More".equals(s)||"Options".equals(s)) return 6; if ("-10s".equals(s)||"\u221210s".equals(s)) return 7; if ("+10s".equals(s)) return 8; if ("Filters".equals(s)||"Filter".equals(s)) return 9; if ("Favourites".equals(s)) return TYPE_FAVORITES; if ("Add to favourites".equals(s)) return -1; if ("Favourite schedules".equals(s)) return TYPE_FAVORITES; if ("Search".equals(s)||"Find a channel".equals(s)||"Find channel".equals(s)) return TYPE_SEARCH; if ("My sports".equals(s)) return TYPE_SPORTS; return -1;
 }
 /**
  * Rounds density times v; at density 1.5, 14dp becomes 21px.
  */
 private static int dp(Context c,float v){return Math.round(c.getResources().getDisplayMetrics().density*v);} private static final int MUTED=0xFFB7BDCA,WHITE=0xFFF3F4F7;
 /**
  * StateListDrawable takes the first matching entry, so disabled comes first. Pressed, focused and
  * selected each get their own single-state entry, and the empty set comes last as the default.
  * The reflective call clears any background tint so it cannot recolour the new background; it is
  * ignored wherever the method is missing.
  */
 private static GradientDrawable shape(Context c,int bg,int line){GradientDrawable d=new GradientDrawable();d.setColor(bg);d.setCornerRadius(dp(c,12));ButtonBorder172.clear(d,dp(c,1),line);return d;} private static void focus(Button b){Context c=b.getContext();StateListDrawable d=new StateListDrawable();d.addState(new int[]{-android.R.attr.state_enabled},shape(c,0xFF16161A,0xFF303034));for(int s:new int[]{android.R.attr.state_pressed,android.R.attr.state_focused,android.R.attr.state_selected})d.addState(new int[]{s},shape(c,0xFF30343C,0xFFDCE0E6));d.addState(new int[]{},shape(c,0xFF19191E,0xFF2E2E36));try{View.class.getMethod("setBackgroundTintList",ColorStateList.class).invoke(b,new Object[]{null});}catch(Exception ignored){}b.setBackgroundDrawable(d);b.setTextColor(new ColorStateList(new int[][]{new int[]{-android.R.attr.state_enabled},new int[]{}},new int[]{MUTED,WHITE}));}
 /**
  * Only types 2, 3, 6, 9 and the three named types get an icon and background here; compound
  * buttons, unmatched labels and types 0, 1, 4, 5, 7 and 8 are left alone. For Search, My sports
  * or Favourites, the text size becomes 13 when the UI mode type is not television. The call order
  * is icon, focus, then Modern167.button.
  */
 public static void button(Button b){try{if(b==null||(b instanceof CompoundButton))return;int k=kind(b.getText().toString());if(k<0||k==0)return;if(k==1||k==4||k==5||k==7||k==8)return;if(k==TYPE_FAVORITES||k==TYPE_SEARCH||k==TYPE_SPORTS){boolean tv=(b.getResources().getConfiguration().uiMode&Configuration.UI_MODE_TYPE_MASK)!=Configuration.UI_MODE_TYPE_TELEVISION;String t=b.getText().toString();if(tv&&("Search".equals(t)||"My sports".equals(t)||"Favourites".equals(t)))b.setTextSize(13);}icon(b,k);focus(b);Modern167.button(b);}catch(Exception ignored){}}
 /**
  * Gives up if any existing compound drawable is not a Glyph. Above fontScale 1.3 it clears all
  * four drawables when a Glyph sits left or top, and adds none. It returns early when the left
  * Glyph already has this type, so repeated calls are cheap. Bounds must be set because
  * setCompoundDrawables uses the drawable's own bounds; at density 2 on a television that is 32px.
  */
 private static void icon(Button b,int kind){Drawable[] cur=b.getCompoundDrawables();for(Drawable d:cur)if(d!=null&&!(d instanceof Glyph))return;if(b.getResources().getConfiguration().fontScale>1.3f){if(cur[0] instanceof Glyph||cur[1] instanceof Glyph)b.setCompoundDrawables(null,null,null,null);return;}if(cur[0] instanceof Glyph&&((Glyph)cur[0]).type==kind)return;boolean tv=(b.getResources().getConfiguration().uiMode&Configuration.UI_MODE_TYPE_MASK)==Configuration.UI_MODE_TYPE_TELEVISION;Glyph g=new Glyph(kind);int s=dp(b.getContext(),tv?16:14);g.setBounds(0,0,s,s);b.setCompoundDrawables(g,null,null,null);b.setCompoundDrawablePadding(dp(b.getContext(),6));b.setGravity(Gravity.CENTER);b.setPadding(dp(b.getContext(),6),b.getPaddingTop(),dp(b.getContext(),6),b.getPaddingBottom());}
  /**
   * Re-runs icon only for Play or Pause, so the glyph follows the label when it flips; the
   * background is untouched.
   */
  public static void toggle(Button b){if(b==null)return;try{int k=kind(b.getText().toString());if(k==0||k==1)icon(b,k);}catch(Exception ignored){}}
 // Styles every button inside the activity's "controls" view, found by reflection.
 public static void player(Activity a){try{Field f=a.getClass().getDeclaredField("controls");f.setAccessible(true);playerTree((View)f.get(a));}catch(Exception ignored){}}
 /**
  * Depth-first walk that styles each Button it reaches.
  */
 private static void playerTree(View v){if(v instanceof Button)playerButton((Button)v);else if(v instanceof ViewGroup){ViewGroup g=(ViewGroup)v;for(int i=0;i<g.getChildCount();i++)playerTree(g.getChildAt(i));}}
 /**
  * Unlike button, this styles every matched type, including play, pause, fit, channels and skip,
  * and does not exclude compound buttons.
  */
 public static void playerButton(Button b){if(b==null)return;try{int k=kind(b.getText().toString());if(k<0)return;icon(b,k);focus(b);Modern167.button(b);}catch(Exception ignored){}}
 // Guide labels: "ON NOW" becomes a pill, a time range gets a leading clock glyph.
 private static final Pattern TIME=Pattern.compile(".*\\b[0-2]?[0-9]:[0-5][0-9].*[\\u2013\\u2014\\-].*\\b[0-2]?[0-9]:[0-5][0-9].*");
 /**
  * TIME needs two h:mm times in the whole text with an en dash, em dash or hyphen between them.
  * "Now 19:30 - 21:00" matches, but "19:30" alone does not, and neither does text spanning a
  * newline, because "." stops at line breaks. Buttons and edit fields are skipped.
  */
 public static void guide(TextView v){ try{ if(v==null||v instanceof Button||v instanceof EditText)return; String s=v.getText().toString();
   // Only the exact text "ON NOW" becomes a 12dp-rounded pill with 8dp by 3dp padding.
   if("ON NOW".equals(s)){ v.setTextColor(WHITE); v.setBackgroundDrawable(shape(v.getContext(),0xFF1D2026,0xFF30343C)); v.setPadding(dp(v.getContext(),8),dp(v.getContext(),3),dp(v.getContext(),8),dp(v.getContext(),3)); v.setTypeface(Typeface.create("sans-serif-medium",Typeface.NORMAL)); }
   else if(TIME.matcher(s).matches()){ Drawable[] cur=v.getCompoundDrawables(); for(Drawable d:cur) if(d!=null)return; Glyph clock=new Glyph(13); int sz=dp(v.getContext(),14); clock.setBounds(0,0,sz,sz); v.setCompoundDrawables(clock,null,null,null); v.setCompoundDrawablePadding(dp(v.getContext(),6)); } }catch(Exception ignored){} }
 /**
  * Works on a copied array, so the caller's array keeps its entries. A label starting with
  * "Picture" that matches nothing else gets type 4. Each matched item becomes a SpannableString
  * whose whole text carries a MenuMark: an 18dp glyph in a 28dp indent. An empty string is wrapped
  * but gets no span.
  */
 public static CharSequence[] menu(CharSequence[] items,Context c){if(items==null)return null;try{CharSequence[] out=new CharSequence[items.length];System.arraycopy(items,0,out,0,items.length);for(int i=0;i<out.length;i++)if(out[i]!=null){String s=out[i].toString();int k=kind(s);if(k<0&&s.startsWith("Picture"))k=4;if(k>=0){SpannableString x=new SpannableString(out[i]);if(x.length()>0)x.setSpan(new MenuMark(k,dp(c,18),dp(c,28)),0,x.length(),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);out[i]=x;}}return out;}catch(Exception e){return items;}}
 /**
  * One shared paint whose style and colour are set before each shape in heartBadge.
  */
 private static final Paint BADGE=new Paint(Paint.ANTI_ALIAS_FLAG);
 /**
  * With k = scale*0.8, the 24-unit badge starts 29k left of the right edge, so it sits 5k in from
  * the right and 5k down from the top; at scale 1.25, k=1 and the badge is 24px. The heart is
  * moved by 2 and scaled by 0.8333, so its 24 units become 20 and fit between 2 and 22 inside the
  * circle.
  */
 public static void heartBadge(Canvas cv,Drawable d,float scale){Rect r=d.getBounds();float k=scale*0.8f;int save=cv.save();cv.translate(r.right-29*k,r.top+5*k);cv.scale(k,k);BADGE.setStyle(Paint.Style.FILL);BADGE.setColor(0xE6141418);cv.drawCircle(12,12,12,BADGE);BADGE.setStyle(Paint.Style.STROKE);BADGE.setStrokeWidth(0.7f);BADGE.setColor(0x55FFFFFF);cv.drawCircle(12,12,11.6f,BADGE);BADGE.setStyle(Paint.Style.FILL);BADGE.setColor(0xFFF34B62);int sv=cv.save();cv.translate(2,2);cv.scale(0.8333f,0.8333f);cv.drawPath(HEART,BADGE);cv.restoreToCount(sv);cv.restoreToCount(save);}
 /**
  * The indent is reserved on every line, but the glyph is drawn only on the first line. In
  * right-to-left text x is the right edge, so the glyph shifts left by s. It is centred
  * vertically: top 0, bottom 48 and s 36 give y 6.
  */
 private static final class MenuMark implements LeadingMarginSpan {private final Glyph g;private final int s,indent;MenuMark(int k,int s,int i){g=new Glyph(k);this.s=s;indent=i;}public int getLeadingMargin(boolean first){return indent;}public void drawLeadingMargin(Canvas c,Paint p,int x,int dir,int top,int baseline,int bottom,CharSequence text,int start,int end,boolean first,Layout layout){if(!first)return;x=dir==Layout.DIR_LEFT_TO_RIGHT?x:x-s;int y=(top+bottom-s)/2;g.setBounds(x,y,x+s,y+s);g.draw(c);}}
}
