/*
 * Builds the checklist widget for the oldest platform levels, where the layout has six fixed rows
 * (row1 to row6) instead of rows added at run time. The single method reads the list cursor, sets
 * the title from its first row, and then fills the fixed rows in order. For each row it sets the
 * indent spacers, the checked or unchecked box, the text colour and the text. It also attaches a
 * broadcast to WidgetProvider that carries listPosition and a 1-based row_id. Rows that have no
 * item are blanked, and their broadcast carries no row_id.
 */
package talvevex.talvevexNotesADC.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import java.util.Random;

import talvevex.talvevexNotesADC.R;
import talvevex.talvevexNotesADC.database.DBoperations;

public class RemoteViewCreatePreEclairMR1 {
    /**
     * Used only by the log call in the default branch.
     */
    private static final String TAG = "RemoteViewCreatePreEclairMR1";
	
    /**
     * Returns the fixed-row checklist widget. If the cursor is empty, only the base layout is
     * returned, with no title text and no row clicks. Cursor columns are read as in the other
     * builders: 0 text, 1 checked flag, 2 indent.
     */
    protected static RemoteViews createNoteWidgetCheckListPreEclairMR1(Context context, SharedPreferences prefs, AppWidgetManager awm, DBoperations dbOper, long listPosition, boolean useCheckboxes) {
        RemoteViews newRemoteView = new RemoteViews(context.getPackageName(), R.layout.widget_mode_note_check_preeclair);
        Cursor listA = dbOper.getListNotes(listPosition);
        
        float density = context.getResources().getDisplayMetrics().density;
        // A density of exactly 1.0 is the platform's medium-density baseline. Only that value
        // gives the 5-row limit, and any other density gives 20.
        boolean isMediumDensity = (density == 1.0);
		
        int max = 5;
        if (!isMediumDensity) {
			max = 20;
		}
        // The cursor's first row is the title, and the items follow it.
        if (listA.moveToFirst()) {
	        newRemoteView.setTextViewText(R.id.title, listA.getString(0));
			Random random = new Random();
			Intent startupIntent = new Intent(context, WidgetProvider.class);
			startupIntent.setAction("talvevex.talvevexNotesADC.click_widget_checkbox");
			Bundle extras = new Bundle();					
			// This one Bundle is edited for each row and copied into startupIntent with
			// replaceExtras just before that row's PendingIntent is made.
			extras.putLong("listPosition", listPosition);
			
			// The layout has six fixed rows; each case fills one of them
			for (int i = 0; i < max; i++) {
				// The cursor advances on every pass, so row i shows cursor position i + 1. After
				// the last item, moveToNext keeps returning false, so every later row takes the
				// blank branch.
				boolean moreRows = listA.moveToNext();
				
				switch (i) {
				case 0:
					if (moreRows) {						
						//row1
						int indent = listA.getInt(2);
						
						// Indent 0 hides holder1_1 and holder1_2, indent 1 hides only holder1_1,
						// and indent 2 or more shows both. Each branch sets the view explicitly,
						// so the result does not depend on the layout's default.
						if (indent < 2) {
							newRemoteView.setViewVisibility(R.id.holder1_1, View.GONE);
						} else {
							newRemoteView.setViewVisibility(R.id.holder1_1, View.VISIBLE);
						}
						
						if (indent < 1) {
							newRemoteView.setViewVisibility(R.id.holder1_2, View.GONE);
						} else {
							newRemoteView.setViewVisibility(R.id.holder1_2, View.VISIBLE);
						}
						
						// A checked item shows the checked box and grey text, and an unchecked
						// item shows the empty box and black text. The box that is not used is set
						// to INVISIBLE, which keeps its space in the row.
						if (listA.getInt(1) != 0) {
							newRemoteView.setViewVisibility(R.id.checkbox_checked1, View.VISIBLE);
							newRemoteView.setViewVisibility(R.id.checkbox_unchecked1, View.INVISIBLE);
							newRemoteView.setTextColor(R.id.body1, 0xFFB2B2B2);
						} else {
							newRemoteView.setViewVisibility(R.id.checkbox_checked1, View.INVISIBLE);
							newRemoteView.setViewVisibility(R.id.checkbox_unchecked1, View.VISIBLE);
							newRemoteView.setTextColor(R.id.body1, Color.BLACK);
						}	
						
						newRemoteView.setTextViewText(R.id.body1, listA.getString(0));
						// For this first row row_id is 1, which is the item's 1-based position
						// after the title.
						extras.putInt("row_id", i + 1);
					} else {
						// Blank row: the text is emptied and both boxes are hidden. Removing
						// row_id keeps an earlier row's number out of this row's broadcast.
						newRemoteView.setTextViewText(R.id.body1, "");
						newRemoteView.setViewVisibility(R.id.checkbox_checked1, View.INVISIBLE);
						newRemoteView.setViewVisibility(R.id.checkbox_unchecked1, View.INVISIBLE);
						extras.remove("row_id");
					}
					
					startupIntent.replaceExtras(extras);
					// A new random request code is used for each row because PendingIntent
					// matching ignores extras. Reusing one code would let the rows share a single
					// set of extras.
					newRemoteView.setOnClickPendingIntent(R.id.row1, PendingIntent.getBroadcast(context, random.nextInt(9999999), startupIntent, 0));
					break;
					
				case 1:
					if (moreRows) {
						//row 2
						int indent = listA.getInt(2);
						
						// Uses the same spacer rule as row 1, applied to holder2_1 and holder2_2.
						if (indent < 2) {							
							newRemoteView.setViewVisibility(R.id.holder2_1, View.GONE);
						} else {
							newRemoteView.setViewVisibility(R.id.holder2_1, View.VISIBLE);
						}
						
						if (indent < 1) {
							newRemoteView.setViewVisibility(R.id.holder2_2, View.GONE);
						} else {
							newRemoteView.setViewVisibility(R.id.holder2_2, View.VISIBLE);
						}
						
						if (listA.getInt(1) != 0) {
							newRemoteView.setViewVisibility(R.id.checkbox_checked2, View.VISIBLE);
							newRemoteView.setViewVisibility(R.id.checkbox_unchecked2, View.INVISIBLE);
							newRemoteView.setTextColor(R.id.body2, 0xFFB2B2B2);
						} else {
							newRemoteView.setViewVisibility(R.id.checkbox_checked2, View.INVISIBLE);
							newRemoteView.setViewVisibility(R.id.checkbox_unchecked2, View.VISIBLE);
							newRemoteView.setTextColor(R.id.body2, Color.BLACK);
						}					
						
						newRemoteView.setTextViewText(R.id.body2, listA.getString(0));
						// For this row row_id is 2.
						extras.putInt("row_id", i + 1);
					} else {
						newRemoteView.setTextViewText(R.id.body2, "");
						newRemoteView.setViewVisibility(R.id.checkbox_checked2, View.INVISIBLE);
						newRemoteView.setViewVisibility(R.id.checkbox_unchecked2, View.INVISIBLE);
						// With no second item, the broadcast for row2 carries only listPosition.
						extras.remove("row_id");
					}			
					
					startupIntent.replaceExtras(extras);
					newRemoteView.setOnClickPendingIntent(R.id.row2, PendingIntent.getBroadcast(context, random.nextInt(9999999), startupIntent, 0));
					break;
					
				case 2:
					if (moreRows) {
						//row 3
						int indent = listA.getInt(2);
						
						// Uses the same spacer rule, applied to holder3_1 and holder3_2.
						if (indent < 2) {							
							newRemoteView.setViewVisibility(R.id.holder3_1, View.GONE);
						} else {
							newRemoteView.setViewVisibility(R.id.holder3_1, View.VISIBLE);
						}
						
						if (indent < 1) {
							newRemoteView.setViewVisibility(R.id.holder3_2, View.GONE);
						} else {
							newRemoteView.setViewVisibility(R.id.holder3_2, View.VISIBLE);
						}
						
						// Same checked and unchecked handling as row 1, with box and text ids
						// numbered 3.
						if (listA.getInt(1) != 0) {
							newRemoteView.setViewVisibility(R.id.checkbox_checked3, View.VISIBLE);
							newRemoteView.setViewVisibility(R.id.checkbox_unchecked3, View.INVISIBLE);
							newRemoteView.setTextColor(R.id.body3, 0xFFB2B2B2);
						} else {
							newRemoteView.setViewVisibility(R.id.checkbox_checked3, View.INVISIBLE);
							newRemoteView.setViewVisibility(R.id.checkbox_unchecked3, View.VISIBLE);
							newRemoteView.setTextColor(R.id.body3, Color.BLACK);
						}					
						
						newRemoteView.setTextViewText(R.id.body3, listA.getString(0));
						// For this row row_id is 3.
						extras.putInt("row_id", i + 1);
					} else {
						newRemoteView.setTextViewText(R.id.body3, "");
						newRemoteView.setViewVisibility(R.id.checkbox_checked3, View.INVISIBLE);
						newRemoteView.setViewVisibility(R.id.checkbox_unchecked3, View.INVISIBLE);
						extras.remove("row_id");
					}			
					
					// The extras must be replaced before getBroadcast, because the intent is
					// handed over at that call.
					startupIntent.replaceExtras(extras);
					newRemoteView.setOnClickPendingIntent(R.id.row3, PendingIntent.getBroadcast(context, random.nextInt(9999999), startupIntent, 0));
					break;
					
				case 3:
					if (moreRows) {
						//row 4
						int indent = listA.getInt(2);
						
						// Uses the same spacer rule, applied to holder4_1 and holder4_2.
						if (indent < 2) {							
							newRemoteView.setViewVisibility(R.id.holder4_1, View.GONE);
						} else {
							newRemoteView.setViewVisibility(R.id.holder4_1, View.VISIBLE);
						}
						
						if (indent < 1) {
							newRemoteView.setViewVisibility(R.id.holder4_2, View.GONE);
						} else {
							newRemoteView.setViewVisibility(R.id.holder4_2, View.VISIBLE);
						}
						
						if (listA.getInt(1) != 0) {
							newRemoteView.setViewVisibility(R.id.checkbox_checked4, View.VISIBLE);
							newRemoteView.setViewVisibility(R.id.checkbox_unchecked4, View.INVISIBLE);
							newRemoteView.setTextColor(R.id.body4, 0xFFB2B2B2);
						} else {
							newRemoteView.setViewVisibility(R.id.checkbox_checked4, View.INVISIBLE);
							newRemoteView.setViewVisibility(R.id.checkbox_unchecked4, View.VISIBLE);
							newRemoteView.setTextColor(R.id.body4, Color.BLACK);
						}					
						
						newRemoteView.setTextViewText(R.id.body4, listA.getString(0));
						// For this row row_id is 4.
						extras.putInt("row_id", i + 1);
					} else {
						newRemoteView.setTextViewText(R.id.body4, "");
						newRemoteView.setViewVisibility(R.id.checkbox_checked4, View.INVISIBLE);
						newRemoteView.setViewVisibility(R.id.checkbox_unchecked4, View.INVISIBLE);
						extras.remove("row_id");
					}			
					
					startupIntent.replaceExtras(extras);
					newRemoteView.setOnClickPendingIntent(R.id.row4, PendingIntent.getBroadcast(context, random.nextInt(9999999), startupIntent, 0));
					break;
					
				case 4:
					if (moreRows) {
						//row 5
						int indent = listA.getInt(2);
						
						// Uses the same spacer rule, applied to holder5_1 and holder5_2.
						if (indent < 2) {							
							newRemoteView.setViewVisibility(R.id.holder5_1, View.GONE);
						} else {
							newRemoteView.setViewVisibility(R.id.holder5_1, View.VISIBLE);
						}
						
						if (indent < 1) {
							newRemoteView.setViewVisibility(R.id.holder5_2, View.GONE);
						} else {
							newRemoteView.setViewVisibility(R.id.holder5_2, View.VISIBLE);
						}
						
						if (listA.getInt(1) != 0) {
							newRemoteView.setViewVisibility(R.id.checkbox_checked5, View.VISIBLE);
							newRemoteView.setViewVisibility(R.id.checkbox_unchecked5, View.INVISIBLE);
							newRemoteView.setTextColor(R.id.body5, 0xFFB2B2B2);
						} else {
							newRemoteView.setViewVisibility(R.id.checkbox_checked5, View.INVISIBLE);
							newRemoteView.setViewVisibility(R.id.checkbox_unchecked5, View.VISIBLE);
							newRemoteView.setTextColor(R.id.body5, Color.BLACK);
						}					
						
						newRemoteView.setTextViewText(R.id.body5, listA.getString(0));
						// For this row row_id is 5, which is also the last row filled when max is
						// 5.
						extras.putInt("row_id", i + 1);
					} else {
						newRemoteView.setTextViewText(R.id.body5, "");
						newRemoteView.setViewVisibility(R.id.checkbox_checked5, View.INVISIBLE);
						newRemoteView.setViewVisibility(R.id.checkbox_unchecked5, View.INVISIBLE);
						extras.remove("row_id");
					}			
					
					startupIntent.replaceExtras(extras);
					newRemoteView.setOnClickPendingIntent(R.id.row5, PendingIntent.getBroadcast(context, random.nextInt(9999999), startupIntent, 0));
					break;
					
				// Reached only when max is above 5, which means any density other than 1.0. With
				// max 5, row6 keeps the state and click that the layout itself defines.
				case 5:
					if (moreRows) {
						//row 6
						int indent = listA.getInt(2);
						
						// Uses the same spacer rule, applied to holder6_1 and holder6_2.
						if (indent < 2) {							
							newRemoteView.setViewVisibility(R.id.holder6_1, View.GONE);
						} else {
							newRemoteView.setViewVisibility(R.id.holder6_1, View.VISIBLE);
						}
						
						if (indent < 1) {
							newRemoteView.setViewVisibility(R.id.holder6_2, View.GONE);
						} else {
							newRemoteView.setViewVisibility(R.id.holder6_2, View.VISIBLE);
						}
						
						if (listA.getInt(1) != 0) {							
							newRemoteView.setViewVisibility(R.id.checkbox_checked6, View.VISIBLE);
							newRemoteView.setViewVisibility(R.id.checkbox_unchecked6, View.INVISIBLE);
							newRemoteView.setTextColor(R.id.body6, 0xFFB2B2B2);
						} else {
							newRemoteView.setViewVisibility(R.id.checkbox_checked6, View.INVISIBLE);
							newRemoteView.setViewVisibility(R.id.checkbox_unchecked6, View.VISIBLE);
							newRemoteView.setTextColor(R.id.body6, Color.BLACK);
						}					
						
						newRemoteView.setTextViewText(R.id.body6, listA.getString(0));						
						// For this row row_id is 6.
						extras.putInt("row_id", i + 1);
					} else {
						newRemoteView.setTextViewText(R.id.body6, "");
						newRemoteView.setViewVisibility(R.id.checkbox_checked6, View.INVISIBLE);
						newRemoteView.setViewVisibility(R.id.checkbox_unchecked6, View.INVISIBLE);						
						extras.remove("row_id");
					}			
					
					startupIntent.replaceExtras(extras);
					newRemoteView.setOnClickPendingIntent(R.id.row6, PendingIntent.getBroadcast(context, random.nextInt(9999999), startupIntent, 0));					
					break;				

				// Passes with i at 6 or above end here, which happens only when max is 20. Nothing
				// is drawn on these passes, but the cursor was still advanced at the top of each
				// one.
				default:
					Log.e(TAG, "Unknown i: " + i);					
					break;
				}
			}
		}
        // The cursor is closed on both the empty and the filled path before the view is returned.
        listA.close();
        return newRemoteView;
    }
}
