/*
 * Restyles one settings dialog in place: a window-tagged view tree holding a search field with a
 * fixed hint, a panel of captions and quick buttons, and a list whose adapter has one exact class
 * name. apply() finds that search field and reuses the Model stored on an ancestor, or builds one
 * with install(). It then restyles each attached list row, the panel captions and the dialog
 * window. row() is public so it can also be run on each row as the adapter produces it. View tags
 * record what has already been styled, so repeated passes reapply only what differs.
 */
package tv.ralnenix.premium;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

public final class VisibilityPolish {
	/**
	 * Tag key for the StateListDrawable that skin() built for a view; owns() tests for it.
	 */
	private static final int SKIN = 2131721362;
	/**
	 * Tag key for the last two-line text row() rendered on a label, so a label whose rewritten
	 * text no longer parses is still restyled.
	 */
	private static final int RENDER = 2131721363;
	/**
	 * Tag key under which install() stores the Model on the panel.
	 */
	private static final int KEY = 2131721361;

	/**
	 * Views found once by install() and reused on later passes; wide selects the two-column
	 * layout.
	 */
	private static final class Model {
		LinearLayout panel;
		EditText search;
		ListView list;
		Button[] quick;
		boolean wide;
	}

	/**
	 * Draws a 24-unit checkbox scaled to its bounds: state 0 is a dark box with a grey outline, 1
	 * is a light box with a dash, 2 is a light box with a tick.
	 */
	private static final class Selection extends Drawable {
		final int state;
		final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

		Selection(Context c, int value) {
			state = value;
			// Bounds are set here because setCompoundDrawables() sizes a drawable by its bounds,
			// not its intrinsic size.
			setBounds(0, 0, dp(c, 22), dp(c, 22));
		}

		public void draw(Canvas canvas) {
			Rect b = getBounds();
			int save = canvas.save();
			canvas.translate(b.left, b.top);
			// Maps the 24x24 design grid onto the bounds; 22dp at density 2 is 44px, so each unit
			// is about 1.83px.
			canvas.scale(b.width() / 24.0f, b.height() / 24.0f);
			paint.setStrokeWidth(1.7f);
			paint.setStrokeJoin(Paint.Join.ROUND);
			paint.setStrokeCap(Paint.Cap.ROUND);
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(state == 0 ? 0xff202020 : 0xffeeeeee);
			canvas.drawRoundRect(2, 2, 22, 22, 4, 4, paint);
			paint.setStyle(Paint.Style.STROKE);
			paint.setColor(state == 0 ? 0xff777777 : 0xffeeeeee);
			canvas.drawRoundRect(2, 2, 22, 22, 4, 4, paint);
			// The dark stroke shows only on the light box of states 1 and 2; state 0 draws no
			// glyph.
			paint.setColor(0xff111111);
			if (state == 2) {
				Path path = new Path();
				path.moveTo(7, 12);
				path.lineTo(10, 15);
				path.lineTo(17, 8);
				canvas.drawPath(path, paint);
			} else if (state == 1) {
				canvas.drawLine(7, 12, 17, 12, paint);
			}
			canvas.restoreToCount(save);
		}

		public void setAlpha(int alpha) {
			paint.setAlpha(alpha);
		}

		public void setColorFilter(ColorFilter filter) {
			paint.setColorFilter(filter);
		}

		public int getOpacity() {
			return PixelFormat.TRANSLUCENT;
		}
	}

	/**
	 * A root qualifies only when it carries a Window tag and holds the hinted search field outside
	 * any AdapterView.
	 */
	public static boolean matches(View root) {
		return root != null
				&& root.getTag(2131721073) instanceof Window
				&& search(root) != null;
	}

