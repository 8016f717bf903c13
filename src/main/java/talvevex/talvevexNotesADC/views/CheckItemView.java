/*
 * A checklist row view that binds to a CheckListItem held in the inherited mListItem, shows its
 * text, checkbox and up to four indentation spacers, and writes user changes back into that item.
 * Horizontal swipes caught in onInterceptTouchEvent raise or lower indentation with a slide
 * animation, while taps on the checkbox, or on the row when its text is not focusable, toggle the
 * checked state with a fade. Typed text reaches the item through ChecklistTextWatcher, which
 * reports edits to the NoteEditedListener. The item must be bound before refresh, setChecked or
 * any swipe, since these read getCheckListItem without a null check.
 */
package talvevex.talvevexNotesADC.views;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import talvevex.talvevexNotesADC.NotesActivity;
import talvevex.talvevexNotesADC.R;
import talvevex.talvevexNotesADC.common.KeyboardHelper;
import talvevex.talvevexNotesADC.note.CheckListItem;
import talvevex.talvevexNotesADC.note.EditableFactory;
import talvevex.talvevexNotesADC.note.HardwareDeleteListener;
import talvevex.talvevexNotesADC.note.NoteActivity;
import talvevex.talvevexNotesADC.note.NoteKeyListener;

public class CheckItemView extends DraggableListItemView {
    private static final String TAG = "CheckItemView";
    /**
     * Horizontal travel in dips, scaled by getDensity, that counts as an indent or outdent swipe;
     * at density 2 the finger must move more than 40 pixels.
     */
    private static final int MOVE_X_TO_INDENT = 20;
    /**
     * Vertical limit in raw pixels, not scaled by density, so a swipe drifting 20 pixels or more
     * up or down changes nothing.
     */
    private static final int MAX_Y_MOVE_TO_INDENT = 20;
    private static final int INDENT_ANIMATION_DURATION = 200;

    /**
     * Touch origin in raw screen pixels; null means no origin yet, and each indentation step
     * clears mStartX so the next step needs a fresh swipe.
     */
    private Integer mStartX;
    private Integer mStartY;

    /**
     * moved is set once a swipe changed indentation so the matching ACTION_UP is consumed;
     * textEnabled keeps the text field's enabled state from ACTION_DOWN.
     */
    private boolean moved = false;
    private boolean textEnabled = false;

    private FuturaEditText mContentText;
    private ImageButton mCheckedButton;
    /**
     * Spacer views: the first indentation of them are shown, and the code caps indentation at four
     * to match this length.
     */
    private View[] mIndentViews = new View[4];
    private View mDragView;
    private View mDeleteView;

    /**
     * Shared by all rows: while true, checkbox toggles and indent swipes are ignored.
     */
    public static boolean sForceLock = false;
    private static boolean sLinkify;

    /**
     * Latest indent animation; a new indentation step is refused until it has ended.
     */
    private Animation mLatestAnimation;
    private boolean mDidLinkify;
    private NoteActivity.NoteEditedListener mEditedListener;

    /**
     * Lets the text field show or hide the delete button through toggleDeleteButton.
     */
    private ToggleDeleteButtonListener mDeleteButtonListener = new ToggleDeleteButtonListener() {
        @Override
        public void toggle(boolean show) {
            toggleDeleteButton(show);
        }
    };

    private HardwareDeleteListener mHardwareDeleteListener;
    private OnCheckedListener mCheckedListener;

    /**
     * Position in the list, passed to the checked callback and copied into both key listeners by
     * setListIndex.
     */
    private int mListIndex;

    private NoteKeyListener mKeyListener;

