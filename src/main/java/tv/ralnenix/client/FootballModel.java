/*
 * Validates supplied match data and turns league choices and local calendar dates into instants
 * and UTC date bounds. A Query fixes a league, a local date and a cloned zone, and derives the UTC
 * dates covering that local day. Match rejects bad ids, texts, statuses and scores at
 * construction. Snapshot checks a fetched list against its Query, keeps only matches kicking off
 * on the query's local day, sorts them and classifies freshness against a supplied clock. The
 * static helpers parse and format yyyy-MM-dd strictly in a given zone and are shared by all three.
 */
package tv.ralnenix.client;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

/** Pure football-data.org result and zone model. */
final class FootballModel {
    /**
     * CODES and LABELS are parallel arrays, so the index returned by league() picks the label for
     * a code.
     */
    static final String[] CODES = { "PL", "PD", "SA", "BL1", "FL1" };
    static final String[] LABELS = { "Premier League", "La Liga", "Serie A", "Bundesliga", "Ligue 1" };
    static final String ATTRIBUTION = "Data provided by football-data.org";
    static final String DISCLOSURE = "Scores may be delayed";
    /**
     * Age thresholds for Snapshot.state: 5 minutes fresh, 24 hours before error, and 1 minute of
     * tolerated clock skew into the future.
     */
    static final long FRESH_MS = 300_000L;
    static final long MAX_AGE_MS = 86_400_000L;
    static final long FUTURE_MS = 60_000L;
    static final int MAX_MATCHES = 256;

    static int league(String code) {
        for (int i = 0; i < CODES.length; i++) if (CODES[i].equals(code)) return i;
        throw new IllegalArgumentException("Unsupported league");
    }

    static String text(String s) {
        // Rejects null, empty, over 160 chars or surrounding whitespace, then any control
        // character; an accepted string is returned unchanged.
        if (s == null || s.isEmpty() || s.length() > 160 || !s.equals(s.trim()))
            throw new IllegalArgumentException("Invalid supplied text");
        for (int i = 0; i < s.length(); i++) if (Character.isISOControl(s.charAt(i)))
            throw new IllegalArgumentException("Invalid supplied text");
        return s;
    }

    static SimpleDateFormat format(String pattern, TimeZone zone, Locale locale) {
        SimpleDateFormat value = new SimpleDateFormat(pattern, locale);
        // Non-lenient parsing refuses out-of-range fields such as month 13 instead of rolling them
        // into the next year.
        value.setLenient(false);
        value.setTimeZone(zone);
        return value;
    }

    static long day(String date, TimeZone zone) {
        if (date == null || !date.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}"))
            throw new IllegalArgumentException("Invalid date");
        try {
            Date parsed = format("yyyy-MM-dd", zone, Locale.ROOT).parse(date);
            // Formatting the parsed instant back and comparing it to the input rejects any string
            // that does not reproduce exactly.
            if (!format("yyyy-MM-dd", zone, Locale.ROOT).format(parsed).equals(date))
                throw new IllegalArgumentException("Invalid date");
            return parsed.getTime();
        } catch (ParseException failure) {
            throw new IllegalArgumentException("Invalid date");
        }
    }

    static String date(long instant, TimeZone zone) {
        return format("yyyy-MM-dd", zone, Locale.ROOT).format(new Date(instant));
    }

    static String shift(String date, int days, TimeZone zone) {
        java.util.Calendar calendar = java.util.Calendar.getInstance(zone);
        calendar.setTimeInMillis(day(date, zone));
        // Adding calendar days rather than 24-hour blocks keeps the result on the intended date
        // across daylight-saving changes; shift("2024-01-31", 1, zone) gives "2024-02-01".
        calendar.add(java.util.Calendar.DATE, days);
        return date(calendar.getTimeInMillis(), zone);
    }

    enum State { LOADING, READY, EMPTY, STALE, ERROR }

    static final class Query {
        final String league;
        final String date;
        final String from;
        final String to;
        final TimeZone zone;

        Query(String league, String date, TimeZone zone) {
            league(league);
            if (zone == null) throw new IllegalArgumentException("Missing time zone");
            this.league = league;
            // Cloned so later changes to the caller's mutable TimeZone object cannot alter this
            // query.
            this.zone = (TimeZone) zone.clone();
            this.date = date;
            // from and to are the UTC dates of the first and last millisecond of the local day; in
            // a UTC+2 zone, 2024-05-10 gives from 2024-05-09 and to 2024-05-10.
            long start = day(date, this.zone);
            java.util.Calendar next = java.util.Calendar.getInstance(this.zone);
            next.setTimeInMillis(start);
            next.add(java.util.Calendar.DATE, 1);
            TimeZone utc = TimeZone.getTimeZone("UTC");
            this.from = date(start, utc);
            this.to = date(next.getTimeInMillis() - 1, utc);
        }

