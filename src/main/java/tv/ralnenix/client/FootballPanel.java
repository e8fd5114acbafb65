/*
 * Builds the football screen as a vertical stack: heading and delay notice, a horizontally
 * scrolling row of league buttons, a date row with previous, next and Today controls, a refresh
 * action, a status notice, the match rows and a Back button. The query is final, so every button
 * only reports a choice through Actions, and showing another league or date takes a new panel.
 * render() then fills the notice and rows from a state and snapshot. It skips rebuilding the rows
 * when the same snapshot and currency are shown again.
 */
package tv.ralnenix.client;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

/** Phone, tablet and television football controls with retained selection and focus. */
final class FootballPanel extends LinearLayout {
    interface Actions { void chooseLeague(String code); void chooseDate(String date);
        void refresh(); void source(); void back(); }

    private final Actions actions;
    private final LinearLayout rows;
    private final TextView notice;
    private final Button selectedLeague;
    private final FootballModel.Query query;
    private final boolean television;
    /**
     * Remembers what render() last drew, so a repeat call with the same snapshot and currency
     * leaves the existing rows in place.
     */
    private FootballModel.Snapshot displayedSnapshot;
    private boolean displayedRows;

    FootballPanel(Context context, FootballModel.Query query, Actions actions) {
        super(context);
        this.actions = actions;
        this.query = query;
        // Decided once here; it later makes match rows focusable and enlarges team and score text
        // from 16 to 18 sp.
        this.television = TvUi.television(context);
        setOrientation(VERTICAL);
        setBackgroundColor(TvUi.BG);
        setPadding(dp(12), dp(8), dp(12), dp(8));
        TvUi.heading(this, "Football", null);
        TextView amber = label(FootballModel.DISCLOSURE, 12, TvUi.MUTED);
        addView(amber);

        HorizontalScrollView leagueScroller = new HorizontalScrollView(context);
        leagueScroller.setHorizontalScrollBarEnabled(false);
        leagueScroller.setFillViewport(false);
        LinearLayout leagues = new LinearLayout(context);
        leagues.setGravity(Gravity.CENTER_VERTICAL);
        leagueScroller.addView(leagues, new HorizontalScrollView.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        addView(leagueScroller, new LinearLayout.LayoutParams(-1, -2));
        Button selectedButton = null;
        for (int i = 0; i < FootballModel.CODES.length; i++) {
            final String code = FootballModel.CODES[i];
            Button button = TvUi.navigation(context, FootballModel.LABELS[i],
                    new Runnable() { public void run() { actions.chooseLeague(code); } });
            // The selected state and the ", selected" spoken suffix mark the button for
            // query.league, which Query has already checked is one of CODES, so exactly one button
            // is marked.
            button.setSelected(code.equals(query.league));
            if (code.equals(query.league)) selectedButton = button;
            button.setContentDescription(FootballModel.LABELS[i]
                    + (code.equals(query.league) ? ", selected" : ""));
            button.setPadding(dp(12), dp(6), dp(12), dp(6));
            button.setMinimumHeight(dp(48));
            LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(-2, -2);
            buttonParams.rightMargin = dp(4);
            leagues.addView(button, buttonParams);
        }
        selectedLeague = selectedButton;
        final Button revealed = selectedButton;
        // Posted because button positions are only known after layout; it scrolls the selected
        // league into view with a 12dp lead margin.
        leagueScroller.post(new Runnable() { public void run() {
            if (revealed != null) {
                leagueScroller.smoothScrollTo(Math.max(0, revealed.getLeft() - dp(12)), 0);
            }
        }});

        LinearLayout phone = new LinearLayout(context);
        phone.setOrientation(VERTICAL);
        addView(phone, new LinearLayout.LayoutParams(-1, -2));
        LinearLayout dateRow = new LinearLayout(context);
        dateRow.setGravity(Gravity.CENTER_VERTICAL);
        phone.addView(dateRow, new LinearLayout.LayoutParams(-1, -2));
        Button previous;
        Button next;
        Button today;

        // Today is read from the device clock in the query's zone and bounds date navigation to
        // seven days either side.
        String currentDate = FootballModel.date(System.currentTimeMillis(), query.zone);
        float fontScale = context.getResources().getConfiguration().fontScale;
        int widthDp = context.getResources().getConfiguration().screenWidthDp;
        // 24dp is removed for the panel's 12dp side paddings before the compact test; a 380dp
        // screen is tested at 356 and goes compact.
        boolean compact = FootballLayout.compactDate(widthDp - 24, fontScale);
        previous = TvUi.textAction(context, "\u2039", new Runnable() { public void run() {
            actions.chooseDate(FootballModel.shift(query.date, -1, query.zone)); }});
        previous.setContentDescription("Previous day");
        // Enabled only while the shown date is after today minus seven days; yyyy-MM-dd strings
        // compare lexically in date order, so with today 2024-05-10 the button is disabled at
        // 2024-05-03.
        previous.setEnabled(query.date.compareTo(FootballModel.shift(currentDate, -7, query.zone)) > 0);
        dateRow.addView(previous, new LinearLayout.LayoutParams(
                dp(FootballLayout.dateArrowWidth(fontScale)), -2));
        TextView day = label(FootballLayout.day(query, Locale.getDefault()), 16, TvUi.TEXT);
        day.setGravity(Gravity.CENTER);
        day.setContentDescription(FootballLayout.accessibleDay(query, Locale.getDefault()));
        dateRow.addView(day, new LinearLayout.LayoutParams(0, -2, 1));
        next = TvUi.textAction(context, "\u203a", new Runnable() { public void run() {
            actions.chooseDate(FootballModel.shift(query.date, 1, query.zone)); }});
        next.setContentDescription("Next day");
        // Mirrors the previous button, disabled once the shown date reaches today plus seven days.
        next.setEnabled(query.date.compareTo(FootballModel.shift(currentDate, 7, query.zone)) < 0);
        dateRow.addView(next, new LinearLayout.LayoutParams(
                dp(FootballLayout.dateArrowWidth(fontScale)), -2));
        today = TvUi.textAction(context, "Today", new Runnable() { public void run() {
            // Re-reads the clock at click time, so it still lands on the current date if the panel
            // stayed open past midnight.
            actions.chooseDate(FootballModel.date(System.currentTimeMillis(), query.zone)); }});
        today.setContentDescription("Show today's fixtures");
        LinearLayout actionLine = new LinearLayout(context);
        actionLine.setGravity(Gravity.CENTER_VERTICAL);
        // In compact mode Today and Refresh share a second line with equal weights; otherwise
        // Today joins the date row and Refresh sits alone on the action line at its natural width.
        if (compact) actionLine.addView(today, new LinearLayout.LayoutParams(0, -2, 1));
        else dateRow.addView(today, new LinearLayout.LayoutParams(-2, -2));
        Button refresh = TvUi.textAction(context, "Refresh", actions::refresh);
        refresh.setContentDescription("Refresh football scores");
        actionLine.addView(refresh, new LinearLayout.LayoutParams(
                compact ? 0 : -2, -2, compact ? 1 : 0));
        phone.addView(actionLine, new LinearLayout.LayoutParams(-1, -2));

        notice = label("Loading fixtures\u2026", 12, TvUi.MUTED);
        phone.addView(notice);
        rows = new LinearLayout(context);
        rows.setOrientation(VERTICAL);
        phone.addView(rows, new LinearLayout.LayoutParams(-1, -2));
        Button back = TvUi.textAction(context, "Back", actions::back);
        phone.addView(back);
        SportsCompact.panel(this);
    }

    private int dp(int value) { return TvUi.dp(getContext(), value); }

    private TextView label(String value, int sizeSp, int color) {
        TextView view = TvUi.text(getContext(), value, sizeSp, color);
        view.setPadding(0, dp(3), 0, dp(3));
        return view;
    }

    /**
     * The league button marked selected in the constructor.
     */
    Button selectedFocus() { return selectedLeague; }

    void render(FootballModel.State state, FootballModel.Snapshot snapshot, String failure) {
        String text;
        switch (state) {
            case LOADING: text = "Loading fixtures\u2026"; break;
            case EMPTY: text = "No supplied fixtures for this league and local date."; break;
            case STALE: text = "Saved scores need refreshing. They are not current."; break;
            case ERROR: text = failure == null ? "Scores unavailable. Try again later." : failure; break;
            default: text = "";
        }
        // The fetch stamp goes on a new line after any status text, or stands alone for READY,
        // whose text is empty.
        if (snapshot != null) text += (text.isEmpty() ? "" : "\n") + snapshot.stamp(Locale.getDefault());
        notice.setText(text);
        // Rows are shown only for a non-error snapshot whose league and date match this panel's
        // query; a snapshot for another selection leaves the list empty.
        boolean current = snapshot != null && state != FootballModel.State.ERROR
                && snapshot.query.league.equals(query.league)
                && snapshot.query.date.equals(query.date);
        // Identity comparison: the same snapshot object with the same currency skips rebuilding
        // but still runs the trailing calls, so they see every render.
        if (displayedSnapshot == snapshot && displayedRows == current) {
            tv.ralnenix.client.sports.FootballEmpty.show(this.rows, current);
            tv.ralnenix.client.premium.Bridge.football(this, state, snapshot, failure);
            SportsCompact.rendered(this);
            return;
        }
        LinearLayout rows = this.rows;
        // The old rows are cleared and the memo is updated before either branch, so a non-current
        // render also empties the list.
        rows.removeAllViews();
        displayedSnapshot = snapshot;
        displayedRows = current;
        if (!current) {
            tv.ralnenix.client.sports.FootballEmpty.show(rows, current);
            tv.ralnenix.client.premium.Bridge.football(this, state, snapshot, failure);
            SportsCompact.rendered(this);
            return;
        }
        for (FootballModel.Match match : snapshot.matches) {
            LinearLayout row = new LinearLayout(getContext());
            row.setOrientation(VERTICAL);
            row.setPadding(dp(12), dp(8), dp(12), dp(8));
            row.setBackground(TvUi.panel(TvUi.SURFACE, dp(6)));
            team(row, match.home, match.homeScore);
            team(row, match.away, match.awayScore);
            String detailText = FootballLayout.status(match) + " \u00b7 "
                    + match.localTime(query.zone, Locale.getDefault());
            // A missing score is spelled out in the detail line as well as shown by the dash in
            // each score column.
            if (match.homeScore == null) detailText += " \u00b7 Score not supplied";
            TextView detail = label(detailText, 12, TvUi.MUTED);
            detail.setPadding(0, dp(5), 0, 0);
            row.addView(detail, new LinearLayout.LayoutParams(-1, -2));
            // One spoken description covers the whole card, combining teams, score text, status
            // and kickoff time.
            row.setContentDescription(match.home + " versus " + match.away + ", "
                    + match.score() + ", " + FootballLayout.status(match) + ", "
                    + match.localTime(query.zone, Locale.getDefault()));
            row.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
            // Cards are focusable only on television; the focus listener swaps between two
            // drawables, replacing the background set above.
            row.setFocusable(television);
            row.setOnFocusChangeListener(new android.view.View.OnFocusChangeListener() {
                public void onFocusChange(android.view.View view, boolean focused) {
                    row.setBackgroundResource(focused ? R.drawable.channel_focus
                            : R.drawable.channel_surface);
                }
            });
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
            params.bottomMargin = dp(6);
            this.rows.addView(row, params);
        }
        tv.ralnenix.client.sports.FootballEmpty.show(this.rows, current);
        tv.ralnenix.client.premium.Bridge.football(this, state, snapshot, failure);
        SportsCompact.rendered(this);
    }

    /**
     * Builds one line of a card: the team name takes the remaining width and the score sits
     * right-aligned in a fixed column from FootballLayout.scoreWidth, so scores line up across
     * cards.
     */
    private void team(LinearLayout parent, String name, Integer score) {
        LinearLayout row = new LinearLayout(getContext());
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setBaselineAligned(false);
        TextView team = label(name, television ? 18 : 16, TvUi.TEXT);
        row.addView(team, new LinearLayout.LayoutParams(0, -2, 1));
        TextView value = label(FootballLayout.score(score), television ? 18 : 16, TvUi.TEXT);
        value.setGravity(Gravity.END);
        value.setTypeface(android.graphics.Typeface.create("sans-serif-medium",
                android.graphics.Typeface.NORMAL));
        LinearLayout.LayoutParams valueParams = new LinearLayout.LayoutParams(dp(
                FootballLayout.scoreWidth(getResources().getConfiguration().fontScale)), -2);
        valueParams.leftMargin = dp(8);
        row.addView(value, valueParams);
        parent.addView(row, new LinearLayout.LayoutParams(-1, -2));
    }
}
