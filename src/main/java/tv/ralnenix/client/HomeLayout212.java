/*
 * Pure helpers for home shelves: a column count from width in dp, reduced at larger font scales;
 * the tile width left after gaps; and cleanup of titles, headings and bare movie or series labels.
 */
package tv.ralnenix.client;

public final class HomeLayout212{
/**
 * Example: 411 dp gives 3 columns; at font scale 1.3 it drops to 2; the result is never below 2.
 */
public static int columns(int w,float s){int c=w>=900?6:w>=700?5:w>=540?4:w>=328?3:2;if(s>1.25f)c--;if(s>1.65f)c--;return Math.max(2,c);}
public static int tileWidth(int available,int columns,int gap){return Math.max(1,(available-gap*(columns-1))/columns);}
/**
 * Falls back to the original string if stripping would leave nothing.
 */
public static String title(String s){if(s==null)return"";String c=s.trim().replaceFirst("^(?:NF|DO)\\s+-\\s+","").replaceFirst("\\s+\\((?:19|20)[0-9]{2}\\)\\s*$","").trim();return c.length()==0?s:c;}
public static boolean redundant(String s){return s!=null&&s.trim().matches("(?i)(?:[0-9]+\\s*[·]\\s*)?(?:MOVIE|SERIES)");}
public static String heading(String s){if("Top 12 Movies".equals(s))return"Movie picks";if("Top 12 Series".equals(s))return"Series picks";if("Recently Added".equals(s))return"Recently added";return s;}
}
