/*
 * Edits a note held as a list of checklist items as plain text: item 0 goes in a title field, and
 * the other items, joined by newlines, go in a body field. refreshView copies the list into the
 * fields and only then sets mIsLoaded, so that text-change callbacks start reporting edits.
 * refreshData writes the fields back into the same list, reusing, appending or trimming items. Key
 * listeners move text between title and body on Enter in the title and on Delete at the start of
 * the body. A global-layout listener, chosen by the "use_system_font" preference and swapped when
 * it changes, fills mLines with ruled-line rectangles that onDraw paints.
 */
package talvevex.talvevexNotesADC.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import talvevex.talvevexNotesADC.NotesActivity;
import talvevex.talvevexNotesADC.R;
import talvevex.talvevexNotesADC.note.CheckListItem;
import talvevex.talvevexNotesADC.note.CheckListItemArrayList;
import talvevex.talvevexNotesADC.note.EditableFactory;
import talvevex.talvevexNotesADC.note.HardwareDeleteListener;
import talvevex.talvevexNotesADC.note.NoteActivity;
import talvevex.talvevexNotesADC.note.NoteKeyListener;

public class PlaintextView extends LinearLayout {
	private static final String TAG = PlaintextView.class.getSimpleName();

	private FuturaEditText mTitle;

	private FuturaEditText mBody;

	private boolean mIsLoaded = false;
	private NoteActivity.NoteEditedListener mEditedListener;

	private CheckListItemArrayList mNoteContent;
	private boolean mSkipNextEnter = false;
	/**
	 * When true, refreshView runs Linkify on the body, and setLinkifyText installs an
	 * EditableFactory on the body.
	 */
	private boolean mLinkifyText = false;
	/**
	 * While set, touching the view neither focuses the body nor shows the keyboard.
	 */
	private boolean mForceLocked = false;
	private String mLatestLinkifiedText;

	/**
	 * The active line builder, kept so it can be removed from the view tree observer before it is
	 * replaced; it is created on the first refreshView.
	 */
	private ViewTreeObserver.OnGlobalLayoutListener mLinesBuilder;
	// Held here because the preferences keep their change listeners only weakly.
	private SharedPreferences.OnSharedPreferenceChangeListener mFontListener;

	/**
	 * Paint and rectangles for the ruled lines; the active builder rewrites mLines on each global
	 * layout, and onDraw reads it.
	 */
	private Paint mPaint;
	private final List<Rect> mLines = new ArrayList<Rect>();

