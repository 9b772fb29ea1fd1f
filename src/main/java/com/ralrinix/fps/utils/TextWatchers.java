/*
 * Builds `TextWatcher` instances that police what a user can type into an `EditText`. One watcher
 * only switches the font size between 14 and 24 dip, depending on whether the field is empty.
 * Every other factory returns a watcher with the same three-step flow, differing only in the check
 * it runs. `beforeTextChanged` snapshots the text into `str`. `onTextChanged` runs a check over
 * the field's current text with bounds 0 and `maxLength`, and restores `str` when the check fails;
 * it then parks the cursor at the end and stores the length in `cursorStart`. `afterTextChanged`
 * cuts anything past the limit. Each watcher carries its own snapshot and counters, so it should
 * be added to a single field.
 */
package com.ralrinix.fps.utils;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.widget.EditText;

/**
 * Stateless holder of static factory methods; all per-field state lives in the anonymous watchers
 * these methods return.
 */
public class TextWatchers {

    /**
     * Shows hint-sized text (14 dip) while the field is empty and larger text (24 dip) once it has
     * content. Example: typing the first character runs `beforeTextChanged` (14) then
     * `onTextChanged` on a non-empty value (24); deleting the last character ends at 14.
     */
    public static TextWatcher createTextSizeWatcher(final EditText editText) {

        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Resets to the small size before every edit, so `onTextChanged` always decides
                // the final size from the new content alone.
                editText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // `isEmpty` covers both an empty sequence and null, so a cleared field falls back
                // to 14 dip.
                if (TextUtils.isEmpty(s)) {
                    editText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                } else {
                    editText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24);
                }

            }
            @Override
            public void afterTextChanged(Editable s) {
            }
        };
    }

    /**
     * Rejects an edit that fails FpsUtils.isValidText and cuts the text to maxLength
     * characters. maxLength must be non-negative for the delete in afterTextChanged. The factories
     * below follow the same flow with a different validator.
     */
    public static TextWatcher createLengthLimitWatcher(final EditText editText, final int maxLength) {

        // Each call creates a fresh anonymous watcher, so the three fields below belong to that
        // one watcher and are not shared between fields.
        return new TextWatcher() {
            // Ends each `onTextChanged` holding the field length after any revert;
            // `afterTextChanged` compares it against `maxLength`.
            int cursorStart = 0;
            // Holds the selection end read just before trimming; it is the exclusive end of the
            // range that gets deleted.
            int cursorEnd = 0;
            // Snapshot of the text as it stood before the current edit, used as the value to fall
            // back to when validation fails.
            String str = "";
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Taken on every change, including the ones caused by this watcher's own `setText`
                // calls, so it always reflects the latest accepted text.
                str = s.toString();
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                cursorStart = before + count;
                // Revert to the previous text when the new input fails validation
                if (!FpsUtils.isValidText(editText.getText().toString(),0, maxLength) && !TextUtils.isEmpty(s)) {
                    // `setText` notifies this same watcher again, so a nested before/on/after pass
                    // runs on the restored text before this call continues. Because the check also
                    // requires a non-empty `s`, clearing the field is never reverted.
                    editText.setText(str);
                }
                // Moves the cursor to the end after a possible revert, so `getSelectionEnd` in
                // `afterTextChanged` normally equals the text length.
                editText.setSelection(editText.length());
                // Overwrites the value set a few lines above with the real length after any
                // revert, so the limit check uses the text as it now stands.
                cursorStart = editText.length();
            }
            @Override
            public void afterTextChanged(Editable s) {
                // Example with `maxLength` 5: pasting into "abc" to get "abcdefg" leaves
                // `cursorStart` at 7, and 7 > 5 triggers the trim.
                if (cursorStart > maxLength) {
                    cursorEnd = editText.getSelectionEnd();
                    // With the cursor at the end, continuing the example, `delete(5, 7)` removes
                    // "fg" and leaves "abcde".
                    s.delete(maxLength, cursorEnd);
                    // Writing the trimmed text back fires another nested pass; there the length
                    // equals `maxLength`, so the condition is false and no further trim happens.
                    editText.setText(s.toString());
                }
            }
        };
    }

    /**
     * Same flow as createLengthLimitWatcher, checked by isValidNameWithHyphens.
     */
    public static TextWatcher createPhlFirstNameWatcher(final EditText editText, final int maxLength) {
        return new TextWatcher() {
            int cursorStart = 0;
            int cursorEnd = 0;
            String str = "";

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                str = s.toString();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                cursorStart = before + count;
                // The field is checked as a whole, not just the inserted characters, so a paste is
                // rejected as one unit and the pre-edit snapshot comes back.
                if (!FpsUtils.isValidNameWithHyphens(editText.getText().toString(), 0, maxLength) && !TextUtils.isEmpty(s)) {
                    editText.setText(str);
                }
                editText.setSelection(editText.length());
                cursorStart = editText.length();
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (cursorStart > maxLength) {
                    cursorEnd = editText.getSelectionEnd();
                    s.delete(maxLength, cursorEnd);
                    editText.setText(s.toString());
                }
            }
        };
    }

    /**
     * Same flow as `createLengthLimitWatcher`, checked by `FpsUtils.isValidLetterName` with bounds
     * 0 and `maxLength`.
     */
    public static TextWatcher createIdnFirstNameWatcher(final EditText editText, final int maxLength) {
        return new TextWatcher() {
            int cursorStart = 0;
            int cursorEnd = 0;
            String str = "";

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                str = s.toString();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // This sum is replaced by the field length two lines below before
                // `afterTextChanged` reads it.
                cursorStart = before + count;
                if (!FpsUtils.isValidLetterName(editText.getText().toString(), 0, maxLength) && !TextUtils.isEmpty(s)) {
                    editText.setText(str);
                }
                editText.setSelection(editText.length());
                cursorStart = editText.length();
            }
            @Override
            public void afterTextChanged(Editable s) {
                // Trimming is a second guard after validation: whatever the check lets through is
                // still cut to `maxLength` characters.
                if (cursorStart > maxLength) {
                    cursorEnd = editText.getSelectionEnd();
                    s.delete(maxLength, cursorEnd);
                    editText.setText(s.toString());
                }
            }
        };
    }


    /**
     * Same flow as `createLengthLimitWatcher`, checked by `FpsUtils.isValidDigits` with bounds 0
     * and `maxLength`.
     */
    public static TextWatcher createNumericWatcher(final EditText editText, final int maxLength) {
        return new TextWatcher() {
            int cursorStart = 0;
            int cursorEnd = 0;
            String str = "";
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                str = s.toString();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                cursorStart = before + count;
                // A failed check restores the pre-edit text rather than stripping the offending
                // characters, so one bad character in a paste discards the whole paste.
                if (!FpsUtils.isValidDigits(editText.getText().toString(), 0, maxLength) && !TextUtils.isEmpty(s)) {
                    editText.setText(str);
                }
                editText.setSelection(editText.length());
                cursorStart = editText.length();
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Example with `maxLength` 4: a six-character result with the cursor at the end is
                // cut with `delete(4, 6)`, keeping the first four characters.
                if (cursorStart > maxLength) {
                    cursorEnd = editText.getSelectionEnd();
                    s.delete(maxLength, cursorEnd);
                    editText.setText(s.toString());
                }
            }
        };
    }

    /**
     * Same flow as createLengthLimitWatcher, checked by isValidIdNumber.
     */
    public static TextWatcher createIdNumberWatcher(final EditText editText, final int maxLength) {
        return new TextWatcher() {
            int cursorStart = 0;
            int cursorEnd = 0;
            String str = "";

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                str = s.toString();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                cursorStart = before + count;
                // When the revert fires, the nested pass triggered by `setText` re-runs the check
                // on the restored snapshot, which passed before, so it does not revert again.
                if (!FpsUtils.isValidIdNumber(editText.getText().toString(), 0, maxLength) && !TextUtils.isEmpty(s)) {
                    editText.setText(str);
                }
                editText.setSelection(editText.length());
                cursorStart = editText.length();
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (cursorStart > maxLength) {
                    cursorEnd = editText.getSelectionEnd();
                    s.delete(maxLength, cursorEnd);
                    editText.setText(s.toString());
                }
            }
        };
    }

    /**
     * Same flow as createLengthLimitWatcher, checked by isValidAddressState.
     */
    public static TextWatcher createAddressStateWatcher(final EditText editText, final int maxLength) {
        // The snapshot, counters and check run in the same order as the other watchers, so changes
        // to the shared flow have to be made in each factory separately.
        return new TextWatcher() {
            int cursorStart = 0;
            int cursorEnd = 0;
            String str = "";
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                str = s.toString();
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                cursorStart = before + count;
                if (!FpsUtils.isValidAddressState(editText.getText().toString(), 0, maxLength) && !TextUtils.isEmpty(s)) {
                    editText.setText(str);
                }
                editText.setSelection(editText.length());
                cursorStart = editText.length();
            }
            @Override
            public void afterTextChanged(Editable s) {
                if (cursorStart > maxLength) {
                    cursorEnd = editText.getSelectionEnd();
                    s.delete(maxLength, cursorEnd);
                    editText.setText(s.toString());
                }
            }
        };
    }

    /**
     * Same flow as `createLengthLimitWatcher`, checked by `FpsUtils.isValidAddress`, the same
     * check that `createAddressWatcher` uses.
     */
    public static TextWatcher createNameWatcher(final EditText editText, final int maxLength) {
        return new TextWatcher() {
            int cursorStart = 0;
            int cursorEnd = 0;
            String str = "";
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                str = s.toString();
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                cursorStart = before + count;
                // The check reads `editText.getText()` rather than the inserted slice, so the
                // result depends on the full new value of the field.
                if (!FpsUtils.isValidAddress(editText.getText().toString(), 0, maxLength) && !TextUtils.isEmpty(s)) {
                    editText.setText(str);
                }
                editText.setSelection(editText.length());
                cursorStart = editText.length();
            }
            @Override
            public void afterTextChanged(Editable s) {
                if (cursorStart > maxLength) {
                    cursorEnd = editText.getSelectionEnd();
                    s.delete(maxLength, cursorEnd);
                    editText.setText(s.toString());
                }
            }
        };
    }

    /**
     * Same flow as createLengthLimitWatcher, checked by isValidNameWithHyphens, the same check that
     * createPhlFirstNameWatcher uses.
     */
    public static TextWatcher createPhlLastNameWatcher(final EditText editText, final int maxLength) {
        return new TextWatcher() {
            int cursorStart = 0;
            int cursorEnd = 0;
            String str = "";
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                str = s.toString();
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                cursorStart = before + count;
                // Sharing the check with `createPhlFirstNameWatcher` means any change to that rule
                // affects both name fields at once.
                if (!FpsUtils.isValidNameWithHyphens(editText.getText().toString(), 0, maxLength) && !TextUtils.isEmpty(s)) {
                    editText.setText(str);
                }
                editText.setSelection(editText.length());
                cursorStart = editText.length();
            }
            @Override
            public void afterTextChanged(Editable s) {
                if (cursorStart > maxLength) {
                    cursorEnd = editText.getSelectionEnd();
                    s.delete(maxLength, cursorEnd);
                    editText.setText(s.toString());
                }
            }
        };
    }

    /**
     * Same flow as createLengthLimitWatcher, checked by isValidLetterName, the same check that
     * createIdnFirstNameWatcher uses.
     */
    public static TextWatcher createIdnLastNameWatcher(final EditText editText, final int maxLength) {
        return new TextWatcher() {
            int cursorStart = 0;
            int cursorEnd = 0;
            String str = "";
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                str = s.toString();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                cursorStart = before + count;
                // Sharing the check with `createIdnFirstNameWatcher` means any change to that rule
                // affects both name fields at once.
                if (!FpsUtils.isValidLetterName(editText.getText().toString(), 0, maxLength) && !TextUtils.isEmpty(s)) {
                    editText.setText(str);
                }
                editText.setSelection(editText.length());
                cursorStart = editText.length();
            }
            @Override
            public void afterTextChanged(Editable s) {
                if (cursorStart > maxLength) {
                    cursorEnd = editText.getSelectionEnd();
                    s.delete(maxLength, cursorEnd);
                    editText.setText(s.toString());
                }
            }
        };
    }

    /**
     * Accepts an optional leading '+', an optional non-zero digit, then up to `maxLength` digits,
     * and trims to `maxLength` characters, or one more when the text starts with '+'. The pattern
     * is built inline instead of calling `FpsUtils`.
     */
    public static TextWatcher createPhoneWatcher(final EditText editText, final int maxLength) {
        return new TextWatcher() {
            int cursorStart = 0;
            int cursorEnd = 0;
            String str = "";

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                str = s.toString();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                cursorStart = before + count;
                // The bound is spliced into the quantifier. For `maxLength` 10 the pattern is
                // `^\+?[1-9]?\d{0,10}$`, which accepts "+85212345678": '+' matches first, '8'
                // matches the optional non-zero digit, and the remaining ten digits match the
                // repeat.
                String reg = "^\\+?[1-9]?\\d{0,"+maxLength+"}$";
                String phoneStr = editText.getText().toString();
                // Wrapping the pattern in `(...)?` also lets the empty string match, so an empty
                // field passes even before the `isEmpty` guard.
                if (!phoneStr.matches("("+reg+")?") && !TextUtils.isEmpty(s)) {
                    editText.setText(str);
                }
                editText.setSelection(editText.length());
                cursorStart = editText.length();
            }
            @Override
            public void afterTextChanged(Editable s) {
                // A leading '+' does not count toward the length limit
                int limitLength = maxLength;
                // Checking `length() > 0` before `charAt(0)` keeps an empty field from throwing an
                // index exception.
                if(s.length() > 0 && s.charAt(0)=='+'){
                    limitLength++;
                }
                // Example with `maxLength` 4: "+12345" has length 6 and a limit of 5, so it is cut
                // to "+1234". Plain "12345" has a limit of 4 and becomes "1234".
                if (cursorStart > limitLength) {
                    cursorEnd = editText.getSelectionEnd();
                    // Deletes from the adjusted limit, so the '+' never takes up one of the
                    // `maxLength` digit slots.
                    s.delete(limitLength, cursorEnd);
                    editText.setText(s.toString());
                }
            }
        };
    }

    /**
     * Same flow as `createLengthLimitWatcher`, checked by `FpsUtils.isValidAddress` with bounds 0
     * and `maxLength`.
     */
    public static TextWatcher createAddressWatcher(final EditText editText, final int maxLength) {
        return new TextWatcher() {
            int cursorStart = 0;
            int cursorEnd = 0;
            String str = "";
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                str = s.toString();
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                cursorStart = before + count;
                // Passing 0 as the lower bound lets short partial input through while typing; only
                // the upper bound matters here.
                if (!FpsUtils.isValidAddress(editText.getText().toString(), 0, maxLength) && !TextUtils.isEmpty(s)) {
                    editText.setText(str);
                }
                editText.setSelection(editText.length());
                cursorStart = editText.length();
            }
            @Override
            public void afterTextChanged(Editable s) {
                if (cursorStart > maxLength) {
                    cursorEnd = editText.getSelectionEnd();
                    s.delete(maxLength, cursorEnd);
                    editText.setText(s.toString());
                }
            }
        };
    }

    /**
     * Same flow and same check (`FpsUtils.isValidText`) as `createLengthLimitWatcher`, so the two
     * produce watchers that behave alike.
     */
    public static TextWatcher createWordWatcher(final EditText editText, final int maxLength) {
        return new TextWatcher() {
            int cursorStart = 0;
            int cursorEnd = 0;
            String str = "";
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                str = s.toString();
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                cursorStart = before + count;
                if (!FpsUtils.isValidText(editText.getText().toString(), 0, maxLength) && !TextUtils.isEmpty(s)) {
                    editText.setText(str);
                }
                editText.setSelection(editText.length());
                cursorStart = editText.length();
            }
            @Override
            public void afterTextChanged(Editable s) {
                // `maxLength` must be non-negative, or the `delete` below is handed an invalid
                // start index.
                if (cursorStart > maxLength) {
                    cursorEnd = editText.getSelectionEnd();
                    s.delete(maxLength, cursorEnd);
                    editText.setText(s.toString());
                }
            }
        };
    }

    /**
     * Same flow as `createLengthLimitWatcher`, checked by `FpsUtils.isValidName` with bounds 0 and
     * `maxLength`.
     */
    public static TextWatcher createPostalCodeWatcher(final EditText editText, final int maxLength) {
        return new TextWatcher() {
            int cursorStart = 0;
            int cursorEnd = 0;
            String str = "";
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                str = s.toString();
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                cursorStart = before + count;
                // A non-empty value that fails the check is replaced by the snapshot from
                // `beforeTextChanged`, and the cursor is then moved to its end.
                if (!FpsUtils.isValidName(editText.getText().toString(), 0, maxLength) && !TextUtils.isEmpty(s)) {
                    editText.setText(str);
                }
                editText.setSelection(editText.length());
                cursorStart = editText.length();
            }
            @Override
            public void afterTextChanged(Editable s) {
                if (cursorStart > maxLength) {
                    cursorEnd = editText.getSelectionEnd();
                    s.delete(maxLength, cursorEnd);
                    editText.setText(s.toString());
                }
            }
        };
    }

    /**
     * Same flow as `createLengthLimitWatcher`, checked by `FpsUtils.isValidAlphanumeric` with
     * bounds 0 and `maxLength`.
     */
    public static TextWatcher createAccountNumberWatcher(final EditText editText, final int maxLength) {
        return new TextWatcher() {
            int cursorStart = 0;
            int cursorEnd = 0;
            String str = "";
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                str = s.toString();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                cursorStart = before + count;
                // Rejection and trimming are independent: this line can only restore the previous
                // value, while any remaining excess length is handled in `afterTextChanged`.
                if (!FpsUtils.isValidAlphanumeric(editText.getText().toString(), 0, maxLength) && !TextUtils.isEmpty(s)) {
                    editText.setText(str);
                }
                editText.setSelection(editText.length());
                cursorStart = editText.length();
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Uses the length stored at the end of `onTextChanged`, so text restored by a
                // revert is measured, not the rejected input.
                if (cursorStart > maxLength) {
                    cursorEnd = editText.getSelectionEnd();
                    s.delete(maxLength, cursorEnd);
                    editText.setText(s.toString());
                }
            }
        };
    }
}
