/*
 * Static helpers for the SDK's screens. They cover input validators for passwords, usernames,
 * phone numbers, codes, emails, dates and 18-character ID numbers, plus setters for a TextView's
 * left or right compound drawable. They also provide an alert dialog builder, installers for the
 * two dialog show listeners, a code-gated toast poster and string lookup by resource name. Most
 * validators return false for null or empty input rather than throwing. isValidDate is the
 * exception: it assumes at least eight characters.
 */
package com.galnotra.sdk;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.DrawableRes;
import android.text.TextUtils;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ResourceUtil {

    /**
     * The length bounds are inclusive: passwords may have 6 to 32 characters and usernames 6 to
     * 16. phoneLength and codeLength are exact lengths.
     */
    public static final int minPasswordLength = 6;
    public static final int maxPasswordLength = 32;
    public static final int minUsernameLength = 6;
    public static final int maxUsernameLength = 16;
    public static final int phoneLength = 11;
    public static final int codeLength = 6;

    /**
     * These four symbols are the only characters besides ASCII letters and digits that
     * isValidPassword accepts. The set is public, so changing it changes that check everywhere.
     */
    public static final Set<Character> specialChars = new HashSet<>();

    static {
        specialChars.add('-');
        specialChars.add('_');
        specialChars.add('@');
        specialChars.add('.');
    }


    public static boolean isValidPassword(CharSequence password) {
        if (TextUtils.isEmpty(password)) {
            return false;
        } else {
            if (password.length() < minPasswordLength || password.length() > maxPasswordLength) {
                return false;
            } else {
                // Every character must be an ASCII letter, an ASCII digit or one of specialChars.
                // For example, "abc_12" passes, while "abc 12" fails at the space.
                for (int index = 0; index < password.length(); index++) {
                    char c = password.charAt(index);
                    if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || specialChars.contains(c)) {
                        continue;
                    } else {
                        return false;
                    }
                }
                return true;
            }
        }
    }

    public static boolean isValidUsername(CharSequence username) {
        if (TextUtils.isEmpty(username)) {
            return false;
        } else {
            // Only the length is checked, not the content, so "ab cd!" (six characters) passes.
            if (username.length() < minUsernameLength || username.length() > maxUsernameLength) {
                return false;
            } else {
                return true;
            }
        }
    }

    public static boolean isValidPhone(CharSequence phone) {
        if (TextUtils.isEmpty(phone)) {
            return false;
        } else {
            if (phone.length() != phoneLength) {
                return false;
            } else {
                // Only ASCII digits are accepted, and the first digit has no special rule, so
                // eleven zeros pass.
                for (int index = 0; index < phone.length(); index++) {
                    char c = phone.charAt(index);
                    if (c > '9' || c < '0') {
                        return false;
                    }
                }
                return true;
            }
        }
    }

    public static boolean isDigits(CharSequence value) {
        if (TextUtils.isEmpty(value)) {
            return false;
        } else {
            // Any positive length of ASCII digits passes; empty input has already returned false.
            for (int index = 0; index < value.length(); index++) {
                char c = value.charAt(index);
                if (c > '9' || c < '0') {
                    return false;
                }
            }
            return true;
        }
    }

    public static boolean isSixDigitCode(CharSequence value) {
        if (TextUtils.isEmpty(value)) {
            return false;
        } else {
            if (value.length() != codeLength) {
                return false;
            } else {
                for (int index = 0; index < value.length(); index++) {
                    char c = value.charAt(index);
                    if (c > '9' || c < '0') {
                        return false;
                    }
                }
                return true;
            }
        }
    }

    public static boolean isEmail(CharSequence value) {
        if (TextUtils.isEmpty(value)) {
            return false;
        } else {
            final String emailRegex = "\\S+@\\S+\\.\\S+";
            Pattern emailPattern = Pattern.compile(emailRegex);
            Matcher matcher = emailPattern.matcher(value);
            return matcher.matches();
        }
    }

    public static boolean isEightAlphanumeric(String value) {
        if(TextUtils.isEmpty(value)) {
            return false;
        } else if(value.length() != 8) {
            return false;
        } else {
            for(char c : value.toCharArray()) {
                // Exactly eight ASCII letters or digits are required; any symbol or non-ASCII
                // character fails.
                if(!((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9'))) {
                    return false;
                }
            }
            return true;
        }
    }

    public static boolean isEmailOrPhone(CharSequence input) {
        // The email test runs first, and the phone test runs only if it fails.
        return isEmail(input) || isValidPhone(input);
    }

    public static boolean isNumericOrNull(CharSequence s) {
        // Null returns false. Empty input returns true because the loop never runs. The callers
        // here always pass a 17-character slice.
        if(s == null) {
            return false;
        }

        for(int index = 0; index < s.length(); index ++) {
            char c = s.charAt(index);
            if(c < '0' || c > '9') {
                return false;
            }
        }
        return true;
    }


    private static boolean isLeapYear(int year) {
        // This is the Gregorian rule: 2000 is a leap year (divisible by 400), 1900 is not
        // (divisible by 100 but not 400), and 2024 is.
        return (year % 400 == 0) || ((year % 4 == 0) && (year % 100 != 0));
    }

    /**
     * Requires 18 characters with the first 17 digits and a birth date at positions 6 to 13 read
     * as yyyyMMdd. The day only has to fall between 1 and 31, whatever the month. The holder must
     * have turned 18 by today. The final character and the checksum are not examined.
     */
    public static boolean isPlausibleIdCard(CharSequence s) {
        final int minBirthYear = 1900;
        if(TextUtils.isEmpty(s)) {
            return false;
        } else if(s.length() != 18) {
            return false;
        } else if(!isNumericOrNull(s.subSequence(0, 17))) {
            return false;
        } else {
            Calendar calendar = Calendar.getInstance();
            int currentYear = calendar.get(Calendar.YEAR);
            // Calendar.MONTH is zero-based. Subtracting JANUARY (0) and adding 1 yields 1 to 12,
            // matching the month digits in the ID.
            int currentMonth = calendar.get(Calendar.MONTH) - Calendar.JANUARY + 1; // in one-based
            int currentDay = calendar.get(Calendar.DAY_OF_MONTH);

            CharSequence dateString = s.subSequence(6, 14);
            CharSequence yearSeq = dateString.subSequence(0, 4);
            int year = -1;
            try {
                // Positions 6 to 13 were already checked to be digits, so the parse succeeds. The
                // -1 fallback would in any case fall below minBirthYear.
                year = yearSeq != null ? Integer.parseInt(yearSeq.toString()) : -1;
            } catch (NumberFormatException ex) {
                ex.printStackTrace();
            }

            if(year < minBirthYear || year > currentYear) {
                return false;
            } else {
                CharSequence monthSeq = dateString.subSequence(4, 6);
                int month = -1;
                try {
                    month = monthSeq != null ? Integer.parseInt(monthSeq.toString()) : -1;
                } catch (NumberFormatException ex) {
                    ex.printStackTrace();
                }
                if(month < 1 || month > 12) {
                    return false;
                } else {
                    CharSequence daySeq = dateString.subSequence(6, 8);
                    int day = -1;
                    try {
                        day = daySeq != null ? Integer.parseInt(daySeq.toString()) : -1;
                    } catch (NumberFormatException ex) {
                        ex.printStackTrace();
                    }
                    if(day < 1 || day > 31) {
                        return false;
                    } else {
                        // Suppose today is 2024-05-10. A birth date of 2006-05-10 gives diff 18
                        // with equal months and 10 >= 10, so the result is true. 2006-05-11 gives
                        // false, and 2005-12-31 gives diff 19, so the result is true.
                        int diff = currentYear - year;
                        if(diff > 18) {
                            return true;
                        } else if(diff < 18) {
                            return false;
                        } else if(currentMonth > month) {
                            return true;
                        } else if(currentMonth < month) {
                            return false;
                        } else {
                            return currentDay >= day;
                        }
                    }
                }
            }
        }
    }

    /**
     * Expects yyyyMMdd in the first eight characters. Shorter input throws from subSequence.
     * Non-digit parts are caught, fall back to -1 and fail the range tests. The year must lie
     * between 1900 and currentYear.
     */
    public static boolean isValidDate(CharSequence value, int currentYear) {
        final int minBirthYear = 1900;
        CharSequence yearSeq = value.subSequence(0, 4);
        int year = -1;
        try {
            year = yearSeq != null ? Integer.parseInt(yearSeq.toString()) : -1;
        } catch (NumberFormatException ex) {
            ex.printStackTrace();
        }
        if(year < minBirthYear || year > currentYear) {
            return false;
        } else {
            CharSequence monthSeq = value.subSequence(4, 6);
            int month = -1;
            try {
                month = monthSeq != null ? Integer.parseInt(monthSeq.toString()) : -1;
            } catch (NumberFormatException ex) {
                ex.printStackTrace();
            }
            if(month < 1 || month > 12) {
                return false;
            } else {
                CharSequence daySeq = value.subSequence(6, 8);
                int day = -1;
                try {
                    day = daySeq != null ? Integer.parseInt(daySeq.toString()) : -1;
                } catch (NumberFormatException ex) {
                    ex.printStackTrace();
                }
                if(day < 1 || day > 31) {
                    return false;
                } else {
                    // Only February gets a month-specific day limit. For example, 20240229 passes
                    // because 2024 is a leap year, 20230229 fails because 29 > 28, and 20230431
                    // passes.
                    if(month == 2) {
                        if(isLeapYear(year)) {
                            if(day > 29) {
                                return false;
                            }
                        } else {
                            if(day > 28) {
                                return false;
                            }
                        }
                    }
                    return true;
                }
            }
        }
    }

    /**
     * There is one weight for each of the first 17 characters, matched by index. The weighted sum
     * mod 11 picks the expected final character from idCheckCodes.
     */
    private static int[] idWeights = new int[] {
            7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2
    };
    private static char[] idCheckCodes = new char[] {
            '1', '0', 'X', '9', '8', '7', '6', '5', '4', '3', '2'
    };

    public static boolean isValidIdCard(CharSequence s) {
        if(TextUtils.isEmpty(s)) {
            return false;
        } else if(s.length() != 18) {
            return false;
        } else if(!isNumericOrNull(s.subSequence(0, 17))) {
            return false;
        } else {
            Calendar calendar = Calendar.getInstance();
            int year = calendar.get(Calendar.YEAR);
            if(!isValidDate(s.subSequence(6, 14), year)) {
                return false;
            }

            int sum = 0;
            // The loop is bounded by idWeights.length (17), so the final character is excluded.
            // The first 17 characters are known digits, so Character.digit never returns -1 here.
            for(int i = 0; i < idWeights.length; i ++) {
                char c = s.charAt(i);
                int value = Character.digit(c, 10);
                sum += idWeights[i] * value;
            }
            // sum % 11 is between 0 and 10, which matches the 11 entries of idCheckCodes. For
            // example, a sum of 24 gives 2, which selects 'X'.
            int index = sum % 11;

            // Upper-casing lets a lowercase 'x' match the 'X' check code.
            return (Character.toUpperCase(s.charAt(17)) == idCheckCodes[index]);
        }
    }

    public static boolean isChineseName(CharSequence value) {
        if(TextUtils.isEmpty(value)) {
            return false;
        }

        // The do/while(false) is a block that break can leave. Input shorter than two characters
        // falls through to return false.
        do {
            if(value.length() < 2) {
                break;
            }
            // Every character must be in U+4E00 to U+9FA5 or be one of '.', '·', '、'. The pattern
            // is compiled on each call.
            Pattern pattern = Pattern.compile("^[\\u4e00-\\u9fa5\\.·、]+$");
            Matcher matcher = pattern.matcher(value);
            if(matcher != null && matcher.matches()) {
                return true;
            }
        } while (false);

        return false;
    }

    public static void setRightDrawable(TextView textView, @DrawableRes int right) {
        if(textView == null) {
            return;
        }
        Context context = textView.getContext();
        if(context == null) {
            return;
        }
        // The id is resolved through the view's own context, and the Drawable overload does the
        // actual setting.
        setRightDrawable(textView, context.getResources().getDrawable(right));
    }

    public static void setRightDrawable(TextView textView, Drawable right) {
        if(textView == null) {
            return;
        }
        // getCompoundDrawables returns left, top, right and bottom in that order. Only index 2 is
        // replaced, and passing null removes the right drawable.
        Drawable[] drawables = textView.getCompoundDrawables();
        if(drawables == null || drawables.length < 4) {
            return;
        }
        textView.setCompoundDrawablesWithIntrinsicBounds(drawables[0], drawables[1], right, drawables[3]);
    }

    public static void setLeftDrawable(TextView textView, @DrawableRes int left) {
        if(textView == null) {
            return;
        }
        Context context = textView.getContext();
        if(context == null) {
            return;
        }
        setLeftDrawable(textView, context.getResources().getDrawable(left));
    }

    public static void setLeftDrawable(TextView textView, Drawable left) {
        if(textView == null) {
            return;
        }
        Drawable[] drawables = textView.getCompoundDrawables();
        if(drawables == null || drawables.length < 4) {
            return;
        }
        // Only index 0 (left) is replaced; top, right and bottom are kept, and bounds are set from
        // intrinsic sizes.
        textView.setCompoundDrawablesWithIntrinsicBounds(left, drawables[1], drawables[2], drawables[3]);
    }

    public static AlertDialog.Builder createAlertDialogBuilder(Context context) {
        AlertDialog.Builder builder = null;
        // API 21 and above use the Material light alert theme; older versions use the context's
        // default alert dialog theme.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder = new AlertDialog.Builder(context, android.R.style.Theme_Material_Light_Dialog_Alert);
        } else {
            builder = new AlertDialog.Builder(context);
        }
        return builder;
    }

    public static void addShowListener(Dialog dialog, DialogInterface.OnShowListener listener) {
        // A flags value of 0 means that no extra window flags are added when the dialog is shown.
        addShowListenerWithFlags(dialog, listener, 0);
    }

    public static void addLayoutShowListener(Dialog dialog, DialogInterface.OnShowListener listener) {
        // A flags value of 0 means that no extra window flags are added when the dialog is shown.
        addLayoutShowListenerWithFlags(dialog, listener, 0);
    }

    public static void addShowListenerWithFlags(Dialog dialog, DialogInterface.OnShowListener listener, int flags) {
        if(dialog == null) {
            return;
        } else if(dialog.isShowing()) {
           return;
        } else {
            // Below API 19 nothing is installed, not even the caller's listener.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                Window window = dialog.getWindow();
                if(window != null) {
                    // The window is made non-focusable before showing, and DialogFlagShowListener
                    // clears the flag once the dialog is shown.
                    window.addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                }
                // Dialog holds a single OnShowListener, so this replaces any listener set earlier.
                // The caller's listener is still run through the wrapper.
                dialog.setOnShowListener(new DialogFlagShowListener(flags, listener));
            }
        }
    }

    public static void addLayoutShowListenerWithFlags(Dialog dialog, DialogInterface.OnShowListener listener, int flags) {
        if(dialog == null) {
            return;
        } else if(dialog.isShowing()) {
            return;
        } else {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                Window window = dialog.getWindow();
                if(window != null) {
                    // FLAG_ALT_FOCUSABLE_IM is added before the dialog shows.
                    // DialogLayoutShowListener does not remove it.
                    window.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
                }
                dialog.setOnShowListener(new DialogLayoutShowListener(flags, listener));
            }
        }
    }

    public static boolean showToastForCode(int code, String msg, Context context) {
        // Posting to the main looper lets this be called from any thread; the toast is shown
        // later, on the main thread.
        final Handler deliver = new Handler(Looper.getMainLooper());
        switch (code) {
            case 100: {
                if(context != null) {
                    deliver.post(new ToastRunnable(context, msg));
                }
                // Code 100 returns true even when context is null and no toast is posted. Every
                // other code returns false and does nothing.
                return true;
            }
            default: {
                return false;
            }
        }
    }

    public static String resolveStringResource(Context context, boolean britishRes, String britishResourceName, String americanResourceName) {
        if (context == null) {
            return null;
        }
        // getIdentifier returns 0 when no string with that name exists. The check below therefore
        // returns null for a missing name, an empty name or an empty resource.
        int resourceId = 0;
        // Only the name chosen by britishRes is tried. There is no fallback to the other name when
        // it is empty or not found.
        if (britishRes) {
            if (!TextUtils.isEmpty(britishResourceName)) {
                resourceId = context.getResources().getIdentifier(britishResourceName, "string", context.getPackageName());
            }
        } else {
            if (!TextUtils.isEmpty(americanResourceName)) {
                resourceId = context.getResources().getIdentifier(americanResourceName, "string", context.getPackageName());
            }
        }

        if (resourceId > 0) {
            return context.getResources().getString(resourceId);
        }

        return null;
    }
}