	SharedPreferences mPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());

	public PlaintextView(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Skips inflation in the layout editor, so mTitle, mBody and mPaint stay null there.
		if (!isInEditMode()) {
			final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			inflater.inflate(R.layout.plain_text_content, this);
			mTitle = findViewById(R.id.note_plaintext_title);
			mTitle.setNoteKeyListener(new TitleKeyListener());
			mTitle.setEnabled(false);
			mBody = findViewById(R.id.note_plaintext_body);
			BodyKeyListener bodyKeyListener = new BodyKeyListener();
			// The hardware delete path gets the same BodyDeleteListener the BodyKeyListener holds,
			// so both delete paths merge the body into the title.
			mBody.setOnKeyListener(
					new HardwareDeleteListener(1, bodyKeyListener.getDeleteListener()));
			mBody.setNoteKeyListener(bodyKeyListener);
			// Both fields start disabled; refreshView enables them when this view is enabled.
			mBody.setEnabled(false);

			mPaint = new Paint();
			mPaint.setColor(getResources().getColor(R.color.notes_green_30));
			// A LinearLayout skips onDraw unless this is cleared, and the ruled lines would then
			// never be painted.
			setWillNotDraw(false);
		}

		setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					if (!mForceLocked) {
						mBody.requestFocus();
						NotesActivity.showKeyboard(getContext());
					}
				}

				// Returning false lets the touch continue to normal handling after the focus
				// request.
				return false;
			}
		});
	}


	@Override
	protected void onDraw(Canvas canvas) {
		// Rules are painted in onDraw; child views are drawn afterwards in dispatchDraw, so the
		// text sits over the lines.
		if (mLines.size() > 0) {
			for (Rect line : mLines) {
				canvas.drawRect(line, mPaint);
			}
		}

		super.onDraw(canvas);
	}

	public boolean isLoaded() {
		return mIsLoaded;
	}

	@Override
	public void setEnabled(boolean enabled) {
		// A new view is already enabled, so setEnabled(true) alone leaves the disabled fields
		// untouched; refreshView enables them instead.
		if (isEnabled() != enabled) {
			mTitle.setEnabled(enabled);
			mBody.setEnabled(enabled);
		}
		super.setEnabled(enabled);
	}
	
	public void setLinkifyText(boolean linkifyText) {
		mLinkifyText = linkifyText;

		if (mLinkifyText && mBody != null) {
			mBody.setEditableFactory(new EditableFactory());
		}
	}

	public void setForceLock(boolean forceLock) {
		// Locking also disables the view, but unlocking does not re-enable it.
		if (forceLock) {
			setEnabled(false);
		}
		mForceLocked = forceLock;
	}

	
	public void setNoteEditedListener(NoteActivity.NoteEditedListener listener) {
		mEditedListener = listener;
	}

	public void setNoteContent(CheckListItemArrayList noteContent) {
		mNoteContent = noteContent;
	}

	/**
	 * mIsLoaded is false while setText runs, so the key listeners do not report these programmatic
	 * changes as edits. For example, items ["Shop","milk","eggs"] give title "Shop" and body
	 * "milk\neggs", with no trailing newline.
	 */
	public void refreshView() {
		mIsLoaded = false;
		if (mNoteContent != null) {
			StringBuilder body = new StringBuilder();
			for (int r = 0; r < mNoteContent.size(); r++) {
				CheckListItem item = mNoteContent.get(r);
				if (r == 0 ) {
					mTitle.setText(item.note);
					if (getContext() instanceof NoteActivity) {
						((NoteActivity)getContext()).setHeader(item.note);
					}
				}  else {
					body.append(item.note);
					if (r < mNoteContent.size() - 1) {
						body.append("\n");
					}
				}
			}
			mBody.setText(body.toString());
			if (mLinkifyText) {
				// The movement method is installed only if at least one link was found;
				// canSelectArbitrarily returning true keeps cursor placement working alongside
				// clickable links.
				if (Linkify.addLinks(mBody,
						Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS)) {
					mBody.setMovementMethod(new LinkMovementMethod() {
							@Override
							public boolean canSelectArbitrarily() {
								return true;
							}
						});
				}

			}

			if (this.isEnabled()) {
				mTitle.setEnabled(true);
				mBody.setEnabled(true);
				// With an empty body the cursor goes to the end of the title; otherwise it goes to
				// the end of the body.
				if (mBody.getText().toString().equals("")) {
					mTitle.requestFocus();
					mTitle.setSelection(mTitle.getText().toString().length());
				} else {
					mBody.requestFocus();
					mBody.setSelection(mBody.getText().toString().length());
				}
			}
		}

		// The builder and the preference listener are created only on the first refresh, so
		// repeated refreshes do not register duplicates.
		if (mLinesBuilder == null) {
			if (mPreferences.getBoolean("use_system_font", false)) {
				mLinesBuilder = new SystemLinesBuilder();
			} else {
				mLinesBuilder = new FuturaLinesBuilder();
			}
			mPreferences.registerOnSharedPreferenceChangeListener(mFontListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
				
				@Override
				public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
														String key) {

					// The old builder is removed before the new one is added, so only one builder
					// writes mLines; below Jelly Bean the older removal method name is used.
					if (key.equals("use_system_font")) {
						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
							getViewTreeObserver().removeGlobalOnLayoutListener(mLinesBuilder);
						} else {
							getViewTreeObserver().removeOnGlobalLayoutListener(mLinesBuilder);
						}
						if (sharedPreferences.getBoolean("use_system_font", false)) {
							mLinesBuilder = new SystemLinesBuilder();
						} else {
							mLinesBuilder = new FuturaLinesBuilder();
						}
						getViewTreeObserver().addOnGlobalLayoutListener(mLinesBuilder);
					}
				}
			});

			getViewTreeObserver().addOnGlobalLayoutListener(mLinesBuilder);
		}

		mIsLoaded=true;
	}

	/**
	 * Overwrites items 1..n in place from the body lines, resetting indentation and checked state,
	 * appends items for extra lines, and then drops surplus items from the end. Example: with five
	 * items and body "a\nb", items 1 and 2 are overwritten, n ends at 3, and the last two items
	 * are removed.
	 */
	public void refreshData() {
		if (mNoteContent != null && mNoteContent.size() > 0) {
			CheckListItem title = mNoteContent.get(0);
			title.note = mTitle.getText().toString();
			// String.split drops trailing empty strings, so "a\n\n" yields one line, while an
			// empty body yields one empty line.
			String[] body = mBody.getText().toString().split("\n");
			int n = 1;
			if (body.length > 0) {
				for (int i = 0; i < body.length; i++) {
					if (n < mNoteContent.size()) {
						CheckListItem old = mNoteContent.get(n);
						old.note = body[i];
						old.indentation = 0;
						old.isChecked = false;
					}
					else {
						CheckListItem created = new CheckListItem(body[i], false, 0);
						mNoteContent.add(created);
					}
					n++;
				}
			}
			if (n < mNoteContent.size()) {
				//We have removed some items, delete them
				int remove = mNoteContent.size() - n;
				ListIterator<CheckListItem> itr = mNoteContent.listIterator(mNoteContent.size());
				while (itr.hasPrevious() && remove > 0) {
					itr.previous();
					itr.remove();
					remove--;
				}
			}
		}
		else if (mNoteContent == null) {
			// An empty list only gets one blank item here; the field text is not copied into it.
			throw new RuntimeException("Cannot refresh data without data container!");
		}
		else {
			mNoteContent.add(new CheckListItem());
		}
	}

	/**
	 * Wraps each web URL found in the text in a clickable span; a tap shows a dialog titled with
	 * the URL.
	 */
	private void attachLinks(EditText textView) {
		long start = System.nanoTime();
		mLatestLinkifiedText = textView.getText().toString();
		List<Link> links = findLinks(mLatestLinkifiedText);
		if(links == null) {
			Log.d(TAG, "Did not find any links");
			return;
		}
		SpannableStringBuilder spannablebuilder = new SpannableStringBuilder(mLatestLinkifiedText);
		for (Link link : links) {
			ClickableSpan cSpan = new ClickableSpan() {
		          @Override
		          public void onClick(View v) {
		        	  AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		        	  builder.setTitle(link.url);
		        	  String[] options = {"Öppna", "Redigera"};
		        	  builder.setItems(options, new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if (which == 0) {
									Intent browserIntent = new Intent(Intent.ACTION_VIEW, 
											  Uri.parse(link.url.contains("http") ? link.url : "http://" + link.url));
									getContext().startActivity(browserIntent);
								}
								dialog.dismiss();
							}
		        	  });
		        	  builder.show();
		          }
		    };
			spannablebuilder.setSpan(cSpan, link.start, link.end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); 
		}
		textView.setText(spannablebuilder, TextView.BufferType.SPANNABLE);
		long time = System.nanoTime() - start;
		Log.w(TAG, "attachLinks time:" + TimeUnit.NANOSECONDS.toMillis(time) + "ms");
	}
	
	/**
	 * Returns null rather than an empty list when nothing matches, and attachLinks checks for that
	 * null.
	 */
	private List<Link> findLinks(String string) { 
		List<Link> links = new ArrayList<Link>();
		Pattern pattern = Pattern.compile(Patterns.WEB_URL.pattern());
        Matcher m = pattern.matcher(string); 
        while (m.find()) {
          String url = m.group(); 
          links.add(new Link(url, m.start(), m.end()));
        }
        if (links.size() > 0) {
        	return links;
        }
		return null;
	}
	
	/**
	 * A matched URL and its range in the text; end is exclusive, as given by Matcher.end.
	 */
	private static class Link {

		  public Link(String url, int start, int end) {
		    super();
		    this.url = url;
		    this.start = start;
		    this.end = end;
		  }

		  String url;
		  int start;
		  int end;

		@Override
		public String toString() {
			return "Link [url=" + url + ", start=" + start + ", end=" + end + "]";
		}
		  
	}
	
	/**
	 * Splits the title at the cursor: the text before the cursor stays as the title, and the text
	 * after it becomes the first body line. Example: title "Shop list" with the cursor after "Shop
	 * " and body "milk" gives title "Shop " and body "list\nmilk", with the cursor at the start of
	 * the body.
	 */
	private class TitleEnterListener implements NoteKeyListener.OnEnterKeyListener {

		@Override
		public void onEnter(int selectionStart, String textBeforeCursor, String textAfterCursor) {
			if (mSkipNextEnter) {
				mSkipNextEnter = false;
				return;
			}
			mTitle.setText(textBeforeCursor);
			if (getContext() instanceof NoteActivity) {
				((NoteActivity)getContext()).setHeader(textBeforeCursor);
			}
			if ("".equals(mBody.getText().toString())) {
				mBody.setText(textAfterCursor);
			} else {
				mBody.setText(textAfterCursor.concat("\n").concat(mBody.getText().toString()));
			}
			mBody.requestFocus();
			mBody.setSelection(0);
		}
	}

	/**
	 * At body position 0, appends the first body line to the title and puts the cursor at the
	 * title's old end, returning true to consume the key. Example: title "Shop" and body
	 * "ping\nmilk" give "Shopping" and "milk", with the cursor at 4. Elsewhere it returns false so
	 * the normal delete happens.
	 */
	private class BodyDeleteListener implements NoteKeyListener.OnDeleteKeyListener {

		@Override
		public boolean onDelete(int selectionStart, String deletedMarkup) {
			if (mBody.getSelectionStart() == 0) {
				//Move body into title
				String body = mBody.getText().toString();
				int cursorStart = mTitle.getText().length();
				int firstNewLine = body.indexOf('\n');
				if (firstNewLine == -1) {
					mTitle.append(body);
					mBody.setText("");
				} else {
					mTitle.append(body.substring(0, firstNewLine));
					mBody.setText(body.substring(firstNewLine + 1, body.length()));
				}
				mTitle.requestFocus();
				mTitle.setSelection(cursorStart);
				return true;
			} else {
				return false;
			}
		}
	}

	private class BodyKeyListener extends NoteKeyListener {
		public BodyKeyListener() {
			super(1, null, new BodyDeleteListener());
		}

		/**
		 * Exposes the delete callback held by the base class, so the constructor can pass it to
		 * the hardware delete listener.
		 */
		public NoteKeyListener.OnDeleteKeyListener getDeleteListener() {
			return mDeleteCallback;
		}

		@Override
		public void onTextChanged (CharSequence s, int start, int before, int count) {
			if (!PlaintextView.this.isEnabled()) {
				return;
			}
			Log.d(TAG, "text Changed!");
			// Edits are reported only after refreshView has finished, and never while the view is
			// disabled.
			if (mEditedListener != null && mIsLoaded) {
				Log.d(TAG, "text Changed notified!");
				mEditedListener.edited();
			}
		}
	}

	public class TitleKeyListener extends NoteKeyListener {
		public TitleKeyListener() {
			super(0,  new TitleEnterListener());
		}

		@Override
		public void onTextChanged (CharSequence s, int start, int before, int count) {
			// Title edits also update the activity header as the user types.
			if (!PlaintextView.this.isEnabled() || !mIsLoaded) {
				return;
			}
			if (mEditedListener != null && mIsLoaded) {
				mEditedListener.edited();
			}
			if (getContext() instanceof NoteActivity) {
				((NoteActivity)getContext()).setHeader(s.toString());
			}
		}
	}

	/**
	 * After loading, each layout pass measures the view and the line heights, places the first
	 * rule at 9/10 of a title line below the title's top, picks a nudge from "font_size" (default
	 * 2) and the title's line count, and rebuilds mLines.
	 */
	private class SystemLinesBuilder implements ViewTreeObserver.OnGlobalLayoutListener {
		private int mWindowWidth;
		private int mWindowHeight;
		private int mBodyLineHeight;
		private int mTitleLineHeight;
		private int mFirstLinePos;

		private int fontNudge;

		@Override
		public void onGlobalLayout() {
			if (!mIsLoaded) {
				return;
			}
			mWindowWidth = getWidth();
			mWindowHeight = getHeight();

			mBodyLineHeight = mBody.getLineHeight();
			mTitleLineHeight = mTitle.getLineHeight();
			// Integer math: with a title line height of 50, the rule is at title top + 50 - 5 =
			// 45.
			mFirstLinePos = mTitle.getTop() + mTitleLineHeight - mTitleLineHeight/10;

			int size = mPreferences.getInt("font_size", 2);
			if (size == 0 ) {
				if (mTitle.getLineCount() == 1) {
					fontNudge = 14;
				} else {
					fontNudge = 10;
				}
			} else {
				fontNudge = 10;
			}
			buildLines();
		}

		/**
		 * Steps down from the first rule, advancing by the title line height for the remaining
		 * title lines and then by the body line height, drawing each body rule fontNudge lower. It
		 * stops once top reaches the view height. Example: first rule at 45, one title line, body
		 * line height 40, nudge 10: rules at 45, 95, 135, 175 and so on.
		 */
		public void buildLines() {
			mLines.clear();
			// Each rule is 1dp thick, converted to pixels.
			int thickness = (int)NotesActivity.convertDpToPixel(1, getContext());

			mLines.add(0, new Rect(0,
					mFirstLinePos,
					mWindowWidth,
					mFirstLinePos + thickness));
			int top = mFirstLinePos;
			int i = 1;
			while (top < mWindowHeight) {
				if (i < mTitle.getLineCount()) {
					int bottom = top + mTitleLineHeight;
					mLines.add(new Rect(0, bottom, mWindowWidth, bottom + thickness));
					top += mTitleLineHeight;
				} else {
					int bottom = top + mBodyLineHeight + fontNudge;
					mLines.add(new Rect(0, bottom, mWindowWidth, bottom + thickness));
					top += mBodyLineHeight;
				}
				i++;
			}
		}
	}

	/**
	 * The same rule layout as SystemLinesBuilder, but the first rule sits 3/4 of a title line
	 * below the title top, and the nudges are smaller (5, 3 or 0).
	 */
	private class FuturaLinesBuilder implements ViewTreeObserver.OnGlobalLayoutListener {
		private int mWindowWidth;
		private int mWindowHeight;
		private int mBodyLineHeight;
		private int mTitleLineHeight;
		private int mFirstLinePos;

		private int fontNudge;

		@Override
		public void onGlobalLayout() {
			if (!mIsLoaded) {
				return;
			}
			mWindowWidth = getWidth();
			mWindowHeight = getHeight();

			mBodyLineHeight = mBody.getLineHeight();
			mTitleLineHeight = mTitle.getLineHeight();
			// With a title line height of 48, the rule is at title top + 48 - 12 = 36.
			mFirstLinePos = mTitle.getTop() + mTitleLineHeight - mTitleLineHeight/4;

			int size = mPreferences.getInt("font_size", 2);
			if (size == 0 ) {
				if (mTitle.getLineCount() == 1) {
					fontNudge = 5;
				} else {
					fontNudge = 3;
				}
			} else {
				fontNudge = 0;
			}
			buildLines();
		}

		public void buildLines() {
			mLines.clear();
			int thickness = (int)NotesActivity.convertDpToPixel(1, getContext());

			mLines.add(0, new Rect(0,
					mFirstLinePos,
					mWindowWidth,
					mFirstLinePos + thickness));
			int top = mFirstLinePos;
			int i = 1;
			while (top < mWindowHeight) {
				if (i < mTitle.getLineCount()) {
					int bottom = top + mTitleLineHeight;
					mLines.add(new Rect(0, bottom, mWindowWidth, bottom + thickness));
					top += mTitleLineHeight;
				} else {
					int bottom = top + mBodyLineHeight + fontNudge;
					mLines.add(new Rect(0, bottom, mWindowWidth, bottom + thickness));
					top += mBodyLineHeight;
				}
				i++;
			}
		}
	}
}
