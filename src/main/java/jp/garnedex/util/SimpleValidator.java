/*
 * Checks the text of a TextView against checks chosen by OR-ing the flag constants, for example
 * REQUIRED | EMAIL = 3. STRIP trims the text before anything else. The other checks then run in a
 * fixed order: required, katakana, telephone, email. The first failure puts a localized error
 * message on the view, moves focus to it and throws ValidationException. If every check passes,
 * the (possibly trimmed) text is returned.
 */
package jp.garnedex.util;

import android.content.Context;
import android.content.res.Resources;
import android.widget.TextView;

import java.util.regex.Pattern;

import jp.garnedex.R;
import jp.garnedex.exception.ValidationException;

/**
 * 簡単なチェックを行うリッチなバリデーションクラスではありません
 */
public class SimpleValidator {
    /** カタカナチェック */
    private static final Pattern KATAKANA_PATTERN = Pattern.compile("^[ァ-ヶー]+$");
    /** メールアドレスチェック */
    private static final Pattern EMAIL_PATTERN = Pattern.compile("^$|\\w+([-+.']\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*");
    /** 電話番号チェック */
    private static final Pattern TEL_PATTERN = Pattern.compile("^[0-9 \\-]{4,13}$");
    /** 必須項目チェック */
    public static final int REQUIRED = 1;
    /** メールアドレスチェック */
    public static final int EMAIL = 2;
    /** 電話番号チェック */
    public static final int TEL = 4;
    /** カタカナチェック */
    public static final int KATAKANA = 8;
    /** 前後の空白文字を削除 */
    public static final int STRIP = 16;

    /**
     * Created by the first getInstance call; later calls return this same object and ignore the
     * Context they are given.
     */
    private static SimpleValidator instance = null;
    private Resources resources;

    /**
     * コンストラクタ
     * @param context
     */
    private SimpleValidator(Context context) {
        // Only the Resources are kept; they supply the error message strings.
        this.resources = context.getResources();
    }

    /**
     * インスタンスを取得
     * @param context
     * @return
     */
    public static SimpleValidator getInstance(Context context) {
        if (instance == null) {
            instance = new SimpleValidator(context);
        }
        return instance;
    }

    /**
     * 入力値のチェックを行う
     * @param v バリデーション対象のView
     * @return バリデーション処理終了後の値
     * @throws ValidationException バリデーションエラー時
     */
    public String validate(TextView v, int flag) throws ValidationException {
        String value = v.getText().toString();
        if ((flag & STRIP) == STRIP) {
            value = value.replaceAll("^[\\s　]*", "").replaceAll("[\\s　]*$", "");
        }
        // 必須チェック
        if ((flag & REQUIRED) == REQUIRED) {
            // The whitespace-only match still rejects blank input when STRIP is not set.
            if (value.length() == 0 || value.matches("^[\\s　]+$")) {
                v.setError(this.resources.getString(R.string.validation_error_required));
                v.requestFocus();
                throw new ValidationException();
            }
        }
        // カタカナ
        if ((flag & KATAKANA) == KATAKANA) {
            // The pattern needs at least one character, so an empty value fails this check even
            // without REQUIRED.
            if (!KATAKANA_PATTERN.matcher(value).matches()) {
                v.setError(this.resources.getString(R.string.validation_error_katakana));
                v.requestFocus();
                throw new ValidationException();
            }
        }
        // TEL
        if ((flag & TEL) == TEL) {
            // Allows 4 to 13 characters of digits, spaces or hyphens; "03-1234-5678" (12
            // characters) passes, and an empty value fails.
            if (!TEL_PATTERN.matcher(value).matches()) {
                v.setError(this.resources.getString(R.string.validation_error_tel));
                v.requestFocus();
                throw new ValidationException();
            }
        }
        // EMAIL
        if ((flag & EMAIL) == EMAIL) {
            // The "^$" alternative lets an empty value pass, so EMAIL alone accepts blank input;
            // matches() requires the whole string to fit.
            if (!EMAIL_PATTERN.matcher(value).matches()) {
                v.setError(this.resources.getString(R.string.validation_error_email));
                v.requestFocus();
                throw new ValidationException();
            }
        }
        // The view's own text is left as typed; only the returned value is trimmed.
        return value;
    }
}