	public static void apply(View root) {
		try {
			EditText query = search(root);
			// The search field's direct LinearLayout parent becomes the panel, so any other
			// nesting leaves the dialog untouched.
			if (query == null || !(query.getParent() instanceof LinearLayout))
				return;
			// Reuse the model stored on an ancestor by an earlier pass.
			Model model = null;
			// Walks up from the search field, because after a wide rebuild the field sits inside
			// new containers below the tagged panel.
			for (View view = query; view != null; view = view.getParent() instanceof View ? (View) view.getParent() : null)
				if (view.getTag(KEY) instanceof Model) {
					model = (Model) view.getTag(KEY);
					break;
				} if (model == null) {
					LinearLayout panel = (LinearLayout) query.getParent();
					// If several ListView children exist, the last one is kept.
					ListView found = null; for (int i = 0; i < panel.getChildCount(); i++) if (panel.getChildAt(i) instanceof ListView) found = (ListView) panel.getChildAt(i);
					// Styling goes ahead only for the expected adapter class; any other list
					// returns before anything is changed.
					if (found == null || found.getAdapter() == null
							|| !found.getAdapter().getClass().getName().equals("tv.ralnenix.client.CountryVisibility$3"))
						return;
					model = install(panel, query, found);
				} for (int i = 0; i < model.list.getChildCount(); i++) row(model.list.getChildAt(i), model.list);
				// Captions are revisited on every pass, since the list's count caption can change
				// text after each selection.
				for (int i = 0; i < model.panel.getChildCount(); i++) captionTree(model.panel.getChildAt(i), model);
				window(root, model);
		} catch (Exception ignored) {
			// Styling failures leave the dialog as it is.
		}
	}