    @SuppressLint("NewApi")
    public CheckItemView(Context context, AttributeSet attrs, int listIndex) {
        super(context, attrs);
        mListIndex = listIndex;
        // In a layout editor preview nothing is inflated, so every child field stays null.
        if (!isInEditMode()) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            inflater.inflate(R.layout.check_item_content, this);
            mIndentViews[0] = findViewById(R.id.check_item_indentation_1);
            mIndentViews[1] = findViewById(R.id.check_item_indentation_2);
            mIndentViews[2] = findViewById(R.id.check_item_indentation_3);
            mIndentViews[3] = findViewById(R.id.check_item_indentation_4);

            mCheckedButton = findViewById(R.id.check_item_checkbox);
            mContentText = findViewWithTag("check_item_text");
            // The EditableFactory is installed only if linkify was on when this row was built.
            if (sLinkify) {
                mContentText.setEditableFactory(new EditableFactory());
            }

            mDragView = findViewById(R.id.check_item_drag_view);
            mDeleteView = findViewById(R.id.check_item_delete);

            mDeleteView.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v)
                {
                    // Deletion goes through the key listener, so it does nothing before
                    // setNoteKeyListener has run or while the row is disabled.
                    if (mKeyListener != null && isEnabled())
                    {
                        mKeyListener.triggerDelete(mContentText.getText().toString());
                    }
                }
            });

            mContentText.setOnFocusChangeListener(mShowDeleteOnFocusChange);
            mContentText.setToggleDeleteButtonListener(mDeleteButtonListener);

            mCheckedButton.setOnClickListener(new CheckboxClickListener());

            // A tap on the row body either focuses the text with the cursor at its end and opens
            // the keyboard, or, when the text is not focusable, toggles the checked state like the
            // checkbox.
            findViewById(R.id.check_item_content_wrapper).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (mContentText.isFocusable()) {
                        refresh();
                        requestChildFocus(getTextLength());
                        NotesActivity.showKeyboard(getContext());
                    } else if (!sForceLock) {
                        setChecked(!isChecked(), true);
                        if (mCheckedListener != null) {
                            mCheckedListener.onChecked(mListIndex);
                        }
                    }
                }
            });
        }
    }

    public CheckListItem getCheckListItem() {
        return (CheckListItem) mListItem;
    }

    @Override
    public void refresh() {
        if (!isInEditMode()) {
            CheckListItem item = getCheckListItem();
            refreshIndentation(item);
            // animate is false here, so the text color switches at once without a fade.
            setChecked(item.isChecked, false);
            // setText is skipped when the text already matches, so an unchanged note does not
            // reset the field.
            if (!mContentText.getText()
                    .toString().equals(item.note)) {
                mContentText.setText(item.note);
            }

            if (sLinkify) {
                mDidLinkify = true;
                // addLinks returns true only when a link was found, and only then is a movement
                // method installed; canSelectArbitrarily returning true keeps text selection
                // working alongside clickable links.
                if (Linkify.addLinks(mContentText,
                        Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS)) {
                    mContentText.setMovementMethod(new LinkMovementMethod() {
                        @Override
                        public boolean canSelectArbitrarily() {
                            return true;
                        }
                    });
                }
            } else {
                removeLinks();
            }

            // The drag handle is shown only in action mode.
            mDragView.setVisibility(mInActionMode ? View.VISIBLE : View.GONE);

            refreshDeleteButton();
        }
    }

    @Override
    public View getDragView() {
        return mDragView;
    }

    /**
     * Only clears a movement method set by an earlier linkify pass; link spans already in the text
     * are left in place.
     */
    public void removeLinks() {
        if (mDidLinkify) {
            mDidLinkify = false;
            mContentText.setMovementMethod(null);
        }
    }

    /**
     * Returns null when the text field has no focus, otherwise the cursor start.
     */
    public Integer getFocusedSelectionStart() {
        if (mContentText.hasFocus()) {
            return mContentText.getSelectionStart();
        }
        return null;
    }

    public int getTextId() {
        return mContentText.getId();
    }

    public int getTextLength() {
        return mContentText.getText().toString().length();
    }

    /**
     * The row takes focus first, then the text field; the selection is set even if focus fails, so
     * selectionIndex must lie within the text length.
     */
    public boolean requestChildFocus(int selectionIndex) {
        requestFocus();
        boolean didFocus = mContentText.requestFocus();
        mContentText.setSelection(selectionIndex);
        return didFocus;
    }

    public void toggleBottomBorder(boolean show) {
        findViewById(R.id.check_item_bottom_seperator)
                .setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if (enabled) {
            mContentText.setFocusable(true);
            mContentText.setFocusableInTouchMode(true);
            mContentText.setOnClickListener(null);
        } else {
            mContentText.setFocusable(false);
            mContentText.setFocusableInTouchMode(false);
            mContentText.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (!sForceLock) {
                        setChecked(!isChecked(), true);
                        if (mCheckedListener != null) {
                            mCheckedListener.onChecked(mListIndex);
                        }
                    }
                }
            });
        }

        refreshDeleteButton();
    }

    @SuppressLint("NewApi")
    public void setChecked(boolean isChecked, boolean animate) {
        CheckListItem item = getCheckListItem();
        // Compares against the item's old state before it is overwritten below, so this order
        // matters.
        if (animate && item.isChecked != isChecked) {
            CheckedAnimation animation;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                animation = new HoneyCombAnimation();
            } else {
                animation = new SupportCheckedAnimation();
            }
            animation.animate(isChecked);
        } else {
            mContentText.setTextColor(isChecked ? getResources().getColor(
                    R.color.note_checked_text) : getResources().getColor(
                    R.color.black));
        }

        // isChecked reads the checkbox's selected state, not the item, so both are set together
        // here.
        item.isChecked = isChecked;
        mCheckedButton.setSelected(isChecked);
    }

    public boolean isChecked() {
        return mCheckedButton.isSelected();
    }

    public Integer getListIndex() {
        // Logs an error if either key listener holds a different index, but still returns this
        // view's own index.
        if (mKeyListener != null && mKeyListener.getListIndex() != mListIndex) {
            Log.e(TAG, "The views listIndex and the keyListeners listIndex are not the same!");
        }
        if (mHardwareDeleteListener != null && mHardwareDeleteListener.getListIndex() != mListIndex) {
            Log.e(TAG, "The hardware delete listeners listIndex and this views listIndex are not the same!");
        }
        return mListIndex;
    }

    public void setListIndex(Integer index) {
        mListIndex = index;
        if (mKeyListener != null) {
            mKeyListener.setListIndex(mListIndex);
        }
        if (mHardwareDeleteListener != null) {
            mHardwareDeleteListener.setListIndex(mListIndex);
        }
    }

    /**
     * Builds a new text watcher on each call, but creates the hardware delete listener only once,
     * so a later call keeps the first delete callback.
     */
    public void setNoteKeyListener(
            NoteActivity.NoteEditedListener editedListener,
            NoteKeyListener.OnEnterKeyListener enterKeyListener,
            NoteKeyListener.OnDeleteKeyListener deleteKeyListener) {
        mEditedListener = editedListener;
        // The watcher captures the current mListIndex; setListIndex moves it later.
        mKeyListener = new ChecklistTextWatcher(mListIndex, editedListener);
        mKeyListener.setOnEnterKeyListener(enterKeyListener);
        mKeyListener.setOnDeleteKeyListener(deleteKeyListener);
        mContentText.setNoteKeyListener(mKeyListener);

        if (mHardwareDeleteListener == null) {
            mHardwareDeleteListener = new HardwareDeleteListener(mListIndex, deleteKeyListener);
        }

        mContentText.setOnKeyListener(mHardwareDeleteListener);
    }

    public void setOnCheckedListener(OnCheckedListener listener) {
        mCheckedListener = listener;
    }

    private void refreshIndentation(CheckListItem item) {
        CheckListItem checkItem = getCheckListItem();
        // Example: indentation 2 shows spacers 0 and 1 and hides 2 and 3.
        for (int i = 0; i < mIndentViews.length; i++) {
            if (checkItem.indentation > i) {
                mIndentViews[i].setVisibility(View.VISIBLE);
            } else {
                mIndentViews[i].setVisibility(View.GONE);
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Disabled rows get default interception, so they never indent by swipe.
        if (!isEnabled()) {
            return super.onInterceptTouchEvent(ev);
        }
        switch (ev.getAction()) {
        case MotionEvent.ACTION_DOWN:
            mStartX = (int) ev.getRawX();
            mStartY = (int) ev.getRawY();
            textEnabled = mContentText.isEnabled();
            break;
        case MotionEvent.ACTION_UP:
            mStartX = null;
            mStartY = null;
            // Restores the text field if it was enabled at ACTION_DOWN.
            if (textEnabled) {
                mContentText.setEnabled(true);
            }
            if (moved) {
                moved = false;
                return true;
            }
            break;
        case MotionEvent.ACTION_MOVE:
            // The origin is null after an indentation step cleared X, or if ACTION_DOWN was not
            // seen; the current point then becomes the new origin.
            if (mStartX == null) {
                mStartX = (int) ev.getRawX();
            }
            if (mStartY == null) {
                mStartY = (int) ev.getRawY();
            }
            // After a swipe has indented, an unfocused text field is disabled during the move,
            // then set back to its ACTION_DOWN state before returning.
            if (moved && !mContentText.isFocused()) {
                mContentText.setEnabled(false);
            }
            int x = ((int) ev.getRawX()) - mStartX;
            int y = ((int) ev.getRawY()) - mStartY;
            // Example: at density 2, a move 41 pixels right with under 20 pixels of vertical drift
            // indents; only X is reset, so vertical drift is still measured from the first touch.
            if (x > (MOVE_X_TO_INDENT * getDensity()) && allowedIndent(y)) {
                incrementIndentation();
                moved = true;
            } else if (x < (-MOVE_X_TO_INDENT * getDensity())
                    && allowedIndent(y)) {
                decrementIndentation();
                moved = true;
            }
            mContentText.setEnabled(textEnabled);
            // Moves are never intercepted, so the child keeps receiving the gesture.
            return false;
        }
        return super.onInterceptTouchEvent(ev);
    }

    private float getDensity() {
        // Falls back to 1 when the context is not a NotesActivity, so thresholds are then raw
        // pixels.
        if (getContext() instanceof NotesActivity) {
            return ((NotesActivity) getContext()).getDensity();
        } else {
            return 1.0f;
        }
    }

    /**
     * Steps up by one, capped at four, only when no indent animation is running; clearing mStartX
     * makes the next step measure from the next move event.
     */
    private void incrementIndentation() {
        CheckListItem item = getCheckListItem();
        if (item.indentation < 4
                && (mLatestAnimation == null || mLatestAnimation.hasEnded())) {
            item.indentation++;
            mStartX = null;
            startIndentAnimation(true);
            if (mEditedListener != null) {
                mEditedListener.edited();
            }
        }
    }

    @SuppressLint("NewApi")
    private void decrementIndentation() {
        CheckListItem item = getCheckListItem();
        if (item.indentation > 0
                && (mLatestAnimation == null || mLatestAnimation.hasEnded())) {
            item.indentation--;
            mStartX = null;
            startIndentAnimation(false);
            if (mEditedListener != null) {
                mEditedListener.edited();
            }
        }
    }

    private void startIndentAnimation(boolean increment) {
        new SupportIndentAnimation().animate(increment);
    }

    /**
     * Vertical drift must stay strictly between -20 and 20 pixels, and the shared lock must be
     * off.
     */
    private boolean allowedIndent(int y) {
        return !sForceLock && y < MAX_Y_MOVE_TO_INDENT
                && y > (-MAX_Y_MOVE_TO_INDENT);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private class HoneyCombAnimation implements CheckedAnimation {
        public void animate(final boolean isChecked) {
            final float startAlpha = isChecked ? 1.0f : .2f;
            final float endAlpha = isChecked ? .2f : 1.0f;
            ObjectAnimator animator = ObjectAnimator.ofFloat(mContentText, "alpha",
                    new float[] {
                            startAlpha,
                            endAlpha
                    });
            animator.setDuration(400);
            animator.setInterpolator(new DecelerateInterpolator());
            animator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    mContentText.setTextColor(getResources().getColor(
                            R.color.black));
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    mContentText.setAlpha(1.0f);
                    mContentText.setTextColor(isChecked ? getResources().getColor(R.color.note_checked_text)
                            : getResources().getColor(R.color.black));
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });

            animator.start();
        }
    }

    /**
     * View-animation fade for older platforms; only the final text color is set when it ends.
     */
    private class SupportCheckedAnimation implements CheckedAnimation {
        @Override
        public void animate(final boolean checked) {
            Animation animation;
            if (checked) {
                animation = new AlphaAnimation(1, .2f);
            } else {
                animation = new AlphaAnimation(.2f, 1);
            }
            animation.setDuration(400);
            animation.setInterpolator(new DecelerateInterpolator());
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mContentText.setTextColor(checked ? getResources().getColor(
                            R.color.note_checked_text) : getResources().getColor(
                            R.color.black));
                }
            });
            mContentText.startAnimation(animation);
        }
    }

    public interface CheckedAnimation {
        void animate(boolean isChecked);
    }

    private class CheckboxClickListener implements OnClickListener {

        @Override
        public void onClick(View v) {
            if (!sForceLock) {
                setChecked(!isChecked(), true);
                if (mCheckedListener != null) {
                    mCheckedListener.onChecked(mListIndex);
                }
            }
        }
    }

    /**
     * Slides the row 40 dips right or left over 200 ms. For an indent, the start shifts the row
     * left by a negative 40-dip margin while the new spacer appears, and the rightward slide
     * carries it; the end clears the margin and syncs the spacers with the item.
     */
    private class SupportIndentAnimation implements
            Animation.AnimationListener,
            IndentedAnimation {
        private boolean mIndent;

        @Override
        public void animate(boolean indent) {
            mIndent = indent;
            // dipsToPixels adds 0.5 before truncation, rounding to the nearest pixel; 40 dips at
            // density 1.5 gives 60.5, cast to 60.
            int translateLeft = (int) (indent ? dipsToPixels(40)
                    : -dipsToPixels(40));
            // Stored so the indentation methods can refuse a new step until this one ends.
            mLatestAnimation = new TranslateAnimation(0, translateLeft, 0, 0);
            mLatestAnimation.setDuration(INDENT_ANIMATION_DURATION);
            mLatestAnimation.setInterpolator(new DecelerateInterpolator());
            mLatestAnimation.setAnimationListener(this);
            mLatestAnimation.setFillEnabled(true);
            startAnimation(mLatestAnimation);
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            if (mIndent) {
                ((LinearLayout.LayoutParams) getLayoutParams()).leftMargin = 0;
                requestLayout();
            }
            refreshIndentation(getCheckListItem());
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationStart(Animation animation) {
            if (mIndent) {
                ((LinearLayout.LayoutParams) getLayoutParams()).leftMargin = (int) -dipsToPixels(40);
                requestLayout();

                // Indentation was already raised, so index indentation - 1 is the newly added
                // spacer and is at least 0.
                mIndentViews[getCheckListItem().indentation - 1]
                        .setVisibility(View.VISIBLE);
            }
        }
    }

    public interface IndentedAnimation {
        void animate(boolean indent);
    }

    /**
     * Copies typed text into the bound item and reports an edit only when the text really differs;
     * changes are ignored while the field is disabled.
     */
    private class ChecklistTextWatcher extends NoteKeyListener {

        private NoteActivity.NoteEditedListener mEditedCallback;

        public ChecklistTextWatcher(int listIndex, NoteActivity.NoteEditedListener callback) {
            super(listIndex);
            mEditedCallback = callback;
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (!mContentText.isEnabled()) {
                return;
            }
            if (!getCheckListItem().note.equals(s.toString())) {
                getCheckListItem().note = s.toString();
                if (mEditedCallback != null) {
                    mEditedCallback.edited();
                }
            }
        }
    };

    /**
     * Recomputes the delete button whenever the text gains or loses focus.
     */
    private OnFocusChangeListener mShowDeleteOnFocusChange = new OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            refreshDeleteButton();
        }
    };

    private void refreshDeleteButton()
    {
        final boolean show = mContentText.hasFocus() && mContentText.getSelectionStart() == 0 &&
                    mContentText.getSelectionEnd() == 0;

        toggleDeleteButton(show);
    }

    private void toggleDeleteButton(final boolean show)
    {
        // The button is managed only when KeyboardHelper.hasKitKatAndBackspaceBug() is true;
        // otherwise its visibility is left as it is.
        if (KeyboardHelper.hasKitKatAndBackspaceBug())
        {
            // Hidden in action mode, while the row is disabled, or when show is false.
            if (mInActionMode || !isEnabled() || !show)
            {
                if (mDeleteView.getVisibility() == VISIBLE)
                {
                    mDeleteView.setVisibility(GONE);
                }
            }
            else
            {
                mDeleteView.setVisibility(VISIBLE);
            }
        }
    }

    public interface ToggleDeleteButtonListener
    {
        void toggle(final boolean show);
    }

    private float dipsToPixels(int dips) {
        // Scales by the display density and adds 0.5 so the caller's int cast rounds to the
        // nearest pixel.
        final float scale = getResources().getDisplayMetrics().density;
        return (dips * scale + 0.5f);
    }

    /**
     * Static switch read by every row: existing rows apply or remove links on their next refresh,
     * while the EditableFactory is only set at construction.
     */
    public static void setLinkify(boolean linkify) {
        sLinkify = linkify;
    }

    public interface OnCheckedListener {
        void onChecked(int index);
    }
}