        boolean includes(Match match) {
            // Membership uses the kickoff's date in the query's zone, not its UTC date, plus an
            // exact league match.
            return league.equals(match.league) && date.equals(date(match.kickoff, zone));
        }
    }

    static final class Match {
        final long id;
        final String league;
        final String home;
        final String away;
        final String status;
        final long kickoff;
        final long sourceUpdated;
        final Integer homeScore;
        final Integer awayScore;

        Match(long id, String league, String home, String away, String status, long kickoff,
                long updated, Integer homeScore, Integer awayScore) {
            if (id <= 0 || kickoff <= 0 || updated <= 0)
                throw new IllegalArgumentException("Invalid identity/time");
            league(league);
            this.id = id;
            this.league = league;
            this.home = text(home);
            this.away = text(away);
            if (!java.util.Arrays.asList("SCHEDULED", "TIMED", "IN_PLAY", "PAUSED", "FINISHED",
                    "SUSPENDED", "POSTPONED", "CANCELLED", "AWARDED").contains(status))
                throw new IllegalArgumentException("Unknown supplied status");
            // Scores must be both present or both null; when present, each lies in 0..999.
            if (homeScore == null ^ awayScore == null || homeScore != null
                    && (homeScore < 0 || awayScore < 0 || homeScore > 999 || awayScore > 999))
                throw new IllegalArgumentException("Invalid supplied score");
            this.status = status;
            this.kickoff = kickoff;
            this.sourceUpdated = updated;
            this.homeScore = homeScore;
            this.awayScore = awayScore;
        }

        String score() {
            return homeScore == null ? "Score not supplied" : homeScore + " \u2013 " + awayScore;
        }

        String status() {
            switch (status) {
                case "IN_PLAY": return "In progress \u00b7 delayed";
                case "PAUSED": return "Interval \u00b7 delayed";
                case "FINISHED": return "Finished";
                case "SCHEDULED":
                case "TIMED": return "Scheduled";
                case "POSTPONED": return "Postponed";
                case "CANCELLED": return "Cancelled";
                case "AWARDED": return "Awarded";
                // Only SUSPENDED reaches this branch, since the constructor rejects every status
                // not handled above.
                default: return "Suspended";
            }
        }

        String localTime(TimeZone zone, Locale locale) {
            return format("HH:mm z", zone, locale).format(new Date(kickoff));
        }
    }

    static final class Snapshot {
        final Query query;
        final List<Match> matches;
        final long fetched;
        final boolean upstreamStale;

        Snapshot(Query query, List<Match> supplied, long fetched, boolean upstreamStale) {
            // More than 256 entries or a non-positive fetch time is refused outright.
            if (query == null || supplied == null || supplied.size() > MAX_MATCHES || fetched <= 0)
                throw new IllegalArgumentException("Invalid snapshot");
            this.query = query;
            this.fetched = fetched;
            this.upstreamStale = upstreamStale;
            Set<Long> seen = new HashSet<Long>();
            List<Match> retained = new java.util.ArrayList<Match>();
            for (Match match : supplied) {
                // A null entry, another league, a repeated id or an update stamped more than a
                // minute after the fetch fails the whole snapshot, while a valid match on another
                // local day is silently dropped.
                if (match == null || !query.league.equals(match.league)
                        || !seen.add(Long.valueOf(match.id))
                        || match.sourceUpdated > fetched + FUTURE_MS)
                    throw new IllegalArgumentException("Invalid snapshot mapping");
                if (query.includes(match)) retained.add(match);
            }
            // Ordered by kickoff, with id breaking ties so equal kickoffs keep a stable order.
            Collections.sort(retained, new Comparator<Match>() {
                public int compare(Match left, Match right) {
                    int time = Long.compare(left.kickoff, right.kickoff);
                    return time != 0 ? time : Long.compare(left.id, right.id);
                }
            });
            matches = Collections.unmodifiableList(retained);
        }

        State state(long now) {
            // A fetch time over a minute ahead of now, or older than a day, is an error; fetched
            // 10 minutes ago gives STALE, and 2 minutes ago gives READY or EMPTY unless
            // upstreamStale is set.
            if (fetched > now + FUTURE_MS || now - fetched > MAX_AGE_MS) return State.ERROR;
            if (upstreamStale || now - fetched > FRESH_MS) return State.STALE;
            return matches.isEmpty() ? State.EMPTY : State.READY;
        }

        String stamp(Locale locale) {
            return "Updated " + format("d MMM HH:mm z", query.zone, locale).format(new Date(fetched));
        }
    }
}