	/**
	 * Recursively visits the panel, skipping the list, search field and buttons, and rewrites only
	 * the two known caption texts.
	 */
	private static void captionTree(View view, Model model) {
		if (view == model.list || view == model.search || view instanceof Button) return;
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			String value = text.getText().toString();
			if (value.startsWith("Selected = visible.")) {
				text.setText("Choose which categories appear in Live TV. Favourites stay saved.");
				type(text, 13, 0xffb4b4b4, false);
			} else if (value.startsWith("Show ")) {
				// The comparison avoids a setText() that would only repeat the same string.
				String counted = VisibilityRules.count(value);
				if (!counted.equals(value)) text.setText(counted);
				type(text, 13, 0xffeeeeee, true);
			}
		} else if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) captionTree(((ViewGroup) view).getChildAt(i), model);
	}

	/**
	 * Builds the Model, restyles the panel once, and picks a layout: two columns when wide,
	 * otherwise a stacked form with a height-limited list.
	 */
	private static Model install(LinearLayout panel, EditText query, ListView existing) {
		Context c = panel.getContext();
		Model model =new Model();
		model.panel = panel; model.search = query; model.list = existing;
		DisplayMetrics metrics = c.getResources().getDisplayMetrics();
		// Converts the screen to dp; 1920x1080px at density 2 gives 960x540dp.
		int dpWidth = Math.round(metrics.widthPixels / metrics.density);
		int dpHeight = Math.round(metrics.heightPixels / metrics.density);
		model.wide = VisibilityRules.wide(isTelevision(c), dpWidth, dpHeight);
		LinearLayout quick = null;
		// The last LinearLayout child other than the list is taken as the quick-button row.
		for (int i = 0; i < panel.getChildCount(); i++) if (panel.getChildAt(i) instanceof LinearLayout
				&& panel.getChildAt(i) != existing) quick = (LinearLayout) panel.getChildAt(i);
		// The throw reaches apply()'s catch before KEY is set, so the next pass tries install()
		// again.
		if (quick == null) throw new IllegalStateException("Missing native category controls");
		ArrayList<Button> quickButtons = new ArrayList<Button>();
		for (int i = 0; i < quick.getChildCount(); i++)
			if (quick.getChildAt(i) instanceof Button) quickButtons.add((Button) quick.getChildAt(i));
		model.quick = quickButtons.toArray(new Button[0]);
		// Once the model is stored, later apply() calls find it and install() never runs again for
		// this panel.
		panel.setTag(KEY, model);
		panel.setTag("studio-category-visibility");
		panel.setBackgroundColor(0xff181818);
		setPaddingIfChanged(panel, dp(c, 16), dp(c, 12), dp(c, 16), dp(c, 12));

		type(query, 15, 0xffffffff, false);
		query.setHintTextColor(0xff8f8f8f);
		skin(query, false, false);
		setPaddingIfChanged(query, dp(c, 14), dp(c, 10), dp(c, 14), dp(c, 10));
		query.setMinimumHeight(dp(c, 48));
		ensureViewId(query);

		ensureViewId(existing);
		// Flat list surface: thin dividers, no selector highlight and no scroll bar.
		existing.setDivider(new ColorDrawable(0xff303030)); existing.setDividerHeight(dp(c, 1));
		existing.setCacheColorHint(0); existing.setBackgroundColor(Color.TRANSPARENT); existing.setSelector(new ColorDrawable(0));

		existing.setVerticalScrollBarEnabled(false);
		existing.setClipToPadding(false); setPaddingIfChanged(existing, 0, dp(c, 4), 0, dp(c, 4));
		for (Button button : model.quick) {
			if (button.getText().toString().equals("Select all")) button.setText("Show all");
			else if (button.getText().toString().equals("Clear all")) button.setText("Hide all");
			button(button, false, false);
		}
		if (model.wide) {
			// Focus is captured before removeAllViews() detaches the focused view, and restored
			// after the rebuild.
			View keepFocus = panel.findFocus();
			ArrayList<View> navigation = new ArrayList<View>();
			// Every child except the list keeps its order and moves into the scrolling left
			// column.
			for (int i = 0; i < panel.getChildCount(); i++) if (panel.getChildAt(i) != existing) navigation.add(panel.getChildAt(i));
			panel.removeAllViews();
			LinearLayout navigationColumn = new LinearLayout(c); navigationColumn.setOrientation(LinearLayout.VERTICAL);
			for (View view : navigation) {LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, -2); p.bottomMargin = dp(c, 12); navigationColumn.addView(view, p);}
			quick.setOrientation(LinearLayout.VERTICAL);
			for (Button button : model.quick) {LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, -2); p.bottomMargin =dp(c, 8); button.setLayoutParams(p);}
			ScrollView navigationScroller = new ScrollView(c);
			navigationScroller.setFillViewport(false);
			navigationScroller.setVerticalScrollBarEnabled(false);
			navigationScroller.addView(navigationColumn, new FrameLayout.LayoutParams(-1, -2));
			panel.setOrientation(LinearLayout.HORIZONTAL);
			// The left column gets a fixed width, 200dp on TV and 210dp otherwise, and the list
			// takes the remaining width through weight 1.
			panel.addView(navigationScroller, new LinearLayout.LayoutParams(dp(c, isTelevision(c) ? 200 : 210), -1));
			LinearLayout.LayoutParams listParams = new LinearLayout.LayoutParams(0, -1, 1);
			listParams.leftMargin = dp(c, 16);
			panel.addView(existing, listParams);
			ViewGroup.LayoutParams params = panel.getLayoutParams();
			// Panel height in dp is screen height minus 180 times a font scale of at least 1,
			// clamped to 120..380; 540dp at scale 1.3 gives 540-234=306.
			if (params != null) { params.height = dp(c, Math.max(120, Math.min(380, dpHeight - Math.round(180 * Math.max(1f, c.getResources().getConfiguration().fontScale))))); panel.setLayoutParams(params); }
			// Builds the D-pad chain: search, then each quick button in turn, then the list, with
			// right from any button going to the list.
			int first = model.quick.length; for (int i = 0; i < first; i++) {
				if (i > 0) model.quick[i].setNextFocusUpId(model.quick[i - 1].getId());
				model.quick[i].setNextFocusDownId(i + 1 < first ? model.quick[i+1].getId() : existing.getId());
				model.quick[i].setNextFocusRightId(existing.getId()); }
			if (first > 0) { query.setNextFocusDownId(model.quick[0].getId()); model.quick[0].setNextFocusUpId(query.getId()); }
			if (keepFocus != null) keepFocus.requestFocus();
			return model;
		}

		ViewGroup.LayoutParams params = query.getLayoutParams();
		// Let the search field take its natural height.
		params.height = ViewGroup.LayoutParams.WRAP_CONTENT; query.setLayoutParams(params);
		LinearLayout.LayoutParams qp = new LinearLayout.LayoutParams(-1, -2);
		qp.topMargin = dp(c, 12); qp.bottomMargin = dp(c, 12); quick.setLayoutParams(qp);
		quick.setGravity(Gravity.CENTER_VERTICAL);
		for (int i = 0; i < model.quick.length; i++) {
			Button button = model.quick[i];
			// Equal weights split the row width across the buttons, with 8dp gaps after the first.
			LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(0, -2, 1);
			if (i > 0) params2.leftMargin = dp(c, 8); button.setLayoutParams(params2);
		}

		ViewGroup.LayoutParams listParams = existing.getLayoutParams();
		// List height is screen dp minus 360 times the font scale, clamped to 100..360; 800dp at
		// scale 1 gives 440, capped to 360, and 400dp gives 40, raised to 100.
		listParams.height = dp(c, Math.max(100, Math.min(360, dpHeight - Math.round(360 * Math.max(1f, c.getResources().getConfiguration().fontScale)))));
		existing.setLayoutParams(listParams);
		return model;
	}

	/**
	 * Works only on rows of the expected adapter that hold exactly a TextView label followed by a
	 * Button; any failure leaves the row as it was.
	 */
	public static void row(View view, ViewGroup parent) {
		try {
			if (!(parent instanceof ListView)
					|| ((ListView) parent).getAdapter() == null
					|| !((ListView) parent).getAdapter().getClass().getName()
							.equals("tv.ralnenix.client.CountryVisibility$3")) return;
			if (!(view instanceof LinearLayout) || ((LinearLayout) view).getChildCount() != 2
					|| !(((LinearLayout) view).getChildAt(0) instanceof TextView)
					|| !(((LinearLayout) view).getChildAt(1) instanceof Button)) return;
			LinearLayout row = (LinearLayout) view;
			TextView label = (TextView) row.getChildAt(0);
			Button edit = (Button) row.getChildAt(1);
			Context c = view.getContext();
			String raw = label.getText().toString();
			// Read before parsing, because a label already rewritten may no longer parse.
			Object rendered = label.getTag(RENDER);
			VisibilityRules.Row state = VisibilityRules.parse(raw);
			// A row that does not parse and was never rendered is left unstyled.
			if (state != null) {
				String rendering = state.country + "\n" + state.caption();
				SpannableString text = new SpannableString(rendering);
				// The caption spans start after the newline; for a country text of six characters
				// they begin at index 7 and run to the end.
				text.setSpan(new RelativeSizeSpan(0.76f), state.country.length() + 1, rendering.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				text.setSpan(new ForegroundColorSpan(0xffa8a8a8), state.country.length() + 1, rendering.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				label.setText(text);
				label.setTag(RENDER, rendering);
				label.setContentDescription(state.accessibility());
				// The checkbox goes on the label's start side, sized by the bounds Selection set.
				label.setCompoundDrawables(new Selection(c, state.state()), null, null, null);
			} else if (rendered == null) return;

			type(label, isTelevision(c) ? 14 : 16, 0xffeeeeee, true);
			// Cap the label at three lines and ellipsize the rest.
			if (label.getMaxLines() != 3) label.setMaxLines(3);
			label.setEllipsize(TextUtils.TruncateAt.END); label.setGravity(Gravity.CENTER_VERTICAL);
			if (label.getCompoundDrawablePadding() != dp(c, 12)) label.setCompoundDrawablePadding(dp(c, 12));
			setPaddingIfChanged(label, dp(c, 12), dp(c, 10), dp(c, 8), dp(c, 10));
			skin(label, false, true);
			// The minimum row height comes from VisibilityRules for the current font scale,
			// converted to px.
			int rowHeight = dp(c, VisibilityRules.rowHeight(c.getResources().getConfiguration().fontScale));
			if (label.getMinimumHeight() != rowHeight) label.setMinimumHeight(rowHeight);
			if (row.getGravity() != (Gravity.CENTER_VERTICAL | Gravity.START)) row.setGravity(Gravity.CENTER_VERTICAL);
			row.setBackgroundColor(0);

			if (!"Edit".contentEquals(edit.getText())) edit.setText("Edit"); button(edit, false, true);
			// Only commit new layout params when the size differs.
			LinearLayout.LayoutParams editParams = (LinearLayout.LayoutParams) edit.getLayoutParams();
			// Layout params are committed only when width or height differ, avoiding a relayout on
			// every bind.
			if (editParams.width != dp(c, 64) || editParams.height != -2) {
				editParams.width = dp(c, 64); editParams.height = -2; editParams.leftMargin = dp(c, 6); editParams.rightMargin = dp(c, 4);
				edit.setLayoutParams(editParams);
			}

			ensureViewId(label); label.setNextFocusRightId(edit.getId()); edit.setNextFocusLeftId(label.getId());
			if (isTelevision(c)) VisibilityRemote.bind(row, parent);
			// The dialog's android.R.id.button1 is looked up from the root so right from Edit
			// leaves the row for that footer button.
			View cancel = parent.getRootView().findViewById(android.R.id.button1);
			if (cancel != null) {
				ensureViewId(cancel);
				edit.setNextFocusRightId(cancel.getId());
			}
		} catch (Exception ignored) {
		}
	}

	/**
	 * Restyles the footer buttons on every pass. TV-only work also runs on every pass, while
	 * window chrome and the title change run once per root, guarded by a marker tag.
	 */
	private static void window(View root, Model model) {
		Object value = root.getTag(2131721073);
		if (!(value instanceof Window)) return; Window dialog = (Window) value; Context c = root.getContext();
		View apply = root.findViewById(android.R.id.button1); View cancel = root.findViewById(android.R.id.button2);
		if (apply instanceof Button) { Button button = (Button) apply; if (!"Apply changes".contentEquals(button.getText())) button.setText("Apply changes"); button(button, true, false); }
		if (cancel instanceof Button) button((Button) cancel, false, true);
		if (isTelevision(c)) {
			VisibilityRemote.install(model.list, model.search, model.quick, apply, cancel);
			// TV width is the screen width minus 64dp, capped at 1000dp; 1920px at density 2 gives
			// min(1792, 2000)=1792px.
			int width = Math.min(c.getResources().getDisplayMetrics().widthPixels - dp(c, 64), dp(c, 1000));
			if (dialog.getAttributes().width != width) dialog.setLayout(width, -2);
		}
		if (root.getTag(2131721365) != null) return; root.setTag(2131721365, Boolean.TRUE);
		dialog.setBackgroundDrawable(box(c, 0xff181818, 0)); dialog.setDimAmount(.65f);

		dialog.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		// Phone width is the screen minus 32dp, capped at 860dp when wide or 480dp otherwise;
		// 1080px at density 3 gives min(984, 1440)=984px.
		if (!isTelevision(c)) dialog.setLayout(Math.min(c.getResources().getDisplayMetrics().widthPixels - dp(c, 32), dp(c, model.wide ? 860 : 480)), -2);
		for (TextView title : labels(root)) if (title.getText().toString().equals("Live category visibility")) {
			title.setText("Live categories");
			type(title, isTelevision(c) ? 24 : 22, 0xffffffff, true);
		}
	}

	/**
	 * Collects TextViews depth-first, skipping AdapterView children so list rows are never treated
	 * as titles.
	 */
	private static ArrayList<TextView> labels(View view) {
		ArrayList<TextView> result = new ArrayList<TextView>();
		if (view instanceof TextView) result.add((TextView) view);
		else if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
			if (!(((ViewGroup) view).getChildAt(i) instanceof AdapterView)) result.addAll(labels(((ViewGroup) view).getChildAt(i)));
		return result;
	}

	/**
	 * Depth-first search that returns the first EditText with the exact hint, without descending
	 * into AdapterViews.
	 */
	private static EditText search(View root) {
		if (root instanceof EditText && TextUtils.equals("Search countries or categories", ((EditText) root).getHint()))
			return (EditText) root;
		if (root instanceof AdapterView) return null;
		if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
			EditText found = search(((ViewGroup) root).getChildAt(i)); if (found != null) return found;
		} return null;
	}

	/**
	 * Skin and text style are reapplied on every call, while caps, animator, minimum sizes and
	 * padding are set once per button under a tag.
	 */
	private static void button(Button button, boolean primary, boolean row) {
		Context c = button.getContext(); skin(button, primary, row);
		type(button, 14, primary ? 0xff111111 : 0xffeeeeee, true); if (button.getTag(2131721366) == null) { button.setTag(2131721366, Boolean.TRUE);
		button.setAllCaps(false); button.setStateListAnimator(null); button.setMinWidth(0); button.setMinimumWidth(0); button.setMinimumHeight(dp(c, 48)); setPaddingIfChanged(button, dp(c, 14), dp(c, 6), dp(c, 14), dp(c, 6)); } ensureViewId(button);
	}

	/** True once skin() has styled v; TvComfort117, NativeFinish215 and FireTvPolish then leave it, so they don't restyle it in turn every frame. */
	public static boolean owns(View v) { return v.getTag(SKIN) != null; }

	/**
	 * The drawable is built and cached on the first call, so the primary and row flags from that
	 * first call fix the look for good.
	 */
	private static void skin(View view, boolean primary, boolean row) {
		Drawable skin = (Drawable) view.getTag(SKIN); if (skin == null) { skin = states(view.getContext(), primary, row); view.setTag(SKIN, skin); }
		if (view.getBackground() != skin) { view.setBackgroundTintList(null); view.setBackground(skin); }
	}

	// Only commits padding that differs from the current values.
	private static void setPaddingIfChanged(View view, int left, int top, int right, int bottom) {
		if (view.getPaddingLeft() != left || view.getPaddingTop() != top
				|| view.getPaddingRight() != right || view.getPaddingBottom() != bottom)
			view.setPadding(left, top, right, bottom);
	}

	/**
	 * StateListDrawable uses the first entry whose states match, so disabled comes first and the
	 * empty default set comes last.
	 */
	private static Drawable states(Context c, boolean primary, boolean row) {
		StateListDrawable states = new StateListDrawable();
		states.addState(new int[]{-android.R.attr.state_enabled},
				box(c, 0xff242424, 0));
		if (primary) {
			// The primary focus look is a white outer ring, a dark 2dp gap and a white centre
			// inset 4dp.
			LayerDrawable focus = new LayerDrawable(new Drawable[]{
				box(c, 0xffffffff, 0), box(c, 0xff111111, 0),
				box(c, 0xffffffff, 0)});
			focus.setLayerInset(1, dp(c, 2), dp(c, 2), dp(c, 2), dp(c, 2));
			focus.setLayerInset(2, dp(c, 4), dp(c, 4), dp(c, 4), dp(c, 4));
			states.addState(new int[]{android.R.attr.state_focused},
					focus);
		}
		else states.addState(new int[]{android.R.attr.state_focused},
				box(c, 0xff303030, 0xffffffff));
		states.addState(new int[]{android.R.attr.state_pressed},
				box(c, primary ? 0xffcccccc : 0xff303030, 0));
		states.addState(new int[]{},
				box(c, primary ? 0xffeeeeee : row ? 0 : 0xff252525, 0));
		return states;
	}

	/**
	 * A stroke of 0 means no outline; any other colour draws a 2dp border.
	 */
	private static GradientDrawable box(Context c, int fill, int stroke) {
		GradientDrawable drawable = new GradientDrawable();
		drawable.setColor(fill); drawable.setCornerRadius(dp(c, 8));
		if (stroke != 0) drawable.setStroke(dp(c, 2), stroke); return drawable;
	}

	private static void type(TextView view, int sp, int color, boolean medium) {
		float density = view.getResources().getDisplayMetrics().scaledDensity;
		// Compares in sp; 42px at scaled density 3 is 14sp, which matches a target of 14 and skips
		// setTextSize().
		float currentSp = view.getTextSize() / density; float targetSp = sp;
		// Skip setTextSize when the size already matches, avoiding a needless relayout.
		if (Math.abs(currentSp - targetSp) > .1) view.setTextSize(targetSp);
		view.setTextColor(color);
		// The typeface is set only once per view, so the medium flag from the first call sticks.
		if (view.getTag(2131721364) == null) {
			view.setTypeface(Typeface.create(medium ? "sans-serif-medium" : "sans-serif", Typeface.NORMAL));
			view.setIncludeFontPadding(false); view.setTag(2131721364, Boolean.TRUE);
		}
	}

	/**
	 * Focus links need real ids, so views without one get a generated id.
	 */
	private static void ensureViewId(View view) {
		if (view.getId() == View.NO_ID) view.setId(View.generateViewId());
	}

	private static boolean isTelevision(Context context) {
		return (context.getResources().getConfiguration().uiMode
				& android.content.res.Configuration.UI_MODE_TYPE_MASK)
				== android.content.res.Configuration.UI_MODE_TYPE_TELEVISION;
	}

	/**
	 * Rounds dp to px; 16dp at density 2.625 gives 42px.
	 */
	private static int dp(Context c, int value) {
		return Math.round(value * c.getResources().getDisplayMetrics().density);
	}
}
