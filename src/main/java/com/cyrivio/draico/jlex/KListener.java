/*
 * Rewrites the text just before the cursor of an Android text field, turning romaji letters into
 * kana as the user types. The TextWatcher callback afterTextChanged hands each edit to the static
 * Swap. Swap works on a shared static field, set through setActiveTextField or through its own
 * argument. It tries windows of three, then two, then one character ending at the cursor, and asks
 * RomajiToKanaConverter for a replacement in each. It stops at the first match after writing the
 * new text and moving the cursor. Conversion runs only when the typeReplace setting is on or the
 * call comes from the editor.
 */
package com.cyrivio.draico.jlex;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import com.cyrivio.draico.common.SFiles;
import com.cyrivio.draico.jlex.jl_dict.StrOps;

class KListener implements TextWatcher {

    /**
     * Static, so every KListener and every Swap call share one target field; it must be set, here
     * or through Swap's argument, before Swap runs.
     */
    private static EditText activeTextField;

    public void setActiveTextField(EditText et) {
        activeTextField = et;
    }

    /**
     * Apart from the additional-characters rule, which recurses, Swap applies only the first
     * matching rule per call. Because setText notifies the field's TextWatchers, a listener
     * registered on the field sees afterTextChanged again and re-runs Swap on the rewritten text.
     */
    public static void Swap(boolean fromEditor, EditText tf) {
        if (tf != null) activeTextField = tf;
        if (SFiles.getSettings().typeReplace || fromEditor) {
            String window;
            String ch;

            String text = activeTextField.getText().toString();
            // A selection of -1 or 0 fails every window check below, so nothing changes.
            int currentSel = activeTextField.getSelectionStart();
            if (currentSel > text.length()) return;

            // Longest windows are tried first, so a three-letter sequence wins over a shorter
            // match inside it.
            if (currentSel > 2) {
                // This window leaves out the character just typed; a returned string replaces only
                // the character at currentSel - 3, keeping everything from currentSel - 2 on.
                window = text.substring(currentSel - 3, currentSel - 1);

                window = RomajiToKanaConverter.get3LAdditionalChars(window);
                if (window != null) {
                    activeTextField.setText(text.substring(0, currentSel - 3) + window + text.substring(currentSel - 2));
                    activeTextField.setSelection(currentSel);
                    // The cursor is put back at currentSel and Swap runs again on the new text, so
                    // further rules can apply to the result.
                    Swap(fromEditor, tf);
                    return;
                }

                // From here the rule for the three characters before the cursor is chosen by
                // whether the first is kana, or else by the case of the window. When the first
                // converter table has no entry, a second table is tried.
                window = text.substring(currentSel - 3, currentSel);
                if (StrOps.isKana(window.charAt(0))) {
                    ch = RomajiToKanaConverter.switch3LFirstKana(window);
                    if (ch != null) {
                        activeTextField.setText(text.substring(0, currentSel - 3) + ch + text.substring(currentSel));
                        // The cursor lands right after the replacement: with currentSel 10 and a
                        // one-character result, 10 - (3 - 1) = 8.
                        activeTextField.setSelection(currentSel - (3 - ch.length()));
                        return;
                    }
                } else if (StrOps.isLowerCase(window)) {
                    ch = RomajiToKanaConverter.switch3LLowerCase(window);
                    if (ch != null) {
                        activeTextField.setText(text.substring(0, currentSel - 3) + ch + text.substring(currentSel));
                        activeTextField.setSelection(currentSel - (3 - ch.length()));
                        return;
                    }

                    ch = RomajiToKanaConverter.switch3LLowerCase2(window);

                    if (ch != null) {
                        activeTextField.setText(text.substring(0, currentSel - 3) + ch + text.substring(currentSel));
                        activeTextField.setSelection(currentSel - (3 - ch.length()));
                        return;
                    }
                } else if (StrOps.isUpperCase(window)) {
                    ch = RomajiToKanaConverter.switch3LUpperCase(window);
                    if (ch != null) {
                        activeTextField.setText(text.substring(0, currentSel - 3) + ch + text.substring(currentSel));
                        activeTextField.setSelection(currentSel - (3 - ch.length()));
                        return;
                    }

                    ch = RomajiToKanaConverter.switch3LUpperCase2(window);
                    if (ch != null) {
                        activeTextField.setText(text.substring(0, currentSel - 3) + ch + text.substring(currentSel));
                        activeTextField.setSelection(currentSel - (3 - ch.length()));
                        return;
                    }
                }
            }
            // Reached when only two characters precede the cursor or no three-character rule
            // matched.
            if (currentSel > 1) {
                window = text.substring(currentSel - 2, currentSel);
                if (StrOps.isKana(window.charAt(0))) {
                    ch = RomajiToKanaConverter.switch2LFirstKana(window);
                    if (ch != null) {
                        activeTextField.setText(text.substring(0, currentSel - 2) + ch + text.substring(currentSel));
                        activeTextField.setSelection(currentSel - (2 - ch.length()));
                        return;
                    }

                    // A second, hyphen rule is tried only when the leading kana is katakana.
                    if (StrOps.isKatakana(window.charAt(0))) {
                        ch = RomajiToKanaConverter.switch2LFirstKanaHyphen(window);
                        if (ch != null) {
                            activeTextField.setText(text.substring(0, currentSel - 2) + ch + text.substring(currentSel));
                            activeTextField.setSelection(currentSel - (2 - ch.length()));
                            return;
                        }
                    }
                } else if (StrOps.isLowerCase(window)) {
                    ch = RomajiToKanaConverter.switch2LLowerCase(window);
                    if (ch != null) {
                        activeTextField.setText(text.substring(0, currentSel - 2) + ch + text.substring(currentSel));
                        activeTextField.setSelection(currentSel - (2 - ch.length()));
                        return;
                    }

                    ch = RomajiToKanaConverter.switch2LLowerCase2(window);
                    if (ch != null) {
                        activeTextField.setText(text.substring(0, currentSel - 2) + ch + text.substring(currentSel));
                        activeTextField.setSelection(currentSel - (2 - ch.length()));
                        return;
                    }
                    // an "m" before b, p or m becomes a moraic n
                    switch (window) {
                        case "mb":
                        case "mp":
                        case "mm":
                            ch = "ん";
                            break;
                        default:
                    }
                    if (ch != null) {
                        // Only the m is replaced and the following consonant is kept, so the
                        // length stays the same and the cursor stays at currentSel: "mb" becomes
                        // "んb".
                        activeTextField.setText(text.substring(0, currentSel - 2) + ch + text.substring(currentSel - 1));
                        activeTextField.setSelection(currentSel);
                        return;
                    }
                } else if (StrOps.isUpperCase(window)) {
                    ch = RomajiToKanaConverter.switch2LUpperCase(window);
                    if (ch != null) {
                        activeTextField.setText(text.substring(0, currentSel - 2) + ch + text.substring(currentSel));
                        activeTextField.setSelection(currentSel - (2 - ch.length()));
                        return;
                    }

                    ch = RomajiToKanaConverter.switch2LUpperCase2(window);
                    if (ch != null) {
                        activeTextField.setText(text.substring(0, currentSel - 2) + ch + text.substring(currentSel));
                        activeTextField.setSelection(currentSel - (2 - ch.length()));
                        return;
                    }
                    // Upper-case counterpart of the moraic n rule, producing katakana ン.
                    switch (window) {
                        case "MB":
                        case "MP":
                        case "MM":
                            ch = "ン";
                            break;
                        default:
                    }
                    if (ch != null) {
                        activeTextField.setText(text.substring(0, currentSel - 2) + ch + text.substring(currentSel - 1));
                        activeTextField.setSelection(currentSel);
                        return;
                    }
                }
            }

            // Last resort: the single character before the cursor is converted on its own, and the
            // cursor is put back at currentSel.
            if (currentSel > 0) {
                window = text.substring(currentSel - 1, currentSel);
                String kana = RomajiToKanaConverter.switch1L(window);
                if (kana != null) {
                    activeTextField.setText(text.substring(0, currentSel - 1) + kana + text.substring(currentSel));
                    activeTextField.setSelection(currentSel);
                }
            }
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Passes the stored field so Swap keeps working on it; the Editable argument is not used,
        // and the setting check inside Swap decides whether anything converts.
        Swap(false, activeTextField);
    }
}
