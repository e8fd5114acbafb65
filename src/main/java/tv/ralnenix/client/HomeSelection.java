/*
 * Picks up to 48 titles whose category is not hidden and whose name Presentation.featureable
 * accepts. If any of them has a positive added date, only dated titles are returned, newest first.
 * Otherwise the first 48 are returned in input order. ProviderBody.cancelled is called before each
 * title is examined.
 */
package tv.ralnenix.client;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Set;

import tv.ralnenix.client.premium.HomeData;

/** Bounded selection of home titles, newest first when added dates are known. */
final class HomeSelection{
static final int LIMIT=48;

static List<OnDemand.Title>select(List<OnDemand.Title>full,Set<String>hidden)throws IOException{
// Min-heap with the oldest date at the head, and among equal dates the later input position.
// Polling past 48 therefore evicts those first, keeping the 48 newest with earlier items winning
// ties.
PriorityQueue<Entry>recent=new PriorityQueue<Entry>(LIMIT,(a,b)->a.row.added==b.row.added?Long.compare(b.order,a.order):Long.compare(a.row.added,b.row.added));
ArrayList<OnDemand.Title>naturalOrder=new ArrayList<OnDemand.Title>();long ordinal=0;
// position counts every input title, including skipped ones, so it only orders entries. Undated
// titles still fill naturalOrder.
for(OnDemand.Title title:full){ProviderBody.cancelled();long position=ordinal++;if(hidden.contains(title.category)||!Presentation.featureable(title.name))continue;if(naturalOrder.size()<LIMIT)naturalOrder.add(title);if(title.added<=0)continue;recent.add(new Entry(title,position));if(recent.size()>LIMIT)recent.poll();}
if(recent.isEmpty())return Collections.unmodifiableList(naturalOrder);
// Sorts newest first, with equal dates in input order.
ArrayList<Entry>newest=new ArrayList<Entry>(recent);Collections.sort(newest,(a,b)->a.row.added==b.row.added?Long.compare(a.order,b.order):Long.compare(b.row.added,a.row.added));
ArrayList<OnDemand.Title>result=new ArrayList<OnDemand.Title>();for(Entry e:newest)result.add(e.row);return Collections.unmodifiableList(result);
}

/**
 * Any throwable from HomeData.library, checked ones included, is rethrown as-is without wrapping.
 * The generic rethrow lets a checked exception leave this method even though it declares no throws
 * clause.
 */
static List library(OnDemand.Catalogue catalogue,Set hidden){try{return HomeData.library(catalogue,hidden);}catch(Throwable t){throw rethrow(t);}}

/** Rethrows any throwable unchecked. */
@SuppressWarnings("unchecked")
private static <T extends Throwable>RuntimeException rethrow(Throwable thrown)throws T{throw (T)thrown;}

private static final class Entry{final OnDemand.Title row;final long order;Entry(OnDemand.Title r,long o){row=r;order=o;}}
}
